/*
 * Shows the events the user follows as a paged list fetched with RenrirexApi.getNearbyEvent, with
 * the first page loaded the first time the fragment becomes visible to the user. A first page can
 * also be requested by pull-to-refresh, by forRefresh, or by tapping the empty-state image, and
 * each of these resets the offset current_item to 0. Every response goes to one shared handler. It
 * parses the JSON, clears the adapter when the response is a first page, appends the new rows and
 * moves the offset forward. Whether a page was full (COUNT items) decides whether load-more stays
 * enabled. Taps on a row open other screens, and results from the detail and create screens update
 * the adapter's list in place.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注的活动
 */
public class FollowedEventFragment extends Fragment implements View.OnClickListener,XListView.IXListViewListener,HasImgItemClicListener { 

	private Context mContext = null;
	private XListView eventList = null;
	private EventListAdapter eventListAdapter = null;
	private ImageView noNearEvent = null;
	/**
	 * Offset of the next page to request. It is 0 while a first page is pending, which tells
	 * onSuccess to clear the adapter before appending. For example, after two full pages it is 20.
	 */
	public int current_item = 0;
	/**
	 * Scratch list reused for every response and cleared before each parse, so it only ever holds
	 * the latest page.
	 */
	private List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
	private ActivityInfo activityInfo = null;
	
	/**
	 * Lock for forRefresh so a second double-tap does not start another request. Every
	 * getNearbyEvent branch in onSuccess and onError clears it.
	 */
	private boolean isDoubleClickRefreshing= false;//处理双击刷新最新的
	
	/**
	 * Receives every request this fragment makes. handleMessage dismisses the loading dialog and
	 * stops the list's spinners before super dispatches the message.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void handleMessage(Message msg) {
			if(loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			onLoad();
			super.handleMessage(msg);
		};
		
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// The empty-state image appears only when nothing is loaded yet. A failed load-more
			// keeps the existing rows visible.
			if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()
					&& eventListAdapter.getListData().size() == 0) {
				isNotData(true);
			}
			if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()) {
				isDoubleClickRefreshing = false;
			}
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()) {
				
				try {
					JSONObject result = new JSONObject(ret);
					// Treats "_c" equal to 1 as success. Any other code empties the list only when
					// the request was for a first page.
					if (result.getInt("_c") == 1) {
						JSONArray activities = new JSONArray(result
								.get("activities").toString());
						activityInfos.clear();
						for (int i = 0; i < activities.length(); i++) {
							activityInfo = RenrirexContext.gson.fromJson(activities.getString(i), ActivityInfo.class);
							activityInfos.add(activityInfo);
						}
						// On a first page, the rows are cleared before appending, so a refresh
						// replaces the list instead of adding duplicates.
						if (current_item == 0) {
							eventListAdapter.clearListData();
						}
						// Branches on page size. With 0 rows the list shows the empty image (first
						// page) or a "no more" toast. With 7 rows load-more is turned off and
						// current_item goes from 20 to 27. With a full 10 rows load-more stays on.
						if (activityInfos.size() == 0) {
							eventList.setPullLoadEnable(false);
							if (current_item == 0) {
								eventListAdapter.notifyDataSetChanged();
								isNotData(true);
							} else {
								Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT)
										.show();
							}
						} else if (activityInfos.size() > 0
								&& activityInfos.size() < COUNT) {
							isNotData(false);
							eventList.setPullLoadEnable(false);
							current_item = current_item + activityInfos.size();
							eventListAdapter.addItemDatas(activityInfos);
							eventListAdapter.notifyDataSetChanged();
						} else {
							isNotData(false);
							eventList.setPullLoadEnable(true);
							// 按已加载的数量往后分页
							current_item = current_item + activityInfos.size();
							eventListAdapter.addItemDatas(activityInfos);
							eventListAdapter.notifyDataSetChanged();
						}
						isDoubleClickRefreshing = false;
					} else {
						if (current_item == 0) {
							eventListAdapter.clearListData();
							eventListAdapter.notifyDataSetChanged();
							isNotData(true);
						}
						isDoubleClickRefreshing = false;
					}

				} catch (Exception e) {
					// On a parse failure the current rows stay as they are, but the refresh lock
					// is still released.
					Log.e("renrirex-register", "GetEvents error", e);
					isDoubleClickRefreshing = false;
				}
				onLoad();
			}
		}
	};
	
	/**
	 * Created in getData. It stays null for requests started by pull, forRefresh or load-more,
	 * which is why handleMessage checks it for null.
	 */
	private CustomLoadingDialog loading = null;
	
	private double currentLng = 0.0;
	private double currentLat = 0.0;

	/**
	 * Page size sent with every request and compared against each response to decide whether more
	 * pages may exist.
	 */
	private final int COUNT = 10;
	
	/**
	 * False after a restore from saved state, until onResume or the next onActivityResult sets it
	 * back.
	 */
	private boolean isRestore = true;
	private View view = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view =  inflater.inflate(R.layout.activity_event_list, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null bundle means the fragment is being recreated, so the next activity result is
		// ignored.
		if (savedInstanceState != null) {
			isRestore = false;
		}
		mContext = getActivity();;
		initView();
	}
	
