/*
 * Hosts three pager tabs of domains (nearby, followed, own) and an overlay that searches domains
 * page by page. Each change of the search text starts a first-page search with a new SearchHandler
 * stored in handler; replies reach the screen only through the handler stored last. onLoadMore
 * reuses that handler and the current_item offset to fetch the next page. onResume acts on the
 * static flags isCreate and HomeTabActivity.toMyDomain and refreshes the unread-question
 * indicator, which a broadcast receiver also updates. The receiver is registered in onCreate and
 * unregistered in onDestroy, which also empties the static followed-domain list.
 */
package com.renrirex.ruanruo.activity.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.domain.CreateDomain;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.domain.FollowDomainFragment;
import com.renrirex.ruanruo.activity.domain.MyDomainFragment;
import com.renrirex.ruanruo.activity.domain.NearByDomainFragment;
import com.renrirex.ruanruo.adapter.DomainListAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.webservice.RenrirexApi.Url;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainActivity extends FragmentActivity implements
		OnClickListener, XListView.IXListViewListener, HasImgItemClicListener {

	/**
	 * Set just before CreateDomain opens and consumed by the next onResume.
	 */
	public static boolean isCreate = false;
	/**
	 * Static, so it is shared by every instance and outlives the activity until onDestroy or
	 * clearFollowed empties it.
	 */
	public static List<DomainInfo> followsdDomainInfos = new ArrayList<DomainInfo>();

	private TextView followTab;
	private ViewPager homeViewPager;
	private ArrayList<Fragment> homeFragmentList;
	private TextView nearTab, mineTab;

	private Context mContext = null;

	public LinearLayout doSearch = null;

	private EditText searchKey = null;

	/**
	 * Domain search result list
	 */
	private XListView searchList = null;
	/**
	 * Offset of the next search page: reset to 0 for a new key and advanced by the size of each
	 * non-empty page.
	 */
	public int current_item = 0;
	private DomainListAdapter mAdapter = null;

	/**
	 * Unread domain question indicator
	 */
	private TextView mNnreadDomainNewQuestionCound = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_domain);
		mContext = this;
		// Must be set before InitViewPager builds the pager adapter with it.
		mFm = getSupportFragmentManager();
		// Message broadcast
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction(getResources().getString(
				R.string.broadcast_letter_received));
		messageFilter.addAction(getResources().getString(
				R.string.broadcast_notice_received));
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				globalNotify();
			}
		};
		// Each letter or notice broadcast re-reads the unread count; onDestroy unregisters the
		// receiver.
		registerReceiver(messageReceiver, messageFilter);
		initView();
		InitViewPager();
	}

	private void initView() {

		// Unread domain question indicator
		mNnreadDomainNewQuestionCound = (TextView) findViewById(R.id.unread_mydomainquestion_tv);

		searchKey = (EditText) findViewById(R.id.search_key);
		searchKey.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The new handler is stored in the field before the request is sent, so replies
				// still pending for earlier keys fail the identity check in SearchHandler.
				String key = searchKey.getText().toString().trim();
				if (key != null && !key.equals("")) {
					current_item = 0;
					RenrirexApi.searchDomain(key, current_item, 10, handler = new SearchHandler());
				} else {
					// A reply still on its way for an earlier key is dropped.
					handler = null;
					if (mAdapter != null) {
						mAdapter.clearData();
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchList = (XListView) findViewById(R.id.domain_search_list);
		// Both pull actions start disabled; load-more is enabled only after a full page of 10
		// results.
		searchList.setPullRefreshEnable(false);
		searchList.setPullLoadEnable(false);
		searchList.setXListViewListener(this);
		mAdapter = new DomainListAdapter(mContext);
		mAdapter.setItemClickListener(this);
		searchList.setAdapter(mAdapter);

		doSearch = (LinearLayout) findViewById(R.id.do_search);
		doSearch.setOnClickListener(this);
		// The search overlay starts hidden; btn_domain_search shows it and do_search hides it.
		doSearch.setVisibility(View.GONE);

		findViewById(R.id.btn_create_domain).setOnClickListener(this);
		findViewById(R.id.btn_domain_search).setOnClickListener(this);
	}

	/**
	 * Domains of the latest search page
	 */
	List<DomainInfo> domainInfos = new ArrayList<DomainInfo>();

	public void InitViewPager() {

		nearTab = (TextView) findViewById(R.id.tab_near);
		nearTab.setOnClickListener(this);
		followTab = (TextView) findViewById(R.id.tab_follow);
		followTab.setOnClickListener(this);
		mineTab = (TextView) findViewById(R.id.tab_mine);
		mineTab.setOnClickListener(this);

		homeViewPager = (ViewPager) findViewById(R.id.main_ViewPager);

		// With only three pages, a limit of 3 keeps every fragment alive while the user switches
		// tabs.
		homeViewPager.setOffscreenPageLimit(3);
		homeFragmentList = new ArrayList<Fragment>();
		// The fragments are kept in fields so onResume can reach mine; their order in the list
		// gives page indexes 0, 1 and 2, matching the tabs.
		near = new NearByDomainFragment();
		follow = new FollowDomainFragment();
		mine = new MyDomainFragment();
		homeFragmentList.add(near);
		homeFragmentList.add(follow);
		homeFragmentList.add(mine);

		// setCurrentItem(0) runs before the listener is attached, so the starting tab colors come
		// from the layout.
		homeViewPager.setAdapter(new MyAdapter(mFm, homeFragmentList));
		homeViewPager.setCurrentItem(0);
		homeViewPager.setOnPageChangeListener(new MyListner());
		res = this.getResources();
	}

	/**
	 * Handles clicks on the tabs, the create button and the search views
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		case R.id.tab_near:

			// Changing the page triggers MyListner, which recolors the tabs.
			if (homeViewPager.getCurrentItem() != 0) {
				homeViewPager.setCurrentItem(0);
			}
			break;

		case R.id.tab_follow:
			if (homeViewPager.getCurrentItem() != 1) {
				homeViewPager.setCurrentItem(1);
			}
			break;

		case R.id.tab_mine:
			if (homeViewPager.getCurrentItem() != 2) {
				homeViewPager.setCurrentItem(2);
			}
			break;
		case R.id.btn_create_domain:
			// Raised before starting CreateDomain so that onResume, on return, can add the new
			// domain to the own-domain page.
			isCreate = true;
			intent.setClass(this, CreateDomain.class);
			mContext.startActivity(intent);
			break;
		case R.id.btn_domain_search:
			doSearch.setVisibility(View.VISIBLE);
			showInput();
			if (mAdapter != null) {
				// Results from an earlier search are removed each time the overlay opens.
				mAdapter.clearData();
			}
			break;
		case R.id.do_search:
			hideInput();
			doSearch.setVisibility(View.GONE);
			// Clearing the text fires onTextChanged with an empty key, which nulls handler and so
			// drops any reply still pending.
			searchKey.setText("");
			break;
		default:
			break;
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	private void showInput() {
		searchKey.setFocusable(true);
		searchKey.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchKey, InputMethodManager.SHOW_FORCED);

	}

	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchKey.getWindowToken(), 0);
	}

	/**
	 * Refreshes the unread indicator, shows a newly created domain and opens
	 * the own domain when requested
	 */
	public void onResume() {
		super.onResume();
		globalNotify();
		// If you create a domain
		if (isCreate) {
			// The new domain is pushed into the own-domain page only if the current user owns it
			// and that page's list is empty; the flag is reset in every case.
			if (RenrirexContext.getDomainInfo() != null
					&& RenrirexContext.getDomainInfo().getUserId() == RenrirexContext
							.getPersonInfo().getUserId()) {
				if (mine != null && (mine.mAdapter != null)
						&& (mine.mAdapter.getData() != null)
						&& (mine.mAdapter.getData().isEmpty())) {
					mine.setData(RenrirexContext.getDomainInfo());
				}
			}
			isCreate = false;
		}

		if (HomeTabActivity.toMyDomain) {
			// The flag is cleared before the ownership check, so the request is handled once even
			// when the user owns no domain.
			HomeTabActivity.toMyDomain = false;
			if (RenrirexContext.getDomainInfo() != null
					&& RenrirexContext.getDomainInfo().getUserId() == RenrirexContext
							.getPersonInfo().getUserId()) {
				Intent intent = new Intent();
				intent.setClass(mContext, DomainPlazaActivity.class);
				intent.putExtra("isMine", true);
				intent.putExtra("domainInfo",
						RenrirexContext.gson.toJson(RenrirexContext.getDomainInfo()));
				startActivity(intent);
			}
		}

		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	/*
	 * The ViewPager page change listener
	 */
	public class MyListner implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/*
		 * Highlights the tab of the selected page
		 */
		@SuppressLint("ResourceAsColor")
		@Override
		public void onPageSelected(int arg0) {

			// Exactly one tab gets font_color_6 and the other two get text_gray_2.
			int current = homeViewPager.getCurrentItem();
			switch (current) {
			case 0:
				nearTab.setTextColor(res
						.getColor(R.color.font_color_6));
				followTab.setTextColor(res.getColor(R.color.text_gray_2));
				mineTab.setTextColor(res.getColor(R.color.text_gray_2));

				break;
			case 1:
				nearTab.setTextColor(res.getColor(R.color.text_gray_2));
				followTab.setTextColor(res
						.getColor(R.color.font_color_6));
				mineTab.setTextColor(res.getColor(R.color.text_gray_2));

				break;
			case 2:
				nearTab.setTextColor(res.getColor(R.color.text_gray_2));
				followTab.setTextColor(res.getColor(R.color.text_gray_2));
				mineTab.setTextColor(res
						.getColor(R.color.font_color_6));
				break;

			default:
				break;
			}
		}

	}

	/*
	 * Pager adapter over a fixed list of fragments
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			// The list is kept by reference, so it is the same list the activity built.
			this.list = list;
		}

		@Override
		public Fragment getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	private FragmentManager mFm = null;
	private NearByDomainFragment near = null;
	private FollowDomainFragment follow = null;
	private MyDomainFragment mine = null;

	private Resources res = null;

	private BroadcastReceiver messageReceiver = null;

	/*
	 * Shows or hides the unread domain question indicator
	 */
	public void globalNotify() {

		// INVISIBLE rather than GONE keeps the indicator's space in the layout.
		if (RenrirexContext.getUnreadDomainQuestionCount() > 0) {
			mNnreadDomainNewQuestionCound.setVisibility(View.VISIBLE);
		} else {
			mNnreadDomainNewQuestionCound.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		switch (id) {
		// Only clicks on domain_juli open a domain; position indexes the adapter data, which is
		// passed as gson JSON.
		case R.id.domain_juli:
			Intent intent = new Intent();
			intent.setClass(mContext, DomainPlazaActivity.class);
			intent.putExtra(
					"domainInfo",
					RenrirexContext.gson.toJson(mAdapter.getData().get(position)));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/*
	 * Stops the list refresh and load-more animations
	 */
	private void onLoad() {
		searchList.stopRefresh();
		searchList.stopLoadMore();
		// Called both before and after a reply is handled, so the animations stop whatever the
		// response.
		searchList.setRefreshTime("刚刚");
	}

	/*
	 * Reloads the search results from the first page
	 * 
	 * @see com.renrirex.ruanruo.widget.XListView.IXListViewListener
	 * #onRefresh()
	 */
	public void onRefresh() {
		// Uses the same first-page logic as a text change, including a new handler.
		String key = searchKey.getText().toString().trim();
		if (key != null && !key.equals("")) {
			current_item = 0;
			RenrirexApi.searchDomain(key, current_item, 10, handler = new SearchHandler());
		} else {
			if (mAdapter != null) {
				mAdapter.clearData();
			}
		}
	}

	/** The handler of the latest search; replies to the earlier ones are dropped. */
	HttpResponseHandler handler;

	class SearchHandler extends HttpResponseHandler {
		@Override
		public void handleMessage(Message msg) {
			// A reply from any handler other than the one stored last, or from any handler after
			// the field was nulled, is dropped entirely, with no onLoad and no dispatch.
			if (this != handler) {
				return;
			}
			onLoad();
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Search domain
			if (urlOrdinal == Url.searchDomain.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						JSONArray domains = new JSONArray(result.get("domains")
								.toString());
						// The same list is cleared and refilled for each page before being passed
						// to the adapter.
						domainInfos.clear();
						for (int i = 0; i < domains.length(); i++) {
							DomainInfo domain = RenrirexContext.gson.fromJson(
									domains.getString(i), DomainInfo.class);
							domainInfos.add(domain);
						}
						// Offset 0 means a first page, so the old results are cleared before the
						// new page is set.
						if (current_item == 0) {
							mAdapter.clearData();
						}
						// For example, a page of 10 enables load-more and moves current_item from
						// 0 to 10; a next page of 4 disables it and moves it to 14; an empty page
						// shows the no-more toast only when the offset is not 0.
						if (domainInfos.size() == 0) {
							if (current_item != 0) {
								Toast.makeText(mContext, "没有更多了",
										Toast.LENGTH_SHORT).show();
							}
						} else if (domainInfos.size() > 0
								&& domainInfos.size() < 10) {
							searchList.setPullLoadEnable(false);
							current_item += domainInfos.size();
						} else {
							searchList.setPullLoadEnable(true);
							current_item += domainInfos.size();
						}

						mAdapter.setData(domainInfos);
						mAdapter.notifyDataSetChanged();
					} else if (result.getInt("_c") == 3) {
						// Code 3 means no domain matched, so the list is emptied.
						Toast.makeText(mContext, "没有这个地盘", Toast.LENGTH_SHORT)
								.show();
						mAdapter.clearData();
					}
				} catch (Exception e) {
					// Any exception, including a missing key, is only logged, and onLoad still
					// runs after it.
					Log.e("renrirex-register", "createDoain error", e);
				}
				onLoad();
			}
		}
	}

	/*
	 * Loads the next page of search results
	 * 
	 * @see com.renrirex.ruanruo.widget.XListView.IXListViewListener
	 * #onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		String key = searchKey.getText().toString().trim();
		if (key != null && !key.equals("")) {
			// No new handler is created, so this page is accepted only if no newer search has
			// replaced or nulled handler in the meantime.
			RenrirexApi.searchDomain(key, current_item, 10, handler);
		} else {
			if (mAdapter != null) {
				mAdapter.clearData();
			}
		}
	}

	public static void setNewFollowed(DomainInfo data) {
		// Entries already present by equals are skipped, and null is never added.
		if (!followsdDomainInfos.contains(data) && data != null) {
			followsdDomainInfos.add(data);
		}
	}

	public static void removeFolled(DomainInfo data) {
		if (data != null) {
			for (int i = 0; i < followsdDomainInfos.size(); i++) {
				// Entries are matched by domain id rather than by equals.
				if (followsdDomainInfos.get(i).getDomainId() == data
						.getDomainId()) {
					followsdDomainInfos.remove(i);
				}
			}
		}
	}

	public static void clearFollowed() {
		followsdDomainInfos.clear();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the static followed list is also emptied here.
		unregisterReceiver(messageReceiver);
		followsdDomainInfos.clear();
	}
}
