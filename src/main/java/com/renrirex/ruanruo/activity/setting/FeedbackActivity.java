/*
 * Collects a feedback text and up to three picture paths, then submits them through
 * RenrirexApi.feedback. Picked paths live in the static list mNewSelectedImages. The grid adapter
 * draws its cells from that list, and the picker and preview screens receive it as "oldPics" and
 * replace it through "newPics" in onActivityResult. send() joins the list into one space-separated
 * string. The handler dismisses the loading dialog on any reply, and clears the list and closes
 * the screen only when the reply's "_c" is 1.
 */
package com.renrirex.ruanruo.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.renrirex.PushQuestionImage;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements View.OnClickListener,
			AdapterView.OnItemClickListener {
	private TextView sendFeedback = null;
	private TextView feedbackContent = null;
	private GridView feedbackPics = null;
	Intent intent = null;
	private GridAdapter adapter = null;
	private Dialog loading = null;
	/**
	 * Static and public, so it outlives this instance. Each entry is one file path shown as one
	 * picture cell in display order, and the grid's cell count and the position of the add cell
	 * both come from its size.
	 */
	public static ArrayList<String> mNewSelectedImages = new ArrayList<String>();
	/**
	 * Request code for the preview screen. The picker uses request code 1, and onActivityResult
	 * tells the two results apart by these values.
	 */
	private int FORIMAGE = 1002;
	private int picWidth;
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Only the feedback reply is handled. When "_c" is not 1, the text and pictures stay
			// in place so the user can send again. A malformed body is only logged.
			if (urlOrdinal == RenrirexApi.Url.feedback.ordinal()) {
				JSONObject json;
				try {
					json = new JSONObject(ret);
					int _c = json.getInt("_c");
					if (_c == 1) {
						mNewSelectedImages.clear();
						Toast.makeText(FeedbackActivity.this, "提交成功 ", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(FeedbackActivity.this, "提交失败 ", Toast.LENGTH_SHORT).show();
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void handleMessage(Message msg) {
			// Dismisses the dialog that send() showed, whatever the outcome. onCreate creates
			// loading, so it exists before any reply can arrive.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (msg.arg1 == 9) {
				adapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	};
	private LinearLayout feed_back_layout;

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		RenrirexContext.addActivity(this);
		PicUtils.resetState();
		initView();
		// 创建提示框
		loading = new CustomLoadingDialog(this);// 显示等待的
		loading.setCanceledOnTouchOutside(false);
	}

	/** 页面加载 */
	private void initView() {
		feed_back_layout = (LinearLayout) findViewById(R.id.feedback_layout);
        setLayoutBK(feed_back_layout);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) feed_back_layout.getLayoutParams();
        // The left margin is counted twice to stand for both sides of the layout.
        int feed_back_layoutMargin =  2 *lp.leftMargin;
		sendFeedback = (TextView) findViewById(R.id.send_feedback);
		sendFeedback.setOnClickListener(this);
		feedbackContent = (TextView) findViewById(R.id.feedback_content);
		feedbackPics = (GridView) findViewById(R.id.feedback_pics);
		feedbackPics.setSelector(new ColorDrawable(0));
		ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) feedbackPics.getLayoutParams();
        int feedbackPicsMargin =  2 *lp1.leftMargin;
        // Three cells share the width left after both margins, and dividing by 3.1 rather than 3
        // makes the three cells slightly narrower than that width. Example: a 1080 px screen with
        // left margins of 20 px and 10 px gives (1080 - 40 - 20) / 3.1 = 329 px per square cell.
        picWidth = (int) ((RenrirexContext.screenWidth - feed_back_layoutMargin-feedbackPicsMargin)/3.1);
		adapter = new GridAdapter(this);
		feedbackPics.setAdapter(adapter);
		feedbackPics.setOnItemClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.send_feedback:// 发表反馈
			send();
			break;
		default:
			break;
		}

	}

	private void send() {
		String contString = feedbackContent.getText().toString();
		// Blank or whitespace-only text is rejected before the loading dialog appears; otherwise
		// the trimmed text is what gets sent.
		if (contString.trim().equals("")) {
			Toast.makeText(FeedbackActivity.this, "请描述你的意见，我们会尽快处理的。", Toast.LENGTH_SHORT).show();
		} else {
			loading.show();
			String pics = null;
			if (!mNewSelectedImages.isEmpty()) {
				// 图片路径以空格分隔
				StringBuilder sb = new StringBuilder();
				for (String path : mNewSelectedImages) {
					sb.append(path).append(" ");
				}
				// Drops the trailing space, so paths a.jpg and b.jpg become "a.jpg b.jpg". With no
				// pictures, pics stays null.
				pics = sb.substring(0, sb.length() - 1);
			}
			RenrirexApi.feedback(contString.trim(), pics, handler);
		}
	}

	/**************************************** 图片 *******************************************************/
	// 用于接收从图片选择的器回来的数据

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes the list, so a cancelled picker or preview leaves the current
		// pictures as they were.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// The picker result (request code 1) replaces the whole list with the returned paths.
			if (requestCode == 1 && data.hasExtra("newPics")) {
				mNewSelectedImages.clear();
				mNewSelectedImages.addAll(data
						.getStringArrayListExtra("newPics"));
				adapter.notifyDataSetChanged();
			}
			if (requestCode == FORIMAGE && data.hasExtra("newPics")) {
				ArrayList<String> arrayList = data
						.getStringArrayListExtra("newPics");
				// The preview result replaces the list only when some current path is missing from
				// the returned paths. If every current path is still there, nothing changes.
				if (arrayList.containsAll(mNewSelectedImages)) {
				} else {
					mNewSelectedImages.clear();
					mNewSelectedImages.addAll(data
							.getStringArrayListExtra("newPics"));
					adapter.notifyDataSetChanged();
				}
			}

			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	// 进行图片选择
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The add cell sits just past the last picture, so its position equals the list size.
		if (position == mNewSelectedImages.size()) {
			// 最大只能选3张
			if (mNewSelectedImages.size() >= 3) {
				Toast.makeText(FeedbackActivity.this, "到达上限", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The picker receives the current paths and a total limit of 3, and its result
				// comes back under request code 1.
				intent = new Intent(this, PicsActivity.class); // 进入图片选择器
				intent.putStringArrayListExtra("oldPics", mNewSelectedImages); // 传递 已
																				// 选择了的pic
				intent.putExtra("canCheckedCount", 3);
				startActivityForResult(intent, 1);
			}
		} else {
			// Tapping an existing picture opens the preview at that index, and its result comes
			// back under FORIMAGE.
			intent = new Intent(FeedbackActivity.this, PushQuestionImage.class);
			intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
			intent.putExtra("position", position);
			startActivityForResult(intent, FORIMAGE);
		}
	}

	@Override
	protected void onDestroy() {
		// The list is static, so clearing it here keeps the next instance from starting with these
		// pictures.
		mNewSelectedImages.clear();
		super.onDestroy();
	}

	public class GridAdapter extends BaseAdapter {

		public GridAdapter(Context context) {
		}

		@Override
		public int getCount() {
			// While there are fewer than three pictures, one extra cell serves as the add button.
			// For example, 2 pictures give 3 cells, and 3 pictures also give 3 cells with no add
			// cell.
			if (mNewSelectedImages.size() < 3) {
				return mNewSelectedImages.size() + 1;
			} else {
				return mNewSelectedImages.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(FeedbackActivity.this,
						R.layout.item_photo_select, null);
				mHolder.pic = (ImageView) convertView.findViewById(R.id.photo);
				// Cells are squares of picWidth, which initView computes before it creates the
				// adapter.
				mHolder.pic.getLayoutParams().width = picWidth;
				mHolder.pic.getLayoutParams().height = picWidth;
				mHolder.picParent = (FrameLayout) convertView
						.findViewById(R.id.pic_parent);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// A position equal to the list size is the add cell, drawn with the jiatu drawable.
			if (position == mNewSelectedImages.size()) {
				if (mNewSelectedImages.size() < 3) {
					mHolder.pic.setImageDrawable(FeedbackActivity.this
							.getResources().getDrawable(R.drawable.jiatu));
				} else {
					mHolder.pic.setVisibility(View.GONE);
				}

			} else {
				// Each picture cell decodes its file again every time it is bound, including when
				// a recycled view is reused.
				mHolder.pic.setImageBitmap(PicUtils.decodeFile(
						mNewSelectedImages.get(position), 4));
			}
			return convertView;
		}

		class ViewHolder {
			ImageView pic;
			FrameLayout picParent;
		}

	}

	public void setLayoutBK(LinearLayout mFullscreenly) {
		// Gives the form a white rectangular background with a 1 px light grey border.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(1, Color.parseColor("#e6e6e6"));
		drawable.setColor(0xffffffff);
		mFullscreenly.setBackgroundDrawable(drawable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page and session timing. onPause ends the same page name that is started here.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}
}
