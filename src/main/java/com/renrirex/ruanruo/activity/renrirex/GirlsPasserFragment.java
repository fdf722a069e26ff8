/*
 * Lists nearby users in a grid that loads more on pull, using the same flow as the men's fragment
 * but with layout fragment_womanpasserby, cache RenrirexContext.inviteUserIdListWomen and 2 as the
 * third request argument. On becoming visible, getpasser loads the first ten rows, or copies the
 * shared cache into the adapter if it is non-empty. onLoadMore requests further pages offset by
 * the cache size, and the handler appends each page and then overwrites the cache with the
 * adapter's full list. onCreateView must run before any of this, since it creates the dialog, list
 * view and adapter.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renrirex.ruanruo.adapter.UserGridAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of nearby female users; loaded rows are kept in RenrirexContext.inviteUserIdListWomen so they
 * survive this fragment being recreated.
 */
public class GirlsPasserFragment extends Fragment implements
		XListView.IXListViewListener {

	private String TAG = "girl";
	private View view;
	private XListView listview;
	private UserGridAdapter userGridAdapter;

	/**
	 * Dismisses the loading dialog for every request; only nearByUsers replies change the grid or
	 * the pull-load state.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(final int urlOrdinal, Throwable e) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == RenrirexApi.Url.nearByUsers.ordinal()) {
				// Resets the list's refresh and load-more indicators, which would otherwise stay
				// active after a failure.
				onLoad();
			}
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(final int urlOrdinal, String ret) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == RenrirexApi.Url.nearByUsers.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					// A _c other than 1 is ignored; only onLoad runs.
					if (result.getInt("_c") == 1) {
						// A missing users key is taken as the end of the data: loading on pull
						// stops and a toast reports no more users.
						if (!result.has("users")) {
							listview.setPullLoadEnable(false);
							Toast.makeText(getActivity(), "没有更多女生了",
									Toast.LENGTH_SHORT).show();

						} else {
							JSONArray jsonUsers = result.getJSONArray("users");
							// If nothing was cached yet, this is the first page, so the adapter is
							// emptied before adding; later pages are appended.
							if (RenrirexContext.inviteUserIdListWomen.size() == 0) {
								userGridAdapter.clearListData();
							}
							// Fewer than 10 users means the last page. For example, 3 users
							// disables pull-load, while 10 keeps it enabled.
							if (jsonUsers.length() >= 10) {
								listview.setPullLoadEnable(true);
							} else {
								listview.setPullLoadEnable(false);
							}
							for (int i = 0; i < jsonUsers.length(); i++) {
								UserInfo personInfo = RenrirexContext.gson
										.fromJson(jsonUsers.getString(i),
												UserInfo.class);
								userGridAdapter.getListData().add(personInfo);
							}

							// The cache now mirrors the adapter, so 20 shown rows make the next
							// request start at offset 20.
							RenrirexContext.inviteUserIdListWomen.clear();
							RenrirexContext.inviteUserIdListWomen
									.addAll(userGridAdapter.getListData());
							userGridAdapter.notifyDataSetChanged();

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs whether parsing succeeded or threw, so the list indicators are always
				// reset.
				onLoad();
			}
		}

	};

	private Dialog loading = null;
	/**
	 * Captured in onCreateView and reused by onLoadMore, while getpasser reads the location afresh
	 * each time.
	 */
	private double currentLng = 0;
	private double currentLat = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "girlFragment-----onCreate");

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "girlFragment-----onDestroy");
		super.onDestroy();

	}

	public void notifylist() {
		userGridAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "girlFragment-----onCreateView");
		view = inflater.inflate(R.layout.fragment_womanpasserby, container,
				false);

		loading = new CustomLoadingDialog(getActivity());
		loading.setCanceledOnTouchOutside(false);
		
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		initView();
		// The hint may have been set while the adapter was still null, so the first load is made
		// here.
		if (getUserVisibleHint())
			getpasser();
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Skipped until onCreateView has built the adapter. The load runs before the superclass
		// records the new hint.
		if (isVisibleToUser && userGridAdapter != null)
			getpasser();
		super.setUserVisibleHint(isVisibleToUser);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "girlFragment-----onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	private void initView() {
		listview = (XListView) view.findViewById(R.id.listview_girls_passer);
		
		listview.setSelector(new ColorDrawable(0));
		listview.setPullLoadEnable(false);
		// Refresh by pulling down stays disabled and onRefresh does nothing; only loading on pull
		// is used.
		listview.setPullRefreshEnable(false);
		userGridAdapter = new UserGridAdapter(
				(PasserbyActivity) getActivity(),"girl");

		listview.setAdapter(userGridAdapter);
		
		listview.setXListViewListener(this);
	}

	public void refresh() {
		userGridAdapter.notifyDataSetChanged();
	}

	private void getpasser() {
		// An empty cache triggers a blocking first request for 10 rows at offset 0.
		if (RenrirexContext.inviteUserIdListWomen.size() == 0) {
			loading.show();
			RenrirexApi.getNearbyUsers(RenrirexContext.getLocation().lng,
					RenrirexContext.getLocation().lat, 2, 0, 10, handler);

		} else {
			// A non-empty cache is copied into the adapter, and pull-load follows the same 10-row
			// threshold as the handler.
			userGridAdapter.clearListData();
			userGridAdapter.getListData().addAll(RenrirexContext.inviteUserIdListWomen);
			userGridAdapter.notifyDataSetChanged();
			if (userGridAdapter.getListData().size() >= 10) {
				listview.setPullLoadEnable(true);
			} else {
				listview.setPullLoadEnable(false);
			}
		}
	}

	@Override
	public void onRefresh() {

	}

	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		// Uses the cached count as the offset, for example 10 after the first full page. No dialog
		// is shown for these requests.
		RenrirexApi.getNearbyUsers(currentLng, currentLat, 2,
				RenrirexContext.inviteUserIdListWomen.size(), 10, handler);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start, matched by onPageEnd in onPause.
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

}
