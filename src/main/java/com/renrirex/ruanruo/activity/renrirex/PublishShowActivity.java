/*
 * Screen for publishing a picture post. On first resume it opens the picture picker, then a topic
 * chooser, and lets the user write up to 60 characters with help from an emoji panel before
 * sending. The picked paths in mNewSelectedImages drive the preview and decide whether the screen
 * stays open, because onResume finishes it once the picker leaves nothing selected. The emoji
 * panel is a ViewPager of grids with a blank page at each end, matching indicator dots, and the
 * current field mapping the visible page to its FaceAdapter. Sending checks the stored location,
 * joins the paths and calls RenrirexApi.publishQuestion, whose reply reaches the handler field,
 * which shows the outcome and on success finishes, optionally returning the created question JSON.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.dianwen.ChooseTopicForShowActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.Emoji;
import com.renrirex.ruanruo.utils.face.FaceAdapter;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.utils.face.ViewPagerAdapter;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishShowActivity extends Activity implements OnClickListener,
        OnItemClickListener {

    private static final String TAG = PublishShowActivity.class
            .getSimpleName();

    // 控件
    private ImageButton btnTime = null, btnFace = null;

    private ImageView back = null;
    private EditText mEditTextContent = null;

    private ImageView pics_container = null;

    private RelativeLayout topicLayout = null;

    private TextView topic = null;

    private boolean isKeys = false;
    private Intent intent = null;
    // 界面切换动画
    private AnimationSet animationSet;

    /**
     * 回调接口
     *
     * @see OnCorpusSelectedListener
     */
    private OnCorpusSelectedListener mListener = null;
    private ViewPager vp_face = null; // 表情显示区域
    private ArrayList<View> pageViews = null; // 数据源
    private LinearLayout layout_point = null; // 控制点的层
    private ArrayList<ImageView> pointViews = null; // 点图片的数组
    private List<List<Emoji>> emojis = null;
    private View view = null;
    private List<FaceAdapter> faceAdapters = null;
    /**
     * Index into faceAdapters of the emoji page on screen; it is the ViewPager position minus one
     * because pager page 0 is a blank spacer.
     */
    private int current = 0;// 当前表情页

    /**
     * Main-thread handler used to run the panel toggles 300 ms after a keyboard hide request.
     */
    private Handler mHandler = new Handler();

    /**
     * Receives the publishQuestion reply; onSuccess acts only when flag equals the ordinal of
     * RenrirexApi.Url.publishQuestion.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        /**
         * 处理其他异常情况
         */
        public void handleMessage(Message msg) {
            // Other outcomes close the loading dialog first; an arg1 of 1002 additionally closes
            // the screen.
            if (loading.isShowing()) {
                loading.dismiss();
            }
            if (msg.arg1 == 1002) {
                finish();
            }
            super.handleMessage(msg);
        }

        @Override
        public void onSuccess(int flag, String result) {
            if (flag == RenrirexApi.Url.publishQuestion.ordinal()) {
                try {
                    JSONObject object = new JSONObject(result);
                    // _c is the server status: 1 is success, 403 an expired session, anything else
                    // a failure; a reply that is not valid JSON or lacks _c lands in the catch and
                    // shows the same failure toast.
                    if (object.getInt("_c") == 1) {
                        Toast.makeText(PublishShowActivity.this,
                                "发布成功", Toast.LENGTH_SHORT).show();
                        // The created question is handed back only when isResult holds (the
                        // default unless the isresult extra says otherwise) and the reply carries
                        // a question object.
                        if (isResult && object.optJSONObject("question") != null) {
                            Intent i = new Intent();
                            i.putExtra("question", object.getJSONObject("question")
                                    .toString());
                            PublishShowActivity.this.setResult(RESULT_OK, i);
                        }
                        finish();
                    } else if (object.getInt("_c") == 403) {
                        Toast.makeText(PublishShowActivity.this,
                                "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PublishShowActivity.this,
                                "发布失败 ", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PublishShowActivity.this,
                            "发布失败 ", Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    private View plusItemView = null;

    // 添加信息内容
    private LinearLayout makeLinkLayout = null,// 添加链接
            makePicLayout = null,// 添加图片
            makePasserLayout = null;// 添加途人

    private Dialog loading = null; // loading

    /**
     * Paths returned by the picture picker under newPics; empty means no picture yet, which makes
     * onResume reopen the picker or close the screen, and lets back leave without confirmation
     * when the text is also empty.
     */
    private ArrayList<String> mNewSelectedImages = new ArrayList<String>();

    private Resources res = null;
    /**
     * Request codes that route onActivityResult to the picture branch or the topic branch.
     */
    private final int FORPHOTO = 1; // 调取图库请求码
    private final int FORTOPIC = 100001;

    /**
     * Visibility value passed straight to publishQuestion; nothing in this class changes it from
     * 0.
     */
    private int queetion_visibility = 0;
    // 确定取消按钮的dialog
    private AlertDialog thisFinishDialog = null;

    private TextView thisFinishCannle = null, thisFinishOk = null;

    private Intent mIntent = null;

    private boolean isResult = true;

    // 是否第一次进入
    private boolean isFirstResume = true;

    /**
     * Set by onRestoreInstanceState so the next onActivityResult skips its handling once; it is
     * cleared there or in onResume.
     */
    private boolean isRestore = false;

    // 是否第一次拿到topic

    private boolean isFirstGetTopic = true;

    /**
     * One reused toast, so repeated messages replace the shown text instead of queueing behind
     * each other.
     */
    private Toast superToast = null;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        isRestore = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishquestion);

        RenrirexContext.addActivity(this);

        res = getResources();
        // Each inner list becomes one grid page of the emoji panel, so this must be loaded before
        // Init_viewPager runs.
        emojis = FaceConversionUtil.getInstace().pages;
        PicUtils.resetState();
        mIntent = getIntent();
        animationSet = new AnimationSet(true);
        initView();

        // Order matters: the dots are created from pageViews, and the pager listener set in
        // Init_Data reads pointViews.
        Init_viewPager();
        Init_Point();
        Init_Data();

        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        // Without the isresult extra isResult stays true.
        if (mIntent.hasExtra("isresult")) {
            isResult = mIntent.getBooleanExtra("isresult", false);
        }
    }


    public void initView() {

        topicLayout = (RelativeLayout) findViewById(R.id.topic_layout);

        topicLayout.setOnClickListener(this);

        topic = (TextView) findViewById(R.id.topic);

        makeLinkLayout = (LinearLayout) findViewById(R.id.layout_link);
        makeLinkLayout.setOnClickListener(this);

        makePicLayout = (LinearLayout) findViewById(R.id.layout_pics);
        makePicLayout.setOnClickListener(this);

        makePasserLayout = (LinearLayout) findViewById(R.id.layout_passers);
        makePasserLayout.setOnClickListener(this);
        makePasserLayout.setVisibility(View.GONE);

        plusItemView = findViewById(R.id.ll_plus_item);
        plusItemView.setOnClickListener(this);

        vp_face = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.iv_image);

        btnFace = (ImageButton) findViewById(R.id.btn_face);
        btnFace.setOnClickListener(this);

        view = findViewById(R.id.ll_facechoose);

        findViewById(R.id.btn_send).setOnClickListener(this);

        mEditTextContent = (EditText) findViewById(R.id.yy);
        mEditTextContent.setHint("给图片添加描述");
        mEditTextContent.setHintTextColor(res.getColor(R.color.ccc));
        mEditTextContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Caps the text at 60 characters: pasting up to 65 keeps the first 60 and puts the
                // cursor at the end; setText fires this watcher again, but at length 60 the check
                // no longer matches, so it stops there.
                if (mEditTextContent.getText().toString().length() > 60) {
                    Toast.makeText(PublishShowActivity.this, "限60个文字", Toast.LENGTH_SHORT).show();
                    mEditTextContent.setText(mEditTextContent.getText()
                            .subSequence(0, 60));
                    mEditTextContent.setSelection(60);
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

        // Tapping the text field routes through onClick to collapse both panels.
        mEditTextContent.setOnClickListener(this);
        btnTime = (ImageButton) findViewById(R.id.btn_time);
        // The plus button is hidden, yet its icon is still switched whenever the extra-items panel
        // is closed elsewhere.
        btnTime.setVisibility(View.GONE);
        btnTime.setOnClickListener(this);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        pics_container = (ImageView) findViewById(R.id.pics_container);
        pics_container.setOnClickListener(this);

        btnFace.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏表情选择框
     */
    public boolean hideFaceView() {
        // Returns true only when the panel was open and got hidden, so onKeyDown can consume back
        // in that case alone.
        boolean result = false;
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            result = true;
            Log.e(TAG, "表情");

        }
        return result;
    }

    /**
     * 初始化viewPager
     */
    private void Init_viewPager() {
        // A transparent blank page goes first and another last around the grids, so onPageSelected
        // can bounce the pager off either end.
        pageViews = new ArrayList<View>();
        View view = new View(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(view);
        faceAdapters = new ArrayList<FaceAdapter>();

        // One seven-column grid per emoji page, each using this activity as item listener; its
        // adapter is kept in faceAdapters at index i so onItemClick can find it through current.
        for (int i = 0; i < emojis.size(); i++) {
            GridView grid = new GridView(this);
            FaceAdapter adapter = new FaceAdapter(this, emojis.get(i));
            grid.setAdapter(adapter);
            faceAdapters.add(adapter);
            grid.setOnItemClickListener(this);
            grid.setNumColumns(7);
            grid.setBackgroundColor(Color.TRANSPARENT);
            grid.setHorizontalSpacing(1);
            grid.setVerticalSpacing(12);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setCacheColorHint(0);
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            grid.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            grid.setGravity(Gravity.CENTER);
            pageViews.add(grid);

        }

        View view2 = new View(this);
        view2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(view2);
    }

    /**
     * 初始化点
     */
    private void Init_Point() {
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        // One dot per pager page, spacers included: 3 emoji pages give 5 pages and 5 dots, of
        // which dots 0 and 4 are hidden and dot 1 starts highlighted to match the initial page 1.
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.d1);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            // Width and height are raw pixel values of 8, not density-scaled.
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);
        }
    }

    /**
     * 填充数据
     */
    private void Init_Data() {

        vp_face.setAdapter(new ViewPagerAdapter(pageViews));

        // Starts on the first real grid; current 0 is that grid's adapter index.
        vp_face.setCurrentItem(1);
        current = 0;
        vp_face.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // The pager index is converted before any bounce; a bounce re-enters this method
                // with the neighbouring page and recomputes current.
                current = arg0 - 1;
                // 描绘分页点
                draw_Point(arg0);
                // 如果是第一屏或者是最后一屏禁止滑动，其实这里实现的是如果滑动的是第一屏则跳转至第二屏，如果是最后一屏则跳转到倒数第二屏.
                if (arg0 == pointViews.size() - 1 || arg0 == 0) {
                    // With 5 pages, landing on 4 jumps back to 3 (current ends as 2) and landing
                    // on 0 jumps to 1 (current ends as 0).
                    if (arg0 == 0) {
                        vp_face.setCurrentItem(arg0 + 1);// 第二屏
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_face.setCurrentItem(arg0 - 1);// 倒数第二屏
                        pointViews.get(arg0 - 1).setBackgroundResource(
                                R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    /**
     * 绘制分页点
     *
     */
    public void draw_Point(int index) {
        // Starts at 1 because dot 0 is always hidden; only the dot at index gets the highlighted
        // drawable.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    /**
     * 监听返回键，如果表情框弹出，首先收起
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isHide = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back is consumed in stages: an open emoji panel closes first, then an open
            // extra-items panel, and only after that may the screen be left.
            isHide = hideFaceView();
            if (isHide) {
                return true;
            }
            if (plusItemView.getVisibility() == View.VISIBLE) {
                plusItemView.setVisibility(View.GONE);
                btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
                return true;
            }
            // With no text and no pictures there is nothing to lose, so the default back handling
            // runs.
            if (mEditTextContent.getText().toString().equals("")
                    && mNewSelectedImages.isEmpty()
            ) {
                return super.onKeyDown(keyCode, event);
            }

            // A confirm dialog already on screen is not stacked again.
            if (null != thisFinishDialog && thisFinishDialog.isShowing()) {
                return super.onKeyDown(keyCode, event);
            }
            isFinishDialog();
            return true;

        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Builds a fresh confirm dialog on each call and keeps it in thisFinishDialog so callers can
     * check isShowing; the custom layout is set on the dialog's window after show(), replacing the
     * builder's default content.
     */
    private void isFinishDialog() {
        thisFinishDialog = new AlertDialog.Builder(this).create();
        thisFinishDialog.show();

        Window window = thisFinishDialog.getWindow();

        // 加载自定义布局
        window.setContentView(R.layout.dialog_push_question_canel);

        TextView iscanel = (TextView) window.findViewById(R.id.iscanel);
        iscanel.setText("真的不把快乐分享给小伙伴了吗？");

        thisFinishCannle = (TextView) window.findViewById(R.id.question_canel_no);
        thisFinishCannle.setOnClickListener((new OnClickListener() {

            @Override
            public void onClick(View v) {

                thisFinishDialog.dismiss();
            }
        }));

        thisFinishOk = (TextView) window
                .findViewById(R.id.question_canel_yes);
        thisFinishOk.setOnClickListener((new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 确定
                thisFinishDialog.dismiss();
                // Confirming discards the draft by finishing without sending.
                finish();

            }
        }));

    }

    /**
     * 处理图片资源
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result arriving while isRestore is set is skipped once and the flag is cleared.
        if (!isRestore) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case FORPHOTO:

                        // 此处添加获取图片资源
                        if (data.hasExtra("newPics")) {
                            // Setting isFirstResume again means that if the picker returned an
                            // empty newPics list, the next onResume reopens the picker rather than
                            // finishing.
                            isFirstResume = true;
                            // The picker's list replaces the previous selection rather than adding
                            // to it.
                            mNewSelectedImages.clear();
                            mNewSelectedImages.addAll(data
                                    .getStringArrayListExtra("newPics"));
                            if (!mNewSelectedImages.isEmpty()) {
                                // The link option is shown only while no picture is selected.
                                makeLinkLayout.setVisibility(View.GONE);
                            } else {
                                makeLinkLayout.setVisibility(View.VISIBLE);
                            }

                            pics_container.setVisibility(View.VISIBLE);
                            if (!mNewSelectedImages.isEmpty()) {
                                // Only the first path is previewed, decoded to a size chosen by
                                // PicUtils.
                                pics_container.setImageBitmap(PicUtils
                                        .decodeFileToSuitableBitmap(mNewSelectedImages
                                                .get(0)));
                            }

                            // Only the picker launched from onResume leads on to the topic
                            // chooser; picks started from the preview or the pictures option clear
                            // isFirstGetTopic first.
                            if (isFirstGetTopic) {
                                this.intent = new Intent(this, ChooseTopicForShowActivity.class);
                                this.intent.putExtra("isFirstGetTopic", true);
                                startActivityForResult(intent, FORTOPIC);
                            }


                        }
                        break;
                    case FORTOPIC:
                        // A topic result is applied only when it carries the topic extra; the case
                        // then falls into default, which just breaks.
                        if (null != data && data.hasExtra("topic")) {
                            topic.setText(data.getStringExtra("topic"));
                        }
                    default:
                        break;
                }

            }
        } else {
            isRestore = false;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Built on the application context and re-centred each time it is shown.
     */
    private void superToast(String content) {
        if (superToast == null) {
            superToast = Toast.makeText(RenrirexContext.appContext, content,
                    Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }

    // 发布

    private void send() {

        // The text is read before the location check but trimmed only when it is sent.
        String contString = mEditTextContent.getText().toString();

        // A stale stored location blocks sending with a toast, and the loading dialog is not shown
        // in that case.
        if (RenrirexContext.getLocation().isTimeworn()) {
            superToast("定位失败,请稍后发布");
        } else {

            String topicName = topic.getText().toString().trim();

            // An empty or blank topic falls back to the default topic name 一起.
            if (topicName.equals("")) {
                topicName = "一起";
            }

            // In this class, the loading dialog is dismissed in the handler's handleMessage.
            loading.show();

            // pics stays null without pictures; otherwise the paths are joined by single spaces,
            // so [a.jpg, b.jpg] gives "a.jpg b.jpg" once the trailing space is cut.
            String pics = null;
            if(!mNewSelectedImages.isEmpty()){
                StringBuilder sb = new StringBuilder();
                for(String path:mNewSelectedImages){
                    sb.append(path);
                    sb.append(" ");
                }
                pics = sb.substring(0,sb.length()-1);
            }
            // inviteuserid comes from the launching intent; when it is absent, getStringExtra
            // yields null and that is passed on.
            RenrirexApi.publishQuestion(0, RenrirexContext.getLocation().lng,
                    RenrirexContext.getLocation().lat, contString.trim(), 0, pics,
                    mIntent.getStringExtra("inviteuserid"), queetion_visibility, handler, null, null, 0,
                    topicName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.back:
                // Mirrors the back key without the panel steps: an empty draft finishes at once,
                // otherwise the confirm dialog is shown unless it is already open.
                hideInput();

                if (mEditTextContent.getText().toString().equals("")
                        && mNewSelectedImages.isEmpty()
                ) {

                    finish();
                    return;
                }
                if (null != thisFinishDialog && thisFinishDialog.isShowing()) {
                    return;
                }
                isFinishDialog();
                break;
            // 发送
            case R.id.btn_send:
                // Sending first collapses the keyboard and both panels.
                hideInput();
                hideFaceView();
                plusItemView.setVisibility(View.GONE);
                btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
                send();
                break;
            case R.id.yy:
                hideFaceView();
                // isKeys only feeds this log line; it hides and re-shows the keyboard to probe
                // whether it was up.
                Log.e(TAG, "" + isKeys());
                plusItemView.setVisibility(View.GONE);
                btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
                break;
            case R.id.pics_container:
            case R.id.layout_pics:
                // Picking again from here skips the automatic topic chooser; the picker is limited
                // to one picture.
                isFirstGetTopic = false;
                hideInput();
                hideFaceView();
                plusItemView.setVisibility(View.GONE);
                btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
                this.intent = new Intent(this, PicsActivity.class);
                intent.putExtra("canCheckedCount", 1);
                startActivityForResult(intent, FORPHOTO);
                break;
            case R.id.topic_layout:
                // A topic chosen by hand comes back through the FORTOPIC branch of
                // onActivityResult.
                this.intent = new Intent(this, ChooseTopicForShowActivity.class);
                startActivityForResult(intent, FORTOPIC);
                break;
            // 表情
            case R.id.btn_face:

                hideInput();
                // The toggle runs 300 ms later on mHandler, after the keyboard hide request has
                // been made.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        plusItemView.setVisibility(View.GONE);
                        btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
                        if (view.getVisibility() == View.VISIBLE) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300);

                break;
            case R.id.btn_time:
                hideInput();
                // Same delayed pattern; the plus icon switches between its open and closed
                // drawables along with the panel.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hideFaceView();
                        if (plusItemView.getVisibility() == View.VISIBLE) {
                            plusItemView.setVisibility(View.GONE);
                            btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
                        } else {
                            plusItemView.setVisibility(View.VISIBLE);
                            btnTime.setImageResource(R.drawable.pushquestion_pius_item_open);
                        }
                    }

                }, 300);
                break;
        }

    }

    /**
     * 判断是否有软键盘弹出
     */
    private boolean isKeys() {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        // hideSoftInputFromWindow returns true when the keyboard was shown, so it is shown again
        // to leave the state as it was.
        if (imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0)) {
            imm.showSoftInput(mEditTextContent, 0);
            return true;
        } else
            return false;
    }

    /**
     * 选择表情
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // current picks the adapter of the visible page, and position indexes that page's grid.
        Emoji emoji = (Emoji) faceAdapters.get(current).getItem(position);
        // The delete key removes a whole bracketed face code when the caret follows a ]: text
        // "hi[smile]" with the caret at 9 deletes from 2 to 9, leaving "hi"; otherwise the one
        // character before the caret goes.
        if (emoji.getId() == R.drawable.face_del_icon) {
            int selection = mEditTextContent.getSelectionStart();
            String text = mEditTextContent.getText().toString()
                    .substring(0, selection);
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                if ("]".equals(text2) && text.lastIndexOf("[") >= 0) {
                    int start = text.lastIndexOf("[");
                    int end = selection;
                    mEditTextContent.getText().delete(start, end);
                    return;
                }
                mEditTextContent.getText().delete(selection - 1, selection);
            }
        }
        // Only emojis with a character code are inserted, as a span that FaceConversionUtil builds
        // from the drawable id and the code.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (null != mListener)
                mListener.onCorpusSelected(emoji);
            int selection = mEditTextContent.getSelectionStart();
            SpannableString spannableString = FaceConversionUtil.getInstace()
                    .addFace(this, emoji.getId(), emoji.getCharacter());
            Editable edit = mEditTextContent.getEditableText();// 获取EditText的文字
            // A missing selection (-1) or a caret at the end appends; otherwise the face is
            // inserted at the caret.
            if (selection < 0 || selection >= edit.length()) {
                edit.append(spannableString);
            } else {
                edit.insert(selection, spannableString);
            }

        }
    }

    /**
     * 表情选择监听
     *
     */
    public interface OnCorpusSelectedListener {

        /**
         * Called from onItemClick with each emoji that has a character code, before it is
         * inserted.
         */
        void onCorpusSelected(Emoji emoji);

        void onCorpusDeleted();
    }

    // 触摸屏幕时收起表情和更多选项，并弹出软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity touch events are those no child view consumed, so tapping empty space collapses
        // both panels and forces the keyboard up.
        hideFaceView();
        plusItemView.setVisibility(View.GONE);
        btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
        showInput();
        return super.onTouchEvent(event);
    }

    /**
     * 展示软键盘
     */
    private void showInput() {
        // 让键盘显示
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as hideInput does.
        imm.showSoftInput(mEditTextContent, InputMethodManager.SHOW_FORCED);

    }

    /**
     * 隐藏软键盘
     */
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden before the screen leaves the foreground, and the analytics page
        // is ended before the session is paused, the reverse of the order in onResume.
        hideInput();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = false;
        // Without pictures the screen cannot stay: the first resume opens the picker, and a later
        // resume still without pictures finishes, as happens when the picker is cancelled and no
        // RESULT_OK list arrives.
        if (mNewSelectedImages.isEmpty()) {
            if (isFirstResume) {
                isFirstResume = false;
                this.intent = new Intent(this, PicsActivity.class);
                intent.putExtra("canCheckedCount", 1);
                startActivityForResult(intent, FORPHOTO);
            } else {
                finish();
            }
        }

        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    // 销毁发布界面

    @Override
    protected void onDestroy() {
        mNewSelectedImages.clear();
        super.onDestroy();
    }

    /**
     * 图片和表情 界面切换动画
     */
    private void showOrHideAnnimation(int flag, View view) {
        // Flag 1 makes the view visible and slides it down from one parent height above; flag 2
        // hides it and plays a slide up by one parent height; any other flag does nothing.
        if (flag == 1) {
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
                    0, TranslateAnimation.RELATIVE_TO_PARENT, -1,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0);
            translateAnimation.setDuration(400);
            // Each call also adds its translation to the shared animationSet, while the view runs
            // only the single translation.
            animationSet.addAnimation(translateAnimation);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(translateAnimation);
        } else {
            if (flag == 2) {
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0,
                        TranslateAnimation.RELATIVE_TO_PARENT, -1);
                translateAnimation.setDuration(400);
                animationSet.addAnimation(translateAnimation);
                view.setVisibility(View.GONE);
                view.startAnimation(translateAnimation);

            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen from the picker or the topic chooser starts with both panels
        // collapsed.
        hideFaceView();
        plusItemView.setVisibility(View.GONE);
        btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
    }
}
