/*
 * Lists the followers of the domain whose id arrives in the "domainId" intent extra, fetching 10
 * at a time. onCreate builds the list, and getFollowers then loads the first page at offset 0
 * behind a loading dialog. onLoadMore asks for the next page, using the number of rows already
 * held as the offset. handler parses each reply into UserInfo rows and clears the adapter first
 * only when requestOffset is 0. Pull-to-refresh is always off, and pull-to-load is turned on only
 * after a full page arrives.
 */
package com.renrirex.ruanruo.activity.domain;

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

public class FollowerActivity extends Activity implements XListView.IXListViewListener {
    private long domainId;
    private Intent fromIntent = null;
    private XListView listview = null;
    private FollowerListAdapter followerlistadapter = null;
    private Dialog loading = null;
    // offset of the request in flight; 0 means the list is loaded afresh
    private int requestOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);
        fromIntent = getIntent();
        if (fromIntent.hasExtra("domainId")) {
            // Without the extra, domainId keeps its default of 0.
            domainId = fromIntent.getLongExtra("domainId", 0);
        }
        initView();
        getFollowers();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        listview = (XListView) findViewById(R.id.listview_all_passer);
        // Colour 0 is fully transparent, so tapped rows get no highlight.
        listview.setSelector(new ColorDrawable(0));
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(false);
        listview.setXListViewListener(this);
        followerlistadapter = new FollowerListAdapter(this);
        listview.setAdapter(followerlistadapter);

    }

    /**
     * Redraws rows from the adapter's current list without fetching.
     */
    public void refresh() {
        followerlistadapter.notifyDataSetChanged();

    }

    private void getFollowers() {
        // Creates the dialog that both handler callbacks check, so it must run before any reply
        // arrives.
        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        requestOffset = 0;
        RenrirexApi.getFollowers(domainId, 0, 10, handler);
    }

    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            // Stops the dialog and list indicators before the base class handles the error.
            if (loading.isShowing())
                loading.dismiss();
            onLoad();

            super.onError(urlOrdinal, e);
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing())
                loading.dismiss();

            if (urlOrdinal == RenrirexApi.Url.getFollowers.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        if (result.has("followers")) {
                            JSONArray jsonUsers = result.getJSONArray("followers");
                            // A first-page reply replaces the rows, and a load-more reply is
                            // appended to them.
                            if (requestOffset == 0) {
                                followerlistadapter.clearListData();
                            }
                            // A page of 10 suggests more remain, for example 10 rows lead to a
                            // next request at offset 10, while 4 rows turn loading off.
                            if (jsonUsers.length() >= 10) {
                                listview.setPullLoadEnable(true);
                            } else {
                                listview.setPullLoadEnable(false);
                            }
                            for (int i = 0; i < jsonUsers.length(); i++) {
                                UserInfo personInfo = RenrirexContext.gson.fromJson(jsonUsers.getString(i),
                                        UserInfo.class);
                                followerlistadapter.getListData().add(personInfo);
                            }
                            followerlistadapter.notifyDataSetChanged();
                        } else {
                            // A reply without a "followers" array ends paging.
                            listview.setPullLoadEnable(false);
                            Toast.makeText(FollowerActivity.this, "没有更多盘粉了", Toast.LENGTH_SHORT).show();
                        }
                    }


                } catch (JSONException e) {
                    // Parse errors are only printed; onLoad below still runs for any URL.
                    e.printStackTrace();
                }

            }
            onLoad();
        }
    };

    /**
     * Pull-to-refresh is disabled in initView, so nothing needs to happen here.
     */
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
        // With 10 rows loaded, the offset becomes 10, which is non-zero, so the reply is appended
        // rather than clearing the list.
        requestOffset = followerlistadapter.getListData().size();
        RenrirexApi.getFollowers(domainId, followerlistadapter.getListData().size(), 10, handler);
    }

}
