/*
 * Takes a written reason for reporting a target and posts it with RenrirexApi.report, showing a
 * loading dialog until the reply comes. onCreate reads the target from the intent extras and wires
 * the back and report buttons. onClick refuses blank text and otherwise sends the request. The
 * handler closes the dialog for every message and finishes the screen only when the server answers
 * with "_c" equal to 1. Umeng page tracking runs in onResume and onPause.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ReportReason;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free-text report of a user, question/event or picture. The callers' dialogs send the fixed
 * reasons themselves; this screen sends reason OTHER with the written description.
 */
public class ReportActivity extends Activity implements View.OnClickListener {
	/**
	 * From the "targetId" extra; null when the caller did not put one.
	 */
	private String targetId;
	/**
	 * 0 when the "targetUserId" extra is absent.
	 */
	private long targetUserId;
	private int type;
	private EditText description;
	private Dialog loading;

	private HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before super.handleMessage passes the message on, so it
			// closes whatever the reply turns out to be.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Replies for any other request are ignored.
			if (urlOrdinal == RenrirexApi.Url.report.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					// getInt throws when "_c" is missing, so a missing code, an unparseable body
					// or any code other than 1 all reach the failure toast below.
					if (result.getInt("_c") == 1) {
						Toast.makeText(ReportActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				} catch (JSONException e) {
				}
				Toast.makeText(ReportActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_report);
		Intent intent = getIntent();
		targetId = intent.getStringExtra("targetId");
		targetUserId = intent.getLongExtra("targetUserId", 0);
		// Defaults to ReportReason.TYPE_USER when the caller gives no type.
		type = intent.getIntExtra("type", ReportReason.TYPE_USER);

		description = (EditText) findViewById(R.id.description);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.report).setOnClickListener(this);
		loading = new CustomLoadingDialog(this);
		// The user cannot close the dialog by tapping outside it while the request runs.
		loading.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.report:
				String text = description.getText().toString().trim();
				// Because of the trim, text made only of spaces also counts as empty here.
				if (text.equals("")) {
					Toast.makeText(this, "请填写举报原因", Toast.LENGTH_SHORT).show();
				} else {
					loading.show();
					RenrirexApi.report(targetId, targetUserId, type, ReportReason.OTHER, text, handler);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page is tracked under the activity's class name, matching onPageEnd in onPause.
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
