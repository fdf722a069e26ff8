/*
 * Collects a link in two steps and returns it to the caller. Step 1 requires a non-empty URL and
 * title and a URL that AllMatchesUtils.parseUri accepts, then switches to a preview. Step 2
 * returns the LinkInfo as Gson JSON under "link" with RESULT_OK. A picture picked through
 * PicsActivity is stored in link.pics, and back in step 2 clears the link and returns to step 1.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class LinkActivity extends Activity implements View.OnClickListener {

	/**
	 * 1 while the inputs are shown, 2 while the preview is shown; both okBtn and back branch on
	 * it.
	 */
	private int step = 1;

	private ViewGroup inputContainer;
	private ViewGroup displayContainer;

	private TextView displayTitle;

	private EditText urlEt;
	private EditText titleEt;

	private ImageView picView;

	/**
	 * 按钮，有可能是“保存”，也有可能是“添加”
	 */
	private TextView okBtn;

	/**
	 * Filled as the user moves through the steps and serialized only when step 2 is confirmed.
	 */
	private LinkInfo link = new LinkInfo();
	/**
	 * 进度条
	 */
	private Dialog loading = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_link);
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		inputContainer = (ViewGroup) findViewById(R.id.input_container);
		displayContainer = (ViewGroup) findViewById(R.id.display_container);
		displayTitle = (TextView) findViewById(R.id.display_title);
		urlEt = (EditText) findViewById(R.id.url_et);
		titleEt = (EditText) findViewById(R.id.title_et);
		picView = (ImageView) findViewById(R.id.display_pic);
		okBtn = (TextView) findViewById(R.id.btn_ok);

		findViewById(R.id.btn_pic).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				// Going back from the preview drops url, title and any chosen picture, so a
				// picture must be chosen again after editing.
				if (step == 2) {
					displayTitle.setText("");
					okBtn.setText("保存");
					picView.setVisibility(View.GONE);
					displayContainer.setVisibility(View.GONE);
					inputContainer.setVisibility(View.VISIBLE);
					link.url = null;
					link.title = null;
					link.pics = null;
					step = 1;
				} else {
					finish();
				}
				break;
			case R.id.btn_ok:
				switch (step) {
					case 1:
						// Fields are copied before validation; after a failed check they stay set,
						// but the next press overwrites them and nothing is returned.
						link.url = urlEt.getText().toString();
						link.title = titleEt.getText().toString();
						if (TextUtils.isEmpty(link.url) || TextUtils.isEmpty(link.title)) {
							Toast.makeText(LinkActivity.this, "请输入链接地址和描述", Toast.LENGTH_SHORT).show();
							break;
						}
						if (AllMatchesUtils.parseUri(link.url) == null) {
							Toast.makeText(LinkActivity.this, "请输入有效的链接地址", Toast.LENGTH_SHORT).show();
							break;
						}
						inputContainer.setVisibility(View.GONE);
						displayTitle.setText(link.title);
						displayContainer.setVisibility(View.VISIBLE);
						okBtn.setText("添加");
						step = 2;
						break;
					case 2:
						// The launching intent is reused as the result, so its original extras go
						// back along with "link".
						Intent intent = getIntent();
						intent.putExtra("link", RenrirexContext.gson.toJson(link));
						setResult(RESULT_OK, intent);
						finish();
						break;
					default:
						break;
				}
				break;
			case R.id.btn_pic:
				Intent pic = new Intent(LinkActivity.this, PicsActivity.class);
				// Allows one picture with no prior selection; onActivityResult matches request
				// code 1.
				pic.putExtra("canCheckedCount", 1);
				pic.putStringArrayListExtra("oldPics", new ArrayList<String>());
				startActivityForResult(pic, 1);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or an empty "newPics" list leaves any earlier picture in place.
		if (resultCode == RESULT_OK && requestCode == 1) {
			ArrayList<String> pics = data.getStringArrayListExtra("newPics");
			if (pics.size() > 0) {
				link.pics = pics.get(0);
				picView.setImageBitmap(PicUtils.decodeFileToSuitableBitmap(link.pics));
				picView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
