/*
 * Loads the signed-in user's followed topics from the server in pages of fifteen, shows them in a
 * list, and opens a topic's event screen when a row is tapped. The constructor calls init, which
 * shows a loading dialog, sends the first request and attaches the adapter and listeners. Later
 * pages are requested from onLoadMore through the same handler. The handler appends parsed topics
 * to topicInfos, advances skip, and switches pull-to-load based on the server's result code; the
 * adapter and the click handler both read topicInfos.
 */
package com.renrirex.ruanruo.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.renrirex.ruanruo.activity.event.SameTopicEventActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.TopicInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Activity itself: it drives an XListView supplied by the caller, showing the current
 * user's followed topics page by page. The user id is read from RenrirexContext once, at
 * construction.
 */
public class MyAttentionActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener{

    private Context context;
    private XListView xListView;
    private MyAdapter myAdapter;
    private Long id;
    private CustomLoadingDialog loading;
    /**
     * Offset of the next page to request; it grows by count after each parsed page, so requests go
     * 0, 15, 30 and so on.
     */
    private int skip =0;
    private int count = 15;
    /**
     * Rows shown by the adapter and indexed by onItemClick; items are only appended, never
     * cleared.
     */
    private ArrayList<TopicInfo> topicInfos = new ArrayList<>();
    public MyAttentionActivity(Context context,XListView xListView) {
        this.context = context;
        this.xListView = xListView;
        id = RenrirexContext.getPersonInfo().getUserId();
        init();
    }

    private void init() {
        loading = new CustomLoadingDialog(context);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        xListView.setSelector(new ColorDrawable(0));
        // Pull-to-load stays off until the first page has been parsed, so onLoadMore is not
        // triggered before then.
        xListView.setPullLoadEnable(false);
        xListView.setPullRefreshEnable(false);
        RenrirexApi.getFollowedYopic(id, skip, count, handler);
        myAdapter = new MyAdapter();
        xListView.setAdapter(myAdapter);
        xListView.setXListViewListener(this);
        xListView.setOnItemClickListener(this);
    }

    HttpResponseHandler handler =new HttpResponseHandler(){

        @Override
        public void onError(int urlOrdinal, Throwable error) {
            // Both callbacks dismiss the dialog, because the initial request ends in either one.
            if(loading.isShowing()){
                loading.dismiss();
            }
            if (urlOrdinal == RenrirexApi.Url.getFollowedYopic.ordinal()){
                // Ends the footer's loading state; skip was not advanced, so the next pull
                // requests the same page again.
                xListView.stopLoadMore();
            }
            super.onError(urlOrdinal, error);
        }

        @Override
        public void onSuccess(int urlOrdinal, String content) {
            if(loading.isShowing()){
                loading.dismiss();
            }
            if (urlOrdinal == RenrirexApi.Url.getFollowedYopic.ordinal()){
                try {
                    JSONObject results = new JSONObject(content);
                    // A "_c" other than 1 turns pull-to-load off, so the footer requests no more
                    // pages.
                    if (results.getInt("_c") == 1){
                        List<TopicInfo> add = RenrirexContext.gson.fromJson(results.getString("topics"), new TypeToken<List<TopicInfo>>() {
                        }.getType());
                        // An empty list still advances skip by 15 and keeps loading enabled; a
                        // null result changes nothing.
                        if (add != null){
                            topicInfos.addAll(add);
                            myAdapter.notifyDataSetChanged();
                            skip += count;
                            xListView.setPullLoadEnable(true);
                            Log.e("数量",""+topicInfos.size());
                        }
                    }else {
                        xListView.setPullLoadEnable(false);
                    }
                } catch (JSONException e) {
                    // On malformed JSON the list, skip and pull-to-load state are left as they
                    // were.
                    e.printStackTrace();
                }
            }


        }
    };
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Reuses the offset left by the last successful page.
        RenrirexApi.getFollowedYopic(id, skip, count, handler);
    }



    /**
     * Caches a row's child views so that reused rows skip the findViewById lookups; getView writes
     * only the two text views.
     */
    private static class ViewHolder {
        public final TextView poiName;
        public final TextView poiAddr;
        public final ImageView checked;

        private ViewHolder(TextView poiName, TextView poiAddr,ImageView checked) {
            this.poiName = poiName;
            this.poiAddr = poiAddr;
            this.checked = checked;
        }

        public static ViewHolder create(LinearLayout rootView) {
            TextView poiName = (TextView) rootView.findViewById(R.id.poi_name);
            TextView poiAddr = (TextView) rootView.findViewById(R.id.poi_addr);
            ImageView checked = (ImageView) rootView.findViewById(R.id.checked);

            return new ViewHolder(poiName, poiAddr,checked);
        }
    }
    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return topicInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return topicInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick locates its topic by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_poi_layout, null);
                holder = ViewHolder.create((LinearLayout) convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.poiName.setText(topicInfos.get(position).getName());
            // A topic with 3 activities shows as "3场活动".
            holder.poiAddr.setText(topicInfos.get(position).getActivityCount()+"场活动");
            return convertView;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // list positions are shifted by one for the XListView header
        Intent intent = new Intent();
        // The "position" extra carries the topic id, the same value as "topicid".
        intent.putExtra("position", topicInfos.get(position-1).getTopicId());
        intent.putExtra("isFollowed", topicInfos.get(position-1).isFollowed());
        intent.putExtra("topic", topicInfos.get(position-1).getName());
        intent.putExtra("topicid", topicInfos.get(position-1).getTopicId());
        intent.setClass(context, SameTopicEventActivity.class);
        context.startActivity(intent);
    }
}
