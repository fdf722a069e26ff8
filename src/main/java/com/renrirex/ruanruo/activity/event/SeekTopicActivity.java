/*
 * Lets the user search topics by typing and browse pages of hot topics they don't follow, and from
 * either list open a topic's event screen or toggle whether they follow it. Each change in the
 * edit box sends a search and swaps the hot-topic panel for the result list; clearing the box
 * swaps the panel back. Every server call goes through one HttpResponseHandler, which picks a
 * branch by the request's URL ordinal and fills one of two SearchTopicAdapter instances. Paging
 * state is kept in searchListSkip and unFollowSkip, which the handler updates after each response.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.SearchTopicAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.TopicInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its buttons, the XListView listener for both lists and the row
 * image-click listener for both adapters, so one onImgItemclick serves search results and hot
 * topics alike.
 */
public class SeekTopicActivity extends Activity implements View.OnClickListener,
        XListView.IXListViewListener, HasImgItemClicListener {
    private EditText mEdit_topic;
    private XListView mTopic_list, mTopic_hot_list;
    private SearchTopicAdapter searchTopicAdapter = null;

    /**
     * Count of search results shown so far; each successful search response resets it to 0 and
     * then adds the number of topics received.
     */
    private int searchListSkip = 0;
    /**
     * Page size sent with each search; a response with this many topics or more turns pull-to-load
     * on, and fewer turns it off.
     */
    private int searchCOUNT = 20;

    private LinearLayout mTopics_layout;
    private TextView mHot_topic, mUnfollow_topic_more;
    private boolean isSeach;

    /**
     * Request code used when opening SameTopicEventActivity for a topic.
     */
    private final int SAMETOPICS = 1111;
    /**
     * Offset for the next hot-topic request; it grows by each non-empty page and falls back to 0
     * when the server returns no topics or code 3, so repeated taps on the more link cycle through
     * the pages and then start over.
     */
    private int unFollowSkip = 0;
    private SearchTopicAdapter hotTopicTagAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_topic_seek);
        // init must run before the first request so that both adapters exist when responses are
        // handled.
        init();
        // 获取热门话题
        getHotTopic();
    }

    private void init() {
        findViewById(R.id.confirm).setOnClickListener(this);
        mEdit_topic = (EditText) findViewById(R.id.edit_topic);
        mTopic_list = (XListView) findViewById(R.id.topic_list);
        mTopics_layout = (LinearLayout) findViewById(R.id.topics_layout);
        mHot_topic = (TextView) findViewById(R.id.hot_topic);
        mUnfollow_topic_more = (TextView) findViewById(R.id.unfollow_topic_more);
        mUnfollow_topic_more.setOnClickListener(this);
        mTopic_hot_list = (XListView) findViewById(R.id.topic_hot_list);
        // Both lists start with pull-to-refresh and pull-to-load off; only a full search page
        // turns pull-to-load back on, and only for the result list.
        mTopic_hot_list.setPullLoadEnable(false);
        mTopic_hot_list.setPullRefreshEnable(false);
        mTopic_hot_list.setXListViewListener(this);
        // Each list gets its own adapter, and both adapters report row image clicks back to this
        // activity.
        hotTopicTagAdapter = new SearchTopicAdapter(this);
        hotTopicTagAdapter.setItemClickListener(this);
        mTopic_hot_list.setAdapter(hotTopicTagAdapter);
        mTopic_list.setPullLoadEnable(false);
        mTopic_list.setPullRefreshEnable(false);
        mTopic_list.setXListViewListener(this);
        searchTopicAdapter = new SearchTopicAdapter(this);
        searchTopicAdapter.setItemClickListener(this);
        mTopic_list.setAdapter(searchTopicAdapter);
        mEdit_topic.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Input is capped at 16 characters: at 17 characters it toasts, cuts the text back
                // to the first 16 and puts the cursor at the end. Setting the text calls this
                // watcher again with 16 characters, and that nested call takes the else branch and
                // runs the search.
                if (mEdit_topic.getText().toString().length() > 16) {
                    superToast("限16个字");
                    mEdit_topic.setText(mEdit_topic.getText().toString()
                            .substring(0, 16));
                    mEdit_topic.setSelection(16);
                } else {
                    // Non-empty text hides the hot-topic panel, shows the result list and sends a
                    // new search for the trimmed text on every change; empty text restores the
                    // hot-topic panel without sending a request.
                    if (mEdit_topic.getText().toString() != null
                            && mEdit_topic.getText().toString().length() > 0) {
                        mTopics_layout.setVisibility(View.GONE);
                        mTopic_list.setVisibility(View.VISIBLE);
                        isSeach = true;
                        searchListSkip = 0;
                        searchTopic(mEdit_topic.getText().toString().trim());
                    } else {
                        mTopics_layout.setVisibility(View.VISIBLE);
                        mTopic_list.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Ends any pull-refresh or load-more animation on the search list and sets its refresh label;
     * called on every search success and on any error.
     */
    private void onLoad() {
        mTopic_list.stopRefresh();
        mTopic_list.stopLoadMore();
        mTopic_list.setRefreshTime("刚刚");
    }

    /**
     * Shared by every request in this activity. An error only resets the search list's pull state
     * and shows no message.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable e) {
            onLoad();
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (urlOrdinal == RenrirexApi.Url.searchTopic.ordinal()) {
                onLoad();
                try {
                    JSONObject result = new JSONObject(ret);
                    // A _c of 1 means the topics array is usable; any other value empties the
                    // result list and toasts a failure.
                    int _c = result.getInt("_c");
                    if (_c == 1) {
                        List<TopicInfo> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            // Each array entry is read back as a JSON string and turned into a
                            // TopicInfo with the shared Gson instance.
                            topics.add(RenrirexContext.gson.fromJson(
                                    topicArr.getString(i), TopicInfo.class));
                        }

                        // Every search request asks for offset 0, so each response is a first page.
                        searchListSkip = 0;
                        if (searchListSkip == 0) {
                            searchTopicAdapter.clearListData();
                        }
                        // Three outcomes by page size, with searchCOUNT at 20: 0 topics leaves the
                        // cleared list empty and toasts; 5 topics appends them, sets
                        // searchListSkip to 5 and disables pull-to-load; 20 topics appends them,
                        // sets searchListSkip to 20 and enables it.
                        if (topics.size() == 0) {
                            mTopic_list.setPullLoadEnable(false);
                            if (searchListSkip == 0) {
                                searchTopicAdapter.notifyDataSetChanged();
                            }
                            superToast("没有更多了");
                        } else if (topics.size() > 0
                                && topics.size() < searchCOUNT) {
                            mTopic_list.setPullLoadEnable(false);
                            searchListSkip = searchListSkip + topics.size();
                            searchTopicAdapter.getListData().addAll(topics);
                            searchTopicAdapter.notifyDataSetChanged();
                        } else {
                            mTopic_list.setPullLoadEnable(true);
                            searchListSkip = searchListSkip + topics.size();
                            searchTopicAdapter.getListData().addAll(topics);
                            searchTopicAdapter.notifyDataSetChanged();
                        }
                        isSeach = false;
                    } else {
                        searchTopicAdapter.clearListData();
                        searchTopicAdapter.notifyDataSetChanged();
                        isSeach = false;
                        superToast("搜索标签失败，换个试试");
                    }
                } catch (JSONException e) {
                    // A body that isn't valid JSON, or lacks _c, is only logged, and the list
                    // keeps its previous contents.
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.setFollowTopic.ordinal()) {
                try {
                    // The follow state was already flipped locally when the icon was tapped; this
                    // response only produces a toast and does not undo that flip.
                    JSONObject json = new JSONObject(ret);
                    int _c = json.getInt("_c");
                    if (_c == 1) {
                        superToast("关注标签成功");

                    } else {
                        superToast("关注标签失败");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

            if (urlOrdinal == RenrirexApi.Url.setCancelFollow.ordinal()) {
                try {
                    JSONObject json = new JSONObject(ret);
                    int _c = json.getInt("_c");
                    if (_c == 1) {
                        superToast("取消关注标签成功");
                    } else {
                        superToast("取消关注标签失败");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // A non-empty page replaces the whole hot list and advances unFollowSkip; an empty
            // page or code 3 resets the offset to 0 and leaves the current rows on screen.
            // Example: pages of 16, 16 and then 0 move the offset from 0 to 16, to 32, then back
            // to 0.
            if (urlOrdinal == RenrirexApi.Url.getUnfollowedHotYopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    int _c = result.getInt("_c");
                    if (_c == 1) {
                        List<TopicInfo> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(RenrirexContext.gson.fromJson(
                                    topicArr.getString(i), TopicInfo.class));
                        }
                        if (hotTopicTagAdapter != null && !topics.isEmpty()) {
                            unFollowSkip = unFollowSkip + topics.size();
                            hotTopicTagAdapter.getListData().clear();
                            hotTopicTagAdapter.getListData().addAll(topics);
                            hotTopicTagAdapter.notifyDataSetChanged();
                        }
                        if (topics.size() == 0) {
                            unFollowSkip = 0;
                        }
                    } else if (result.getInt("_c") == 3) {
                        unFollowSkip = 0;
                        if (hotTopicTagAdapter.getListData().isEmpty()) {
                            superToast("没有数据");
                        }
                    } else {
                        superToast("获取热门标签失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void searchTopic(String key) {
        // The key is sent with offset 0 and page size searchCOUNT, and the results come back
        // through the handler's searchTopic branch.
        RenrirexApi.searchTopic(key, 0, searchCOUNT, handler);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // Closes the screen and reports RESULT_OK to the caller.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.unfollow_topic_more:
                // The more link fetches the next hot-topic page at the current unFollowSkip.
                getHotTopic();
                break;
        }
    }

    private void getHotTopic() {
        // Requests 16 hot topics starting at unFollowSkip; the handler replaces the hot list with
        // each non-empty page.
        RenrirexApi.getUnfollowedHotYopic(16, unFollowSkip, handler);
    }

    /**
     * A single Toast reused by superToast, so a new message replaces the text of the current one
     * instead of creating another Toast.
     */
    private Toast superToast;

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onImgItemclick(int listpos, int index, long lo, String target,
                               ImageView imgview) {

        // The image view's tag must hold the SearchTopicAdapter that owns the row, or this cast
        // throws; listpos then indexes that adapter's list data.
        SearchTopicAdapter count = (SearchTopicAdapter) imgview.getTag();
        this.getWindowManager();
        // index carries the id of the tapped view: the name opens the topic's event screen, and
        // the follow area toggles following.
        switch (index) {
            case R.id.qus_name:
                Intent intent = new Intent();
                // Passes the topic's row position, follow state, name and id, and waits for a
                // result under SAMETOPICS.
                intent.setClass(this, SameTopicEventActivity.class);
                intent.putExtra("position", listpos);
                intent.putExtra("isFollowed", ((TopicInfo) count.getListData().get(listpos))
                        .isFollowed());
                intent.putExtra("topic", ((TopicInfo) count.getListData().get(listpos))
                        .getName());
                intent.putExtra("topicid", ((TopicInfo) count.getListData().get(listpos))
                        .getTopicId());

                startActivityForResult(intent, SAMETOPICS);
                break;
            case R.id.check_passer_layout:
                // The request is sent first, and then the local flag and icon are flipped at once
                // without waiting for the server's reply, so the row shows the new state
                // immediately.
                if (!((TopicInfo) count.getListData().get(listpos)).isFollowed()) {
                    setFollow((TopicInfo) count.getListData().get(listpos));
                    ((TopicInfo) count.getListData().get(listpos)).setFollowed(true);
                    imgview.setImageResource(R.drawable.ic_search_topic_followed);
                } else {
                    setCancelFollow((TopicInfo) count.getListData().get(listpos));
                    ((TopicInfo) count.getListData().get(listpos)).setFollowed(false);
                    imgview.setImageResource(R.drawable.ic_search_topic_unfollowed);
                }
                Log.e("关注", "" + ((TopicInfo) count.getListData().get(listpos)).isFollowed());
                break;
        }

    }

    private void setCancelFollow(TopicInfo p) {
        // Sends the topic id as TopicInfo holds it, while setFollow converts the id to a String
        // first.
        RenrirexApi.setCancelFollow(p.getTopicId(), handler);

    }

    private void setFollow(TopicInfo topicInfo) {
        RenrirexApi.setFollowTopic(String.valueOf(topicInfo.getTopicId()), handler);
    }

    private void superToast(String content) {
        // The Toast is built on the application context on first use, and later calls only replace
        // its text; gravity is set on every call so each message appears centred.
        if (superToast == null) {
            superToast = Toast.makeText(RenrirexContext.appContext, content,
                    Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }
}
