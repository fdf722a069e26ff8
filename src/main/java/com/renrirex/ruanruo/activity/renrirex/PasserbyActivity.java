/*
 * Lets the user pick passers-by from three swipeable lists (men, all, women). The picks are either
 * handed back to the caller or, when a domain id is supplied, sent to the server. onCreate seeds
 * mOldinviteUserIdList from the "passers" extra, and onActivityResult adds to it. The three tab
 * labels and a bottom indicator line share currIndex: each page change recolors the labels and
 * slides the line by a third of the screen width. The confirm button either returns the list as
 * "checkedpassers" or calls RenrirexApi.getFollower with the ids joined by commas, then finishes
 * once the reply reports success.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.event.SearchUserFromMobileActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PasserbyActivity extends FragmentActivity implements
		View.OnClickListener {
	private TextView passerAll, passerMan, passerWoman;// 屏幕上的三个文本,分别为
														// 过客\帅哥\美女
	private ViewPager mPager = null; // viewpage
	private ArrayList<Fragment> fragmentsList = null; // fragement
	/**
	 * Starts at 1 to match setCurrentItem(1), the middle "all" page; onPageSelected reads it to
	 * choose where the indicator animation starts.
	 */
	private int currIndex = 1; // 当前帧
	private AllPasserFragment allfragment = null; // 所有
	private BoysPasserFragment boysFragment = null; // 男士
	private GirlsPasserFragment girlsFragment = null; // 女士

	int passerCountOld = 0; // 之前选过的过客的人数
	public ArrayList<String> mOldinviteUserIdList = new ArrayList<String>(); // 之前邀请过的用户列表
	private Intent from = null;
	

	private View ivBottomLine = null; // 底部表明标记的view
	private Animation animation = null; // viewpage切换时候的动画
	private Resources res = null; // 资源文件系统

	/**
	 * Request code that onActivityResult checks; results carrying any other code are ignored.
	 */
	public int ISFROM = 10000; // 从哪里来请求回调

	/**
	 * -1 means no domain. In that case the search row is hidden and confirm returns the selection
	 * to the caller instead of calling the server.
	 */
	private long domainId = -1l;
	
	private LinearLayout searchLayout =null;
	private TextView btnOk = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passerby);
		RenrirexContext.addActivity(this);
		from = getIntent();
		mOldinviteUserIdList.clear();
		// A null list means nothing was picked before, so the list stays empty.
		if(from.getStringArrayListExtra("passers") != null){
			mOldinviteUserIdList.addAll(from
					.getStringArrayListExtra("passers")); // 加载之前选过的用户列表
		}
		if (from.hasExtra("domainId")) {
			domainId = from.getLongExtra("domainId", -1l);
		}
		
		res = getResources();
		InitWidth(); // 底部指示条的宽度
		InitTextView(); // 显示文本
		InitViewPager(); // 切换视图
	}

	/**
	 * 按屏幕宽度设置底部指示条
	 */
	private void InitWidth() {
		int screenW = RenrirexContext.screenWidth; // 获取屏幕宽度
		ivBottomLine = (View) findViewById(R.id.iv_bottom_line); // 底部指示条
		ViewGroup.LayoutParams lp = ivBottomLine.getLayoutParams();
		// Each tab gets a third of the screen, e.g. 1080 px gives a 360 px line.
		lp.width = screenW / 3; // 宽度平分
		ivBottomLine.setLayoutParams(lp); // 指示条宽度为屏幕的三分之一
		// Horizontal distance between neighbouring tabs, used as the indicator's translation
		// offset; on a 1080 px screen the men tab sits at -360 and the women tab at +360.
		position_one = (int) (screenW / (double) 3); // 每次滚动一个页面的宽度
	}

	private int position_one; // 每次滚动一个页面的宽度

	/**
	 * 显示文本
	 */
	private void InitTextView() {
		
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(this);
		if(domainId!=-1l){
			searchLayout.setVisibility(View.VISIBLE);
		}else{
			searchLayout.setVisibility(View.GONE);
		}
		passerAll = (TextView) findViewById(R.id.passer_all);
		passerMan = (TextView) findViewById(R.id.passer_man);
		passerWoman = (TextView) findViewById(R.id.passer_woman);

		// These indices follow the order of fragmentsList: men 0, all 1, women 2.
		passerMan.setOnClickListener(new MyOnClickListener(0));
		passerAll.setOnClickListener(new MyOnClickListener(1));
		passerWoman.setOnClickListener(new MyOnClickListener(2));
		btnOk = (TextView) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		// With only three pages, a limit of 3 keeps every page alive, so switching never recreates
		// a fragment.
		mPager.setOffscreenPageLimit(3); // 三个图表切换时候不会重载
		fragmentsList = new ArrayList<Fragment>();
		// After a restore the pager reuses the restored fragments, so the fields point at them.
		Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":" + 1);
		// When no fragment of the expected type is found under a tag, a new one is built. The tag
		// positions 1, 0 and 2 must match the add order below, or a restored fragment would land
		// on the wrong page.
		allfragment = restored instanceof AllPasserFragment ? (AllPasserFragment) restored : new AllPasserFragment();
		restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":" + 0);
		boysFragment = restored instanceof BoysPasserFragment ? (BoysPasserFragment) restored : new BoysPasserFragment();
		restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":" + 2);
		girlsFragment = restored instanceof GirlsPasserFragment ? (GirlsPasserFragment) restored : new GirlsPasserFragment();
		
		fragmentsList.add(boysFragment);
		fragmentsList.add(allfragment);
		fragmentsList.add(girlsFragment);

		// 给ViewPager设置适配器
		mPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentsList));
		// 设置ViewPager当前页
		mPager.setCurrentItem(1);
		// 设置viewpage滑动时调用
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	@Override
	protected void onDestroy() {
		mOldinviteUserIdList.clear();
		mOldinviteUserIdList = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_ok:
			// Puts the selection back into the launching intent, so the caller gets its own extras
			// plus "checkedpassers".
			if(domainId == -1l){
				from.putStringArrayListExtra("checkedpassers", mOldinviteUserIdList);
				setResult(RESULT_OK, from);
				finish();
			}else{
				// The empty check keeps the substring below from receiving -1. Example: ids "12"
				// and "34" build "12,34,", and dropping the last character gives "12,34".
				if(!mOldinviteUserIdList.isEmpty()){
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mOldinviteUserIdList.size(); i++) {
						sb.append(mOldinviteUserIdList.get(i));
						sb.append(",");
					}
					String invites = sb.substring(0, sb.length()-1);
					// This dialog is dismissed in the handler's handleMessage when the server
					// replies.
					loading = new CustomLoadingDialog(this);
					loading.setCanceledOnTouchOutside(false);
					loading.show();
					RenrirexApi.getFollower(domainId, invites,handler);
				}else{
					Toast.makeText(this, "你还没有选择任何人", Toast.LENGTH_SHORT).show();
				}
			}
			
		break;
		
		case R.id.search_layout:
			Intent intent = new Intent();
			intent.setClass(this, SearchUserFromMobileActivity.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}
	}

	/*对话框*/
	private Dialog loading = null;
	/*回调*/
	HttpResponseHandler handler = new HttpResponseHandler(){
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the dialog on every incoming message before passing it to the base
			// handler.
			if(loading.isShowing()){
				loading.dismiss();
			}
			super.handleMessage(msg);
		};
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Only getFollower replies are handled. "_c" equal to 1 ends the screen with RESULT_OK
			// and an empty intent; any other value, or JSON that fails to parse, shows the failure
			// toast and keeps the screen open.
			if(urlOrdinal == RenrirexApi.Url.getFollower.ordinal()){
				try {
					JSONObject obj = new JSONObject(ret);
					int _c = obj.getInt("_c");
					if(_c == 1){
						Intent i = new Intent();
						PasserbyActivity.this.setResult(RESULT_OK, i);
						finish();
					}else{
						Toast.makeText(PasserbyActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PasserbyActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	
	
	/**
	 * 监听点击事件
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Changing the page fires onPageSelected, which does the recoloring and moves the
			// indicator.
			mPager.setCurrentItem(index);
		}
	};

	/**
	 * 回调返回时候的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == ISFROM) {
			// The id is read as a long with default 0 and stored as a string. An id already in the
			// list is skipped, and no fragment is refreshed.
			if (data.hasExtra("userid")) {
				if (!mOldinviteUserIdList.contains(String.valueOf(data
						.getLongExtra("userid", 0)))) {
					mOldinviteUserIdList.add(String.valueOf(data.getLongExtra(
							"userid", 0)));
					// "all", "boy" and "girl" choose which fragment refreshes; any other value
					// refreshes none.
					if (data.hasExtra("isFrom")) {
						String f = data.getStringExtra("isFrom");
						if (f.equals("all")) {
							allfragment.refresh();
						}
						if (f.equals("boy")) {
							boysFragment.refresh();
						}
						if (f.equals("girl")) {
							girlsFragment.refresh();
						}

					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {

			// Translations are measured from the line's laid-out position, which the offsets treat
			// as the middle tab. Example: moving from page 2 to page 0 animates from +position_one
			// to -position_one, sliding across two tabs. Each case also resets the old label's
			// color, highlights the new one and asks that page's fragment to update its list.
			switch (arg0) {
			case 0: // 滑动到男士的时候
				if (currIndex == 1) {
					animation = new TranslateAnimation(0, -position_one, 0, 0);
					passerAll
							.setTextColor(res
									.getColor(R.color.sliding_menu_left_font_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_one,
							-position_one, 0, 0);
					passerWoman
							.setTextColor(res
									.getColor(R.color.sliding_menu_left_font_normal));
				}
				passerMan.setTextColor(res.getColor(R.color.font_color_2));
				boysFragment.notifylist();
				break;
			case 1: 
				if (currIndex == 0) {
					animation = new TranslateAnimation(-position_one, 0, 0, 0);
					passerMan
							.setTextColor(res
									.getColor(R.color.sliding_menu_left_font_normal));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					passerWoman
							.setTextColor(res
									.getColor(R.color.sliding_menu_left_font_normal));
				}
				passerAll.setTextColor(res.getColor(R.color.font_color_2));
				allfragment.notifylist();
				break;
			case 2: 
				if (currIndex == 0) {
					animation = new TranslateAnimation(-position_one,
							position_one, 0, 0);
					passerMan
							.setTextColor(res
									.getColor(R.color.sliding_menu_left_font_normal));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(0, position_one, 0, 0);
					passerAll
							.setTextColor(res
									.getColor(R.color.sliding_menu_left_font_normal));
				}
				passerWoman.setTextColor(res.getColor(R.color.font_color_2));
				girlsFragment.notifylist();
				break;

			}
			// Recorded before the animation starts, so the next selection computes its start point
			// from this page.
			currIndex = arg0;
			// Fill-after keeps the line at its end offset; without it the line would jump back to
			// the middle tab once the 200 ms animation ends.
			animation.setFillAfter(true);
			animation.setDuration(200);
			ivBottomLine.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	// 友盟
	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics page tracking; the onPageEnd call in onPause closes the pair.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	// 友盟
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

}
