/*
 * Lets the signed-in user edit or delete the domain they own: its portrait, name, intro, contact
 * number and link, starting from the DomainInfo held in RenrirexContext. onCreate keeps that
 * shared DomainInfo only when it belongs to the current user. initView wires the views and length
 * limits, and showInfo fills them in. A new portrait or link comes back from child activities
 * through onActivityResult and is held in fields until submit sends it. Server replies reach the
 * shared handler, which dismisses the loading dialog and updates RenrirexContext.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LinkActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every tappable row and button registers this activity as its listener, so all clicks are
 * dispatched by view id in onClick.
 */
public class ManageMyDomainActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rlLoc, myCount, rlFans, rlLink;
	private TextView deleteDomain;
	private EditText domainName, domainIntroContent, domainMobilecontent;
	private TextView linkTitle = null;
	private ImageView linkPic = null;
	private LinkInfo mLinkInfo = null;
	private View linkLayout;
	private ImageView deleteLink = null;
	/**
	 * Request code for LinkActivity; its result is read by the FORLINK case of onActivityResult.
	 */
	private final int FORLINK = 1004;
	private DomainInfo mDomainInfo = null;
	private ImageView portrait = null;
	public ArrayList<String> mNewinviteUserIdList = new ArrayList<String>();
	private CustomLoadingDialog loading;
	/**
	 * Request code for PasserbyActivity; a RESULT_OK reply only shows the "invite sent" toast.
	 */
	private final int FORPASSER = 2;

	public ArrayList<String> mNewPortraitSelectedImages = new ArrayList<String>();
	/**
	 * Absolute path of the cropped portrait PNG in the external cache. It stays null until a crop
	 * is saved, and submit sends the "portrait" field only when it is non-null.
	 */
	private String portraitTempFile = null;
	/**
	 * The picker and crop steps use distinct request codes so onActivityResult can tell the two
	 * replies apart.
	 */
	public static final int modify_portrait = 0x1001;
	public static final int modify_portrait_crop = 0x1002;
	private TextView domainFansContent, domainLocContent;

	/**
	 * A single handler serves both the delete and the modify requests, told apart by urlOrdinal.
	 * Both paths call loading.isShowing(), so each request must create and show the dialog before
	 * it is sent.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable arg1) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.onError(urlOrdinal, arg1);
		}

		@Override
		public void onSuccess(int urlOrdinal, String str) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// On a delete with _c 1, the shared domain is cleared and the caller gets RESULT_OK with
			// "delete" set to true, so it can react to the removal.
			if (urlOrdinal == RenrirexApi.Url.deleteDomain.ordinal()) {
				try {
					if (new JSONObject(str).getInt("_c") == 1) {
						RenrirexContext.setDomainInfo(null);
						Toast.makeText(ManageMyDomainActivity.this, "地盘已注销", Toast.LENGTH_SHORT).show();
						Intent data = new Intent();
						data.putExtra("delete", true);
						setResult(Activity.RESULT_OK, data);
						finish();
					} else {
						Toast.makeText(ManageMyDomainActivity.this, "地盘注销失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// On success, the domain JSON returned by the server replaces the shared DomainInfo,
			// so other screens reading RenrirexContext see the saved values.
			if (urlOrdinal == RenrirexApi.Url.modifyDomainInfo.ordinal()) {
				try {
					JSONObject result = new JSONObject(str);
					if (result.getInt("_c") == 1) {
						RenrirexContext.setDomainInfo(RenrirexContext.gson.fromJson(result.getString("domain"), DomainInfo.class));
						Toast.makeText(ManageMyDomainActivity.this, "修改地盘资料成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ManageMyDomainActivity.this, "修改地盘资料失败", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_domain_info);
		RenrirexContext.addActivity(this);
		// Only a domain whose userId is nonzero and equal to the signed-in person's is editable.
		// Otherwise mDomainInfo stays null, showInfo fills nothing, and the save, delete and
		// follower clicks do nothing.
		if (RenrirexContext.getDomainInfo() != null && RenrirexContext.getDomainInfo().getUserId() != 0 && RenrirexContext.getDomainInfo().getUserId() == RenrirexContext.getPersonInfo().getUserId()) {
			this.mDomainInfo = RenrirexContext.getDomainInfo();
		}

		initView();
		showInfo();
	}

	private void initView() {
		rlLoc = (RelativeLayout) findViewById(R.id.rl_loc);
		rlLoc.setOnClickListener(this);
		deleteDomain = (TextView) findViewById(R.id.delete_domain);
		deleteDomain.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
		portrait = (ImageView) findViewById(R.id.portrait);
		portrait.setOnClickListener(this);
		domainName = (EditText) findViewById(R.id.domain_name_content);
		domainName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is cut back to its first 12 characters, with the cursor at the end. For
				// example, pasting 15 characters keeps 12. The setText call fires this watcher
				// again, but the length is then 12, so it does not loop.
				if (domainName.getText().toString().length() > 12) {
					Toast.makeText(ManageMyDomainActivity.this, "限12个字符", Toast.LENGTH_SHORT).show();
					domainName.setText(domainName.getText().toString().substring(0, 12));
					domainName.setSelection(12);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		domainIntroContent = (EditText) findViewById(R.id.domain_intro_content);
		domainIntroContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The same truncation as the name field, capped at 300 characters.
				if (domainIntroContent.getText().toString().length() > 300) {
					Toast.makeText(ManageMyDomainActivity.this, "限300个字符", Toast.LENGTH_SHORT).show();
					domainIntroContent.setText(domainIntroContent.getText().toString().substring(0, 300));
					domainIntroContent.setSelection(300);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		linkTitle = (TextView) findViewById(R.id.link_title);
		linkPic = (ImageView) findViewById(R.id.link_pic);
		deleteLink = (ImageView) findViewById(R.id.delete_link);
		deleteLink.setOnClickListener(this);
		domainLocContent = (TextView) findViewById(R.id.domain_loc_content);
		domainMobilecontent = (EditText) findViewById(R.id.domain_mobile_content);
		domainMobilecontent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The number is capped at 20 characters; its format is checked later, in submit.
				if (domainMobilecontent.getText().toString().length() > 20) {
					Toast.makeText(ManageMyDomainActivity.this, "你输入的号码有误，请核实后输入", Toast.LENGTH_SHORT).show();
					domainMobilecontent.setText(domainMobilecontent.getText().toString().substring(0, 20));
					domainMobilecontent.setSelection(20);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		domainFansContent = (TextView) findViewById(R.id.domain_fans_content);
		rlFans = (RelativeLayout) findViewById(R.id.rl_fans);
		rlFans.setOnClickListener(this);
		rlLink = (RelativeLayout) findViewById(R.id.rl_link);
		rlLink.setOnClickListener(this);
		findViewById(R.id.rl_myfans).setOnClickListener(this);
		linkLayout = findViewById(R.id.link_layout);
		linkLayout.setOnClickListener(this);
		myCount = (RelativeLayout) findViewById(R.id.mycount);
		myCount.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
	}

	/**
	 * This does nothing when mDomainInfo is null, so the fields keep their layout defaults.
	 */
	private void showInfo() {
		if (mDomainInfo != null) {
			// The portrait is loaded from the server picture base URL plus the stored relative
			// path.
			ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + mDomainInfo.getPortrait(), portrait, R.drawable.pic_loading);
			domainName.setText(mDomainInfo.getName());
			domainIntroContent.setText(FaceConversionUtil.getInstace().getExpressionString(this, mDomainInfo.getDescription()));
			// The stored POI is a JSON string. Once parsed, it is kept in the poi field, which the
			// location row needs before it will open LocationActivity.
			poi = RenrirexContext.gson.fromJson(mDomainInfo.getPoi(), PoiInfo.class);
			if (poi != null) {
				domainLocContent.setText(poi.address);
			}
			if (mDomainInfo.getMobile() != null) {
				domainMobilecontent.setText(mDomainInfo.getMobile() + "");
			}
			// The domain's address field holds a LinkInfo as JSON. An empty or null value means
			// there is no link, and the link card is hidden.
			if (mDomainInfo.getAddress() != null && !mDomainInfo.getAddress().equals("")) {
				mLinkInfo = RenrirexContext.gson.fromJson(mDomainInfo.getAddress(), LinkInfo.class);
				linkLayout.setVisibility(View.VISIBLE);
				linkTitle.setText(mLinkInfo.title);
				if (mLinkInfo.pics != null && !mLinkInfo.pics.equals("")) {
					ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + mLinkInfo.pics, linkPic, R.drawable.pic_loading);
				}
			} else {
				linkLayout.setVisibility(View.GONE);
			}
			domainFansContent.setText(mDomainInfo.getFollowerCount() + "");
		}
	}

	private PoiInfo poi = null;

	@Override
	public void onClick(View v) {

		// A fresh Intent is made for each click; the cases that use it set their target class
		// before starting it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Clearing mLinkInfo makes the next submit send an empty address, which removes the link
		// on the server.
		case R.id.delete_link:
			linkLayout.setVisibility(View.GONE);
			mLinkInfo = null;
			break;
		case R.id.portrait:
			intent.setClass(ManageMyDomainActivity.this, PicsActivity.class);
			// The current selection is passed as "oldPics", with a limit of one pick, so the
			// picker returns at most one image for the portrait.
			intent.putStringArrayListExtra("oldPics", mNewPortraitSelectedImages);
			intent.putExtra("canCheckedCount", 1);
			startActivityForResult(intent, modify_portrait);
			break;
		case R.id.rl_link:
			Intent intent1 = new Intent(ManageMyDomainActivity.this, LinkActivity.class);
			startActivityForResult(intent1, FORLINK);
			break;
		case R.id.link_layout:
			// The link URL is normalised through AllMatchesUtils.parseUri. A null result means it
			// cannot be opened, and a toast is shown instead of a viewer.
			if (mLinkInfo != null && mLinkInfo.url != null) {
				Uri uri = AllMatchesUtils.parseUri(mLinkInfo.url);
				if (uri != null) {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else {
					Toast.makeText(ManageMyDomainActivity.this, "无效的链接地址", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.rl_loc:
			// The location screen opens only if a POI was parsed in showInfo; flag 2 is passed
			// through to LocationActivity as given.
			if (poi != null) {
				intent.setClass(ManageMyDomainActivity.this, LocationActivity.class);
				intent.putExtra("poiInfo", poi);
				intent.putExtra("flag", 2);
				startActivity(intent);
			}
			break;
		case R.id.rl_fans:
			if (mDomainInfo == null) break;
			intent.setClass(ManageMyDomainActivity.this, PasserbyActivity.class);
			intent.putExtra("domainId", mDomainInfo.getDomainId());
			startActivityForResult(intent, FORPASSER);
			break;
		case R.id.save:
			if (mDomainInfo == null) break;
			submit();
			break;
		case R.id.rl_myfans:
			if (mDomainInfo == null) break;
			intent.setClass(ManageMyDomainActivity.this, FollowerActivity.class);
			intent.putExtra("domainId", mDomainInfo.getDomainId());
			startActivity(intent);
			break;
		case R.id.delete_domain:
			if (mDomainInfo == null) break;
			// The dialog cannot be dismissed by an outside tap, so the user waits for the
			// handler's reply, which dismisses it.
			loading = new CustomLoadingDialog(this);
			loading.setCanceledOnTouchOutside(false);
			loading.show();
			RenrirexApi.deleteDomain(mDomainInfo.getDomainId(), handler);
			break;
		}
	}

	/**
	 * 判断链接是否未改变，未改变时返回true
	 */
	private boolean isChangeLink() {
		// This returns true when the link is unchanged. That holds when both the stored address
		// and mLinkInfo are empty, or when the stored JSON equals mLinkInfo serialised again with
		// the same Gson.
		boolean isSame = false;
		if (mDomainInfo.getAddress() == null || mDomainInfo.getAddress().equals("")) {
			if (mLinkInfo == null) {
				isSame = true;
			}
		} else if ((mDomainInfo.getAddress() != null || !mDomainInfo.getAddress().equals("")) && mLinkInfo != null) {
			if (mDomainInfo.getAddress().equals(RenrirexContext.gson.toJson(mLinkInfo))) {
				isSame = true;
			}

		}
		return isSame;
	}

	/**
	 * 提交信息到服务器
	 */
	private void submit() {

		// Nothing is sent when there is no new portrait and the trimmed name, intro and mobile all
		// equal the stored values and the link is unchanged. A stored null mobile never equals the
		// field text, so in that case this check does not block the request.
		if (portraitTempFile == null && domainName.getText().toString().trim().equals(mDomainInfo.getName()) && domainIntroContent.getText().toString().trim().equals(mDomainInfo.getDescription()) && domainMobilecontent.getText().toString().trim().equals(mDomainInfo.getMobile()) && isChangeLink()) {
			Toast.makeText(getApplicationContext(), "你没有修改信息", Toast.LENGTH_SHORT).show();
		} else {
			// The loading dialog is shown before validation, so each validation branch below
			// dismisses it itself.
			loading = new CustomLoadingDialog(this);
			loading.setCanceledOnTouchOutside(false);
			loading.show();
			JSONObject newInfo = new JSONObject();
			try {
				// domainId is always sent. Name and description are sent only when they differ
				// from the stored values, and the address is always sent.
				newInfo.put("domainId", mDomainInfo.getDomainId());
				if (portraitTempFile != null) {
					newInfo.put("portrait", portraitTempFile);
				}
				// An empty name or intro stops the request with a toast, and nothing reaches the
				// server.
				if (domainName.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "地盘名称不能为空", Toast.LENGTH_SHORT).show();
					if (loading.isShowing()) {
						loading.dismiss();
					}
				} else {

					if (!domainName.getText().toString().trim().equals(mDomainInfo.getName())) {
						newInfo.put("name", domainName.getText().toString().trim());
					}

					if (domainIntroContent.getText().toString().trim().equals("")) {
						Toast.makeText(getApplicationContext(), "地盘简介不能为空", Toast.LENGTH_SHORT).show();
						if (loading.isShowing()) {
							loading.dismiss();
						}
					} else {

						if (!domainIntroContent.getText().toString().trim().equals(mDomainInfo.getDescription())) {
							newInfo.put("description", domainIntroContent.getText().toString().trim());
						}
						// An empty or unchanged number adds no mobile field. A changed, non-empty
						// one must pass CommonUtils.isMobile, or submit returns before sending.
						String mobile = domainMobilecontent.getText().toString().trim();
						if (!mobile.equals(mDomainInfo.getMobile()) && mobile != null && !mobile.equals("")) {
							if (CommonUtils.isMobile(mobile)) {
								newInfo.put("mobile", mobile);
							} else {
								Toast.makeText(this, "所填联系电话格式不对，请检查改正！", Toast.LENGTH_SHORT).show();
								if (loading.isShowing()) {
									loading.dismiss();
								}

								return;
							}
						}
						if (mLinkInfo != null) {
							// The link is sent as the same Gson JSON that showInfo later parses
							// back from the address field.
							newInfo.put("address", RenrirexContext.gson.toJson(mLinkInfo));
						} else {
							newInfo.put("address", "");
						}
						RenrirexApi.modifyDomainInfo(newInfo, handler);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child activities are ignored. Every case below reads data, so each
		// RESULT_OK reply is expected to carry an Intent.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FORPASSER:
				Toast toast = Toast.makeText(RenrirexContext.appContext, "已发送邀请", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				// Text toasts of apps targeting API 30+ have no view; they show the text alone.
				if (toastView != null) {
					toastView.setBackgroundResource(R.color.black_alpha);

					ImageView imageCodeProject = new ImageView(RenrirexContext.appContext);
					imageCodeProject.setImageResource(R.drawable.icon_queding_unfocused);
					toastView.addView(imageCodeProject, 0);
				}
				toast.show();
				break;
			case FORLINK:
				// LinkActivity returns the link as a JSON string under "link"; refreshLink parses
				// and shows it.
				if (data.hasExtra("link")) {
					String link = data.getStringExtra("link");
					linkLayout.setVisibility(View.VISIBLE);
					refreshLink(link);
				}
				break;
			case modify_portrait:
				if (data.hasExtra("newPics")) {
					mNewPortraitSelectedImages.clear();
					// The picker's whole result replaces the previous selection. An empty list is
					// treated as a failed pick.
					mNewPortraitSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
					if (mNewPortraitSelectedImages.isEmpty()) {
						Toast.makeText(this, "没有选择头像或头像选择失败，请重新选择！", Toast.LENGTH_SHORT).show();
					} else {
						 // Only the first picked image goes on to the crop screen. The static flag
						 // and the two extras are read by GeneralPortraitActivity.
						 GeneralPortraitActivity.flag_index=true;
						 Intent intent = new Intent();
							intent.setClass(this, GeneralPortraitActivity.class);
							intent.putExtra("flag", 1);
							intent.putExtra("flag_album", 20);
							intent.putExtra("img-url",mNewPortraitSelectedImages.get(0));
							LogUtil.i("==- url-图片  dd"
									+ mNewPortraitSelectedImages.get(0));
							startActivityForResult(intent, modify_portrait_crop);

					}

				}
				break;
				case modify_portrait_crop:
					// When the crop is cancelled, the selection is cleared and the picker reopens,
					// so the user can choose again in the same loop.
					if (data.hasExtra("isCancel")&& data.getBooleanExtra("isCancel", false)) {
						Intent intent = new Intent();
						mNewPortraitSelectedImages.clear();
						intent.setClass(this, PicsActivity.class);
						intent.putStringArrayListExtra("oldPics", mNewPortraitSelectedImages);
						intent.putExtra("canCheckedCount", 1);
						startActivityForResult(intent, modify_portrait);
					}else{
						// The crop screen returns the cropped image as encoded bytes under
						// "bitmap"; they are decoded here and shown at once.
						byte[] Bytes_portrait = data.getByteArrayExtra("bitmap");
						Bitmap bmap_portrait = BitmapFactory.decodeByteArray(
								Bytes_portrait, 0, Bytes_portrait.length);

						portrait.setImageBitmap(bmap_portrait);
						// The pic_original folder under the external cache is created if it is
						// missing, so that portrait.png can be written into it.
						File portrait_file = new File(getExternalCacheDir(),
								"pic_original");
						if (portrait_file.exists() == false)
							portrait_file.mkdirs();
						// The path is recorded before the write. A later save overwrites the same
						// portrait.png file.
						portraitTempFile = portrait_file.getAbsolutePath()
								+ "/portrait.png";

						FileOutputStream foutput = null;
						try {
							foutput = new FileOutputStream(new File(
									portrait_file.getAbsolutePath(), "portrait.png"));
							bmap_portrait.compress(Bitmap.CompressFormat.PNG, 100,
									foutput);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// If the file cannot be opened, the path is cleared, so submit will
							// not send a portrait that was never written.
							portraitTempFile = null;
						} finally {
							if (foutput != null) {
								try {
									foutput.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				break;
			}
		}
	}

	/**
	 * 刷新链接显示
	 */
	private void refreshLink(String link) {
		// The link JSON from LinkActivity is parsed and replaces any earlier link, including one
		// removed with delete_link.
		mLinkInfo = RenrirexContext.gson.fromJson(link, LinkInfo.class);
		linkTitle.setText(mLinkInfo.title);
		// Here pics is read as a local file and decoded with PicUtils. In showInfo it is a server
		// path fetched through ImageLoader. If decoding returns null, the previous picture is left
		// in place.
		if (mLinkInfo.pics != null) {
			if (PicUtils.decodeFileToSuitableBitmap(mLinkInfo.pics) != null) {
				linkPic.setImageBitmap(PicUtils.decodeFileToSuitableBitmap(mLinkInfo.pics));
			}
		}
	}

	@Override
	protected void onPause() {
		// The soft keyboard is hidden before the Umeng page and session tracking are paused.
		// onResume starts that tracking again.
		hideInput();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	/**
	 * 隐藏输入法
	 */
	private void hideInput() {
		// The window token of domainName belongs to the whole window, so this hides the keyboard
		// whichever field had focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(domainName.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		// The invite lists in RenrirexContext are shared, and they are emptied whenever this screen
		// is destroyed.
		mNewPortraitSelectedImages.clear();
		mNewinviteUserIdList.clear();
			RenrirexContext.inviteUserIdListMen.clear();
			RenrirexContext.inviteUserIdListAll.clear();
			RenrirexContext.inviteUserIdListWomen.clear();
		super.onDestroy();
	}
}
