/*
 * Shows a portrait image loaded from a URL built from an intent extra, and turns touches into two
 * gestures: a short, still tap closes the screen after 400 ms, and holding still for 500 ms opens
 * a dialog whose one visible option saves the image to the phone. dispatchTouchEvent sees every
 * event before the image view does and measures movement from the down point. Moving more than 10
 * pixels on either axis, or adding a second pointer, cancels both pending timers. The dialog timer
 * runs on a timer thread and posts message 0 to mHandler, so the dialog is shown on the main
 * thread.
 */
package com.renrirex.ruanruo.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.touchimageview.touchgallery.TouchView.UrlTouchImageView;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class PersonInfoShowPortraitAcitivity extends Activity {
	private UrlTouchImageView portraitView = null;
	private Intent mIntent = null;
	private String portraitPath = null;
	private AlertDialog modify_pic_dialog = null;// 保存或举报dialog
	private View modify_pic = null;// 保存或举报
	private TextView save_to_phone = null;
	private TextView report = null;
	/**
	 * Static, so a pending close timer is shared by every instance of this activity; it is set on
	 * a qualifying ACTION_UP and cleared by its own task or by movement.
	 */
	public static Timer mIsFinishTimer = null;
	public static TimerTask mIsFinshTimerTask = null;
	
	private Timer mDialogTimer = null;
	private TimerTask mDialogTask = null;
	
	/**
	 * Reset to true on each ACTION_DOWN and set false once the gesture moves or uses two pointers,
	 * so a drag that ends back near its start point still does not close the screen.
	 */
	private boolean touchCount = true;
	
	/**
	 * Position of the latest ACTION_DOWN; movement is measured from here, not from the previous
	 * event.
	 */
	private PointF oldPoint = new PointF();
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is sent only by the 500 ms hold timer; the content view is set after
			// show() so the dialog's own setup on first show does not replace it.
			if(msg.what == 0){
				
				modify_pic_dialog.show();
				Window window = modify_pic_dialog.getWindow();
				window.setGravity(Gravity.CENTER);// 把dialog居中显示
				window.setContentView(modify_pic);
			}
		super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_person_portrait);
		getIntentData();
		initView();
		initSaveOrReportDialog();
	}
	
	private void getIntentData(){
		mIntent = getIntent();
		if (mIntent.hasExtra("portrait_path")) {
			// When the extra is absent portraitPath stays null, and initView shows a toast instead
			// of loading.
			portraitPath = RenrirexApi.URL_PICTURE + mIntent.getStringExtra("portrait_path");
		}
	}
	
	private void initView(){
		portraitView = (UrlTouchImageView) findViewById(R.id.portrait_show);
		if (portraitPath != null) {
			portraitView.setUrl(portraitPath);
		} else {
			Toast.makeText(PersonInfoShowPortraitAcitivity.this, "无效的头像地址", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initSaveOrReportDialog(){
		modify_pic_dialog = new AlertDialog.Builder(PersonInfoShowPortraitAcitivity.this).create();
		modify_pic = View.inflate(PersonInfoShowPortraitAcitivity.this, R.layout.dialog_modify_pic, null);
		save_to_phone = (TextView) modify_pic.findViewById(R.id.modify_portrait);
		modify_pic_dialog.setCanceledOnTouchOutside(true);
		report = (TextView) modify_pic.findViewById(R.id.modify_portrait_bg);
		
		save_to_phone.setText("保存到手机");
		report.setVisibility(View.GONE);
		// 保存至手机
		save_to_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modify_pic_dialog.dismiss();
				save2Phone();
			}
		});
	}
	
	/**
	 * Looks up the file ImageLoader cached for portraitPath, copies it to <external
	 * storage>/renrirex/img/renrirex/<name>.jpg and broadcasts a media scan so gallery apps list
	 * it; if nothing is cached, only a toast is shown.
	 */
	public void save2Phone() {
		File destFileDir = new File(
				Environment.getExternalStorageDirectory() + "/renrirex/img/renrirex");
		if (!destFileDir.exists()) {
			destFileDir.mkdirs();
		}
		File tmp = ImageLoader.getInstance().getCachedFile(portraitPath, 0);
		if (tmp != null) {
			File destFile = new File(destFileDir,
					CommonUtils.getFileName(portraitPath) + ".jpg");
			CommonUtils.copyFile(tmp.getAbsolutePath(),
					destFile.getAbsolutePath());
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(destFile);
			intent.setData(uri);
			sendBroadcast(intent);
			Toast.makeText(this, "相册（本地图库）->lukou", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "图片数据异常", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		Log.d("down-time:",String.valueOf((long)(ev.getEventTime() - ev.getDownTime())));
		PointF newPoint = new PointF(ev.getX(),ev.getY());
		float moveX = Math.abs(newPoint.x - oldPoint.x);
		float moveY = Math.abs(newPoint.y - oldPoint.y);
		
		Log.d("renrirex", 
				" " + ev.getPointerCount()
				+ " ACTION_MOVE " + moveX + " " + moveY);

		// Example: down at (100,100), now at (105,112) gives moveY 12 > 10, so this is a drag and
		// both the close and the dialog timers are dropped.
		if(ev.getPointerCount() > 1 || moveX > 10f || moveY > 10f){
			touchCount = false;
			//取消已有的给按钮响应，关闭Activity的任务
			if(mIsFinishTimer != null && mIsFinshTimerTask != null){
				mIsFinishTimer.cancel();
				mIsFinishTimer = null;
				mIsFinshTimerTask.cancel();
				mIsFinshTimerTask = null;
			}
			//取消已有的弹出dialog任务
			if(mDialogTask != null && mDialogTimer != null){
				mDialogTask.cancel();
				mDialogTask = null;
				mDialogTimer.cancel();
				mDialogTimer = null;
			}
		}
		
		//up事件
		if(ev.getAction() == MotionEvent.ACTION_UP){
			//取消已有的弹出dialog任务
			if(mDialogTask != null && mDialogTimer != null){
				mDialogTask.cancel();
				mDialogTask = null;
				mDialogTimer.cancel();
				mDialogTimer = null;
			}
			//设置Activity关闭
			if(moveX > 10f || moveY > 10f || modify_pic_dialog.isShowing()){
				//nothing
			}else{
				// The null check keeps a second quick tap from scheduling a second close while one
				// is pending.
				if(mIsFinishTimer == null && touchCount){
					final Timer finishTimer = new Timer();
					mIsFinishTimer = finishTimer;
					mIsFinshTimerTask = new TimerTask() {
						public void run() {
							Log.d("renrirex", "PIC FINISH");
							finish();
							finishTimer.cancel();
							// Clears the shared fields only if they still point at this task's own
							// timer, so a newer pending close is not wiped.
							if (mIsFinishTimer == finishTimer) {
								mIsFinishTimer = null;
								mIsFinshTimerTask = null;
							}
						}
					};
					mIsFinishTimer.schedule(mIsFinshTimerTask, 400);
				}
			}
		}
		//down事件
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			touchCount = true;
			// If the finger lifts within 500 ms, ACTION_UP cancels this timer; holding longer
			// shows the dialog.
			mDialogTimer = new Timer();
			mDialogTask = new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			};
			mDialogTimer.schedule(mDialogTask,500);
			oldPoint.set(ev.getX(), ev.getY());
		}
		
		// Every event is still passed on, so the image view keeps receiving pinch and pan
		// gestures.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// Cancels the hold timer and drops any queued message 0, so the dialog is not shown on a
		// destroyed activity.
		if (mDialogTimer != null) {
			mDialogTimer.cancel();
			mDialogTimer = null;
		}
		mHandler.removeMessages(0);
		super.onDestroy();
	}
}
