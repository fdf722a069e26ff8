/*
 * Lets the user switch do-not-disturb and a daily call-time window on or off, pick the window's
 * start and end, and send the choice to the server. onCreate copies the profile held by
 * RenrirexContext into the current* fields and into matching new* fields. The check boxes and the
 * picker change only the new* copies, while setData redraws the controls from current*. sava posts
 * the new* values through RenrirexApi.modifyUser, and the handler copies them into the profile,
 * persists it and closes the screen once the reply's _c is 1. One AlertDialog is reused both for
 * the time picker and for a prompt shown the first time call time is switched off.
 */
package com.renrirex.ruanruo.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.pickerview.NumericWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class DoNotDisturbActivity extends Activity implements View.OnClickListener{

	private ImageView back = null;
	private TextView save = null;
	private RelativeLayout callTimeLayout = null;
	private RelativeLayout callTimesLayout = null;
	private TextView callTimeContent = null;
	private Dialog loading = null;
	private int currentDisturb;//初始勿扰1，不勿扰为0
	private int currentCallTime;//时段免打扰开关
	/**
	 * Loaded from the profile and may be null or empty, in which case setData leaves the range
	 * label as the layout set it.
	 */
	private String currentCallBegin = null;
	private String currentCallEnd = null;
	private int newDisturb;//初始勿扰1，不勿扰为0
	private int newCallTime;//时段免打扰开关
	/**
	 * Pending range in "HH:MM" form, set by the picker's confirm button and sent only while
	 * newCallTime is 1.
	 */
	private String newCallBegin = null;
	private String newCallEnd = null;

	/**
	 * Shared by the time picker and the first-close prompt; its window content is swapped each
	 * time it is shown.
	 */
	private AlertDialog choseDialog = null;
	private View choseTimeView = null;
	private TextView showDate = null;
	private PickerView beginHour = null;
	private PickerView beginMin = null;
	private PickerView endHour = null;
	private PickerView endMin = null;
	private TextView choseTimeConfirm = null;
	/**
	 * Window of choseDialog, taken on the first showing and reused afterwards.
	 */
	private Window wpp = null;

	private View showPromptView = null;
	private TextView showTitle = null;
	private TextView showContent = null;
	private TextView iKnow = null;

	/**
	 * Receives the reply to the modifyUser request that sava sends.
	 */
	HttpResponseHandler handler = new HttpResponseHandler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the loading dialog closes whether or not the request
			// succeeded.
			if(loading.isShowing()){
				loading.dismiss();
			}
			super.handleMessage(msg);
		};
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Replies for any other URL are ignored.
			int ordinal = RenrirexApi.Url.modifyUserInfo.ordinal();
			JSONObject jo;
			try {
				if(urlOrdinal == ordinal){
					jo = new JSONObject(ret);
					int _c = jo.getInt("_c");
					if(_c ==1){
						superToast("保存成功");
						// The profile changes only after the server confirms, using the same 18:00
						// and 20:00 fallbacks that sava sent, so the stored range matches the
						// request; with call time off the old begin and end are kept.
						RenrirexContext.getPersonInfo().setDisturb(newDisturb);
						RenrirexContext.getPersonInfo().setCallTime(newCallTime);
						if(newCallTime==1){
							if(newCallBegin != null && !newCallBegin.equals("")){
								RenrirexContext.getPersonInfo().setCallBegin(newCallBegin);
							}else{
								RenrirexContext.getPersonInfo().setCallBegin("18:00");
							}

							if(newCallEnd != null && !newCallEnd.equals("")){
								RenrirexContext.getPersonInfo().setCallEnd(newCallEnd);
							}else {
								RenrirexContext.getPersonInfo().setCallEnd("20:00");
							}
						}
						RenrirexContext.persistPersonInfo();
						finish();
					}else{
						// Puts the controls back to the loaded values before closing.
						setData();
						superToast("保存失败");
						finish();
					}
				}
			} catch (JSONException e) {
				// A malformed reply leaves the screen open, with the loading dialog already
				// dismissed.
				e.printStackTrace();
			}
		}
	};

	private AlertDialog thisFinishDialog = null;
	private TextView thisFinishCannle = null;
	private TextView thisFinishOk = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_disturb_setting);
		RenrirexContext.addActivity(this);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(this);
		callTimesLayout = (RelativeLayout) findViewById(R.id.call_times_layout);
		callTimeLayout = (RelativeLayout) findViewById(R.id.call_time_layout);
		notDisturbBox = (CheckBox) findViewById(R.id.not_disturb_box);
		// This listener is attached before setData runs, so the setChecked calls there can fire
		// it; callTimeBox and callTimeContent are looked up before setData for that reason.
		notDisturbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					newDisturb =1;
					callTimeLayout.setVisibility(View.VISIBLE);
					if(callTimeBox.isChecked()){
						callTimesLayout.setVisibility(View.VISIBLE);
						// The time label is filled only when both pending times are non-empty;
						// otherwise the layout's own text stays.
						if(newCallBegin != null && newCallEnd != null && !newCallBegin.equals("") && !newCallEnd.equals("")){
							callTimeContent.setText(newCallBegin + " ~ " + newCallEnd);
						}
					}else{
						callTimesLayout.setVisibility(View.GONE);
					}
				}else{
					// Turning do-not-disturb off hides both rows but leaves newCallTime as it was.
					newDisturb =0;
					callTimeLayout.setVisibility(View.GONE);
					callTimesLayout.setVisibility(View.GONE);
				}

			}
		});
		callTimeBox = (CheckBox) findViewById(R.id.call_time);
		callTimeContent = (TextView) findViewById(R.id.call_time_content);
		callTimeContent.setOnClickListener(this);


		//初始化
		currentDisturb = RenrirexContext.getPersonInfo().getDisturb();
		currentCallTime = RenrirexContext.getPersonInfo().getCallTime();
		currentCallBegin= RenrirexContext.getPersonInfo().getCallBegin();
		currentCallEnd = RenrirexContext.getPersonInfo().getCallEnd();
		// The new* copies start equal to current*, so isChange reports false until the user edits
		// something.
		newDisturb=currentDisturb;
		newCallTime=currentCallTime;
		newCallBegin=currentCallBegin;
		newCallEnd=currentCallEnd;
		setData();
		// Attached after setData, so restoring the saved state does not fire it or open the
		// first-close prompt.
		callTimeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					newCallTime =1;
					callTimesLayout.setVisibility(View.VISIBLE);

				}else{
					newCallTime =0;
					callTimesLayout.setVisibility(View.GONE);
					// The prompt appears only while the stored flag is still true; confirming the
					// prompt clears it.
					if(isFirstPush()){
						if(choseDialog == null){
							initChoseDialog();
						}
						if(showPromptView == null){
							initCallTimeCloseView();
						}
						choseDialog.show();
						if(wpp == null){
							wpp = choseDialog.getWindow();
						}
						wpp.setGravity(Gravity.CENTER);
						// The window content is set after show(), putting the prompt view in place
						// of what the dialog would display.
						wpp.setContentView(showPromptView);
					}
				}
			}
		});

		// The handler dismisses this dialog, so it has to exist before sava is first called.
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);

	}

	private CheckBox notDisturbBox;
	private CheckBox callTimeBox;





	/**
	 * Draws from the loaded current* values, not the pending ones, and shows the call-time rows
	 * only when both switches are on; for example disturb 0 with call time 1 checks callTimeBox
	 * but hides both rows.
	 */
	private void setData(){
		if(currentDisturb==1){
			notDisturbBox.setChecked(true);
			callTimeLayout.setVisibility(View.VISIBLE);
		}else{
			notDisturbBox.setChecked(false);
			callTimesLayout.setVisibility(View.GONE);
			callTimeLayout.setVisibility(View.GONE);
		}
		if(currentCallTime==1){
			callTimeBox.setChecked(true);
			callTimeLayout.setVisibility(currentDisturb==1 ? View.VISIBLE : View.GONE);
			callTimesLayout.setVisibility(currentDisturb==1 ? View.VISIBLE : View.GONE);
			if(currentCallBegin != null && currentCallEnd != null && !currentCallBegin.equals("") && !currentCallEnd.equals("")){
				callTimeContent.setText(currentCallBegin + " ~ " + currentCallEnd);
			}
		}else{
			callTimeBox.setChecked(false);
			callTimesLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back saves automatically when something changed; the screen then closes from the
			// handler once the reply arrives.
			if(isChange()){
				sava();
			}else{
				finish();
			}
			break;
		case R.id.save:
			sava();
			break;
		case R.id.call_time_content:
			if(choseDialog == null){
				initChoseDialog();
			}
			// Builds the picker only once, so later openings keep the wheels where they were last
			// left.
			initTimeView();
			choseDialog.show();
			if(wpp == null){
				wpp = choseDialog.getWindow();
			}
			wpp.setGravity(Gravity.CENTER);
			wpp.setContentView(choseTimeView);
			break;
		case R.id.call_time_confirm:
			// The adapters start at 0 and use %02d, so item 9 reads "09"; begin items 22,0 and end
			// items 7,30 give "22:00" and "07:30". Only equal strings are rejected, so a range
			// across midnight is accepted.
			newCallBegin = beginHour.getCurrentValue(beginHour.getCurrentItem())+":"+beginMin.getCurrentValue(beginMin.getCurrentItem());
			newCallEnd = endHour.getCurrentValue(endHour.getCurrentItem())+":"+endMin.getCurrentValue(endMin.getCurrentItem());
			if(!newCallBegin.equals(newCallEnd)){
				// The wheel indices go into the profile at once, before any save, so the picker
				// reopens at these positions; the strings stay pending until sava.
				RenrirexContext.getPersonInfo().setCallBeginHour(beginHour.getCurrentItem());
				RenrirexContext.getPersonInfo().setCallBeginMin(beginMin.getCurrentItem());
				RenrirexContext.getPersonInfo().setCallEndHour(endHour.getCurrentItem());
				RenrirexContext.getPersonInfo().setCallEndMin(endMin.getCurrentItem());
				// Copies the preview text that showChoseTimes keeps in step with the wheels.
				callTimeContent.setText(showDate.getText().toString().trim());
				choseDialog.dismiss();
			}else{
				superToast("开始时间和结束时间不能相同");
			}
			break;

		case R.id.show_prompt_confirm:
			choseDialog.dismiss();
			// Clears the first-close flag so the prompt is not shown again.
			writePush();
			break;
		default:
			break;
		}
	}

	private boolean isFirstPush(){
		// A missing key reads as true, so the first close after install shows the prompt.
		SharedPreferences sp = getSharedPreferences("common", Context.MODE_PRIVATE);
		return sp.getBoolean("firstclosecalltime", true);
	}
	private void writePush(){
		SharedPreferences sp = getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed= sp.edit();
		ed.putBoolean("firstclosecalltime", false);
		// commit writes the value synchronously before returning.
		ed.commit();
	}

	private Toast superToast = null;
	/**
	 * One Toast is kept and its text replaced, so a new message reuses the existing toast instead
	 * of creating another.
	 */
	private void superToast(String content){
		if(superToast == null){
			superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
		}else{
			superToast.setText(content);
		}
		superToast.setGravity(Gravity.CENTER, 0, 0);
		superToast.show();
	}


	private void initChoseDialog(){
		choseDialog = new AlertDialog.Builder(this).create();
		// Touches outside do not dismiss it, so the picker and the prompt close through their own
		// buttons.
		choseDialog.setCanceledOnTouchOutside(false);
	}

	private void initTimeView(){
		if(choseTimeView == null){
			choseTimeView = View.inflate(this, R.layout.dialog_chose_call_times, null);
			showDate = (TextView) choseTimeView.findViewById(R.id.show_chosed_date);
			beginHour = (PickerView) choseTimeView.findViewById(R.id.begin_hour);
			// Hours run 0 to 23 and minutes 0 to 59, each shown with two digits.
			beginHour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
			beginHour.setLabel("点");
			beginMin = (PickerView) choseTimeView.findViewById(R.id.begin_min);
			beginMin.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			beginMin.setLabel("分");
			endHour = (PickerView) choseTimeView.findViewById(R.id.end_hour);
			endHour.setAdapter(new NumericWheelAdapter(0,23, "%02d"));
			endHour.setLabel("点");
			endMin = (PickerView) choseTimeView.findViewById(R.id.end_min);
			endMin.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			endMin.setLabel("分");
			choseTimeConfirm = (TextView) choseTimeView.findViewById(R.id.call_time_confirm);
			choseTimeConfirm.setOnClickListener(this);
			// Stored indices pick the starting positions; since each adapter starts at 0 an index
			// equals the hour or minute it shows.
			beginHour.setCurrentItem(RenrirexContext.getPersonInfo().getCallBeginHour());
			beginMin.setCurrentItem(RenrirexContext.getPersonInfo().getCallBeginMin());
			endHour.setCurrentItem(RenrirexContext.getPersonInfo().getCallEndHour());
			endMin.setCurrentItem(RenrirexContext.getPersonInfo().getCallEndMin());
			// The listeners are added after the starting positions are set, so the preview is
			// filled once here directly.
			showChoseTimes();
			beginHour.addChangingListener(new OnWheelChangedListener() {

				@Override
				public void onChanged(PickerView wheel, int oldValue, int newValue) {
					showChoseTimes();
				}
			});
			beginMin.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(PickerView wheel,
						int oldValue, int newValue) {
					showChoseTimes();
				}
			});
			endHour.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(PickerView wheel,
						int oldValue, int newValue) {
					showChoseTimes();
				}
			});
			endMin.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(PickerView wheel,
						int oldValue, int newValue) {
					showChoseTimes();
				}
			});
		}
	}

	private void showChoseTimes(){
		// Produces text such as "18:00 ~ 20:00" from the four wheels' current items.
		showDate.setText(beginHour.getCurrentValue(beginHour.getCurrentItem())+":"+beginMin.getCurrentValue(beginMin.getCurrentItem())+" ~ "+endHour.getCurrentValue(endHour.getCurrentItem())
				+":"+endMin.getCurrentValue(endMin.getCurrentItem()));
	}
	private void initCallTimeCloseView(){
		if(showPromptView == null){
			showPromptView = View.inflate(this, R.layout.dialog_show_prompt, null);
			showTitle = (TextView) showPromptView.findViewById(R.id.show_title);
			showContent = (TextView) showPromptView.findViewById(R.id.show_content);
			iKnow = (TextView) showPromptView.findViewById(R.id.show_prompt_confirm);
			iKnow.setOnClickListener(this);
			showTitle.setText("来电时间");
			showContent.setText("关闭来电时间，意味着你的来电时间为0，别人不能给你打电话参加你的活动了！");
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and a save started only when isChange reports an edit;
		// otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& isChange()) {
			sava();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	private void sava(){
		// Stays up until the handler's handleMessage dismisses it.
		loading.show();
		JSONObject text = new JSONObject();
		try {
			text.put("disturb", newDisturb);
			text.put("callTime", newCallTime);
			// Begin and end are sent only while call time is on; a null or empty string falls back
			// to 18:00 or 20:00.
			if(newCallTime==1){
				if(newCallBegin != null && !newCallBegin.equals("")){
					text.put("callBegin", newCallBegin);
				}else{
					text.put("callBegin", "18:00");
				}

				if(newCallEnd != null && !newCallEnd.equals("")){
					text.put("callEnd", newCallEnd);
				}else {
					text.put("callEnd", "20:00");
				}
			}
		} catch (Exception e) {

		}

		// Sent even if building the JSON threw, carrying whatever fields were put before the
		// error.
		RenrirexApi.modifyUser(text, handler);
	}

	private void isFinishDialog(){
		thisFinishDialog = new AlertDialog.Builder(this).create();
		thisFinishDialog.show();
		Window window = thisFinishDialog.getWindow();
		window.setContentView(R.layout.dialog_push_question_canel);
		TextView txt = (TextView) window.findViewById(R.id.iscanel);
		txt.setText("是否保存设置？");
		thisFinishCannle = (TextView) window.findViewById(R.id.question_canel_no);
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
		// Page start and end, and resume and pause, are reported to the analytics agent in
		// matching pairs.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Begin and end are compared only when call time was on at load and both new strings are
	 * non-null; otherwise only the two switches count as a change.
	 */
	private boolean isChange(){
		// For example, a loaded begin of null against a new begin of "18:00" counts as a change,
		// since equals(null) is false.
		if(currentDisturb != newDisturb
				|| currentCallTime != newCallTime
				|| (currentCallTime == 1 && (newCallBegin != null && newCallEnd != null
				&& (!newCallBegin.equals(currentCallBegin) || !newCallEnd.equals(currentCallEnd))))){
			return true;
		}else{
			return false;
		}
	}

}
