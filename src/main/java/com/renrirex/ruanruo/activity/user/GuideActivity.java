/*
 * Builds one full-screen ImageView page per entry in pictures and hands them to a ViewPager.
 * onPageSelected keeps the three dots and the login button in step with the current page. The
 * button shows only on the last page. Tapping it stores the seen flag, opens LoginActivity and
 * closes the guide.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.face.ViewPagerAdapter;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * First-run guide: three pictures with page dots; the login button on the last page marks the
 * guide as seen and opens LoginActivity.
 */
public class GuideActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * The length of this array sets the page count and which page is last. dots holds exactly
	 * three views, so the two must stay the same size.
	 */
	private final int[] pictures = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };
	private ImageView[] dots;
	private View login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_guide);

		ArrayList<View> pages = new ArrayList<View>();
		for (int picture : pictures) {
			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.CENTER_CROP);
			page.setImageResource(picture);
			pages.add(page);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new ViewPagerAdapter(pages));
		pager.setOnPageChangeListener(this);

		dots = new ImageView[] { (ImageView) findViewById(R.id.iv_dot1), (ImageView) findViewById(R.id.iv_dot2),
				(ImageView) findViewById(R.id.iv_dot3) };
		login = findViewById(R.id.tv_login);
		login.setOnClickListener(this);
		// Called by hand so the first page's dots and the hidden button are set before any swipe.
		onPageSelected(0);
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == position ? R.drawable.indicater_selected : R.drawable.indicater_default);
		}
		// With three pictures, only position 2 shows the button.
		login.setVisibility(position == pictures.length - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_login) {
			// Same file and key that SplashActivity.getGuideSave2SP reads.
			SharedPreferences sp = getSharedPreferences("common", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("guide_one", "true");
			// commit writes synchronously, so the flag is stored before LoginActivity starts.
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			// Finishing means going back from the login screen does not return to the guide.
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
