/*
 * Shows the user's followed domains in a pull-to-refresh list that loads 10 at a time, using
 * current_item as the running offset. The first time the fragment becomes visible, getData asks
 * RenrirexApi for a page, and handler parses it into DomainInfo objects. Each object goes into the
 * adapter and into DomainActivity's shared followed list, and a first page is also cached through
 * MessageDBHelper. After that first response, visibility changes rebuild the list from
 * DomainActivity.followsdDomainInfos instead of the network. Tapping a row opens
 * DomainPlazaActivity for a result, and the extras it returns remove or update the row at
 * doPosition. initView must run in onCreateView before any handler callback or visibility change
 * touches list, mAdapter, loading or noDomain.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Toast;

import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.adapter.DomainListAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.DomainInfo;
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

public class FollowDomainFragment  extends Fragment implements HasImgItemClicListener,
        XListView.IXListViewListener {
    private XListView list = null;
    private Dialog loading = null;
    private DomainListAdapter mAdapter = null;
    public int current_item = 0;
    private final int FORFOLLOWED = 10001;
    private int doPosition;
    private boolean isRestore = true;


    List<DomainInfo> domainInfos = new ArrayList<DomainInfo>();
    /**
     * Shared by getData, onRefresh and onLoadMore, so every response for this fragment comes
     * through these callbacks.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs for each message, before delegating to super.handleMessage, so the list's
            // refresh and load-more indicators stop and the dialog closes whichever callback
            // follows.
            onLoad();
            if (loading.isShowing()) {
                loading.dismiss();
            }
            super.handleMessage(msg);
        }

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            domainInfos.clear();
            // Falls back to the rows that onSuccess cached under key 2; current_item is left
            // unchanged.
            domainInfos = MessageDBHelper.getInstance().getdomain(2);

            // Cached rows only fill an empty adapter, so a failed load-more keeps what is already
            // shown. If there is no cache, the empty image is shown instead.
            if (mAdapter.getData().isEmpty() && domainInfos != null && !domainInfos.isEmpty()) {
                mAdapter.setData(domainInfos);
                mAdapter.notifyDataSetChanged();
            } else if (domainInfos == null || domainInfos.isEmpty()) {
                noDomain.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (urlOrdinal == RenrirexApi.Url.getFollowedDomain.ordinal()) {
                // Set before parsing, so any reply to this URL stops later visibility changes from
                // fetching again, even when _c is not 1 or parsing fails.
                isFirstVisible = true;
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {

                        noDomain.setVisibility(View.GONE);
                        JSONArray domains = new JSONArray(result.get("domains").toString());

                        // domainInfos holds only this page's items.
                        domainInfos.clear();

                        // current_item is 0 on the first load and after onRefresh, so the shared
                        // followed list and the adapter are emptied before this page fills them.
                        if (current_item == 0) {
                            DomainActivity.clearFollowed();
                            mAdapter.clearData();
                        }

                        for (int i = 0; i < domains.length(); i++) {
                            DomainInfo domain = RenrirexContext.gson.fromJson(domains.getString(i),
                                    DomainInfo.class);
                            domainInfos.add(domain);
                            DomainActivity.setNewFollowed(domain);
                        }
                        // Only a first page is written to the database, which is what onError
                        // reads back.
                        if (current_item == 0
                                && domainInfos.size() > 0) {
                            //数据库操作
                            MessageDBHelper.getInstance().insertDomain(domainInfos, 2);
                        }
                        // Fewer than 10 items marks the last page and turns pull-to-load off. For
                        // example, a first page of 7 disables it and sets current_item to 7, while
                        // a page of 10 enables it and makes the next onLoadMore ask from offset
                        // 10. An empty page leaves current_item and the pull-load state as they
                        // were.
                        if (domainInfos.size() == 0) {
                            if (current_item == 0) {
                                Toast.makeText(mContext, "还没有关注地盘，快去加入喜欢的地盘吧！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
                            }
                        } else if (domainInfos.size() > 0
                                && domainInfos.size() < 10) {
                            list.setPullLoadEnable(false);
                            current_item += domainInfos.size();
                        } else {
                            list.setPullLoadEnable(true);
                            current_item += domainInfos.size();
                        }

                        mAdapter.setData(domainInfos);
                        mAdapter.notifyDataSetChanged();

                    } else if (result.getInt("_c") == 3) {

                        // A _c of 3 shows the empty image when nothing is listed, and otherwise
                        // only shows a toast.
                        if (mAdapter.getData().isEmpty())
                            noDomain.setVisibility(View.VISIBLE);
                        else {
                            Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT)
                                    .show();
                        }


                    }

                } catch (Exception e) {
                    // Any exception, including a missing field, is logged and the page is dropped;
                    // onLoad below still runs.
                    Log.e("renrirex-register", "createDoain error", e);
                }
                onLoad();
            }
        }
    };

    /**
     * Stays false until the first getFollowedDomain reply arrives, and while it is false, each
     * visible call fetches again.
     */
    private boolean isFirstVisible;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private Context mContext = null;
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view stays null until this runs, which is what setUserVisibleHint checks before touching
        // any widget.
        view = inflater.inflate(R.layout.activity_mydomain, null);
        mContext = getActivity();
        initView();
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the fragment was re-created, so onActivityResult ignores the
        // next OK result and then resets this flag itself.
        if (savedInstanceState != null) {
            isRestore = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before the view exists, and then it does nothing.
        if (view != null && isVisibleToUser) {

            if (!isFirstVisible) {
                getData();
            } else {
                // Rebuilds from the shared list that onSuccess fills through
                // DomainActivity.setNewFollowed, without a network call.
                mAdapter.clearData();
                mAdapter.setData(DomainActivity.followsdDomainInfos);
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getData().isEmpty())
                    noDomain.setVisibility(View.VISIBLE);
                else {
                    noDomain.setVisibility(View.GONE);
                }
            }
        }
    }

    private void getData() {
        // Only this path shows the dialog; refresh and load-more rely on the list's own
        // indicators, and handleMessage dismisses it.
        loading.show();
        RenrirexApi.getFollowedDomain(current_item, 10, handler);
    }

    private ImageView noDomain = null;

    private void onLoad() {
        list.stopRefresh();
        list.stopLoadMore();
        list.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Resetting the offset makes onSuccess treat the reply as a first page, clearing the old
        // rows and re-caching.
        current_item = 0;
        RenrirexApi.getFollowedDomain(current_item, 10, handler);
    }

    @Override
    public void onLoadMore() {
        // current_item counts the items received so far, so it is the offset of the next page.
        RenrirexApi.getFollowedDomain(current_item, 10, handler);
    }

    private void initView() {
        noDomain = (ImageView) view.findViewById(R.id.nodata);
        noDomain.setImageResource(R.drawable.no_follow_domain);
        list = (XListView) view.findViewById(R.id.listview);
        list.setXListViewListener(this);
        // Pull-to-load stays off until onSuccess receives a full page of 10.
        list.setPullLoadEnable(false);
        mAdapter = new DomainListAdapter(mContext);
        mAdapter.setItemClickListener(this);
        list.setAdapter(mAdapter);

        loading = new CustomLoadingDialog(mContext);
        loading.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onPause() {
        // Paired with onPageStart in onResume, so analytics times this fragment under its class
        // name.
        MobclickAgent.onPageEnd(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        MobclickAgent.onPageStart(getClass().getName()); //手动统计页面

    }

    @Override
    public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
        // Only the R.id.domain_juli view reacts. The row is sent as JSON in the "domainInfo"
        // extra, and its position is kept in doPosition so onActivityResult can find the row
        // again.
        switch (id) {
            case R.id.domain_juli:
                Intent intent = new Intent();
                intent.setClass(mContext, DomainPlazaActivity.class);
                intent.putExtra("domainInfo", RenrirexContext.gson.toJson(mAdapter.getData().get(position)));
                doPosition = position;
                startActivityForResult(intent, FORFOLLOWED);
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        this.getActivity();
        // Only OK results are applied, and each one acts on the row stored in doPosition.
        if (resultCode == Activity.RESULT_OK) {
            if (isRestore) {
                switch (requestCode) {
                    case FORFOLLOWED:
                        // An isFollowed extra of false means the domain was unfollowed, so its row
                        // is removed and the empty image is updated.
                        if (data != null && data.hasExtra("isFollowed") && !data.getBooleanExtra("isFollowed", false)) {
                            mAdapter.getData().remove(doPosition);
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.getData().isEmpty())
                                noDomain.setVisibility(View.VISIBLE);
                            else
                                noDomain.setVisibility(View.GONE);
                        }
                        if (data != null && data.hasExtra("isdelete") && data.getBooleanExtra("isdelete", false)) {
                            mAdapter.getData().remove(doPosition);
                            mAdapter.notifyDataSetChanged();
                        }
                        if (data != null && data.hasExtra("push")) {
                            int pushCount = data.getIntExtra("push", 0);
                            // A non-zero push count is added to the row's question count, so 5
                            // with a push of 3 becomes 8.
                            if (pushCount != 0) {
                                int oldCount = mAdapter.getData().get(doPosition).getQuestionCount();
                                mAdapter.getData().get(doPosition).setQuestionCount(oldCount + pushCount);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                isRestore = true;
            }
        }
    }
}
