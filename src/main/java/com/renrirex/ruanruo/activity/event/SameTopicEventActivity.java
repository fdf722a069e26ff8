/*
 * Shows a paged list of activities that share one topic tag and lets the user follow or unfollow
 * that tag. onCreate reads the topic text and id from the launching intent, builds the views and
 * asks for the first page. Pull-to-refresh and load-more send the same request, using current_item
 * as the paging offset. One handler routes every reply by URL ordinal to update the follow icon,
 * the topic info or the adapter. Item taps open profiles, image previews, a location or the event
 * detail, and a detail result patches the tapped row in place. Leaving hands the launching intent
 * back with the latest follow state.
 */
package com.renrirex.ruanruo.activity.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.renrirex.ruanruo.info.TopicInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同话题标签下的活动列表页面
 */
public class SameTopicEventActivity extends FragmentActivity implements View.OnClickListener, XListView.IXListViewListener, HasImgItemClicListener {

	private XListView eventList = null;// 同话题标签下的列表
	private EventListAdapter eventListAdapter = null;
	private ImageView back = null;// 返回
	private TextView title = null;// 标题
	private ImageView follow = null;
	/**
	 * Offset of the next page, which equals the number of rows already added. getData and
	 * onRefresh reset it to 0, and each non-empty page reply advances it by that page's size.
	 */
	public int current_item = 0;// 分页加载的起始位置
	private final int COUNT = 10;// 每页请求10条

	private Toast superToast = null;

	private TopicInfo mTopicInfo = null;
	private long topicid = 0;

	/**
	 * Scratch list reused for every page reply: it is cleared and then refilled before its
	 * contents are passed to the adapter.
	 */
	private List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
	private ActivityInfo activityInfo = null;

	/**
	 * Set to false by onRestoreInstanceState so that onActivityResult ignores one result, then set
	 * back to true.
	 */
	private boolean isRestore = true;// 是否处理返回结果
	private final int EVENTDETAIL = 101;// 跳转活动详情

