/*
 * Shows a swipeable gallery of the images named in the launching intent, with one dot indicator
 * per image, and turns raw touches into two gestures. A short tap that stays still schedules
 * finish() after 400 ms. Holding still for 500 ms posts message 0 to handler, which opens a dialog
 * offering to save or report the current image. Moving more than 10 px, or touching with a second
 * finger, cancels both pending timers, and onDestroy cancels them and the pending message.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.touchimageview.touchgallery.GalleryWidget.BasePagerAdapter;
import com.renrirex.ruanruo.touchimageview.touchgallery.GalleryWidget.GalleryViewPager;
import com.renrirex.ruanruo.touchimageview.touchgallery.GalleryWidget.UrlPagerAdapter;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 预览图片
 */

public class ImagePreviewActivity extends Activity implements View.OnClickListener {

	public static final String TAG = ImagePreviewActivity.class.getSimpleName();

	private GalleryViewPager pager;

	/**
	 * Dot strip with one ImageView child per entry of img_urls, in the same order; the indicator
	 * methods cast each child to ImageView.
	 */
	private LinearLayout indicaters;

	private UrlPagerAdapter pagerAdapter;

	/**
	 * Start point of the last ACTION_DOWN; every later event in dispatchTouchEvent measures its
	 * drift against it.
	 */
	private PointF oldPoint = new PointF();

	/**
	 * Full image addresses in gallery order, built in initGallery; save2Phone reads the one at the
	 * adapter's current position.
	 */
	private List<String> img_urls;

	private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	/**
	 * Labels in the order the report list shows them; the switch in showReport relies on this
	 * order, so reordering here changes which action each row triggers.
	 */
	private String[] report_data = new String[]{"垃圾广告", "淫秽色情",
			"政治敏感", "其它", "取消"};

	private SimpleAdapter reportAdapter;

	private ListView report_listview;
	private AlertDialog report_dialog;
	private View report_view;
	private AlertDialog modify_pic_dialog = null;
	private View modify_pic = null;
	private TextView save_to_phone, report;
	/**
	 * Read from the intent with default 0 and sent as the report's target user and target id.
	 */
	private long uId = 0, questionid = 0;

