/*
 * Logs a user in with a phone number plus an SMS code. onCreate wires the views, shows a loading
 * dialog and requests the server public key. Every response from RenrirexApi arrives in the shared
 * handler, which first dismisses that dialog and then dispatches on the request's Url ordinal.
 * Requesting a code starts a one-second Timer whose ticks are posted to timerHandler to drive a
 * 60-second countdown on the button; stopTimer ends it. A successful login stores the token and
 * user in RenrirexContext. It then opens RegisterActivity when the profile lacks a nickname or
 * portrait, otherwise HomeTabActivity.
 */
package com.renrirex.ruanruo.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.setting.AgreementActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText et_phone, et_verify;
	private TextView tv_verify_count, tv_submit;
	private ImageView delete;

	/**
	 * Non-null only while a countdown runs. The null check before scheduling keeps a second timer
	 * from starting.
	 */
	private Timer timer;
	private Dialog loading = null;
	/**
	 * Tick counter, read and incremented on the Timer's thread and reset to 0 on each new code
	 * request.
	 */
	private int count = 0;

	private Context context;

	/**
	 * Counts taps on the login icon that come less than a second apart, for the environment switch
	 * below.
	 */
	private int titleClickNum = 0;
	private long titleClickTime = 0;

	// 初始化
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		context = getApplicationContext();
        RenrirexContext.addActivity(this);

		// 手机
		et_phone = (EditText) findViewById(R.id.phone);
		et_phone.setOnClickListener(this);

		// 删除按钮
		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(this);

		// 验证码输入框
		et_verify = (EditText) findViewById(R.id.verify);
		et_verify.setOnClickListener(this);

		// 获取验证码
		tv_verify_count = (TextView) findViewById(R.id.verify_count);
		tv_verify_count.setOnClickListener(this);

		// 进入条款
		findViewById(R.id.protocol).setOnClickListener(this);

		// 切换服务器
		findViewById(R.id.icon_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the phone field holds this exact literal. Example: taps at 0,
				// 400, 900, 1500 and 1900 ms each come within 1000 ms of the previous one, so the
				// count goes 1 to 5. The fifth tap switches the environment and resets the count
				// to 0. A gap of 1000 ms or more restarts the count at 1.
				if ("10000000001".equals(et_phone.getText().toString())) {
					long now = System.currentTimeMillis();
					if (now - titleClickTime < 1000) {
						titleClickNum++;
					} else {
						titleClickNum = 1;
					}
					if (titleClickNum >= 5) {
						RenrirexApi.switchEnv(null);
						titleClickNum = 0;
					}
					titleClickTime = now;
				}
			}
		});

		// 登陆按钮
		tv_submit = (TextView) findViewById(R.id.submit);
		tv_submit.setOnClickListener(this);
		findViewById(R.id.voice_sms).setOnClickListener(this);

		// 加载动画
		loading = new CustomLoadingDialog(LoginActivity.this);
		loading.setCanceledOnTouchOutside(false);
		// The dialog stays up until the handler receives its first response, here the public-key
		// reply.
		loading.show();

		// 语音短信选择框
		initVoiceSmsDialog();

		// 获得公钥
		RenrirexApi.getPK(handler);

	}

	private AlertDialog voiceDialog = null;
	private View voiceSend = null;
	private TextView sendVoiceTextView;

	// 初始化语音短信
	private void initVoiceSmsDialog() {
		// The dialog is built once and reused. Its content view is set each time it is shown, in
		// the voice_sms click case.
		voiceDialog = new AlertDialog.Builder(this).create();
		voiceSend = View.inflate(this, R.layout.activity_voice_sms, null);
		sendVoiceTextView = (TextView) voiceSend.findViewById(R.id.send_voice);
		voiceDialog.setCanceledOnTouchOutside(true);
		sendVoiceTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				voiceDialog.dismiss();
				if (!CommonUtils.isNetWorkConnected(context)) {
					superToast("网络异常，请检查网络");
				} else if (CommonUtils.isMobile(et_phone.getText().toString()
						.trim()) && CommonUtils.isNetWorkConnected(context)) {
					// Long.valueOf parses the trimmed text and is reached only after isMobile
					// accepted it.
					RenrirexApi.getVoiceSmsCode(
							Long.valueOf(et_phone.getText().toString().trim()),
							handler);
				} else {
					if (!CommonUtils.isMobile(et_phone.getText().toString()
							.trim())) {
						superToast("手机号输入错误，请检查...");
					} else if (!CommonUtils.isNetWorkConnected(context)) {
						superToast("网络异常，请检查网络连接");
					} else if (CommonUtils.getDevicePhoneNum(context).equals("")) {
						superToast("没有手机号");
					}
				}
			}
		});
	}

	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs for every response before the message is passed to the base handler, so the
			// loading dialog closes after each request.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int urlOrdinal, String result) {

			if (urlOrdinal == RenrirexApi.Url.getPublicKey.ordinal()) {
				try {
					JSONObject obj = new JSONObject(result);
					// optString with a null default stores null when the key is absent.
					RenrirexContext.setPublicKey(obj.optString("publicKey", null));
				} catch (JSONException e) {
					Log.e("renrirex-login", "get pk error", e);
				}
			}

			if (urlOrdinal == RenrirexApi.Url.getSmsCode.ordinal()) {
				try {
					JSONObject obj = new JSONObject(result);
					// Fills the code field from the response's code value, or leaves it empty when
					// the value is absent.
					et_verify.setText(obj.optString("code", ""));
				} catch (JSONException e) {
					Log.e("renrirex-login", "get smscode error", e);
				}
			}

			if (urlOrdinal == RenrirexApi.Url.logIn.ordinal()) {
				try {
					JSONObject obj = new JSONObject(result);
					// getString throws JSONException when token or user is missing. That lands in
					// the catch below, which shows the login-failure toast.
					RenrirexContext.setToken(obj.getString("token"));
					UserInfo person = RenrirexContext.gson.fromJson(obj
							.getString("user"), UserInfo.class);
					RenrirexContext.setPersonInfo(person);
					// An empty nickname or portrait sends the user to registration instead of the
					// home tabs. Both paths stop the countdown before leaving.
					if (TextUtils.isEmpty(person.getNickName())
							|| TextUtils.isEmpty(person.getPortrait())) {
						stopTimer();
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this,
								RegisterActivity.class);
						startActivity(intent);
						finish();
					} else {
						stopTimer();
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this,
								HomeTabActivity.class);
						startActivity(intent);
						finish();
						superToast("登录成功");
					}
				} catch (JSONException e) {
					Log.e("renrirex-login", "login error", e);
					superToast("登录失败，请重试");
				}
			}
		}

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// A failed request ends the countdown and makes the code button usable again. The text
			// is also set here because stopTimer only does so when a timer exists.
			super.onError(urlOrdinal, e);
			stopTimer();
			tv_verify_count.setClickable(true);
			tv_verify_count.setText("获取验证码");
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.verify_count:
		    if (!CommonUtils.isNetWorkConnected(context)) {
                superToast("网络异常，请检查网络");
            } else if (CommonUtils.isMobile(et_phone.getText().toString().trim())
                    && CommonUtils.isNetWorkConnected(context)) {
                // The button and phone field are locked for the countdown. Both unlock when the
                // countdown reaches 60 ticks; delete also unlocks the phone field.
                tv_verify_count.setClickable(false);
                et_phone.setClickable(false);
                et_phone.setEnabled(false);
                loading.show();
                RenrirexApi.getSmsCode(
                        Long.valueOf(et_phone.getText().toString().trim()),
                        handler);
                count = 0;
                if (timer == null) {
                    timer = new Timer();
                    // The first tick fires at once (delay 0), then every 1000 ms. Ticks run on the
                    // Timer thread, so they only post a message. arg1 = 20 tags it as a countdown
                    // tick, and arg2 carries the tick number before the increment.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = timerHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.arg2 = count++;
                            msg.sendToTarget();
                            Log.d("this:", String.valueOf(count));
                        }
                    }, 0, 1000);
                }
            } else {
                if (!CommonUtils.isMobile(et_phone.getText().toString().trim())) {
                    superToast("手机号输入错误，请检查...");
                } else if (!CommonUtils.isNetWorkConnected(context)) {
                    superToast("网络异常，请检查网络连接");
                } else if (CommonUtils.getDevicePhoneNum(context).equals("")) {
                    superToast("没有手机号");
                }
            }
			break;
		case R.id.submit:
		    if (!CommonUtils.isNetWorkConnected(context)) {
                superToast("网络异常，请检查网络");
            } else {
                String mobile = et_phone.getText().toString().trim();
                String smsCode = et_verify.getText().toString().trim();
                if (TextUtils.isEmpty(mobile) || !CommonUtils.isMobile(mobile)
                        || TextUtils.isEmpty(smsCode)) {
                    superToast("输入有误，请检查");
                } else {
                    loading.show();
                    // A fresh random secret is made for each login attempt and stored in
                    // RenrirexContext before it is sent with the request.
                    String secret = UUID.randomUUID().toString();
                    RenrirexContext.setSecretKey(secret);
                    RenrirexApi.logIn(
                            Long.valueOf(et_phone.getText().toString().trim()),
                            smsCode, secret, handler);
                }
            }

			break;
		case R.id.delete:
			// Clearing the fields also ends any countdown and unlocks the phone field.
			stopTimer();
			et_phone.setText("");
			et_verify.setText("");
			et_phone.setClickable(true);
			et_phone.setEnabled(true);
			break;
		case R.id.voice_sms:
			// The inflated voiceSend view is reused as the window content each time the dialog is
			// shown.
			voiceDialog.show();
			Window wp = voiceDialog.getWindow();
			wp.setGravity(Gravity.CENTER);
			wp.setContentView(voiceSend);
			break;
		case R.id.protocol:
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, AgreementActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Restores full opacity when a popup closes. It pairs with backgroundAlpha, whose value runs
	 * from 0.0 (transparent) to 1.0 (opaque).
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);// 恢复不透明
		}
	}

	/**
	 * 背景不透明度动画
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	@SuppressLint("HandlerLeak")
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Worked example: the first tick has a = 0 and shows "60秒", and a = 59 shows "1秒". The
			// tick with a = 60, about 60 s after the request, unlocks the inputs and stops the
			// timer.
			if (msg.arg1 == 20) {
				int a = msg.arg2;
				if (a >= 60) {
					et_phone.setClickable(true);
					et_phone.setEnabled(true);
					tv_verify_count.setClickable(true);
					stopTimer();
					tv_verify_count.setText("重新获取验证码");
				} else
					tv_verify_count.setText(String.valueOf(60 - a) + "秒");
			}
		}
	};

	public void stopTimer() {
		// cancel and purge release the timer's tasks. Setting the field to null lets the next code
		// request create a new timer. Does nothing when no countdown runs.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			tv_verify_count.setClickable(true);
			tv_verify_count.setText("获取验证码");
		}
	}

	/**
	 * A single Toast is kept and only its text replaced, so rapid messages overwrite each other
	 * instead of queuing.
	 */
	private Toast superToast = null;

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

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Stops the timer first, then drops any ticks already queued, so none update views after
		// destroy.
		stopTimer();
		timerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
