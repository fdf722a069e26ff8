/*
 * Shows one question with its answers and their comments, and lets the user like or delete the
 * question, agree with answers, reply to answers or comments, delete their own answers and
 * comments, and report or block the author. onCreate reads the launch extras, builds the dialogs,
 * the popup and the list header, shows a loading dialog and asks for the first page of answers.
 * Every server call reports to the single `handler`, which branches on the request's ordinal and
 * updates `info`, the adapter and the header views. Adapter taps arrive in onImgItemclick, which
 * stores the target answer, comment and list position in fields that the later response reads.
 * Leaving through the back button or the back key returns the position, the answer-count change
 * and the updated summary object to the caller.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.QuestionReplyExtendsActivity;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.ForImagesAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.QuestionAnswerAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.CommentInfo;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.info.QuestionInfo;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.EmojiFaceUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.MyGridView;
import com.renrirex.ruanruo.widget.XListView;
import com.renrirex.ruanruo.widget.XListView.IXListViewListener;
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
 * The activity is its own listener for view clicks, XListView refresh and load-more, adapter item
 * taps and long clicks. Every button and popup item registered with `this` ends up in the single
 * onClick switch, which chooses what to do by view id.
 */
public class NewAndHotQuestionDetailActivity extends Activity implements
        OnClickListener, IXListViewListener, HasImgItemClicListener,OnLongClickListener{

    private XListView listview;
    private Context context;
    /**
     * Row index in the caller's list, read from the "position" extra, or -1 when absent. It is
     * echoed back in every result so the caller can update that row. Parameters named `position`
     * in onItemClick and onImgItemclick shadow this field inside those methods.
     */
    private int position;
    private ImageLoader imageloader;
    private ImageView back, head, report, genders;
    private TextView distancs_and_time, names, name, content_text;
    private LinearLayout content_imgs;
    private TextView shield_cancle, shield_confirm, personData, shield, expose;
    private AlertDialog dialog_shield;
    private View dialog_shield_view;
    private AlertDialog dialog_question_delete;
    private View dialog_question_delete_view;
    private TextView question_delete_cancle, question_delete_confirm;
    private PopupWindow popWindow;
    private View popWindow_view;
    private LinearLayout unsure_left_layout;
    private LinearLayout unsure_right_layout;
    private ImageView unsure_left_layout_img;
    private TextView unsure_left_layout_tv;
    private ImageView unsure_right_layout_img;
    private TextView unsure_right_layout_tv;
    /**
     * Author of the question. It starts from the "userId" extra and is overwritten by the
     * question's userId on each successful load. Comparing it with the logged-in user decides
     * whether the report icon is hidden and whether the right header button offers delete or like.
     */
    private long uId = 0;
    private long questionId = 0;
    private View header;
    /**
     * Answer to pin at the top, from the "answerId" extra, with 0 meaning none. It is sent with
     * the first request only, then applied once through setTopDate and reset to 0, so refreshes
     * and later pages do not pin it again.
     */
    private long aId = 0;
    private View no_data_layout;
    private QuestionAnswerAdapter questionAnswerAdapter;
    /**
     * The list handed to the adapter at creation. Later code reads and changes the adapter's
     * current list through getListData(), which setListData can replace.
     */
    private List<QuestionAnswerInfo> questionAnswerDatas;
    /**
     * Lock that allows only one agree or disagree request at a time. It is set in onImgItemclick
     * and cleared in the agree and cancel-agree branches of both handler callbacks.
     */
    private boolean agreeProcessing = false;
    private boolean firstLoadMore = true;
    /**
     * Paging cursor for getAnswersByQuestion. 0 means first page, and the handler then clears the
     * adapter. After a full page of 10 it holds the last answer's id, which the next onLoadMore
     * sends.
     */
    private long last_answerId = 0;
    /**
     * Adapter index of the answer whose delete request is pending. The deleteAnswer success branch
     * removes the row at this index.
     */
    private int my_answerid_position = 0;
    /**
     * Adapter index of the answer whose agree or disagree request is pending. The response updates
     * the agreed flag and the count of the row at this index.
     */
    private int agree_position = 0;
    /**
     * The question as parsed from the server. The header views and the like state read it. It is
     * sent whole to QuestionReplyExtendsActivity and replaced by that screen's result.
     */
    private QuestionInfo info = new QuestionInfo();
    private TextView time_remain, tv_ans, tv_weizhi;
    private LinearLayout timing;
    /**
     * Starts as the launching intent and is reused to carry the result extras. The question-delete
     * branch replaces it with a fresh intent.
     */
    private Intent mIntent;// 回退时携带参数

    private AlertDialog report_dialog;
    private View report_view;
    private ListView report_listview;
    private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * The order matters: a row's index picks the branch in the report list's onItemClick, so row 4
     * ("取消") only closes the dialog.
     */
    private String[] report_data = {"垃圾广告", "淫秽色情", "政治敏感", "其它", "取消"};
    private SimpleAdapter reportAdapter;
    private ForImagesAdapter mGridadapter = null;// 话题详情图片列表适配器

    /**
     * Span laid over the whole question text after each load. It draws the text in #323232 with no
     * underline.
     */
    private CharacterStyle textStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#323232"));
            tp.setUnderlineText(false);
        }
    };
    /**
     * 聊天相关
     */
    private long answerId;
    /**
     * User being replied to. 0 means the reply goes to the answer itself. It is parsed from the
     * tapped comment's url string in onImgItemclick.
     */
    private long commentedUserId = 0;
    private long deleteCommentId = 0;// 要删除的评论id

    /**
     * Main-thread handler used to delay UI steps by 100 ms, so the soft keyboard and the face
     * panel change state one after the other.
     */
    private Handler mHandler = new Handler();
    private RelativeLayout rl_questionReply;
    private EmojiFaceUtil emojiFaceUtil;
    private RelativeLayout phiz_container;
    private ViewPager vp_phiz;
    private LinearLayout layout_point;
    private EditText chat_text;
    private TextView btn_send;
    private ImageView btn_phiz;
    private LinearLayout ll_huifu;

    /**
     * A new confirm dialog is built each time isDeleteDialog runs, and these fields are reassigned
     * every time.
     */
    private AlertDialog thisFinishDialog = null;
    private TextView thisFinishCannle = null;
    private TextView thisFinishOk = null;
    /**
     * Shown for the first load and before an answer delete. Both handler callbacks dismiss it when
     * it is showing.
     */
    private CustomLoadingDialog loading;
    /**
     * The caller's summary object from the "renrirexInfo" extra, possibly null. Adding or deleting
     * an answer here updates its top-answer list, and it goes back to the caller on exit.
     */
    private RenriRexInfo QuestionDetail_info;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Cleared when the activity is being restored, so the next answer result reaching
        // onActivityResult is skipped instead of added. onActivityResult then sets the flag again.
        isRestore = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        RenrirexContext.addActivity(this);
        mIntent = getIntent();
        // domainId is read only when the extra is present and stays 0 otherwise. It is forwarded
        // to the Answer screen only when nonzero, but always to agree, disagree and reply calls.
        if (mIntent.hasExtra("domainId")) {
            domainId = mIntent.getLongExtra("domainId", 0);
        }

        position = mIntent.getIntExtra("position", -1);
        Bundle bundle = mIntent.getExtras();
        // getLong returns 0 for a missing key, so questionId, uId and aId default to 0 when the
        // caller leaves them out.
        questionId = bundle.getLong("questionid");
        uId = bundle.getLong("userId");
        aId = bundle.getLong("answerId", 0);
        QuestionDetail_info=(RenriRexInfo) bundle.getSerializable("renrirexInfo");

        context = this;
        imageloader = ImageLoader.getInstance();

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        name = (TextView) findViewById(R.id.name);

        report = (ImageView) findViewById(R.id.report);
        report.setOnClickListener(this);

        rl_questionReply = (RelativeLayout) findViewById(R.id.rl_questionReply);
        tv_ans = (TextView) findViewById(R.id.tv_ans);
        ll_huifu = (LinearLayout) findViewById(R.id.ll_huifu);
        chat_text = (EditText) findViewById(R.id.chat_text);
        // Replies are capped at 60 characters, the same limit that the reply hints in
        // onImgItemclick state.
        chat_text.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(60)
        });
        btn_phiz = (ImageView) findViewById(R.id.btn_phiz);
        btn_phiz.setOnClickListener(this);

        btn_send = (TextView) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        phiz_container = (RelativeLayout) findViewById(R.id.phiz_container);
        vp_phiz = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.phiz_pointer);
        // The face helper gets the panel container, its pager, the page-dot layout and the reply
        // box. initPhiz runs once here, before btn_phiz can toggle the panel.
        emojiFaceUtil = new EmojiFaceUtil(phiz_container, vp_phiz, layout_point, this, chat_text);
        emojiFaceUtil.initPhiz();

        // 初始化举报对话框
        report_dialog = new AlertDialog.Builder(this).create();
        report_view = View.inflate(this, R.layout.dialog_listview, null);
        report_listview = (ListView) report_view.findViewById(R.id.listview);
        // One map per label under the key "item". SimpleAdapter maps that key to item_report_item.
        for (int i = 0; i < report_data.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("item", report_data[i]);
            mData.add(item);
        }
        reportAdapter = new SimpleAdapter(this, mData, R.layout.item_report,
                new String[]{"item"}, new int[]{R.id.item_report_item});
        report_listview.setAdapter(reportAdapter);
        report_listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // Rows 0 to 2 send a report directly with reason numbers 1, 7 and 5. Row 3 opens
                // ReportActivity for the same question and author instead. Row 4 only closes the
                // dialog. Each branch dismisses the dialog.
                switch (position) {
                    case 0:
                        doReport(String.valueOf(questionId), uId, 1);
                        report_dialog.dismiss();
                        break;
                    case 1:
                        doReport(String.valueOf(questionId), uId, 7);
                        report_dialog.dismiss();
                        break;
                    case 2:
                        doReport(String.valueOf(questionId), uId, 5);
                        report_dialog.dismiss();
                        break;
                    case 3:
                        Report(String.valueOf(questionId), uId);
                        report_dialog.dismiss();
                        break;
                    case 4:
                        report_dialog.dismiss();
                        break;
                }
            }

        });

        // 初始化删除对话框
        dialog_question_delete = new AlertDialog.Builder(this).create();
        dialog_question_delete_view = View.inflate(this,
                R.layout.dialog_question_detail_delete, null);
        question_delete_cancle = (TextView) dialog_question_delete_view
                .findViewById(R.id.question_delete_cancle);
        question_delete_cancle.setOnClickListener(this);
        question_delete_confirm = (TextView) dialog_question_delete_view
                .findViewById(R.id.question_delete_confirm);
        question_delete_confirm.setOnClickListener(this);

        dialog_shield = new AlertDialog.Builder(this).create();
        dialog_shield_view = View.inflate(this, R.layout.dialog_shield, null);
        shield_cancle = (TextView) dialog_shield_view
                .findViewById(R.id.shield_cancle);
        shield_cancle.setOnClickListener(this);

        shield_confirm = (TextView) dialog_shield_view
                .findViewById(R.id.shield_confirm);
        shield_confirm.setOnClickListener(this);

        // 初始化弹出窗
        popWindow_view = View
                .inflate(
                        this,
                        R.layout.popupwindow_report_question_answer_layout,
                        null);
        // Focusable plus outside-touchable plus a background drawable lets a tap outside the popup
        // or the back key dismiss it. The report icon toggles it in onClick.
        popWindow = new PopupWindow(popWindow_view, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);

        popWindow.update();
        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.touming));

        // These three popup items (author profile, block, report) all go to onClick, and each
        // branch dismisses the popup.
        personData = (TextView) popWindow_view.findViewById(R.id.info_data);
        personData.setOnClickListener(this);
        shield = (TextView) popWindow_view.findViewById(R.id.shield);
        shield.setOnClickListener(this);
        expose = (TextView) popWindow_view.findViewById(R.id.expose);
        expose.setOnClickListener(this);

        listview = (XListView) findViewById(R.id.listview);
        // The question header is inflated on its own and attached to the list only after a
        // successful load, in the getAnswersByQuestion branch.
        header = View.inflate(context, R.layout.item_newandhotquestion_detail_layout, null);
        head = (ImageView) header.findViewById(R.id.head);
        head.setOnClickListener(this);

        names = (TextView) header.findViewById(R.id.names);

        genders = (ImageView) header.findViewById(R.id.genders);

        distancs_and_time = (TextView) header.findViewById(R.id.distance_and_time);
        content_text = (TextView) header.findViewById(R.id.content_text);
        content_text.setOnLongClickListener(this);
        content_imgs = (LinearLayout) header.findViewById(R.id.content_imgs);
        timing = (LinearLayout) header.findViewById(R.id.timing);

        time_remain = (TextView) header.findViewById(R.id.time_remain);

        unsure_left_layout = (LinearLayout) header.findViewById(R.id.unsure_left_layout);
        unsure_left_layout_img = (ImageView) header.findViewById(R.id.unsure_left_layout_img);
        unsure_left_layout_tv = (TextView) header.findViewById(R.id.unsure_left_layout_tv);

        unsure_right_layout = (LinearLayout) header.findViewById(R.id.unsure_right_layout);
        unsure_right_layout_img = (ImageView) header.findViewById(R.id.unsure_right_layout_img);
        unsure_right_layout_tv = (TextView) header.findViewById(R.id.unsure_right_layout_tv);

        unsure_left_layout.setOnClickListener(this);
        unsure_right_layout.setOnClickListener(this);

        tv_weizhi = (TextView) header.findViewById(R.id.tv_weizhi);
        tv_weizhi.setOnClickListener(this);
        tv_weizhi.setVisibility(View.GONE);

        // The empty-state view lives inside the header, so it shows only once the header is
        // attached. Its visibility is decided after each answer load and after a new answer is
        // added.
        no_data_layout = header.findViewById(R.id.no_data);
        no_data_layout.setVisibility(View.GONE);
        listview.setXListViewListener(this);
        questionAnswerDatas = new ArrayList<QuestionAnswerInfo>();
        questionAnswerAdapter = new QuestionAnswerAdapter(context, questionAnswerDatas, true);
        questionAnswerAdapter.setItemClickListener(this);
        listview.setAdapter(questionAnswerAdapter);

        // Load-more stays off until a response brings a full page of 10 answers.
        listview.setPullLoadEnable(false);
        // Any touch on the list closes the keyboard, the face panel and the reply bar. Returning
        // false leaves the touch to the list, so scrolling still works.
        listview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideorShowSoftInput(false);
                phiz_container.setVisibility(View.GONE);
                ll_huifu.setVisibility(View.GONE);
                rl_questionReply.setVisibility(View.GONE);
                return false;
            }

        });
        // The dialog cannot be dismissed by touching outside it, so it stays up until the first
        // response or error dismisses it.
        loading = new CustomLoadingDialog(NewAndHotQuestionDetailActivity.this);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // First page: 10 answers, starting cursor 0, with aId asking the server to include the
        // pinned answer.
        RenrirexApi.getAnswersByQuestion(questionId, aId, last_answerId, 10, handler);
    }

    private Toast superToast = null;

    /**
     * One Toast is reused: if one exists, its text is replaced, so quick repeated messages update
     * a single toast. It uses the application context and is centred.
     */
    private void superToast(String content) {
        if (superToast == null) {
            superToast = Toast.makeText(
                    RenrirexContext.appContext,
                    content,
                    Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }

    /**
     * For the user's own question the report icon is made invisible, so its space stays in the
     * layout.
     */
    private void setUnDefineView(long uId) {
        if (uId == RenrirexContext.getPersonInfo().getUserId()) {
            report.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A new grid adapter is built from the current info.getPics() each time the multi-picture
     * layout is drawn. Picture taps come back to this activity's onImgItemclick.
     */
    private void forImages() {
        mGridadapter = new ForImagesAdapter(context, 0);
        mGridadapter.setData(info.getPics());
        mGridadapter.setItemClickListener(this);
    }

    /**
     * Sets the two header buttons. The left one is always "评论". For the user's own question the
     * right one becomes "删除" (delete). Otherwise it shows the liked or unliked icon and the like
     * count, or "赞" at zero. The label written here is what onClick tests to choose between like
     * and delete.
     */
    private void initInteraction(boolean isSameAsk, int sameCount) {
        if (uId == RenrirexContext.getPersonInfo().getUserId()) {
            unsure_left_layout_img.setImageResource(R.drawable.item_renrirex_item_answer);
            unsure_left_layout_tv.setText("评论");
            unsure_right_layout_img.setImageResource(R.drawable.item_renrirex_item_delete);
            unsure_right_layout_tv.setText("删除");
        } else {
            unsure_left_layout_img.setImageResource(R.drawable.item_renrirex_item_answer);
            unsure_left_layout_tv.setText("评论");
            if (isSameAsk) {
                unsure_right_layout_img.setImageResource(R.drawable.ic_same_ask);
            } else {
                unsure_right_layout_img.setImageResource(R.drawable.ic_unsame_ask);
            }
            if (sameCount > 0) {
                unsure_right_layout_tv.setText(sameCount + "");
            } else {
                unsure_right_layout_tv.setText("赞");
            }
        }
    }

    /**
     * Joins a distance and a relative time with "|". getDistance receives lng before lat, and
     * getCompareTime compares `now` with `time`.
     */
    private String getDistanceAndTime(double lat, double lng, long now,
                                      long time) {
        String result = CommonUtils.getDistance(lng, lat) + "|" + CommonUtils.getCompareTime(now, time);
        return result;
    }

    @Override
    public void onClick(View view) {
        // `intent` is filled only by the branches that start another screen.
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            // Builds the result on mIntent: position, the summary object if any, the new like
            // state only when a like succeeded here, and mAnswerCount as the net number of answers
            // added minus deleted.
            case R.id.back:
                mIntent.putExtra("position", position);
                if (QuestionDetail_info != null) {
                    mIntent.putExtra("QuestionDetail_info", QuestionDetail_info);
                }
                if (isSetSame) {
                    if (info != null) {
                        mIntent.putExtra("isSetSame", info.isSameAsk());
                    }
                }
                mIntent.putExtra("mAnswerCount", mAnswerCount);
                setResult(RESULT_OK, mIntent);
                finish();
                break;
            case R.id.report:
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                } else {
                    popWindow.showAsDropDown(view, 0, 0);
                }
                break;
            // An empty reply only shows a toast. Otherwise the keyboard and reply bar are closed
            // first, and 100 ms later the reply is sent with answerId and commentedUserId from the
            // last tap, plus the current location. `chat` is captured before the box is cleared.
            case R.id.btn_send:
                final String chat = chat_text.getText().toString().trim();
                if ("".equals(chat) ||chat==null) {
                    Toast.makeText(this, "请输入要回复的内容", Toast.LENGTH_SHORT).show();
                }else {
                    hideorShowSoftInput(false);
                    rl_questionReply.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RenrirexApi.ReplyAnswers(domainId, answerId, commentedUserId, chat, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, handler);
                            ll_huifu.setVisibility(View.GONE);
                            phiz_container.setVisibility(View.GONE);
                            chat_text.setText("");
                        }
                    }, 100);
                }
                break;
            // Swaps the face panel and the keyboard with a 100 ms gap. hideorShowSoftInput(true)
            // opens the keyboard only while the reply bar is visible.
            case R.id.btn_phiz:
                if (phiz_container.getVisibility() == View.VISIBLE) {
                    phiz_container.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideorShowSoftInput(true);
                        }
                    }, 100);
                } else {
                    hideorShowSoftInput(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            phiz_container.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
                break;
            // The user's own avatar opens the edit-profile screen, and anyone else's opens their
            // profile.
            case R.id.head:
                if (uId == RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", uId);
                    intent.setClass(context, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", uId);
                    intent.setClass(context, PersonInfoActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.question_delete_cancle:
                dialog_question_delete.dismiss();
                break;
            // The dialog closes before the request. The deleteQuestion branch of the handler
            // finishes the screen on success.
            case R.id.question_delete_confirm:
                dialog_question_delete.dismiss();
                doDelete(questionId);
                break;
            case R.id.shield_cancle:
                dialog_shield.dismiss();
                break;
            case R.id.shield_confirm:
                doShield(uId);
                dialog_shield.dismiss();
                break;
            // Opens the Answer screen with request code 9. A posted answer comes back through
            // onActivityResult and is added to the top of the list.
            case R.id.unsure_left_layout:
                if (domainId != 0) {
                    intent.putExtra("domainId", domainId);
                }
                intent.putExtra("questionId", questionId);
                intent.setClass(context, Answer.class);
                startActivityForResult(intent, QuestionDetailRequestCode);

                break;
            // Opens the map screen with the PoiInfo object and flag 2. Nothing happens when the
            // question has no poi.
            case R.id.tv_weizhi:
                if (info != null) {
                    if (info.getPoi() != null) {
                        intent.setClass(this, LocationActivity.class);
                        intent.putExtra("poiInfo", info.getPoi());
                        intent.putExtra("flag", 2);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.unsure_right_layout:
                // The action is chosen by the label text: any label but "删除" means like, so "删除"
                // here must stay identical to the string set in initInteraction. Before
                // the request the label shows info.getSameAskCount() + 1. If the request fails, it
                // falls back to the stored count.
                if (!unsure_right_layout_tv.getText().toString().equals("删除")) {
                    if (info != null) {
                        if (!info.isSameAsk() && !isSameAskProcessing) {
                            isSameAskProcessing = true;
                            unsure_right_layout_img.setImageResource(R.drawable.ic_same_ask);
                            unsure_right_layout_tv.setText((info.getSameAskCount() + 1) + "");
                            setSameAsk(questionId);
                        }
                    }
                } else if (unsure_right_layout_tv.getText().toString().equals("删除")) {
                    // The same button shows or hides the delete-confirm dialog. Confirm and cancel
                    // are handled in their own branches above.
                    if (!dialog_question_delete.isShowing()) {
                        dialog_question_delete.show();
                        Window wp = dialog_question_delete.getWindow();
                        wp.setGravity(Gravity.CENTER);
                        wp.setContentView(dialog_question_delete_view);
                    } else {
                        dialog_question_delete.dismiss();
                    }
                }
                break;
            // 以下3个按钮是弹出窗口上的按钮
            case R.id.info_data:
                intent.putExtra("userid", uId);
                intent.setClass(this, PersonInfoActivity.class);
                startActivity(intent);
                popWindow.dismiss();
                break;
            // Shows the block confirmation centred, or closes it if already open. The popup is
            // closed either way.
            case R.id.shield:
                if (!dialog_shield.isShowing()) {
                    dialog_shield.show();
                    Window wp = dialog_shield.getWindow();
                    wp.setGravity(Gravity.CENTER);
                    wp.setContentView(dialog_shield_view);
                } else {
                    dialog_shield.dismiss();
                }
                popWindow.dismiss();
                break;
            // The popup closes first, then the report list opens at the bottom of the screen.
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

        }
    }

    /**
     * Stops both pull indicators. Both handler callbacks call it after every response of any kind,
     * including like, delete and reply responses.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    private boolean isRestore = true;
    /**
     * Blocks repeated like taps until setSameAsk succeeds or fails.
     */
    private boolean isSameAskProcessing = false;

    private void setSameAsk(long questionId2) {
        RenrirexApi.setSameAsk(questionId2, handler);
    }

    /**
     * Resetting the cursor makes the handler clear the list before adding the new page. aId is
     * sent as 0, so a refresh does not ask for the pinned answer again.
     */
    public void onRefresh() {
        last_answerId = 0;
        RenrirexApi.getAnswersByQuestion(questionId, 0, last_answerId, 10, handler);
    }

    /**
     * Asks for the page after the cursor that the last full page left in last_answerId.
     */
    public void onLoadMore() {
        RenrirexApi.getAnswersByQuestion(questionId, 0, last_answerId, 10, handler);
    }

    /**
     * Single callback for every request made here. Each branch checks which request answered by
     * its ordinal in RenrirexApi.Url, and treats "_c" equal to 1 as success.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable e) {
            if(loading.isShowing()){
                loading.dismiss();
            }
            // A failed like undoes the label set before the request. For example, with a stored
            // count of 3 the label showed 4 and goes back to 3. With a stored count of 0 it goes
            // back to "赞".
            if (urlOrdinal == RenrirexApi.Url.setSameAsk.ordinal()) {
                unsure_right_layout_img.setImageResource(R.drawable.ic_unsame_ask);
                if (info.getSameAskCount() > 0) {
                    unsure_right_layout_tv.setText(info.getSameAskCount() + "");
                } else {
                    unsure_right_layout_tv.setText("赞");
                }
                isSameAskProcessing = false;
                superToast("请检查网络后重试...");
            }

            // A failed agree or disagree only releases the lock. The row's state was never changed
            // before the response.
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal() || urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                agreeProcessing = false;
            }

            // Errors other than setSameAsk show no message; all of them stop the list indicators.
            onLoad();
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if(loading.isShowing()){
                loading.dismiss();
            }
            // The stored count rises only after the server confirms, which makes it match the 4
            // already on the label. isSetSame makes the exit result include the new like state.
            if (urlOrdinal == RenrirexApi.Url.setSameAsk.ordinal()) {
                isSameAskProcessing = false;
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        if (info != null) {
                            isSetSame = true;
                            info.setSameAsk(true);
                            info.setSameAskCount(info.getSameAskCount() + 1);
                        }
                    } else {
                        unsure_right_layout_img.setImageResource(R.drawable.ic_unsame_ask);
                        if (info.getSameAskCount() > 0) {
                            unsure_right_layout_tv.setText(info.getSameAskCount() + "");
                        } else {
                            unsure_right_layout_tv.setText("赞");
                        }
                        superToast("请检查网络后重试...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This runs for every response type before the remaining branches.
            onLoad();
            if (urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                        // The caller gets a result only when it passed a row position. The fresh
                        // intent carries just the position and -100 in mAnswerCount. The screen
                        // closes in both cases.
                        if (position != -1) {
                            mIntent = new Intent();
                            mIntent.putExtra("position", position);
                            mIntent.putExtra("mAnswerCount", -100);
                            setResult(RESULT_OK, mIntent);
                        }
                        finish();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (urlOrdinal == RenrirexApi.Url.shield.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "拉黑成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "拉黑失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "拉黑失败", Toast.LENGTH_SHORT).show();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.report.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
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
            // On success the row recorded in agree_position is marked agreed and its count rises
            // by 1. Any other "_c" leaves the row unchanged, and the lock is released either way.
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        questionAnswerAdapter.getListData().get(agree_position).setAgreed(true);
                        questionAnswerAdapter.getListData().get(agree_position).setAgreeCount(questionAnswerAdapter.getListData().get(agree_position).getAgreeCount() + 1);

                        questionAnswerAdapter.notifyDataSetChanged();

                        Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                agreeProcessing = false;
            }
            // On success the row's count drops by 1 and it is marked not agreed. "_c" 403 shows a
            // session-expired message. The lock is released in every case.
            if (urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        questionAnswerAdapter.getListData().get(agree_position).setAgreed(false);
                        questionAnswerAdapter.getListData().get(agree_position).setAgreeCount(questionAnswerAdapter.getListData().get(agree_position).getAgreeCount() - 1);
                        questionAnswerAdapter.notifyDataSetChanged();

                        Toast.makeText(context, "取消点赞", Toast.LENGTH_SHORT).show();
                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                agreeProcessing = false;
            }
            // On success the row at my_answerid_position is removed and mAnswerCount drops by 1.
            // Any entry in the summary's top answers whose id equals answerId, set when delete was
            // tapped, is dropped too.
            if (urlOrdinal == RenrirexApi.Url.deleteAnswer.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                    questionAnswerAdapter.getListData().remove(my_answerid_position);
                    questionAnswerAdapter.notifyDataSetChanged();
                    mAnswerCount--;
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();

                    if (QuestionDetail_info != null) {
                        List<TopAnswerInfo> topAnswerInfos = QuestionDetail_info.getTopAnswers();
                        for (int i = 0; i < topAnswerInfos.size(); i++) {
                            if (answerId == topAnswerInfos.get(i).getAnswerId()) {
                                topAnswerInfos.remove(i);
                            }
                        }
                        QuestionDetail_info.setTopAnswers(topAnswerInfos);
                    }
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.publishAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "回答成功", Toast.LENGTH_SHORT).show();
                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (urlOrdinal == RenrirexApi.Url.sendReply.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // The comment the server returns is appended to its answer inside the
                        // adapter's list, matched by answerId. That list is then handed back to the adapter.
                        if (result.has("comment")) {
                            JSONObject obj = result.getJSONObject("comment");
                            // Keys missing from "comment" fall back to 0 or "". Nothing is added
                            // unless `info` is non-null.
                            CommentInfo cInfo = new CommentInfo();

                            cInfo.setAnswerId(obj.optLong("answerId", 0));

                            cInfo.setCommentedGender(obj.optInt("commentedGender", 0));

                            cInfo.setCommentedNickName(obj.optString("commentedNickName", ""));

                            cInfo.setCommentedUserId(obj.optLong("commentedUserId", 0));

                            cInfo.setContent(obj.optString("content", ""));

                            cInfo.setGender(obj.optInt("gender", 0));

                            cInfo.setNickName(obj.optString("nickName", ""));

                            cInfo.setParentCommentId(obj.optLong("parentCommentId", 0));

                            cInfo.setPortrait(obj.optString("portrait", ""));

                            cInfo.setUserId(obj.optLong("userId", 0));

                            cInfo.setCommentId(obj.optLong("commentId", 0));
                            if (info != null) {
                                List<QuestionAnswerInfo> QInfos = questionAnswerAdapter.getListData();
                                for (int i = 0; i < QInfos.size(); i++) {
                                    // The comment is appended in place to each answer with the
                                    // same id. info's answers are pointed at the same list, so
                                    // QuestionReplyExtendsActivity sees the new comment.
                                    if (QInfos.get(i).getAnswerId() == cInfo.getAnswerId()) {
                                        List<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
                                        commentInfos = QInfos.get(i).getComments();
                                        commentInfos.add(cInfo);
                                        QInfos.get(i).setComments(commentInfos);
                                        info.setAnswerQuestionInfos(QInfos);
                                    }
                                }
                                questionAnswerAdapter.setListData(QInfos);
                                questionAnswerAdapter.notifyDataSetChanged();

                                Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        Toast.makeText(context, "回复失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }

            // In the answer matching answerId, comments whose id equals deleteCommentId are
            // removed. Both ids come from the tap that opened the confirm dialog.
            if (urlOrdinal == RenrirexApi.Url.deleteComment.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        List<QuestionAnswerInfo> QInfos = questionAnswerAdapter.getListData();
                        for (int i = 0; i < QInfos.size(); i++) {
                            if (QInfos.get(i).getAnswerId() == answerId) {
                                List<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
                                commentInfos = QInfos.get(i).getComments();
                                for (int j = 0; j < commentInfos.size(); j++) {
                                    if (commentInfos.get(j).getCommentId() == deleteCommentId) {
                                        commentInfos.remove(j);
                                    }
                                }
                                QInfos.get(i).setComments(commentInfos);
                                info.setAnswerQuestionInfos(QInfos);
                            }
                        }

                        questionAnswerAdapter.setListData(QInfos);
                        questionAnswerAdapter.notifyDataSetChanged();

                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Main load. Question fields go into the shared `info` and the page's answers into a
            // new list. Then the header is filled, the page is merged into the adapter and paging
            // is set up.
            if (urlOrdinal == RenrirexApi.Url.getAnswersByQuestion.ordinal()) {
                LogUtil.i("==- ret question :" + ret);
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        if (result.has("question")) {
                            JSONObject question = result.getJSONObject("question");
                            ArrayList<String> pics = new ArrayList<>();
                            ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();
                            {
                                info.setAnonymous(question.optBoolean("anonymouos", false));

                                info.setPortrait(question.optString("portrait", "null"));

                                info.setNickName(question.optString("nickName", "null"));

                                info.setUserId(question.optLong("userId", 0));
                                // The author id from the server replaces the launch extra, so the
                                // ownership checks below use it.
                                uId = question.optLong("userId", 0);

                                info.setQuestionId(question.optLong("questionId", 0));

                                info.setGender(question.optInt("gender", 0));

                                info.setLat(question.optDouble("lat", 0));

                                info.setLng(question.optDouble("lng", 0));

                                info.setCreateTime(question.optLong("createTime", 0));

                                info.setContent(question.optString("content", "null"));

                                info.setAnswerCount(question.optInt("answerCount", 0));

                                // With no default given, a missing "sameAsk" reads as false and a
                                // missing "sameAskCount" as 0.
                                info.setSameAsk(question.optBoolean("sameAsk"));

                                info.setSameAskCount(question.optInt("sameAskCount"));

                                info.setActiveSeconds(question.optInt("activeSeconds", 0));

                                // "link" is read as a string and parsed again into its own object.
                                // A missing title, url or pics becomes "".
                                if (question.has("link")) {
                                    JSONObject jb = new JSONObject(question.optString("link", ""));
                                    LinkInfo link = new LinkInfo();

                                    link.title = (jb.optString("title", ""));
                                    link.url = (jb.optString("url", ""));
                                    link.pics = (jb.optString("pics", ""));
                                    info.setLink(link);
                                }
                                if (question.has("poi")) {
                                    JSONObject jb = new JSONObject(question.optString("poi", ""));
                                    PoiInfo poi = new PoiInfo();

                                    poi.address = (jb.optString("address", ""));

                                    poi.name = (jb.optString("name", ""));

                                    poi.lat = (jb.optDouble("lat", 0));

                                    poi.lng = (jb.optDouble("lng", 0));
                                    info.setPoi(poi);
                                }


                                info.setVisibility(question.optInt("visibility", 0));
                            }

                            // The pictures list is set in both branches, as an empty list when
                            // "pics" is absent, so the size checks further down always find a list
                            // after a question is parsed.
                            if (question.has("pics")) {
                                JSONArray array = new JSONArray(question.getJSONArray("pics").toString());
                                for (int index = 0; index < array.length(); index++) {
                                    String url = array.getString(index);
                                    pics.add(url);
                                }
                                info.setPics(pics);
                            } else {
                                info.setPics(pics);
                            }

                            if (question.has("invitedUsers")) {
                                JSONArray array = new JSONArray(question.getJSONArray("invitedUsers").toString());
                                for (int index = 0; index < array.length(); index++) {
                                    JSONObject obj = new JSONObject(array.getJSONObject(index).toString());
                                    InvitedUserInfo user = new InvitedUserInfo();
                                    {
                                        user.setGender(obj.optInt("gender", 0));
                                        user.setNickName(obj.optString("nickName", "renrirex"));
                                        user.setPortrait(obj.optString("portrait", ""));
                                        user.setUserId(obj.optLong("userId", 0));
                                    }
                                    users.add(user);
                                }
                                info.setInvitedUsers(users);
                            } else {
                                info.setInvitedUsers(users);
                            }
                        }

                        List<QuestionAnswerInfo> answers = new ArrayList<QuestionAnswerInfo>();
                        if (result.has("answers")) {
                            JSONArray json_answers = result.getJSONArray("answers");
                            for (int i = 0; i < json_answers.length(); i++) {
                                JSONObject object = json_answers.getJSONObject(i);
                                // This `info` is the answer being built and hides the `info` field
                                // until the loop body ends. The setAnswerQuestionInfos calls after
                                // the loop act on the question field.
                                QuestionAnswerInfo info = new QuestionAnswerInfo();
                                ArrayList<String> pics = new ArrayList<>();
                                {
                                    info.setUserId(object.optLong("userId", 0));

                                    info.setNickName(object.optString("nickName", "null"));

                                    info.setPortrait(object.optString("portrait", "null"));

                                    info.setGender(object.optInt("gender", 0));

                                    info.setAgreeCount(object.optInt("agreeCount", 0));

                                    info.setAgreed(object.optBoolean("agreed", false));

                                    info.setAnswerId(object.optLong("answerId", 0));

                                    info.setCommentCount(object.optInt("commentCount", 0));

                                    info.setContent(object.optString("content", "null"));
                                    if (object.has("pics")) {
                                        JSONArray array = object.getJSONArray("pics");
                                        for (int index = 0; index < array.length(); index++) {
                                            String url = array.getString(index);
                                            pics.add(url);
                                        }
                                        info.setPics(pics);
                                    } else {
                                        info.setPics(pics);
                                    }
                                    if (object.has("link")) {
                                        // An answer's link, poi and questionInfo go straight
                                        // through gson into their classes, unlike the question's,
                                        // which are read key by key.
                                        info.setLinkInfo(RenrirexContext.gson.fromJson(object.getString("link"), LinkInfo.class));
                                    }
                                    if (object.has("poi")) {
                                        info.setPoiInfo(RenrirexContext.gson.fromJson(object.getString("poi"), PoiInfo.class));
                                    }

                                    info.setCreateTime(object.optLong("createTime", 0));

                                    info.setLat(object.optDouble("lat", 0));

                                    info.setLng(object.optDouble("lng", 0));

                                    info.setQuestionId(object.optLong("questionId", 0));

                                    info.setStatus(object.optInt("status", 0));

                                    if (object.has("questionInfo")) {
                                        info.setInvitedUserInfo(RenrirexContext.gson.fromJson(object.getString("questionInfo"),
                                                InvitedUserInfo.class));
                                    }

                                    // Every answer gets a comments list, empty when "comments" is
                                    // absent, so the reply and comment-delete branches can add to
                                    // it or scan it.
                                    ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();

                                    if (object.has("comments")) {
                                        JSONArray array = new JSONArray(object.getJSONArray("comments").toString());
                                        for (int index = 0; index < array.length(); index++) {
                                            JSONObject obj = new JSONObject(array.getJSONObject(index).toString());
                                            CommentInfo ci = new CommentInfo();
                                            {

                                                ci.setAnswerId(obj.optLong("answerId", 0));

                                                ci.setContent(obj.optString("content", ""));

                                                ci.setGender(obj.optInt("gender", 0));

                                                ci.setParentCommentId(obj.optLong("parentComment", 0));

                                                ci.setPortrait(obj.optString("portrait", ""));

                                                ci.setUserId(obj.optLong("userId", 0));

                                                ci.setNickName(obj.optString("nickName", ""));

                                                ci.setCommentedNickName(obj.optString("commentedNickName"));

                                                ci.setCommentedGender(obj.optInt("commentedGender", 0));

                                                ci.setCommentedUserId(obj.optLong("commentedUserId", 0));

                                                ci.setCommentId(obj.optLong("commentId", 0));
                                            }
                                            commentInfos.add(ci);
                                        }
                                        info.setComments(commentInfos);
                                    } else {
                                        info.setComments(commentInfos);
                                    }
                                }
                                answers.add(info);
                            }
                            info.setAnswerQuestionInfos(answers);
                        } else {
                            info.setAnswerQuestionInfos(answers);
                        }

                        // Uses the uId just updated from the server response.
                        setUnDefineView(uId);

                        imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + info.getPortrait(), head, R.drawable.ic_logo);


                        name.setText(info.getNickName());
                        names.setText(info.getNickName());

                        distancs_and_time.setText(getDistanceAndTime(info
                                .getLat(), info.getLng(), System.currentTimeMillis(), info.getCreateTime()));

                        // The mask is set before setText because the text view looks for links
                        // when new text is set.
                        content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

                        content_text.setText(FaceConversionUtil.getInstace().getExpressionString(context, info.getContent()));
                        // The span covers the whole text from 0 to its length and is applied only
                        // when the text is Spannable.
                        if (content_text.getText() instanceof Spannable) {
                            Spannable s = (Spannable) content_text.getText();
                            s.setSpan(textStyle, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // The picture area is rebuilt on each load from the current pictures. With
                        // no pictures it is left as it was.
                        if (info.getPics().size() > 0) {
                            content_imgs.removeAllViews();
                            content_imgs.setVisibility(View.VISIBLE);
                            int count = info.getPics().size();
                            if (count == 1) {
                                View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
                                content_imgs.addView(view);
                                ImageView img = (ImageView) view.findViewById(R.id.img);
                                // One picture is sized from the width and height parsed from its
                                // name, scaled to 62% of the screen width on the long side. On a
                                // 1080-px screen, larger = 669.6. A 300×600 picture gets height
                                // 669 and width 669.6 / 600 × 300 → 334. An 800×400 picture gets
                                // width 669 and height 334.
                                int[] size = PicUtils.parseImageSizeFromName(info.getPics().get(0));
                                if (size != null) {
                                    double larger = (RenrirexContext.screenWidth) * 0.62;
                                    if (size[0] == size[1]) {
                                        img.getLayoutParams().width = (int) larger;
                                        img.getLayoutParams().height = (int) larger;
                                    } else if (size[0] < size[1]) {//竖直
                                        img.getLayoutParams().height = (int) larger;
                                        img.getLayoutParams().width = (int) (larger / size[1] * size[0]);
                                    } else {//水平
                                        img.getLayoutParams().width = (int) larger;
                                        img.getLayoutParams().height = (int) (larger / size[0] * size[1]);
                                    }
                                } else {
                                    // When no size can be parsed, a center-cropped square of 38%
                                    // of the screen width is used, 410 px on a 1080-px screen.
                                    double larger = (RenrirexContext.screenWidth) * 0.38;
                                    img.getLayoutParams().width = (int) larger;
                                    img.getLayoutParams().height = (int) larger;
                                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                                img.setOnClickListener(new OnClickListener() {
                                    public void onClick(View arg0) {
                                        Intent intent = new Intent();
                                        intent.putExtra("image", info.getPics().get(0));
                                        intent.putExtra("index", 0);
                                        intent.setClass(context, ImagePreviewActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                imageloader.loadMiddlePicture(RenrirexApi.URL_PICTURE + info.getPics().get(0), img, R.drawable.pic_loading);
                            } else if (1 < count) {
                                View view = View.inflate(context, R.layout.renrirex_listview_content_img_multi, null);
                                content_imgs.addView(view);
                                MyGridView img = (MyGridView) view.findViewById(R.id.img);
                                // Two or four pictures use 2 columns at half the screen width (540
                                // px on 1080). Any other count above one uses 3 columns at 75%
                                // (810 px).
                                if (count == 4 || count == 2) {
                                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                                    lp.width = (int) (RenrirexContext.screenWidth * 0.5);
                                    img.setLayoutParams(lp);
                                    img.setNumColumns(2);
                                } else {
                                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                                    lp.width = (int) (RenrirexContext.screenWidth * 0.75);
                                    img.setLayoutParams(lp);
                                    img.setNumColumns(3);
                                }
                                // A transparent selector removes the grid's pressed highlight.
                                img.setSelector(new ColorDrawable(0));
                                forImages();
                                img.setAdapter(mGridadapter);
                            }
                        }

                        // A link with a non-empty url replaces whatever pictures were just added.
                        // A tap on it goes through onImgItemclick's link_title branch, which opens
                        // the url.
                        final LinkInfo linkInfo = info.getLink();
                        if (linkInfo != null) {
                            if (linkInfo.url != null && !"".equals(linkInfo.url)) {
                                content_imgs.removeAllViews();
                                View view = View.inflate(context, R.layout.layout_link_layout, null);
                                content_imgs.addView(view);
                                ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
                                TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
                                linkTitle.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.64);
                                imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + linkInfo.pics, linkPic, R.drawable.lianjie);
                                linkTitle.setText(linkInfo.title);

                                view.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onImgItemclick(position, R.id.link_title, 0, linkInfo.url, null);
                                    }
                                });
                            }
                        }
                        PoiInfo poiInfo = info.getPoi();
                        if (poiInfo != null && poiInfo.address != null && !"".equals(poiInfo.address)) {
                            tv_weizhi.setVisibility(View.VISIBLE);
                            String adress = poiInfo.address;
                            // Addresses of up to 23 characters are shown whole. Longer ones show
                            // their first 20 characters plus "···", so a 30-character address is
                            // shown as 20 characters and the dots.
                            if (adress.length() <= 23) {
                                tv_weizhi.setText(adress);
                            } else {
                                tv_weizhi.setText(adress.substring(0, 20) + "···");
                            }
                        } else {
                            tv_weizhi.setVisibility(View.GONE);
                        }

                        // With no time left the timer row is INVISIBLE rather than GONE, so the
                        // header keeps its height.
                        if (info.getActiveSeconds() > 0) {
                            timing.setVisibility(View.VISIBLE);
                            time_remain.setText(CommonUtils.getQuestionRemainTime(info.getActiveSeconds()));
                        } else {
                            timing.setVisibility(View.INVISIBLE);
                        }

                        // A first-page response (initial load or refresh) replaces the list. Later
                        // pages are appended.
                        if (last_answerId == 0) {
                            questionAnswerAdapter.clearListData();
                        }

                        // 0 answers or 1 to 9 answers mean the last page, so load-more is turned
                        // off. Exactly 10 or more turns it on and moves the cursor. For example,
                        // if the page's last answer has id 587, the next onLoadMore sends 587.
                        if (answers.size() == 0) {
                            listview.setPullLoadEnable(false);
                            if (firstLoadMore) {
                                firstLoadMore = false;
                            }
                        } else if (answers.size() > 0 && answers.size() < 10) {
                            listview.setPullLoadEnable(false);
                        } else {
                            listview.setPullLoadEnable(true);
                            last_answerId = answers.get(answers.size() - 1).getAnswerId();
                        }
                        questionAnswerAdapter.addItemDatas(answers);
                        // Pins the requested answer once, after the first page arrives, then
                        // forgets it.
                        if (aId > 0) {
                            questionAnswerAdapter.setTopDate(aId);
                            aId = 0;
                        }
                        // The header is attached after a successful load rather than in onCreate.
                        // The count check decides whether a later load attaches it again.
                        if (listview.getHeaderViewsCount() <= 1) {
                            listview.addHeaderView(header);
                        }
                        // Runs after `info` is updated, so the right button's label matches the
                        // freshly loaded like state and ownership.
                        initInteraction(info.isSameAsk(), info.getSameAskCount());
                        questionAnswerAdapter.notifyDataSetChanged();
                    } else if (result.getInt("_c") == 3) {
                        Toast.makeText(context, "此问题没有回答", Toast.LENGTH_SHORT).show();
                    } else if (result.getInt("_c") == 4) {
                        Toast.makeText(context, "问题不存在", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (result.getInt("_c") == 5) {
                        Toast.makeText(context, "问题已删除", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // Checked for every "_c", so the empty state follows whatever the adapter
                    // currently holds.
                    if (questionAnswerAdapter.getListData().size() == 0) {
                        no_data_layout.setVisibility(View.VISIBLE);
                    } else {
                        no_data_layout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Net change in the number of answers during this visit: +1 per posted answer and -1 per
     * deleted one. It is returned to the caller.
     */
    private int mAnswerCount = 0;
    /**
     * Set only when a like succeeds. It decides whether the exit result carries "isSetSame".
     */
    private boolean isSetSame = false;

    public void doShield(long uid) {
        RenrirexApi.shield(uid, handler);
    }

    /**
     * Reports always go out with type 2, the question id as target, and the reason number chosen
     * by the report list row.
     */
    public void doReport(String tid, long uid, int reason) {
        RenrirexApi.report(tid, uid, 2, reason, null, handler);
    }

    /**
     * Opens the full report form with the same target and type 2, instead of sending a fixed
     * reason.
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
     * domainId is 0 when the caller gave none. Agree and disagree responses release
     * agreeProcessing in the handler.
     */
    public void doAgree(long questonid, long answerid) {
        RenrirexApi.agreeAnswer(domainId, questonid, answerid, handler);
    }

    public void doDisAgree(long questonid, long answerid) {
        RenrirexApi.disAgreeAnswer(domainId, questonid, answerid, handler);
    }

    /**
     * The response is handled in the deleteQuestion branch, which closes the screen on success.
     */
    public void doDelete(long qid) {
        RenrirexApi.deleteQuestion(qid, handler);
    }

    public void doAnswerDel(long answerid) {
        RenrirexApi.deleteAnswer(answerid, handler);
    }

    private long domainId;
    /**
     * Request code for the Answer screen. onActivityResult adds the returned answer only when this
     * code comes back with RESULT_OK.
     */
    public static final int QuestionDetailRequestCode = 9;//点问回答

    public static final int QuestionDetailResultCode = 10; //点问的resultCode
    /**
     * Used as an id in onImgItemclick's switch alongside R.id values, for taps on a comment line.
     */
    public static final int QUESTIONDETAIL_CONTENT = 223344;//点问详情回复的点击标识

    /**
     * Adapter and header callback. `id` picks the action, and `index` means different things per
     * branch: an answer id, a user id or a picture index. `position` is the adapter row and hides
     * the field of the same name.
     */
    @Override
    public void onImgItemclick(final int position, int id, long index, final String url, ImageView ic) {
        Intent intent = new Intent();
        switch (id) {
            case QUESTIONDETAIL_CONTENT:
                // The reply and delete targets are reset before each comment tap, so values from
                // an earlier tap cannot carry over.
                answerId = index;
                commentedUserId = 0;
                deleteCommentId = 0;
                String nickName = "";
                String content = "";
                // For a reply to a comment, url carries
                // "commentedUserId/commentId/nickName/content". Example: "42/1001/Tom/hi" gives
                // commentedUserId 42, deleteCommentId 1001, nickName "Tom" and content "hi". Parts
                // 0 and 1 must be numeric, or Long.parseLong throws. The content keeps any "/"
                // inside it. A url that starts with "/" or has fewer than four parts leaves
                // commentedUserId at 0.
                if (url != null && !"".equals(url) && !url.startsWith("/")) {
                    String[] strs = url.split("/", 4);
                    if (strs.length >= 4) {
                        commentedUserId = Long.parseLong(strs[0]);
                        deleteCommentId = Long.parseLong(strs[1]);
                        nickName = strs[2];
                        content = strs[3];
                    }
                }
                // Tapping one's own comment offers to delete it. Any other comment opens the reply
                // bar aimed at its author.
                if (commentedUserId == RenrirexContext.getPersonInfo().getUserId()) {

                    isDeleteDialog();

                } else {
                    String str1 = "<font color=\"#E3E3E3\">回复</font>";
                    String str2;
                    String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";
                    // With no commented user, the name in the hint is taken from the url minus its
                    // first character: "/Tom" gives "Tom". In that case tv_ans shows an empty
                    // name.
                    if (commentedUserId == 0) {
                        str2 = "<font color=\"#BBBBBB\">" + url.substring(1, url.length()) + "</font>";
                        chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
                    } else {
                        str2 = "<font color=\"#BBBBBB\">" + nickName + "</font>";
                        chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
                    }
                    ll_huifu.setVisibility(View.VISIBLE);
                    rl_questionReply.setVisibility(View.VISIBLE);
                    tv_ans.setText("回复" + nickName + ": " + content);
                    hideorShowSoftInput(true);
                }
                break;
            // Here `index` is the tapped user's id. The user's own id opens the edit screen.
            case R.id.head:
                if (index == RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", index);
                    intent.setClass(context, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", index);
                    intent.setClass(context, PersonInfoActivity.class);
                }
                startActivity(intent);
                break;
            // Here `url` is the picture and `index` is its position, both passed to the preview
            // screen.
            case R.id.content_imgs:
                intent.putExtra("image", url);
                intent.putExtra("index", index);
                intent.setClass(context, ImagePreviewActivity.class);
                startActivity(intent);
                break;

            case R.id.agree_img:
                // Only one agree or disagree request runs at a time. agreeProcessing is cleared in
                // the matching success or error branch of the handler.
                if (!agreeProcessing) {
                    agreeProcessing = true;
                    // The row is recorded so the response updates the same row. An already-agreed
                    // row sends disagree, and any other row sends agree.
                    agree_position = position;
                    if (questionAnswerAdapter.getListData().get(position).isAgreed()) {
                        doDisAgree(questionId, index);
                    } else {
                        doAgree(questionId, index);
                    }
                }
                break;
            // The answer's poi arrives as the url string and is passed as "poi", unlike the
            // question's PoiInfo object, which is passed with flag 2.
            case R.id.answer_adress:
                intent.setClass(context, LocationActivity.class);
                intent.putExtra("poi", url);
                startActivity(intent);
                break;
            case R.id.ll_answers:
                answerId = index;
                commentedUserId = 0;
                // "delete" shows the loading dialog, records the row and deletes the answer.
                // "letter" opens the reply bar for the answer itself, with commentedUserId 0,
                // using that row's name and content.
                if ("delete".equals(url)) {
                    if (loading!=null&&!loading.isShowing()) {
                        loading.show();
                    }
                    my_answerid_position = position;
                    doAnswerDel(index);
                } else if (url.equals("letter")) {
                    String str1 = "<font color=\"#E3E3E3\">回复</font>";
                    String str2 = "<font color=\"#BBBBBB\">" + questionAnswerAdapter.getListData().get(position).getNickName() + "</font>";
                    String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";
                    chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
                    ll_huifu.setVisibility(View.VISIBLE);
                    rl_questionReply.setVisibility(View.VISIBLE);
                    tv_ans.setText("回复" + questionAnswerAdapter.getListData().get(position).getNickName() + ": " + questionAnswerAdapter.getListData().get(position).getContent());
                    hideorShowSoftInput(true);
                }
                break;

            case R.id.tv_extend: // 展开评论
                intent.putExtra("domainId", domainId);
                // The whole question and the tapped answer are passed along. The screen's result
                // may replace both through the 123/321 branch of onActivityResult, so info carries
                // every loaded page.
                info.setAnswerQuestionInfos(questionAnswerAdapter.getListData());
                intent.putExtra("info", info);
                intent.putExtra("answers", questionAnswerAdapter.getListData().get(position));
                intent.putExtra("position", position);
                intent.setClass(context, QuestionReplyExtendsActivity.class);
                startActivityForResult(intent, 123);
                break;

            // A url that parseUri cannot turn into a Uri only shows an invalid-link toast.
            case R.id.link_title:
                Uri uri = AllMatchesUtils.parseUri(url);
                if (uri != null) {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else {
                    Toast.makeText(context, "无效的链接地址", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //返回键：携带结果返回
            mIntent.putExtra("position", position);
            if (QuestionDetail_info != null) {
                mIntent.putExtra("QuestionDetail_info", QuestionDetail_info);
            }
            if (isSetSame) {
                if (info != null) {
                    mIntent.putExtra("isSetSame", info.isSameAsk());
                }
            }
            mIntent.putExtra("mAnswerCount", mAnswerCount);
            setResult(RESULT_OK, mIntent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == QuestionDetailRequestCode) {
                if (isRestore) {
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

                        // The converted text is stored with toString(), so the answer's content is
                        // kept as plain text.
                        info.setContent(FaceConversionUtil.getInstace().getExpressionString(context, obj.optString("content", " ")).toString());
                        // Pictures are set only when "pics" is present.
                        if (obj.has("pics")) {
                            ArrayList<String> pics = new ArrayList<>();
                            JSONArray jarray = obj.getJSONArray("pics");
                            for (int index = 0; index < jarray.length(); index++) {
                                String url = jarray.getString(index);
                                pics.add(url);
                            }
                            info.setPics(pics);
                        }
                        info.setCreateTime(obj.optLong("createTime", 0));
                        info.setLat(obj.optDouble("lat", 0));

                        info.setLng(obj.optDouble("lng", 0));

                        info.setQuestionId(obj.optLong("questionId", 0));
                        if (obj.has("link")) {
                            info.setLinkInfo(RenrirexContext.gson.fromJson(obj.getString("link"), LinkInfo.class));
                        }
                        if (obj.has("poi")) {
                            info.setPoiInfo(RenrirexContext.gson.fromJson(obj.getString("poi"), PoiInfo.class));
                        }
                        // The new answer is inserted at index 0 of the adapter's current list,
                        // ahead of loaded pages, and counted in mAnswerCount.
                        questionAnswerAdapter.getListData().add(0, info);

                        mAnswerCount++;//回答 回馈动态修改部分数据 需要自增

                        questionAnswerAdapter.notifyDataSetChanged();
                        //重新回答之后 更新DOMAINIINFO 本次只是刚回答的内容
                        if (QuestionDetail_info != null) {
                            TopAnswerInfo tInfo = new TopAnswerInfo();
                            tInfo.setAnswerId(info.getAnswerId());
                            tInfo.setContent(info.getContent());
                            tInfo.setGender(info.getGender());
                            // Mime is 1 when "pics" holds a picture, else it comes from the first key
                            // present among "link" and "poi". With none of them it keeps the
                            // TopAnswerInfo default.
                            if (obj.optJSONArray("pics") != null && obj.optJSONArray("pics").length() > 0) {
                                tInfo.setMime(1);
                            } else if (obj.has("link")) {
                                tInfo.setMime(2);
                            } else if (obj.has("poi")) {
                                tInfo.setMime(3);
                            }

                            tInfo.setNickName(info.getNickName());
                            tInfo.setPortrait(info.getPortrait());
                            tInfo.setUserId(info.getUserId());
                            // The new top answer goes first, followed by any existing top answers.
                            List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
                            List<TopAnswerInfo> topAnswerInfos1 = QuestionDetail_info.getTopAnswers();

                            topAnswerInfos.add(tInfo);
                            if(topAnswerInfos1 != null) {
                                topAnswerInfos.addAll(topAnswerInfos1);
                            }

                            QuestionDetail_info.setTopAnswers(topAnswerInfos);
                        }

                        if (questionAnswerAdapter.getListData().size() == 0) {
                            no_data_layout.setVisibility(View.VISIBLE);
                        } else {
                            no_data_layout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A result skipped during restore re-arms the flag, so the next result is
                    // handled normally.
                    isRestore = true;
                }
            }
        }
        // Checked separately from RESULT_OK. Result code 321 from request 123 replaces `info` and
        // the adapter's list with what the extended reply screen returns.
        if (requestCode == 123 && resultCode == 321) {
            this.info = (QuestionInfo) data.getSerializableExtra("info");
            if (this.info != null) {
                questionAnswerAdapter.setListData(this.info.getAnswerQuestionInfos());

                questionAnswerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always focuses the reply box first. Showing the keyboard happens only when Open is true and
     * the reply bar is visible, and then the face panel is hidden. Every other call hides the
     * keyboard.
     */
    public void hideorShowSoftInput(boolean Open) {
        chat_text.setFocusable(true);
        chat_text.setFocusableInTouchMode(true);
        chat_text.requestFocus();
        InputMethodManager imm = (InputMethodManager) chat_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Open && ll_huifu.getVisibility() == View.VISIBLE) {
            imm.showSoftInput(chat_text, 0);
            phiz_container.setVisibility(View.GONE);
        } else {
            imm.hideSoftInputFromWindow(chat_text.getWindowToken(), 0);
        }
    }

    /**
     * Asks before deleting the user's own comment. Confirm sends deleteComment only when a comment
     * id was parsed from the tap. The response matches on answerId and deleteCommentId, which
     * still hold the tapped comment's values.
     */
    private void isDeleteDialog() {
        thisFinishDialog = new AlertDialog.Builder(this).create();
        thisFinishDialog.show();
        Window window = thisFinishDialog.getWindow();
        window.setContentView(R.layout.dialog_push_question_canel);
        TextView thisFinishInfo = (TextView) window.findViewById(R.id.iscanel);
        thisFinishInfo.setText("删除此条回复？");
        thisFinishCannle = (TextView) window.findViewById(R.id.question_canel_no);
        thisFinishCannle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thisFinishDialog.dismiss();
            }
        });
        thisFinishOk = (TextView) window.findViewById(R.id.question_canel_yes);
        thisFinishOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteCommentId != 0) {
                    RenrirexApi.deleteComment(deleteCommentId, handler);
                }
                thisFinishDialog.dismiss();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard when the screen is destroyed.
        hideorShowSoftInput(false);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        // Analytics page timing is started here and ended in onPause.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()){
            case R.id.content_text:{
                String content = content_text.getText().toString();
                if (content != null) {
                    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("dianwen", content);
                    clipboard.setPrimaryClip(clip);
                    Toast toast = Toast.makeText(context,"已复制到粘贴板", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 50);
                    toast.show();
                }
            }break;
        }
        return false;
    }
}
