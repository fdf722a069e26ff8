/*
 * Lets the user choose whether a question is visible, using two rows that each hold a check box.
 * The current value arrives as the int extra "visibility": 0 means visible, and any other value is
 * shown as not visible. Tapping the unchecked row returns 0 or 1 under the same key, with
 * RESULT_OK, in the incoming intent. Tapping the row that is already checked, or the back button,
 * just finishes.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

//设置问答是否可见
public class VisibilityQuestionActivity extends Activity  implements View.OnClickListener {

	/**
	 * Stays 0 when no "visibility" extra is passed, so the visible option is then checked.
	 */
	private int isVisible;
	private CheckBox qusetionVisible;
	private CheckBox questionInVisibility;
	private RelativeLayout qusetionVisibleLayout;
	private RelativeLayout questionInVisibilityLayout;
    private Intent mIntent = null;//传值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_question_isvisible);
		RenrirexContext.addActivity(this);
		mIntent = getIntent();
		if (mIntent.hasExtra("visibility")) {
			isVisible = mIntent.getIntExtra("visibility", -1);
		}
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		qusetionVisible = (CheckBox) findViewById(R.id.question_isvisible);
		questionInVisibility = (CheckBox) findViewById(R.id.question_isinvisibility);

		// Only 0 counts as visible; 1, -1 or any other value checks the not-visible box.
		if(isVisible == 0){
			qusetionVisible.setChecked(true);
			questionInVisibility.setChecked(false);
		}else{
			questionInVisibility.setChecked(true);
			qusetionVisible.setChecked(false);
		}

		qusetionVisibleLayout = (RelativeLayout) findViewById(R.id.question_isvisible_layout);
		qusetionVisibleLayout.setOnClickListener(this);
		questionInVisibilityLayout = (RelativeLayout) findViewById(R.id.question_isinvisibility_layout);
		questionInVisibilityLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			 finish();
			break;
		case R.id.question_isvisible_layout://可见
			 // Choosing the option that is already checked sets no result, so the caller gets the
			 // default RESULT_CANCELED and keeps its own value.
			 if(qusetionVisible.isChecked()){
				finish();
			  }else{
				  qusetionVisible.setChecked(true);
				  questionInVisibility.setChecked(false);
				  mIntent.putExtra("visibility",0);
				  setResult(RESULT_OK, mIntent);//有结果携带回页面
				  finish();
			  }
			break;
		case R.id.question_isinvisibility_layout://不可见
			 if(questionInVisibility.isChecked()){
				  finish();
			  }else{
				  // Both boxes are set so that exactly one stays checked before the result is
				  // returned.
				  qusetionVisible.setChecked(false);
				  questionInVisibility.setChecked(true);
				  mIntent.putExtra("visibility",1);
				  setResult(RESULT_OK, mIntent);//有结果携带回页面
				  finish();
			  }
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}
}
