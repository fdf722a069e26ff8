/*
 * Shows the agreement layout with a back button that only finishes the screen. Page start and end,
 * and resume and pause, are reported to MobclickAgent, the same way the other screens do.
 */
package com.renrirex.ruanruo.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * User agreement: the layout's agreement_text shows the terms of the string agreement_terms.
 */
public class AgreementActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_agreement);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name is the class name, matched by onPageEnd in onPause.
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
