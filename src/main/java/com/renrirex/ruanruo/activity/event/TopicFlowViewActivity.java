/*
 * Lets the user pick or type an event topic, shows candidate topics as tappable tags in a flow
 * layout, and returns the chosen topic to the caller as the activity result. Typing drives
 * searchTopic through the text watcher. An empty box, the more button or a missing hotTopics extra
 * drives the paged getHotTopic instead. Both answers arrive at the shared handler, which replaces
 * the adapter's tags. The flags isCanSearch and isCheck keep programmatic setText calls from
 * starting a search and record whether the text came from a tag, and confirm adds the "一起" prefix
 * through setTag and marks the topic new or existing.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.TopicInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicFlowViewActivity extends Activity implements View.OnClickListener {

    /**
     * Backing list handed to topicTagAdapter at construction; the handler clears and refills the
     * adapter's own list, not this one directly.
     */
    private List<String> hotTopic = new ArrayList<String>();

    /**
     * Offset for paged hot-topic requests. It grows by the size of each non-empty page, so two
     * pages of 16 leave it at 32. It goes back to 0 when the box is cleared, when a page comes
     * back empty, or when the server answers _c 3.
     */
    private int skip = 0;

    private TagAdapter<String> topicTagAdapter = null;
    private TagFlowLayout mFlowLayout = null;
    private EditText editTopic = null;
    private TextView tog = null;
    private Toast superToast = null;
    private Intent fromIntent = null;
    /**
     * When false, the next text change is treated as a programmatic setText: the watcher skips the
     * search once and sets the flag back to true.
     */
    private boolean isCanSearch = true;
    /**
     * True while the text was filled from a tag, so confirm reports the topic as existing even if
     * the shown tags have changed since; any typing that leads to a search resets it.
     */
    private boolean isCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        this.setContentView(R.layout.activity_choose_topic);
        init();
        fromIntent = getIntent();
        // Must follow init and the getIntent call, since it reads fromIntent and writes into
        // editTopic and topicTagAdapter.
        initData();
    }

    public void init() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.topic_more).setOnClickListener(this);
        editTopic = (EditText) findViewById(R.id.edit_topic);
        editTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The cap depends on whether tog is shown: 16 characters while it is gone, 14
                // while it is visible. A 17th character with tog gone cuts the text back to its
                // first 16 and moves the cursor to the end, and that setText fires this watcher
                // again with the shorter text.
                if (tog.getVisibility() == View.GONE) {
                    if (editTopic.getText().toString().length() > 16) {
                        superToast("限16个字");
                        editTopic.setText(editTopic.getText().toString()
                                .substring(0, 16));
                        editTopic.setSelection(16);
                    }

                } else {
                    if (editTopic.getText().toString().length() > 14) {
                        superToast("限16个字");
                        editTopic.setText(editTopic.getText().toString()
                                .substring(0, 14));
                        editTopic.setSelection(14);
                    }
                }
                // Runs on the possibly truncated text; a blank box shows tog again.
                if (editTopic.getText().toString().trim().length() <= 0) {
                    setTopVisibility(true);
                }
                // Text that trims to exactly "一起" is cleared; that setText re-enters this method
                // with empty text, which then shows tog and reloads hot topics.
                if (editTopic.getText().toString().trim().length() == 2 && editTopic.getText().toString().trim().substring(0, 2).equals("一起")) {
                    editTopic.setText("");
                    return;
                }
                if (editTopic.getText().toString() != null && !editTopic.getText().toString().trim().equals("")) {
                    // Tag clicks and initData set isCanSearch false before their setText, so that
                    // text change only re-arms the flag instead of searching for the topic just
                    // placed.
                    if (isCanSearch) {
                        isCheck = false;
                        // The prefix is stripped before searching, so "一起ab" searches for "ab".
                        searchTopic(removeTag(editTopic.getText().toString().trim()));
                    } else {
                        isCanSearch = true;
                    }
                } else {
                    // An empty box restarts hot topics from the first page.
                    skip = 0;
                    getHotTopic();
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

        tog = (TextView) findViewById(R.id.tog);
        final LayoutInflater mInflater = LayoutInflater.from(this);

        mFlowLayout = (TagFlowLayout) findViewById(R.id.topic_flowlayout);

        // Each tag is a fresh TextView inflated from R.layout.tv, using mFlowLayout for layout
        // parameters without attaching to it.
        topicTagAdapter = new TagAdapter<String>(hotTopic) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv,
                        mFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        mFlowLayout.setAdapter(topicTagAdapter);
        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position,
                                      FlowLayout parent) {
                // The flags are set before setText, so the watcher pass that setText triggers
                // skips searching and leaves isCheck true.
                isCheck = true;
                isCanSearch = false;
                setTopVisibility(false);
                editTopic.setText(topicTagAdapter.getItem(position));
                return true;
            }
        });
    }

    public void initData() {
        // A preselected topic fills the box with searching suppressed, the same way a tag click
        // does.
        if (fromIntent.hasExtra("topic")) {
            isCanSearch = false;
            setTopVisibility(false);
            editTopic.setText(fromIntent.getStringExtra("topic"));
        }
        // Supplied hot topics avoid a network request, and the passed topic, if any, is marked
        // selected among them; without them the first hot page is fetched.
        if (fromIntent.hasExtra("hotTopics")) {
            topicTagAdapter.addData(fromIntent
                    .getStringArrayListExtra("hotTopics"));

            topicTagAdapter.notifyDataChanged();
            if (fromIntent.hasExtra("topic")) {
                topicTagAdapter.setSelectedTList(new String[]{fromIntent
                        .getStringExtra("topic")});
            }

        } else {
            getHotTopic();
        }
    }

    public void getHotTopic() {
        // Passes 16 along with the current skip offset; the answer arrives in handler.
        RenrirexApi.getHotYopic(16, skip, handler);
    }

    public void searchTopic(String key) {
        RenrirexApi.searchTopic(key, 0, 16, handler);
    }

    /**
     * Shared callback for every request this activity makes; onSuccess tells them apart by
     * comparing urlOrdinal with RenrirexApi.Url ordinals, and JSON errors are only printed.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onSuccess(int urlOrdinal, String ret) {

            if (urlOrdinal == RenrirexApi.Url.setCreateTopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    // On _c 1, the created topic's name is appended to CreateEvent.hotTopics and
                    // returned under "topic" before finishing; if the topic parses to null, the
                    // result carries no topic.
                    if (result.getInt("_c") == 1) {
                        TopicInfo topic = RenrirexContext.gson.fromJson(result.getString("topic"), TopicInfo.class);
                        Intent intent = new Intent();
                        if (topic != null) {
                            CreateEvent.hotTopics.add(topic.getName());
                            intent.putExtra("topic", topic.getName());
                        }
                        superToast("你创建了一个新标题");
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        superToast("创建新标题失败，请重试");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.searchTopic.ordinal()) {

                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {

                        List<String> topics = new ArrayList<String>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(topicArr.getJSONObject(i).getString("name"));
                        }


                        // An empty search result leaves the current tags untouched. Otherwise the
                        // tags and their pre-checked state are replaced, and the typed text is
                        // selected when it exactly matches a result.
                        if (topicTagAdapter != null && !topics.isEmpty()) {
                            topicTagAdapter.getPreCheckedList().clear();
                            topicTagAdapter.getListData().clear();
                            topicTagAdapter.addData(topics);
                            topicTagAdapter.notifyDataChanged();
                            if (topicTagAdapter.getListData().contains(editTopic.getText().toString().trim())) {
                                topicTagAdapter.setSelectedTList(new String[]{editTopic.getText().toString().trim()});
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (urlOrdinal == RenrirexApi.Url.getHotYopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {

                        List<String> topics = new ArrayList<String>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(topicArr.getJSONObject(i).getString("name"));
                        }
                        if (topicTagAdapter != null && !topics.isEmpty()) {

                            // Advanced before the list is replaced, so the next more press asks
                            // for the following page: skip 0 with 16 results becomes 16.
                            skip += topics.size();

                            // The fetched page also replaces the static CreateEvent.hotTopics
                            // list.
                            CreateEvent.hotTopics.clear();
                            CreateEvent.hotTopics.addAll(topics);
                            topicTagAdapter.getPreCheckedList().clear();
                            topicTagAdapter.getListData().clear();
                            topicTagAdapter.addData(topics);
                            topicTagAdapter.notifyDataChanged();
                        }
                        // An empty page means paging ran past the end, so the next request starts
                        // over from 0.
                        if (topics.isEmpty()) {
                            skip = 0;
                        }
                    } else {
                        // _c 3 also restarts paging; any other failure code only shows the toast.
                        if (result.getInt("_c") == 3) {
                            skip = 0;
                        }
                        superToast("获取热门标签失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    public void setTopVisibility(boolean isVisibility) {
        if (isVisibility) {
            tog.setVisibility(View.VISIBLE);
        } else {
            tog.setVisibility(View.GONE);
        }
    }

    public String removeTag(String tag) {
        // Strips one leading "一起": "一起ab" becomes "ab", "一起" becomes "", and anything else is
        // returned as is.
        if (tag.length() >= 2 && tag.substring(0, 2).equals("一起")) {
            tag = tag.substring(2, tag.length());
        }
        return tag;
    }

    public String setTag(String tag) {
        // Adds the "一起" prefix unless it is already there. Texts of one or two characters are
        // always prefixed, so "ab" becomes "一起ab". Longer ones are checked first, so "一起abc" stays
        // while "abc" becomes "一起abc".
        if (tag != null && tag.length() > 0 && tag.length() <= 2) {
            tag = "一起" + tag;
        } else {
            if (tag != null && !tag.substring(0, 2).equals("一起")) {
                tag = "一起" + tag;
            }
        }
        return tag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                // Blank text is refused with a toast; otherwise the result carries the prefixed
                // topic.
                if (editTopic.getText().toString().trim() == null || editTopic.getText().toString().trim().equals("")) {
                    superToast("请选择或填写主题");
                } else {
                    // The topic counts as existing when it came from a tag or exactly matches a
                    // tag currently shown; otherwise "new" is set true.
                    if (isCheck || topicTagAdapter.getListData().contains(editTopic.getText().toString().trim())) {
                        //setResult
                        Intent intent = new Intent();
                        intent.putExtra("topic", setTag(editTopic.getText().toString().trim()));
                        intent.putExtra("new", false);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        //creat new topic
                        Intent intent = new Intent();
                        intent.putExtra("topic", setTag(editTopic.getText().toString().trim()));
                        intent.putExtra("new", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.topic_more:
                // Fetches the next hot-topic page at the current skip offset.
                getHotTopic();
            default:
                break;
        }
    }

    private void superToast(String content) {
        // One Toast is reused, so a new message replaces the text of the last one instead of
        // queueing another; it is built on the application context and centered.
        if (superToast == null) {
            superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }
}
