/*
 * Shows another user's profile and offers actions on that user. The profile is requested once in
 * onCreate, using the user id from the launching intent. One HttpResponseHandler receives the
 * profile, block and report replies and tells them apart by URL ordinal. A profile reply is parsed
 * with Gson into the info field, and showPersonInfo then fills the views and the album strip from
 * it. A single onClick switch serves the page buttons, a drop-down popup with block and report
 * entries, and the block and report dialogs built in initViews. The portrait, answer, invite and
 * message actions check info for null, because it stays null until the first successful reply.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.AnsweredActivity;
import com.renrirex.ruanruo.activity.EvaluteActivity;
import com.renrirex.ruanruo.activity.MyShowsActivity;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.event.FootMarkActivity;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.adapter.GalleryAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.HorizontalListView;
import com.renrirex.ruanruo.widget.MyHorizontalLayout;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends Activity implements View.OnClickListener {

    private HorizontalListView photo_album; // 相册

    private ImageView portrait; // 头像
    private ImageView portrait_bg; // 头像背景
    private ImageView gender; // 性别图标
    private TextView age; // 年龄
    private TextView disatnce; // 地理位置（距离）

    private GalleryAdapter galleryAdapter;

    /**
     * Id of the profile being shown. It stays 0 when the launching intent has no userid extra, and
     * that 0 is still sent in the profile request.
     */
    private long uId;
    private TextView name; // 昵称
    private TextView tv_autograph; // 个性签名
    private TextView tv_nickname; // 昵称
    private TextView tv_autograph_content; // 个性签名
    private TextView tv_profession; // 职业
    private TextView tv_profession_content; // 职业
    private ImageView talentStatus = null; // 达人
    private TextView tv_v;
    private LinearLayout gender_antherbg;
    private RelativeLayout rl_event; // 参与的活动
    private RelativeLayout rl_ask; // 秀问题
    private RelativeLayout rl_answer; // 帮回答
    private View view1;
    private TextView answer_count;
    private RelativeLayout rl_evaluate; // 被点评数量
    private TextView evaluate_count; // 好评数
    private ImageView ask_count_more;
    private ImageView answer_count_more;
    private ImageView evaluate_count_more;
    private ImageView evaluate;
    private ImageView report;

    private AlertDialog dialog_report;
    private View dialog_report_view;

    private AlertDialog dialog_shield;
    private View dialog_shield_view;

    private View autograph;
    private View nickname;
    private View profession;

    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    private TextView tv6;

    private Context mContext;

    private CustomLoadingDialog loading;

    private MyHorizontalLayout photo_album_lay; // 相册

    private ArrayList<String> photo_album_list;

    private PopupWindow popWindow;

    private View popWindow_view;

    private TextView shield_confirm;
    private TextView shield_cancle;

    private TextView shield; // 拉黑
    private TextView expose; // 举报

    private LinearLayout per_info_scroll; // 点击空白处

    private ImageLoader loader;

    private LinearLayout invite_layout; // 邀请他去看看
    /**
     * Null until a profile reply is parsed. Several click cases test it to tell whether data has
     * arrived.
     */
    private UserInfo info;

    private LinearLayout letter_layout; // 发私信

    private ImageView back;

    private TextView personData;// 个人资料
    private View personData_line;

    /**
     * Shared by all three requests made here. Each reply is routed by comparing urlOrdinal with an
     * ordinal of RenrirexApi.Url, and a reply counts as success only when its _c field equals 1.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            // The loading dialog is shown before every request in this class, so each reply
            // dismisses it first, whichever request it answers.
            if (loading.isShowing()) {
                loading.dismiss();
            }
            if (urlOrdinal == RenrirexApi.Url.getUserInfo.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Gson gson = new Gson();
                        // Only the user object inside the reply is mapped onto UserInfo.
                        // showPersonInfo reads info directly, so info must be assigned before that
                        // call.
                        info = gson.fromJson(result.getJSONObject("user")
                                .toString(), UserInfo.class);
                        showPersonInfo();
                    } else {
                        Toast.makeText(PersonInfoActivity.this, "获取用户资料失败",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // On malformed JSON the failure toast is shown, and info keeps its previous
                    // value, which is null on the first load.
                    e.printStackTrace();
                    Toast.makeText(PersonInfoActivity.this, "获取用户资料失败",
                            Toast.LENGTH_SHORT).show();
                }
            }
            // The block and report branches catch any Exception, so a missing _c field or non-JSON
            // text also shows the failure toast.
            if (urlOrdinal == RenrirexApi.Url.shield.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(PersonInfoActivity.this, "拉黑成功",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PersonInfoActivity.this, "拉黑失败",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(PersonInfoActivity.this, "拉黑失败",
                            Toast.LENGTH_SHORT).show();

                }
            }
            if (urlOrdinal == RenrirexApi.Url.report.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(PersonInfoActivity.this, "举报成功",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PersonInfoActivity.this, "举报失败",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(PersonInfoActivity.this, "举报失败",
                            Toast.LENGTH_SHORT).show();

                }
            }
        }

    };

    /**
     * When the launching intent carries an isFrom extra, isResult becomes true. The invite button
     * then returns this stored intent with RESULT_OK instead of opening the publish screen.
     */
    private Intent mIntent = null;
    private boolean isResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_person_info);

        mContext = this;
        loader = ImageLoader.getInstance();

        mIntent = getIntent();
        if (mIntent.hasExtra("userid")) {
            uId = mIntent.getLongExtra("userid", 0);
        }
        initViews();
        if (mIntent.hasExtra("isFrom")) {
            isResult = true;
        }

        // The loading dialog must exist before doGetPersonInfo runs, because the handler dismisses
        // it when the reply arrives. Touching outside the dialog does not close it.
        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        doGetPersonInfo(uId);

    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        name = (TextView) findViewById(R.id.name);
        report = (ImageView) findViewById(R.id.report);
        report.setOnClickListener(this);
        portrait_bg = (ImageView) findViewById(R.id.porarait_bg);
        portrait = (ImageView) findViewById(R.id.portrait);
        portrait.setOnClickListener(this);
        talentStatus = (ImageView) findViewById(R.id.iv_v);
        tv_v = (TextView) findViewById(R.id.tv_v);
        gender_antherbg = (LinearLayout) findViewById(R.id.gender_antherbg);
        gender = (ImageView) findViewById(R.id.gender);
        age = (TextView) findViewById(R.id.age);
        disatnce = (TextView) findViewById(R.id.distance);
        photo_album = (HorizontalListView) findViewById(R.id.photo_album);
        photo_album_lay = (MyHorizontalLayout) findViewById(R.id.photo_album_lay);
        rl_event = (RelativeLayout) findViewById(R.id.rl_event);
        rl_event.setOnClickListener(this);
        rl_ask = (RelativeLayout) findViewById(R.id.rl_ask);
        ask_count_more = (ImageView) findViewById(R.id.ask_count_more);
        rl_ask.setOnClickListener(this);
        ask_count_more.setOnClickListener(this);

        rl_answer = (RelativeLayout) findViewById(R.id.rl_answer);
        answer_count = (TextView) findViewById(R.id.answer_count);
        answer_count_more = (ImageView) findViewById(R.id.answer_count_more);
        rl_answer.setOnClickListener(this);
        answer_count_more.setOnClickListener(this);
        view1 = (View) findViewById(R.id.view1);
        rl_evaluate = (RelativeLayout) findViewById(R.id.rl_evaluate);
        evaluate_count = (TextView) findViewById(R.id.evaluate_count);
        evaluate_count_more = (ImageView) findViewById(R.id.evaluate_count_more);
        evaluate = (ImageView) findViewById(R.id.evaluate);
        rl_evaluate.setOnClickListener(this);
        evaluate_count_more.setOnClickListener(this);
        autograph = findViewById(R.id.autograph);
        tv_autograph = (TextView) autograph.findViewById(R.id.title);
        tv_autograph_content = (TextView) autograph.findViewById(R.id.content);
        nickname = findViewById(R.id.nickname);
        tv_nickname = (TextView) nickname.findViewById(R.id.title);
        profession = findViewById(R.id.profession);
        tv_profession = (TextView) profession.findViewById(R.id.title);
        tv_profession_content = (TextView) profession
                .findViewById(R.id.content);

        tv_autograph.setText("签名");
        tv_nickname.setText("昵称");
        tv_profession.setText("职业");
        // Both dialogs are created empty. Their inflated views are attached to the dialog window
        // each time they are shown in onClick.
        dialog_report = new AlertDialog.Builder(this).create();
        dialog_report_view = View.inflate(mContext,
                R.layout.dialog_report_question_answer_layout, null);

        tv2 = (TextView) dialog_report_view.findViewById(R.id.tv2);
        tv2.setOnClickListener(this);

        tv3 = (TextView) dialog_report_view.findViewById(R.id.tv3);

        tv3.setOnClickListener(this);

        tv4 = (TextView) dialog_report_view.findViewById(R.id.tv4);
        tv4.setOnClickListener(this);

        tv5 = (TextView) dialog_report_view.findViewById(R.id.tv5);
        tv5.setOnClickListener(this);

        tv6 = (TextView) dialog_report_view.findViewById(R.id.tv6);
        tv6.setOnClickListener(this);
        dialog_shield = new AlertDialog.Builder(this).create();
        dialog_shield_view = View.inflate(this, R.layout.dialog_shield, null);
        shield_cancle = (TextView) dialog_shield_view
                .findViewById(R.id.shield_cancle);
        shield_cancle.setOnClickListener(this);
        shield_confirm = (TextView) dialog_shield_view
                .findViewById(R.id.shield_confirm);
        shield_confirm.setOnClickListener(this);
        popWindow_view = View.inflate(this,
                R.layout.popupwindow_report_question_answer_layout, null);
        // The popup is 150 dp wide and built with focusable false. This class closes it explicitly
        // through closePupwindow: from the back button, the page rows, the touch listener below
        // and onTouchEvent.
        popWindow = new PopupWindow(popWindow_view, CommonUtils.dp2pixel(150),
                LayoutParams.WRAP_CONTENT, false);
        personData = (TextView) popWindow_view.findViewById(R.id.info_data);
        personData_line = (View) popWindow_view
                .findViewById(R.id.info_data_line);
        // The profile-data entry of the shared popup layout and its line view are hidden on this
        // screen.
        personData.setVisibility(View.GONE);
        personData_line.setVisibility(View.GONE);

        shield = (TextView) popWindow_view.findViewById(R.id.shield);
        shield.setOnClickListener(this);

        expose = (TextView) popWindow_view.findViewById(R.id.expose);
        expose.setOnClickListener(this);

        invite_layout = (LinearLayout) findViewById(R.id.invite_layout);
        invite_layout.setOnClickListener(this);
        letter_layout = (LinearLayout) findViewById(R.id.letter_layout);
        letter_layout.setOnClickListener(this);
        per_info_scroll = (LinearLayout) findViewById(R.id.per_info_scroll);
        // Any touch on the content area closes the popup. Returning false leaves the event
        // unconsumed, so the normal handling of that area continues.
        per_info_scroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closePupwindow();

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One intent object is prepared for whichever case starts an activity; cases that start
        // nothing leave it unused.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
                closePupwindow();
                finish();
                break;
            case R.id.report:
                // The report icon toggles the popup, anchoring it below the icon.
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                } else {
                    popWindow.showAsDropDown(v);
                }
                break;
            case R.id.portrait:// 头像
                if (info != null) {
                    intent.putExtra("portrait_path", info.getPortrait());
                    intent.setClass(this, PersonInfoShowPortraitAcitivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.rl_event:// 参与的活动
                intent.putExtra("userId", uId);
                intent.setClass(this, FootMarkActivity.class);
                startActivity(intent);
                break;
            case R.id.ask_count_more:
            case R.id.rl_ask:
                closePupwindow();// 秀问题
                intent.putExtra("userId", uId);
                intent.setClass(this, MyShowsActivity.class);
                startActivity(intent);
                break;
            case R.id.answer_count_more:
            case R.id.rl_answer:// 帮回答
                closePupwindow();
                // The answered list opens only when the loaded count is above zero. This matches
                // showPersonInfo, which hides the arrow when the count is zero.
                if (info != null && info.getAnswerCount() > 0) {
                    intent.putExtra("userId", uId);
                    intent.setClass(this, AnsweredActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.evaluate_count_more:
            case R.id.rl_evaluate:// 被点评
                closePupwindow();
                intent.setClass(this, EvaluteActivity.class);
                intent.putExtra("userId", uId);
                startActivity(intent);
                break;
            // 邀请他去看看
            case R.id.invite_layout:
                closePupwindow();
                // When the screen was opened for a result, the launching intent itself is returned
                // unchanged. The caller therefore gets back the extras it sent, including userid.
                if (isResult) {
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else if (info != null) {
                    intent.setClass(mContext, PublishShowActivity.class);
                    intent.putExtra("isresult", isResult);
                    intent.putExtra("inviteportrait", info.getPortrait());
                    // The user id travels here as a String, while other screens receive uId as a
                    // long under the key userId.
                    intent.putExtra("inviteuserid", String.valueOf(info.getUserId()));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "正在获取用户信息，请稍等...", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // 发私信
            case R.id.letter_layout:
                closePupwindow();
                if (info != null) {
                    // The chat screen receives the other user's id, gender, name and portrait,
                    // plus the account id from RenrirexContext.getPersonInfo(). These are
                    // serialized with Gson into one JSON string extra.
                    LetterSession session = new LetterSession();
                    session.setUid(info.getUserId());
                    session.setGender(info.getGender());
                    session.setName(info.getNickName());
                    session.setPortrait(info.getPortrait());
                    session.setAccount(RenrirexContext.getPersonInfo().getUserId());

                    Gson gson = new Gson();
                    intent.putExtra("session", gson.toJson(session));
                    intent.setClass(this, ChatActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "正在获取用户信息，请稍等...", Toast.LENGTH_SHORT)
                            .show();
                }

                break;

            // tv2, tv3 and tv4 report at once with type codes 1, 7 and 5. Each passes uId both as
            // the target id string and as the user id, and the reply is handled in handler.
            case R.id.tv2:
                loading.show();
                doReport(String.valueOf(uId), uId, 1);
                dialog_report.dismiss();
                break;
            case R.id.tv3:
                loading.show();
                doReport(String.valueOf(uId), uId, 7);
                dialog_report.dismiss();
                break;
            case R.id.tv4:
                loading.show();
                doReport(String.valueOf(uId), uId, 5);
                dialog_report.dismiss();
                break;
            // tv5 does not call doReport. It opens ReportActivity with the same target and user
            // ids and type 1.
            case R.id.tv5:
                intent.putExtra("targetId", String.valueOf(uId));
                intent.putExtra("targetUserId", uId);
                intent.putExtra("type", 1);
                intent.setClass(this, ReportActivity.class);
                startActivity(intent);
                dialog_report.dismiss();
                break;
            case R.id.tv6:
                if (dialog_report.isShowing())
                    dialog_report.dismiss();
                break;
            case R.id.shield_cancle:
                dialog_shield.dismiss();
                break;
            case R.id.shield_confirm:
                // Blocking happens only after confirmation in dialog_shield; the shield entry in
                // the popup just opens that dialog.
                loading.show();
                doShield(uId);
                dialog_shield.dismiss();
                break;
            case R.id.shield:// 拉黑
                // setContentView comes after show() because AlertDialog installs its own layout
                // when first shown, which would replace a view set earlier. This dialog is
                // centered.
                if (!dialog_shield.isShowing()) {
                    dialog_shield.show();
                    Window wp = dialog_shield.getWindow();
                    wp.setGravity(Gravity.CENTER);
                    wp.setContentView(dialog_shield_view);
                } else {
                    dialog_shield.dismiss();
                }
                closePupwindow();
                break;
            case R.id.expose:// 举报
                closePupwindow();
                if (!dialog_report.isShowing()) {
                    // The report dialog is placed at the bottom of the window, and the popup is
                    // closed before it opens.
                    dialog_report.show();
                    Window wp = dialog_report.getWindow();
                    wp.setGravity(Gravity.BOTTOM);
                    wp.setContentView(dialog_report_view);
                } else {
                    dialog_report.dismiss();
                }
                break;

        }
    }

    /**
     * Fills the page from info. It is called only from the profile reply after info is assigned,
     * so info is non-null here.
     */
    private void showPersonInfo() {
        int year = 0;
        int mouth = 0;
        int day = 0;
        name.setText(info.getNickName());
        // The same portrait URL is loaded twice: into the avatar with a loading placeholder, and
        // into the background with a default background image.
        loader.loadSmallPicture(RenrirexApi.URL_PICTURE + info.getPortrait(),
                portrait, R.drawable.pic_loading);
        loader.loadSmallPicture(RenrirexApi.URL_PICTURE + info.getPortrait(),
                portrait_bg, R.drawable.default_portrait_bg);
        // Gender 2 selects the red background and the girl icon. Every other value, including 0,
        // selects the blue background and the boy icon.
        if (info.getGender() == 2) {
            gender_antherbg.setBackgroundResource(R.drawable.circle_rectangle_red_bg);
            gender.setImageResource(R.drawable.item_renrirex_item_girl);
        } else {
            gender_antherbg
                    .setBackgroundResource(R.drawable.circle_rectangle_blun_bg);
            gender.setImageResource(R.drawable.item_renrirex_item_boy);
        }
        // Year, month and day are taken from the birthday in milliseconds; the month is made
        // 1-based by adding 1. The age is only the difference of calendar years, so a birth year
        // 25 below the current one shows 25, followed by the constellation text for that month and
        // day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(info.getBirthday());
        year = c.get(Calendar.YEAR);
        mouth = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        c.clear();
        c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // A zero birthday leaves the age text unset, even though the fields above were computed
        // from it.
        if (info.getBirthday() != 0) {
            age.setText(String.valueOf(c.get(Calendar.YEAR) - year)
                    + CommonUtils.getConstellation(mouth, day));
        }
        // A zero last-login time replaces the elapsed-time text with a fixed notice, placed after
        // the distance and a | separator.
        if (info.getLastLoginTime() == 0) {
            disatnce.setText(CommonUtils.getDistance(info.getLng(),
                    info.getLat()) + "|此人消失了");
        } else {
            disatnce.setText(CommonUtils.getDistance(info.getLng(),
                    info.getLat())
                    + "|"
                    + CommonUtils.getCompareTime(System.currentTimeMillis(),
                    info.getLastLoginTime()));
        }
        if (info.getAnswerCount() > 0) {
            answer_count.setText(String.valueOf(info.getAnswerCount()));
            answer_count_more.setVisibility(View.VISIBLE);
        } else {
            answer_count.setText("0");
            answer_count_more.setVisibility(View.GONE);
        }
        // With reviews, the count and its arrow show and the evaluate image hides; with none, the
        // reverse. Exactly one of the two is visible.
        if (info.getEvaluateCount() > 0) {
            evaluate_count.setVisibility(View.VISIBLE);
            evaluate_count.setText(String.valueOf(info.getEvaluateCount()));
            evaluate_count_more.setVisibility(View.VISIBLE);
            evaluate.setVisibility(View.GONE);
        } else {
            evaluate_count.setVisibility(View.GONE);
            evaluate_count.setText("0");
            evaluate_count_more.setVisibility(View.GONE);
            evaluate.setVisibility(View.VISIBLE);
        }

        // 个性签名是否显示
        if (info.getDescription() != null
                && !"".equals(info.getDescription().trim())) {
            tv_autograph_content.setText(info.getDescription());
        } else {
            autograph.setVisibility(View.GONE);
        }
        // 昵称
        nickname.setVisibility(View.GONE);

        IsPlusV(info.getTalentStatus());

        // 职业
        if (info.getJob() != null && !"".equals(info.getJob().trim())) {
            tv_profession_content.setText(info.getJob());
        } else {
            profession.setVisibility(View.GONE);
        }

        // view1 follows the signature row: once that row is gone, view1 is hidden too.
        if (autograph.getVisibility() == View.GONE) {
            view1.setVisibility(View.GONE);
        }
        // Album setup runs last and also reads info.
        initGallery();
    }

    /**
     * @param i 达人状态，1 时显示加V标识，0 时隐藏
     */
    private void IsPlusV(int i) {
        // Values other than 0 and 1 match no case and leave both views as the layout set them.
        switch (i) {
            case 0:
                talentStatus.setVisibility(View.GONE);
                tv_v.setVisibility(View.GONE);
                break;
            case 1:
                talentStatus.setVisibility(View.VISIBLE);
                tv_v.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initGallery() {
        // The list is rebuilt on each call, so entries from an earlier call are not kept.
        photo_album_list = new ArrayList<String>();
        if (info.getAlbum() != null && !info.getAlbum().equals("")) {
            // The album string holds picture paths separated by single spaces, so "a b" gives two
            // entries. Repeated inner spaces would give empty entries, while trailing empty
            // entries are dropped by split.
            String[] array = info.getAlbum().split(" ");
            for (int i = 0; i < array.length; i++) {
                photo_album_list.add(array[i]);
            }
            galleryAdapter = new GalleryAdapter(photo_album_list, this);
            photo_album.setAdapter(galleryAdapter);

            photo_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent intent = new Intent();
                    // AlbumActivity gets the whole album string and the tapped position rather
                    // than the split list, with other set to true.
                    intent.putExtra("album", info.getAlbum());
                    intent.putExtra("position", position);
                    intent.putExtra("other", true);
                    intent.putExtra("userid", uId);
                    intent.setClass(PersonInfoActivity.this, AlbumActivity.class);
                    startActivity(intent);
                }
            });
        } else {// 相册为空
            // Without album paths, both the list and its container are hidden.
            photo_album.setVisibility(View.GONE);
            photo_album_lay.setVisibility(View.GONE);
        }
    }

    /***
     * 举报
     */
    public void doReport(String tid, long uid, int type) {
        // The third argument is always 1 and the fifth is null. Every caller in this class passes
        // uId both as tid and as uid.
        RenrirexApi.report(tid, uid, 1, type, null, handler);
    }

    /***
     * 获取用户资料
     *
     * @param uid
     */
    private void doGetPersonInfo(long uid) {
        // Called once from onCreate. The reply arrives in handler, which calls showPersonInfo on
        // success.
        RenrirexApi.getUserInfo(uid, handler);
    }

    /***
     * 以下是 拉黑
     */
    private void doShield(long uid) {
        // The reply is handled in handler under the shield ordinal, and only a toast reports the
        // result.
        RenrirexApi.shield(uid, handler);
    }

    /**
     * Does nothing when the popup is not showing, so callers need not check first.
     */
    public void closePupwindow() {
        if (popWindow.isShowing()) {
            popWindow.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself also close the popup before the normal handling
        // runs.
        closePupwindow();
        return super.onTouchEvent(event);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and page end are paired by class name across onResume and onPause.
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
