/*
 * Shows the signed-in user's profile summary and a menu of settings entries. Every tap goes
 * through one onClick switch keyed by view id, including taps on the exit dialog's own buttons.
 * showInfo reads RenrirexContext.getPersonInfo() into the header, and runs again on every resume,
 * so edits made in ModifyInfoActivity appear on return. The exit button logs out, stops push,
 * opens LoginActivity and then calls RenrirexContext.exit(), while close only sends the user to
 * the home screen. Sharing builds a fixed OnekeyShare message.
 */
package com.renrirex.ruanruo.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.renrirex.ruanruo.activity.setting.AboutActivity;
import com.renrirex.ruanruo.activity.setting.FeedbackActivity;
import com.renrirex.ruanruo.activity.setting.NotificationSettingActivity;
import com.renrirex.ruanruo.activity.setting.PrivaceSettingActivity;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.ShieldListActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.ZoneCode;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends Activity implements View.OnClickListener {
	//我的账户
	private RelativeLayout rl_mycount = null;
	private ImageView portrait = null;
	private ImageView gender = null;
	private TextView name = null;
	private TextView zone = null;
	//通知提醒
	private TextView notify;
	//关于
	private TextView renrirex;
	//反馈
	private TextView feedback;
	
	//屏蔽列表
	private TextView shield;
	private TextView privace;
	private TextView share;
	private TextView app_exit;
	/**
	 * Location codes read in showInfo; when both are zero, no location is shown and the zone text
	 * is left blank.
	 */
	private int province_code,city_code;
	private TextView exit;
	private TextView close;
	private Context context = null;
	
	private AlertDialog sharePop = null;
	/**
	 * Exit confirmation dialog; it is created empty in init and only gets dialog_layout as its
	 * window content when app_exit is tapped.
	 */
	private AlertDialog dialog = null;
	private LinearLayout dialog_layout = null;
	//ImageLoader
	private ImageLoader imageloader = null;
	private View popView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Registers this screen with RenrirexContext, the same holder whose exit() the logout path
	// calls.
	RenrirexContext.addActivity(this);
	setContentView(R.layout.activity_setting);
	init();
	}
	public void init() {
	context = this;
	imageloader = ImageLoader.getInstance();
	rl_mycount = (RelativeLayout) findViewById(R.id.mycount);
	rl_mycount.setOnClickListener(this);
	portrait = (ImageView) findViewById(R.id.portrait);
	name = (TextView) findViewById(R.id.name);
	gender = (ImageView) findViewById(R.id.gender);
	zone = (TextView) findViewById(R.id.zone);
	notify = (TextView) findViewById(R.id.notify);
	notify.setOnClickListener(this);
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
	
	dialog = new AlertDialog.Builder(this).create();
	
	// The dialog's buttons are looked up in this inflated layout, not in the activity layout, and
	// wired to this activity so their ids reach the same onClick switch.
	dialog_layout = (LinearLayout) View.inflate(context,
	R.layout.dialog_system_exit_layout, null);
	exit = (TextView) dialog_layout.findViewById(R.id.exit);
	exit.setOnClickListener(this);
	close = (TextView) dialog_layout.findViewById(R.id.close);
	close.setOnClickListener(this);
	// Fills the header at once; onResume calls showInfo again, so on first start it runs twice.
	showInfo();
	}
	private void inintSharePop()
	{
	popView = View.inflate(context,R.layout.layout_pop_share, null);
	sharePop = new AlertDialog.Builder(this).create();
	sharePop.setCanceledOnTouchOutside(true);
	}
	@Override
	public void onClick(View v) {
	final int id = v.getId();
	Intent intent = new Intent();
	switch (id) {
	case R.id.mycount:
	intent.setClass(this, ModifyInfoActivity.class);
	// The header picks up any edits made there through showInfo in onResume.
	startActivityForResult(intent, 0);
	break;
	case R.id.notify:
	intent.setClass(this, NotificationSettingActivity.class);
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
	case R.id.share_setting:
	showShare();
	break;
	case R.id.app_exit:
	// show() runs first and the custom layout is put into the window afterwards, so AlertDialog's
	// own content setup during show does not replace dialog_layout.
	dialog.show();
	Window wp = dialog.getWindow();
	wp.setGravity(Gravity.CENTER);
	wp.setContentView(dialog_layout);
	break;
	case R.id.close:
	if (dialog.isShowing()) {
	dialog.dismiss();
	}
	// ACTION_MAIN with CATEGORY_HOME opens the launcher, moving the app to the background without
	// logging out or finishing any activity.
	intent.setAction(Intent.ACTION_MAIN);
	intent.addCategory(Intent.CATEGORY_HOME);
	startActivity(intent);
	break;
	case R.id.exit:
	// Exit logs out, stops push, opens LoginActivity in a new task and only then calls
	// RenrirexContext.exit(). Keep this order.
	RenrirexContext.logOut();
	//退出时停止推送服务
	PushService.actionStop(context);
	intent.setClass(this, LoginActivity.class);
	// NEW_TASK starts LoginActivity in a fresh task rather than on top of this screen's task.
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	startActivity(intent);
	
	RenrirexContext.exit();	
	break;
	default:
	break;
	}
	}
	
	private void showShare() {
		   // ShareSDK is initialised on each share tap before the OnekeyShare panel is built; all
		   // text, links and the image address are fixed, and only the site name comes from the
		   // app_name string resource.
		   ShareSDK.initSDK(this);
		   OnekeyShare oks = new OnekeyShare();
		   //关闭sso授权
		   oks.disableSSOWhenAuthorize(); 
		
		   // title标题
		   oks.setTitle("有问题上点问，即时问即时答");
		   // titleUrl是标题的网络链接
		   oks.setTitleUrl("http://www.share.example");
		   // text是分享文本
		   oks.setText("总有些问题，你搜不到答案，上点问，问问你周围的人。");
		   // 分享网络图片
		   oks.setImageUrl("http://m.share.example/app/m/img/picture/"+"551b5886e4b09c0c047b81f9"+"DIDI");
		   // url是分享链接
		   oks.setUrl("http://www.share.example");
		   // comment是我对这条分享的评论
		   oks.setComment("我是测试评论文本");
		   // site是分享此内容的网站名称
		   oks.setSite(getString(R.string.app_name));
		   // siteUrl是分享此内容的网站地址
		   oks.setSiteUrl("http://www.share.example");
		
		// 启动分享GUI
		   oks.show(this);
		  }
	@Override
	public void onResume() {
	super.onResume();
		showInfo();
	// Page start here and page end in onPause are paired per visit under the class name, alongside
	// the session calls.
	MobclickAgent.onPageStart(getClass().getName());
	MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
	super.onPause();
	MobclickAgent.onPageEnd(getClass().getName());
	MobclickAgent.onPause(this);
	}
	private void showInfo()
	{
	    // The portrait address is the API picture prefix plus the stored portrait value, loaded
	    // into the header image with ic_logo passed as the drawable argument.
	    imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + RenrirexContext.getPersonInfo().getPortrait(),portrait,R.drawable.ic_logo);	
		province_code = RenrirexContext.getPersonInfo().getProvince();
		city_code = RenrirexContext.getPersonInfo().getCity();
		if(province_code==0&&city_code==0){
			zone.setText("");
		}else{
		// Example: province 11 with city 3 shows the province name, two spaces, then the name
		// ZoneCode returns for city 3 within province 11; a single zero code still takes this
		// branch.
		zone.setText(ZoneCode.getProvincefromcode(province_code)+"  "+ZoneCode.getCityFromCode(province_code, city_code));
		}
		name.setText(RenrirexContext.getPersonInfo().getNickName());
		// Only gender value 2 selects the girl icon; any other value, including 0, shows the boy
		// icon.
		if (RenrirexContext.getPersonInfo().getGender() == 2)
		{
			gender.setImageResource(R.drawable.item_renrirex_item_girl);
			}else{
			gender.setImageResource(R.drawable.item_renrirex_item_boy);
		}
	}
	
}
