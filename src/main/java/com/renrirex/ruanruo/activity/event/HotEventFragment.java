/*
 * Shows a paged list of nearby events fetched from the web API at the location held by
 * RenrirexContext. onActivityCreated builds the views and calls getData, which shows a loading
 * dialog and requests the first page. Pull-to-refresh, forRefresh and a tap on the empty-state
 * image also request the first page, while load-more requests the next page with current_item as
 * the offset. Every reply goes to the shared handler, which dismisses the dialog, replaces or
 * extends the adapter rows, toggles load-more and the empty-state image, and clears
 * isDoubleClickRefreshing. Taps inside rows open other screens, and results from the detail and
 * create screens update or prepend rows in place.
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

public class HotEventFragment extends Fragment implements View.OnClickListener,
        XListView.IXListViewListener, HasImgItemClicListener {
    private TextView creatEvent;
    private Context mContext = null;
    private XListView eventList = null;
    private EventListAdapter eventListAdapter = null;
    private ImageView noNearEvent = null;
    /**
     * Offset sent with each request: the number of rows added since it was last reset to 0. A
     * value of 0 marks a first-page reply, so the old rows are cleared; for example pages of 10
     * then 4 leave it at 14.
     */
    public int current_item = 0;
    private View nearBy = null;
    /**
     * Scratch list, cleared and refilled for each successful reply before its items are handed to
     * the adapter.
     */
    private List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
    private ActivityInfo activityInfo = null;
    /**
     * One handler serves every getNearbyEvent call, whichever path made it; callbacks tell
     * requests apart by the URL ordinal.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs for every message before the superclass handling, so the dialog and the list's
            // refresh and load-more indicators are closed even when the request failed.
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            onLoad();
            super.handleMessage(msg);
        }

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            // A failed request with no rows on screen shows the empty-state image, and tapping it
            // retries through getData.
            if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()
                    && eventListAdapter.getListData().size() == 0) {
                isNotData(true);
            }
            if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()) {
                // Cleared so that forRefresh can start a new request after this failure.
                isDoubleClickRefreshing = false;
            }
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (urlOrdinal == RenrirexApi.Url.getNearbyEvent.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    // Only a "_c" value of 1 is handled as a page of results; any other value goes
                    // to the else branch below.
                    int error_code = result.getInt("_c");
                    if (error_code == 1) {
                        JSONArray activities = new JSONArray(result.get(
                                "activities").toString());
                        activityInfos.clear();
                        for (int i = 0; i < activities.length(); i++) {
                            activityInfo = RenrirexContext.gson
                                    .fromJson(activities.getString(i),
                                            ActivityInfo.class);
                            activityInfos.add(activityInfo);
                        }
                        // Clearing happens only after every item has parsed, so a parse exception
                        // leaves the old rows on screen.
                        if (current_item == 0) {
                            eventListAdapter.clearListData();
                        }

                        // Page size picks the case. An empty page disables load-more, then shows
                        // the empty state if it was a first page or a toast if it was a later
                        // page.
                        if (activityInfos.size() == 0) {
                            eventList.setPullLoadEnable(false);
                            if (current_item == 0) {
                                eventListAdapter.notifyDataSetChanged();
                                isNotData(true);
                            } else {
                                Toast.makeText(mContext, "没有更多了",
                                        Toast.LENGTH_SHORT).show();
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
                            current_item = current_item + activityInfos.size();
                            eventListAdapter.addItemDatas(activityInfos);
                            eventListAdapter.notifyDataSetChanged();
                        }
                        isDoubleClickRefreshing = false;
                    } else {
                        // A non-success code empties the list only for a first page; a failed
                        // later page keeps the rows already shown.
                        if (current_item == 0) {
                            eventListAdapter.clearListData();
                            eventListAdapter.notifyDataSetChanged();
                            isNotData(true);
                        }
                        isDoubleClickRefreshing = false;
                    }
                } catch (Exception e) {
                    // A malformed reply is logged and the flag cleared; the list is left
                    // unchanged.
                    Log.e("renrirex-register", "GetEvents error", e);
                    isDoubleClickRefreshing = false;
                }
                onLoad();
            }
        }

    };
    private CustomLoadingDialog loading = null;
    /**
     * Coordinates are saved when a first page is requested, and onLoadMore reuses them so later
     * pages match the first page's location.
     */
    private double currentLng = 0;
    private double currentLat = 0;
    /**
     * Page size for every request, and also the threshold that tells a last page from a full one.
     */
    private final int COUNT = 10;

    /**
     * Set false when the fragment is recreated from saved state; onActivityResult then skips one
     * result and sets it back.
     */
    private boolean isRestore = true;
    private View view = null;

    /**
     * Request codes that onActivityResult matches to decide how to use a returned Intent.
     */
    private final int EVENTDETAIL = 101;
    private final int CREATEEVENTCODE = 102;
    /**
     * Blocks overlapping forRefresh calls. Only forRefresh sets it, and every reply path of
     * getNearbyEvent clears it: error, both success branches and the parse exception.
     */
    private boolean isDoubleClickRefreshing = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because initView looks up its children after this
        // method returns.
        view = inflater.inflate(R.layout.activity_event_list, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the fragment is being recreated rather than created fresh.
        if (savedInstanceState != null) {
            isRestore = false;
        }

        mContext = getActivity();

        // initView must run first, because the handler and getData use the list and adapter it
        // creates.
        initView();
        getData();
    }

    private void initView() {
        noNearEvent = (ImageView) view.findViewById(R.id.no_near_event);
        noNearEvent.setOnClickListener(this);

        creatEvent = (TextView) view.findViewById(R.id.submit);

        eventList = (XListView) view.findViewById(R.id.event_list);
        eventList.setXListViewListener(this);
        // Load-more stays off until a full page arrives.
        eventList.setPullLoadEnable(false);
        eventListAdapter = new EventListAdapter(mContext);
        eventList.setAdapter(eventListAdapter);
        eventListAdapter.setItemClickListener(this);
        view.findViewById(R.id.btn_create_event).setOnClickListener(this);
    }

    /**
     * Shows or hides the empty-state image. The list fills its parent while the list is empty and
     * wraps its content otherwise.
     */
    private void isNotData(boolean isNot) {
        if (isNot) {
            noNearEvent.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            eventList.setLayoutParams(params);
        } else {
            noNearEvent.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            eventList.setLayoutParams(params);
        }
    }

    private void getData() {
        // A new dialog is made on each call; handleMessage dismisses it when the reply arrives.
        loading = new CustomLoadingDialog(mContext);
        loading.setCanceledOnTouchOutside(false);
        loading.show();

        currentLng = RenrirexContext.getLocation().lng;
        currentLat = RenrirexContext.getLocation().lat;
        current_item = 0;
        RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT,
                0, 0, handler);
    }

    /**
     * Public first-page reload. It does nothing before initView has run or while a previous
     * forRefresh request is still waiting for its reply.
     */
    public void forRefresh() {
        if (eventList != null) {
            if (isDoubleClickRefreshing) {
                return;
            } else {
                isDoubleClickRefreshing = true;
            }
            // Opens the list header by 70 density-scaled units, for example 140 at a density of
            // 2.0, while the request runs.
            eventList.updateHeaderHeight(70 * RenrirexContext.density, true);
            currentLng = RenrirexContext.getLocation().lng;
            currentLat = RenrirexContext.getLocation().lat;
            current_item = 0;
            RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item,
                    COUNT, 0, 0, handler);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.no_near_event:
                // Tapping the empty-state image retries the first-page load with the loading
                // dialog.
                getData();
                break;
            case R.id.btn_create_event:
                intent.setClass(mContext, CreateEvent.class);
                // The created event comes back through onActivityResult under CREATEEVENTCODE.
                startActivityForResult(intent, CREATEEVENTCODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session that onResume starts.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onImgItemclick(int position, int id, long index, String url,
                               ImageView ic) {
        Intent intent = new Intent();
        switch (id) {
            case R.id.head:
                long userId = ((ActivityInfo) eventListAdapter.getListData().get(position))
                        .getUserId();
                // Tapping the signed-in user's own avatar opens the edit screen; any other avatar
                // opens that user's profile.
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
                intent.putExtra("topic", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getTopic());
                startActivity(intent);
                break;
            case R.id.container:
                // The row position is sent along so that the detail result can update this same
                // row.
                intent.putExtra("activityId", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getActivityId());
                intent.putExtra("position", position);
                intent.putExtra("userId", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getUserId());
                intent.putExtra("activityInfo", (Serializable) eventListAdapter.getListData()
                        .get(position));
                intent.setClass(mContext, EventDetailActivity.class);
                startActivityForResult(intent, EVENTDETAIL);
                break;
            case R.id.content_imgs:
                intent.putExtra("userId", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getUserId());
                intent.putExtra("questionid", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getActivityId());
                intent.putExtra("image", url);
                intent.putExtra("index", index);
                intent.setClass(mContext, ImagePreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.img:
                // The image tap opens the detail screen with the same extras as a tap on the row
                // container.
                intent.putExtra("activityId", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getActivityId());
                intent.putExtra("position", position);
                intent.putExtra("userId", ((ActivityInfo) eventListAdapter.getListData()
                        .get(position)).getUserId());
                intent.putExtra("activityInfo", (Serializable) eventListAdapter.getListData()
                        .get(position));
                intent.setClass(mContext, EventDetailActivity.class);
                startActivityForResult(intent, EVENTDETAIL);
                break;
            case R.id.tv_weizhi:
                // The row's POI is stored as a JSON string and parsed into a PoiInfo before it is
                // passed to the location screen with flag 2.
                PoiInfo poiInfo = RenrirexContext.gson.fromJson(((ActivityInfo) eventListAdapter
                        .getListData().get(position)).getPoi(), PoiInfo.class);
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
     * Ends both list indicators and sets the refresh-time label.
     */
    private void onLoad() {
        eventList.stopRefresh();
        eventList.stopLoadMore();
        eventList.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh resets the offset and re-reads the location, but shows no dialog and
        // does not touch the double-click flag.
        current_item = 0;
        currentLng = RenrirexContext.getLocation().lng;
        currentLat = RenrirexContext.getLocation().lat;
        RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT,
                0, 0, handler);
    }

    @Override
    public void onLoadMore() {
        // Requests the next page from the current offset at the saved coordinates, without
        // resetting anything.
        RenrirexApi.getNearbyEvent(currentLng, currentLat, current_item, COUNT,
                0, 0, handler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // One result is skipped after recreation, since isRestore is false until this branch or
        // onResume sets it true.
        if (isRestore) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    switch (requestCode) {
                        case EVENTDETAIL:
                            // A missing position reads as -1, and then no row is touched.
                            // Otherwise join state, views, evaluation count and member count are
                            // copied onto that row, for example position 3 gets the counts
                            // returned by the detail screen.
                            if (data.getIntExtra("position", -1) != -1) {
                                ((ActivityInfo) eventListAdapter
                                        .getListData()
                                        .get(data.getIntExtra("position", -1)))
                                        .setJoin(
                                                data.getBooleanExtra("isJoin",
                                                        false));
                                ((ActivityInfo) eventListAdapter
                                        .getListData()
                                        .get(data.getIntExtra("position", -1)))
                                        .setViews(
                                                data.getIntExtra("views",
                                                        0));
                                ((ActivityInfo) eventListAdapter
                                        .getListData()
                                        .get(data.getIntExtra("position", -1)))
                                        .setEvaluateCount(
                                                data.getIntExtra("evaluateCount",
                                                        0));
                                ((ActivityInfo) eventListAdapter
                                        .getListData()
                                        .get(data.getIntExtra("position", -1)))
                                        .setMemberCount(
                                                data.getIntExtra("joinCount",
                                                        0));
                                eventListAdapter.notifyDataSetChanged();
                            }
                            break;
                        case CREATEEVENTCODE:
                            // The created event is inserted at the top of the list.
                            pushNewEvent(data);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } else {
            // The skipped result re-enables handling for later results.
            isRestore = true;
        }
    }

    /**
     * Prepends the event from the Intent extras and redraws the list. If the list was empty, the
     * empty-state image is hidden first so the new row can show.
     */
    public void pushNewEvent(Intent data) {
        if (data.hasExtra("activityInfo")) {
            ActivityInfo activity = (ActivityInfo) data.getSerializableExtra("activityInfo");
            if(activity != null) {
                if (eventListAdapter.getListData().isEmpty()) {
                    isNotData(false);
                }

                eventListAdapter.getListData().add(0, activity);
                eventListAdapter.notifyDataSetChanged();
            }
        }
    }
}
