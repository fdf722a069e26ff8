/*
 * Shows the signed-in user's profile page and routes taps on its rows to other screens. The
 * portrait, nickname and badge come from RenrirexContext's person info. onCreate registers the
 * activity with RenrirexContext, inflates the layout, then calls init, which binds views and
 * listeners and fills them through showInfo. onClick opens the other screens.
 */
package com.renrirex.ruanruo.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.setting.SettingActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

public class MyActivity extends Activity implements View.OnClickListener {

	private Context context = null;
	private ImageLoader imageloader = null;

	private RelativeLayout rl_mycount = null;
	private ImageView portrait = null;
	private ImageView talentStatus = null;
	private TextView name = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_my);
		init();
	}

	/**
	 * Must run after setContentView, because findViewById only finds views in the inflated layout.
	 * It also sets imageloader and the views before showInfo, which uses them.
	 */
	private void init() {
		context = this;
		imageloader = ImageLoader.getInstance();

		rl_mycount = (RelativeLayout) findViewById(R.id.mycount);
		rl_mycount.setOnClickListener(this);
		portrait = (ImageView) findViewById(R.id.portrait);
		name = (TextView) findViewById(R.id.name);
		talentStatus = (ImageView) findViewById(R.id.iv_v);
		findViewById(R.id.my_look).setOnClickListener(this);
		findViewById(R.id.my_friend).setOnClickListener(this);
		findViewById(R.id.my_safety).setOnClickListener(this);
		findViewById(R.id.setting).setOnClickListener(this);
		showInfo();
	}

	@Override
	public void onClick(View v) {
		// The tapped view's id picks one branch; ids not listed fall through and do nothing.
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		// Started for a result with request code 0, so onActivityResult refreshes the shown info
		// when the editor returns.
		case R.id.mycount:
			intent.setClass(this, ModifyInfoActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.my_look:
			// This row and my_safety both open MiddlemanActivity and differ only in the "id"
			// extra: 9 here, 8 for my_safety.
			intent.putExtra("id", 9);
			intent.setClass(this, MiddlemanActivity.class);
			startActivity(intent);
			break;
		case R.id.my_friend:
			// Shows a long toast instead of opening a screen.
			Toast.makeText(this, "功能待开发", Toast.LENGTH_LONG).show();
			break;
		case R.id.my_safety:
			intent.putExtra("id", 8);
			intent.setClass(this, MiddlemanActivity.class);
			startActivity(intent);
			break;
		case R.id.setting:
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
	}

	/** The profile editor saves the user before it finishes: show it again. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showInfo();
	}

	/**
	 * Called from init and when the profile editor returns. The portrait URL is URL_PICTURE plus
	 * the user's portrait path, with ic_logo as the fallback image.
	 */
	private void showInfo() {
		imageloader.loadSmallPicture(
				RenrirexApi.URL_PICTURE
						+ RenrirexContext.getPersonInfo().getPortrait(), portrait,
				R.drawable.ic_logo);
		name.setText(RenrirexContext.getPersonInfo().getNickName());
		IsPlusV(RenrirexContext.getPersonInfo().getTalentStatus());
	}

	/**
	 * Sets the badge from the talent status: 0 hides it and 1 shows it. Any other value, such as
	 * 2, leaves its visibility unchanged.
	 */
	private void IsPlusV(int id) {
		switch (id) {
		case 0:
			talentStatus.setVisibility(View.GONE);
			break;
		case 1:
			talentStatus.setVisibility(View.VISIBLE);
			break;
		}
	}

}
