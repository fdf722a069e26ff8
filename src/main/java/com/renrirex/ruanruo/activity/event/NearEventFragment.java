/*
 * Shows a paged list of events near the device's stored location, with pull-to-refresh, load-more
 * and an empty-state image. Every request goes through RenrirexApi.getNearbyEvent with the shared
 * handler, passing current_item as the offset and COUNT as the page size. onSuccess parses the
 * JSON reply into ActivityInfo rows, appends them to the adapter, and decides whether further
 * pages may be pulled, whether the empty image shows, or whether the "all nearby" footer shows.
 * Taps on rows open profile, topic, detail, image or map screens. Results from the detail and
 * create screens are written back into the adapter's list.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class NearEventFragment extends Fragment implements View.OnClickListener,XListView.IXListViewListener,HasImgItemClicListener{
	protected static final String TAG = NearEventFragment.class.getSimpleName();
	
	private Context mContext = null;
	private XListView eventList = null;
	private EventListAdapter eventListAdapter = null;
	private ImageView noNearEvent = null;
	/**
	 * Offset of the next page, equal to the number of rows loaded so far; every fresh load resets
	 * it to 0. For example, after two full pages it is 20, and the third request asks for rows
	 * from 20 on.
	 */
	public int current_item = 0;
	private View nearBy = null;
	/**
	 * Scratch list for one reply, cleared before each parse and then handed to the adapter.
	 */
	private List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
	private ActivityInfo activityInfo = null;
	
	/**
	 * Every reply, success or failure, first dismisses the loading dialog and ends the list's
	 * header and footer animations before the message goes on to the base handler.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(loading!=null && loading.isShowing()){
				loading.dismiss();
			}
			onLoad();
			super.handleMessage(msg);
		}
		
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// A failed nearby request shows the empty image only when no rows are listed, so a
			// failed load-more keeps the rows already shown.
			if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal() ) {
				if (eventListAdapter.getListData().size() == 0) {
					isNotData(true);
				}
			}
			//保证刷新只请求一次
			if(urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()){  
				// Releases the guard set in forRefresh, so the next tab-triggered refresh can run.
				isDoubleClickRefreshing = false;
			}
		}
		
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					Log.e(TAG, result.toString());
					// A "_c" of 1 marks success; any other value falls to the else branch below.
					if (result.getInt("_c") == 1) {
						JSONArray activities = new JSONArray(result.get("activities").toString());
						activityInfos.clear();
						for (int i = 0; i < activities.length(); i++) {
							activityInfo = RenrirexContext.gson.fromJson(
									activities.getString(i), ActivityInfo.class);
							activityInfos.add(activityInfo);
						}
						// An offset of 0 means this reply is a first page (initial load or
						// refresh), so the old rows are dropped before the new ones go in.
						if (current_item == 0) {
							eventListAdapter.clearListData();
						}
						// The reply size picks the case. 0 rows: no more data. 1 to 9 rows: last,
						// partial page, so load-more is disabled and the footer is shown. 10 rows:
						// load-more stays enabled. Example: a first reply of 10 sets current_item
						// to 10 and enables pull; a next reply of 4 sets it to 14 and adds the
						// footer.
						if (activityInfos.size() == 0) {
	                        //接口已经返回请求网络成功，但内容长度为0，
	                        //或是小于每页显示的条数时则加载的xListView不允许上拉刷新
							eventList.setPullLoadEnable(false);			
							if (current_item == 0) {
								eventListAdapter.notifyDataSetChanged();
								isNotData(true);
							} else {
								isAllNearBy(true);
							}
							Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();			//弹出没有更多提示
						} else if (activityInfos.size() > 0 && activityInfos.size() < COUNT) {
							isNotData(false);
							eventList.setPullLoadEnable(false);
							isAllNearBy(true);
							current_item += activityInfos.size();
							eventListAdapter.addItemDatas(activityInfos);			
							eventListAdapter.notifyDataSetChanged();
						}else{
							isNotData(false);
							eventList.setPullLoadEnable(true);
							current_item += activityInfos.size();
							eventListAdapter.addItemDatas(activityInfos);
							eventListAdapter.notifyDataSetChanged();	
						}
						isDoubleClickRefreshing = false;
					} else {
						// A non-success code is treated as the end of the list when rows already
						// exist; otherwise the list is emptied and the empty image shown.
						if (current_item != 0) {
							isAllNearBy(true);
						} else {
							eventListAdapter.clearListData();
							eventListAdapter.notifyDataSetChanged();
							isNotData(true);
						}
						isDoubleClickRefreshing = false;
					}
				} catch (Exception e) {
					Log.e("renrirex-register", "GetEvents error", e);
					isDoubleClickRefreshing = false;
				}
				onLoad();
			}
		}
	};

	public NearEventFragment() {
	}
	
	private CustomLoadingDialog loading = null;
	private double currentLng = 0.0d;
	private double currentLat = 0.0d;
	private final int COUNT = 10;	//一页返回的数据
	
	/**
	 * Set to false when the fragment is rebuilt from saved state; while false, onActivityResult
	 * ignores the result and sets the flag back to true.
	 */
	private boolean isRestore = true;
	private View view = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_event_list, null);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null bundle means the fragment is being recreated from saved state.
		if (savedInstanceState != null) {
			isRestore = false;
		}
		mContext = getActivity();
		initView();
		getData();
	}
	private void initView(){
		noNearEvent = (ImageView)view.findViewById(R.id.no_near_event);
		noNearEvent.setOnClickListener(this);
		
		eventList = (XListView)view.findViewById(R.id.event_list);
		eventList.setXListViewListener(this);
		// Load-more stays off until a full page arrives in onSuccess.
		eventList.setPullLoadEnable(false);										//初始不能上拉
		eventListAdapter = new EventListAdapter(mContext);
		eventList.setAdapter(eventListAdapter);
		eventListAdapter.setItemClickListener(this);
		view.findViewById(R.id.btn_create_event).setOnClickListener(this);
		
	}
	
	/**
	 * Shows or hides the "all nearby events loaded" footer, inflating it once and reusing the same
	 * view afterwards.
	 */
	private void isAllNearBy(boolean isAll){
		if (nearBy == null) {
			nearBy = LayoutInflater.from(mContext).inflate(R.layout.view_all_near_by_event, null);
		}
		if (isAll) {
			// Any earlier copy is removed first, so the footer is only ever attached once.
			eventList.removeFooterView(nearBy);
			eventList.addFooterView(nearBy);
		}else{
			eventList.removeFooterView(nearBy);
		}
		
	}
	
	/**
	 * Toggles the empty-state image. While it shows, the list is stretched to fill its parent;
	 * otherwise the list wraps its content.
	 */
	private void isNotData(boolean isNot){
		if (isNot) {
			noNearEvent.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			eventList.setLayoutParams(params);
		} else {
			noNearEvent.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			eventList.setLayoutParams(params);
		}
	}
	
	/**
	 * Full reload from offset 0 behind a loading dialog that an outside touch cannot close;
	 * handleMessage dismisses it.
	 */
	private void getData(){
		loading = new CustomLoadingDialog(mContext);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		current_item = 0;
		RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0, 1, handler);			//请求网络	
	}
	private boolean isDoubleClickRefreshing =false;
	/**
	 * Public refresh entry that keeps only one such request in flight: the flag set here is
	 * cleared on every onSuccess path and in onError. Calls made before initView has set eventList
	 * are ignored.
	 */
	public void forRefresh(){
		if (eventList!=null && !isDoubleClickRefreshing) {
			isDoubleClickRefreshing = true;
			// Opens the pull header to 70 units scaled by screen density, so the refresh is
			// visible without a drag.
			eventList.updateHeaderHeight(70*RenrirexContext.density,true);	//当单击tab刷新时头部an才显示
			currentLng = RenrirexContext.getLocation().lng;
			currentLat = RenrirexContext.getLocation().lat;
			current_item = 0;
			RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0, 1, handler);			
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// Tapping the empty-state image retries the full load.
		case R.id.no_near_event:
			getData();
			break;
		case R.id.btn_create_event:
			intent.setClass(mContext, CreateEvent.class);
			startActivityForResult(intent, CREATEEVENTCODE);
			break;
		default:
			break;
		}	
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName() );
	}
	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		MobclickAgent.onPageStart(this.getClass().getName());
	}
	@Override
	public void onImgItemclick(int position, int id, long index,String url,ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.head:
			long userId = ((ActivityInfo) eventListAdapter.getListData().get(position)).getUserId();
			// 判断是不是自己
			if (userId != RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", userId);
				intent.setClass(mContext, PersonInfoActivity.class);
				startActivity(intent);
			} else {
				intent.putExtra("userid", userId);
				intent.setClass(mContext, ModifyInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.topic:
			intent.setClass(mContext, SameTopicEventActivity.class);
			intent.putExtra("topic", ((ActivityInfo) eventListAdapter.getListData().get(position)).getTopic());
			startActivity(intent);
			break;
		// The position is passed so the detail screen's result can be mapped back to this row in
		// onActivityResult.
		case R.id.container:
			intent.putExtra("activityId", ((ActivityInfo) eventListAdapter.getListData().get(position)).getActivityId());
			intent.putExtra("position", position);
			intent.putExtra("userId", ((ActivityInfo) eventListAdapter.getListData().get(position)).getUserId());
			intent.putExtra("activityInfo", (Serializable) eventListAdapter.getListData().get(position));
			intent.setClass(mContext, EventDetailActivity.class);
			startActivityForResult(intent, EVENTDETAIL);	
			break;
		case R.id.content_imgs://images
			intent.putExtra("userId", ((ActivityInfo) eventListAdapter.getListData().get(position)).getUserId());
		    intent.putExtra("questionid", ((ActivityInfo) eventListAdapter.getListData().get(position)).getActivityId());
		    intent.putExtra("image", url);
		    intent.putExtra("index", index);
		    intent.setClass(mContext, ImagePreviewActivity.class);
		    startActivity(intent);
			break;
		// Same extras and request code as a tap on the container, so both open the same detail
		// flow.
		case R.id.img://images
			intent.putExtra("activityId", ((ActivityInfo) eventListAdapter.getListData().get(position)).getActivityId());
			intent.putExtra("position", position);
			intent.putExtra("userId", ((ActivityInfo) eventListAdapter.getListData().get(position)).getUserId());
			intent.putExtra("activityInfo", (Serializable) eventListAdapter.getListData().get(position));
			intent.setClass(mContext, EventDetailActivity.class);
			startActivityForResult(intent, EVENTDETAIL);	
			break;
		case R.id.tv_weizhi:
			// The row keeps its place as a JSON string, which is parsed into a PoiInfo for the map
			// screen.
			PoiInfo poiInfo = RenrirexContext.gson.fromJson(((ActivityInfo) eventListAdapter.getListData().get(position)).getPoi(), PoiInfo.class);
			Intent intent2 = new Intent(mContext, LocationActivity.class);
			intent2.putExtra("poiInfo", poiInfo);
			intent2.putExtra("flag", 2);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}
	/**
	 * Ends both animations whichever one started the request, and stamps the header's refresh
	 * time.
	 */
	private void onLoad() {
		eventList.stopRefresh();
		eventList.stopLoadMore();
		eventList.setRefreshTime("刚刚");
	}
	//刷新执行的方法
	public void onRefresh() {
		// Removes the footer and restarts from offset 0 at a freshly read location.
		isAllNearBy(false);
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0, 1, handler);
	}
	//加载执行的方法
	public void onLoadMore() {
		isAllNearBy(false);
		RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0, 1, handler);
	}
	private final int EVENTDETAIL = 101;
	private final int CREATEEVENTCODE = 102;
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (isRestore) {
			getActivity();
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case EVENTDETAIL:
					// -1 means the detail screen sent no position; otherwise the row's join state,
					// views, comment count and member count are overwritten from the returned
					// extras.
					if (data.getIntExtra("position", -1) != -1) {
						((ActivityInfo) eventListAdapter.getListData()
						.get(data.getIntExtra("position", -1))).setJoin(data.getBooleanExtra("isJoin", false));
						((ActivityInfo) eventListAdapter.getListData().get(data.getIntExtra("position", -1))).
						setViews(data.getIntExtra("views", 0));
						((ActivityInfo) eventListAdapter.getListData()
								.get(data.getIntExtra("position", -1)))
								.setEvaluateCount(
										data.getIntExtra("evaluateCount", 0));		
						((ActivityInfo) eventListAdapter.getListData().get(data.getIntExtra("position", -1))).
											setMemberCount(data.getIntExtra("joinCount", 0));	
						
						eventListAdapter.notifyDataSetChanged();
					}
					// A "refresh" extra of 0 asks for a full reload through forRefresh.
					if(data.getIntExtra("refresh",-1) == 0){
						forRefresh();
						Log.e(TAG, "刷新");
					}
					break;
				case CREATEEVENTCODE:
					pushNewEvent(data);
					break;
				default:
					break;
				}
			
			}
		}else{
			isRestore = true;
		}
	}
	//接收创建事件的intent数据并刷新界面的无信息图片
	public void pushNewEvent(Intent data) {
		if (data.hasExtra("activityInfo")) {
			ActivityInfo info = (ActivityInfo) data
					.getSerializableExtra("activityInfo");
			if (info != null) {
				if (eventListAdapter.getListData().isEmpty()) {
					isNotData(false);
				}
				eventListAdapter.getListData().add(0, info);
				eventListAdapter.notifyDataSetChanged();
			}
		}
	}
}
