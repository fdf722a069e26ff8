/*
 * Shows the pictures picked for a new question in a swipeable pager with a "current/total" label,
 * and lets the user delete the picture on screen. The caller passes the path list as "oldPics" and
 * a starting index as "position". onCreate copies the list into the shared static mSelectedImages,
 * which the pager adapter reads, and initView wires up the pager and the buttons. Leaving by the
 * back button or the back key, or deleting the last picture, puts the remaining list under
 * "newPics" in the incoming intent and returns it with RESULT_OK.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.adapter.PushQuestionImageViewPagerAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

// 发布问答预览图片 activity
public class PushQuestionImage extends Activity implements View.OnClickListener {

	private ImageView back;

	private ViewPager imageViewPager = null;
	private int current_position;//现在显示到的位置
	private ImageView delete = null;//删除图片
	private PushQuestionImageViewPagerAdapter mAdapter = null;
	private Intent intent = null;
	private TextView currentImg = null;
	/**
	 * Static, so one list is shared by every instance of this screen; onCreate clears it before
	 * refilling it, so paths left from an earlier visit are not kept.
	 */
	public static ArrayList<String> mSelectedImages = new ArrayList<String>();
	private AlertDialog deleteImgDialog =null;
    private TextView deleteImgCannle = null;
	private TextView deleteImgOk = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pushquestion_image);
		
		RenrirexContext.addActivity(this);

		intent = getIntent();

		mSelectedImages.clear();
		if (intent.hasExtra("oldPics")) {
			//得到所有的图片地址
			mSelectedImages.addAll(intent.getStringArrayListExtra("oldPics"));
		}

		if (intent.hasExtra("position")) {
			// Without a "position" extra the field keeps 0, so the pager opens at the first
			// picture.
			current_position = getIntent().getIntExtra("position", 0);
		}

		initView();

		super.onCreate(savedInstanceState);
	}

	private void initView() {

		imageViewPager = (ViewPager) findViewById(R.id.img_vPager);
		imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// The label is 1-based: page index 2 of five pictures shows "3/5".
				currentImg.setText(imageViewPager.getCurrentItem()+1+"/"+mSelectedImages.size());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// The page listener above reads currentImg, so this must be assigned before setCurrentItem
		// below can fire a page change.
		currentImg = (TextView) findViewById(R.id.current_img);


		currentImg.setText(current_position+1+"/"+mSelectedImages.size());

		mAdapter = new PushQuestionImageViewPagerAdapter(this);
		mAdapter.setData(mSelectedImages);
		imageViewPager.setAdapter(mAdapter);


		imageViewPager.setCurrentItem(current_position);//翻到现在显示的图片


		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		delete = (ImageView) findViewById(R.id.btn_delete);
		delete.setOnClickListener(this);
	}


	// 删除图片的Dialog
	private void deleteImgDialog() {
		deleteImgDialog = new AlertDialog.Builder(this).create();
		deleteImgDialog.show();
		Window window = deleteImgDialog.getWindow();
		window.setContentView(R.layout.dialog_push_question_canel);
		((TextView) window.findViewById(R.id.iscanel)).setText("确定删除图片？");
		deleteImgCannle = (TextView) window.findViewById(R.id.question_canel_no);
		deleteImgCannle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteImgDialog.dismiss();
			}
		});
		deleteImgOk = (TextView) window.findViewById(R.id.question_canel_yes);
		deleteImgOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Index and count are read before the removal, because the branches below compare
				// against the old count.
				int deleteItem = imageViewPager.getCurrentItem();
				int imgCount = mSelectedImages.size();

				mSelectedImages.remove(deleteItem);
				if(!mSelectedImages.isEmpty()){
					// A fresh adapter is set instead of refreshing the old one; setting an adapter
					// sends the pager back to page 0, so the branches below move it to the right
					// page.
					mAdapter = new PushQuestionImageViewPagerAdapter(PushQuestionImage.this);
					mAdapter.setData(mSelectedImages);
					imageViewPager.setAdapter(mAdapter);

					// Example with four pictures: deleting index 3 leaves three and shows the new
					// last page as "3/3"; deleting index 0 stays on page 0 as "1/3"; deleting
					// index 1 stays on index 1, now the next picture, as "2/3".
					if(deleteItem == 0 || deleteItem == imgCount-1){
						if(deleteItem == imgCount-1){
							imageViewPager.setCurrentItem(mSelectedImages.size()-1);
							currentImg.setText(mSelectedImages.size()+"/"+mSelectedImages.size());
						}else if(deleteItem == 0){
							currentImg.setText(1+"/"+mSelectedImages.size());
						}
					}else{
						imageViewPager.setCurrentItem(deleteItem);
						currentImg.setText(deleteItem + 1 +"/"+mSelectedImages.size());
					}
				}else{
					// With nothing left to preview, the empty list is returned at once.
					intent.putStringArrayListExtra("newPics",mSelectedImages);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				deleteImgDialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {//事件监听
		switch (v.getId()) {
			case R.id.back:
				//返回上一页面
				intent.putStringArrayListExtra("newPics",mSelectedImages);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.btn_delete: //删除按钮
				deleteImgDialog();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed here; any other key keeps the default handling.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//返回上一页面
			intent.putStringArrayListExtra("newPics",mSelectedImages);
			setResult(Activity.RESULT_OK, intent);
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPageEnd and onPause calls in onPause for Umeng page statistics.
		MobclickAgent.onPageStart(this.getClass().getName()); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

}
