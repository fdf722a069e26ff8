/*
 * Lets the user manage followed topics and find new ones. On creation it requests a page of
 * followed topics and a page of unfollowed hot topics and shows each page in a tag flow layout.
 * Tapping a followed tag sends an unfollow request and moves the tag into the hot list; tapping a
 * hot tag sends a follow request and moves it the other way; the two "more" views fetch the next
 * page. Typing in the search box hides both tag areas, shows a paged result list and sends a
 * search for each edit, and onLoadMore fetches further pages. All replies reach one handler, which
 * updates the adapters and the paging counters that the request methods read; the confirm button
 * finishes with RESULT_OK.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.SearchTopicAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.TopicInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.ScrollViewWithMaxHeight;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseTopicActivity extends Activity implements View.OnClickListener, HasImgItemClicListener, XListView.IXListViewListener {
    /**
     * One handler serves every request on this screen; onSuccess tells the responses apart by the
     * ordinal of the RenrirexApi.Url that was called.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable e) {
            onLoad();
            if (urlOrdinal == RenrirexApi.Url.searchTopic.ordinal() && pendingSearches > 0) {
                pendingSearches--;
            }

        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (urlOrdinal == RenrirexApi.Url.searchTopic.ordinal()) {
                onLoad();
                // A reply counts as the first page of a search while any request sent by
                // searchTopic is still unanswered; load-more replies arrive when the count is
                // zero. Example: two quick edits leave the count at 2, so both replies clear and
                // refill the list, and the second one brings the count back to 0.
                boolean firstPage = pendingSearches > 0;
                if (firstPage) {
                    pendingSearches--;
                }
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        List<TopicInfo> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(RenrirexContext.gson.fromJson(topicArr.getString(i), TopicInfo.class));
                        }
                        // A first-page response marks a new search, so earlier results are
                        // dropped; later pages append.
                        if (firstPage) {
                            searchListSkip = 0;
                            searchTopicAdapter.clearListData();
                        }
                        // Paging follows the reply size against searchCOUNT (20). A full page of
                        // 20 moves searchListSkip from 0 to 20 and keeps load-more on; a following
                        // reply of 7 moves it to 27 and turns load-more off; an empty reply turns
                        // load-more off without moving the skip.
                        if (topics.size() == 0) {
                            topicList.setPullLoadEnable(false);
                            // An empty first page still refreshes the list, so the cleared results
                            // disappear from the screen.
                            if (searchListSkip == 0) {
                                searchTopicAdapter.notifyDataSetChanged();
                            }
                            superToast("没有更多了");
                        } else if (topics.size() > 0 && topics.size() < searchCOUNT) {
                            topicList.setPullLoadEnable(false);
                            searchListSkip += topics.size();
                            searchTopicAdapter.getListData().addAll(topics);
                            searchTopicAdapter.notifyDataSetChanged();
                        } else {
                            topicList.setPullLoadEnable(true);
                            searchListSkip += topics.size();
                            searchTopicAdapter.getListData().addAll(topics);
                            searchTopicAdapter.notifyDataSetChanged();
                        }
                        // Clearing the flag lets onLoadMore page again once every first-page
                        // response has been handled.
                        isSeach = pendingSearches > 0;
                    } else {
                        // A non-success code empties the results and lets paging resume if no
                        // other first-page search is still waiting.
                        searchTopicAdapter.clearListData();
                        searchTopicAdapter.notifyDataSetChanged();
                        isSeach = pendingSearches > 0;
                        superToast("搜索标签失败，换个试试");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Follow and unfollow replies only report the outcome in a toast; the tags were
            // already moved between the lists when they were tapped.
            if (urlOrdinal == RenrirexApi.Url.setCancelFollow.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        superToast("取消关注标签成功");
                    } else {
                        superToast("取消关注标签失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.setFollowTopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        superToast("关注标签成功");
                    } else {
                        superToast("关注标签失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.getFollowedYopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        List<TopicInfo> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(RenrirexContext.gson.fromJson(topicArr.getString(i), TopicInfo.class));
                        }
                        // Followed topics come in pages of 10 (see getfollowed). A full page
                        // advances followSkip so the next "more" tap fetches the following page,
                        // while a short page resets it to 0 so the next tap starts over. Example:
                        // 10 topics give followSkip 10, then a reply of 4 resets it to 0.
                        if(topics.size() < 10){
                            followSkip = 0;
                        } else {
                            followSkip += topics.size();
                        }
                        // Each page replaces the shown followed tags rather than appending to
                        // them, and every tag of that page is marked selected; an empty page
                        // leaves the current tags as they are.
                        if(followTopicTagAdapter!=null&&!topics.isEmpty()){
                            followTopicTagAdapter.getListData().clear();
                            followTopicTagAdapter.addData(topics);
                            followTopicTagAdapter.notifyDataChanged();
                            followTopicTagAdapter.setSelectedTList(topics.toArray(new TopicInfo[topics.size()]));
                        }
                    } else {
                        // A failed request also restarts paging from 0; which toast appears
                        // depends on whether any followed tag is shown.
                        followSkip = 0;
                        if(followTopicTagAdapter.getListData().isEmpty()){
                            superToast("你还没有关注标签");
                        }else{
                            superToast("没有更多了");
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.getUnfollowedHotYopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        List<TopicInfo> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(RenrirexContext.gson.fromJson(topicArr.getString(i), TopicInfo.class));
                        }
                        // Hot topics come in pages of 16. A non-empty page advances unFollowSkip
                        // by its size and replaces the shown hot tags, while an empty page resets
                        // the skip so the next "more" tap starts from the beginning.
                        if(hotTopicTagAdapter!=null&&!topics.isEmpty()){
                            unFollowSkip += topics.size();
                            hotTopicTagAdapter.getListData().clear();
                            hotTopicTagAdapter.addData(topics);
                            hotTopicTagAdapter.notifyDataChanged();
                        }
                        if (topics.size() == 0) {
                            unFollowSkip = 0;
                        }
                    } else if (result.getInt("_c") == 3) {
                        unFollowSkip = 0;
                        if(hotTopicTagAdapter.getListData().isEmpty()){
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
    /**
     * Backing lists handed to the two tag adapters in init.
     */
    private List<TopicInfo> hotTopic = new ArrayList<>();
    private List<TopicInfo> followTopic = new ArrayList<>();
    private TextView followTopicMore = null;
    /**
     * Offsets for the next followed request (page size 10) and the next unfollowed hot request
     * (page size 16); the handler advances or resets them.
     */
    private int followSkip = 0;
    private int unFollowSkip = 0;
    /**
     * Request code for SameTopicEventActivity, matched in onActivityResult.
     */
    private final int SAMETOPICS = 1111;
    private TagAdapter<TopicInfo> hotTopicTagAdapter = null;
    private TagAdapter<TopicInfo> followTopicTagAdapter = null;
    private TagFlowLayout hotFlowLayout = null;
    private TagFlowLayout followFlowLayout = null;
    private LinearLayout TopicLayout = null;
    private EditText searchKey = null;
    private XListView topicList = null;
    private SearchTopicAdapter searchTopicAdapter = null;
    /**
     * Offset sent by onLoadMore; reset to 0 by each new search and advanced by the size of each
     * appended page.
     */
    private int searchListSkip = 0;
    private int searchCOUNT = 20;
    /**
     * Number of searches sent by searchTopic whose reply has not yet arrived; searchTopic
     * increments it, and onSuccess or onError decrements it.
     */
    private int pendingSearches = 0;
    /**
     * Set by each search-box edit and cleared once every first-page reply is in; while it is set,
     * onLoadMore sends nothing.
     */
    private boolean isSeach;
    /**
     * One Toast reused by superToast, so a new message replaces the one on screen.
     */
    private Toast superToast = null;
    private ScrollView hotScroll = null;
    private ScrollViewWithMaxHeight followScroll = null;
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Marks that state was restored, so the next onActivityResult skips its handling once.
        isRestore = false;
    }
    /**
     * Starts true; while it is false, onActivityResult ignores the incoming result and sets it
     * back to true.
     */
    private boolean isRestore = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_topic_choose);
        // init must run before initData, because replies to the requests that initData sends are
        // written into the tag adapters created by init.
        init();
        initData();
    }

    public void init() {
        followTopicMore = (TextView) findViewById(R.id.follow_topic_more);
        followTopicMore.setOnClickListener(ChooseTopicActivity.this);
        hotScroll = (ScrollView) findViewById(R.id.hot_scroll);
        followScroll = (ScrollViewWithMaxHeight) findViewById(R.id.follow_scroll);
        // The followed tag area grows with its content up to a third of the screen height and
        // scrolls beyond that.
        followScroll.setMaxHeight(RenrirexContext.screenHeight/3);
        findViewById(R.id.unfollow_topic_more).setOnClickListener(this);
        topicList = (XListView) findViewById(R.id.topic_list);
        // Load-more stays off until a search reply returns a full page; pull-to-refresh stays off,
        // which is why onRefresh has nothing to do.
        topicList.setPullLoadEnable(false);
        topicList.setPullRefreshEnable(false);
        topicList.setXListViewListener(this);
        searchTopicAdapter = new SearchTopicAdapter(this);
        searchTopicAdapter.setItemClickListener(this);
        topicList.setAdapter(searchTopicAdapter);
        findViewById(R.id.confirm).setOnClickListener(this);
        TopicLayout = (LinearLayout) findViewById(R.id.topics_layout);
        searchKey = (EditText) findViewById(R.id.edit_topic);
        searchKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text over 16 characters is cut to 16 with the cursor at the end. setText fires
                // this watcher again, and that nested call, now at 16 characters, starts the
                // search. Example: pasting 20 characters shows the limit toast, keeps the first 16
                // and searches for them.
                if (searchKey.getText().toString().length() > 16) {
                    superToast("限16个字");
                    searchKey.setText(searchKey.getText().toString().substring(0, 16));
                    searchKey.setSelection(16);
                } else if (searchKey.getText().toString() == null || searchKey.getText().toString().length() <= 0) {
                    TopicLayout.setVisibility(View.VISIBLE);
                    topicList.setVisibility(View.GONE);
                } else {
                    TopicLayout.setVisibility(View.GONE);
                    topicList.setVisibility(View.VISIBLE);
                    // Each non-empty edit starts a fresh first-page search for the trimmed text
                    // and blocks load-more until that reply has been handled.
                    isSeach = true;
                    searchListSkip = 0;
                    searchTopic(searchKey.getText().toString().trim());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final LayoutInflater mInflater = LayoutInflater.from(this);
        followFlowLayout = (TagFlowLayout) findViewById(R.id.follow_topic_flowlayout);
        followTopicTagAdapter = new TagAdapter<TopicInfo>(followTopic) {

            @Override
            public View getView(FlowLayout parent, int position, TopicInfo s) {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv, followFlowLayout, false);
                tv.setText(s.getName());
                return tv;
            }
        };
        followFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Both reads of the item at position happen before it is removed from the followed
                // list; removing it first would make getItem return the tag after it.
                setCancelFollow(followTopicTagAdapter.getItem(position));
                hotTopicTagAdapter.getListData().add(0,followTopicTagAdapter.getItem(position));
                hotTopicTagAdapter.notifyDataChanged();
                followTopicTagAdapter.getListData().remove(position);
                followTopicTagAdapter.notifyDataChanged();
                // The unfollowed tag was inserted at the head of the hot list, so the hot area
                // scrolls to the top to show it.
                hotScroll.fullScroll(View.FOCUS_UP);
                // Once no followed tag is left, the next followed request starts again from the
                // first page.
                if(followTopicTagAdapter.getListData().isEmpty()){
                    followSkip = 0;
                }
                return true;
            }
        });

        followFlowLayout.setAdapter(followTopicTagAdapter);

        hotFlowLayout = (TagFlowLayout) findViewById(R.id.topic_flowlayout);
        hotTopicTagAdapter = new TagAdapter<TopicInfo>(hotTopic) {

            @Override
            public View getView(FlowLayout parent, int position, TopicInfo s) {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv, hotFlowLayout, false);
                tv.setText(s.getName());
                return tv;
            }
        };
        hotFlowLayout.setAdapter(hotTopicTagAdapter);
        hotFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, final int position, FlowLayout parent) {
                // Mirrors the followed-tag click: the follow request is sent, the tag is added to
                // the followed list and marked selected, and it is removed from the hot list only
                // after every read of position.
                setFollow(hotTopicTagAdapter.getItem(position));
                followTopicTagAdapter.addData(hotTopicTagAdapter.getItem(position));
                followTopicTagAdapter.notifyDataChanged();
                followTopicTagAdapter.setSelectedTList(new TopicInfo[]{hotTopicTagAdapter.getItem(position)});
                hotTopicTagAdapter.getListData().remove(position);
                hotTopicTagAdapter.notifyDataChanged();
                // The scroll to the bottom of the followed area is posted rather than run inline,
                // so it happens after this click handler returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        followScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                return true;
            }
        });

    }

    public void initData() {
        // Both first pages start from the current skips, which are 0 on creation.
        getfollowed();
        getHotTopic();
    }

    public void getHotTopic() {
        // Asks for up to 16 unfollowed hot topics, starting at unFollowSkip.
        RenrirexApi.getUnfollowedHotYopic(16, unFollowSkip, handler);
    }

    public void getfollowed() {
        // Asks for up to 10 topics the current user follows, starting at followSkip.
        RenrirexApi.getFollowedYopic(RenrirexContext.getPersonInfo().getUserId(), followSkip, 10, handler);
    }

    private void setFollow(TopicInfo p) {
        // Only the request is sent here; callers move the tag between the lists themselves, and
        // the reply just shows a toast.
        RenrirexApi.setFollowTopic(String.valueOf(p.getTopicId()), handler);
    }

    private void setCancelFollow(TopicInfo p) {
        RenrirexApi.setCancelFollow(p.getTopicId(), handler);
    }

    public void searchTopic(String key) {
        // The count goes up before the request is sent, so the reply is recognized as a first page
        // whenever it arrives; this request always starts from offset 0.
        pendingSearches++;
        RenrirexApi.searchTopic(key, 0, searchCOUNT, handler);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm ends the screen with RESULT_OK and no data.
            case R.id.confirm:
                setResult(RESULT_OK);
                finish();
                break;
            // The "more" views fetch the next page at the stored skip, and the reply replaces the
            // tags shown.
            case R.id.follow_topic_more:
                getfollowed();
                break;
            case R.id.unfollow_topic_more:
                getHotTopic();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while search results are shown clears the box, which restores the tag areas through
        // the text watcher, and consumes the key so the screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && topicList.getVisibility() == View.VISIBLE) {
            searchKey.setText("");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private void superToast(String content) {
        if (superToast == null) {
            // The Toast is created on first use and afterwards only given new text, so repeated
            // messages replace each other; each one is centered on screen.
            superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }

    @Override
    public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
        switch (id) {
            // Tapping a result's name opens the topic's event screen and passes the row position
            // and follow state, so the returned result can update the same row.
            case R.id.qus_name:
                Intent intent = new Intent();
                intent.setClass(ChooseTopicActivity.this, SameTopicEventActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("isFollowed", searchTopicAdapter.getListData().get(position).isFollowed());
                intent.putExtra("topic", searchTopicAdapter.getListData().get(position).getName());
                startActivityForResult(intent, SAMETOPICS);
                break;
            case R.id.check_passer_layout:
                // An already followed topic is skipped, so the request and tag are not repeated.
                if (searchTopicAdapter.getListData().get(position).isFollowed()) {
                    break;
                }
                // Follows the topic, marks the row as followed and swaps its icon, adds the topic
                // to the followed tags as selected, and drops the first hot tag with the same
                // topic id.
                setFollow(searchTopicAdapter.getListData().get(position));
                if (!searchTopicAdapter.getListData().get(position).isFollowed()) {
                    searchTopicAdapter.getListData().get(position).setFollowed(true);
                    ic.setImageResource(R.drawable.ic_search_topic_followed);
                }
                followTopicTagAdapter.addData(searchTopicAdapter.getListData().get(position));
                followTopicTagAdapter.notifyDataChanged();
                followTopicTagAdapter.setSelectedTList(new TopicInfo[]{searchTopicAdapter.getListData().get(position)});
                for(int i=0;i<hotTopicTagAdapter.getListData().size();i++){
                    if(hotTopicTagAdapter.getListData().get(i).getTopicId()==searchTopicAdapter.getListData().get(position).getTopicId()){
                        hotTopicTagAdapter.getListData().remove(i);
                        hotTopicTagAdapter.notifyDataChanged();
                        break;
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives right after a state restore is skipped once (see isRestore).
        if (isRestore) {
            switch (resultCode) {
                case RESULT_OK:
                    switch (requestCode) {
                        case SAMETOPICS:
                            // The returned position is used only if it still falls inside the
                            // current results, and it defaults to 0 when the extra is absent; that
                            // row takes the returned follow state and is added to the followed
                            // tags as selected.
                            if (data != null && data.hasExtra("position") && searchTopicAdapter != null && searchTopicAdapter.getListData().size() > data.getIntExtra("position", 0)) {
                                searchTopicAdapter.getListData().get(data.getIntExtra("position", 0)).setFollowed(data.getBooleanExtra("isFollowed", false));
                                searchTopicAdapter.notifyDataSetChanged();
                                followTopicTagAdapter.addData(searchTopicAdapter.getListData().get(data.getIntExtra("position", 0)));
                                followTopicTagAdapter.notifyDataChanged();
                                followTopicTagAdapter.setSelectedTList(new TopicInfo[]{searchTopicAdapter.getListData().get(data.getIntExtra("position", 0))});
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            isRestore = true;
        }
    }

    private void onLoad() {
        // Called for every search reply and every failed request, so both loading indicators stop.
        topicList.stopRefresh();
        topicList.stopLoadMore();
        topicList.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // only page further when no fresh search is in flight
        if (!isSeach) {
            // Requests the next page of the current trimmed text from searchListSkip without
            // touching pendingSearches, so the reply is appended rather than replacing the list.
            RenrirexApi.searchTopic(searchKey.getText().toString().trim(), searchListSkip, searchCOUNT, handler);
        }

    }
}
