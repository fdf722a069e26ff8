/*
 * Binds EvaluateInfo entries to rows that show an avatar, a nickname, the distance and age of the
 * post, and content text with emoticons and detected links. When isShowAll is false and there are
 * more than five entries, it shows six entries and then one shared "show all" view, which opens
 * MiddlemanActivity with the whole list as JSON. Taps on an avatar or a row body go to the
 * HasImgItemClicListener with the view id, so that listener must be set before rows are tapped.
 * The data list is held by reference, so the mutators change the caller's list object.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.EvaluateInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.RoundedImageView;
import com.dravivan.renrirex.R;

import java.util.List;

public class EventEvaluteAdapter extends BaseAdapter {
	private Context context = null;
	private List<EvaluateInfo> data = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Starts true, so every entry is listed until setIsShowAll(false) turns on the collapsed mode
	 * that getCount and getView use.
	 */
	private Boolean isShowAll = true;
	private HasImgItemClicListener itemClickListener = null;
	private ActivityInfo activityInfo;
	/**
	 * A single "show all" view, inflated once and returned for position 6 in collapsed mode; it
	 * carries no ViewHolder tag.
	 */
	private View showAll;

	public EventEvaluteAdapter(Context context, List<EvaluateInfo> data,
			boolean flag_Detailorextend, ActivityInfo activityInfo) {
		this.context = context;
		this.data = data;
		this.activityInfo=activityInfo;
		this.showAll = View.inflate(context, R.layout.item_show_all, null);
	}

	public void setIsShowAll(Boolean isShowAll) {
		this.isShowAll = isShowAll;
	}

	public void setItemClickListener(HasImgItemClicListener listener) {
		this.itemClickListener = listener;
	}

	public void setListData(List<EvaluateInfo> dd) {
		this.data = dd;
	}

	public void clearListData() {
		// Clears the list object this adapter holds, which is the one given to the constructor or
		// to setListData.
		this.data.clear();
	}

	public void addItemData(EvaluateInfo d) {
		this.data.add(d);
	}

	/**
	 * Appends in order. None of these mutators notify the adapter, so callers must call
	 * notifyDataSetChanged themselves.
	 */
	public void addItemDatas(List<EvaluateInfo> ds) {
		int size = ds.size();
		for (int i = 0; i < size; i++) {
			this.data.add(ds.get(i));
		}
	}

	public List<EvaluateInfo> getListData() {
		return this.data;
	}
	//点击回复内容使其找到条目
	public void setTopDate(long aid) {
		// Moves the entry whose evaluateId equals aid to the front, so ids [5, 8, 9] with aid 9
		// become [9, 5, 8]. If nothing matches, the blank EvaluateInfo created here is inserted at
		// index 0 instead.
		EvaluateInfo d = new EvaluateInfo();
		for (int i = 0; i < this.data.size(); i++) {
			if (this.data.get(i).getEvaluateId() == aid) {
				d = this.data.get(i);
				this.data.remove(i);
				break;
			}
		}
		this.data.add(0, d);
	}

	@Override
	public int getCount() {
		// Collapsed lists report 7 rows: positions 0 to 5 are entries and position 6 is the
		// show-all view. With 10 entries, 4 are hidden; with exactly 6, all are shown plus the
		// show-all row; five or fewer are listed in full.
		if (!isShowAll && data.size() > 5) {
			return 7;
		} else {
			return data.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The tag check stops the untagged show-all view from being reused as an item row; it gets
		// a freshly inflated layout rather than a failed cast.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_event_detail_evaluate_layout, null);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.container);
			holder.head = (RoundedImageView) convertView
					.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.gender = (ImageView) convertView.findViewById(R.id.gender);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance_and_time);
			holder.content_text = (TextView) convertView
					.findViewById(R.id.content_text);
			holder.content_imgs = (LinearLayout) convertView
					.findViewById(R.id.content_imgs);
			holder.unsure = (ImageView) convertView.findViewById(R.id.unsure);
			holder.answers = (TextView) convertView.findViewById(R.id.answers);
			holder.agree_img = (ImageView) convertView
					.findViewById(R.id.agree_img);
			holder.agree_count = (TextView) convertView
					.findViewById(R.id.agree_count);
			holder.adress = (TextView) convertView
					.findViewById(R.id.answer_adress);
			holder.ll_agrees = (LinearLayout) convertView
					.findViewById(R.id.ll_agrees);
			holder.ll_answers = (LinearLayout) convertView
					.findViewById(R.id.ll_answers);
			holder.im_bm = (ImageView) convertView.findViewById(R.id.im_bm);
			holder.rl_bottom_reply = (LinearLayout) convertView
					.findViewById(R.id.rl_bottom_reply);
			holder.rl_bottom_sf = (RelativeLayout) convertView
					.findViewById(R.id.rl_bottom_sf);
			holder.tv_extend = (TextView) convertView.findViewById(R.id.tv_extend);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row 6 in collapsed mode is the show-all view. Its listener sends id 4, the activityInfo
		// and the full list serialized by Gson, and starts the screen for a result with request
		// code 4, so context must be an Activity.
		if (!isShowAll && position == 6) {
			showAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", 4);
					intent.putExtra("activityInfo", activityInfo);
					intent.putExtra("EvaluateInfos",
							new Gson().toJson(EventEvaluteAdapter.this.data));
					intent.setClass(context, MiddlemanActivity.class);
					((Activity) EventEvaluteAdapter.this.context)
							.startActivityForResult(intent, 4);
				}
			});
			return showAll;
		} else {
			// A null portrait or the literal string "null" uses the gender default: 2 gives the
			// girl image and any other value the boy image. A real portrait is loaded with that
			// same default as its placeholder.
			if (data.get(position).getPortrait() == null
					|| data.get(position).getPortrait().equals("null")) {
				if (data.get(position).getGender() == 2) {
					holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
				} else {
					holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
				}
			} else {
				if (data.get(position).getGender() == 2) {
					imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
							+ data.get(position).getPortrait(), holder.head,
							R.drawable.item_renrirex_item_head_default_girl);
				} else {
					imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
							+ data.get(position).getPortrait(), holder.head,
							R.drawable.item_renrirex_item_head_default_boy);
				}
			}
			
			holder.head.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The head tap passes the string "null" as the name, and itemClickListener
					// must have been set.
					itemClickListener.onImgItemclick(position, R.id.head,
							data.get(position).getUserId(), "null", null);
				}
			});

			// A nickname equal to the string "null" is shown as "renrirex". getNickName() must not
			// return null, or equals throws.
			if (data.get(position).getNickName().equals("null")) {
				holder.name.setText("renrirex");
			} else {
				holder.name.setText(data.get(position).getNickName());
			}

			holder.distance.setText(CommonUtils.getDistance(data.get(position)
					.getLng(), data.get(position).getLat())
					+ "|"
					+ CommonUtils.getCompareTime(System.currentTimeMillis(),
							data.get(position).getCreateTime()));
			// Content equal to the string "null" is shown as empty text.
			if (!"null".equals(data.get(position).getContent())) {
				// The link mask is set before setText so URLs and phone numbers in the converted
				// text become links; the whole text then gets textStyle, which is black with no
				// underline.
				holder.content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
				holder.content_text.setText(FaceConversionUtil.getInstace().getExpressionString
						(context, data.get(position).getContent()));
				// The span is applied only when setText stored a Spannable.
				if (holder.content_text.getText() instanceof Spannable) {
					Spannable s = (Spannable) holder.content_text.getText();
					s.setSpan(textStyle, 0, s.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			} else {
				holder.content_text.setText("");
			}

			// The reply, agree, bookmark and bottom bars are hidden on every bind, so a recycled
			// row never shows them.
			holder.unsure.setVisibility(View.GONE);
			holder.answers.setVisibility(View.GONE);
			holder.agree_img.setVisibility(View.GONE);
			holder.agree_count.setVisibility(View.GONE);

			holder.im_bm.setVisibility(View.GONE);
			holder.rl_bottom_reply.setVisibility(View.GONE);
			holder.rl_bottom_sf.setVisibility(View.GONE);

			// A tap on the row body passes the position, the container id, the user id and the
			// nickname to the listener.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onImgItemclick(position,
							R.id.container,
							data.get(position).getUserId(),
							data.get(position).getNickName(), null);

				}
			});
		}
		return convertView;
	}

	/**
	 * A ClickableSpan that forwards clicks to the wrapped listener and draws its text with no
	 * underline, in a colour chosen by num: 1 or 4 gives #0091FF, 2 or 5 gives #FF6866, and
	 * anything else gives #323232.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {
		private final View.OnClickListener mListener;
		private int num;

		public Clickable(View.OnClickListener l, int num) {
			mListener = l;
			this.num = num;
		}

		@Override
		public void onClick(View v) {
			mListener.onClick(v);
		}

		@Override
		public void updateDrawState(TextPaint ds) {// 设置文字颜色和下划线
			if (this.num == 1 || this.num == 4) {
				ds.setColor(Color.parseColor("#0091FF")); // 这里是设置颜色
			} else if (this.num == 2 || this.num == 5) {
				ds.setColor(Color.parseColor("#FF6866"));
			} else {
				ds.setColor(Color.parseColor("#323232")); // 这里是设置颜色
			}
			ds.setUnderlineText(false); // 这里是设置下划线
		}

	}

	/**
	 * Caches one item layout's views on its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RelativeLayout container;
		RoundedImageView head;
		TextView name;
		ImageView gender;
		TextView distance;
		TextView content_text;
		LinearLayout content_imgs;
		ImageView unsure;
		TextView answers;
		ImageView agree_img;
		TextView agree_count;
		LinearLayout ll_agrees;
		LinearLayout ll_answers;
		TextView adress;
		ImageView im_bm;
		LinearLayout rl_bottom_reply;
		RelativeLayout rl_bottom_sf;
		TextView tv_extend;
	}

	private CharacterStyle textStyle = new CharacterStyle() { // 黑色文字，无下划线

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.parseColor("#000000"));
			tp.setUnderlineText(false); // 设置下划线

		}
	};

}
