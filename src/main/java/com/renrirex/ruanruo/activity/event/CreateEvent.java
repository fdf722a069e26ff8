/*
 * Runs the create-event screen: the form gathers a theme from a topic screen, start and end times
 * from a wheel-picker dialog, a place from a location screen, and a head count and description
 * typed by hand. next() checks the form and opens a full-screen popup where up to three pictures
 * are picked; submit() publishes them with the form through RenrirexApi, and the shared handler
 * turns the popup into an invite panel on success. Inviting people nearby or chosen passersby
 * returns the created ActivityInfo as the result and finishes. The confirmed times, the place, the
 * picture paths and the invitee ids live in fields that every step reads and writes, and one
 * AlertDialog is reused by swapping its window content.
 */
package com.renrirex.ruanruo.activity.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.activity.renrirex.PushQuestionImage;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.DpUtil;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.pickerview.ArrayWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.NumericWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CreateEvent extends Activity implements OnClickListener,OnItemClickListener{

	/**
	 * Stays null until publishing succeeds; inviteNear() and invite() finish without a request
	 * while it is null.
	 */
	private ActivityInfo activityInfo;
	/**
	 * The request codes below are passed to startActivityForResult and matched again in
	 * onActivityResult.
	 */
	private final int FORHEAD = 10001;
	private final int FORLOC = 10002;
	/**
	 * Static, so it is shared by every instance; it is forwarded to the topic screen only when
	 * non-empty and is cleared in onDestroy.
	 */
	public static ArrayList<String> hotTopics=new ArrayList<String>();
	private final int FORPASSER = 2;
	private final int RESULTFLOWTOPIC = 100004;
	/**
	 * Set when the system restores saved state, so that onActivityResult drops the one result
	 * delivered during that restore.
	 */
	private boolean isRestore;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isRestore = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_create_event);
		// Must run after setContentView, because initView looks up views in that layout.
		initView();
	}

	private View eventTheme;
	private TextView eventThemeName;
	private TextView eventThemeNameTitle;
	private View firstTime;
	private TextView firstTimetitle;
	private TextView firstTimeContent;
	private View endTime;
	private TextView endTimeTitle;
	private TextView endTimeContent;
	private View eventPlace;
	private TextView eventPlaceTitle;
	private TextView eventPlaceContent;
	private View numberOfNumber;
	private TextView numberOfNumberTitle;
	private EditText numberOfNumberContent;
	private EditText intro;
	private TextView next;
	private Dialog loading = null;

	/**
	 * Each form row reuses generic title and content ids, so every lookup is scoped to its row
	 * container rather than the activity.
	 */
	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		linePop = findViewById(R.id.line);
		eventTheme = findViewById(R.id.event_theme);
		eventThemeName = (TextView) eventTheme.findViewById(R.id.event_theme_content);
		eventThemeNameTitle = (TextView) eventTheme.findViewById(R.id.event_theme_title);
		eventThemeNameTitle.setText("主题");
		eventThemeName.setHint("必填");
		eventThemeName.setOnClickListener(this);
		// The four tappable fields get the small ids 0 to 3, which onClick switches on: 0 start
		// time, 1 end time, 2 place, 3 theme.
		eventThemeName.setId(3);

		firstTime = findViewById(R.id.first_time);
		firstTimetitle = (TextView) firstTime.findViewById(R.id.title);
		firstTimetitle.setText("开始时间");
		firstTimeContent = (TextView) firstTime.findViewById(R.id.content);
		firstTimeContent.setOnClickListener(this);
		firstTimeContent.setId(0);
		firstTimeContent.setHint("必选");
		
		endTime = findViewById(R.id.end_time);
		endTimeTitle = (TextView) endTime.findViewById(R.id.title);
		endTimeTitle.setText("结束时间");
		endTimeContent = (TextView) endTime.findViewById(R.id.content);
		endTimeContent.setOnClickListener(this);
		endTimeContent.setId(1);
		endTimeContent.setHint("必选");

		eventPlace = findViewById(R.id.event_place);
		eventPlaceTitle = (TextView) eventPlace.findViewById(R.id.title);
		eventPlaceTitle.setText("活动地址");
		eventPlaceContent = (TextView) eventPlace.findViewById(R.id.content);
		eventPlaceContent.setOnClickListener(this);
		eventPlaceContent.setId(2);
		eventPlaceContent.setHint("必选");
		
		numberOfNumber = findViewById(R.id.event_number_of_people);
		numberOfNumberTitle = (TextView) numberOfNumber.findViewById(R.id.member_count);
		numberOfNumberTitle.setText("期待人数");
		numberOfNumberContent = (EditText) numberOfNumber.findViewById(R.id.count);
		numberOfNumberContent.setHint("必填");

		intro = (EditText) findViewById(R.id.intro);
		intro.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Pasting 450 characters keeps the first 400 and puts the cursor at the end;
				// setText fires this callback again, but the length is then 400, so it does not
				// repeat.
				if (intro.getText().toString().length() > 400) {
					Toast.makeText(CreateEvent.this, "限400个字符", Toast.LENGTH_SHORT).show();
					intro.setText(intro.getText().toString().substring(0, 400));
					intro.setSelection(400);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		intro.setHint("话说一个具体的活动介绍更能吸引到小伙伴哦");
		next = (TextView) findViewById(R.id.submit);
		next.setOnClickListener(this);
		// Created once and reused; the handler dismisses it on every response message.
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		
	}

	/**
	 * Time the start dialog was opened, used as the lower bound for the start time.
	 */
	private long currentTime;
	/**
	 * The confirmed start and end as epoch milliseconds; 0 means not yet chosen.
	 */
	private long firstTimeConfirm;
	private long endTimeConFirm;
	private boolean isChoseFirstTime;
	@SuppressLint("SimpleDateFormat")
	private long formatTime(String date_s) {
		long time =0;
		try {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = dt.parse(date_s);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			// The AlertDialog installs its own layout the first time it is shown, so the picker
			// view is set on its window after show(); setting it earlier would be overwritten.
			case 0:
				hideorShowSoftInput(false);
				currentTime = System.currentTimeMillis();
				isChoseFirstTime = true;
				if(choseDialog==null) initChoseDialog();
				initTimeView(isChoseFirstTime);
				choseDialog.show();
				// The window is cached once and shared by the time picker and the first-publish
				// prompt.
				if(wpp==null) wpp = choseDialog.getWindow();
				wpp.setGravity(Gravity.CENTER);
				wpp.setContentView(choseTimeView);		
				break;
			// Unlike the start case, currentTime is not refreshed, since the end is checked
			// against the start instead.
			case 1:
				hideorShowSoftInput(false);
				isChoseFirstTime = false;
				if(choseDialog==null) initChoseDialog();
				initTimeView(isChoseFirstTime);
				choseDialog.show();
				if(wpp==null) wpp = choseDialog.getWindow();
				wpp.setGravity(Gravity.CENTER);
				wpp.setContentView(choseTimeView);
				break;
			// The location screen returns a POI as JSON under "poi", handled as FORLOC.
			case 2:
				hideorShowSoftInput(false);
				Intent intent = new Intent(CreateEvent.this,
						LocateActivity.class);
				intent.putExtra("isCreateDomain", true);
				startActivityForResult(intent, FORLOC);
				break;
			// Passes the current theme and any hot topics so the topic screen can preselect them;
			// the choice comes back as RESULTFLOWTOPIC.
			case 3:
				hideorShowSoftInput(false);
				Intent intenttopic = new Intent(CreateEvent.this,TopicFlowViewActivity.class);
				if (eventThemeName.getText().toString().trim()!=null&&!eventThemeName.getText().toString().trim().equals("")) {
					intenttopic.putExtra("topic",eventThemeName.getText().toString().trim());
				}
				if (hotTopics!=null&&!hotTopics.isEmpty()) {
					intenttopic.putExtra("hotTopics",hotTopics);
				}
				startActivityForResult(intenttopic, RESULTFLOWTOPIC);
				break;
			case R.id.back:
				finish();
				break;
			case R.id.submit_event:
				submit();
				break;
			case R.id.submit:
				hideorShowSoftInput(false);
				next();
				break;
			// showDate holds the wheels' text, so it is parsed back to millis here and checked
			// against the mode chosen when the dialog opened.
			case R.id.birthday_confirm:
				if(isChoseFirstTime){
					long pickedFirst = formatTime(showDate.getText().toString().trim());
					if(currentTime<=0) currentTime = System.currentTimeMillis();
					// The start must be strictly after the moment the dialog opened: picking 10:00
					// when the dialog opened at 10:00:20 parses to 10:00:00.000 and is rejected.
					if(pickedFirst > 0 && (pickedFirst - currentTime) > 0){
						firstTimeConfirm = pickedFirst;
						choseDialog.dismiss();
						firstTimeContent.setText(showDate.getText().toString().trim());
						// A stored end earlier than the new start is cleared, so next() will ask
						// for an end time again.
						if(endTimeConFirm > 0 && endTimeConFirm < firstTimeConfirm){
							endTimeConFirm = 0;
							endTimeContent.setText("");
						}
					}else {
						Toast.makeText(this, "时间选择错误", Toast.LENGTH_SHORT).show();
						superToast("开始时间不能早于当前时间");
					}
				}else{
					long pickedEnd = formatTime(showDate.getText().toString().trim());
					// With no start chosen, this stores the current time in firstTimeConfirm,
					// which initTimeView then uses as the start default; firstTimeContent stays
					// empty, so next() still asks for a start time.
					if(firstTimeConfirm<=0) firstTimeConfirm = System.currentTimeMillis();
					if(pickedEnd > 0 && (pickedEnd - firstTimeConfirm) > 0){
						endTimeConFirm = pickedEnd;
						choseDialog.dismiss();
						endTimeContent.setText(showDate.getText().toString().trim());
					}else {
						superToast("结束时间不能早于开始时间");
					}

				}
				
				break;
			// Writes the wheel's current value into the theme field and closes the shared dialog.
			case R.id.people_number_confirm:
				eventThemeName.setText(peopleNumberPicker.getCurrentValue(peopleNumberPicker.getCurrentItem()));
				choseDialog.dismiss();
				break;
			// Records that the prompt was seen; publishing needs another tap on submit, which then
			// skips the prompt.
			case R.id.show_prompt_confirm:
				choseDialog.dismiss();
				writePush();			
				break;
			case R.id.back_info:
				if(popWindow!=null){
					if(popWindow.isShowing()){
						// Focus is dropped before dismissing so key input returns to the activity.
						popWindow.setFocusable(false);
						popWindow.dismiss();
					}
				}
				break;
			case R.id.btn_send_event:
				inviteNear();
				break;
			// Passes the ids already chosen; the result returns as FORPASSER, which calls
			// invite().
			case R.id.btn_invite_event:
				Intent i = new Intent(this, PasserbyActivity.class);
				i.putExtra("isfinish",true);
				i.putStringArrayListExtra("passers", mNewinviteUserIdList);
				startActivityForResult(i, FORPASSER);
				break;
			default:
				break;
			}
	}
	/**
	 * Asks the server to notify nearby users about the published event; before publishing there is
	 * nothing to send, so the screen just closes.
	 */
	private void inviteNear(){
		if(activityInfo!=null){
			if(loading!=null) loading.show();
			RenrirexApi.inviteNear(activityInfo.getActivityId(), handler);
		}else finish();
	}
	/**
	 * Joins ids with commas and drops the trailing one, so ["7","9"] becomes "7,9"; an empty list
	 * sends null.
	 */
	private void  invite(){
		if(activityInfo!=null){
			if(loading!=null) loading.show();
			String invites = null;
			if (!mNewinviteUserIdList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mNewinviteUserIdList.size(); i++) {
					sb.append(mNewinviteUserIdList.get(i));
					sb.append(",");
				}
				invites = sb.substring(0, sb.length() - 1);
			}
			RenrirexApi.inviteEvent(invites, activityInfo.getActivityId(), handler);
		}else finish();
		
	}
	/**
	 * One handler serves the publish, invite, invite-nearby and topic requests, telling them apart
	 * by urlOrdinal.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed for every message before it is passed on to the base
			// handler.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.handleMessage(msg);
		};

		@Override
		public void onError(int urlOrdinal, Throwable e) {	
			// A failed invite still returns the created event with RESULT_OK and closes, so the
			// caller gets the event either way; other request errors are not acted on here.
			if (urlOrdinal == RenrirexApi.Url.inviteNear.ordinal()||
					urlOrdinal == RenrirexApi.Url.inviteEvent.ordinal()) {
				Intent intent = new Intent();
				intent.putExtra("activityInfo", activityInfo);
				CreateEvent.this.setResult(RESULT_OK, intent);
				finish();
			}
			
		};
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.inviteNear.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					// "_c" equal to 1 marks success; either way the event is returned and the
					// screen closes, while unparsable JSON leaves it open.
					if(result.getInt("_c")==1){
						superToast("已通知附近3km的小伙伴");
					}else {
						superToast("广播发送失败");
					}
					Intent intent = new Intent();
					intent.putExtra("activityInfo", activityInfo);
					CreateEvent.this.setResult(RESULT_OK, intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.inviteEvent.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if(result.getInt("_c")==1){
						superToast("邀请成功");
					}else {
						superToast("邀请失败");
					}
					Intent intent = new Intent();
					intent.putExtra("activityInfo", activityInfo);
					CreateEvent.this.setResult(RESULT_OK, intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// On success the server's "activity" JSON becomes activityInfo, which the invite calls
			// then need.
			if (urlOrdinal == RenrirexApi.Url.publishEvrnt.ordinal()) {
				JSONObject job = null;
				try {
					job= new JSONObject(ret);
					if ((job.getInt("_c")==1)) {
						activityInfo = RenrirexContext.gson.fromJson(
								job.getString("activity"), ActivityInfo.class);
						// The popup switches from the picture panel to the invite panel instead of
						// closing.
						if(pic!=null) pic.setVisibility(View.GONE);
						if(invite!=null) invite.setVisibility(View.VISIBLE);
						// For activity id 123 the topic is g/{"audience":123}; a failed
						// subscription only shows a toast and does not undo the publish.
						String audience = "g/" + "{\"audience\":" + activityInfo.getActivityId() + "}"; 
						PushService.subscribe(audience, new HttpResponseHandler() {
							
							@Override
							public void onSuccess(int urlOrdinal, String result) {
							}

							@Override
							public void onError(int urlOrdinal, Throwable e) {
								superToast("群聊订阅失败");
							}
						});
						isSubmit(true);
						superToast("发布成功，邀请些小伙伴来玩吧");
					}else {
						superToast("发布失败，请稍后重试");
					}
				} catch (Exception e) {
					superToast("发布失败，请稍后重试");
					Log.e("renrirex-register", "createEvent error", e);
				}
			}
		};
	};
	/**
	 * One Toast is kept and its text replaced, so quick messages overwrite each other instead of
	 * queueing.
	 */
	private Toast superToast = null;
	private Window wpp = null;
	private View showPromptView = null;
	private TextView showTitle;
	private TextView showContent;
	private TextView iKnow;
	
	/**
	 * Built once; later calls reuse the inflated view.
	 */
	private void initFirstPushPromptView(){
		if(showPromptView==null){
			showPromptView = View.inflate(this, R.layout.dialog_show_prompt, null);
			showTitle = (TextView)showPromptView.findViewById(R.id.show_title);
			showContent = (TextView)showPromptView.findViewById(R.id.show_content);
			iKnow = (TextView)showPromptView.findViewById(R.id.show_prompt_confirm);
			iKnow.setOnClickListener(this);
			showTitle.setText("发布活动");
			showContent.setText("发布活动后，其它用户可以给你打电话，如果打扰到你，你可以到“勿扰模式”设置");
		}	
	}
	
	private boolean isFirstPush(){
		SharedPreferences sp = getSharedPreferences("common",
				Context.MODE_PRIVATE);
		// Defaults to true when the key is absent, so the prompt shows until writePush stores
		// false.
		boolean isFirst = sp.getBoolean("firstpusheventprompt", true);
		return isFirst;
	}
	
	private void writePush(){
		SharedPreferences sp = getSharedPreferences("common",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("firstpusheventprompt", false);
		// commit() writes synchronously, so the next submit tap already reads false.
		ed.commit();
	}
	private void submit() {
		// At least one picture is required before anything is sent.
		if(mNewSelectedImages.isEmpty()) {
			superToast("选择图片");
			return;
		}
		// On the first publish only the prompt is shown; confirming it calls writePush, and the
		// user taps submit again to publish.
		if (isFirstPush()) {
			if(choseDialog==null) initChoseDialog();
			if(showPromptView==null) initFirstPushPromptView();
			choseDialog.show();
			if(wpp==null) wpp = choseDialog.getWindow();
			wpp.setGravity(Gravity.CENTER);
			wpp.setContentView(showPromptView);
		}else {
			loading.show();
			StringBuilder sb = new StringBuilder();
			for (String path : mNewSelectedImages) {
				Log.e("图片", path);
				sb.append(path);
				sb.append(" ");
			}
			// Paths are joined with single spaces and the trailing space dropped, so two pictures
			// give "/a.jpg /b.jpg".
			String pics = sb.substring(0, sb.length() - 1);
			// Sends the theme, the two times in millis, the POI as JSON plus its coordinates, the
			// head count parsed as an int, the description, the picture paths and the device's
			// current location.
			RenrirexApi
			.publishEvent(eventThemeName.getText().toString()
					.trim(), firstTimeConfirm, endTimeConFirm,
					RenrirexContext.gson.toJson(mPoiInfo), mPoiInfo.lng, mPoiInfo.lat,
					Integer.parseInt(numberOfNumberContent.getText()
							.toString()), intro.getText()
							.toString(), pics, handler, RenrirexContext
							.getLocation().lng, RenrirexContext.getLocation().lat);
		}	
	}

	/**
	 * The checks run in order and the first failure shows its toast and returns; the description
	 * must be at least 20 characters after trimming.
	 */
	private void next() {
		if (eventThemeName.getText().toString().trim()
				.equals("")) {
			superToast("还没有设置主题");
			return;
		}
		if (intro.getText().toString().trim().equals("")) {
			superToast("还没有填写描述");
			return;
		}
		if(intro.getText().toString().trim().length()<20){
			superToast("描述不能少于20个字");
			return;
		}

		if (mPoiInfo == null) {
			superToast("还没有选择活动地点");
			return;
		}

		if (firstTimeContent
				.getText().toString().trim().equals("")) {
			superToast("还没有设置开始时间");
			return;
		}

		if (endTimeContent
				.getText().toString().trim().equals("")) {
			superToast("还没有设置结束时间");
			return;
		}

		if (numberOfNumberContent
				.getText().toString().trim().equals("")) {
			superToast("还没有设置人数");
			return;
		}
		// The popup is built on the first successful check only, and the theme is registered with
		// setCreateTopic at that moment; later calls reuse the popup, so the chosen pictures
		// survive.
		if (popWindow == null || popWindow_view == null) {
			RenrirexApi.setCreateTopic(eventThemeName.getText().toString().trim(), handler);
			popPic();
		}
		// Each valid tap toggles the popup below the line view.
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		} else {
			popWindow.setFocusable(true);
			popWindow.update();
			popWindow.showAsDropDown(linePop);
		}	
	}
	
	/**
	 * true is the invite state after publishing (back hidden, title changed); false is the
	 * picture-picking state.
	 */
	private void isSubmit(boolean isSubmit){
		if(isSubmit){
			backInfo.setVisibility(View.GONE);
			titleInfo.setText("召集伙伴");
		}else {
			backInfo.setVisibility(View.VISIBLE);
			titleInfo.setText("添加照片");
		}
	}

	private PopupWindow popWindow;
	private View popWindow_view; 
	private View linePop;
	private LinearLayout picLayout;
	private TextView submitEvent;
	private TextView backInfo;
	private TextView titleInfo;
	private LinearLayout pic;
	private LinearLayout invite;
	private LinearLayout btnSendEvent;
	private LinearLayout btnInviteEvent;
	private void popPic() {
		popWindow_view = View.inflate(this,R.layout.pop_event_pic, null);
		// Sized to the whole screen, so it covers the form while shown.
		popWindow = new PopupWindow(popWindow_view, RenrirexContext.screenWidth,RenrirexContext.screenHeight);
		popWindow.setFocusable(true);
		popWindow.update();
		
		backInfo = (TextView) popWindow_view.findViewById(R.id.back_info);
		backInfo.setOnClickListener(this);
		titleInfo = (TextView) popWindow_view.findViewById(R.id.title_info);
		isSubmit(false);
		
		submitEvent = (TextView) popWindow_view.findViewById(R.id.submit_event);
		submitEvent.setOnClickListener(this);
		
		picLayout = (LinearLayout) popWindow_view.findViewById(R.id.pic_layout);
		eventPics = (GridView) popWindow_view.findViewById(R.id.event_pics);
		// ColorDrawable(0) is transparent, so tapped cells show no highlight.
		eventPics.setSelector(new ColorDrawable(0));
		// Three square cells per row: if dip2px(44) gives 132 on a 1080-pixel-wide screen, (1080 -
		// 132) / 3.1 ≈ 305.8, truncated to 305 pixels.
		picWidth = (int) ((RenrirexContext.screenWidth - DpUtil.dip2px(this, 44)) / 3.1);
		eventPicsAdapter = new GridAdapter(this);
		eventPics.setAdapter(eventPicsAdapter);
		eventPics.setOnItemClickListener(this);

		pic = (LinearLayout) popWindow_view.findViewById(R.id.pics);
		invite = (LinearLayout) popWindow_view.findViewById(R.id.invite);

		btnSendEvent = (LinearLayout) popWindow_view.findViewById(R.id.btn_send_event);
		btnSendEvent.setOnClickListener(this);

		btnInviteEvent = (LinearLayout) popWindow_view.findViewById(R.id.btn_invite_event);
		btnInviteEvent.setOnClickListener(this);
		
	}

	private void superToast(String content) {
		if (superToast == null) {
			// Built on the application context, so the toast does not hold this activity.
			superToast = Toast.makeText(RenrirexContext.appContext, content,
					Toast.LENGTH_SHORT);
		} else {			
			superToast.setText(content);
		}
		superToast.setGravity(Gravity.CENTER, 0, 0);
		superToast.show();
	}

	private AlertDialog choseDialog;

	/**
	 * Created without content; callers show it and then set a view on its window, and tapping
	 * outside cancels it.
	 */
	private void initChoseDialog() {
		choseDialog = new AlertDialog.Builder(this).create();
		choseDialog.setCanceledOnTouchOutside(true);
	}
	private View choseTimeView;
	private TextView choseTimeConfirm;
	private PickerView mouth_picker;
	private PickerView day_picker;
	private PickerView hour_picker;
	private PickerView min_picker;
	private PickerView yearPicker;
	/**
	 * The n_ fields hold the wheels' current date parts with a 1-based month; c_year is the first
	 * year on the year wheel and is set only once.
	 */
	private int n_year;
	private int n_mouth;
	private int n_day;
	private int n_hour;
	private int n_min;
	private int c_year;
	/**
	 * The view is inflated once and refilled on every open; the mode chooses the default time
	 * shown.
	 */
	private void initTimeView(boolean isFirstTime) {
		boolean firstBuild = choseTimeView == null;
		if (choseTimeView == null) {
			choseTimeView = View.inflate(this,R.layout.dialog_chose_event_firsttime_and_endtime, null);
			showDate = (TextView)choseTimeView.findViewById(R.id.show_chosed_date);
		}
		// 结束时间的时间选择view默认是开始时间＋30分钟，如果没有设置开始时间，那开始时间默认是当前时间+30分钟
		long initTime = 0;
		// Start mode reopens at the confirmed start, or at now plus 30 minutes when none is set.
		if (isFirstTime) {
			if (firstTimeConfirm > 0) {
				initTime = firstTimeConfirm;
			} else {
				initTime = System.currentTimeMillis() + 30 * 60 * 1000;
			}
		} else {
			if (endTimeConFirm > 0) {
				initTime = endTimeConFirm;
			} else {
				if (endTimeConFirm <= 0 && firstTimeConfirm > 0) {
					initTime = firstTimeConfirm + 30 * 60 * 1000;
				} else if (endTimeConFirm <= 0 && firstTimeConfirm <= 0) {
					// initTime is still 0 here, so this is now plus 30 minutes.
					initTime = initTime + System.currentTimeMillis() + 30 * 60 * 1000;
				}
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initTime);
		n_year = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, hence +1: for 2030-03-09 14:05 this gives 3, and the
		// wheels below select indexes year n_year - c_year, month 2, day 8, hour 14, minute 5.
		n_mouth = calendar.get(Calendar.MONTH) + 1;
		n_day = calendar.get(Calendar.DAY_OF_MONTH);
		n_hour = calendar.get(Calendar.HOUR_OF_DAY);
		n_min = calendar.get(Calendar.MINUTE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String dateText = sdf.format(calendar.getTime());
		calendar.clear();
		// The year wheel is built once with two entries, the current year and the next, so a
		// default in the following year selects index 1.
		if (c_year <=0) {
			Calendar calendarYear = Calendar.getInstance();
			calendarYear.setTimeInMillis(System.currentTimeMillis());
			c_year = calendarYear.get(Calendar.YEAR);
			yearPicker = (PickerView) choseTimeView.findViewById(R.id.year);
			yearPicker.setAdapter(new NumericWheelAdapter(c_year,c_year+1, "%02d"));
			yearPicker.setLabel("年");
			calendarYear.clear();
		}
		// The other wheels are rebuilt on every open, and the day wheel is sized to the default
		// month.
		mouth_picker = (PickerView) choseTimeView.findViewById(R.id.mouth);
		mouth_picker.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mouth_picker.setLabel("月");
		day_picker = (PickerView) choseTimeView.findViewById(R.id.day);
		day_picker2show(n_year, n_mouth, n_day, day_picker);
		day_picker.setLabel("日");
		hour_picker = (PickerView) choseTimeView.findViewById(R.id.hour);
		hour_picker.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		hour_picker.setLabel("点");
		min_picker = (PickerView) choseTimeView.findViewById(R.id.min);
		min_picker.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));
		min_picker.setLabel("分");
		choseTimeConfirm = (TextView)choseTimeView.findViewById(R.id.birthday_confirm);
		choseTimeConfirm.setOnClickListener(this);
		yearPicker.setCurrentItem(n_year - c_year);
		mouth_picker.setCurrentItem(n_mouth - 1);
		day_picker.setCurrentItem(n_day - 1);
		hour_picker.setCurrentItem(n_hour);
		min_picker.setCurrentItem(n_min);
		// Set from the default so that confirming without touching the wheels still parses a valid
		// time.
		showDate.setText(dateText);
		// The wheels are reused, so their listeners are registered on the first build only.
		if (!firstBuild) {
			return;
		}
		// Each listener stores its part, the year and month ones resize the day wheel, and all
		// rebuild the text from the zero-padded wheel values so it matches formatTime's pattern.
		yearPicker.addChangingListener(new OnWheelChangedListener() {			
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				n_year = fomat(yearPicker.getCurrentValue(yearPicker.getCurrentItem()));
				day_picker2show(n_year, n_mouth, n_day, day_picker);
				showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem())
						+ "-"
						+ mouth_picker.getCurrentValue(mouth_picker
								.getCurrentItem())
						+ "-"
						+ day_picker.getCurrentValue(day_picker
								.getCurrentItem())
						+ " "
						+ hour_picker.getCurrentValue(hour_picker
								.getCurrentItem())
						+ ":"
						+ min_picker.getCurrentValue(min_picker
								.getCurrentItem()));
			}
		});
		// A month change can shorten the day wheel, so the days are resized before the text is
		// rebuilt.
		mouth_picker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				n_mouth = fomat(mouth_picker.getCurrentValue(mouth_picker
						.getCurrentItem()));
				day_picker2show(n_year, n_mouth, n_day, day_picker);
				showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem())
						+ "-"
						+ mouth_picker.getCurrentValue(mouth_picker
								.getCurrentItem())
						+ "-"
						+ day_picker.getCurrentValue(day_picker
								.getCurrentItem())
						+ " "
						+ hour_picker.getCurrentValue(hour_picker
								.getCurrentItem())
						+ ":"
						+ min_picker.getCurrentValue(min_picker
								.getCurrentItem()));
			}
		});
		// Day, hour and minute changes only store their part and rebuild the text.
		day_picker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				n_day = fomat(day_picker.getCurrentValue(day_picker
						.getCurrentItem()));
				showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem())
						+ "-"
						+ mouth_picker.getCurrentValue(mouth_picker
								.getCurrentItem())
						+ "-"
						+ day_picker.getCurrentValue(day_picker
								.getCurrentItem())
						+ " "
						+ hour_picker.getCurrentValue(hour_picker
								.getCurrentItem())
						+ ":"
						+ min_picker.getCurrentValue(min_picker
								.getCurrentItem()));
			}
		});
		hour_picker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				n_hour = fomat(hour_picker.getCurrentValue(hour_picker
						.getCurrentItem()));
				showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem())
						+ "-"
						+ mouth_picker.getCurrentValue(mouth_picker
								.getCurrentItem())
						+ "-"
						+ day_picker.getCurrentValue(day_picker
								.getCurrentItem())
						+ " "
						+ hour_picker.getCurrentValue(hour_picker
								.getCurrentItem())
						+ ":"
						+ min_picker.getCurrentValue(min_picker
								.getCurrentItem()));
			}
		});
		min_picker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				n_min = fomat(min_picker.getCurrentValue(min_picker
						.getCurrentItem()));
				showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem())
						+ "-"
						+ mouth_picker.getCurrentValue(mouth_picker
								.getCurrentItem())
						+ "-"
						+ day_picker.getCurrentValue(day_picker
								.getCurrentItem())
						+ " "
						+ hour_picker.getCurrentValue(hour_picker
								.getCurrentItem())
						+ ":"
						+ min_picker.getCurrentValue(min_picker
								.getCurrentItem()));
			}
		});
	}

	/**
	 * The text read back by the confirm handler.
	 */
	private TextView showDate;
	private View choseTopicleNumberView = null;
	private TextView showTopic;
	private PickerView peopleNumberPicker;

	/**
	 * Builds a wheel of fixed theme phrases whose current choice is mirrored into showTopic; its
	 * confirm button writes the choice into the theme field.
	 */
	private void initChosePeopleNumberView() {
		choseTopicleNumberView = View.inflate(this,R.layout.dialog_chose_event_people_number, null);
		showTopic = (TextView)choseTopicleNumberView.findViewById(R.id.show_people_number);
		choseTopicleNumberView.findViewById(R.id.people_number_confirm)
				.setOnClickListener(this);
		String peopleNumber[] = {"一起晨跑", "一起夜跑" ,"一起骑行" ,"一起吃饭" ,"一起聊天",
				"一起踢球","一起打篮球","一起阅读","一起K歌","一起拼车回家","一起看电影","一起旅行"};
		peopleNumberPicker = (PickerView) choseTopicleNumberView.findViewById(R.id.people_number_picker);
		peopleNumberPicker.setAdapter(new ArrayWheelAdapter<String>(peopleNumber));
		peopleNumberPicker.addChangingListener(new OnWheelChangedListener() {			
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				showTopic.setText(peopleNumberPicker.getCurrentValue(newValue));
			}
		});
	}

	/**
	 * Drops one leading zero before parsing, so "09" gives 9 and "00" gives 0.
	 */
	private int fomat(String value) {
		return (value.substring(0, 1).equals("0") ? Integer.parseInt(value.substring(1, value.length()))
				: Integer.parseInt(value));
	}

	/**
	 * The parameters shadow the fields of the same names; the day count follows the month and
	 * CommonUtils.isLeapYear: 31, 30, or 28 or 29 for February.
	 */
	private void day_picker2show(int n_year, int n_mouth, int n_day,PickerView day_picker) {
		if (!CommonUtils.isLeapYear(n_year)) {
			if (n_mouth == 1 || n_mouth == 3 || n_mouth == 5 || n_mouth == 7
					|| n_mouth == 8 || n_mouth == 10 || n_mouth == 12) {
				day_picker.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
			} else if (n_mouth == 2) {
				day_picker.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));
				// Clamps a selection past the new end: day 31 (index 30) moved to April becomes
				// index 29, the 30th; 31-day months need no clamp.
				if (day_picker.getCurrentItem() > 27) {
					day_picker.setCurrentItem(27);
				}
			} else {
				day_picker.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
				if (day_picker.getCurrentItem() > 29) {
					day_picker.setCurrentItem(29);
				}
			}
		} else {
			if (n_mouth == 1 || n_mouth == 3 || n_mouth == 5 || n_mouth == 7
					|| n_mouth == 8 || n_mouth == 10 || n_mouth == 12) {
				day_picker.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
			} else if (n_mouth == 2) {
				day_picker.setAdapter(new NumericWheelAdapter(1, 29, "%02d"));
				if (day_picker.getCurrentItem() > 28) {
					day_picker.setCurrentItem(28);
				}
			} else {
				day_picker.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
				if (day_picker.getCurrentItem() > 29) {
					day_picker.setCurrentItem(29);
				}
			}
		}
	}

	/**
	 * Null until a place is returned; next() requires it and submit() sends it as JSON.
	 */
	private PoiInfo mPoiInfo;
	Intent intent = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arriving during a restore are skipped once, and only RESULT_OK is handled.
		if (!isRestore) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case FORLOC:
					String poi = data.getStringExtra("poi");
					mPoiInfo = RenrirexContext.gson.fromJson(poi,PoiInfo.class);
					// Names up to 15 characters are shown whole; a 20-character name shows its
					// first 15 followed by "...".
					if (mPoiInfo.name.length()<=15) {
						eventPlaceContent.setText(mPoiInfo.name);
					}else {
						eventPlaceContent.setText(mPoiInfo.name.substring(0, 15)+"...");
					}
					break;
				case RESULTFLOWTOPIC:
					if(data!=null&&data.hasExtra("topic")){
						// The tag stores whether the topic screen sent a "new" extra, as a
						// Boolean.
						eventThemeName.setTag(data.hasExtra("new"));
						eventThemeName.setText(data.getStringExtra("topic"));
					}

					break;
				case FORHEAD:
					// The picker returns the full new selection, so the list is replaced, not
					// appended.
					if (data.hasExtra("newPics")) {
						mNewSelectedImages.clear();
						mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
						eventPicsAdapter.notifyDataSetChanged();
					}
					break;
				case FORPASSER:
					if (data.hasExtra("checkedpassers")) {
						mNewinviteUserIdList.clear();
						mNewinviteUserIdList.addAll(data.getStringArrayListExtra("checkedpassers"));
					}
					// Runs even without a "checkedpassers" extra, in which case the earlier list
					// is sent.
					invite();
					break;
				case FORIMAGE:
					if (data.hasExtra("newPics")) {
						// The list is replaced only when the returned one lacks a current path:
						// [a,b,c] returning [a,c] replaces it, while an unchanged list does
						// nothing.
						if(!data.getStringArrayListExtra("newPics").containsAll(mNewSelectedImages)){
							mNewSelectedImages.clear();
							mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
							eventPicsAdapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					break;
				}

			}
		}else {
			isRestore = false;
		}
		
	}

	private final int FORIMAGE = 1002;
	/**
	 * Local paths of the chosen pictures; the picker is asked for at most three.
	 */
	private ArrayList<String> mNewSelectedImages = new ArrayList<String>();
	private int picWidth;
	private GridView eventPics;
	private GridAdapter eventPicsAdapter;

	/**
	 * The cell count is the pictures plus one add tile while fewer than three are chosen: two
	 * pictures give three cells with the add tile last, three give three picture cells.
	 */
	public class GridAdapter extends BaseAdapter {

		public GridAdapter(Context context) {
		}

		class ViewHolder {
			FrameLayout picParent;
			ImageView pic;
		}

		@Override
		public int getCount() {
			if (mNewSelectedImages.size() < 3) {
				return mNewSelectedImages.size() + 1;
			} else {
				return mNewSelectedImages.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Cells are recycled through a ViewHolder stored as the view tag, and each new image
			// is forced to the square picWidth.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(CreateEvent.this,
						R.layout.item_photo_select, null);
				holder.pic = (ImageView) convertView.findViewById(R.id.photo);
				holder.pic.getLayoutParams().width = picWidth;
				holder.pic.getLayoutParams().height = picWidth;
				holder.picParent = (FrameLayout) convertView
						.findViewById(R.id.pic_parent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The cell just past the last picture is the add tile.
			if (position == mNewSelectedImages.size()) {
				if (mNewSelectedImages.size() < 3) {
					holder.pic.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_add_pic));
				} else {
					holder.pic.setVisibility(View.GONE);
				}
			} else {
				holder.pic.setImageBitmap(PicUtils.decodeFile(
						mNewSelectedImages.get(position), 4));
			}
			return convertView;
		}

	}

	/**
	 * Invitee ids sent to the passerby screen and back; invite() joins them for the request.
	 */
	public ArrayList<String> mNewinviteUserIdList = new ArrayList<String>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup is open, Back closes it instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && popWindow != null
				&& popWindow.isShowing()) {
			popWindow.setFocusable(false);
			popWindow.dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Analytics page tracking, paired with the calls in onResume.
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
		super.onPause();
	}

	
	/**
	 * Focus is forced onto the theme field so it has a window token for the input manager; every
	 * call in this class passes false.
	 */
	public void hideorShowSoftInput(boolean isOpen) {
		eventThemeName.setFocusable(true);
		eventThemeName.setFocusableInTouchMode(true);
		eventThemeName.requestFocus();
		InputMethodManager imm = (InputMethodManager) eventThemeName
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isOpen) {
			imm.showSoftInput(eventThemeName, 0);
		} else {
			imm.hideSoftInputFromWindow(eventThemeName.getWindowToken(), 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = false;
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onDestroy() {
		// Clears this screen's lists and the shared invite lists in RenrirexContext, so a new create
		// screen starts empty.
		mNewSelectedImages.clear();
		mNewinviteUserIdList.clear();
		hotTopics.clear();
		RenrirexContext.inviteUserIdListMen.clear();
		RenrirexContext.inviteUserIdListAll.clear();
		RenrirexContext.inviteUserIdListWomen.clear();
		// The popup is dismissed so its window is not left attached after the activity is gone.
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The add tile opens the picker with the current list and a cap of three (FORHEAD); a
		// picture opens the viewer at its position (FORIMAGE).
		if (position == mNewSelectedImages.size()) {
			if (mNewSelectedImages.size() >= 3) {
				superToast("到达上限");
			}else {
				intent = new Intent(CreateEvent.this, PicsActivity.class);
				intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
				intent.putExtra("canCheckedCount", 3);
				startActivityForResult(intent,FORHEAD);

			}
		}else {
			intent = new Intent(CreateEvent.this,PushQuestionImage.class);
			intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
			intent.putExtra("position", position);
			startActivityForResult(intent, FORIMAGE);
		}
	}
}
