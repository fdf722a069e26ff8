/*
 * Looks up a user by mobile number and either shows that user with an invite button or offers to
 * send an SMS invitation. searchSub validates the number and sends searchByMobile. The handler
 * shows the user card when _c is 1, or opens the invite dialog when _c is 3. The invite button
 * sends getFollower for the current domain, but only when the signed-in user is that domain's
 * owner. One loading dialog, created in initView, is shown before each request and closed by the
 * handler on every reply.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机好友界面
 */
public class SearchUserFromMobileActivity extends Activity implements View.OnClickListener {

    private EditText searchEt = null;// 搜索框
    private TextView doSearch = null;// 搜索按钮
    private RelativeLayout searchUser = null;// 搜到的用户
    private ImageView head = null;// 头像
    private TextView name = null;// 名字
    private ImageView sex = null;// 性别
    private TextView km = null;// 公里数
    private TextView btnOk = null;// 邀请

    private UserInfo userInfo = null;

    private AlertDialog thisFinishDialog = null;// 未注册邀请提示
    private TextView thisFinishCannle = null;// 未注册邀请提示
    private TextView thisFinishOk = null;// 未注册邀请提示

    private Dialog loading = null;

    HttpResponseHandler handler = new HttpResponseHandler() {
        public void handleMessage(android.os.Message msg) {
            // loading is created in initView before any request can be sent, so it is already set
            // when a reply arrives.
            if (loading.isShowing()) {
                loading.dismiss();
            }
            super.handleMessage(msg);
        }

        public void onSuccess(int urlOrdinal, String ret) {
            if (urlOrdinal == RenrirexApi.Url.getFollower.ordinal()) {
                try {
                    JSONObject result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(SearchUserFromMobileActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                        // After a successful invitation the search box is cleared and the card
                        // hidden, so the next search starts empty.
                        searchEt.setText("");
                        if (searchUser.getVisibility() == View.VISIBLE) {
                            searchUser.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(SearchUserFromMobileActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SearchUserFromMobileActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                }
            }

            if (urlOrdinal == RenrirexApi.Url.searchByMobile.ordinal()) {
                try {
                    JSONObject data = new JSONObject(ret);
                    if (data.getInt("_c") == 1) {// 加载成功
                        // The card is filled only when the reply parses to a user. A missing user
                        // on code 1 leaves the screen unchanged.
                        userInfo = RenrirexContext.gson.fromJson(data.getString("user"), UserInfo.class);
                        if (userInfo != null) {
                            showInfo(userInfo);
                        }
                    } else if (data.getInt("_c") == 3) {// 没有此用户
                        // The server's _m text is passed to the dialog and becomes the SMS body if
                        // the user chooses to invite.
                        isFinishDialog(data.getString("_m"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_searchuserfrommobile);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(this);

        searchEt = (EditText) findViewById(R.id.search_key);
        doSearch = (TextView) findViewById(R.id.search);
        doSearch.setOnClickListener(this);

        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);

        searchUser = (RelativeLayout) findViewById(R.id.layoutss);
        head = (ImageView) findViewById(R.id.qus_head_img);
        name = (TextView) findViewById(R.id.qus_name);
        sex = (ImageView) findViewById(R.id.qus_img_sex);
        km = (TextView) findViewById(R.id.qus_tv_juli);
        btnOk = (TextView) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 返回
                this.finish();
                break;
            case R.id.search:// 查询
                // Any previous result is hidden before a new search, so a failed lookup does not
                // leave the old card showing.
                if (searchUser.getVisibility() == View.VISIBLE) {
                    searchUser.setVisibility(View.GONE);
                }
                searchSub();
                break;
            case R.id.btn_ok:// 确认
                // The invite is sent only when a domain exists, a user was found, the domain id is
                // non-zero and the signed-in user's id equals the domain's user id. Otherwise the
                // tap does nothing.
                if (RenrirexContext.getDomainInfo() != null) {
                    if (userInfo != null) {// 用户
                        if (RenrirexContext.getDomainInfo().getDomainId() != 0) {
                            if (RenrirexContext.getDomainInfo().getUserId() == RenrirexContext.getPersonInfo().getUserId()) {// 管理员
                                loading.show();
                                // The invited user's id is sent as a decimal string.
                                RenrirexApi.getFollower(RenrirexContext.getDomainInfo().getDomainId(), userInfo.getUserId() + "", handler);
                            }
                        }
                    }
                }
                break;

        }
    }

    /**
     * 提交搜索内容
     */
    private void searchSub() {
        String mobile = searchEt.getText().toString().trim();
        // An empty box triggers a prompt, and a number that fails CommonUtils.isMobile triggers
        // another. Only a number that passes is parsed and searched.
        if (mobile == null || mobile.equals("")) {
            Toast.makeText(this, "请填写手机号码", Toast.LENGTH_SHORT).show();
        } else {
            if (!CommonUtils.isMobile(mobile)) {// 手机验证
                Toast.makeText(this, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
            } else {
                long mobilePhone = Long.parseLong(mobile);
                loading.show();
                RenrirexApi.searchByMobile(mobilePhone, handler);
            }
        }
    }

    /**
     * 填充数据
     */
    private void showInfo(final UserInfo userInfo) {
        // The avatar URL is the picture base URL plus the user's portrait path. The distance text
        // is built from the user's longitude and latitude.
        ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + userInfo.getPortrait(), head, R.drawable.pic_loading);
        name.setText(userInfo.getNickName());
        km.setText(CommonUtils.getDistance(userInfo.getLng(), userInfo.getLat()));
        searchUser.setVisibility(View.VISIBLE);
    }

    /**
     * 发邀请短信
     * 
     * @param content
     */
    private void sendMes(String content) {
        // The recipient is whatever is in the search box when the invite is confirmed.
        // ACTION_SENDTO with an smsto: URI opens a messaging app with the body filled in.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + searchEt.getText().toString().trim()));
        sendIntent.putExtra("sms_body", content);
        startActivity(sendIntent);
    }

    /**
     * 用户不存在处理
     * 
     * @param content
     */
    private void isFinishDialog(final String content) {
        // -------询问是否邀请对话框---------
        thisFinishDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced, because the window's layout
        // is only ready after show().
        thisFinishDialog.show();
        Window window = thisFinishDialog.getWindow();
        window.setContentView(R.layout.dialog_push_question_canel);

        TextView y = (TextView) window.findViewById(R.id.iscanel);
        y.setText("你搜索的用户还没注册点伴，是否邀请TA开通点伴？");
        y.setTextSize(16);

        thisFinishCannle = (TextView) window.findViewById(R.id.question_canel_no);
        thisFinishCannle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                thisFinishDialog.dismiss();
            }
        });
        thisFinishOk = (TextView) window.findViewById(R.id.question_canel_yes);
        thisFinishOk.setText("邀请");
        // Confirming closes the dialog first and then opens the SMS composer with the
        // server-supplied text.
        thisFinishOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                thisFinishDialog.dismiss();
                sendMes(content);
            }
        });
    }

}
