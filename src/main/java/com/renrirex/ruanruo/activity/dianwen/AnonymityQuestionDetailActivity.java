/*
 * Shows one anonymous question with its answers in pages and lets the user agree with answers,
 * report the question, copy its text and open the answer screen. onCreate builds the views, the
 * report dialog and the popup, then sends the first getAnswersByQuestion request. Every network
 * reply comes back to the one shared handler, which branches on the request's Url ordinal, fills
 * the shared info field and the adapter, and refreshes the header. Pull-to-refresh and load-more
 * send the same request, using last_answerId as the paging cursor. Agree and cancel-agree requests
 * go one at a time, gated by agreeProcessing and tied to agree_position; leaving by the back
 * button or back key returns position, the received RenriRexInfo and the number of answers added
 * here.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.adapter.AnonymityQuestionAnswerAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.CommentInfo;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.info.QuestionInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click, long-click, XListView refresh and load-more, and adapter
 * image-item listener, so most view callbacks in this screen come back to the methods below; only
 * the report list uses its own anonymous item listener.
 */
public class AnonymityQuestionDetailActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener,HasImgItemClicListener,View.OnLongClickListener {
    private Context context;
    private ImageView back;
    public static final int QUESTIONDETAIL_CONTENT = 223344;
    private Intent mIntent;
    private TextView btn_send;
    // 點文列表，XListview
    private XListView listview;
    // 點文的內容listview數據源
    private List<QuestionAnswerInfo> questionAnswerDatas;
    // 點文數據適配器
    private AnonymityQuestionAnswerAdapter questionAnswerAdapter;
    private TextView content_text,distancs_and_time,name;
    // 此問題（點文）的詳細數據類
    private RenriRexInfo QuestionDetail_info;
    // 分界線LinearLayout
    private LinearLayout line = null;

    private ImageView report;
    private SimpleAdapter reportAdapter;
    private ListView report_listview;
    private AlertDialog report_dialog;
    private View report_view, header;
    /**
     * Labels for the report dialog rows. The click listener maps positions 0, 1 and 2 to reason
     * codes 1, 7 and 5, position 3 to the free-text report screen and position 4 to closing the
     * dialog, so reordering this array changes what gets reported.
     */
    private String[] report_data = new String[]{"垃圾广告", "淫秽色情", "政治敏感", "其它", "取消"};
    /**
     * Stays 0 when the launching intent has no domainId extra; it is forwarded to the Answer
     * screen only when nonzero, and it is sent with every agree and cancel-agree request.
     */
    private long domainId;
    // 用户id
    private long uId = 0;
    // 問題id
    private long questionId = 0;
    // 回答id
    private long aId = 0;

    /**
     * True while an agree or cancel-agree request is in flight; onImgItemclick ignores agree taps
     * until the handler's success or error path for those URLs sets it back to false.
     */
    private boolean agreeProcessing = false;
    // 是否第一次執行加載更多
    private boolean firstLoadMore = true;
    // 加載更多的從某添加新增回答
    private long last_answerId = 0;
    private TextView personData;
    private View no_data_layout;
    // 屏蔽此人
    private TextView shield;
    // 右上角按钮的弹出窗口
    private PopupWindow popWindow;
    // 上面窗口里面的布局
    private View popWindow_view;
    // 举报
    private TextView expose;

    /**
     * Counts the answers added on this screen through onActivityResult; it is returned to the
     * caller on leaving so the caller can adjust its own count.
     */
    private int mAnswerCount = 0;

    /**
     * Cleared by onRestoreInstanceState and set again by onActivityResult and onResume; while
     * false, the next answer result is not inserted into the list.
     */
    private boolean isRestore = true;

    /**
     * Row index supplied by the caller, or -1 when absent; it is echoed back unchanged in the
     * result intent.
     */
    private int position;

    private LinearLayout unsure_left_layout,unsure_right_layout;
    private ImageView unsure_left_layout_img;
    private TextView unsure_right_layout_tv;

    public static final int QuestionDetailRequestCode = 9;
    public static final int QuestionDetailResultCode = 10;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing beyond the default state is saved, so after recreation every field is rebuilt
        // from the intent in onCreate and the list is loaded again.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // On recreation this runs before a pending result reaches onActivityResult, so that result
        // finds the flag false and is skipped instead of being added on top of a freshly loaded
        // list.
        isRestore = false;
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        RenrirexContext.addActivity(this);
        mIntent = getIntent();
        
