/*
 * Shows nearby users in an XListView, loading them ten at a time through
 * RenrirexApi.getNearbyUsers. Everything loaded is mirrored into the static
 * RenrirexContext.inviteUserIdListAll. That cache decides whether a new view fetches from the
 * network or rebuilds from memory, and its size gives the offset for the next page. onCreateView
 * creates the loading dialog before getpasser runs, since the handler checks that dialog on every
 * response. Pull-to-load-more is switched on only after a full page, and pull-to-refresh stays
 * off.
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

public class AllPasserFragment extends Fragment implements
        XListView.IXListViewListener {

    private String TAG = "all";
    private XListView listview = null;
    private View view = null;
    private UserGridAdapter userGridAdapter = null;
    private Dialog loading = null;
    /**
     * Dismisses the loading dialog on any response, then handles only nearByUsers: success parses
     * and appends users, while error just stops the list's indicators.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable e) {
            if (loading.isShowing()) loading.dismiss();
            if (urlOrdinal == RenrirexApi.Url.nearByUsers.ordinal()) {
                onLoad();
            }
            super.onError(urlOrdinal, e);
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing()) loading.dismiss();
            if (urlOrdinal == RenrirexApi.Url.nearByUsers.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // A success without a "users" key ends paging and tells the user.
                        if (!result.has("users")) {
                            // 没有更多数据
                            listview.setPullLoadEnable(false);
                            Toast.makeText(getActivity(), "没有更多小伙伴了",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // 有数据
                            JSONArray jsonUsers = result.getJSONArray("users");
                            // RenrirexContext.inviteUserIdListAll holds everything loaded so far;
                            // when it is empty this is the first page, so the adapter starts
                            // empty, while later pages append.
                            if (RenrirexContext.inviteUserIdListAll.size() == 0)
                                userGridAdapter.clearListData();
                            // Ten is the requested page size: a page of 10 keeps load-more on,
                            // while a page of 7 turns it off.
                            if (jsonUsers.length() >= 10) {
                                // 可能还有数据需要加载
                                listview.setPullLoadEnable(true);
                            } else {
                                // 没有更多数据
                                listview.setPullLoadEnable(false);
                            }
                            for (int i = 0; i < jsonUsers.length(); i++) {
                                // Each entry is parsed with the shared Gson into UserInfo and
                                // appended to the adapter's list.
                                UserInfo personInfo = RenrirexContext.gson.fromJson(jsonUsers.getString(i), UserInfo.class);
                                userGridAdapter.getListData().add(personInfo);

                            }
                            // The cache is rebuilt from the whole adapter list, so its size equals
                            // the number of users shown and can serve as the next offset.
                            RenrirexContext.inviteUserIdListAll.clear();
                            RenrirexContext.inviteUserIdListAll.addAll(userGridAdapter.getListData());
                            userGridAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLoad();
            }
        }
    };

    /**
     * Location captured when the view is created; load-more pages use it, while the first request
     * reads the current location again.
     */
    private double currentLng = 0;
    private double currentLat = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "AllFragment-----onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AllFragment-----onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "AllFragment-----onResume");
        MobclickAgent.onPageStart(getClass().getName());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    public void notifylist() {
        userGridAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "AllFragment-----onCreateView");
        view = inflater.inflate(R.layout.fragment_allpasserby, container, false);
        // Created here, before getpasser, because the handler calls isShowing on it for every
        // response.
        loading = new CustomLoadingDialog(getActivity());
        loading.setCanceledOnTouchOutside(false);
        currentLng = RenrirexContext.getLocation().lng;
        currentLat = RenrirexContext.getLocation().lat;
        initView();
        getpasser();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "AllFragment-----onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        listview = (XListView) view.findViewById(R.id.listview_all_passer);
        // Transparent selector, with both pull gestures off until a response shows more data may
        // exist.
        listview.setSelector(new ColorDrawable(0));
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(false);
        userGridAdapter = new UserGridAdapter((PasserbyActivity) getActivity(), "all");
        listview.setAdapter(userGridAdapter);
        listview.setXListViewListener(this);
    }

    public void refresh() {
        userGridAdapter.notifyDataSetChanged();
    }

    private void getpasser() {
        // With an empty cache, the dialog is shown and users are fetched from offset 0. Otherwise
        // the adapter is rebuilt from the cache without a request, and load-more is enabled when
        // at least 10 users are cached: 20 cached enables it, 6 does not.
        if (RenrirexContext.inviteUserIdListAll.size() == 0) {
            loading.show();
            RenrirexApi.getNearbyUsers(RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, 0, 0, 10, handler);
        } else {
            userGridAdapter.clearListData();
            userGridAdapter.getListData().addAll(RenrirexContext.inviteUserIdListAll);
            userGridAdapter.notifyDataSetChanged();
            if (userGridAdapter.getListData().size() >= 10)
                listview.setPullLoadEnable(true);
            else
                listview.setPullLoadEnable(false);
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Ends both pull indicators and stamps the refresh time; called after every nearByUsers
     * response, success or error.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    @Override
    public void onLoadMore() {
        // The offset is the cache size, so 20 cached users request the next 10 starting at 20; no
        // loading dialog is shown for these.
        RenrirexApi.getNearbyUsers(currentLng, currentLat, 0,
                RenrirexContext.inviteUserIdListAll.size(), 10, handler);
    }
}
