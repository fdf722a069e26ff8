/*
 * Lets the user pick an existing topic or create a new one, and returns the chosen name to the
 * calling activity as the "topic" result extra. Typing in the edit field triggers a server search,
 * while an empty field loads a page of hot topics; both results replace the tags in the flow
 * layout. Tapping a tag returns it at once. Confirming returns text that already matches a listed
 * or tapped topic, and otherwise asks the server to create the topic, returning from the response
 * handler. All network replies arrive through the single shared handler, which tells the request
 * kinds apart by URL ordinal.
 */
package com.renrirex.ruanruo.activity.dianwen;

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
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.event.CreateEvent;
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

public class ChooseTopicForShowActivity extends Activity implements View.OnClickListener {
    /**
     * Backing list handed to the tag adapter; the adapter's list data is cleared and refilled when
     * results arrive.
     */
    private List<String> hotTopic = new ArrayList<>();
    /**
     * Paging offset for hot topics: it grows by each page's size, and goes back to 0 on an empty
     * page, on result code 3, or when the field is emptied.
     */
    private int skip = 0;
    private TagAdapter<String> topicTagAdapter = null;
    private TagFlowLayout mFlowLayout = null;
    private EditText editTopic = null;
    private TextView tog = null;
    private Toast superToast = null;
    private Intent fromIntent = null;
    /**
     * Set to false just before a programmatic setText so the text watcher skips one search, then
     * restored by the watcher itself.
     */
    private boolean isCanSearch = true;
    /**
     * True once the field holds a tag the user tapped, so confirm can return it without creating
     * it on the server.
     */
    private boolean isCheck = false;
    /**
     * When true, the back button and back key refuse to leave until a topic is chosen or created.
     */
    private boolean isFirstGetTopic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_topic);
        // init must run before initData, which writes into editTopic, tog and the adapter that
        // init sets up.
        init();
        fromIntent = getIntent();
        isFirstGetTopic = fromIntent.getBooleanExtra("isFirstGetTopic", false);
        initData();
    }

    public void init() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.topic_more).setOnClickListener(this);
        editTopic = (EditText) findViewById(R.id.edit_topic);
        editTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cap is 16 characters with tog hidden and 14 with it shown, two fewer, which
                // matches the two characters setTag prepends. Truncating with setText fires this
                // callback again, and that second pass is already within the limit.
                if (tog.getVisibility() == View.GONE) {
                    if (editTopic.getText().toString().length() > 16) {
                        superToast("限16个字");
                        editTopic.setText(editTopic.getText().toString().substring(0, 16));
                        editTopic.setSelection(16);
                    }
                } else {
                    if (editTopic.getText().toString().length() > 14) {
                        superToast("限16个字");
                        editTopic.setText(editTopic.getText().toString().substring(0, 14));
                        editTopic.setSelection(14);
                    }
                }
                // An empty or blank field shows tog again.
                if (editTopic.getText().toString().trim().length() <= 0) {
                    setTopVisibility(true);
                }
                // Text that is exactly the prefix "一起" is cleared. The resulting callback then
                // sees an empty field and reloads hot topics from offset 0, so confirm never
                // receives the bare prefix.
                if (editTopic.getText().toString().trim().length() == 2 && editTopic.getText().toString().trim().substring(0, 2).equals("一起")) {
                    editTopic.setText("");
                    return;
                }
                if (editTopic.getText().toString() == null || editTopic.getText().toString().trim().equals("")) {
                    skip = 0;
                    getHotTopic();
                } else if (isCanSearch) {
                    isCheck = false;
                    // The prefix is stripped before searching, so "一起abc" searches for "abc".
                    searchTopic(removeTag(editTopic.getText().toString().trim()));
                } else {
                    // This branch consumes the one skip that a programmatic setText requested.
                    isCanSearch = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tog = (TextView) findViewById(R.id.tog);

        final LayoutInflater mInflater = LayoutInflater.from(this);
        mFlowLayout = (TagFlowLayout) findViewById(R.id.topic_flowlayout);
        topicTagAdapter = new TagAdapter<String>(hotTopic) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) mInflater.inflate(R.layout.tv, mFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        mFlowLayout.setAdapter(topicTagAdapter);


        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // The flags are set before setText so the watcher does not start a search for the
                // tapped name.
                isCheck = true;
                isCanSearch = false;
                setTopVisibility(false);
                editTopic.setText(topicTagAdapter.getItem(position));
                Intent intent = new Intent();
                intent.putExtra("topic", topicTagAdapter.getItem(position));
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });
    }

    public void initData() {
        if (fromIntent.hasExtra("topic")) {
            // Prefills the topic passed in without starting a search, and hides tog.
            isCanSearch = false;
            setTopVisibility(false);
            editTopic.setText(fromIntent.getStringExtra("topic"));
        }
        // A caller-supplied hot list avoids the network. The passed topic is preselected only if
        // it appears in that list.
        if (fromIntent.hasExtra("hotTopics")) {
            topicTagAdapter.addData(fromIntent.getStringArrayListExtra("hotTopics"));
            topicTagAdapter.notifyDataChanged();
            if (fromIntent.hasExtra("topic")) {
                topicTagAdapter.setSelectedTList(new String[]{fromIntent.getStringExtra("topic")});
            }
        } else {
            getHotTopic();
        }
    }

    public void getHotTopic() {
        // Requests 16 hot topics starting at skip. Repeated calls, for example from the more
        // button, page forward until an empty page resets the offset.
        RenrirexApi.getHotYopic(16, skip, handler);
    }

    public void searchTopic(String key) {
        // Search always asks for the first 16 matches. It does not use skip.
        RenrirexApi.searchTopic(key, 0, 16, handler);
    }

    public void setTopVisibility(boolean isVisibility) {
        if (isVisibility) {
            tog.setVisibility(View.VISIBLE);
        } else {
            tog.setVisibility(View.GONE);
        }
    }

    // Strips the "一起" prefix from a topic, if present.
    public String removeTag(String tag) {
        if (tag.length() >= 2) {
            if (tag.substring(0, 2).equals("一起")) {
                return tag.substring(2, tag.length());
            }
        }
        return tag;
    }

    // Prepends the "一起" prefix to a topic that doesn't already have it.
    public String setTag(String tag) {
        // Strings of length 1 or 2 get the prefix without a check. Longer ones get it only when
        // their first two characters differ from "一起".
        if (tag != null && tag.length() > 0 && tag.length() <= 2) {
            tag = "一起" + tag;
        } else if (tag != null && !tag.substring(0, 2).equals("一起")) {
            tag = "一起" + tag;
        }
        return tag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (!isFirstGetTopic) {
                    finish();
                } else {
                    superToast("请选择或创建标题");
                }
                break;
            case R.id.confirm:
                // Only text that is non-blank after trimming can be confirmed.
                if (editTopic.getText().toString().trim() != null && !editTopic.getText().toString().trim().equals("")) {
                    // Text already among the shown tags, or picked by tapping, is returned
                    // directly. Any other text goes to the server as a new topic, and the activity
                    // finishes later in the handler.
                    if (isCheck || topicTagAdapter.getListData().contains(editTopic.getText().toString().trim())) {
                        Intent intent = new Intent();
                        intent.putExtra("topic", setTag(editTopic.getText().toString().trim()));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        RenrirexApi.setCreateTopic(setTag(editTopic.getText().toString().trim()), handler);
                    }
                } else {
                    superToast("请选择或填写主题");
                }
                break;
            case R.id.topic_more:
                getHotTopic();
                break;
        }
    }

    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            // Each branch matches the ordinal of the request's URL enum. A result code "_c" of 1
            // means success.
            if (urlOrdinal == RenrirexApi.Url.setCreateTopic.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        TopicInfo topic = RenrirexContext.gson.fromJson(result.getString("topic"), TopicInfo.class);
                        Intent intent = new Intent();
                        // If the topic cannot be parsed, the activity still finishes with
                        // RESULT_OK but with no "topic" extra. Otherwise the new name is also
                        // appended to the shared CreateEvent.hotTopics list.
                        if (topic != null) {
                            CreateEvent.hotTopics.add(topic.getName());
                            intent.putExtra("topic", topic.getName());
                        }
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
                        List<String> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(topicArr.getJSONObject(i).getString("name"));
                        }
                        // An empty search result leaves the previous tags on screen. Pre-checked
                        // state is cleared before the list is replaced, so old selections do not
                        // carry over to the new positions.
                        if (topicTagAdapter != null && !topics.isEmpty()) {
                            topicTagAdapter.getPreCheckedList().clear();
                            topicTagAdapter.getListData().clear();
                            topicTagAdapter.addData(topics);
                            topicTagAdapter.notifyDataChanged();
                            // Reselects the tag only when the trimmed field text exactly equals
                            // one of the returned names.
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
                        List<String> topics = new ArrayList<>();
                        JSONArray topicArr = result.getJSONArray("topics");
                        for (int i = 0; i < topicArr.length(); i++) {
                            topics.add(topicArr.getJSONObject(i).getString("name"));
                        }
                        // A non-empty page advances skip, for example from 0 to 16 after a full
                        // page. It also replaces the shared CreateEvent.hotTopics list and the
                        // shown tags.
                        if (topicTagAdapter != null && !topics.isEmpty()) {
                            skip += topics.size();
                            CreateEvent.hotTopics.clear();
                            CreateEvent.hotTopics.addAll(topics);
                            topicTagAdapter.getPreCheckedList().clear();
                            topicTagAdapter.getListData().clear();
                            topicTagAdapter.addData(topics);
                            topicTagAdapter.notifyDataChanged();
                        }
                        // An empty page keeps the current tags and resets skip, so the next
                        // request starts again from the first page.
                        if (topics.isEmpty()) {
                            skip = 0;
                        }
                    } else {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back button in onClick, so the hardware back key cannot skip the required
        // choice either.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isFirstGetTopic) {
            superToast("请选择或创建标题");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void superToast(String content) {
        // A single Toast is reused so that a new message replaces the text of the current one
        // instead of queueing. It is built on the application context and centred on every call.
        if (superToast == null) {
            superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }
}