        if(mIntent.hasExtra("domainId")){
            this.domainId = mIntent.getLongExtra("domainId", 0);
        }

        // -1 marks that the caller passed no position.
        position = mIntent.getIntExtra("position", -1);
        // 問題id 或者 問題實體
        Bundle bundle = mIntent.getExtras();
        // answerId defaults to 0, which means no answer is pinned. uId starts as the userId extra
        // but is replaced by the question author's id once the first reply is parsed.
        questionId = bundle.getLong("questionid");
        uId = bundle.getLong("userId");
        aId = bundle.getLong("answerId", 0);
        // The caller's RenriRexInfo is not shown on screen; it is only handed back in the result
        // intent when non-null.
        QuestionDetail_info = (RenriRexInfo) bundle.getSerializable("renrirexInfo");
        context = this;
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        name = (TextView) findViewById(R.id.name);

        report = (ImageView) findViewById(R.id.report);
        report.setOnClickListener(this);

        btn_send = (TextView) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        /**
         * 舉報dialog
         */
        report_dialog = new AlertDialog.Builder(this).create();
        // report_view is the dialog body; it is placed into the dialog window only when the dialog
        // is opened from the expose entry.
        report_view = View.inflate(this, R.layout.dialog_listview, null);
        report_listview = (ListView) report_view.findViewById(R.id.listview);
        // mData is initialised when the object is constructed, so it already exists here even
        // though it is declared further down; each label becomes one map under the key item, which
        // the SimpleAdapter binds to item_report_item.
        for (int i = 0; i < report_data.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("item", report_data[i]);
            mData.add(item);
        }
        reportAdapter = new SimpleAdapter(this, mData,
                R.layout.item_report, new String[]{"item"},
                new int[]{R.id.item_report_item});
        report_listview.setAdapter(reportAdapter);
        report_listview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int itemPosition, long id) {
                        // The first three rows send the report straight away with questionId as
                        // the target and uId as the reported user; after a successful load uId
                        // holds the question author's id, otherwise it still holds the userId
                        // extra.
                        switch (itemPosition) {
                            case 0:
                                doReport(
                                        String.valueOf(questionId),
                                        uId, 1);
                                AnonymityQuestionDetailActivity.this.report_dialog
                                        .dismiss();
                                break;
                            case 1:
                                doReport(
                                        String.valueOf(questionId),
                                        uId, 7);
                                AnonymityQuestionDetailActivity.this.report_dialog
                                        .dismiss();
                                break;
                            case 2:
                                doReport(
                                        String.valueOf(questionId),
                                        uId, 5);
                                AnonymityQuestionDetailActivity.this.report_dialog
                                        .dismiss();
                                break;
                            case 3:
                                // 其他原因，需要填寫其他原因
                                Report(
                                        String.valueOf(questionId),
                                        uId);
                                AnonymityQuestionDetailActivity.this.report_dialog
                                        .dismiss();
                                break;
                            case 4:
                                AnonymityQuestionDetailActivity.this.report_dialog
                                        .dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
    /*
     * 此页面右上角按钮弹出窗口,有关注对方,查看详情和举报对方
     */
        popWindow_view = View.inflate(this,
                R.layout.popupwindow_report_question_answer_layout, null);
        // Focusable and outside-touchable together with the background drawable let a touch
        // outside the popup close it.
        popWindow = new PopupWindow(popWindow_view,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();
        popWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.touming));
        // 查看个人数据按钮
        personData = (TextView) popWindow_view
                .findViewById(R.id.info_data);
        personData.setOnClickListener(this);
        // Of the three entries wired in this popup, only expose is left visible, so the popup acts
        // as a one-entry report menu.
        personData.setVisibility(View.GONE);
        // 屏蔽此人
        shield = (TextView) popWindow_view.findViewById(R.id.shield);
        shield.setOnClickListener(this);
        shield.setVisibility(View.GONE);
        // 举报
        expose = (TextView) popWindow_view.findViewById(R.id.expose);
        expose.setOnClickListener(this);

        listview = (XListView) findViewById(R.id.listview);

        // The question header is inflated now but is added to the list only after a reply with _c
        // 1, so an error reply or an unknown question never shows an empty header.
        header = View.inflate(context,
                R.layout.item_question_detail_anonymity_question_layout, null);
        distancs_and_time = (TextView) header.findViewById(R.id.distance_and_time);
        content_text = (TextView) header.findViewById(R.id.content_text);
        // A long press on the question text copies it to the clipboard through onLongClick.
        content_text.setOnLongClickListener(this);
        line = (LinearLayout) header.findViewById(R.id.line);

        unsure_left_layout = (LinearLayout) header.findViewById(R.id.unsure_left_layout);
        unsure_left_layout_img = (ImageView) header.findViewById(R.id.unsure_left_layout_img);
        unsure_right_layout = (LinearLayout) header.findViewById(R.id.answer_count_layout);
        unsure_right_layout_tv = (TextView) header.findViewById(R.id.answer_count_layout_tv);
        unsure_left_layout.setOnClickListener(this);
        unsure_right_layout.setOnClickListener(this);

        // The no-data view lives inside the header, so it can appear only after the header has
        // been added.
        no_data_layout = header.findViewById(R.id.no_data);
        no_data_layout.setVisibility(View.GONE);
        listview.setXListViewListener(this);

        questionAnswerDatas = new ArrayList<QuestionAnswerInfo>();
        questionAnswerAdapter = new AnonymityQuestionAnswerAdapter(context,
                questionAnswerDatas, true);
        questionAnswerAdapter.setItemClickListener(this);

        listview.setAdapter(questionAnswerAdapter);

        // Load-more stays off until a reply brings a full page of ten answers.
        listview.setPullLoadEnable(false);

        // Created here because the handler dismisses it in both its success and error paths; the
        // first reply of either kind closes it.
        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // The first request passes the aId from the intent and a cursor of 0, which the handler
        // treats as a first page and clears the list before adding rows.
        RenrirexApi.getAnswersByQuestion(
                questionId,
                aId,
                last_answerId, 10, handler);
    }

    /**
     * Runs after each successful answer load. It shows the answer icon and writes the question's
     * answer count into the header, showing the divider only when the count is above 0; a null
     * info or a count of 0 writes 0 and hides the divider.
     */
    private void initInteraction() {

        unsure_left_layout_img.setImageResource(R.drawable.item_renrirex_item_answer);

        // 配置回答数
        if (info != null && info.getAnswerCount() > 0) {
            line.setVisibility(View.VISIBLE);
            unsure_right_layout_tv.setText(""
                    + info.getAnswerCount());
        } else {
            unsure_right_layout_tv.setText("" + 0);
            line.setVisibility(View.GONE);
        }
    }



    /**
     * Joins a distance text and a relative-time text with a vertical bar, giving a result shaped
     * like distance|age. CommonUtils.getDistance receives longitude first, and getCompareTime
     * receives the current time and then the creation time.
     */
    private String getDistanceAndTime(double lat, double lng, long time, long creatTime) {
        String distance_and_time;
        String distance = CommonUtils.getDistance(lng, lat);
        String compare_time = CommonUtils
                .getCompareTime(time, creatTime);
        distance_and_time = distance + "|" + compare_time;
        return distance_and_time;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {

            // Puts position, the caller's RenriRexInfo when present and mAnswerCount into the
            // launching intent itself, then returns it as the result; onKeyDown builds the same
            // result for the hardware back key.
            case R.id.back:

                mIntent.putExtra("position",position);
                if(QuestionDetail_info != null){
                    mIntent.putExtra("QuestionDetail_info",QuestionDetail_info);
                }
                mIntent.putExtra("mAnswerCount",mAnswerCount);
                setResult(RESULT_OK, mIntent);
            finish();
            break;
            // The same button both opens the popup under itself and closes it when it is already
            // showing.
            case R.id.report:
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                } else {
                    popWindow.showAsDropDown(v, 0, 0);
                }
            break;
            // Opens the answer screen for this question with request code 9 and isanonymity set;
            // its RESULT_OK reply is handled in onActivityResult.
            case R.id.unsure_left_layout:
                if(domainId!=0){
                    intent.putExtra("domainId", domainId);
                }
                intent.putExtra("questionId", questionId);
                intent.setClass(context, Answer.class);
                intent.putExtra("isanonymity",true);
                startActivityForResult(intent, QuestionDetailRequestCode);
                break;
            // Only stores position in the result; the screen stays open.
            case R.id.delete_layout:
                mIntent.putExtra("position",position);
                setResult(RESULT_OK,mIntent);
                break;
            // show() runs before the window content is replaced, because the dialog installs its
            // own layout while showing; setting report_view afterwards puts the report list at the
            // bottom of the screen in its place.
            case R.id.expose:
                popWindow.dismiss();
                if (!report_dialog.isShowing()) {
                    report_dialog.show();
                    Window wp = report_dialog.getWindow();
                    wp.setGravity(Gravity.BOTTOM);
                    wp.setContentView(report_view);
                } else {
                    report_dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    private CustomLoadingDialog loading;

    /**
     * Shared by every request on this screen. Each callback first closes the loading dialog and
     * stops the list's refresh and load-more indicators, then branches on which Url the reply
     * belongs to; replies for URLs without a branch only get that reset.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable t) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            onLoad();
            // Agree and cancel-agree are the only requests that hold state needing a reset on
            // failure; without it, one failed request would block every later agree tap.
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal()
                    || urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                agreeProcessing = false;
            }
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            onLoad();

            // _c of 1 means success; any other code, or a body that isn't valid JSON, shows the
            // failure toast.
            if (urlOrdinal == RenrirexApi.Url.report.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                }
            }

            // This branch marks the row as agreed and adds one to its count only when _c is 1.
            // agree_position is the row tapped in onImgItemclick.
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        questionAnswerAdapter.getListData().get(agree_position).setAgreed(true);
                        questionAnswerAdapter.getListData().get(agree_position).setAgreeCount(questionAnswerAdapter.getListData().get(agree_position).getAgreeCount()+1);
                        questionAnswerAdapter.notifyDataSetChanged();
                        Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT)
                                .show();
                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                agreeProcessing = false;
            }
            // Mirror of the agree branch: on _c 1 the tapped row is marked not agreed and its
            // count drops by one, for example from 5 to 4. agreeProcessing is cleared whatever the
            // outcome, including a parse error.
            if (urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        questionAnswerAdapter.getListData().get(agree_position).setAgreed(false);
                        questionAnswerAdapter.getListData().get(agree_position).setAgreeCount(questionAnswerAdapter.getListData().get(agree_position).getAgreeCount()-1);
                        questionAnswerAdapter.notifyDataSetChanged();
                        Toast.makeText(context, "取消点赞", Toast.LENGTH_SHORT)
                                .show();
                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                agreeProcessing = false;
            }

            // Only shows a toast for this reply; the answer list is not changed here.
            if (urlOrdinal == RenrirexApi.Url.publishAnswer.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "回答成功", Toast.LENGTH_SHORT)
                                .show();

                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // A _c of 1 fills the question header and appends the page of answers; codes 3, 4 and
            // 5 show a toast, and 4 and 5 also close the screen.
            if (urlOrdinal == RenrirexApi.Url.getAnswersByQuestion.ordinal()) {
                LogUtil.i("==- ret question :" + ret);
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // Copies the question fields into the shared info field. Missing numbers
                        // default to 0 and missing text to the literal four-letter text null; uId
                        // also takes the author's id, so later reports target the author.
                        if (result.has("question")) {
                            // 点文
                            JSONObject question = result.getJSONObject("question");
                            List<InvitedUserInfo> invitedUserInfos = new ArrayList<InvitedUserInfo>();
                            List<InvitedUserInfo> invitedUserBeensInfos = new ArrayList<InvitedUserInfo>();
                            info.setAnonymous(question.optBoolean(
                                    "anonymouos", false));

                            info.setPortrait(question
                                    .optString("portrait", "null"));
                            info.setNickName(question.optString("nickName",
                                    "null"));
                            info.setUserId(question.optLong("userId", 0));
                            uId = question.optLong("userId", 0);
                            info.setQuestionId(question.optLong("questionId",
                                    0));
                            info.setGender(question.optInt("gender", 0));

                            info.setLat(question.optDouble("lat", 0));
                            info.setLng(question.optDouble("lng", 0));

                            info.setCreateTime(question.optLong("createTime",
                                    0));
                            info.setContent(question.optString("content",
                                    "null"));

                            info.setAnswerCount(question.optInt("answerCount",
                                    0));
                            info.setActiveSeconds(question.optInt(
                                    "activeSeconds", 0));
                            info.setVisibility(question.optInt("visibility", 0));

                        }

                        List<QuestionAnswerInfo> answers = new ArrayList<QuestionAnswerInfo>();

                        if (result.has("answers")) {
                            JSONArray json_answers = result
                                    .getJSONArray("answers");
                            // Inside this loop the local variable info is the answer being built
                            // and hides the field of the same name, which is why the field is
                            // reached as AnonymityQuestionDetailActivity.this.info after the loop.
                            for (int i = 0; i < json_answers.length(); i++) {
                                JSONObject object = json_answers.getJSONObject(i);
                                QuestionAnswerInfo info = new QuestionAnswerInfo();
                                List<String> imgs = new ArrayList<String>();

                                info.setUserId(object.optLong("userId", 0));

                                info.setNickName(object.optString("nickName",
                                        "null"));
                                info.setPortrait(object.optString("portrait",
                                        "null"));
                                info.setGender(object.optInt("gender", 0));
                                info.setAgreeCount(object.optInt("agreeCount", 0));
                                info.setAgreed(object.optBoolean("agreed",false));

                                info.setAnswerId(object.optLong("answerId", 0));

                                info.setCommentCount(object.optInt("commentCount", 0));
                                info.setContent(object.optString("content",
                                        "null"));
                                info.setCreateTime(object.optLong("createTime", 0));
                                info.setLat(object.optDouble("lat", 0));
                                info.setLng(object.optDouble("lng", 0));
                                info.setQuestionId(object.optLong("questionId", 0));
                                info.setStatus(object.optInt("status", 0));
                                // 设置邀请者
                                if (object.has("questionInfo")) {
                                    // questionInfo is mapped with the shared Gson instance into a
                                    // single InvitedUserInfo.
                                    info.setInvitedUserInfo(RenrirexContext.gson.fromJson(object.getString("questionInfo"), InvitedUserInfo.class));
                                }
                                ArrayList<CommentInfo> commentInfos  = new ArrayList<CommentInfo>();
                                if (object
                                        .has("comments")) {
                                    // Each comment is parsed from a fresh copy of the array.
                                    // Missing text here defaults to an empty string rather than
                                    // null, and parentComment is stored as the parent comment id.
                                    JSONArray array = new JSONArray(object.getJSONArray("comments")
                                            .toString());
                                    for (int index = 0; index < array.length(); index++) {
                                        JSONObject obj = new JSONObject(array
                                                .getJSONObject(index).toString());
                                        CommentInfo ci = new CommentInfo();
                                        ci.setAnswerId(obj.optLong("answerId",
                                                0));
                                        ci.setContent(obj.optString("content",
                                                ""));
                                        ci.setGender(obj.optInt("gender", 0));

                                        ci.setParentCommentId(obj.optLong(
                                                "parentComment", 0));
                                        ci.setPortrait(obj.optString("portrait",
                                                ""));

                                        ci.setUserId(obj.optLong("userId", 0));
                                        ci.setNickName(obj.optString(
                                                "nickName", ""));
                                        ci.setCommentedNickName(obj
                                                .optString("commentedNickName"));
                                        ci.setCommentedGender(obj.optInt(
                                                "commentedGender", 0));
                                        ci.setCommentedUserId(obj.optLong(
                                                "commentedUserId", 0));
                                        ci.setCommentId(obj.optLong("commentId",
                                                0));
                                        commentInfos.add(ci);
                                    }
                                    info.setComments(commentInfos);
                                } else {
                                    info.setComments(commentInfos);
                                }
                                answers.add(info);
                            }
                            AnonymityQuestionDetailActivity.this.info.setAnswerQuestionInfos(answers);

                        }
                        // 没有回答集合
                        else {
                            AnonymityQuestionDetailActivity.this.info.setAnswerQuestionInfos(answers);
                        }

                        name.setText("匿名详情");
                        // Here info refers to the field again, since the loop's local variable is
                        // out of scope; the age is measured from now back to the question's
                        // creation time.
                        distancs_and_time.setText(getDistanceAndTime(info.getLat(),info.getLng(), System.currentTimeMillis(), info.getCreateTime()));
                        // Web URLs and phone numbers in the question text become links once the
                        // text is set.
                        content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                        content_text.setText(FaceConversionUtil.getInstace().getExpressionString(context,info.getContent()));

                        // The style covers the whole text from 0 to its length, so linked parts
                        // are drawn in the same #323232 colour as the rest and without underline.
                        if(content_text.getText() instanceof Spannable) {
                            Spannable s = (Spannable) content_text.getText();
                            s.setSpan(textStyle,0,s.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // 头部尚未添加时才添加
                        if(listview.getHeaderViewsCount()<=1){
                            listview.addHeaderView(header);
                        }


                        // A cursor of 0 means this reply is a first page, from the initial load or
                        // from pull-to-refresh, so the old rows are cleared; load-more replies
                        // keep them and append.
                        if(last_answerId==0){
                            questionAnswerAdapter.clearListData();
                        }

                        // Ten is the page size requested. A full page, for example ten answers
                        // whose last has answerId 57, turns load-more on and stores 57 as the next
                        // cursor; fewer than ten, or none, turns load-more off and leaves the
                        // cursor unchanged.
                        if(answers.size()==0){
                            listview.setPullLoadEnable(false);
                            if(firstLoadMore){
                                firstLoadMore=false;
                            }
                        }else if(answers.size()>0 && answers.size()<10){
                            listview.setPullLoadEnable(false);
                        }else{
                            listview.setPullLoadEnable(true);
                            last_answerId = answers.get(answers.size() - 1)
                                    .getAnswerId();
                        }

                        questionAnswerAdapter.addItemDatas(answers);


                        if(aId>0){
                            questionAnswerAdapter.setTopDate(aId);
                            // 防止非第一次执行setTopData
                            aId = 0;
                        }
                        questionAnswerAdapter.notifyDataSetChanged();

                        // Updates the header's answer count and divider from the info just filled.
                        initInteraction();
                    } else if (result.getInt("_c") == 3) {
                        Toast.makeText(context, "此问题没有回答", Toast.LENGTH_SHORT)
                                .show();
                    } else if (result.getInt("_c") == 4) {
                        Toast.makeText(context, "问题不存在", Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }else if (result.getInt("_c") == 5) {
                        Toast.makeText(context, "问题已删除", Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                    // Runs for every parsable reply, whatever its code, so the no-data view
                    // follows the adapter's current row count.
                    if(questionAnswerAdapter.getListData().size()==0){
                        no_data_layout.setVisibility(View.VISIBLE);
                    }else{
                        no_data_layout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Row index of the last agree tap. The agree and cancel-agree branches read it when the reply
     * arrives and use it to index the adapter's list as it is at that moment.
     */
    private int agree_position = 0;
    /*
     * stop xlistview refresh and load more
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    /**
     * Resets the cursor and sends answer id 0 instead of aId, so the reply replaces the whole list
     * and no answer is pinned.
     */
    @Override
    public void onRefresh() {
        last_answerId = 0;
        RenrirexApi.getAnswersByQuestion(
                questionId,
                0,
                last_answerId, 10, handler);
    }

    /**
     * Sends the cursor left by the last full page; load-more is only enabled after such a page, so
     * this never starts from an unset position in normal use.
     */
    @Override
    public void onLoadMore() {
        RenrirexApi.getAnswersByQuestion(
                questionId,
                0,
                last_answerId, 10, handler);
    }

    /*
     * 屏蔽此人
     */
    public void doShield(long uid) {
        RenrirexApi.shield(uid, handler);
    }

    // 舉報
    public void doReport(String tid, long uid, int reason){
        RenrirexApi.report(
                tid,
                uid,
                2, reason, null, handler);
    }
    /*
     * 举报
     */
    public void Report(String tid, long uid) {
        Intent intent = new Intent();
        intent.putExtra("targetId", tid);
        intent.putExtra("targetUserId", uid);
        intent.putExtra("type", 2);
        intent.setClass(context, ReportActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the question id, the answer id and the domainId, which is 0 when the intent had none;
     * the reply is handled by the agree branch of the handler.
     */
    public void doAgree(long questonid, long answerid) {
        RenrirexApi.agreeAnswer(this.domainId,
                questonid, answerid, handler);
    }

    public void doDisAgree(long questonid, long answerid) {
        RenrirexApi.disAgreeAnswer(this.domainId,
                questonid, answerid, handler);
    }

    // 刪除點文
    public void doDelete(long qid){
        RenrirexApi.deleteQuestion(qid, handler);
    }

    public void doAnswerDel(long answerid) {
        RenrirexApi.deleteAnswer(answerid, handler);
    }

    /**
     * Holds the question parsed from the last successful reply, including its answer list; it can
     * also be replaced wholesale by the result for request code 123.
     */
    QuestionInfo info = new QuestionInfo();

    /**
     * index is passed on as the answer id, and position is the row in the adapter's list.
     */
    @Override
    public void onImgItemclick(int position, int view_id, long index, String url, ImageView ic) {
        switch (view_id) {
            // 点赞
            case R.id.agree_img:
                // Taps that arrive while a request is still running are dropped, so the count
                // can't be changed twice before a reply comes back.
                if (!agreeProcessing) {
                    agreeProcessing = true;
                    agree_position = position;
                    QuestionAnswerInfo info = questionAnswerAdapter.getListData().get(position);
                    if (info.isAgreed()) {
                        doDisAgree(questionId, index);
                    } else {
                        doAgree(questionId, index);
                    }
                }
                break;
        }
    }

    /**
     * 这个是返回键，系统事件
     * 
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Builds the same result as the back button; the key is then passed to the default
        // handling, which closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mIntent.putExtra("position",position);
            if(QuestionDetail_info != null){
                mIntent.putExtra("QuestionDetail_info",QuestionDetail_info);
            }
            mIntent.putExtra("mAnswerCount",mAnswerCount);
            setResult(RESULT_OK, mIntent);
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the answer screen's reply. The new answer is put at the top of the list and the
        // header count is raised by one, unless the screen was just being restored, in which case
        // the flag is only set back.
        if (resultCode == RESULT_OK&&requestCode == QuestionDetailRequestCode) {
            if(isRestore){
                // Author fields come from the signed-in user's profile, while id, content, time
                // and location come from the JSON in the answer extra; counts start at 0 and the
                // row starts not agreed.
                QuestionAnswerInfo info = new QuestionAnswerInfo();
                try {
                    JSONObject obj = new JSONObject(data.getStringExtra("answer"));
                    info.setUserId(RenrirexContext.getPersonInfo().getUserId());
                    info.setNickName(RenrirexContext.getPersonInfo().getNickName());
                    info.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
                    info.setGender(RenrirexContext.getPersonInfo().getGender());
                    info.setAgreeCount(0);
                    info.setAgreed(false);
                    info.setAnswerId(obj.optLong("answerId", 0));
                    info.setCommentCount(0);
                    info.setContent(FaceConversionUtil.getInstace().getExpressionString(context,obj.optString("content"," ")).toString());
                    info.setCreateTime(obj.optLong("createTime", 0));
                    info.setLat(obj.optDouble("lat", 0));
                    info.setLng(obj.optDouble("lng", 0));
                    info.setQuestionId(obj.optLong("questionId", 0));

                    // Inserted at index 0 so the user's own answer appears first, and counted in
                    // mAnswerCount for the result intent.
                    questionAnswerAdapter.getListData().add(0,info);
                    mAnswerCount++;

                    questionAnswerAdapter.notifyDataSetChanged();
                    int answer = questionAnswerAdapter.getListData().size();
                    if(answer==0){
                        no_data_layout.setVisibility(View.VISIBLE);
                    }else{
                        no_data_layout.setVisibility(View.GONE);
                    }
                    if(line.getVisibility()==View.GONE){
                        line.setVisibility(View.VISIBLE);
                    }

                    // Reads the count back from the header text that initInteraction wrote, so a
                    // shown 3 becomes 4.
                    int answers = Integer.parseInt(unsure_right_layout_tv.getText().toString().trim());

                    unsure_right_layout_tv.setText(""+(answers+1));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                isRestore = true;
            }
        }
        // Replaces the shared question and the adapter rows with the QuestionInfo in the result; a
        // null info leaves both as they were.
        if(requestCode == 123 && resultCode == 321){//更新详情
            info = (QuestionInfo) data.getSerializableExtra("info");
            if(info != null) {
                questionAnswerAdapter.setListData(info.getAnswerQuestionInfos());
                questionAnswerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        // The page start and resume calls pair with the page end and pause calls in onPause, so
        // the analytics library records time on this screen under the class name.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }
    /**
     * Forces the given text colour and removes underlines from the question text; it is applied
     * over the whole text after each successful load.
     */
    private CharacterStyle textStyle = new CharacterStyle() {

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#323232"));
            tp.setUnderlineText(false);
        }

    };

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()){
            case R.id.content_text:
                String content = content_text.getText().toString();
                if(content != null) {

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // dianwen is only the clip's label; the copied content is the text itself.
                    ClipData clip = ClipData.newPlainText("dianwen", content);
                    clipboard.setPrimaryClip(clip);

                    Toast tst = Toast.makeText(context, "已复制到粘贴板", Toast.LENGTH_SHORT);
                    tst.setGravity(Gravity.TOP, 0, 50);
                    tst.show();
                }
                break;
            default:
                break;
        }
        return false;
    }
}
