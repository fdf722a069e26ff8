/*
 * Shows one event's detail page: a header with the publisher, time, place, description and
 * pictures, then the comment list and an album footer, with a bottom bar for joining, commenting
 * and calling. onCreate reads the extras and either builds the views at once through init() or,
 * when opened with isGroupChat, first fetches the detail and builds them from the response. Every
 * RenrirexApi call shares the one handler field, which dispatches on urlOrdinal. Join, quit,
 * comment and detail responses update activityInfoDetail and redraw the header through
 * setInfoForHeader. Joining subscribes to the event's group push topic and opens
 * GroupChatActivity, and quitting unsubscribes. Leaving by the back button or the back key returns
 * position, join state and counts to the caller.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.message.GroupChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.ForImagesAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.EvaluateInfo;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.EmojiFaceUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.HorizontalListView;
import com.renrirex.ruanruo.widget.MyGridView;
import com.renrirex.ruanruo.widget.RoundedImageView;
import com.renrirex.ruanruo.widget.XListView;
import com.renrirex.ruanruo.widget.XListView.IXListViewListener;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity extends Activity implements OnClickListener,
        IXListViewListener, HasImgItemClicListener, OnLongClickListener {
    /**
     * Tag for the Log.e calls made when deleting and when handling request codes 2 and 3.
     */
    private static final String TAG = EventDetailActivity.class.getSimpleName();
    /**
     * Set to this in onCreate and used by the handler callbacks and anonymous listeners for
     * inflating views, toasts and intents.
     */
    private Context context = null;
    private ImageLoader imageloader = null;
    private ImageView back = null;
    private TextView name = null;
    /**
     * Despite its name, clicking this icon opens the share sheet through showShare, and only once
     * uId is above zero.
     */
    private ImageView report = null; // 分享

    // 相关评论数量
    private View headerevaluateCount = null;
    /**
     * Shows "评论(n)" built from the event's evaluate count. Its header stays hidden while the count
     * is zero.
     */
    private TextView headerevaluateCountTv = null;

    private View headerEvent = null; // 活动头部
    private RelativeLayout container = null; // 容器
    private RoundedImageView head = null; // 头像
    private TextView nikeName = null; // 昵称
    private ImageView genders = null; // 性别
    private TextView distanceAndTime = null; // 距离和时间
    private TextView signature = null; // 签名
    private TextView topic = null; // 话题
    private TextView duration = null; // 持续时间
    private TextView poi = null; // 位置
    private TextView intro = null; // 简介
    /**
     * Cleared and refilled on every setInfoForHeader call, so repeated detail responses never
     * stack picture grids.
     */
    private LinearLayout eventImgs = null;
    private TextView joinCount = null; // 加入人数
    private ImageView eventEvaluteImg = null;// 评论图片
    private TextView eventEvaluteCount = null; // 评论数量
    private ImageView eventViewsImg = null; // 活动浏览次数
    private TextView eventViewsCount = null; // 浏览次数
    private TextView joinCountDetil = null;// 加入人数
    private TextView joinCountToSee = null; // 点击查看活动成员
    private HorizontalListView headAlbum = null; // 头像列表
    /**
     * Rebuilt from the member list on every setInfoForHeader call. It holds portrait paths in
     * member order, so a click position maps straight back to getUserInfos().
     */
    private ArrayList<String> headAlbumList = null; // 头像Url数据
    private EventjoinHeadAdapter headAdapter = null; // 头像列表得适配器
    private TextView headCount = null; // 加入人数（点击查看所有人）
    /**
     * Parsed with Gson from the JSON string returned by activityInfo.getPoi(). Only its name is
     * shown in the header.
     */
    private PoiInfo poiInfo = null; // 活动位置

    // 底部部分
    private TextView btnJoin = null; // 加入活动
    private TextView btnEvalute = null; // 评论活动
    private TextView btnPhone = null; // 打电话
    /**
     * List position from the "position" extra, or -1 when absent. It is handed back in the result
     * intent and passed to each ForImagesAdapter.
     */
    private int position;
    /**
     * Set before a joinEvent request and cleared when that request's response reaches onSuccess,
     * so repeated taps send only one request.
     */
    private boolean joinProcessing = false; // 防止加入活动重复请求的条件

    //评论回复
    private LinearLayout ll_huifu = null; // 评论回复控件布局
    private TextView tv_ans = null; //回复谁
    private EditText chat_text = null; //输入的内容
    private ImageView btn_phiz; // 表情按钮
    private TextView btn_send; // 发送按钮


    private RelativeLayout phiz_container = null; //表情容器
    private RelativeLayout rl_questionReply = null;
    private ViewPager vp_phiz = null; //表情界面
    private LinearLayout layout_point = null; //表情指示点
    private XListView listview = null; //活动详情- 评论列表
    /**
     * Set from activityInfo.getUserId() in setInfoForHeader and zero before that. Share, block and
     * view-profile actions check for a value above zero.
     */
    private long uId = 0; // 发布者ID
    /**
     * Comes from the extras. Used for every detail, join, quit, delete and report request, and as
     * the audience in the group topic string.
     */
    private long activityId = 0; // 活动ID
    /**
     * Zero means the next detail response replaces the comment list instead of adding to it.
     * onRefresh resets it, and it takes the last evaluate id when ten or more comments come back.
     */
    private long last_answerId = 0;
    /**
     * Local database key passed to deleteNotice when the server reports that the event does not
     * exist (_c 2).
     */
    private long id;                        //本地数据库唯一标示
    /**
     * Backing list handed to EventEvaluteAdapter in init. Later changes go through the adapter.
     */
    private List<EvaluateInfo> eventEvaluateDatas;
    private int my_answerid_position = 0;
    private int agree_position = 0;
    /**
     * Starts from the "activityInfo" extra and is replaced by each successful detail response.
     * Join, quit, member and comment results change it locally so the header can be redrawn
     * without a request.
     */
    private ActivityInfo activityInfoDetail = null;
    private AlertDialog report_dialog = null;
    private View report_view = null;
    private ListView report_listview = null;
    private SimpleAdapter reportAdapter = null;
    /**
     * One map per report_data label, stored under the key "item" to match the SimpleAdapter's from
     * array.
     */
    private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Five report choices. The report list's click handler maps positions 0 to 4 onto these
     * labels, with the last one only closing the dialog.
     */
    private String[] report_data = {"垃圾广告", "淫秽色情", "政治敏感", "其它", "取消"};
    // 加入逻辑
    private AlertDialog eventQuit = null;
    private View eventQuitview = null;
    private TextView eventQuitviewContent = null; // 退出内容
    private TextView eventQuitviewCancle = null; // 退出取消
    private TextView eventQuitviewConfirm = null; // 退出确定

    // 退出活动
    private TextView btnQuitEvent = null;

    // 拉黑逻辑
    private AlertDialog dialog_shield = null;
    private View dialog_shield_view = null;
    private TextView shield_cancle = null;
    private TextView shield_confirm = null;

    // 举报拉黑弹出框
    private PopupWindow popWindow = null;
    private View popWindow_view = null;
    private TextView personData = null; // 资料
    private TextView shield = null; // 拉黑
    private TextView expose = null; // 举报

    /**
     * Set true once addImg has added the album footers. Detail responses call addImg only while
     * this is false, so the footers are added once.
     */
    private boolean isPhotoAlbum = false; //是否有图片

    //活动资料
    private CustomLoadingDialog loading = null;


    /**
     * Adapter for the pictures in the header. A new one is created on each setInfoForHeader call.
     */
    private ForImagesAdapter mGridadapter = null;
    /**
     * Adapter for the album grid in the footer. Created in addImg and updated in place by later
     * detail responses.
     */
    private ForImagesAdapter mGridadapters = null;
    /**
     * Request code for EventMembers. onActivityResult treats an OK result for it as the current
     * user having left the event.
     */
    private final int MEMBERS = 1111;
    /**
     * Same value as the literal case in onImgItemclick that handles a click on a comment.
     */
    public final int QUESTIONDETAIL_CONTENT = 223344;

    /**
     * Applied over the whole description after setText, so every character draws in #333333 with
     * underline turned off, including text Linkify marked as a URL.
     */
    private CharacterStyle textStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#333333"));
            tp.setUnderlineText(false);
        }
    };
    // 删除回复逻辑
    private long commentedUserId = 0; // 被@用户
    /**
     * Third field of the clicked comment string. isDeleteDialog deletes only when it is non-zero.
     */
    private long deleteCommentId = 0; // 评论Id
    /**
     * Created in init around the emoji container, pager, indicator and chat_text. Chosen emoji go
     * into chat_text.
     */
    private EmojiFaceUtil emojiFaceUtil = null; // 表情管理器


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        isRestore = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        RenrirexContext.addActivity(this);
        mIntent = getIntent();
        position = mIntent.getIntExtra("position", -1);
        Bundle bundle = mIntent.getExtras();
        activityId = bundle.getLong("activityId");
        id = bundle.getLong("id");
        activityInfoDetail = (ActivityInfo) bundle.getSerializable("activityInfo");
        isFootMark = bundle.getBoolean("isFootMark");
        isGroupChat = bundle.getBoolean("isGroupChat");
        isShare = bundle.getBoolean("share");

        context = this;
        imageloader = ImageLoader.getInstance();
        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        // The handler dismisses this dialog on the first response or error, whichever path was
        // taken.
        loading.show();
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        if (isGroupChat) {
            RenrirexApi.getEventDetail(activityId, handler);
        } else {
            init();
        }
    }

    /**
     * Sends a detail request before building anything. Its response arrives later on the main
     * thread and redraws the views built below from the extra's data. Requires activityInfoDetail
     * to be non-null.
     */
    private void init() {
        RenrirexApi.getEventDetail(activityId, handler);
        bottomBtnLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        btnJoin = (TextView) findViewById(R.id.bottom_join_tv);
        btnJoin.setOnClickListener(this);
        btnEvalute = (TextView) findViewById(R.id.bottom_left_tv);
        btnEvalute.setOnClickListener(this);
        btnQuitEvent = (TextView) findViewById(R.id.btn_quit);
        btnQuitEvent.setOnClickListener(this);
        btnPhone = (TextView) findViewById(R.id.bottom_mobile_tv);
        btnPhone.setOnClickListener(this);
        // For the event's owner this button reads "更多". Its click then opens the showUpDelete menu
        // instead of calling.
        if (activityInfoDetail.getUserId() == RenrirexContext.getPersonInfo().getUserId()) {
            btnPhone.setText("更多");
        }
        name = (TextView) findViewById(R.id.name);

        report = (ImageView) findViewById(R.id.report);
        report.setOnClickListener(this);

        // 评论回复
        rl_questionReply = (RelativeLayout) findViewById(R.id.rl_questionReply);
        tv_ans = (TextView) findViewById(R.id.tv_ans);
        ll_huifu = (LinearLayout) findViewById(R.id.ll_huifu);
        ll_huifu.setOnClickListener(this); // 点击评论

        chat_text = (EditText) findViewById(R.id.chat_text); // 输入框

        // Caps input at 60 characters, matching the "(60字以内)" shown in the reply hint.
        chat_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});

        //表情管理器
        btn_phiz = (ImageView) findViewById(R.id.btn_phiz);
        btn_phiz.setOnClickListener(this);
        btn_send = (TextView) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
        phiz_container = (RelativeLayout) findViewById(R.id.phiz_container); //表情界面
        vp_phiz = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.phiz_pointer);
        // initPhiz must run after construction so the pager and pointer are filled before the
        // panel is first shown.
        emojiFaceUtil = new EmojiFaceUtil(phiz_container, vp_phiz, layout_point, this, chat_text);
        emojiFaceUtil.initPhiz();

        report_dialog = new AlertDialog.Builder(this).create();
        report_view = View.inflate(this, R.layout.dialog_listview, null);
        report_listview = (ListView) report_view.findViewById(R.id.listview);
        // Builds one row per label. Running init twice would duplicate the rows, because mData is
        // a field that is never cleared.
        for (int i = 0; i < report_data.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("item", report_data[i]);
            mData.add(map);
        }
        reportAdapter = new SimpleAdapter(
                this,
                mData,
                R.layout.item_report,
                new String[]{"item"},
                new int[]{R.id.item_report_item});
        report_listview.setAdapter(reportAdapter);
        report_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // Positions 0 to 2 send a report at once with reason codes 1, 7 and 5. Position 3
                // opens ReportActivity for a custom report. Position 4 only closes the dialog.
                switch (position) {
                    case 0:
                        doReport(String.valueOf(activityId), uId, 1);
                        report_dialog.dismiss();
                        break;
                    case 1:
                        doReport(String.valueOf(activityId), uId, 7);
                        report_dialog.dismiss();
                        break;
                    case 2:
                        doReport(String.valueOf(activityId), uId, 5);
                        report_dialog.dismiss();
                        break;
                    case 3:
                        Report(String.valueOf(activityId), uId);
                        report_dialog.dismiss();
                        break;
                    case 4:
                        report_dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        // 退出Dialog
        eventQuit = new AlertDialog.Builder(this).create();
        eventQuitview = View.inflate(this,
                R.layout.dialog_question_detail_delete, null);
        eventQuitviewContent = (TextView) eventQuitview
                .findViewById(R.id.content);
        eventQuitviewContent.setText("小伙伴都在等你，确定不玩了吗？");
        eventQuitviewCancle = (TextView) eventQuitview
                .findViewById(R.id.question_delete_cancle); // 取消
        eventQuitviewCancle.setOnClickListener(this);
        eventQuitviewConfirm = (TextView) eventQuitview
                .findViewById(R.id.question_delete_confirm); // 确定
        eventQuitviewConfirm.setOnClickListener(this);

        // 拉黑
        dialog_shield = new AlertDialog.Builder(this).create();
        dialog_shield_view = View.inflate(this, R.layout.dialog_shield, null);
        shield_cancle = (TextView) dialog_shield_view.findViewById(R.id.shield_cancle);
        shield_cancle.setOnClickListener(this);
        shield_confirm = (TextView) dialog_shield_view
                .findViewById(R.id.shield_confirm);
        shield_confirm.setOnClickListener(this);

        // 弹出框
        popWindow_view = View
                .inflate(this,
                        R.layout.popupwindow_report_question_answer_layout, null);

        // Focusable and outside-touchable so the popup takes key events and closes on an outside
        // tap. The background set below is what makes that tap close it.
        popWindow = new PopupWindow(popWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();
        // 如果不设置背景,那么点击空白不会退出popwindow
        popWindow.setBackgroundDrawable(this.getResources().getDrawable(
                R.drawable.touming));
        personData = (TextView) popWindow_view.findViewById(R.id.info_data);
        personData.setOnClickListener(this);
        shield = (TextView) popWindow_view.findViewById(R.id.shield);
        shield.setOnClickListener(this);
        expose = (TextView) popWindow_view.findViewById(R.id.expose);
        expose.setOnClickListener(this);

        listview = (XListView) findViewById(R.id.listview);
        // Inflated from the list-item layout and added as the list's first header, so the event
        // appears above the comments.
        headerEvent = View.inflate(context, R.layout.item_event_list_layout,
                null);

        container = (RelativeLayout) headerEvent.findViewById(R.id.container);
        head = (RoundedImageView) headerEvent.findViewById(R.id.head);
        head.setOnClickListener(this);
        nikeName = (TextView) headerEvent.findViewById(R.id.name);
        genders = (ImageView) headerEvent.findViewById(R.id.genders);

        // Shows the finished badge only when the extra's data marks the event finished.
        if(activityInfoDetail.isFinished() == true){
            headerEvent.findViewById(R.id.event_finished).setVisibility(View.VISIBLE);
        }else{
            headerEvent.findViewById(R.id.event_finished).setVisibility(View.GONE);
        }
        IsPlusV(headerEvent);

        distanceAndTime = (TextView) headerEvent
                .findViewById(R.id.distance_and_time);
        signature = (TextView) headerEvent.findViewById(R.id.signature);
        topic = (TextView) headerEvent.findViewById(R.id.topic);
        topic.setOnClickListener(this);
        duration = (TextView) headerEvent.findViewById(R.id.duration);
        poi = (TextView) headerEvent.findViewById(R.id.tv_weizhi);
        poi.setOnClickListener(this);
        intro = (TextView) headerEvent.findViewById(R.id.intro);
        eventImgs = (LinearLayout) headerEvent
                .findViewById(R.id.content_imgs);
        joinCount = (TextView) headerEvent.findViewById(R.id.join_count);
        eventEvaluteImg = (ImageView) headerEvent
                .findViewById(R.id.event_evalute_img);
        eventEvaluteCount = (TextView) headerEvent
                .findViewById(R.id.event_evalute_tv);
        eventViewsImg = (ImageView) headerEvent
                .findViewById(R.id.event_views_img);
        eventViewsCount = (TextView) headerEvent
                .findViewById(R.id.event_views_tv);


        // The shared item layout carries both list and detail bottom bars. The detail page hides
        // the list one and shows the detail and join rows.
        headerEvent.findViewById(R.id.bottom).setVisibility(View.GONE);
        headerEvent.findViewById(R.id.bottom_event_detail).setVisibility(View.VISIBLE);
        headerEvent.findViewById(R.id.bottom_event_join).setVisibility(View.VISIBLE);

        joinCountDetil = (TextView) headerEvent
                .findViewById(R.id.join_count_detail);
        joinCountToSee = (TextView) headerEvent
                .findViewById(R.id.event_evalute_tv_detail);
        joinCountToSee.setOnClickListener(this);
        headAlbum = (HorizontalListView) headerEvent
                .findViewById(R.id.photo_album);
        headCount = (TextView) headerEvent.findViewById(R.id.event_join_get);
        headCount.setOnClickListener(this);


        // Headers must be added before setAdapter below, so the event header comes first and the
        // comment count header second.
        listview.addHeaderView(headerEvent);

        // 评论数量
        headerevaluateCount = View.inflate(context,
                R.layout.item_event_detail_evaluate_count, null);
        headerevaluateCountTv = (TextView) headerevaluateCount
                .findViewById(R.id.evaluate_count);
        // Stays hidden until a detail or comment response reports a count above zero.
        headerevaluateCount.setVisibility(View.GONE);
        listview.addHeaderView(headerevaluateCount);

        // Fills the header from the extra's data so the page is complete before the detail request
        // answers.
        setInfoForHeader(activityInfoDetail);

        listview.setXListViewListener(this);
        addImg();
        eventEvaluateDatas = new ArrayList<EvaluateInfo>();
        // The adapter owns eventEvaluateDatas. setIsShowAll(false) is passed through to it
        // unchanged.
        eventEvaluteAdapter = new EventEvaluteAdapter(context,
                eventEvaluateDatas, true, activityInfoDetail);
        eventEvaluteAdapter.setItemClickListener(this);
        eventEvaluteAdapter.setIsShowAll(false);
        listview.setAdapter(eventEvaluteAdapter);
        // Pull-to-load stays off. Every branch in the detail response also leaves it off, so new
        // comments arrive only through refresh.
        listview.setPullLoadEnable(false);
        listview.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list closes the keyboard, the emoji panel and the reply bars.
                // Returning false lets the list still scroll and take clicks.
                hideorShowSoftInput(false);
                phiz_container.setVisibility(View.GONE);
                ll_huifu.setVisibility(View.GONE);
                rl_questionReply.setVisibility(View.GONE);
                return false;
            }
        });

    }

    /**
     * Talent status 0 hides the iv_v badge and 1 shows it. Any other value leaves the badge as the
     * layout sets it.
     */
    private void IsPlusV(View headerEvent) {
        switch (activityInfoDetail.getTalentStatus()) {
            case 0:
                headerEvent.findViewById(R.id.iv_v).setVisibility(View.GONE);
                break;
            case 1:
                headerEvent.findViewById(R.id.iv_v).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // 图片列表
    private void addImg() {
        if (activityInfoDetail.getAlbum() != null && activityInfoDetail.getAlbum().length > 0) {
            isPhotoAlbum = true;
            View view = View.inflate(context, R.layout.activity_wall_item, null);
            View imgview = View.inflate(context, R.layout.item_event_detail_evaluate_count, null);
            imgviewCounts = (TextView) imgview
                    .findViewById(R.id.evaluate_count);
            imgviewCounts.setText("图片("
                    + activityInfoDetail.getAlbum().length + ")");
            // Top padding is set to zero so the grid sits right under its title footer.
            view.setPadding(view.getPaddingLeft(), 0,
                    view.getPaddingRight(), view.getPaddingBottom());
            listview.addFooterView(imgview);
            listview.addFooterView(view);
            MyGridView img = (MyGridView) view.findViewById(R.id.img);
            img.setNumColumns(3);
            img.setSelector(new ColorDrawable(0));
            mGridadapters = new ForImagesAdapter(context, position);
            // 最多显示九张，其余通过“显示全部”查看
            if (activityInfoDetail.getAlbum().length >= 9) {
                String[] albumImg = new String[9];
                for (int i = 0; i < albumImg.length; i++) {
                    albumImg[i] = activityInfoDetail.getAlbum()[i];
                }
                mGridadapters.setData(Arrays.asList(albumImg));
                // The null check keeps a second show-all footer from being added when a detail
                // response reruns this logic.
                if (showAll == null) {
                    showAll = View.inflate(context,
                            R.layout.item_show_all, null);
                    listview.addFooterView(showAll);
                }
                showAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jpAlterEvent(5);
                    }
                });

            } else {
                mGridadapters
                        .setData(Arrays.asList(activityInfoDetail.getAlbum()));
            }

            // The 40 dp of side margins is subtracted before dividing by three columns. For
            // example, a 1080 px screen at density 3 gives (1080 - 120) / 3 = 320 px per cell.
            mGridadapters.setWidth((int) (RenrirexContext.screenWidth - 40 * RenrirexContext.density) / 3);
            mGridadapters.setItemClickListener(this);
            img.setAdapter(mGridadapters);
        }
    }

    /**
     * Dialog and buttons for deleting one's own comment. isDeleteDialog recreates all three on
     * each call.
     */
    private AlertDialog thisFinishDialog = null;
    private TextView thisFinishCannle = null;
    private TextView thisFinishOk = null;
    /**
     * 设置活动头部信息
     */
    private void setInfoForHeader(final ActivityInfo activityInfo) {
        if (activityInfo != null) {
            uId = activityInfo.getUserId();
            headerEvent.setVisibility(View.VISIBLE);
            if (activityInfo.getTopic().length() < 10) {
                name.setText(activityInfo.getTopic());
            } else {
                name.setText(activityInfo.getTopic().substring(0, 10));
            }
            // The literal string "null" is treated like a missing portrait. Gender 2 picks the
            // girl placeholder and any other value the boy placeholder, both while loading and
            // when there is no portrait.
            if (activityInfo.getPortrait() != null && !activityInfo.getPortrait().equals("null")) {
                if (activityInfo.getGender() == 2) { // 头像
                    imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE
                                    + activityInfo.getPortrait(), head,
                            R.drawable.item_renrirex_item_head_default_girl);

                } else {
                    imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE
                                    + activityInfo.getPortrait(), head,
                            R.drawable.item_renrirex_item_head_default_boy);

                }
            } else {
                if (activityInfo.getGender() == 2) {
                    head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);

                } else {
                    head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
                }
            }
            // 昵称
            if (activityInfo.getNickName().equals("null")) {
                nikeName.setText("一起玩吧");
            } else {
                nikeName.setText(activityInfo.getNickName());
            }

            // 距离和时间
            distanceAndTime.setText(CommonUtils.getDistance(
                    activityInfo.getLng(), activityInfo.getLat())
                    + "|"
                    + CommonUtils.getCompareTime(System.currentTimeMillis(),
                    activityInfo.getCreateTime()));

            // 签名
            signature.setText(activityInfo.getSignature());

            // 话题
            topic.setText(activityInfo.getTopic());

            // 持续时间
            duration.setText(CommonUtils.fomatTime(activityInfo.getBeginTime())
                    + "     "
                    + CommonUtils.getDurationTime(activityInfo.getEndTime(),
                    activityInfo.getBeginTime()));

            // 位置
            poiInfo = RenrirexContext.gson.fromJson(activityInfo.getPoi(),
                    PoiInfo.class);
            // Names over 20 characters are cut to 20 and followed by "···". For example, a
            // 25-character name shows its first 20 characters plus the mark.
            if (poiInfo.name.length() <= 20) {
                poi.setText(poiInfo.name);
            } else {
                poi.setText(poiInfo.name.substring(0, 20) + "···");
            }
            // 简介
            intro.setAutoLinkMask(Linkify.WEB_URLS);
            intro.setText(activityInfo.getDescription());
            if (intro.getText() instanceof Spannable) {
                Spannable s = (Spannable) intro.getText();
                s.setSpan(textStyle, 0, s.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // 图片
            eventImgs.removeAllViews();
            if (activityInfo.getPics() != null && activityInfo.getPics().length > 0) { // 是否有图片
                View view = View
                        .inflate(context,
                                R.layout.renrirex_listview_content_img_multi, null);
                eventImgs.addView(view); // 添加到活动详情
                MyGridView img = (MyGridView) view.findViewById(R.id.img);
                img.setNumColumns(3);
                img.setSelector(new ColorDrawable(0));
                mGridadapter = new ForImagesAdapter(context, position);
                mGridadapter.setData(Arrays.asList(activityInfo.getPics()));
                mGridadapter.setWidth((int) (RenrirexContext.screenWidth - 40 * RenrirexContext.density) / 3);
                mGridadapter.setItemClickListener(this);
                img.setAdapter(mGridadapter);
            }

            joinCountDetil
                    .setText("已加入" + activityInfo.getMemberCount() + "人");
            headCount.setText(activityInfo.getMemberCount() + "/"
                    + activityInfo.getPersonCount());
            // With no members the list stays empty and the existing adapter and click listener are
            // left as they were.
            headAlbumList = new ArrayList<String>();
            // 添加数据并显示头像列表
            if (activityInfo.getUserInfos() == null
                    || activityInfo.getUserInfos().size() == 0) {
            } else {
                for (int i = 0; i < activityInfo.getUserInfos().size(); ++i) {
                    headAlbumList.add(activityInfo.getUserInfos().get(i)
                            .getPortrait());
                }
                headAdapter = new EventjoinHeadAdapter(headAlbumList, this);
                headAlbum.setAdapter(headAdapter);
                headAlbum
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                Intent intent = new Intent();
                                // A click on the current user's own portrait opens
                                // ModifyInfoActivity. Any other portrait opens PersonInfoActivity.
                                // Both get the user id as "userid".
                                if (activityInfo.getUserInfos().get(position)
                                        .getUserId() == RenrirexContext
                                        .getPersonInfo().getUserId()) {
                                    intent.putExtra("userid", activityInfo
                                            .getUserInfos().get(position)
                                            .getUserId());
                                    intent.setClass(context,
                                            ModifyInfoActivity.class);
                                } else {
                                    intent.putExtra("userid", activityInfo
                                            .getUserInfos().get(position)
                                            .getUserId());
                                    intent.setClass(context,
                                            PersonInfoActivity.class);
                                }
                                startActivity(intent);
                            }
                        });
            }


            setBtnJoinState(activityInfo.isJoin());
            setBtnQuitSrate(activityInfo.isJoin());
            // Once the end time has passed, btnPhone's tag becomes true so its click shows the
            // ended hint, and the bottom bar is shown only to users who neither joined nor own the
            // event. Before the end, the tag is false and the bar is always shown. The tag set
            // here is what the phone click reads, so this method must run before that click.
            if (activityInfo.getEndTime() < System.currentTimeMillis()) {
                btnPhone.setTag(true);
                btnQuitEvent.setVisibility(View.GONE);
                if(!activityInfo.isJoin()&&activityInfoDetail.getUserId()!= RenrirexContext.getPersonInfo().getUserId()){
                    bottomBtnLayout.setVisibility(View.VISIBLE);
                }
            }else{
                btnPhone.setTag(false);
                bottomBtnLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // INVISIBLE, not GONE, keeps the layout's space while there is nothing to show.
            headerEvent.setVisibility(View.INVISIBLE);
            bottomBtnLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 加入活动按钮状态
     *
     * @param isJoin
     */
    private void setBtnJoinState(boolean isJoin) {
        if (isJoin) { // 加入
            btnJoin.setText("群聊");
        } else {
            btnJoin.setText("加入");
        }
    }

    /**
     * 退出活动的按钮状态
     *
     * @param isJoin
     */
    private void setBtnQuitSrate(boolean isJoin) {
        if (isJoin && activityInfoDetail.getUserId() != RenrirexContext.getPersonInfo().getUserId()) {
            btnQuitEvent.setVisibility(View.GONE);
        } else {
            btnQuitEvent.setVisibility(View.GONE);
        }
    }

    /**
     * Created in init. Until then it is null, which is why the handler's group-chat path returns
     * before using it.
     */
    private EventEvaluteAdapter eventEvaluteAdapter;

    /**
     * Main-thread handler for the 100 ms delays that separate closing the keyboard from showing
     * the emoji panel, and the reverse.
     */
    private Handler mHandler = new Handler();
    private Intent mIntent;

    // AlertDialog
    private void initChoseDialog() {
        choseDialog = new AlertDialog.Builder(this).create();
        choseDialog.setCanceledOnTouchOutside(false);
    }

    // 拨打电话页面
    private void initCallTimeCloseView() {
        if (showPromptView == null) {
            showPromptView = View.inflate(this,
                    R.layout.dialog_show_prompt, null);
            showTitle = (TextView) showPromptView
                    .findViewById(R.id.show_title);
            showContent = (TextView) showPromptView
                    .findViewById(R.id.show_content);
            iKnow = (TextView) showPromptView
                    .findViewById(R.id.show_prompt_confirm);
            iKnow.setOnClickListener(this);
            showTitle.setText("电话联系");
            showContent.setText("该用户这个时间段忙，你可以私信Ta,问问Ta什么时候有时间");

        }
    }

    /**
     * 页面点击事件
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.back:// 返回
                // Returns the position, join state, view count, comment count and member count so
                // the calling list can update its row. Without event data it finishes with no
                // result.
                if (activityInfoDetail != null) {
                    intent.putExtra("position", position);
                    intent.putExtra("isJoin", activityInfoDetail.isJoin());
                    intent.putExtra("views", activityInfoDetail.getViews());
                    intent.putExtra("evaluateCount", activityInfoDetail.getEvaluateCount());
                    intent.putExtra("joinCount", activityInfoDetail.getMemberCount());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.report:// 分享
                if (uId > 0) {
                    if (activityInfoDetail!=null){
                        showShare();
                    }else {
                        superToast("数据异常，请刷新后再试...");
                    }

                }
                break;
            case R.id.btn_send:
                // Trimmed input that is empty shows a toast and stops before the keyboard or reply
                // bar change.
                String chat = chat_text.getText().toString().trim();
                if ("".equals(chat) || chat == null) {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                hideorShowSoftInput(false);
                rl_questionReply.setVisibility(View.GONE);
                // Runs 100 ms after the keyboard is asked to close. It sends only when
                // evaluateCurrentId equals activityId, which the comment-event button sets. It
                // then hides the reply bar and emoji panel and clears the input.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activityId == evaluateCurrentId) {
                            RenrirexApi.evaluateEvent(evaluateCurrentId, chat, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, handler);
                            ll_huifu.setVisibility(View.GONE);
                            phiz_container.setVisibility(View.GONE);
                            chat_text.setText("");
                        }
                    }
                }, 100);

                break;
            case R.id.btn_phiz: // 表情按钮
                // When the emoji panel is open, it is hidden and the keyboard is asked for 100 ms
                // later. When it is closed, the keyboard is hidden first and the panel shown 100
                // ms later, so the two never appear together.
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
            case R.id.btn_quit: { // 退出活动
                // The quit button toggles the confirm dialog. The content view is set after show()
                // each time.
                if (!eventQuit.isShowing()) {
                    eventQuit.show();
                    Window wp = eventQuit.getWindow();
                    wp.setGravity(Gravity.CENTER);
                    wp.setContentView(eventQuitview);
                } else {
                    eventQuit.dismiss();
                }
                break;
            }
            case R.id.bottom_left_tv: // 回复活动
                // Setting evaluateCurrentId to activityId marks the coming text as a comment on
                // the event. The reply bar must be made visible before hideorShowSoftInput(true),
                // which opens the keyboard only while that bar is visible.
                if (activityId != 0) {
                    evaluateCurrentId = activityId;

                    String hintHead = "<font color=\"#BBBBBB\">评价活动</font>";
                    String hintMiddle = "";
                    String hintTail = "";
                    chat_text.setHint(Html.fromHtml(hintHead + hintMiddle + hintTail));
                    ll_huifu.setVisibility(View.VISIBLE);
                    hideorShowSoftInput(true);
                }
                break;
            case R.id.bottom_join_tv:// 加入活动、群聊
                // A user who has already joined goes to the group chat. If this screen was opened
                // from that chat, finishing simply returns to it. The session uses the activity id
                // as its uid and the first picture, if any, as its portrait.
                if (activityInfoDetail != null && activityInfoDetail.isJoin()) { // 进入群聊
                    if (isGroupChat) {
                        finish();
                    } else {
                        LetterSession session = new LetterSession();
                        session.setUid(activityInfoDetail.getActivityId());
                        session.setGender(activityInfoDetail.getGender());
                        session.setName(activityInfoDetail.getTopic());
                        session.setPortrait(firstPic());
                        session.setAccount(RenrirexContext.getPersonInfo().getUserId());

                        PushMessage.GroupExtra g = new PushMessage.GroupExtra();
                        g.gid = activityInfoDetail.getActivityId();
                        g.gp = firstPic();
                        g.gt = activityInfoDetail.getTopic();
                        session.setGroupExtra(RenrirexContext.gson.toJson(g));


                        intent.setClass(this, GroupChatActivity.class);
                        intent.putExtra("session", new Gson().toJson(session));
                        startActivity(intent);
                    }
                } else {
                    // A finished event shows a hint instead of joining. Here activityInfoDetail is
                    // used without a null check.
                    if (activityInfoDetail.isFinished()) {
                        showEndhint("活动已结束，不能加入了！");
                        return;
                    }

                    // 加入
                    if (!joinProcessing) { // 检测请求状态
                        if (loading != null) {
                            loading.show();
                        }
                        joinProcessing = true;
                        RenrirexApi.joinEvent(activityId, handler);
                    }
                }
                break;
            case R.id.bottom_mobile_tv:// 打电话
                // For someone other than the owner: an ended event shows a hint, a positive mobile
                // number first asks the server through canCall, and anything else shows a toast.
                // The owner gets the showUpDelete menu instead.
                if (activityInfoDetail != null
                        && activityInfoDetail.getUserId() != RenrirexContext
                        .getPersonInfo().getUserId()) {
                    if ((Boolean) btnPhone.getTag()) {
                        showEndhint("活动已结束，不能打电话了！");
                    } else if (activityInfoDetail.getMobile() > 0) {
                        if (loading != null) {
                            loading.show();
                        }
                        // 是否可以打电话
                        RenrirexApi.canCall(activityInfoDetail.getMobile(),
                                handler);
                    } else {
                        superToast("手机号码异常，请稍后再试...");
                    }
                } else {
                    showUpDelete();
                }
                break;
            case R.id.head:// 头像
                // The publisher's own portrait opens ModifyInfoActivity, and anyone else's opens
                // PersonInfoActivity.
                if (uId == RenrirexContext.getPersonInfo().getUserId()) { // 判断是自己
                    intent.putExtra("userid", uId);
                    intent.setClass(context, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", uId);
                    intent.setClass(context, PersonInfoActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.topic: // 话题
                // 同话题活动
                if (activityInfoDetail != null
                        && activityInfoDetail.getTopic() != null) {
                    intent.setClass(this, SameTopicEventActivity.class);
                    intent.putExtra("topic",
                            activityInfoDetail.getTopic());
                    startActivity(intent);
                }
                break;
            case R.id.question_delete_cancle: // 取消退出
                eventQuit.dismiss();
                break;
            // Confirming the quit closes the dialog, shows loading and sends quitEvent. The
            // handler then updates the local state and unsubscribes from the group.
            case R.id.question_delete_confirm:
                eventQuit.dismiss();
                if (loading != null) {
                    loading.show();
                }
                doQuit(activityId);
                break;
            case R.id.shield_cancle: // 拉黑取消
                dialog_shield.dismiss();
                break;
            // This confirm button is shared. deleteEvent tags its confirm view "delete", while the
            // view from init has no tag and so blocks the publisher. A fresh loading dialog is
            // created for the delete request.
            case R.id.shield_confirm: // 拉黑或删除活动确认
                if ("delete".equals(view.getTag())) {
                    loading = new CustomLoadingDialog(this);
                    loading.setCanceledOnTouchOutside(false);
                    loading.show();
                    doDeleteEvent(activityId);
                } else {
                    if (uId > 0) {
                        doShield(uId);
                    }
                }
                dialog_shield.dismiss();
                break;
            case R.id.show_prompt_confirm:
                choseDialog.dismiss();
                break;
            // The stored POI JSON is parsed again and passed to LocationActivity with flag 2.
            case R.id.tv_weizhi: //活动的地址位置
                if (activityInfoDetail != null && activityInfoDetail.getPoi() != null) {
                    //查看地址
                    PoiInfo poiInfo = RenrirexContext.gson.fromJson(activityInfoDetail.getPoi(), PoiInfo.class);
                    Intent intent2 = new Intent(this, LocationActivity.class);
                    intent2.putExtra("poiInfo", poiInfo);
                    intent2.putExtra("flag", 2);
                    startActivity(intent2);
                }
                break;
            // Both the member-count label and the join counter open EventMembers for a result
            // under MEMBERS.
            case R.id.event_evalute_tv_detail:
            case R.id.event_join_get: // 加入人数;
                if (activityInfoDetail != null) {
                    intent.setClass(this, EventMembers.class);
                    intent.putExtra("activityId",
                            activityId);
                    intent.putExtra("isJoin",
                            activityInfoDetail.isJoin());
                    startActivityForResult(intent, MEMBERS);
                }
                break;
            case R.id.info_data: // 查看资料
                // Popup actions. Viewing the profile requires uId above zero, and each action
                // closes the popup.
                if (uId > 0) {
                    intent.putExtra("userid", uId);
                    intent.setClass(this, PersonInfoActivity.class);
                    startActivity(intent);
                    popWindow.dismiss();
                }
                break;
            case R.id.shield: { // 拉黑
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
            }
            // Closes the popup and then toggles the report dialog at the bottom of the screen.
            case R.id.expose: { // 举报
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

    }

    //提示活动已结束，不能加入了
    private void showEndhint(String string) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_show_prompt, null);
        inflate.findViewById(R.id.show_title).setVisibility(View.GONE);
        TextView tv = (TextView) inflate.findViewById(R.id.show_content);
        tv.setText(string);
        tv.setPadding(20, 30, 10, 30);
        inflate.findViewById(R.id.show_prompt_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_shield.dismiss();
            }
        });
        dialog_shield.show();
        Window wp = dialog_shield.getWindow();
        wp.setGravity(Gravity.CENTER);
        wp.setContentView(inflate);
    }

    /**
     * Owner menu anchored to btnPhone: same width, wrap-content height (-2) and focusable. Touches
     * handled by the content view itself close it. The "up" and "img" rows open MiddlemanActivity
     * with codes 2 and 3, and the delete row opens the delete prompt.
     */
    private void showUpDelete() {

        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_updelete, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, btnPhone.getWidth(), -2, true);
        popupWindow.setTouchable(true);
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        final int[] location = new int[2];
        btnPhone.getLocationOnScreen(location);
        View viewById = contentView.findViewById(R.id.tv_up_pop);
        viewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                jpAlterEvent(2);
            }
        });
        contentView.findViewById(R.id.tv_up_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                jpAlterEvent(3);
            }
        });
        // i counts the menu rows, and the popup is placed i button-heights above the button. For
        // example, a button at y 1800 with height 120 gives y 1440 with three rows. For a finished
        // event the "up" row is hidden, so two rows give y 1560.
        int i = 3;
        if (activityInfoDetail.isFinished()) {
            viewById.setVisibility(View.GONE);
            i = 2;
        }
        int x = location[0];
        int y = location[1] - btnPhone.getHeight() * i;
        popupWindow.showAtLocation(btnPhone, Gravity.NO_GRAVITY, x, y);
        contentView.findViewById(R.id.tv_delete_pop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "删除");
                popupWindow.dismiss();
                deleteEvent();
            }
        });
    }

    /**
     * The same number is sent as the "id" extra and used as the request code. onActivityResult
     * refreshes for codes 2 and 3 and ignores others, such as 5 from the show-all footer.
     */
    private void jpAlterEvent(int  alterEvent) {
        Intent intent = new Intent();
        intent.putExtra("id", alterEvent);
        intent.putExtra("activityInfo", activityInfoDetail);
        intent.setClass(this, MiddlemanActivity.class);
        startActivityForResult(intent, alterEvent);
    }

    /**
     * Builds a delete prompt in dialog_shield's window. Both buttons route to onClick, and the
     * confirm view carries the "delete" tag that makes shield_confirm delete instead of block.
     */
    private void deleteEvent() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_shield, null);
        ((TextView) view.findViewById(R.id.dialog_message)).setText("确定删除活动？");
        view.findViewById(R.id.shield_cancle).setOnClickListener(this);
        View delete = view.findViewById(R.id.shield_confirm);
        delete.setTag("delete");
        delete.setOnClickListener(this);

        dialog_shield.show();
        Window wp = dialog_shield.getWindow();
        wp.setGravity(Gravity.CENTER);
        wp.setContentView(view);
    }

    /**
     * ShareSDK显示分享
     */
    private void showShare() {
        ShareSDK.initSDK(this);
        // 确定支持onekeyshare集成方式打开分享菜单
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // 分享时copy链接
        final Bitmap logo = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_copy_link);
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("dianwen",
                        RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT + activityInfoDetail.getActivityId());
                clipboard.setPrimaryClip(clip);
                superToast("已复制到粘贴板 ");
            }
        };
        //设置自定义的外部回调
        oks.setCustomerLogo(logo, logo, "复制链接", listener);
        //自定义内容分享
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
        oks.setTitle(activityInfoDetail.getTopic());
        // titleUrl QQ和QQ空间跳转链接
        oks.setTitleUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT + activityInfoDetail.getActivityId());
        // text是分享文本，所有平台都需要这个字段
        oks.setText("[" + activityInfoDetail.getTopic() + "]" + activityInfoDetail.getDescription() + RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT + activityInfoDetail.getActivityId());
        // 分享第一张活动图片
        if (firstPic() != null) {
            oks.setImageUrl(RenrirexApi.URL_PICTURE + firstPic());
        }
        // url在微信、QQ空间和QQ中使用，否则可以不提供
        oks.setUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT + activityInfoDetail.getActivityId());
        // comment是我对这条分享的评论，仅在人人网使用
        oks.setComment("我在这里等你哦！");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT + activityInfoDetail.getActivityId());
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Rewrites the shared title and text per platform just before sending. Wechat, QQ and QZone
     * get the topic as title and the description as text. WechatMoments gets "[topic]description"
     * as its title. Other platforms keep what showShare set.
     */
    public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

            if (Wechat.NAME.equals(platform.getName())) {
                paramsToShare.setTitle(activityInfoDetail.getTopic());
                String text = activityInfoDetail.getDescription();
                paramsToShare.setText(text);

            }
            if (WechatMoments.NAME.equals(platform.getName())) {
                String text = "[" + activityInfoDetail.getTopic() + "]" + activityInfoDetail.getDescription();
                paramsToShare.setTitle(text);
            }
            //QQ
            if (QQ.NAME.equals(platform.getName())) {
                paramsToShare.setTitle(activityInfoDetail.getTopic());
                String text = activityInfoDetail.getDescription();
                paramsToShare.setText(text);
            }
            // QQ空间
            if (QZone.NAME.equals(platform.getName())) {
                paramsToShare.setTitle(activityInfoDetail.getTopic());
                String text = activityInfoDetail.getDescription();
                paramsToShare.setText(text);
            }
        }
    }

    //订阅群
    private void subscribe(boolean isSubscribe) {
        if (isSubscribe) {
            PushService.subscribe(String.valueOf("g/{\"audience\":" + activityId + "}"), new HttpResponseHandler() {
                @Override
                public void onSuccess(int urlOrdinal, String result) {
                    // A successful subscription opens the group chat with isNewJoin set. The
                    // session is filled the same way as on the join button.
                    Intent intent = new Intent(EventDetailActivity.this, GroupChatActivity.class);
                    LetterSession session = new LetterSession();
                    session.setUid(activityInfoDetail.getActivityId());
                    session.setGender(activityInfoDetail.getGender());
                    session.setName(activityInfoDetail.getTopic());
                    session.setPortrait(firstPic());
                    session.setAccount(RenrirexContext.getPersonInfo().getUserId());

                    PushMessage.GroupExtra g = new PushMessage.GroupExtra();
                    g.gid = activityInfoDetail.getActivityId();
                    g.gp = firstPic();
                    g.gt = activityInfoDetail.getTopic();
                    session.setGroupExtra(RenrirexContext.gson.toJson(g));

                    intent.putExtra("session", new Gson().toJson(session));
                    intent.putExtra("isNewJoin", true);
                    startActivity(intent);
                }

                @Override
                public void onError(int urlOrdinal, Throwable e) {
                    superToast("群聊订阅失败");
                }
            });
        } else {
            PushService.unsubscribe(String.valueOf("g/{\"audience\":" + activityId + "}"), new HttpResponseHandler() {
                @Override
                public void onSuccess(int urlOrdinal, String result) {
                    superToast("群聊退订成功");
                    MessageDBHelper.getInstance().deleteGroupLetterSession(RenrirexContext.getPersonInfo().getUserId(), activityInfoDetail.getActivityId());
                    MessageActivity.refreshSession = activityInfoDetail.getActivityId();
                    if (isGroupChat) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onError(int urlOrdinal, Throwable e) {
                    superToast("群聊退失败");
                }
            });
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of one still showing. It
     * uses the application context and is centred.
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


    /**
     * Returns null when the event has no pictures. The group session portrait, the group extra and
     * the share image all rely on this.
     */
    private String firstPic() {
        String[] pics = activityInfoDetail.getPics();
        return pics != null && pics.length > 0 ? pics[0] : null;
    }

    /**
     * 停止下拉刷新
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() { // 刷新
        last_answerId = 0;
        RenrirexApi.getEventDetail(activityId, handler);
    }

    @Override
    public void onLoadMore() {
        RenrirexApi.getEventDetail(activityId, handler);
    }

    private void doDeleteEvent(long activityId) {
        Log.e(TAG, "发送要删除的");
        RenrirexApi.deleteEvent(activityId, handler);
    }

    public void doShield(long uId) {
        RenrirexApi.shield(uId, handler);
    }

    /**
     * Sends a report of target type 2 with the reason code chosen in the report list and no extra
     * text.
     */
    public void doReport(String activityId, long uId, int reason) {
        RenrirexApi.report(activityId, uId, 2, reason, null, handler);
    }

    /**
     * Opens ReportActivity with the target id, the target user and type 2 for a custom report.
     */
    public void Report(String activityId, long uId) {
        Intent intent = new Intent();
        intent.putExtra("targetId", activityId);
        intent.putExtra("targetUserId", uId);
        intent.putExtra("type", 2);
        intent.setClass(context, ReportActivity.class);
        startActivity(intent);
    }

    public void doQuit(long activityId) {
        RenrirexApi.quitEvent(activityId, handler);
    }

    // 点击评论时imgurl格式: 被评论用户id/昵称/评论id/评论内容
    @Override
    public void onImgItemclick(int position, int id, long index, String imgurl,
                               ImageView ic) {
        Intent intent = new Intent();
        switch (id) {
            case R.id.content_imgs: // 活动评论图片
                intent.putExtra("image", imgurl);
                intent.putExtra("index", index);
                intent.setClass(context, ImagePreviewActivity.class);
                startActivity(intent);
                break;
            case 223344: // 点击评论活动
                // The index from the adapter becomes the target of the coming reply, and the
                // parsed ids are reset so a short string cannot keep stale values.
                evaluateCurrentId = index;
                commentedUserId = 0; //被评论用户id
                deleteCommentId = 0; // 评论id
                String nickName = "";
                String content = "";
                if (imgurl != null && !"".equals(imgurl) && !imgurl.startsWith("/")) { // 为评论
                    String[] strs = imgurl.split("/");
                    if (strs.length >= 4) {
                        commentedUserId = Long.parseLong(strs[0]); // 被评论用户id
                        nickName = strs[1];
                        deleteCommentId = Long.parseLong(strs[2]);
                        content = strs[3];
                    }
                }
                // A comment by the current user offers deletion. Any other comment opens the reply
                // bar with a hint naming its author.
                if (commentedUserId == RenrirexContext.getPersonInfo().getUserId()) { //判断是不是自己
                    isDeleteDialog(); // 删除自己的回复
                } else {
                    // 回复评论
                    String hintHead = "<font color=\"#E3E3E3\">回复</font>";
                    String hintTail = "<font color=\"#E3E3E3\">: (60字以内)</font>";
                    String hintMiddle;
                    if (commentedUserId != 0) { // 被回复评论
                        hintMiddle = "<font color=\"#BBBBBB\">" + nickName
                                + "</font>";
                        chat_text.setHint(Html.fromHtml(hintHead + hintMiddle + hintTail));
                    } else {
                        hintMiddle = "<font color=\"#BBBBBB\">" + imgurl.substring(1, imgurl.length()) + "</font>";
                        chat_text.setHint(Html.fromHtml(hintHead + hintMiddle + hintTail));
                    }
                    ll_huifu.setVisibility(View.VISIBLE);
                    rl_questionReply.setVisibility(View.VISIBLE);
                    tv_ans.setText("回复" + nickName + ": " + content); //回复的内容
                    hideorShowSoftInput(true);
                }
                break;
            case R.id.head: // 点击头像
                if (index == RenrirexContext.getPersonInfo().getUserId()) { // 判断是自己
                    intent.putExtra("userid", index);
                    intent.setClass(context, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", index);
                    intent.setClass(context, PersonInfoActivity.class);
                }
                startActivity(intent);
                break;

            // The clicked POI string is passed to LocationActivity as is.
            case R.id.answer_adress: // 定位的地址
                intent.setClass(context, LocationActivity.class);
                intent.putExtra("poi", imgurl);
                startActivity(intent);
                break;
            case R.id.link_title: // 链接地址
                // AllMatchesUtils turns the link text into a Uri. A null result shows "无效的链接地址"
                // instead of starting a browser.
                Uri uri = AllMatchesUtils.parseUri(imgurl);
                if (uri != null) {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else {
                    Toast.makeText(context, "无效的链接地址", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ll_huifu.getVisibility() == View.VISIBLE) {
                hideorShowSoftInput(false);
                phiz_container.setVisibility(View.GONE);
                ll_huifu.setVisibility(View.GONE);
                rl_questionReply.setVisibility(View.GONE);
            } else {
                if (activityInfoDetail != null) {
                    Intent intent = new Intent();
                    intent.putExtra("position", position);
                    intent.putExtra("isJoin", activityInfoDetail.isJoin());
                    intent.putExtra("views", activityInfoDetail.getViews());
                    intent.putExtra("evaluateCount", activityInfoDetail.getEvaluateCount());
                    intent.putExtra("joinCount", activityInfoDetail.getMemberCount());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isRestore) {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 2:
                        Log.e(TAG, "刷新");
                        onRefresh();
                        // 不中断，继续执行下面的刷新
                    case 3:
                        Log.e(TAG, "添加照片");
                        onRefresh();
                        break;
                    // An OK result from EventMembers is treated as the current user leaving. The
                    // code clears the join flag, removes the user, lowers the member count by one
                    // and redraws the header. On the group-chat path it also finishes with
                    // RESULT_OK.
                    case MEMBERS:
                        setBtnJoinState(false);
                        setBtnQuitSrate(false);
                        activityInfoDetail.setJoin(false); // 设置退出标志
                        activityInfoDetail.setUserInfos(activityInfoDetail.removeEvent(
                                activityInfoDetail.getUserInfos(), RenrirexContext
                                        .getPersonInfo().getUserId()));
                        activityInfoDetail.setMemberCount(activityInfoDetail
                                .getMemberCount() - 1);
                        setInfoForHeader(activityInfoDetail);
                        if (isGroupChat) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Restores the flag after the one ignored result, so later results are handled.
            isRestore = true;
        }


    }

    /**
     * 开启和关闭软键盘
     *
     * @param isOpen
     */
    public void hideorShowSoftInput(boolean isOpen) {
        chat_text.setFocusable(true);
        chat_text.setFocusableInTouchMode(true);
        chat_text.requestFocus();

        InputMethodManager imm = (InputMethodManager) chat_text.getContext()
                .getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (isOpen && ll_huifu.getVisibility() == View.VISIBLE) {
            imm.showSoftInput(chat_text, 0);
            phiz_container.setVisibility(View.GONE);
        } else {
            imm.hideSoftInputFromWindow(chat_text.getWindowToken(), 0); //强制隐藏键盘
        }
    }

    /**
     * Builds a new dialog on each call and sets its layout after show(). Confirm sends
     * deleteComment only when a comment id was parsed. A response with _c 1 toasts and refreshes,
     * other codes toast a failure, and a JSON error is only logged.
     */
    private void isDeleteDialog() {
        thisFinishDialog = new AlertDialog.Builder(this).create();
        thisFinishDialog.show();
        Window window = thisFinishDialog.getWindow();
        window.setContentView(R.layout.dialog_push_question_canel);
        ((TextView) window.findViewById(R.id.iscanel)).setText("删除此条回复？");
        thisFinishCannle = (TextView) window
                .findViewById(R.id.question_canel_no);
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
                    RenrirexApi.deleteComment(deleteCommentId, new HttpResponseHandler() {
                        @Override
                        public void onSuccess(int urlOrdinal, String ret) {
                            try {
                                if (new JSONObject(ret).getInt("_c") == 1) {
                                    superToast("删除成功");
                                    onRefresh();
                                } else {
                                    superToast("删除失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int urlOrdinal, Throwable e) {
                            superToast("删除失败");
                        }
                    });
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
        // chat_text is null when init never ran, so the keyboard is hidden only after init. A
        // screen opened from a share link starts HomeTabActivity as it closes.
        super.onDestroy();
        if (chat_text != null) {
            hideorShowSoftInput(false);
        }
        if (isShare) {
            Intent intent = new Intent();
            intent.setClass(this, HomeTabActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        // A positive MessageActivity.refreshSession, for example one set by an unsubscribe, makes
        // the page reload its detail when shown again.
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        if (MessageActivity.refreshSession > 0) {
            onRefresh();
        }
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the Umeng page session started in onResume.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    private TextView iKnow;
    private TextView showContent;
    private TextView showTitle;
    private View showPromptView;
    /**
     * Created by initChoseDialog and reused for both kinds of call-not-allowed prompt.
     */
    private AlertDialog choseDialog;
    /**
     * Window of choseDialog, kept after the first show and given the prompt view each time.
     */
    private Window wpp;

    /**
     * Show-all footer, created once and added to the list once.
     */
    private View showAll;
    // 网络请求数据
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            // Every failure dismisses loading. A failed detail request closes the screen because
            // there is nothing to show. Other failures only stop the list animation.
            if (loading.isShowing()) {
                loading.dismiss();
            }
            if (urlOrdinal == RenrirexApi.Url.getEventDetail.ordinal()) {
                Toast.makeText(context, "网络访问失败", Toast.LENGTH_SHORT).show();
                finish();
            }
            if (listview != null) {
                onLoad();
            }
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            // Until init() has run the list view is null, so stopping the refresh animation has
            // to wait.
            if (listview != null) {
                onLoad();
            }

            // When _c is 1 and canCall is true, it dials at once with ACTION_CALL on "tel:" plus
            // the stored number; the platform allows this only with the CALL_PHONE permission. Any
            // other answer shows the busy-time prompt.
            if (urlOrdinal == RenrirexApi.Url.canCall.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        if (result.getBoolean("canCall")) {
                            // 直接打电话
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:"
                                    + activityInfoDetail.getMobile()));
                            startActivity(intent);
                        } else {
                            // 时间段不允许拨打电话
                            if (choseDialog == null) {
                                initChoseDialog();
                            }
                            if (showPromptView == null) {
                                initCallTimeCloseView();
                            }
                            choseDialog.show();

                            if (wpp == null) {
                                wpp = choseDialog.getWindow();
                            }
                            wpp.setGravity(Gravity.CENTER);
                            wpp.setContentView(showPromptView);
                        }
                    } else {
                        if (choseDialog == null) {
                            initChoseDialog();
                        }
                        if (showPromptView == null) {
                            initCallTimeCloseView();
                        }
                        choseDialog.show();

                        if (wpp == null) {
                            wpp = choseDialog.getWindow();
                        }
                        wpp.setGravity(Gravity.CENTER);
                        wpp.setContentView(showPromptView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The guard is released first. On _c 1 the local model becomes joined, gains the
            // current user and one member, the header is redrawn, and subscribe(true) opens the
            // group chat once the subscription succeeds.
            if (urlOrdinal == RenrirexApi.Url.joinEvent.ordinal()) {
                joinProcessing = false;
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        setBtnJoinState(true);
                        setBtnQuitSrate(true);
                        activityInfoDetail.setJoin(true);
                        activityInfoDetail.getUserInfos().add(
                                RenrirexContext.getPersonInfo());
                        activityInfoDetail.setMemberCount(activityInfoDetail
                                .getMemberCount() + 1);
                        setInfoForHeader(activityInfoDetail);
                        subscribe(true);
                    } else { // 加入失败
                        Toast.makeText(context, "加入失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Mirror of joining: the user is removed, the count goes down by one, and
            // subscribe(false) drops the group session.
            if (urlOrdinal == RenrirexApi.Url.quitEvent.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        setBtnJoinState(false);
                        setBtnQuitSrate(false);
                        activityInfoDetail.setJoin(false); // 设置退出标志
                        activityInfoDetail.setUserInfos(activityInfoDetail
                                .removeEvent(activityInfoDetail.getUserInfos(),
                                        RenrirexContext.getPersonInfo()
                                                .getUserId()));
                        activityInfoDetail.setMemberCount(activityInfoDetail
                                .getMemberCount() - 1);
                        setInfoForHeader(activityInfoDetail);
                        subscribe(false);
                    } else { // 退出失败
                        Toast.makeText(context, "退出失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Block and report treat a JSON parse error the same as a failure code and show the
            // failure toast.
            if (urlOrdinal == RenrirexApi.Url.shield.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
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
            // On _c 1 the new comment from "evaluate" is added to the model and put at the top of
            // the adapter list, and the count header is raised by one. _c 403 shows a
            // session-expired toast.
            if (urlOrdinal == RenrirexApi.Url.evaluateEvent.ordinal()) { // 评价活动
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        EvaluateInfo add = RenrirexContext.gson.fromJson(
                                result.getString("evaluate"),
                                EvaluateInfo.class);
                        if (add != null) {
                            activityInfoDetail.getEvaluateInfos().add(add);
                            activityInfoDetail.setEvaluateCount(activityInfoDetail
                                    .getEvaluateCount() + 1);
                            headerevaluateCount.setVisibility(View.VISIBLE);
                            headerevaluateCountTv.setText("评论("
                                    + activityInfoDetail.getEvaluateCount() + ")");
                            eventEvaluteAdapter.getListData().add(0, add);
                            eventEvaluteAdapter.notifyDataSetChanged();
                        }
                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // A delete response with _c 1 closes the screen with refresh = 0 in the result, so
            // the caller can reload its list.
            if (urlOrdinal == RenrirexApi.Url.deleteEvent.ordinal()) { // 删除活动
                loading.dismiss();
                try {
                    if (new JSONObject(ret).getInt("_c") == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("refresh", 0);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Handles detail responses from onCreate, init, refresh and load-more alike. Codes
            // other than 1 toast; 2 also deletes the local notice, and 2 and 5 close the screen.
            if (urlOrdinal == RenrirexApi.Url.getEventDetail.ordinal()) {
                LogUtil.i("==- ret question :" + ret);
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // The group-chat path lands here first. Its bottom bar, header and list
                        // were not built in onCreate, so init() runs now. init() sends its own
                        // detail request, and once the list view exists that second response takes
                        // the normal path below. Returning early matters: the views used below do
                        // not exist until init() has finished.
                        if (result.has("activity")) {
                            // Checks that "activity" is an object, throwing into the JSON catch if
                            // it is not, before Gson parses the same value as a string.
                            result.getJSONObject("activity");
                            activityInfoDetail = RenrirexContext.gson.fromJson(result.getString("activity"), ActivityInfo.class);
                            if (listview == null) {
                                init();
                                // Only the group chat waits for this screen's result; notices and
                                // share links set isGroupChat just to load the detail first.
                                isGroupChat = getCallingActivity() != null;
                                return;
                            }
                        }

                        // 有图加图片列表
                        if (!isPhotoAlbum) {
                            addImg();
                        }
                        // 设置头部
                        setInfoForHeader(activityInfoDetail);
                        // A refresh clears the old comments and hides the count header. It is
                        // shown again below when the new count is positive.
                        if (last_answerId == 0) {
                            eventEvaluteAdapter.clearListData();
                            headerevaluateCount.setVisibility(View.GONE);
                        }
                        // Whatever the count, pull-load stays off. With ten or more comments the
                        // id of the last one is kept in last_answerId.
                        if (activityInfoDetail.getEvaluateInfos().size() == 0) { // 无更多回答
                            listview.setPullLoadEnable(false); // 禁止上拉动作
                        } else if (activityInfoDetail.getEvaluateInfos().size() > 0
                                && activityInfoDetail.getEvaluateInfos().size() < 10) { // 无更多多余回答
                            listview.setPullLoadEnable(false);
                        } else {
                            listview.setPullLoadEnable(false);
                            last_answerId = activityInfoDetail.getEvaluateInfos()
                                    .get(activityInfoDetail.getEvaluateInfos()
                                            .size() - 1).getEvaluateId();
                        }
                        eventEvaluteAdapter.addItemDatas(activityInfoDetail
                                .getEvaluateInfos());
                        if (activityInfoDetail.getEvaluateCount() > 0) {
                            headerevaluateCount.setVisibility(View.VISIBLE);
                            headerevaluateCountTv.setText("评论("
                                    + activityInfoDetail.getEvaluateCount()
                                    + ")");
                        }

                        // imgview 图片
                        if (imgviewCounts != null && activityInfoDetail.getAlbum().length > 0) {
                            imgviewCounts
                                    .setText("图片("
                                            + activityInfoDetail.getAlbum().length
                                            + ")");
                            if (activityInfoDetail.getAlbum().length >= 9) {
                                String[] albumImg = new String[9];
                                for (int i = 0; i < albumImg.length; i++) {
                                    albumImg[i] = activityInfoDetail.getAlbum()[i];
                                }
                                mGridadapters.setData(Arrays.asList(albumImg));
                                if (showAll == null) {
                                    showAll = View.inflate(context,
                                            R.layout.item_show_all, null);
                                    listview.addFooterView(showAll);
                                }
                                showAll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        jpAlterEvent(5);
                                    }
                                });

                            } else {
                                mGridadapters
                                        .setData(Arrays.asList(activityInfoDetail.getAlbum()));
                            }

                            mGridadapters.notifyDataSetChanged();

                        }
                        eventEvaluteAdapter.notifyDataSetChanged();
                    } else if (result.getInt("_c") == 3) {
                        Toast.makeText(context, "此问题没有回答", Toast.LENGTH_SHORT)
                                .show();

                    } else if (result.getInt("_c") == 2) {
                        Toast.makeText(context, "活动不存在", Toast.LENGTH_SHORT)
                                .show();
                        MessageDBHelper.getInstance().deleteNotice(id);
                        finish();

                    } else if (result.getInt("_c") == 5) {
                        Toast.makeText(context, "活动已删除", Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    /**
     * Starts true so that results arriving on a normal return are handled.
     */
    private boolean isRestore = true;
    /**
     * Created on the first superToast call and then reused.
     */
    private Toast superToast = null;
    /**
     * Bottom button bar. setInfoForHeader decides its visibility from the end time, the join state
     * and ownership.
     */
    private LinearLayout bottomBtnLayout;
    private boolean isFootMark = false;
    /**
     * Starts from the extras. After init runs from the handler, it is true only when a caller
     * waits for this screen's result.
     */
    private boolean isGroupChat = false;
    /**
     * Set from the "share" extra. onDestroy then opens HomeTabActivity.
     */
    private boolean isShare = false;
    /**
     * Target of the next comment: activityId for a comment on the event, or the adapter index of
     * the clicked comment. btn_send sends only in the first case.
     */
    private long evaluateCurrentId;
    /**
     * Title footer of the album, created in addImg. A null value tells the detail handler there is
     * no album grid to update.
     */
    private TextView imgviewCounts;

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
        return false;
    }
}
