/*
 * Hosts the event tab: a ViewPager with hot, nearby and followed event fragments at indexes 0, 1
 * and 2, a tab image that picks a page by where it is touched, buttons to create an event and
 * choose topics, and an offline banner driven by a connectivity receiver. The adapter's
 * instantiateItem keeps the three fragment fields pointing at the instances the pager actually
 * holds. click() and onActivityResult refresh pages through those fields. On resume the activity
 * installs itself as HomeTabActivity.onLongClick so the host's click() reaches it.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.event.CreateEvent;
import com.renrirex.ruanruo.activity.event.FollowedEventFragment;
import com.renrirex.ruanruo.activity.event.HotEventFragment;
import com.renrirex.ruanruo.activity.event.NearEventFragment;
import com.renrirex.ruanruo.activity.event.SeekTopicActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class EventTabActivity extends FragmentActivity implements android.view.View.OnClickListener, HomeTabActivity.OnLongClick, View.OnTouchListener {
	protected static final String TAG = EventTabActivity.class.getSimpleName();

	/**
	 * 碎片管理器
	 */
	private FragmentManager manager = null;

	//各碎片Fragment
	private NearEventFragment nearEventFragment = null;

	private FollowedEventFragment followerEventFragment = null;

	private HotEventFragment hotEventFragment = null;

	private ImageView changeQuestions = null;

	private ImageView choose = null;

	//发起活动
	private ImageView pushEvent = null;

	//网络连接的文字
	private TextView network = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private boolean isRestore = true;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isRestore = false;
	}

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
	 * Request code for creating an event; together with CHOOSETOPICS (101), it is what
	 * onActivityResult switches on.
	 */
	public final int CREATEEVENTCODE = 99;

	public final int CHOOSETOPICS = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_event_tab);
		manager = getSupportFragmentManager();
		// initView has to run before the receiver is registered and the pager is built, because
		// the receiver, the page listener and the touch handler all use the views it looks up.
		initView();
		//网络
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);
		InitViewPager();
	}

	private void initView() {
		choose = (ImageView) findViewById(R.id.choose);
		choose.setOnClickListener(this);
		// The choose button starts visible; onPageSelected hides it, then shows it again for every
		// index from 0 to 2.
		isChooseVisible(true);
		changeQuestions = (ImageView) findViewById(R.id.check_questions);
		changeQuestions.setOnTouchListener(this);
		pushEvent = (ImageView) findViewById(R.id.btn_create_event);
		pushEvent.setOnClickListener(this);
		network = (TextView) findViewById(R.id.off_network);
		network.setOnClickListener(this);
	}

	private void isChooseVisible(boolean isChooseVisible) {
		if (isChooseVisible) {
			choose.setVisibility(View.VISIBLE);
		} else {
			choose.setVisibility(View.GONE);
		}
	}

	public void InitViewPager() {

		// An offscreen limit of 2 keeps both neighbours of the middle page alive, so all three
		// fragments stay attached whichever page is showing, and the pager opens on page 1, the
		// nearby list.
		homeViewPager = (ViewPager) findViewById(R.id.main_ViewPager);
		//设置ViewPager的缓存界面数
		homeViewPager.setOffscreenPageLimit(2);
		//实例化ArrayList对象
		homeFragmentList = new ArrayList<Fragment>();
		//实例化Fragment

		hotEventFragment = new HotEventFragment();
		nearEventFragment = new NearEventFragment();
		followerEventFragment = new FollowedEventFragment();
		//将Fragment加入到集合中

		homeFragmentList.add(hotEventFragment);
		// The order they are added in fixes the page indexes, and it must match the casts in
		// instantiateItem: 0 hot, 1 nearby, 2 followed.
		homeFragmentList.add(nearEventFragment);
		homeFragmentList.add(followerEventFragment);
		//设置ViewPager的适配器
		homeViewPager.setAdapter(new MyAdapter(getSupportFragmentManager(), homeFragmentList));
		//设置ViewPager的当前页，从0开始计数
		homeViewPager.setCurrentItem(1);
		//为ViewPager添加监听器
		homeViewPager.setOnPageChangeListener(new MyListner());
	}

	/**
	 * The banner opens settings under request code 0, which onActivityResult ignores. Create event
	 * and choose topics use the two codes that onActivityResult refreshes on.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.off_network:
				// SDK_INT above 10 means API 11 or later, which gets the generic settings screen;
				// older devices get an explicit component for the wireless settings page.
				if (android.os.Build.VERSION.SDK_INT > 10) {//3.0(API 11)以上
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
			case R.id.btn_create_event:
				Intent intent = new Intent();
				intent.setClass(this, CreateEvent.class);
				startActivityForResult(intent, CREATEEVENTCODE);
				break;
			case R.id.choose:
				Intent intents = new Intent(EventTabActivity.this, SeekTopicActivity.class);
				startActivityForResult(intents, CHOOSETOPICS);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the current pager index; click uses it to pick which fragment to refresh.
	 */
	public int isNear() {
		return homeViewPager.getCurrentItem();
	}

	//自定义一个类，实现PageChangeListener接口
	public class MyListner implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The button is hidden first and shown again in each known case, so only an index
			// outside 0 to 2 leaves it hidden. Each case also swaps the tab image to the selected
			// page's.
			int current = homeViewPager.getCurrentItem();
			isChooseVisible(false);
			switch (current) {
				case 0:
					changeQuestions.setImageResource(R.drawable.event_tab_hot);
					isChooseVisible(true);
					break;
				case 1:
					changeQuestions.setImageResource(R.drawable.event_tab_near);
					isChooseVisible(true);
					break;
				case 2:
					isChooseVisible(true);
					changeQuestions.setImageResource(R.drawable.event_follow);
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
		 * Called only when the manager holds no fragment under the page's tag; otherwise the
		 * restored fragment is used.
		 */
		@Override
		public Fragment getItem(int arg0) {

			return list.get(arg0);
		}

		@Override
		public int getCount() {

			return list.size();
		}

		/**
		 * After recreation, FragmentPagerAdapter returns the fragment already held under the page
		 * tag, not the one built in InitViewPager. Reassigning the matching field here makes
		 * click() and onActivityResult refresh the fragment actually shown. If the list order and
		 * these positions ever differ, the casts throw ClassCastException.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
				case 0:
					hotEventFragment = (HotEventFragment) fragment;
					break;
				case 1:
					nearEventFragment = (NearEventFragment) fragment;
					break;
				case 2:
					followerEventFragment = (FollowedEventFragment) fragment;
					break;
				default:
					break;
			}
			return fragment;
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
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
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
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(myNetReceiver);
	}

	/**
	 * Refreshes whichever of the three fragments is showing, through the fields kept current by
	 * instantiateItem.
	 */
	@Override
	public void click() {
		switch (isNear()) {
			case 0:
				hotEventFragment.forRefresh();
				break;
			case 1:
				nearEventFragment.forRefresh();
				break;
			case 2:
				followerEventFragment.forRefresh();
				break;
			default:
				break;
		}
	}

	/**
	 * After an event is created, the pager moves to page 1 if needed and the nearby list is
	 * refreshed. After topics are chosen, the followed list is refreshed even if another page is
	 * showing. Request code 0 and non-OK results only reach super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A successful result delivered while the screen is being restored only resets the flag
			// and is dropped; onResume resets it too.
			if (isRestore) {
				switch (requestCode) {
					case CREATEEVENTCODE:
						if (homeViewPager.getCurrentItem() != 1) {
							homeViewPager.setCurrentItem(1);
						}
						nearEventFragment.forRefresh();
						break;
					case CHOOSETOPICS:
						followerEventFragment.forRefresh();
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
	 * Splits the tab image into three equal columns on ACTION_DOWN; for a 90-pixel view the int
	 * division gives 30, so x of 10, 45 or 75 selects page 0, 1 or 2. The comparisons are strict,
	 * so exact boundaries such as 30 or 60 select nothing. Returning true consumes every touch on
	 * the view.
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