	/**
	 * Every reply closes the loading dialog and stops the list's refresh and load-more indicators
	 * before the message goes to the base handler.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			onLoad();
			super.handleMessage(msg);
		};

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.setFollowTopic.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						superToast("关注标签成功");

						// The icon is redrawn from the updated topic, so it switches to the
						// followed image.
						mTopicInfo.setFollowed(true);
						setFollow();
					} else {
						superToast("关注标签失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.setCancelFollow.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						if (mTopicInfo != null) {
							mTopicInfo.setFollowed(false);
						}
						superToast("取消关注标签成功");
					} else {
						superToast("取消关注标签失败");
						// onClick already showed the unfollowed image before sending the cancel,
						// so on failure the followed image is put back.
						follow.setImageResource(R.drawable.ic_search_topic_followed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.getSameTopicEvent.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {// 加载成功
						// Each page reply replaces the topic info, including its follow state, and
						// redraws the icon to match.
						mTopicInfo = RenrirexContext.gson.fromJson(result.getString("topic"), TopicInfo.class);
						setFollow();
						// 活动列表
						JSONArray jsonarray = new JSONArray(result.get("activities").toString());

						activityInfos.clear();
						for (int i = 0; i < jsonarray.length(); i++) {
							activityInfo = RenrirexContext.gson.fromJson(jsonarray.getString(i), ActivityInfo.class);
							activityInfos.add(activityInfo);
						}

						// On the first page the adapter is emptied first, so a refresh replaces
						// the list instead of appending to it.
						if (current_item == 0) {
							eventListAdapter.clearListData();
						}
						// Page size decides whether load-more stays on. With current_item 0, a
						// reply of 10 rows moves it to 10 and enables load-more. A reply of 4
						// moves it to 4 and disables it, and an empty reply disables it without
						// moving it.
						if (activityInfos.size() == 0) {
							eventList.setPullLoadEnable(false);
							if (current_item == 0) {
								superToast("没有活动");
								eventListAdapter.notifyDataSetChanged();
							} else {
								superToast("没有更多了");
							}
						} else if (activityInfos.size() > 0 && activityInfos.size() < 10) {
							eventList.setPullLoadEnable(false);
							current_item = current_item + activityInfos.size();
							eventListAdapter.addItemDatas(activityInfos);
							eventListAdapter.notifyDataSetChanged();
						} else {
							eventList.setPullLoadEnable(true);
							current_item = current_item + activityInfos.size();
							eventListAdapter.addItemDatas(activityInfos);
							eventListAdapter.notifyDataSetChanged();
						}
					} else if (result.getInt("_c") == 3) {// 错误
						setFollow();
						if (current_item == 0) {
							superToast("没有活动");
							eventListAdapter.notifyDataSetChanged();
						} else {
							superToast("没有更多了");
						}
					}
				} catch (Exception e) {
					Log.e("renrirex-register", "GetEvents error", e);
				}
				onLoad();
			}
		};
	};
	private CustomLoadingDialog loading = null;
	private double currentLng = 0;
	private double currentLat = 0;
	private String topic;
	private Intent fromIntent = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The first onActivityResult after a restore is skipped; onActivityResult or onResume sets
		// the flag back.
		isRestore = false;
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_same_event_list);
		fromIntent = getIntent();
		// initView calls length() on this value, so callers must always pass a "topic" extra.
		topic = fromIntent.getStringExtra("topic");
		topicid = fromIntent.getLongExtra("topicid", 0);
		initView();
		getData();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		// Long topics are cut for the title bar: a 15-character topic shows its first 12
		// characters plus "...".
		if (topic.length() > 12) {
			title.setText(topic.substring(0, 12) + "...");
		} else {
			title.setText(topic);
		}
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		follow = (ImageView) findViewById(R.id.follow);
		follow.setOnClickListener(this);

		eventList = (XListView) findViewById(R.id.event_list);
		eventList.setXListViewListener(this);
		// Load-more stays off until a page arrives with at least 10 rows.
		eventList.setPullLoadEnable(false);
		eventListAdapter = new EventListAdapter(SameTopicEventActivity.this);
		eventList.setAdapter(eventListAdapter);
		eventListAdapter.setItemClickListener(SameTopicEventActivity.this);
	}

	/**
	 * Makes the icon visible. If no topic info has arrived yet, it shows the followed image by
	 * default.
	 */
	private void setFollow() {
		follow.setVisibility(View.VISIBLE);
		if (mTopicInfo != null) {
			if (mTopicInfo.isFollowed()) {
				follow.setImageResource(R.drawable.ic_search_topic_followed);
			} else {
				follow.setImageResource(R.drawable.ic_search_topic_unfollowed);
			}
		} else {
			follow.setImageResource(R.drawable.ic_search_topic_followed);
		}

	}

	/**
	 * 第一次加载
	 */
	private void getData() {
		// The loading dialog blocks outside touches until the handler closes it. The location read
		// here is also reused by onLoadMore, so every later page is fetched around the same point.
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		current_item = 0;
		RenrirexApi.getSameTopicEvent(topic, currentLng, currentLat, current_item, COUNT, 0, handler);
	}

	/**
	 * Toast提示
	 * 
	 * @param content
	 */
	private void superToast(String content) {
		// A single Toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it.
		if (superToast == null) {
			superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
		} else {
			superToast.setText(content);
		}
		superToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		superToast.show();
	}

