/*
 * Lists the followers of the domainId passed in the launching Intent, in pages of 10. onCreate
 * sets up the list and calls getFollowers, which shows a loading dialog and requests offset 0.
 * onLoadMore uses the number of rows already loaded as the next offset. The shared handler appends
 * each parsed UserInfo and enables load-more only after a full page. Pull-to-refresh is disabled,
 * so onRefresh does nothing.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.renrirex.ruanruo.adapter.FollowerListAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerActivity extends Activity implements XListView.IXListViewListener{

	private Intent fromIntent = null;
	
	private XListView listview = null;
	private FollowerListAdapter followerlistadapter = null;
	
	private Dialog loading = null;
	
	/**
	 * Stays 0 when the Intent has no "domainId" extra.
	 */
	private long domainId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the activity with the application context, which keeps a list of activities.
		RenrirexContext.addActivity(FollowerActivity.this);
		setContentView(R.layout.activity_followers);
		fromIntent = getIntent();
		if (fromIntent.hasExtra("domainId")) {
			domainId = fromIntent.getLongExtra("domainId", 0);
		}
		initView();
		getFollowers();
	}
	
	private void initView(){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview = (XListView) findViewById(R.id.listview_all_passer);
		// A transparent selector, so rows show no highlight when pressed.
		listview.setSelector(new ColorDrawable(0));
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		listview.setXListViewListener(this);
		followerlistadapter = new FollowerListAdapter(FollowerActivity.this);
		listview.setAdapter(followerlistadapter);
	}
	
	public void refresh(){
		followerlistadapter.notifyDataSetChanged();
	}
	
	/**
	 * Both callbacks dismiss the loading dialog first. That dialog has to exist before any
	 * response arrives, which getFollowers in onCreate ensures.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			if(loading.isShowing()){
				loading.dismiss();
			}
			onLoad();
			super.onError(urlOrdinal, e);
		}
		
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if(loading.isShowing()){
				loading.dismiss();
			}
			if (urlOrdinal == RenrirexApi.Url.getFollowers.ordinal()) {
				JSONObject result;
				try {
					result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						// A success response without a "followers" key is read as having no more
						// pages.
						if (!result.has("followers")) {
							listview.setPullLoadEnable(false);
							Toast.makeText(FollowerActivity.this, "没有更多盘粉了", Toast.LENGTH_SHORT).show();
						} else {
							JSONArray jsonUsers = result
									.getJSONArray("followers");
							// A full page of 10 may mean more remain, so load-more is enabled. A
							// page of 7, for example, turns it off.
							if (jsonUsers.length() >= 10) {
								listview.setPullLoadEnable(true);
							}	else {
								listview.setPullLoadEnable(false);
							}
							// 分页加载，追加到已有列表之后
							for (int i = 0; i < jsonUsers.length(); i++) {
								UserInfo personInfo = RenrirexContext.gson.fromJson(jsonUsers
										.getString(i), UserInfo.class);
								followerlistadapter.getListData().add(personInfo);
							}
							followerlistadapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Stops the list spinners after every successful response, including ones for other
			// URLs.
			onLoad();
		}
	};

	private void getFollowers() {
		loading = new CustomLoadingDialog(FollowerActivity.this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		RenrirexApi.getFollowers(domainId, 0, 10, handler);
	}

	@Override
	public void onRefresh() {
		
	}
	
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	// 以已加载的数量作为偏移加载下一页
	@Override
	public void onLoadMore() {
		// For example, with 20 followers already loaded, the next request asks for rows 20 to 29.
		RenrirexApi.getFollowers(domainId, followerlistadapter.getListData().size(), 10, handler);
	}
}
