/*
 * Hosts the question tab: a ViewPager holding a single DianwenNewFragment, a tab image that picks
 * a page by where it is touched, an ask button and an offline banner. A connectivity receiver,
 * registered in onCreate and unregistered in onDestroy, shows or hides the banner. On resume the
 * activity installs itself as HomeTabActivity.onLongClick, so the host's click() refreshes the
 * fragment on page 0. A successful result from the ask screen is pushed into that same fragment.
 */
package com.renrirex.ruanruo.activity.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.dianwen.DianwenNewFragment;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

//点问页
public class DianwenTabActivity extends FragmentActivity implements android.view.View.OnClickListener, HomeTabActivity.OnLongClick, View.OnTouchListener {
	private FragmentManager manager = null;

	private DianwenNewFragment dianwenFragment = null;

	private ImageView changeQuestions = null;

	private ImageView ask = null;

	private TextView network = null;

	private ViewPager homeViewPager;

	/**
	 * Re-reads the active network on each connectivity broadcast: a null or unavailable network
	 * shows the banner, and any available one hides it. The visibility checks only change the
	 * banner when its state actually differs.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				netInfo = mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					if (network != null && network.getVisibility() == View.VISIBLE) {
						network.setVisibility(View.GONE);
					}
				} else {
					if (network != null && network.getVisibility() == View.GONE) {
						network.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	private NetworkInfo netInfo;

	private ConnectivityManager mConnectivityManager;

	private ArrayList<Fragment> homeFragmentList;

	/**
	 * Request code for the ask screen; onActivityResult matches on it to hand the new question to
	 * the list fragment.
	 */
	public final int LUKOUFRAGMENTREQUESTCODE = 99;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private boolean isRestore = true;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isRestore = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_dianwen_tab);
		manager = getSupportFragmentManager();
		// initView has to run before the receiver is registered and the pager is built, because
		// the receiver and the page listener both use the views it looks up.
		initView();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);
		InitViewPager();
	}

	private void initView() {
		changeQuestions = (ImageView) findViewById(R.id.check_questions);
		changeQuestions.setOnTouchListener(this);
		ask = (ImageView) findViewById(R.id.ask);
		ask.setOnClickListener(this);
		network = (TextView) findViewById(R.id.off_network);
		network.setOnClickListener(this);
	}

	public void InitViewPager() {

		homeViewPager = (ViewPager) findViewById(R.id.main_ViewPager);
		//设置ViewPager的缓存界面数
		homeViewPager.setOffscreenPageLimit(1);
		//实例化ArrayList对象
		homeFragmentList = new ArrayList<>();
		// FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>.
		// After the activity is recreated, the manager already holds the page-0 fragment under
		// that tag and the adapter reuses it without calling getItem. Looking it up here keeps
		// dianwenFragment pointing at the instance on screen, not at a new one that would never be
		// attached.
		Fragment restored = manager.findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":" + 0);
		dianwenFragment = restored instanceof DianwenNewFragment ? (DianwenNewFragment) restored : new DianwenNewFragment();
		//将Fragment加入到集合中
		homeFragmentList.add(dianwenFragment);
		//设置ViewPager的适配器
		homeViewPager.setAdapter(new MyAdapter(getSupportFragmentManager(), homeFragmentList));
		//设置ViewPager的当前页，从0开始计数
		homeViewPager.setCurrentItem(0);
		//为ViewPager添加监听器
		homeViewPager.setOnPageChangeListener(new MyListner());
	}

	/**
	 * The ask button opens the publish screen with isanonymity set to false under request code 99.
	 * The banner opens system settings under request code 0, which onActivityResult does not act
	 * on.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ask:
				Intent intent = new Intent();
				intent.setClass(this, PublishShowActivity.class);
				intent.putExtra("isanonymity", false);
				startActivityForResult(intent, LUKOUFRAGMENTREQUESTCODE);
				break;

			case R.id.off_network:
				// SDK_INT above 10 means API 11 or later, which gets the generic settings screen;
				// older devices get an explicit component for the wireless settings page.
				if (Build.VERSION.SDK_INT > 10) {//3.0(API 11)以上
					Intent netintent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					startActivityForResult(netintent, 0);
				} else {
					Intent intents = new Intent("/");
					ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
					intents.setComponent(cm);
					intents.setAction("android.intent.action.VIEW");
					startActivityForResult(intents, 0);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Returns the current pager index, whatever the name suggests; click and onActivityResult use
	 * it to decide whether page 0 should act.
	 */
	public int isAnonymity() {
		return homeViewPager.getCurrentItem();
	}

	//自定义一个类，实现PageChangeListener接口
	public class MyListner implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Swaps the tab image so the highlighted part matches the selected index; an index outside
		 * 0 to 2 leaves the image unchanged.
		 */
		public void onPageSelected(int arg0) {
			int current = homeViewPager.getCurrentItem();
			switch (current) {
				case 0:
					changeQuestions.setImageResource(R.drawable.tab_dianwen_new);
					break;
				case 1:
					changeQuestions.setImageResource(R.drawable.tab_dianwen_hot);
					break;
				case 2:
					changeQuestions.setImageResource(R.drawable.tab_dianwen_anonymity);
					break;

				default:
					break;
			}
		}
	}

	//实现FragmentPagerAdapter类，作为ViewPager的数据适配器
	public class MyAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		/**
		 * Called only when the manager holds no fragment under the page's tag, so after recreation
		 * the restored fragment is used instead of this list entry.
		 */
		public Fragment getItem(int arg0) {
			return list.get(arg0);
		}

		public int getCount() {
			return list.size();
		}
	}

	@Override//友盟 页面统计
	public void onPause() {
		super.onPause();
		/**
		 * 页面结束时调用,在Page Activity中使用,必须调用
		 * 用于页面跳转统计:
		 * 开发者可以在程序中指定页面的名字,比如通过this.getClass().getName()
		 * 或者this.getClass().getSimpleName()等方式
		 */
		MobclickAgent.onPageEnd(this.getClass().getName());
		/**
		 *  Session统计 可选 使用说明：
		 *  页面统计中的Session介绍：
		 *  用户从进入第一个页面开始到退出所经历的若干页面过程,
		 *  在开发者集成了页面统计功能后,SDK会自动计算和记录Session.
		 *
		 * 开发者可以这种方法可以选择统计哪些Activity的Session.
		 */
		MobclickAgent.onPause(this);
	}

	@Override//友盟 页面统计
	public void onResume() {
		super.onResume();
		// The host's click() reaches this activity from now until another activity replaces the
		// static field.
		HomeTabActivity.onLongClick = this;
		// 友盟
		/**
		 * 页面开始时调用,在Page Activity中使用,必须调用
		 * 用于页面跳转统计:
		 * 开发者可以在程序中指定页面的名字,
		 * 比如通过this.getClass().getName()或者this.getClass().getSimpleName()等方式
		 */
		MobclickAgent.onPageStart(this.getClass().getName());
		/**
		 *  Session统计 可选 使用说明：
		 *  页面统计中的Session介绍：
		 *  用户从进入第一个页面开始到退出所经历的若干页面过程,
		 *  在开发者集成了页面统计功能后,SDK会自动计算和记录Session.
		 *
		 * 开发者可以这种方法可以选择统计哪些Activity的Session.
		 */
		MobclickAgent.onResume(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myNetReceiver);
	}

	/**
	 * Only page 0 refreshes; any other index does nothing.
	 */
	@Override
	public void click() {
		switch (isAnonymity()) {
			case 0:
				dianwenFragment.forRefresh();
				break;
			default:
				break;
		}
	}

	/**
	 * Only RESULT_OK results under code 99 are used, and the new question is pushed only while
	 * page 0 is showing. All results still go on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The flag stays true after onRestoreInstanceState, so every successful result is
			// delivered.
			if (isRestore) {
				switch (requestCode) {
					case LUKOUFRAGMENTREQUESTCODE:
						if (isAnonymity() != 2) {
							if (isAnonymity() == 0) {
								dianwenFragment.pushDianwenNewQuestion(data);
							}
						}
						break;
					default:
						break;
				}
			} else {
				isRestore = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Splits the tab image into three equal columns and moves the pager on ACTION_DOWN. The column
	 * width comes from int division, so a 300-pixel view gives 100, and x of 50, 150 or 250 picks
	 * page 0, 1 or 2. The comparisons are strict, so x exactly 0, 100 or 200, or at or past 300,
	 * picks nothing. Returning true consumes every touch on the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.check_questions:
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						float width = v.getWidth() / 3;
						if (event.getX() > 0 && (event.getX() < (width))) {
							homeViewPager.setCurrentItem(0);
						}
						if ((event.getX() > width) && (event.getX() < (width * 2))) {
							homeViewPager.setCurrentItem(1);
						}
						if ((event.getX() > width * 2) && (event.getX() < (width * 3))) {
							homeViewPager.setCurrentItem(2);
						}
						break;
				}
		}
		return true;
	}
}
