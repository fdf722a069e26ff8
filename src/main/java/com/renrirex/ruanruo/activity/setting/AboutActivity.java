/*
 * Shows the installed version and lets the user check for an update, read the agreement or go
 * back. Tapping update calls RenrirexApi.checkUpdate with handler, whose onSuccess either reports
 * that the app is current or parses a VersionInfo and builds the update dialog. The dialog's two
 * buttons are wired to this same onClick, so the update check, the dialog and the download step
 * all pass through one switch. The confirm dialog and vInfo are shared between these steps.
 */
package com.renrirex.ruanruo.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.VersionInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * About screen: the installed version, a manual update check with the same dialog the splash
 * shows, and the user agreement.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * Created once in onCreate and reused for every update check; showUpdateDialog gives it new
	 * content each time.
	 */
	private AlertDialog confirm;
	/**
	 * Set in handler.onSuccess before the dialog opens. The confirm_ok branch reads its URL, so
	 * that branch relies on a check having succeeded first.
	 */
	private VersionInfo vInfo;

	private HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onSuccess(int urlOrdinal, String result) {
			try {
				JSONObject obj = new JSONObject(result);
				// A response with no "version" key means there is no newer release. Malformed JSON
				// or a gson failure falls into the catch below and shows the failure toast.
				if (!obj.has("version")) {
					Toast.makeText(AboutActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
					return;
				}
				// The "version" value is read as text and handed to gson to build the VersionInfo
				// that the dialog text and the download button use.
				vInfo = RenrirexContext.gson.fromJson(obj.getString("version"), VersionInfo.class);
				showUpdateDialog();
			} catch (Exception e) {
				Toast.makeText(AboutActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_about_renrirex);
		PackageInfo info = RenrirexContext.getPackageInfo();
		if (info != null) {
			((TextView) findViewById(R.id.version)).setText(info.versionName);
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.update).setOnClickListener(this);
		findViewById(R.id.treaty).setOnClickListener(this);
		confirm = (new AlertDialog.Builder(this)).create();
	}

	private void showUpdateDialog() {
		// A new content view is inflated on each call, so the texts from an earlier check never
		// carry over.
		LinearLayout cv = (LinearLayout) View.inflate(this, R.layout.dialog_confirm, null);
		TextView tv_desc = (TextView) cv.findViewById(R.id.desc);
		tv_desc.setGravity(Gravity.LEFT);
		// 10dp is converted to pixels for the left and right padding of the left-aligned update
		// log.
		int padpx = CommonUtils.dp2pixel(10);
		tv_desc.setPadding(padpx, 0, padpx, 0);
		tv_desc.setText(String.format("发现新版本（%s），更新内容:\n\n%s", vInfo.getName(), vInfo.getUpdateLog()));
		((TextView) cv.findViewById(R.id.confirm_ok)).setText("下载更新");
		((TextView) cv.findViewById(R.id.confirm_cancel)).setText("以后再说");
		cv.findViewById(R.id.confirm_ok).setOnClickListener(this);
		cv.findViewById(R.id.confirm_cancel).setOnClickListener(this);

		// Touching outside does not close the dialog, so the user has to choose one of its
		// buttons.
		confirm.setCanceledOnTouchOutside(false);
		// show() comes first so the window exists when its content is replaced.
		confirm.show();
		Window window = confirm.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(cv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.update:
				// The reply arrives in handler.onSuccess.
				RenrirexApi.checkUpdate(handler);
				break;
			case R.id.treaty:
				Intent intent = new Intent();
				intent.setClass(this, AgreementActivity.class);
				startActivity(intent);
				break;
			// Reached from the dialog's buttons, which were given this listener in
			// showUpdateDialog.
			case R.id.confirm_ok:
				confirm.dismiss();
				// Opens the download URL with whatever app handles ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vInfo.getUrl())));
				break;
			case R.id.confirm_cancel:
				confirm.dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking uses the class name, and onPause ends it with the same name.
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