	/**
	 * Message 0 is posted here by the long-press timer thread, so the dialog is shown on this
	 * handler's thread instead.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					modify_pic_dialog.show();
					Window wp = modify_pic_dialog.getWindow();
					wp.setGravity(Gravity.CENTER);
					// The custom view is set after show(), so it replaces the dialog window's
					// default content.
					wp.setContentView(modify_pic);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

		;

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// 举报
			if (urlOrdinal == RenrirexApi.Url.report.ordinal()) {
				try {
					JSONObject json = new JSONObject(ret);
					// Only "_c" equal to 1 counts as success; any other value, a missing key or an
					// unparsable body ends in the failure toast.
					int c = json.getInt("_c");
					if (c == 1) {
						Toast.makeText(ImagePreviewActivity.this, "举报成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(ImagePreviewActivity.this, "举报失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ImagePreviewActivity.this, "举报失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		;
	};

    /**
     * Static, so a pending close is shared by every instance of this activity; null means no close
     * is pending, which the ACTION_UP branch checks before scheduling another.
     */
    public static Timer mIsFinishTimer = null;
    public static TimerTask mIsFinshTimerTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_images);
        RenrirexContext.addActivity(this);

        initGallery();
		initSaveOrReportDialog();
		showReport();
    }

	/**
	 * Long-press timer, started on each ACTION_DOWN; if it is still pending after 500 ms it opens
	 * the save/report dialog.
	 */
	private Timer mDialogTimer = null;
	private TimerTask mDialogTask = null;
	/**
	 * True from ACTION_DOWN until the gesture moves or adds a finger; only a touch that kept it
	 * true may schedule finish().
	 */
	private boolean touchCount = true;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

			Log.d("down-time:", String.valueOf(ev.getEventTime() - ev.getDownTime()));
			// This also runs for ACTION_DOWN, before oldPoint is updated, so a new touch more than
			// 10 px from the previous start cancels a still-pending close: a second tap elsewhere
			// within 400 ms keeps the activity open.
			PointF newPoint = new PointF(ev.getX(), ev.getY());
			float disX = Math.abs(newPoint.x - oldPoint.x);
			float disY = Math.abs(newPoint.y - oldPoint.y);
			Log.d("renrirex", " " + ev.getPointerCount() + " ACTION_MOVE " + disX + " " + disY);
			// Example: a down at (100,100) then a move to (112,100) gives disX 12 > 10, so both
			// timers are cancelled and this gesture can no longer close the activity.
			if(ev.getPointerCount() > 1 || disX > 10 || disY > 10){
				touchCount = false;
                if (mIsFinishTimer != null && mIsFinshTimerTask != null) {
                    mIsFinishTimer.cancel();
                    mIsFinishTimer = null;
                    mIsFinshTimerTask.cancel();
                    mIsFinshTimerTask = null;
                }
				if(mDialogTask != null && mDialogTimer != null){
					mDialogTask.cancel();
					mDialogTask = null;
					mDialogTimer.cancel();
					mDialogTimer = null;
				}
			}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Lifting before 500 ms cancels the long press, so the dialog only appears for a hold.
			if(mDialogTask != null && mDialogTimer != null){   //超时定时器不要
				mDialogTask.cancel();
				mDialogTask = null;
				mDialogTimer.cancel();
				mDialogTimer = null;
			}
            // Close is scheduled only if the lift point is within 10 px of the start on both axes,
            // no dialog is open (so lifting after a long press does not close the gallery), no
            // close is pending and no movement was seen.
            if ((!(disX > 10 || disY > 10)) && !modify_pic_dialog.isShowing() && (mIsFinishTimer == null) && touchCount) {
                mIsFinishTimer = new Timer();
                mIsFinshTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("renrirex", "PIC FINISH");
                        ImagePreviewActivity.this.finish();
                    }
                };
                mIsFinishTimer.schedule(mIsFinshTimerTask, 400);
            }
		}

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchCount = true;
			// TimerTask.run executes on the timer's background thread, hence the message to
			// handler instead of showing the dialog directly.
			mDialogTimer = new Timer();
			mDialogTask = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			};
			mDialogTimer.schedule(mDialogTask, 500);
			oldPoint.set(ev.getX(), ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

    /**
     * Marks the dot at position without clearing the others, so callers run resetIndicaters first;
     * position must be a valid child index.
     */
    public void setSelectedIndicater(LinearLayout container, int position) {
        ((ImageView) container.getChildAt(position)).setImageResource(R.drawable.indicater_selected);
    }

    public void resetIndicaters(LinearLayout container) {
        if (container.getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            ((ImageView) container.getChildAt(i)).setImageResource(R.drawable.indicater_default);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The "image" extra must be present, since it is split without a null check.
     */
    public void initGallery() {
        pager = (GalleryViewPager) findViewById(R.id.pager);
        indicaters = (LinearLayout) findViewById(R.id.indicaters);

        img_urls = new ArrayList<String>();
        //获取index
        int index = (int) getIntent().getLongExtra("index", 0);
        String urls = getIntent().getStringExtra("image");
		uId = getIntent().getLongExtra("userId", 0L);
		questionid = getIntent().getLongExtra("questionid", 0L);

        // Entries starting with "/" are kept as local paths and the rest get
        // RenrirexApi.URL_PICTURE in front: "a.jpg /sdcard/b.jpg" yields URL_PICTURE+"a.jpg", then
        // "/sdcard/b.jpg". Two spaces in a row yield an empty entry, which becomes the bare
        // prefix.
        String[] array = urls.split(" ");
        for (int i = 0; i < array.length; i++) {
            if (!array[i].startsWith("/")) {
                img_urls.add(RenrirexApi.URL_PICTURE + array[i]);

            } else {
                img_urls.add(array[i]);
            }
        }
        //初始化指示器
        for (int i = 0; i < img_urls.size(); i++) {
            ImageView imageView = (ImageView) View.inflate(this, R.layout.preview_images_indicater_, null);
            indicaters.addView(imageView);
        }

        // INVISIBLE hides the single dot but keeps the strip's space in the layout.
        if (img_urls.size() == 1) {
            indicaters.setVisibility(View.INVISIBLE);
        }

        resetIndicaters(indicaters);

        pagerAdapter = new UrlPagerAdapter(this, img_urls);
        // Keeps up to three pages on each side of the current one alive, so neighbouring images
        // stay loaded while swiping.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);

		// Skipped for index 0, so no dot is marked here until the listener reports a position.
		if (index > 0) {
			pager.setCurrentItem(index);
			setSelectedIndicater(indicaters, index);
		}

        // Each page change resets all dots and then marks the new position, leaving exactly one
        // selected.
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

            @Override
            public void onItemChange(int currentPosition) {
                resetIndicaters(indicaters);
                setSelectedIndicater(indicaters, currentPosition);
            }
        });
    }

	/**
	 * 保存图片的功能
	 */
	public void save2Phone() {

		File file = new File(Environment.getExternalStorageDirectory() + "/renrirex/img/renrirex");
		if (!file.exists()) {
			file.mkdirs();
		}
		// The image is copied from the loader's cache rather than fetched again; when the cache
		// has no file, the error toast is shown and nothing is written.
		File tmp = ImageLoader.getInstance().getCachedFile(img_urls.get(pagerAdapter.getCurrentPosition()), 0);
		if (tmp != null) {
			file = new File(file, CommonUtils.getFileName(img_urls.get(pagerAdapter.getCurrentPosition())) + ".jpg");
			CommonUtils.copyFile(tmp.getAbsolutePath(), file.getAbsolutePath());
			//更新相册
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sendBroadcast(intent);
			Toast.makeText(this, "已保存", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "图片数据异常", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the long-press dialog once; the report action uses report_dialog and report_view,
	 * which showReport creates right after this in onCreate.
	 */
	private void initSaveOrReportDialog() {
		modify_pic_dialog = new AlertDialog.Builder(this).create();
		modify_pic = View.inflate(this, R.layout.dialog_modify_pic, null);
		save_to_phone = (TextView) modify_pic.findViewById(R.id.modify_portrait);
		modify_pic_dialog.setCanceledOnTouchOutside(true);
		report = (TextView) modify_pic.findViewById(R.id.modify_portrait_bg);


		save_to_phone.setText("保存到手机");
		report.setText("举报");

		save_to_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				modify_pic_dialog.dismiss();
				save2Phone();
			}
		});

		report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The save/report dialog is dismissed first, so only the bottom-aligned report
				// list is on screen.
				modify_pic_dialog.dismiss();
				report_dialog.show();
				Window wm = report_dialog.getWindow();
				wm.setGravity(Gravity.BOTTOM);
				wm.setContentView(report_view);
			}
		});
	}

	/**
	 * Opens ReportActivity with the target id, target user and type 5, the same type the direct
	 * reports send.
	 */
	private void reportOther(Context context, String tid, long uid) {
		Intent intent = new Intent();
		intent.putExtra("targetId", tid);
		intent.putExtra("targetUserId", uid);
		intent.putExtra("type", 5);
		intent.setClass(context, ReportActivity.class);

		startActivity(intent);
	}

	public void showReport() {
		report_dialog = new AlertDialog.Builder(this).create();
		report_view = View.inflate(this, R.layout.dialog_listview, null);
		report_listview = (ListView) report_view.findViewById(R.id.listview);

		// Rows are appended to mData, so this must run only once, as it does from onCreate.
		for (int i = 0; i < report_data.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("item", report_data[i]);
			mData.add(map);
		}
		reportAdapter = new SimpleAdapter(this, mData,
				R.layout.item_report, new String[]{"item"},
				new int[]{R.id.item_report_item});

		report_listview.setAdapter(reportAdapter);
		report_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				// 其它要跳转到其它的Activity里面去的,从新建上面弹出
				switch (position) {
					// Rows 0 to 2 report directly with reason codes 1, 7 and 5, row 3 opens the
					// full report screen and row 4 only closes the list.
					case 0:
						// 垃圾广告
						doReport(String.valueOf(questionid), uId, 5, 1);
						report_dialog.dismiss();
						break;
					case 1:
						// 色情
						doReport(String.valueOf(questionid), uId, 5, 7);
						report_dialog.dismiss();
						break;
					case 2:
						// 政治敏感
						doReport(String.valueOf(questionid), uId, 5, 5);
						report_dialog.dismiss();
						break;
					case 3:
						reportOther(ImagePreviewActivity.this,
								String.valueOf(questionid), uId);
						report_dialog.dismiss();
						break;
					case 4:
						// 取消
						report_dialog.dismiss();
						break;
					default:
						break;
				}
			}
		});
	}

	private void doReport(String tid, long uid, int type, int reason) {
		// The reply arrives in handler.onSuccess under the report url ordinal, which shows the
		// outcome toast.
		RenrirexApi.report(tid, uid, type, reason, null, handler);
	}

    @Override
    protected void onDestroy() {
        // Cancelling both timers and removing message 0 stops a close or the dialog from firing
        // after destruction; nulling the static close fields lets the next instance schedule
        // again.
        if (mIsFinishTimer != null) {
            mIsFinishTimer.cancel();
            mIsFinishTimer = null;
        }
        if (mIsFinshTimerTask != null) {
            mIsFinshTimerTask.cancel();
            mIsFinshTimerTask = null;
        }
        if (mDialogTimer != null) {
            mDialogTimer.cancel();
            mDialogTimer = null;
        }
        if (mDialogTask != null) {
            mDialogTask.cancel();
            mDialogTask = null;
        }
        handler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart(getClass().getName()); // 【统计页面】
        MobclickAgent.onResume(this); // 【统计时长】
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd(getClass().getName()); // 【统计页面】
        MobclickAgent.onPause(this); // 【统计时长】
    }
}
