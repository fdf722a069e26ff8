/*
 * Switches the privacy bit 0x20 of the user's setting integer and sends the new value through
 * RenrirexApi.modifyUser whenever the check box changes. state remembers the requested value, so
 * onSuccess can store it in the person info when "_c" is 1. On any other "_c", onSuccess puts the
 * box back while reverting is set, so the listener sends nothing. In both directions, the five low
 * bits are taken from the stored setting.
 */
package com.renrirex.ruanruo.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 隐私和安全设置 
 */
public class PrivaceSettingActivity extends Activity implements
		View.OnClickListener {
	private ImageView back;
	private CheckBox privace;
	private Dialog loading = null;
	/**
	 * The value last requested. onSuccess uses it to decide what to store or which way to revert.
	 */
	private boolean state = false;
	/**
	 * Set while a rejected change is put back, so the listener does not send it again.
	 */
	private boolean reverting = false;
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.handleMessage(msg);
		};

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.modifyUserInfo.ordinal()) {
				JSONObject json;
				try {
					json = new JSONObject(ret);
					int _c = json.getInt("_c");
					if (_c == 1) {
						Toast.makeText(PrivaceSettingActivity.this, "修改成功",
								Toast.LENGTH_SHORT).show();
						// Only bits 0x1f of the stored setting are kept, and 0x20 is added or left
						// out. For example, 0x0b becomes 0x2b when the switch is turned on, and
						// 0x2b becomes 0x0b when it is turned off.
						if (state) {
							RenrirexContext.getPersonInfo().setSetting(
									(RenrirexContext.getPersonInfo().getSetting() & (0x1f)) | 0x20);
						} else {
							RenrirexContext.getPersonInfo().setSetting(
									RenrirexContext.getPersonInfo().getSetting() & (0x1f) & 0x1f);
						}
						RenrirexContext.persistPersonInfo();
					} else {
						// Puts the box back to its value before the request. The listener runs
						// inside setChecked, so the flag must stay set until that call returns.
						reverting = true;
						if (state) {
							privace.setChecked(false);
						} else {
							privace.setChecked(true);
						}
						reverting = false;
						Toast.makeText(PrivaceSettingActivity.this, "修改失败",
								Toast.LENGTH_SHORT).show();
					}
					return;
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
		setContentView(R.layout.activity_privace_setting);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		privace = (CheckBox) findViewById(R.id.privace);

		// 0x20 位为隐私开关
		if ((RenrirexContext.getPersonInfo().getSetting() & 0x20) == 0x20) {
			state = true;
			privace.setChecked(true);
		} else {
			state = false;
			privace.setChecked(false);
		}
		// Attached after the stored value is applied to the box, so that initial setChecked sends
		// no request.
		privace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (reverting) {
					return;
				}
				// Each change is sent at once, and the handler dismisses the dialog when the reply
				// arrives.
				loading.show();
				if (privace.isChecked()) {
					state = true;
					doSetting((RenrirexContext.getPersonInfo().getSetting() & (0x1f)) | 0x20);
				} else {
					state = false;
					doSetting((RenrirexContext.getPersonInfo().getSetting() & (0x1f)) | 0);
				}

			}
		});

		// 创建提示框
		loading = new CustomLoadingDialog(PrivaceSettingActivity.this);// 显示等待的
		loading.setCanceledOnTouchOutside(false);

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Wraps the full setting value as {"setting": set} for modifyUser, and the reply goes to
	 * handler.
	 */
	private void doSetting(int set) {
		JSONObject text = new JSONObject();
		try {
			text.put("setting", set);
		} catch (Exception e) {
		}
		RenrirexApi.modifyUser(text, handler);
	}
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
