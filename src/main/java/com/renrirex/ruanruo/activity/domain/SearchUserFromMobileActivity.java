/*
 * Looks up a user by mobile number and shows the match in a result card. It lets the owner of the
 * current domain add that user, or offers to invite an unregistered number by SMS. The search
 * button runs searchSub, which validates the text and calls RenrirexApi.searchByMobile. The add
 * button calls RenrirexApi.getFollower. Both requests report to the one shared handler, which
 * dismisses the loading dialog and then branches on the URL ordinal. A successful search stores
 * the user in userInfo, and the add button does nothing until that field has been set.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.renrirex.ruanruo.webservice.RenrirexApi.Url;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserFromMobileActivity extends Activity implements
		OnClickListener {

	private EditText searchEt = null;
	private TextView doSearch = null;

	private RelativeLayout searchUser = null;
	private ImageView head = null;
	private TextView name = null;
	private ImageView sex = null;
	private TextView km = null;
	private TextView btnOk = null;

	/**
	 * Last user returned by a successful search; it is not reset when a new search starts or when
	 * a later search fails.
	 */
	private UserInfo userInfo = null;
	/**
	 * Rebuilt on every isFinishDialog call, so each code-3 reply gets a fresh dialog.
	 */
	private AlertDialog thisFinishDialog = null;
	private TextView thisFinishCannle = null;
	private TextView thisFinishOk = null;

	/**
	 * Shown before each request and dismissed by the handler when any reply message arrives.
	 */
	private Dialog loading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchuserfrommobile);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		searchEt = (EditText) findViewById(R.id.search_key);
		doSearch = (TextView) findViewById(R.id.search);
		doSearch.setOnClickListener(this);

		loading = new CustomLoadingDialog(this);
		// Touches outside the dialog do not dismiss it, so it stays up until the handler closes
		// it.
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
		case R.id.back:
			finish();
			break;
		case R.id.search:
			// Hiding the previous card keeps an earlier user from showing while the new search
			// runs.
			if (searchUser.getVisibility() == View.VISIBLE) {
				searchUser.setVisibility(View.GONE);
			}
			searchSub();
			break;
		case R.id.btn_ok:
			// Only the owner of the current domain may add the found user
			if (RenrirexContext.getDomainInfo() != null
					&& userInfo != null
					&& RenrirexContext.getDomainInfo().getDomainId() != 0
					&& RenrirexContext.getDomainInfo().getUserId() == RenrirexContext
							.getPersonInfo().getUserId()) {
				// The reply to this request arrives in handler under Url.getFollower; a domain id
				// of 0 never reaches this point.
				loading.show();
				RenrirexApi.getFollower(RenrirexContext.getDomainInfo()
						.getDomainId(),
						String.valueOf(userInfo.getUserId()), handler);
			}
			break;
		default:
			break;
		}
	}

	private void searchSub() {
		String mobile = searchEt.getText().toString().trim();
		// Empty input shows a prompt toast, and non-empty input must pass CommonUtils.isMobile
		// before it is parsed and sent.
		if (mobile != null && !mobile.equals("")) {
			if (!CommonUtils.isMobile(mobile)) {
				Toast.makeText(SearchUserFromMobileActivity.this, "请填写正确的手机号码",
						Toast.LENGTH_SHORT).show();
			} else {
				// The number is sent to the server as a long rather than as text.
				long mobilePhone = Long.parseLong(mobile);
				loading.show();
				RenrirexApi.searchByMobile(mobilePhone, handler);
			}

		} else {
			Toast.makeText(SearchUserFromMobileActivity.this, "请填写手机号码",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both request types report here, and the URL ordinal passed to onSuccess tells them apart.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismissing before super.handleMessage dispatches the reply closes the dialog
			// whatever the outcome.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {

			// Both requests share this handler, so the URL ordinal decides which response is being
			// handled. A JSONException of the search is only logged and shows no toast.
			if (urlOrdinal == Url.getFollower.ordinal()) {
				try {
					JSONObject json = new JSONObject(ret);
					// Only "_c" equal to 1 counts as success; any other code or a parse error
					// shows the failure toast.
					if (json.getInt("_c") == 1) {
						Toast.makeText(SearchUserFromMobileActivity.this,
								"邀请成功", Toast.LENGTH_SHORT).show();
						searchEt.setText("");
						if (searchUser.getVisibility() == View.VISIBLE) {
							searchUser.setVisibility(View.GONE);
						}
					} else {
						Toast.makeText(SearchUserFromMobileActivity.this,
								"邀请失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(SearchUserFromMobileActivity.this,
							"邀请失败", Toast.LENGTH_SHORT).show();
				}
			}

			if (urlOrdinal == Url.searchByMobile.ordinal()) {
				try {
					JSONObject json = new JSONObject(ret);
					// Code 1 parses "user" with gson into userInfo; code 3 opens the invite dialog
					// with the server's "_m" text; other codes leave the screen unchanged apart
					// from the closed loading dialog.
					if (json.getInt("_c") == 1) {
						userInfo = RenrirexContext.gson.fromJson(
								json.getString("user"), UserInfo.class);
						if (userInfo != null) {
							showInfo(userInfo);
						}
					} else if (json.getInt("_c") == 3) {
						isFinishDialog(json.getString("_m"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};

	/**
	 * Gender 2 selects the girl icon and every other value the boy icon; the card is made visible
	 * only after all fields are filled.
	 */
	private void showInfo(UserInfo userInfo) {
		ImageLoader.getInstance().loadSmallPicture(
				RenrirexApi.URL_PICTURE + userInfo.getPortrait(), head,
				R.drawable.pic_loading);
		name.setText(userInfo.getNickName());
		if (userInfo.getGender() == 2) {
			sex.setImageResource(R.drawable.item_renrirex_item_girl);
		} else {
			sex.setImageResource(R.drawable.item_renrirex_item_boy);
		}
		km.setText(CommonUtils.getDistance(userInfo.getLng(),
				userInfo.getLat()));
		searchUser.setVisibility(View.VISIBLE);

	}

	/**
	 * The recipient is read from the input field at send time, so text edited after the search
	 * changes the recipient; ACTION_SENDTO with an smsto: URI opens an SMS app with sms_body
	 * prefilled.
	 */
	private void sendMes(String content) {

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("smsto:"
				+ searchEt.getText().toString().trim()));
		sendIntent.putExtra("sms_body", content);
		startActivity(sendIntent);
	}

	private void isFinishDialog(final String content) {
		thisFinishDialog = new AlertDialog.Builder(
				SearchUserFromMobileActivity.this).create();
		// The dialog is shown before its window content is set, so the custom layout replaces the
		// built one.
		thisFinishDialog.show();
		Window window = thisFinishDialog.getWindow();
		window.setContentView(R.layout.dialog_push_question_canel);
		TextView y = (TextView) window.findViewById(R.id.iscanel);
		// The prompt is fixed text; the content argument from "_m" is used only as the SMS body.
		y.setText("您搜索的用户还没注册点问，是否邀请TA开通点问？");
		y.setTextSize(16);
		thisFinishCannle = (TextView) window
				.findViewById(R.id.question_canel_no);
		thisFinishCannle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				thisFinishDialog.dismiss();
			}
		});
		thisFinishOk = (TextView) window.findViewById(R.id.question_canel_yes);
		thisFinishOk.setText("邀请");
		thisFinishOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed before the SMS app is started.
				thisFinishDialog.dismiss();
				sendMes(content);
			}
		});

	}

}
