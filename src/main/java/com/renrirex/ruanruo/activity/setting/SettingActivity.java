/*
 * Runs the settings screen. onCreate registers the activity with RenrirexContext, inflates the
 * layout, and calls init(), which points the menu rows, the back button and the two buttons of a
 * prebuilt exit dialog at the one onClick handler. onClick switches on the view id. Most rows
 * start a sub-screen, and the exit row shows the dialog. In that dialog, "close" sends the user to
 * the home screen, while "exit" logs out, stops PushService, opens LoginActivity and calls
 * RenrirexContext.exit(). The share row builds a OnekeyShare panel each time it is tapped, and
 * onResume/onPause pair MobclickAgent page and session calls.
 */
package com.renrirex.ruanruo.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.ShieldListActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.service.PushService;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends Activity implements View.OnClickListener {

    private TextView notify;
    private TextView feedback;
    private TextView renrirex;
    private TextView privace;
    private TextView share = null;
    private TextView app_exit;
    private Context context = null;
    private AlertDialog sharePop = null;
    private TextView shield;
    private AlertDialog dialog = null;
    private LinearLayout dialog_layout = null;
    private TextView exit;
    private TextView close = null;
    private View popView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with RenrirexContext before the layout is set, so it is tracked even
        // if setup below throws.
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_setting);
        init();
    }

    /**
     * Stores this activity in context for later inflation and PushService calls, then binds each
     * row. The exit dialog and its layout are built once here but attached only in the app_exit
     * case, so the exit and close buttons inside dialog_layout need their listeners now.
     */
    public void init() {
        context = this;
        notify = (TextView) findViewById(R.id.notify);
        notify.setOnClickListener(this);
        findViewById(R.id.not_disturb).setOnClickListener(this);
        renrirex = (TextView) findViewById(R.id.statement);
        renrirex.setOnClickListener(this);
        feedback = (TextView) findViewById(R.id.feedback);
        feedback.setOnClickListener(this);
        shield = (TextView) findViewById(R.id.shield_list);
        shield.setOnClickListener(this);
        privace = (TextView) findViewById(R.id.privace_setting);
        privace.setOnClickListener(this);
        share = (TextView) findViewById(R.id.share_setting);
        share.setOnClickListener(this);
        app_exit = (TextView) findViewById(R.id.app_exit);
        app_exit.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        // The dialog is created without being shown; its window content is installed on the first
        // show(), which is why the custom layout is set later rather than here.
        dialog = new AlertDialog.Builder(this).create();
        dialog_layout = (LinearLayout) View.inflate(context, R.layout.dialog_system_exit_layout, null);
        exit = (TextView) dialog_layout.findViewById(R.id.exit);
        exit.setOnClickListener(this);
        close = (TextView) dialog_layout.findViewById(R.id.close);
        close.setOnClickListener(this);
    }

    /**
     * Inflates the share layout into popView and creates a dialog that closes on an outside touch;
     * the layout is not attached to the dialog here.
     */
    private void inintSharePop() {
        popView = View.inflate(context, R.layout.layout_pop_share, null);

        sharePop = new AlertDialog.Builder(this).create();
        sharePop.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // One handler serves every row and both dialog buttons; a single Intent is made up front
        // and only the branch that launches something configures it.
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.mycount:
                intent.setClass(this, ModifyInfoActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.notify:
                intent.setClass(this, NotificationSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.not_disturb:
                intent.setClass(this, DoNotDisturbActivity.class);
                startActivity(intent);
                break;
            case R.id.statement:
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback:
                intent.setClass(this, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.shield_list:
                intent.setClass(this, ShieldListActivity.class);
                startActivity(intent);
                break;
            case R.id.privace_setting:
                intent.setClass(this, PrivaceSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.app_exit:
                // Shows first, then sets gravity and content on the window, because the dialog's
                // own content is created on the first show and would replace a layout set before
                // it.
                dialog.show();
                Window wp = dialog.getWindow();
                wp.setGravity(Gravity.CENTER);
                wp.setContentView(dialog_layout);
                break;
            case R.id.close:
                // Closes the exit dialog, then sends the user to the home screen with ACTION_MAIN
                // plus CATEGORY_HOME; this activity is not finished and stays in its task.
                if (dialog.isShowing())
                    dialog.dismiss();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                break;

            // Log out and stop the push service first. Then start the login screen in a new task,
            // and only after that call RenrirexContext.exit(), so the launch is already queued.
            case R.id.exit:
                RenrirexContext.logOut();
                PushService.actionStop(context);
                intent.setClass(this, LoginActivity.class);
                // NEW_TASK starts the login screen apart from this activity's task, which
                // RenrirexContext.exit() is called on right after.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                RenrirexContext.exit();
                break;
            case R.id.share_setting:
                showShare();
                break;
            default:
                break;
        }
    }

    /**
     * Initializes ShareSDK on every call, then fills a OnekeyShare with fixed title, text, image,
     * link, comment and site values. SSO is turned off for authorization before the share picker
     * is shown.
     */
    private void showShare() {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("找玩伴，上点伴" );

        // titleUrl是标题的网络链接
        oks.setTitleUrl("http://www.sharehost.example");

        // text是分享文本
        oks.setText("上点伴，周围总能找到与你合拍的小伙伴" );

        // imageUrl是图片的网络路径
        oks.setImageUrl("http://m.sharehost.example/img/picture/share.png");

        // The shared link is the same address as the title link and the site link.
        oks.setUrl("http://www.sharehost.example");

        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本" );
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://www.sharehost.example");

        // 启动分享GUI
        oks.show(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page before pausing the session, the reverse of onResume's order, so each page
        // start has a matching end.
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
