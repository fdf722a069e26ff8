/*
 * Runs a two-step portrait chain: request 1 opens PicsActivity to pick one image, and request 100
 * opens GeneralPortraitActivity to crop it. The cropped bitmap is saved as a PNG in the external
 * cache, and that path becomes portraitTempFile. submitInfo checks the portrait, nickname and
 * gender label in that order before sending, and shows the loading dialog. The response handler
 * closes that dialog on every message before dispatching it. onCreate also sets the "firsfollow"
 * preference flag each time the screen is created.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration form. Portrait, nickname, gender and an optional invitation code go to
 * RenrirexApi.modifyUser, and on success the user is stored and HomeTabActivity opens.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	public static final String TAG = RegisterActivity.class.getSimpleName();
	private EditText et_nickname = null;
	private EditText invitationCode = null;
	private ImageView img_head;
	/**
	 * Static list passed to the picker as "oldPics" and refilled from its "newPics" result; it is
	 * cleared before each pick, so the picker starts empty.
	 */
	public static ArrayList<String> mNewSelectedImages = new ArrayList<String>();
	private TextView tv_gender;
	private AlertDialog chose_gender_dialog;
	private View chose_gender_view;
	/**
	 * 0 until chosen, 1 for 男 and 2 for 女; submitInfo checks the gender label's text, not this
	 * value.
	 */
	private int gender = 0;
	private TextView man;
	private TextView woman;
	private Context context;
	private Dialog loading;
	private TextView submit;
	/**
	 * Absolute path of the saved cropped PNG; null until a crop is saved, or again if the file
	 * could not be opened, and submitInfo refuses to send while it is null.
	 */
	private String portraitTempFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PicUtils.resetState();
		context = getApplicationContext();
		setContentView(R.layout.activity_register);

		RenrirexContext.addActivity(this);

		img_head = (ImageView) findViewById(R.id.head);
		img_head.setOnClickListener(this);
		et_nickname = (EditText) findViewById(R.id.nickname);
		et_nickname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int start,
					int before, int count) {
				// Longer input is cut to its first 8 characters with the cursor at the end, e.g.
				// pasting "abcdefghij" leaves "abcdefgh". The setText call fires this listener
				// again, but the length is then 8, so it stops.
				if (RegisterActivity.this.et_nickname.getText().toString().length() > 8) {
					Toast.makeText(RegisterActivity.this.context, "限8个字符", Toast.LENGTH_SHORT).show();
					RegisterActivity.this.et_nickname.setText(RegisterActivity.this.et_nickname
							.getText().toString().substring(0, 8));
					RegisterActivity.this.et_nickname.setSelection(8);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int start,
					int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		
		invitationCode = (EditText) findViewById(R.id.invitationcode);
		
		tv_gender = (TextView) findViewById(R.id.gender);
		tv_gender.setOnClickListener(this);
		//选择性别的dialog
		chose_gender_dialog = new AlertDialog.Builder(this).create();
		// The gender dialog's content is inflated once and reused each time the dialog opens.
		chose_gender_view = View.inflate(context, R.layout.dialog_chose_gender, null);
		man = (TextView) chose_gender_view.findViewById(R.id.man);
		man.setOnClickListener(this);
		woman = (TextView) chose_gender_view.findViewById(R.id.woman);
		woman.setOnClickListener(this);
		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
		loading = new CustomLoadingDialog(RegisterActivity.this);
		loading.setCanceledOnTouchOutside(false);
		
		writePush();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			submitInfo();
			break;
		case R.id.gender:
			chose_gender_dialog.show();
			Window window = chose_gender_dialog.getWindow();
			window.setGravity(Gravity.CENTER);// 把dialog居中显示
			// The content is set after show() so the dialog's own setup on first show does not
			// replace it.
			window.setContentView(chose_gender_view);
			break;
		case R.id.head:
			// Clears earlier picks so the picker opens with nothing pre-selected, and passes 1 as
			// canCheckedCount.
			mNewSelectedImages.clear();
			Intent intent = new Intent(this, PicsActivity.class);
			intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
			intent.putExtra("canCheckedCount", 1);
			startActivityForResult(intent, 1);
			break;
		case R.id.man:
			chose_gender_dialog.dismiss();
			tv_gender.setText("男");
			gender = 1;
			break;
		case R.id.woman:
			chose_gender_dialog.dismiss();
			tv_gender.setText("女");
			gender = 2;
			break;
		}
	}
	
	private void writePush(){
		// Writes true under "firsfollow" in the private "common" preferences; commit() writes
		// synchronously.
		SharedPreferences sp = getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("firsfollow", true);
		ed.commit();
	}

	/**
	 * Checks run in order and only the first failure is shown as a toast; e.g. a nickname of "  "
	 * trims to "" and stops the submit before any request.
	 */
	private void submitInfo() {
		if(portraitTempFile == null){
			Toast.makeText(context, "还没有设置头像", Toast.LENGTH_SHORT).show();
		}else if(et_nickname.getText().toString().trim().equals("")){
			Toast.makeText(context, "随便填个昵称吧", Toast.LENGTH_SHORT).show();
		}else if(tv_gender.getText().length() == 0){
			Toast.makeText(context, "还没有设置性别", Toast.LENGTH_SHORT).show();
		}else {
			loading.show();
			JSONObject text = new JSONObject();
			try {
				text.put("nickName", et_nickname.getText().toString().trim());
				text.put("gender", gender);
				String code = invitationCode.getText().toString();
				// The code is left out when it is empty or the literal text "null".
				if(code != null && !code.equals("") && !code.equals("null")){
					text.put("invitationCode", code);
				}
				
				if (portraitTempFile != null) {
					JSONArray file = new JSONArray();
					file.put(portraitTempFile);
					// The server receives the local file path string under "portrait".
					text.put("portrait", portraitTempFile);
				}
			} catch (Exception e) {

			}
			RenrirexApi.modifyUser(text, handler);
		}
		
	}

	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the loading dialog for every response message, success or failure, before
			// the base class dispatches it.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Only modifyUserInfo replies are handled: "_c" equal to 1 means success, and the
			// "user" JSON is parsed with gson and stored before HomeTabActivity opens. Any other
			// value shows a toast, and parse errors are only logged.
			if (urlOrdinal == RenrirexApi.Url.modifyUserInfo.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						UserInfo person = RenrirexContext.gson.fromJson(
								result.getString("user"), UserInfo.class);
						//保存成功
						RenrirexContext.setPersonInfo(person);
						
						// 跳到主activity
						Intent intent = new Intent();
						intent.setClass(RegisterActivity.this, HomeTabActivity.class);
						// 传头像路径
						if (portraitTempFile != null) {
							intent.putExtra("portrait", portraitTempFile);
						}
						startActivity(intent);
						finish();
					}else{
						Toast.makeText(context, "个人资料提交错误", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e("renrirex-register","register error", e);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on, so cancelling the picker or the cropper leaves the current
		// portrait unchanged.
		switch (resultCode) {
		case RESULT_OK:
			// The first picked image goes to the cropper under "img-url"; its result comes back as
			// request 100.
			if (requestCode == 1 && data.hasExtra("newPics")) {
				mNewSelectedImages.clear();
				mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
				if(!mNewSelectedImages.isEmpty()){
						Log.d("url:::::::::::::::::::",mNewSelectedImages.get(0));
				}
				if(mNewSelectedImages.isEmpty()){
					Toast.makeText(context, "没有选择头像或头像选择失败，请重新选择！", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.setClass(this, GeneralPortraitActivity.class);
					intent.putExtra("img-url", mNewSelectedImages.get(0));
					startActivityForResult(intent, 100);
				}
			}
			if (requestCode == 100) {
				if(data.hasExtra("isCancel")){
					// When the cropper reports isCancel, the picker reopens, and break skips
					// saving a bitmap.
					if(data.getBooleanExtra("isCancel", false)){
						//重新选择图片
						mNewSelectedImages.clear();
						Intent intent = new Intent(this, PicsActivity.class);
						intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
						intent.putExtra("canCheckedCount", 1);
						startActivityForResult(intent, 1);
						break;
					}
				}
			// 裁剪后的头像
				byte[] portrait = data.getByteArrayExtra("bitmap");
				// Decodes the cropped image from the "bitmap" byte array and shows it right away
				// in the head view.
				Bitmap bitmap = BitmapFactory.decodeByteArray(portrait, 0, portrait.length);
				img_head.setImageBitmap(bitmap);
				FileOutputStream fos = null;
				File RenrirexImages = new File(getExternalCacheDir() ,"pic_original");
				if (!RenrirexImages.exists()) {
					RenrirexImages.mkdirs();
				}
				// Fixed path, so each new crop overwrites the previous <external
				// cache>/pic_original/portrait.png.
				portraitTempFile = RenrirexImages.getAbsolutePath() + "/portrait.png";
				Log.d("local", portraitTempFile);
				try {
					fos = new FileOutputStream(new File(RenrirexImages.getAbsolutePath(),"portrait.png"));
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} catch (FileNotFoundException e) {
					// Resetting the path makes submitInfo ask for a portrait again, rather than
					// send a path to a file that was never written.
					portraitTempFile = null;
					
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
	
							e.printStackTrace();
						}
					}
				}
			}
			break;
		default:
			break;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking is paired: onPageStart/onResume here and onPageEnd/onPause in
		// onPause.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}
}
