/*
 * Shows a paged list of the answers posted by one user, whose id comes from the launching intent.
 * The viewer can delete an answer after confirming in a dialog, toggle agreement on an answer, and
 * open images, question details, locations and links. Every network request reports to the single
 * shared handler, which branches on the request's urlOrdinal. The fields delete_select_item and
 * agree_select_item carry a row position from the tap to the server reply, and last_answered_id is
 * the paging cursor. On leaving, if flag_num is 2345, the activity returns result code 9876 with
 * the number of answers deleted.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.PersonAnsweredQuestionAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.PersonAnsweredQuestionInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces so the activity itself receives view clicks,
 * pull-to-refresh and load-more events, and clicks on parts of each list row from the adapter.
 */
public class AnsweredActivity extends Activity implements View.OnClickListener,
        XListView.IXListViewListener, HasImgItemClicListener {

    private ImageView back;
    private XListView listview;
    private PersonAnsweredQuestionAdapter answerAdapter;
    /**
     * Passed to the adapter at creation; later code reads and edits rows through
     * answerAdapter.getListData() rather than through this field.
     */
    private ArrayList<PersonAnsweredQuestionInfo> answer_list;
    private View dialog_layout;
    private Dialog dialog;
    private TextView confirm, cancle;

    private long uId;
    private CustomLoadingDialog loading = null;

    /**
     * Paging cursor: 0 means the next reply is treated as the first page, otherwise it holds the
     * answerId of the last item of the previous non-empty page.
     */
    private long last_answered_id = 0;
    /**
     * Row position recorded when the delete icon is tapped, read by the confirm click and by the
     * deleteAnswer reply, then reset to 0.
     */
    private int delete_select_item = 0;
    /**
     * Row position recorded on an agree tap and read by the agree or cancel-agree reply; reset to
     * 0 only when the reply succeeds.
     */
    private int agree_select_item = 0;
    /**
     * Filled from the first page's reply and copied onto every answer, so each row shows the same
     * author fields.
     */
    private UserInfo personInfo = new UserInfo();
    /**
     * Read from the intent with a default of 0; only the value 2345 makes the back paths set a
     * result.
     */
    private int flag_num;
    /**
     * Counts successful deletions in this screen's lifetime and is returned as the "answer_num"
     * extra.
     */
    private int delete_num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_answered);

        // A missing extra gives user id 0, which is still sent to the server.
        uId = getIntent().getLongExtra("userId", 0);
        flag_num = getIntent().getIntExtra("flag_num", 0);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        // Created once and reused; its content view is attached each time it is shown for a
        // delete.
        dialog = new AlertDialog.Builder(this).create();
        dialog_layout = View.inflate(this,
                R.layout.dialog_renrirex_fragment_item_delete, null);
        confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
        cancle.setOnClickListener(this);

        listview = (XListView) findViewById(R.id.listview);
        answer_list = new ArrayList<PersonAnsweredQuestionInfo>();
        answerAdapter = new PersonAnsweredQuestionAdapter(this, answer_list);
        answerAdapter.setItemClickListener(this);
        listview.setAdapter(answerAdapter);
        listview.setXListViewListener(this);
        // Load-more stays off until a reply brings a full page of 10 answers.
        listview.setPullLoadEnable(false);

        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        // Shown before the first request; the handler dismisses it on either success or error.
        loading.show();
        doGetAnswered(uId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The back button here and the hardware back key in onKeyDown repeat the same
                // result logic, so a change to one must be made to both.
                if (flag_num == 2345) {
                    Intent intent = new Intent();
                    intent.putExtra("answer_num", delete_num);
                    this.setResult(9876, intent);
                }
                finish();
                break;
            case R.id.confirm:
                dialog.dismiss();
                loading.show();
                // Uses the position recorded at the delete tap; the row is removed only later,
                // when the server reply's "_c" is 1.
                doAnswerDel(answerAdapter.getListData()
                        .get(delete_select_item).getAnswerId());
                break;
            case R.id.cancle:
                dialog.dismiss();
                // Cancelling sends nothing and clears the recorded position.
                delete_select_item = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true so the default back handling does not also run, since finish() is called
     * explicitly.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 监听返回键点击事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (flag_num == 2345) {
                Intent intent = new Intent();
                intent.putExtra("answer_num", delete_num);
                this.setResult(9876, intent);
            }
            finish();// 结束当前activity
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends both the refresh and load-more indicators; called after every getAnswersByUser reply
     * and after any request error.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Resetting the cursor makes the reply branch clear the list and reload the author fields,
        // so a refresh replaces the data instead of appending to it.
        last_answered_id = 0;
        doGetAnswered(uId);
    }

    @Override
    public void onLoadMore() {
        // Keeps the cursor, so the next page starts after the last answer already loaded.
        doGetAnswered(uId);
    }

    private void doAnswerDel(long answerid) {
        RenrirexApi.deleteAnswer(answerid, handler);
    }

    private void doGetAnswered(long uid) {
        // The page size 10 matches the check in the reply branch that turns load-more off for
        // shorter pages.
        RenrirexApi.getAnswersByUser(uid, last_answered_id, 10, handler);
    }

    private void doDisagree(long qid, long aid) {
        // Sends the question and answer ids of the tapped row; the reply comes back through the
        // shared handler.
        RenrirexApi.disAgreeAnswer(0, qid, aid, handler);
    }

    private void doAgree(long qid, long aid) {
        RenrirexApi.agreeAnswer(0, qid, aid, handler);
    }

    /**
     * The meaning of index and url depends on which view was tapped: for the image cases they are
     * the image index and URL, for container index is the question id, for tv_weizhi url holds
     * PoiInfo JSON, and for link_title url is the link text.
     */
    @Override
    public void onImgItemclick(int position, int id, long index, String url,
                               ImageView ic) {
        Intent intent = new Intent();
        switch (id) {
            case R.id.question_imgs:
                intent.putExtra("image", url);
                intent.putExtra("index", index);
                intent.setClass(this, ImagePreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.delete_layout:
                // The position is held until the user confirms or cancels in the dialog.
                delete_select_item = position;
                dialog.show();
                // The window is fetched after show(), then centred and given the delete layout.
                Window wp = dialog.getWindow();
                wp.setGravity(Gravity.CENTER);// 可以在此设置显示的位置
                wp.setContentView(dialog_layout);
                break;
            case R.id.container:
                intent.putExtra("userId", answerAdapter.getListData()
                        .get(position).getQuestionInfo().getUserId());
                intent.putExtra("questionid", index);
                intent.setClass(this, QuestionDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.agree_img:
                agree_select_item = position;
                // Picks the request from the row's current state, for example an already agreed
                // row sends a disagree request.
                if (answerAdapter.getListData().get(agree_select_item)
                        .isAgreed()) {
                    loading.show();
                    doDisagree(answerAdapter.getListData()
                                    .get(agree_select_item).getQuestionId(),
                            answerAdapter.getListData().get(agree_select_item)
                                    .getAnswerId());
                } else {
                    loading.show();
                    doAgree(answerAdapter.getListData().get(agree_select_item)
                                    .getQuestionId(),
                            answerAdapter.getListData().get(agree_select_item)
                                    .getAnswerId());
                }
                break;
            case R.id.tv_weizhi:
                // A null url means the row has no location, so the tap does nothing.
                if (url != null) {
                    PoiInfo poiInfo = RenrirexContext.gson.fromJson(url,
                            PoiInfo.class);
                    Intent intent2 = new Intent(this, LocationActivity.class);
                    intent2.putExtra("poiInfo", poiInfo);
                    intent2.putExtra("flag", 2);
                    startActivity(intent2);
                }
                break;
            case R.id.content_imgs:
                intent.putExtra("image", url);
                intent.putExtra("index", index);
                intent.setClass(this, ImagePreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.link_title:
                // A null result from parseUri shows an "invalid link" toast instead of starting a
                // viewer.
                Uri uri = AllMatchesUtils.parseUri(url);
                if (uri != null) {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else {
                    Toast.makeText(AnsweredActivity.this, "无效的链接地址",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by every request in this activity; each if-block matches urlOrdinal against one
     * RenrirexApi.Url ordinal, and only one block can match a given reply.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        public void onSuccess(int urlOrdinal, String ret) {
            // Runs first for any reply, so the spinner closes even for request types with no
            // branch below.
            if (loading.isShowing())
                loading.dismiss();
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal()) {

                try {
                    // Only "_c" equal to 1 changes the row; for example an agree count of 4
                    // becomes 5 and the row is marked agreed. Any other code leaves the row
                    // unchanged with no message.
                    if (new JSONObject(ret).getInt("_c") == 1) {
                    answerAdapter.getListData().get(agree_select_item)
                            .setAgreed(true);
                    answerAdapter.getListData().get(agree_select_item)
                            .setAgreeCount(answerAdapter.getListData()
                                    .get(agree_select_item).getAgreeCount() + 1);
                    answerAdapter.notifyDataSetChanged();
                    agree_select_item = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                try {
                    // Mirror of the agree branch: the row is marked not agreed and its count drops
                    // by one, for example from 5 to 4.
                    if (new JSONObject(ret).getInt("_c") == 1) {
                    answerAdapter.getListData().get(agree_select_item)
                            .setAgreed(false);
                    answerAdapter.getListData().get(agree_select_item)
                            .setAgreeCount(answerAdapter.getListData()
                                    .get(agree_select_item).getAgreeCount() - 1);
                    answerAdapter.notifyDataSetChanged();
                    agree_select_item = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.deleteAnswer.ordinal()) {
                try {
                    JSONObject json = new JSONObject(ret);
                    int success = json.getInt("_c");
                    // On success the row at the stored position is removed, the deletion count
                    // rises, and a success toast appears; any other code shows a failure toast.
                    if (success == 1) {
                        answerAdapter.getListData()
                                .remove(delete_select_item);
                        answerAdapter.notifyDataSetChanged();
                        delete_select_item = 0;
                        delete_num++;
                        Toast.makeText(AnsweredActivity.this,
                                "删除成功", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(AnsweredActivity.this, "删除失败",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.getAnswersByUser.ordinal()) {
                try {
                    JSONObject json3 = new JSONObject(ret);
                    int success3 = json3.getInt("_c");
                    if (success3 == 1) {
                        JSONArray array = null;
                        // Author fields are read only with the first page (cursor 0); later pages
                        // reuse the stored personInfo.
                        if (last_answered_id == 0) {
                            personInfo.setUserId(json3.optLong("userId", 0));
                            personInfo
                                    .setPortrait(json3.optString("portrait", ""));
                            personInfo
                                    .setNickName(json3.optString("nickName", ""));
                            personInfo.setGender(json3.optInt("gender", 0));
                        }
                        if (json3.has("answers")) {
                            // The list is cleared only for a first page, and only when the reply
                            // actually contains answers.
                            if (last_answered_id == 0)
                                answerAdapter.getListData().clear();
                            array = new JSONArray(json3.getJSONArray("answers")
                                    .toString());
                            int count = array.length();
                            ArrayList<PersonAnsweredQuestionInfo> tmp_answer_list = new ArrayList<PersonAnsweredQuestionInfo>();
                            for (int i = 0; i < count; i++) {
                                PersonAnsweredQuestionInfo info = RenrirexContext.gson
                                        .fromJson(array.getJSONObject(i)
                                                .toString(),
                                                PersonAnsweredQuestionInfo.class);
                                info.setUserId(personInfo.getUserId());
                                info.setPortrait(personInfo.getPortrait());
                                info.setGender(personInfo.getGender());
                                info.setNickName(personInfo.getNickName());
                                tmp_answer_list.add(info);
                            }
                            // An empty page leaves the cursor unchanged, so a later load-more asks
                            // for the same position again.
                            if (count > 0) {
                                last_answered_id = tmp_answer_list
                                        .get(count - 1).getAnswerId();
                            }
                            answerAdapter.addItemDatas(tmp_answer_list);
                        }
                        // array stays null when the reply has no "answers" key, which also ends
                        // paging.
                        if (array == null) {
                            listview.setPullLoadEnable(false);
                        } else {
                            // A page of 0 to 9 items ends paging. For example, 7 items turn
                            // pull-load off, while 10 items leave it on for another request.
                            if (array.length() < 10) {
                                listview.setPullLoadEnable(false);
                            } else {
                                listview.setPullLoadEnable(true);
                            }
                        }
                        answerAdapter.notifyDataSetChanged();
                    } else if (success3 == 3) {
                        // An empty page ends paging too.
                        listview.setPullLoadEnable(false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Runs after a successful reply and after a JSON parse failure of this request, so
                // the list indicators never stay spinning.
                onLoad();
            }
        }

        // An error on any request dismisses the spinner and stops the list indicators before the
        // base class's error handling runs.
        public void onError(int urlOrdinal, Throwable tThrowable) {
            if (loading.isShowing())
                loading.dismiss();
            onLoad();
            super.onError(urlOrdinal, tThrowable);
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking opens here and closes in onPause, so each visible stint is recorded as one
        // page view.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

}