	/**
	 * Makes sure the initial getData runs only on the first time the fragment becomes visible.
	 */
	private boolean isCreate;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser && !isCreate) {
			getData();
			isCreate = true;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	private void initView() {
		// Uses the view inflated in onCreateView, so it has to run after that, as
		// onActivityCreated does.
		noNearEvent = (ImageView) view.findViewById(R.id.no_near_event);
		noNearEvent.setImageResource(R.drawable.no_follow_event);
		noNearEvent.setOnClickListener(this);
		eventList = (XListView) view.findViewById(R.id.event_list);
		eventList.setXListViewListener(this);
		// 设置布局是否可以上拉刷新
		eventList.setPullLoadEnable(false);
		eventListAdapter = new EventListAdapter(mContext);
		eventList.setAdapter(eventListAdapter);
		eventListAdapter.setItemClickListener(this);
		view.findViewById(R.id.btn_create_event).setOnClickListener(this);
	}
	
	private final int EVENTDETAIL = 101;
	private final int CREATEEVENTCODE = 102;

	/**
	 * 没有数据时显示空白提示图
	 */
	private void isNotData(boolean isNot) {
		// When empty, the list is stretched to fill the parent. With data, it wraps its content
		// and the empty image is hidden.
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
	 * First-page load with a blocking dialog. It reads the current location and sends offset 0.
	 */
	private void getData() {
		loading = new CustomLoadingDialog(mContext);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		current_item = 0;
		RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0,2, handler);
	}
	
	/**
	 * 双击刷新最新的
	 */
	public void forRefresh() {
		// Ignored while another double-tap refresh is still in flight. The header is opened to 70
		// density-scaled pixels to show that a refresh is running.
		if (eventList != null && !isDoubleClickRefreshing) {
			isDoubleClickRefreshing = true;
			eventList.updateHeaderHeight(70
					* RenrirexContext.density, true);
			currentLng = RenrirexContext.getLocation().lng;
			currentLat = RenrirexContext.getLocation().lat;
			current_item = 0;
			RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0,2,
					handler);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// Tapping the empty-state image retries the first page.
		case R.id.no_near_event: {
			getData();
		}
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
		// Analytics page tracking keyed by class name, paired with onPageStart in onResume.
		MobclickAgent.onPageEnd(getClass().getName());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		// Tapping the user's own avatar opens the edit screen, and tapping anyone else's opens
		// their profile.
		case R.id.head:
			long userId = eventListAdapter.getListData().get(position)
					.getUserId();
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
		case R.id.topic: {
			intent.setClass(mContext, SameTopicEventActivity.class);
			intent.putExtra("topic", eventListAdapter.getListData()
					.get(position).getTopic());
			startActivity(intent);
		}
			break;
		// Passes the row position so the detail screen's result can update the same row in
		// onActivityResult.
		case R.id.container:
		case R.id.img: {
			intent.putExtra("activityId", eventListAdapter.getListData()
					.get(position).getActivityId());
			intent.putExtra("position", position);
			intent.putExtra("userId", eventListAdapter.getListData()
					.get(position).getUserId());
			intent.putExtra("activityInfo", eventListAdapter.getListData()
					.get(position));
			intent.setClass(mContext, EventDetailActivity.class);
			startActivityForResult(intent, EVENTDETAIL);
		}
			break;
		case R.id.content_imgs:
			intent.putExtra("userId", eventListAdapter.getListData()
					.get(position).getUserId());

			intent.putExtra("questionid", eventListAdapter.getListData()
					.get(position).getActivityId());

			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(mContext, ImagePreviewActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_weizhi: {
			// The row stores its POI as a JSON string, which is parsed into PoiInfo before being
			// handed to the location screen with flag 2.
			PoiInfo poiInfo = RenrirexContext.gson.fromJson(eventListAdapter.getListData()
					.get(position).getPoi(), PoiInfo.class);
			Intent intent2 = new Intent(mContext, LocationActivity.class);
			intent2.putExtra("poiInfo", poiInfo);
			intent2.putExtra("flag", 2);
			startActivity(intent2);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops both spinners and stamps the refresh time, whichever way the request was started.
	 */
	private void onLoad() {
		eventList.stopRefresh();
		eventList.stopLoadMore();
		eventList.setRefreshTime("刚刚");
	}

	// 刷新
	@Override
	public void onRefresh() {
		// A pull-to-refresh resets the offset and rereads the location, so it refetches the first
		// page from the current position.
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0,2, handler);

	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// Reuses the coordinates from the last first-page request, so later pages are fetched
		// around the same point.
		RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT, 0,2, handler);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result is ignored while isRestore is false, and the flag is set back so the next
		// result is handled.
		if (isRestore) {
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case EVENTDETAIL: // 参加活动
					// A position of -1 means the extra is absent. Otherwise the join state, views,
					// evaluation count and member count are copied onto the row at that index.
					if (data.getIntExtra("position", -1) != -1) {
						eventListAdapter.getListData()
								.get(data.getIntExtra("position", -1))
								.setJoin(data.getBooleanExtra("isJoin", false));
						eventListAdapter
								.getListData()
								.get(data.getIntExtra("position", -1))
								.setViews(data.getIntExtra("views", 0));
						eventListAdapter
								.getListData()
								.get(data.getIntExtra("position", -1))
								.setEvaluateCount(
										data.getIntExtra("evaluateCount", 0));
						eventListAdapter
								.getListData()
								.get(data.getIntExtra("position", -1))
								.setMemberCount(data.getIntExtra("joinCount", 0));

						eventListAdapter.notifyDataSetChanged();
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

	/**
	 * Puts a newly created event at the top of the list without a network request. If the list was
	 * empty, it first hides the empty image.
	 */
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
