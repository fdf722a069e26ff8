/*
 * Shows the splash screen while checking for an app update, then routes to the guide, login,
 * registration, event detail or home screen. The update response may open a download dialog. A
 * timer task starting 1.5 s after onCreate polls every 100 ms until the dialog is not showing and
 * 2 s have passed since onCreate, then starts the chosen screen and finishes. The response
 * callback and the polling loop lock the activity, and updateChecked keeps a late response from
 * opening the dialog once the wait is over. isUpdateNow, set when the user picks download, makes
 * the task return without navigating.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.info.VersionInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SplashActivity extends Activity implements View.OnClickListener {

	/** 定时启动，多个状态条件（升级提示框已关闭，已过两秒钟）满足后进行跳转的定时器和定时任务 */
	private Timer mTimer = null;
	/**
	 * Runs once, on the Timer's own background thread.
	 */
	private TimerTask mTimerTask = null;

	/** 更新检查是否已结束的标志位 */
	private boolean updateChecked = false;
	/** 用户选择立即下载更新时为true，此时不再跳转 */
	private boolean isUpdateNow = false;

	private VersionInfo vInfo;
	/**
	 * Created empty in onCreate so the polling loop and the back key can call isShowing before any
	 * update response arrives.
	 */
	private AlertDialog confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		RenrirexContext.addActivity(this);

		confirm = (new AlertDialog.Builder(this)).create();
		RenrirexApi.checkUpdate(new HttpResponseHandler() {
			@Override
			public void onSuccess(int urlOrdinal, String result) {
				// Same monitor as the polling loop: either the loop finishes first and sets
				// updateChecked, which makes this block return, or the dialog is shown before the
				// loop checks isShowing again.
				synchronized (SplashActivity.this) {
					try {
						JSONObject obj = new JSONObject(result);

						// 升级信息不存在，结束更新检查
						if (!obj.has("version")) {
							// No "version" key means no dialog, so the loop waits only for the 2 s
							// mark.
							updateChecked = true;
							return;
						}
						// 更新检查已结束，不再弹框
						if (updateChecked) {
							return;
						}

						// 升级信息存在，分析更新信息
						vInfo = RenrirexContext.gson.fromJson(
								obj.getString("version"), VersionInfo.class);

						// 初始化弹框
						LinearLayout cv = (LinearLayout) View.inflate(
								SplashActivity.this, R.layout.dialog_confirm,
								null);

						TextView tv_desc = (TextView) cv
								.findViewById(R.id.desc);
						tv_desc.setGravity(Gravity.LEFT);
						// 10 dp on each side, converted to pixels for setPadding.
						int padpx = CommonUtils.dp2pixel(10); // 像素化
						tv_desc.setPadding(padpx, 0, padpx, 0);
						tv_desc.setText(String
								.format("发现新版本（%s），更新内容:\n\n%s", vInfo.getName(),
										vInfo.getUpdateLog()));

						((TextView) cv.findViewById(R.id.confirm_ok))
								.setText("下载更新");
						((TextView) cv.findViewById(R.id.confirm_cancel))
								.setText("以后再说");
						cv.findViewById(R.id.confirm_ok).setOnClickListener(
								SplashActivity.this);
						cv.findViewById(R.id.confirm_cancel)
								.setOnClickListener(SplashActivity.this);

						// 配置弹框
						confirm.setCanceledOnTouchOutside(false);
						// The window's content is replaced after show(), so the dialog displays cv
						// with both buttons routed to onClick.
						confirm.show();
						Window window = confirm.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setContentView(cv);
					} catch (Exception e) {
						// Any parse or layout failure ends the check without a dialog.
						updateChecked = true;
						return;
					}
				}
			}

			@Override
			public void onError(int urlOrdinal, Throwable e) {
				// Errors only end the check; navigation still happens once 2 s have passed.
				updateChecked = true;
			}

			@Override
			public void onSessionError(int urlOrdinal) {
				updateChecked = true;
			}
		});

		// Start time for the 2 s minimum. With no dialog, the task starts at about 1500 ms and
		// leaves the loop on the first poll at or after 2000 ms, about five polls later.
		final long time = System.currentTimeMillis();
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {

				// 等待升级提示框关闭且启动已满两秒
				while (true) {
					synchronized (SplashActivity.this) {
						if (!confirm.isShowing()
								&& System.currentTimeMillis() - time >= 2000) {
							updateChecked = true;
							break;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				// Set when the user chose download; the splash stays open and no screen is
				// started.
				if (isUpdateNow) {
					return;
				}

				UserInfo person = RenrirexContext.getPersonInfo();
				Intent intent = new Intent();

				// No user, or an id of 0 or less, counts as signed out: first run goes to the
				// guide, otherwise to login.
				if (person == null || person.getUserId() <= 0) {
					if (getGuideSave2SP()) {
						intent.setClass(SplashActivity.this, GuideActivity.class);
					} else {
						intent.setClass(SplashActivity.this, LoginActivity.class);
					}
				} else {
					// A signed-in user with no nickname or portrait goes to registration.
					if (TextUtils.isEmpty(person.getNickName())
							|| TextUtils.isEmpty(person.getPortrait())) {

						intent.setClass(SplashActivity.this,
								RegisterActivity.class);

					} else {
						// When the app is opened from a link, its URI may carry an activityId
						// query parameter.
						Uri uri = getIntent().getData();
						String activityId = uri != null ? uri.getQueryParameter("activityId") : null;
						// A link without a numeric activityId goes to the home screen.
						if (activityId != null && activityId.matches("[0-9]{1,18}")) {
							// The 1 to 18 digit limit keeps parseLong in long range: the largest
							// match, eighteen nines, is below Long.MAX_VALUE of about 9.22e18.
							intent.putExtra("activityId", Long.parseLong(activityId));
							intent.putExtra("isGroupChat", true);
							intent.putExtra("share", true);
							intent.setClass(SplashActivity.this,
									EventDetailActivity.class);

						} else {
							intent.setClass(SplashActivity.this,
									HomeTabActivity.class);
						}
					}
				}
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();

			}
		};
		// 1500 ms delay before polling begins.
		mTimer.schedule(mTimerTask, 1500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the dialog open, only updateChecked is set. Otherwise both the task and the
			// timer are cancelled, so no screen is started after the splash is left.
			if (confirm.isShowing()) {
				updateChecked = true;
			} else {
				mTimerTask.cancel();
				mTimer.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		// Umeng page tracking, closed in onPause under the same class name.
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
		int id = v.getId();
		if (id == R.id.confirm_ok) {
			// Makes the timer task return without navigating, then opens vInfo's url with
			// ACTION_VIEW.
			isUpdateNow = true;
			Uri uri = Uri.parse(vInfo.getUrl());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			confirm.dismiss();
			updateChecked = true;
		} else if (id == R.id.confirm_cancel) {
			// Dismissing lets the polling loop exit at the 2 s mark and navigate as usual.
			isUpdateNow = false;
			confirm.dismiss();
			updateChecked = true;
		}
	}

	public boolean getGuideSave2SP() {
		SharedPreferences sp = getSharedPreferences("common", 0);
		String stringValue = sp.getString("guide_one", "false");// 在有相应的保存标记（true）下，返回false，否则返回true（须跳转到引导界面）
		return !"true".equals(stringValue);
	}

	public void deleteGuideSave2SP() {
		// Resets guide_one to "false", so getGuideSave2SP returns true and the guide shows again;
		// also stores null under personInfo.
		SharedPreferences sp = getSharedPreferences("common", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("guide_one", "false");// 改变引导保存标记
		editor.putString("personInfo", null);// 清除用户数据保存标记
		editor.commit();
	}
}
