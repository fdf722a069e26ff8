/*
 * Shows a paged list of activities fetched for the user id passed in the launching intent,
 * requested ten at a time and appended to an EventListAdapter inside a pull-to-refresh XListView.
 * onCreate, onRefresh and onLoadMore all call RenrirexApi.getFootMark with current_item as the
 * offset. The shared handler parses each reply, advances current_item and decides whether
 * load-more stays enabled. Taps on a row open detail, profile, image preview or location screens.
 * The detail screen's result is written back into the same adapter row, or removes that row.
 */
package com.renrirex.ruanruo.activity.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.EventListAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FootMarkActivity extends FragmentActivity implements
		View.OnClickListener, XListView.IXListViewListener , HasImgItemClicListener {

	private Context mContext = null;
	private XListView eventList = null;
	private EventListAdapter eventListAdapter = null;
	/**
	 * Offset sent with the next request. It equals the number of rows appended since the last
	 * reset to 0 in onRefresh.
	 */
	public int current_item = 0;
	/**
	 * Scratch list for one response, cleared before each parse and then handed to the adapter.
	 */
	private List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
	private ActivityInfo activityInfo = null;
	private TextView title;
	private long uId;

	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message first dismisses the loading dialog and stops the list's refresh and
			// load-more indicators, then is dispatched by the superclass.
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			onLoad();
			super.handleMessage(msg);
		}

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// The empty-state image appears only when the list request fails and the adapter holds
			// no rows. Rows already loaded stay on screen after a failure.
			if (urlOrdinal == RenrirexApi.Url.getFootMark.ordinal()
					&& ((EventListAdapter) eventListAdapter)
							.getListData().size() == 0) {
				isNotData(true);
			}

		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.getFootMark.ordinal()) {
				try {

					JSONObject result = new JSONObject(ret);

					// A "_c" of 1 carries an "activities" array. A "_c" of 3 is handled below as
					// "nothing left". Any other code leaves the list unchanged.
					if (result.getInt("_c") == 1) {

						// 解析数据
						JSONArray activities = new JSONArray(result.get(
								"activities").toString());

						activityInfos.clear();

						for (int i = 0; i < activities.length(); i++) {
							activityInfo = RenrirexContext.gson.fromJson(
									activities.getString(i),
									ActivityInfo.class);
							activityInfos.add(activityInfo);
						}

						// Offset 0 means a first load or a refresh, so old rows are dropped before
						// the new page is appended.
						if (current_item == 0) {
							((EventListAdapter) eventListAdapter)
									.clearListData();
						}

						// With COUNT 10, a reply of 10 rows keeps load-more on and moves
						// current_item from 0 to 10. A reply of 4 rows turns load-more off and
						// moves it from 10 to 14. A reply of 0 rows turns it off and shows a
						// toast; the empty image appears only if this was the first page.
						if ((activityInfos.size()) == 0) {
							eventList.setPullLoadEnable(false);
							if (current_item == 0) {
								((EventListAdapter) eventListAdapter)
										.notifyDataSetChanged();
								isNotData(true);
							}
							Toast.makeText(FootMarkActivity.this, "没有更多了",
									Toast.LENGTH_SHORT).show();
						} else if (activityInfos.size() > 0
								&& activityInfos.size() < COUNT) {
							isNotData(false);
							eventList.setPullLoadEnable(false);
							current_item += activityInfos.size();
							((EventListAdapter) eventListAdapter)
									.addItemDatas(activityInfos);
							((EventListAdapter) eventListAdapter)
									.notifyDataSetChanged();
						} else {
							isNotData(false);
							eventList.setPullLoadEnable(true);
							current_item += activityInfos.size();
							((EventListAdapter) eventListAdapter)
									.addItemDatas(activityInfos);
							((EventListAdapter) eventListAdapter)
									.notifyDataSetChanged();
						}
						if (current_item <= COUNT && activityInfos.size() == 0) {
							
						}

					} else if (result.getInt("_c") == 3) {
						if (((EventListAdapter) eventListAdapter)
								.getListData().size() == 0) {
							isNotData(true);
						}
						Toast.makeText(mContext, "没有了", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					Log.e("renrirex-register", "GetEvents error", e);
				}
				onLoad();
			}
		}
	};

	private CustomLoadingDialog loading = null;

	/**
	 * Page size sent as the request limit. A reply shorter than this is treated as the last page.
	 */
	private final int COUNT = 10;

	/**
	 * False only between onRestoreInstanceState and the next onActivityResult or onResume. While
	 * false, a returning result is ignored.
	 */
	private boolean isRestore = true;

	private final int EVENTDETAIL = 101;

	private ImageView noNearEvent = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Arms the skip in onActivityResult for a result delivered during restoration.
		isRestore = false;
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_footmark_list);

		// Falls back to 0 when the launching intent carries no "userId".
		uId = getIntent().getLongExtra("userId", 0);

		mContext = this;

		initView();

		getData();
	}

	private void initView() {

		noNearEvent = (ImageView) findViewById(R.id.no_near_event);
		noNearEvent.setImageResource(R.drawable.no_foot_mark);

		findViewById(R.id.back).setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText("足迹");

		eventList = (XListView) findViewById(R.id.event_list);
		eventList.setXListViewListener(this);
		// Load-more stays off until a full page of COUNT rows arrives.
		eventList.setPullLoadEnable(false);

		// The adapter reports row sub-view taps back through onImgItemclick.
		eventListAdapter = new EventListAdapter(this);
		eventList.setAdapter(eventListAdapter);
		eventListAdapter.setItemClickListener(this);
		
		findViewById(R.id.btn_create_event).setVisibility(View.GONE);
	}

	// 有没有数据的显示
	private void isNotData(boolean isNot) {
		if (isNot) {

			noNearEvent.setVisibility(View.VISIBLE);
		} else {
			noNearEvent.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the initial load shows the blocking dialog. Refresh and load-more rely on the list's
	 * own indicators, and the handler dismisses whichever is showing.
	 */
	private void getData() {
		loading = new CustomLoadingDialog(FootMarkActivity.this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		RenrirexApi.getFootMark(uId, current_item, COUNT, handler);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_create_event:
			intent.setClass(this, CreateEvent.class);
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	// 友盟的集成
	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;

		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);

	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.container:
			// Both the container and the image open the same detail screen. The row position is
			// passed so the result can find this row again.
			intent.putExtra("activityId", ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getActivityId());
			intent.putExtra("position", position);
			intent.putExtra("userId", ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getUserId());
			intent.putExtra("activityInfo", (Serializable) ((EventListAdapter) eventListAdapter)
					.getListData().get(position));
			// The extra "isFootMark" is added only when the list belongs to someone other than the
			// signed-in user.
			if(uId != RenrirexContext.getPersonInfo().getUserId()){
				intent.putExtra("isFootMark", true);
			}
			intent.setClass(this, EventDetailActivity.class);
			startActivityForResult(intent, EVENTDETAIL);
			break;

		case R.id.img:
			intent.putExtra("activityId", ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getActivityId());
			intent.putExtra("position", position);
			intent.putExtra("userId", ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getUserId());
			intent.putExtra("activityInfo", (Serializable) ((EventListAdapter) eventListAdapter)
					.getListData().get(position));
			if(uId != RenrirexContext.getPersonInfo().getUserId()){
				intent.putExtra("isFootMark", true);
			}
			intent.setClass(this, EventDetailActivity.class);
			startActivityForResult(intent, EVENTDETAIL);
			break;
		case R.id.head:
			long userId = ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getUserId();
			// Tapping one's own avatar opens the edit screen; any other user's avatar opens their
			// profile.
			if(userId != RenrirexContext.getPersonInfo().getUserId()){
				intent.putExtra("userid", userId);
				intent.setClass(this, PersonInfoActivity.class);
				startActivity(intent);
			}else{
				intent.putExtra("userid", userId);
				intent.setClass(this, ModifyInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.content_imgs:
			intent.putExtra("userId", ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getUserId());
			intent.putExtra("questionid", ((ActivityInfo) ((EventListAdapter) eventListAdapter)
					.getListData().get(position)).getActivityId());
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(this, ImagePreviewActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_weizhi:
			// The row's poi field holds JSON, which is parsed into a PoiInfo for the location
			// screen.
			PoiInfo poiInfo = RenrirexContext.gson.fromJson(
					((ActivityInfo) ((EventListAdapter) eventListAdapter)
							.getListData().get(position)).getPoi(),
					PoiInfo.class);
			Intent intent2 = new Intent(this, LocationActivity.class);
			intent2.putExtra("poiInfo", poiInfo);
			intent2.putExtra("flag", 2);
			startActivity(intent2);
			break;
		}

	}

	/**
	 * Called from both the handler and onSuccess. It stops both list indicators and sets the
	 * refresh label to a fixed text.
	 */
	private void onLoad() {
		eventList.stopRefresh();
		eventList.stopLoadMore();
		eventList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Resetting to 0 makes the reply clear the adapter before appending, so a refresh replaces
		// the list.
		current_item = 0;
		RenrirexApi.getFootMark(uId, current_item, COUNT, handler);
	}

	@Override
	public void onLoadMore() {
		// Continues from the current offset. For example, after two full pages it requests rows
		// from offset 20.
		RenrirexApi.getFootMark(uId, current_item, COUNT, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// While isRestore is false, the whole result is skipped, and the else branch re-enables
		// handling for later results.
		if (isRestore) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case EVENTDETAIL:
					// A position of -1 means the detail screen returned no row to update.
					if (data.getIntExtra("position", -1) != -1) {
						// The row is updated in place when the user joined or the list belongs to
						// another user. On the signed-in user's own list, a result whose isJoin is
						// false removes the row at that position instead.
						if (data.getBooleanExtra("isJoin", false)
								|| uId != RenrirexContext.getPersonInfo()
										.getUserId()) {
							((ActivityInfo) eventListAdapter.getListData().get(
									data.getIntExtra("position", -1)))
									.setJoin(data
											.getBooleanExtra("isJoin", false));
							((ActivityInfo) eventListAdapter.getListData().get(
									data.getIntExtra("position", -1)))
									.setViews(data.getIntExtra("views", 0));
							((ActivityInfo) eventListAdapter.getListData().get(
									data.getIntExtra("position", -1)))
									.setEvaluateCount(data.getIntExtra(
											"evaluateCount", 0));
							((ActivityInfo) eventListAdapter.getListData().get(
									data.getIntExtra("position", -1)))
									.setMemberCount(data.getIntExtra(
											"joinCount", 0));
						} else {
							eventListAdapter.getListData().remove(
									data.getIntExtra("position", -1));
						}
						eventListAdapter.notifyDataSetChanged();
					}
					// A "refresh" extra of 0 reloads the list from offset 0, after the row update
					// above.
					if (data.getIntExtra("refresh", -1) == 0) {
						onRefresh();
					}

					break;

				}
			}
		} else {
			// Clears the skip so that the next result is handled normally.
			isRestore = true;
		}
	}
}
