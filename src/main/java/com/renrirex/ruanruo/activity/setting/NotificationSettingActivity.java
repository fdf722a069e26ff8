/*
 * Edits five notification switches, stored as bits 0x01 to 0x10 of the user's setting integer, and
 * saves them with RenrirexApi.modifyUser. onCreate reads the stored setting into settingstate,
 * checks each box from its bit, and seeds state with bit 0x20 only. sava() ORs in the bit of every
 * checked box, sends {"setting": state} and shows the loading dialog. When the reply's "_c" is 1,
 * the handler writes state into the person info, persists it and closes the screen. Back and the
 * back key save first whenever isChange() finds a box that differs from settingstate.
 */
package com.renrirex.ruanruo.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
 * 消息提醒设置
 */
public class NotificationSettingActivity extends Activity implements
		View.OnClickListener {
	public static final String TAG = NotificationSettingActivity.class.getSimpleName();
	private Context context;
	private ImageView back;
	private RelativeLayout l_ask, l_answer, l_private_letter, l_evaluate,
			l_praise;
	private TextView save;
	private CheckBox ask, answer, private_letter, evaluate, praise;
	private Dialog loading = null;
	/**
	 * The setting as loaded in onCreate. isChange compares the boxes against it, and nothing
	 * updates it after a save.
	 */
	private int settingstate;
	/**
	 * The value sent to the server. It starts with only bit 0x20 from settingstate and gains the
	 * bit of each checked box in sava().
	 */
	int state = 0;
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
			// Only the modifyUserInfo reply is handled here.
			if (urlOrdinal == RenrirexApi.Url.modifyUserInfo.ordinal()) {
				JSONObject json;
				try {
					json = new JSONObject(ret);
					int _c = json.getInt("_c");
					if (_c == 1) {
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						// The local copy changes only after the server accepts, so the stored
						// setting stays as it was unless "_c" is 1.
						RenrirexContext.getPersonInfo().setSetting(state);
						RenrirexContext.persistPersonInfo();
						finish();
					} else {
						// When "_c" is not 1, every box is flipped and its bit in state is set or
						// cleared to match; the screen then closes. Each mask clears one bit, for
						// example 0x1b & 0xfd = 0x19 clears 0x02.
						if (ask.isChecked()) {
							ask.setChecked(false);
							state = state & 0xfe;
						} else {
							ask.setChecked(true);
							state = state | 0x01;

						}
						if (answer.isChecked()) {
							answer.setChecked(false);
							state = state & 0xfd;

						} else {
							answer.setChecked(true);
							state = state | 0x02;
						}
						if (private_letter.isChecked()) {
							private_letter.setChecked(false);
							state = state & 0xfb;

						} else {
							private_letter.setChecked(true);
							state = state | 0x04;
						}
						if (evaluate.isChecked()) {
							evaluate.setChecked(false);
							state = state & 0xf7;

						} else {
							evaluate.setChecked(true);
							state = state | 0x08;
						}
						if (praise.isChecked()) {
							praise.setChecked(false);
							state = state & 0xef;

						} else {
							praise.setChecked(true);
							state = state | 0x10;
						}
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
						finish();
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};
	private AlertDialog thisFinishDialog = null;
	private TextView thisFinishCannle = null;
	private TextView thisFinishOk = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_setting);
		RenrirexContext.addActivity(this);
		// The application context, used by the handler's toasts.
		context = getApplicationContext();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(this);

		l_ask = (RelativeLayout) findViewById(R.id.l_ask);
		l_ask.setOnClickListener(this);
		l_answer = (RelativeLayout) findViewById(R.id.l_answer);
		l_answer.setOnClickListener(this);
		l_private_letter = (RelativeLayout) findViewById(R.id.l_private_letter);
		l_private_letter.setOnClickListener(this);
		l_evaluate = (RelativeLayout) findViewById(R.id.l_evaluate);
		l_evaluate.setOnClickListener(this);
		l_praise = (RelativeLayout) findViewById(R.id.l_praise);
		l_praise.setOnClickListener(this);

		ask = (CheckBox) findViewById(R.id.ask);
		answer = (CheckBox) findViewById(R.id.answer);
		private_letter = (CheckBox) findViewById(R.id.private_letter);
		evaluate = (CheckBox) findViewById(R.id.evaluate);
		praise = (CheckBox) findViewById(R.id.praise);

		// 每一位对应一项提醒开关
		settingstate = RenrirexContext.getPersonInfo().getSetting();
		// The privacy bit 0x20 is not a box here: it is sent back as it is.
		state = settingstate & 0x20;

		// A box is checked exactly when its bit is set. For example, a setting of 0x25 checks ask
		// (0x01) and private_letter (0x04), while its 0x20 goes only into state.
		if ((settingstate & 0x01) == 0x01) {
			ask.setChecked(true);
		} else {
			ask.setChecked(false);
		}

		if ((settingstate & 0x02) == 0x02) {
			answer.setChecked(true);
		} else {
			answer.setChecked(false);
		}

		if ((settingstate & 0x04) == 0x04) {
			private_letter.setChecked(true);
		} else {
			private_letter.setChecked(false);
		}

		if ((settingstate & 0x08) == 0x08) {
			evaluate.setChecked(true);
		} else {
			evaluate.setChecked(false);
		}

		if ((settingstate & 0x10) == 0x10) {
			praise.setChecked(true);
		} else {
			praise.setChecked(false);
		}

		// 创建提示框
		loading = new CustomLoadingDialog(NotificationSettingActivity.this);// 显示等待的
		loading.setCanceledOnTouchOutside(false);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:

			// With changes, back saves, and the screen closes only when the handler gets the
			// reply. Without changes, it just closes.
			if (isChange()) {
				sava();
			} else {
				finish();
			}
			break;
		case R.id.save:
			sava();
			break;
		case R.id.l_ask:
			ask.toggle();
			break;
		case R.id.l_answer:
			answer.toggle();
			break;
		case R.id.l_private_letter:
			private_letter.toggle();
			break;
		case R.id.l_evaluate:
			evaluate.toggle();
			break;
		case R.id.l_praise:
			praise.toggle();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only when there are changes. Otherwise the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回键
			if (isChange()) {
				sava();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Bits are only ORed in, so an unchecked box adds nothing. For example, with state at 0x20 and
	 * only ask and praise checked, 0x31 is sent. The handler's handleMessage dismisses the dialog
	 * shown here.
	 */
	private void sava() {
		loading.show();
		if (ask.isChecked()) {
			state = state | 0x01;
		}
		if (answer.isChecked()) {
			state = state | 0x02;
		}
		if (private_letter.isChecked()) {
			state = state | 0x04;
		}
		if (evaluate.isChecked()) {
			state = state | 0x08;
		}
		if (praise.isChecked()) {
			state = state | 0x10;
		}

		JSONObject text = new JSONObject();
		try {
			text.put("setting", state);
		} catch (Exception e) {
		}
		RenrirexApi.modifyUser(text, handler);
	}

	/**
	 * 判断是否需要离开的提示框
	 */
	private void isFinishDialog() {
		// Builds a save-or-discard prompt in a custom layout. "不保存" dismisses the prompt and
		// closes the screen without sending, while "保存" dismisses it and runs sava().
		thisFinishDialog = new AlertDialog.Builder(this).create();
		thisFinishDialog.show();
		Window window = thisFinishDialog.getWindow();
		window.setContentView(R.layout.dialog_push_question_canel);
		TextView iscanel = (TextView) window.findViewById(R.id.iscanel);
		iscanel.setText("是否保存设置？");
		thisFinishCannle = (TextView) window
				.findViewById(R.id.question_canel_no);
		thisFinishCannle.setText("不保存");
		thisFinishCannle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thisFinishDialog.dismiss();
				finish();
			}
		});
		thisFinishOk = (TextView) window.findViewById(R.id.question_canel_yes);
		thisFinishOk.setText("保存");
		thisFinishOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thisFinishDialog.dismiss();
				sava();
			}
		});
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
    /**
     * Returns true as soon as any box differs from its bit in settingstate. Bit 0x20 is never
     * compared.
     */
    private boolean isChange() {

		if (((settingstate & 0x01) == 0x01) != ask.isChecked()) {
			return true;
		}

		if (((settingstate & 0x02) == 0x02) != answer.isChecked()) {
			return true;
		}

		if (((settingstate & 0x04) == 0x04) != private_letter.isChecked()) {
			return true;
		}
		if (((settingstate & 0x08) == 0x08) != evaluate.isChecked()) {
			return true;
		}
		if (((settingstate & 0x10) == 0x10) != praise.isChecked()) {
			return true;
		}

		return false;
	}
}