	/** 按下键盘上返回按钮 **/
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Does the same as the back button: it returns the follow state when topic info is known.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mTopicInfo != null) {
				fromIntent.putExtra("isFollowed", mTopicInfo.isFollowed());
			}
			this.setResult(RESULT_OK, fromIntent);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (mTopicInfo != null) {
				fromIntent.putExtra("isFollowed", mTopicInfo.isFollowed());
			}
			this.setResult(RESULT_OK, fromIntent);
			this.finish();
			break;
		// When the topic is already followed, the icon changes to unfollowed before the request is
		// sent. When topic info is missing, it unfollows by the intent's topicid and hides the
		// icon.
		case R.id.follow:
			if (mTopicInfo != null) {
				if (!mTopicInfo.isFollowed()) {
					RenrirexApi.setFollowTopic(String.valueOf(mTopicInfo.getTopicId()), handler);
				} else {
					follow.setImageResource(R.drawable.ic_search_topic_unfollowed);
					RenrirexApi.setCancelFollow((mTopicInfo.getTopicId()), handler);
				}
			} else {
				RenrirexApi.setCancelFollow(topicid, handler);
				follow.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.head:// 用户头像
			long rnu = eventListAdapter.getListData().get(position).getUserId();
			// Tapping your own avatar opens the edit-profile screen; tapping anyone else's opens
			// their profile.
			if (rnu != RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", rnu);
				intent.setClass(SameTopicEventActivity.this, PersonInfoActivity.class);
				startActivity(intent);
			} else {
				intent.putExtra("userid", rnu);
				intent.setClass(SameTopicEventActivity.this, ModifyInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.content_imgs:// 活动图片
			intent.putExtra("userId", eventListAdapter.getListData().get(position).getUserId());
			intent.putExtra("questionid", eventListAdapter.getListData().get(position).getActivityId());
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(SameTopicEventActivity.this, ImagePreviewActivity.class);
			startActivity(intent);
			break;
		case R.id.img:
		case R.id.container:
			intent.putExtra("activityId", eventListAdapter.getListData().get(position).getActivityId());
			// The row position goes out with the request and comes back in the result, so
			// onActivityResult can update that exact row.
			intent.putExtra("position", position);
			intent.putExtra("userId", eventListAdapter.getListData().get(position).getUserId());
			intent.putExtra("activityInfo", eventListAdapter.getListData().get(position));
			intent.setClass(SameTopicEventActivity.this, EventDetailActivity.class);
			startActivityForResult(intent, EVENTDETAIL);
			break;
		case R.id.tv_weizhi:// 查看位置
			PoiInfo poiInfo = RenrirexContext.gson.fromJson(eventListAdapter.getListData().get(position).getPoi(), PoiInfo.class);
			Intent intent2 = new Intent(SameTopicEventActivity.this, LocationActivity.class);
			intent2.putExtra("poiInfo", poiInfo);
			intent2.putExtra("flag", 2);// 查看位置
			startActivity(intent2);
			break;
		case R.id.no_near_event:// 重新加载
			// Runs the first-page load again, with the loading dialog.
			getData();
			break;
		}
	}

	/**
	 * 加载完成或刷新完成后停止加载和刷新
	 */
	private void onLoad() {
		eventList.stopRefresh();
		eventList.stopLoadMore();
		// Called both from handleMessage and after each page reply; stopping indicators that are
		// already stopped is harmless.
		eventList.setRefreshTime("刚刚");
	}

	/**
	 * 下拉刷新加载时调用方法
	 */
	@Override
	public void onRefresh() {
		// Refresh takes a fresh location and restarts at offset 0, but shows no loading dialog.
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getSameTopicEvent(topic, currentLng, currentLat, current_item, 10, 0, handler);
	}

	/**
	 * 上拉更多加载时调用方法
	 */
	@Override
	public void onLoadMore() {
		// Continues from current_item, using the coordinates saved by the last getData or
		// onRefresh.
		RenrirexApi.getSameTopicEvent(topic, currentLng, currentLat, current_item, COUNT, 0, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isRestore) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case EVENTDETAIL:
					// A position of -1 means the detail screen sent back no row. Otherwise that
					// row's join state, views, evaluations and members are overwritten, and the
					// list is redrawn.
					if (data.getIntExtra("position", -1) != -1) {
						((ActivityInfo) eventListAdapter.getListData().get(data.getIntExtra("position", -1))).setJoin(data.getBooleanExtra("isJoin", false));
						((ActivityInfo) eventListAdapter.getListData().get(data.getIntExtra("position", -1))).setViews(data.getIntExtra("views", 0));
						((ActivityInfo) eventListAdapter.getListData().get(data.getIntExtra("position", -1))).setEvaluateCount(data.getIntExtra("evaluateCount", 0));
						((ActivityInfo) eventListAdapter.getListData().get(data.getIntExtra("position", -1))).setMemberCount(data.getIntExtra("joinCount", 0));
						eventListAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		} else {
			isRestore = true;
		}
	}
}
