/*
 * Shows one event's members in a grid, pages through them, and lets a joined member who is not the
 * owner quit the event. Each full reload first requests the event detail; that response stores the
 * ActivityInfo on the adapter and then requests the first page of members. One shared
 * HttpResponseHandler routes every response by URL ordinal, and currentItem is the offset kept
 * between page requests. A successful quit unsubscribes the event's group push topic, deletes the
 * local group chat session and finishes with RESULT_OK.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.adapter.EventMembersAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMembers extends Activity implements View.OnClickListener {

    protected final static String TAG = EventMembers.class.getSimpleName();
    private MyGridView listview = null;
    private TextView loadMore = null;
    private TextView btnQuitEvent = null;
    private TextView membersCount = null;
    private EventMembersAdapter membersAdapter = null;
    private Dialog loading = null;
    /**
     * Holds only the page most recently parsed; it is cleared on each members response and its
     * rows are then appended to the adapter.
     */
    private List<UserInfo> membersList = new ArrayList<>();
    private ActivityInfo activityInfo;
    private AlertDialog eventQuit = null;
    private View eventQuitview = null;
    private TextView eventQuitviewContent;
    private TextView eventQuitviewCancle = null;
    private TextView eventQuitviewConfirm = null;

    private int i = 0;

    /**
     * Single callback for all three API calls, told apart by RenrirexApi.Url ordinal; every
     * response first dismisses the loading dialog.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            super.onError(urlOrdinal, e);
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing()) {
                loading.dismiss();
            }

            // Quit succeeded on the server only when _c is 1; the push unsubscribe and finish
            // happen in subscribe(), not here.
            if (urlOrdinal == RenrirexApi.Url.quitEvent.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    // A missing or non-integer _c makes getInt throw, which the catch below
                    // swallows, so the dialog closes with no feedback.
                    if (result.getInt("_c") == 1) {
                        subscribe();
                    } else {
                        superToast("退出失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (urlOrdinal == RenrirexApi.Url.getEventDetail.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1 && result.has("activity")) {
                        // The returned object is discarded; the call only makes parsing fail with
                        // JSONException when activity is not a JSON object.
                        result.getJSONObject("activity");
                        activityInfo = RenrirexContext.gson.fromJson(
                                result.getString("activity"),
                                ActivityInfo.class);
                        membersAdapter.setActivityInfo(activityInfo);
                        // currentItem was reset to 0 by getMembers(), so this fetches the first
                        // page; the literal 20 matches COUNT.
                        RenrirexApi.getEventMembers(activityId, currentItem, 20,
                                handler);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (urlOrdinal == RenrirexApi.Url.getEventMembers.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // A success reply without a members key means the list is exhausted; the
                        // toast only appears when paging, not on the first load.
                        if (!result.has("members")) {
                            hasMore(false);
                            if (currentItem > 0) {
                                Toast.makeText(EventMembers.this, "没有更多成员了",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            membersCount.setText("全部成员（"
                                    + String.valueOf(result
                                    .getInt("memberCount")) + "）");
                            // isMy marks the current user as the event owner, which hides the quit
                            // button and switches the adapter into owner mode.
                            isJoin(isJoin, result.getBoolean("isMy"));
                            JSONArray jsonUsers = result
                                    .getJSONArray("members");

                            membersList.clear();
                            membersAdapter.setMaster(result.getBoolean("isMy"));
                            membersAdapter.notifyDataSetChanged();
                            for (int i = 0; i < jsonUsers.length(); i++) {
                                UserInfo personInfo = RenrirexContext.gson
                                        .fromJson(jsonUsers.getString(i),
                                                UserInfo.class);
                                membersList.add(personInfo);
                            }

                            // An offset of 0 means a fresh load, so rows already in the adapter
                            // are dropped before this page is appended.
                            if (currentItem == 0) {
                                membersAdapter.clearListData();
                            }

                            if (membersList.size() == 0) {
                                hasMore(false);
                                if (currentItem == 0) {
                                    membersAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(EventMembers.this, "没有更多了", Toast.LENGTH_SHORT)
                                        .show();
                            } else if (membersList.size() > 0
                                    && membersList.size() < COUNT) {
                                hasMore(false);
                                currentItem += membersList.size();
                                membersAdapter.addItemDatas(membersList);
                                membersAdapter.notifyDataSetChanged();
                            } else {
                                hasMore(true);
                                currentItem += membersList.size();
                                membersAdapter.addItemDatas(membersList);
                                membersAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        hasMore(false);
                        if (currentItem > 0) {
                            Toast.makeText(EventMembers.this, "没有更多成员了", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Defaults to 0 when the launching intent carries no activityId extra.
     */
    private long activityId = 0;
    /**
     * Offset of the next member page; advanced by each page's size, and reset to 0 only by
     * getMembers().
     */
    private int currentItem = 0;
    private final int COUNT = 20;
    /**
     * Whether the user has joined, first taken from the intent and set false after a successful
     * unsubscribe.
     */
    private boolean isJoin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_members);
        loading = new CustomLoadingDialog(EventMembers.this);
        loading.setCanceledOnTouchOutside(false);
        activityId = getIntent().getLongExtra("activityId", 0);
        isJoin = getIntent().getBooleanExtra("isJoin", false);
        initView();
        getMembers();
    }

    private void initView() {
        // title
        findViewById(R.id.back).setOnClickListener(this);

        // count
        membersCount = (TextView) findViewById(R.id.members_count);

        // quit
        btnQuitEvent = (TextView) findViewById(R.id.btn_quit);
        btnQuitEvent.setOnClickListener(this);
        // Passing isMine as true hides the quit button until a members response reports the real
        // ownership.
        isJoin(isJoin, true);

        // load more
        loadMore = (TextView) findViewById(R.id.load_more);
        loadMore.setOnClickListener(this);
        hasMore(false);

        // list
        listview = (MyGridView) findViewById(R.id.list_members);
        // A fully transparent drawable, so tapped grid cells show no selection highlight.
        listview.setSelector(new ColorDrawable(0));
        membersAdapter = new EventMembersAdapter(this, activityId);
        listview.setAdapter(membersAdapter);
    }

    /**
     * The quit button is shown only for a joined non-owner: isJoin true and isMine false shows it;
     * any other pair hides it.
     */
    private void isJoin(boolean isJoin, boolean isMine) {
        if (isJoin && !isMine) {
            btnQuitEvent.setVisibility(View.VISIBLE);
        } else {
            btnQuitEvent.setVisibility(View.GONE);
        }
    }

    private void hasMore(boolean hasMore) {
        if (hasMore) {
            loadMore.setVisibility(View.VISIBLE);
        } else {
            loadMore.setVisibility(View.GONE);
        }
    }

    private Toast superToast = null;

    /**
     * One Toast built on the application context is reused, so later calls change its text and
     * show it centred instead of creating new toasts.
     */
    private void superToast(String content) {
        if (superToast == null) {
            superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }

    private void subscribe() {
        PushService
                .unsubscribe(
                        String.valueOf("g/"+"{\"audience\":"+activityId+"}"),
                        new HttpResponseHandler() {
                            @Override
                            public void onSuccess(int urlOrdinal, String result) {
                                // Order matters: local state and the stored group session are
                                // cleared and refreshSession set before finish(), so
                                // MessageActivity can refresh that event's session.
                                isJoin = false;
                                superToast("群聊退订成功");
                                MessageDBHelper
                                        .getInstance()
                                        .deleteGroupLetterSession(
                                                RenrirexContext.getPersonInfo()
                                                        .getUserId(), activityId);
                                MessageActivity.refreshSession = activityId;
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onError(int urlOrdinal, Throwable e) {
                                superToast("群聊退失败");

                            }
                        });
    }

    /**
     * 匹配请求id
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes 1 and 6 trigger a full reload from the event detail when the started
        // screen returns RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    getMembers();
                    break;
                case 6:
                    getMembers();
                    break;
            }
        }
    }

    private void quitDilog() {
        // Builds the confirm dialog once and reuses it; both buttons route back to onClick by view
        // id.
        if (eventQuit == null || eventQuitview == null) {
            eventQuit = new AlertDialog.Builder(EventMembers.this).create();
            eventQuitview = View.inflate(EventMembers.this,
                    R.layout.dialog_question_detail_delete, null);
            eventQuitviewContent = (TextView) eventQuitview
                    .findViewById(R.id.content);
            eventQuitviewContent.setText("小伙伴都在等你，确定不玩了吗？");
            eventQuitviewCancle = (TextView) eventQuitview
                    .findViewById(R.id.question_delete_cancle);
            eventQuitviewCancle.setOnClickListener(this);
            eventQuitviewConfirm = (TextView) eventQuitview
                    .findViewById(R.id.question_delete_confirm);
            eventQuitviewConfirm.setOnClickListener(this);
        }

    }

    /**
     * Resets paging so the chained members request starts from offset 0 and the adapter is cleared
     * on its response.
     */
    private void getMembers() {
        loading.show();
        currentItem = 0;
        RenrirexApi.getEventDetail(activityId, handler);
    }

    public void onLoadMore() {
        loading.show();
        // Uses the offset left by the last page, so repeated taps before a response request the
        // same page.
        RenrirexApi.getEventMembers(activityId, currentItem, COUNT, handler);
    }

    public void doQuit(long activityId) {
        RenrirexApi.quitEvent(activityId, handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_quit:
                quitDilog();
                eventQuit.show();
                // The custom view is set on the window after show(), replacing the layout
                // AlertDialog installs when first shown; setting it before show() would be
                // overwritten.
                Window wp1 = eventQuit.getWindow();
                wp1.setGravity(Gravity.CENTER);
                wp1.setContentView(eventQuitview);
                break;
            case R.id.load_more:
                onLoadMore();
                break;
            case R.id.question_delete_cancle:
                eventQuit.dismiss();
                break;
            case R.id.question_delete_confirm:
                eventQuit.dismiss();
                if (loading != null ) {
                    loading.show();
                }
                // The quit request and the reload are sent back to back through the same handler,
                // and their responses may arrive in either order.
                doQuit(activityId);
                getMembers();
                break;
        }
    }
}
