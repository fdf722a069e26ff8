/*
 * Shows one album's photos in a swipeable pager, with a top bar that taps toggle and a popup menu
 * whose actions depend on whether the album is the user's own or someone else's. The intent's
 * "album" string is split on spaces into the adapter's list. Delete, save, use as portrait and
 * report all act on the pager's current item. Server edits go through RenrirexApi to the shared
 * handler, whose onSuccess reads the operation field set before the request to decide what to
 * update. Leaving an own album calls modifyInfo, which returns the remaining entries and any new
 * portrait or background as the activity result.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.touchimageview.touchgallery.TouchView.UrlTouchImageView;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen pager over one album. Entries beginning with "/" are local file paths; any other
 * entry is a name appended to RenrirexApi.URL_PICTURE. The album is passed in and returned as one
 * space-separated string.
 */
public class AlbumActivity extends Activity implements OnClickListener {

	private ImageView back, more;
	private TextView title, save_to_phone, used_portrait, used_portrait_bg,delete,report;
	private ViewPager pager;
	/**
	 * Entries parsed from the intent; setData copies them into the adapter, so later removals
	 * change only the adapter's list.
	 */
	private ArrayList<String> photos = new ArrayList<String>();
	private AlbumPagerAdapter albumAdapter;
	/**
	 * delete_index holds the item removed by the last delete and is read again when the server's
	 * reply arrives; totalnum is the entry count at start only.
	 */
	private int current_position,totalnum,delete_index;
	private PopupWindow popWindow;
	private View popWindow_view;
	private LinearLayout used_portrait_layout,used_portrait_bg_layout,save_to_phone_layout,delete_layout,report_layout;
	/**
	 * Holds one of the operation_* codes; onSuccess switches on the literal values 1, 2 and 4,
	 * which match the portrait, background and delete codes.
	 */
	private int operation = 0;
	private boolean isOtherAlbum = false;
	/**
	 * The portrait and background values start as null and are put into the result by modifyInfo
	 * only once set.
	 */
	private String portrait_url = null, portrait_bg_url = null, album_url = null;
	private long uId;
	
	private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Rows of the report dialog; the item click handler maps positions 0 to 4 to three reason
	 * codes, the free-form report screen and plain dismissal.
	 */
	private String report_data[] = {"垃圾广告","淫秽色情","政治敏感","其它","取消"};
	private AlertDialog report_dialog;
	private View report_view;
	private SimpleAdapter reportAdapter;
	private ListView report_listview;
	
	private RelativeLayout top;

	/**
	 * Paths of the PNGs written in onActivityResult.
	 */
	private String portraitTempFile = null;
	private String portraitBackgroundTmpFile = null;
	private final static int operation_use_portrait = 1, operation_use_portrait_bg = 2, operation_save = 3,operation_delete = 4,operation_report = 5;
	
	/**
	 * Shared by the tap timer and every RenrirexApi request in this screen.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// FORTOP comes from the tap timer; setTopGone first clears the spent timer, because
			// dispatchTouchEvent schedules a new one only while mIsFinishTimer is null.
			if (msg.what == FORTOP) {
				setTopGone();
				if (top.getVisibility() == View.VISIBLE) {
					if(popWindow != null && popWindow.isShowing()){
						popWindow.dismiss();
					}
					top.setVisibility(View.GONE);
				} else {
					top.setVisibility(View.VISIBLE);
				}
			}
		}

		public void onSuccess(int urlOrdinal, String ret) {
			// A "_c" of 1 marks success; the returned user replaces the global person info, then
			// operation decides which local value follows it.
			if (urlOrdinal == RenrirexApi.Url.modifyUserInfo.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						UserInfo person = RenrirexContext.gson.fromJson(result.getString("user"), UserInfo.class);
						RenrirexContext.setPersonInfo(person);
						switch(operation){
						case 1:
							portrait_url = person.getPortrait();
							Toast.makeText(AlbumActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							break;
						case 2:
							portrait_bg_url = person.getSurface();
							Toast.makeText(AlbumActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							break;
						// Delete reply: the entry was already removed from the adapter's list in
						// onClick, so an empty album from the server closes the screen, otherwise
						// the pager moves to a neighbour, for example deleting index 0 goes to
						// item 1.
						case 4:
							album_url = person.getAlbum();
							albumAdapter.notifyDataSetChanged();
							if(person.getAlbum().equals("")){
								finish();
							}else{
								if(delete_index == 0){
									pager.setCurrentItem(1);
								}else if(delete_index > 0 && delete_index < albumAdapter.getData().size() - 1){
									pager.setCurrentItem(delete_index+1);
								}else{
									pager.setCurrentItem(delete_index-1);
								}
							}
							Toast.makeText(AlbumActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							break;
						}
					} else {
						Toast.makeText(AlbumActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Report replies only show a toast; a body that does not parse counts as failure.
			if (urlOrdinal == RenrirexApi.Url.report.ordinal()){
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						Toast.makeText(AlbumActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AlbumActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(AlbumActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
				}
				
			}
		};
	};

	/**
	 * Reads the extras, builds the pager and counter, then the popup menu and the report dialog.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		PicUtils.resetState();
		// Without a "userid" extra uId stays 0, and that value is what report requests carry.
		if(getIntent().hasExtra("userid")){
			uId = getIntent().getLongExtra("userid",0);
		}
		isOtherAlbum = getIntent().getBooleanExtra("other", false);
		String pics = getIntent().getStringExtra("album");
		current_position = getIntent().getIntExtra("position", 0);
		// The "album" extra is required; "a b c" gives three entries, and an empty string gives
		// one empty entry.
		String[] array = pics.split(" ");
		totalnum = array.length;
		for(int i = 0; i < totalnum; i++){
			photos.add(array[i]);
		}
		top = (RelativeLayout) findViewById(R.id.top);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		more = (ImageView) findViewById(R.id.more);
		more.setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setOnClickListener(this);
		albumAdapter = new AlbumPagerAdapter(this);
		albumAdapter.setData(photos);
		pager.setAdapter(albumAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int postion, float offset, int offset_pixel) {
				// Tracks the page under the scroll and refreshes the counter, so item 2 of 5 reads
				// "3/5".
				current_position = postion;
				if(pager.getCurrentItem() == albumAdapter.getData().size()){
					title.setText(String.valueOf(pager.getCurrentItem()) + "/" + String.valueOf(albumAdapter.getData().size()));
				}else{
					title.setText(String.valueOf(pager.getCurrentItem() + 1) + "/" + String.valueOf(albumAdapter.getData().size()));
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(popWindow.isShowing()){
					popWindow.dismiss();
				}
			}
		});
		pager.setCurrentItem(current_position);
		// With a single photo the counter is hidden rather than showing "1/1".
		if(totalnum > 1){
			title.setText(String.valueOf(current_position + 1) + "/" + String.valueOf(totalnum));
		}else{
			title.setVisibility(View.GONE);
		}
		popWindow_view = View.inflate(this, R.layout.popupwindow_album_layout, null);
		// The popup is half the screen wide and is shown under the "more" button in onClick.
		popWindow = new PopupWindow(popWindow_view, RenrirexContext.screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
		used_portrait_layout = (LinearLayout)popWindow_view.findViewById(R.id.used_portrait_layout);
		used_portrait = (TextView)popWindow_view.findViewById(R.id.used_portrait);
		used_portrait.setOnClickListener(this);
		used_portrait_bg_layout = (LinearLayout)popWindow_view.findViewById(R.id.used_portrait_bg_layout);
		used_portrait_bg = (TextView)popWindow_view.findViewById(R.id.used_portrait_bg);
		used_portrait_bg.setOnClickListener(this);
		save_to_phone_layout = (LinearLayout)popWindow_view.findViewById(R.id.save_to_phone_layout);
		save_to_phone = (TextView)popWindow_view.findViewById(R.id.save_to_phone);
		save_to_phone.setOnClickListener(this);
		report_layout = (LinearLayout)popWindow_view.findViewById(R.id.report_layout);
		report = (TextView)popWindow_view.findViewById(R.id.report);
		report.setOnClickListener(this);
		delete_layout = (LinearLayout)popWindow_view.findViewById(R.id.delete_layout);
		delete = (TextView)popWindow_view.findViewById(R.id.delete);
		delete.setOnClickListener(this);
		// Another user's album offers only save and report; an own album offers portrait, save and
		// delete. The background entry is hidden in both cases.
		if(isOtherAlbum){
			used_portrait_layout.setVisibility(View.GONE);
			used_portrait_bg_layout.setVisibility(View.GONE);
			save_to_phone_layout.setVisibility(View.VISIBLE);
			delete_layout.setVisibility(View.GONE);
			report_layout.setVisibility(View.VISIBLE);
		}else{
			used_portrait_layout.setVisibility(View.VISIBLE);
			used_portrait_bg_layout.setVisibility(View.GONE);
			save_to_phone_layout.setVisibility(View.VISIBLE);
			delete_layout.setVisibility(View.VISIBLE);
			report_layout.setVisibility(View.GONE);
		}
		report_dialog = new AlertDialog.Builder(AlbumActivity.this).create();
		report_view = View.inflate(AlbumActivity.this, R.layout.dialog_listview, null);
		report_listview = (ListView) report_view.findViewById(R.id.listview);
		for(int i = 0; i < report_data.length; i++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("item", report_data[i]);
			mData.add(map);
		}
		reportAdapter = new SimpleAdapter(this, mData, R.layout.item_report,
				new String[] { "item" },
				new int[] { R.id.item_report_item});
		report_listview.setAdapter(reportAdapter);
		report_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v,
					final int position, long id) {
				// Positions 0 to 2 send a report of type 5 with reason codes 1, 7 and 5; position
				// 3 opens ReportActivity instead. Each cancels any pending tap toggle and clears
				// touchCount so the tap that opened the row cannot flip the bar.
				switch (position){
				case 0:
					setTopGone();
					touchCount = false;
					AlbumActivity.this.doReport(albumAdapter.getData().get(pager.getCurrentItem()), uId, 5, 1);
					report_dialog.dismiss();
					break;
				case 1:
					setTopGone();
					touchCount = false;
					AlbumActivity.this.doReport(albumAdapter.getData().get(pager.getCurrentItem()), uId, 5, 7);
					report_dialog.dismiss();
					break;
				case 2:
					setTopGone();
					touchCount = false;
					AlbumActivity.this.doReport(albumAdapter.getData().get(pager.getCurrentItem()), uId, 5, 5);
					report_dialog.dismiss();
					break;
				case 3:
					setTopGone();
					touchCount = false;
					reportOther(AlbumActivity.this,albumAdapter.getData().get(pager.getCurrentItem()), uId);
					report_dialog.dismiss();
					break;
				case 4:
					report_dialog.dismiss();
					break;
				}
			}
		});
	}
	
	// A single tap toggles the top bar after a short delay; a double tap or a move hides it.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	        Log.d("down-time:",String.valueOf(ev.getEventTime()-ev.getDownTime()));
			

			// Distance from the last ACTION_DOWN point; a second finger or more than 10 px on
			// either axis counts as a gesture, cancels the pending toggle and stops this touch
			// from toggling the bar.
			PointF newPoint = new PointF(ev.getX(), ev.getY());
			float x = Math.abs(newPoint.x - oldPoint.x), y = Math.abs(newPoint
					.y - oldPoint.y);
			Log.d("renrirex", " " + ev.getPointerCount() + " ACTION_MOVE " + x + " "
					+ y);
			if (ev.getPointerCount() > 1 || x > 10f || y > 10f) {
				setTopGone();
				touchCount = false;
			}
			// For a still tap, the first ACTION_UP after a gap of more than 300 ms schedules a
			// toggle 400 ms later; a second ACTION_UP inside 300 ms counts as a double tap.
			// Example: ACTION_UPs at 1000 and 1200 ms, so the first schedules for 1400 and the
			// second (200 ms gap) cancels it and hides the bar.
			if (ev.getAction() == MotionEvent.ACTION_UP && x <= 10f && y <= 10f) {
				long time = System.currentTimeMillis();
				if (time - lastPressTime > 300) {
					lastPressTime = time;
					if (mIsFinishTimer == null) {
						if (touchCount) {
							mIsFinishTimer = new Timer();
							mIsFinshTimerTask = new TimerTask() {

								@Override
								public void run() {
									handler.sendEmptyMessage(FORTOP);
								}
							};
							mIsFinishTimer.schedule(mIsFinshTimerTask, 400);
						}
					}
				} else {
					setTopGone();
					if(top.getVisibility() == View.VISIBLE){
						if(popWindow != null && popWindow.isShowing()){
							popWindow.dismiss();
						}	
						touchCount = false;
						top.setVisibility(View.GONE);
					}
					// Resetting to 0 makes a third quick tap count as a new first tap rather than
					// another double tap.
					lastPressTime = 0;
				}
			}
			// Dragging past 10 px hides the bar and its popup at once instead of waiting for
			// ACTION_UP.
			if (ev.getAction() == MotionEvent.ACTION_MOVE && (x > 10f || y > 10f)) {
				if(top.getVisibility() == View.VISIBLE){
					if(popWindow != null && popWindow.isShowing()){
						popWindow.dismiss();
					}
					touchCount = false;
					top.setVisibility(View.GONE);
				}
			}
			// This check runs last, so a new ACTION_DOWN re-enables toggling even when its
			// distance from the previous touch cleared touchCount above.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				touchCount = true;
				oldPoint.set(ev.getX(), ev.getY());
			}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Only cancels and clears the pending toggle timer and task; the bar's visibility is left
	 * unchanged.
	 */
	private void setTopGone(){
		if(mIsFinishTimer != null && mIsFinshTimerTask!=null){
			mIsFinishTimer.cancel();
			mIsFinishTimer=null;
			mIsFinshTimerTask.cancel();
			mIsFinshTimerTask=null;
		}
	}

	@Override
	public void onClick(View v) {
		int t = v.getId();
		// Filled only by the delete branch with the new album string.
		JSONObject info = new JSONObject();
		albumAdapter.notifyDataSetChanged();
		switch (t) {
		case R.id.back:
			if(popWindow != null && popWindow.isShowing()){
				popWindow.dismiss();
			}
			setTopGone();
			touchCount = false;
			if(!isOtherAlbum){
				modifyInfo();
			}else{
				finish();
			}
			break;
		case R.id.report:
			setTopGone();
			touchCount = false;
			operation = operation_report;
			report_dialog.show();
			Window wm = report_dialog.getWindow();
			wm.setGravity(Gravity.BOTTOM);
			wm.setContentView(report_view);
			popWindow.dismiss();
			break;
		case R.id.more:
			setTopGone();
			touchCount = false;
			if(popWindow.isShowing()){
				popWindow.dismiss();
			}else{
				popWindow.showAsDropDown(v);
			}
			break;
		case R.id.delete:
			setTopGone();
			// A current item equal to the list size is stepped back one, never below 0.
			touchCount = false;
			delete_index = pager.getCurrentItem();
			current_position = delete_index;
			if(delete_index == albumAdapter.getData().size()){
				delete_index--;
				if(delete_index < 0){
					delete_index = 0;
				}
			}
			// Entries starting with "/" exist only on the device, so they are removed from the
			// list without a request after moving the pager to a neighbour; emptying the album
			// returns through modifyInfo.
			if(albumAdapter.getData().get(delete_index).startsWith("/")){
				if(delete_index == 0){
					pager.setCurrentItem(1);
				}else if(delete_index > 0 && delete_index < albumAdapter.getData().size() - 1){
					pager.setCurrentItem(delete_index+1);
				}else{
					pager.setCurrentItem(delete_index-1);
				}
				albumAdapter.getData().remove(delete_index);
				albumAdapter.notifyDataSetChanged();
				if(albumAdapter.getData().size() == 0){
					modifyInfo();
				}
			}else{
				try {
					// Sends the remote names other than the deleted one, joined by spaces, with
					// local paths left out; deleting index 2 of ["a","/x","b","c"] sends "a c".
					if(albumAdapter.getData().size() == 1){
						info.put("album", "");
					}else{
						StringBuilder value = new StringBuilder();
						for(int i = 0; i < albumAdapter.getData().size(); i++){
							if(i != delete_index){
								if (!albumAdapter.getData().get(i).startsWith("/")) {
									value.append(albumAdapter.getData().get(i));
									value.append(" ");
								}
							}
						}
						info.put("album", value.length() > 0 ? value.toString().substring(0, value.length() - 1) : "");
					}
					doModifyInfo(info);
					// The entry is removed from the list as soon as the request is made; onSuccess
					// uses delete_index and operation to move the pager once the reply comes.
					albumAdapter.getData().remove(delete_index);
					albumAdapter.notifyDataSetChanged();
					if(albumAdapter.getData().size() == 1){
						title.setText("1" + "/" + String.valueOf(albumAdapter.getData().size()));
					}
					if(albumAdapter.getData().size() == 0){
						modifyInfo();
						finish();
					}
					operation = operation_delete;
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			popWindow.dismiss();
			break;
		// Opens GeneralPortraitActivity with flag 1 and the full URL or local path; the image
		// comes back under request code 4098.
		case R.id.used_portrait:
			setTopGone();
			touchCount = false;
			operation = operation_use_portrait;
			try {
				String portraitTmpFileStr = albumAdapter.getData().get(pager.getCurrentItem());
				Intent intent = new Intent();
				intent.setClass(AlbumActivity.this, GeneralPortraitActivity.class);
				intent.putExtra("flag", 1);
				intent.putExtra("flag_album", 100);
				if (!portraitTmpFileStr.startsWith("/")) {
					portraitTmpFileStr = RenrirexApi.URL_PICTURE + portraitTmpFileStr;
				}
				intent.putExtra("img-url", portraitTmpFileStr);
				startActivityForResult(intent, 4098);
			} catch (Exception e) {
				e.printStackTrace();
			}
			popWindow.dismiss();
			break;
		// Same as the portrait action but with flag 2, returning under request code 4100.
		case R.id.used_portrait_bg:
			setTopGone();
			touchCount = false;
			operation = operation_use_portrait_bg;
			try {
				String portraitBackgroundTmpFileStr = albumAdapter.getData().get(pager.getCurrentItem());
				Intent bgIntent = new Intent();
				bgIntent.setClass(AlbumActivity.this, GeneralPortraitActivity.class);
				if (!portraitBackgroundTmpFileStr.startsWith("/")) {
					portraitBackgroundTmpFileStr = RenrirexApi.URL_PICTURE + portraitBackgroundTmpFileStr;
				}
				bgIntent.putExtra("img-url", portraitBackgroundTmpFileStr);
				bgIntent.putExtra("flag", 2);
				bgIntent.putExtra("flag_album", 100);
				startActivityForResult(bgIntent, 4100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			popWindow.dismiss();
			break;
		case R.id.save_to_phone:
			setTopGone();
			touchCount = false;
			operation = operation_save;
			
    		// Copies the image from ImageLoader's cache into a folder on external storage, saved
    		// as a ".jpg" named by CommonUtils.getFileName, then broadcasts a media scan so the
    		// gallery picks the file up.
    		File file = new File(Environment.getExternalStorageDirectory() + "/renrirex/img/renrirex");
			if (!file.exists()) {
				file.mkdirs();
			}
			String local_url = null;
			// The cache is keyed by the same full URL or local path that instantiateItem loads, so
			// the lookup must build it the same way.
			if(!albumAdapter.getData().get(pager.getCurrentItem()).startsWith("/")){
				local_url = RenrirexApi.URL_PICTURE + albumAdapter.getData().get(pager.getCurrentItem());
			}else{
				local_url = albumAdapter.getData().get(pager.getCurrentItem());
			}
			File cachedFile = ImageLoader.getInstance().getCachedFile(local_url, 0);
			if (cachedFile != null) {
				File renrirexFile = new File(file, CommonUtils
						.getFileName(local_url)
						+ ".jpg");
				CommonUtils.copyFile(cachedFile.getAbsolutePath(),
						renrirexFile.getAbsolutePath());
				Intent stateChangeIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(renrirexFile);
				stateChangeIntent.setData(uri);
				sendBroadcast(stateChangeIntent);
				Toast.makeText(AlbumActivity.this, "相册（本地图库）->lukou",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(AlbumActivity.this, "图片已在本地 ",
						Toast.LENGTH_LONG).show();
			}
			popWindow.dismiss();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On an own album the back key first sets the result through modifyInfo, which also calls
		// finish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!isOtherAlbum){
				modifyInfo();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Joins every remaining entry, local paths included, with single spaces and drops the trailing
	 * one, so ["a","/x"] returns "a /x" and an empty list returns "".
	 */
	private void modifyInfo(){
		Intent intent = new Intent();
		if(portrait_url != null){
			intent.putExtra("portrait_url", portrait_url);
		}
		if(portrait_bg_url != null){
			intent.putExtra("portrait_bg_url", portrait_bg_url);
		}
		if(albumAdapter.getData().size() > 0){
			StringBuilder urls = new StringBuilder();
			for (int i = 0; i < albumAdapter.getData().size(); i++) {
				urls.append(albumAdapter.getData().get(i));
				urls.append(" ");
			}
			intent.putExtra("album_url", urls.substring(0, urls.length() - 1));
		}else{
			intent.putExtra("album_url", "");
		}
		if(album_url != null){
			
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Replies reach handler.onSuccess under the modifyUserInfo ordinal, where operation decides
	 * the follow-up.
	 */
	private void doModifyInfo(JSONObject text) {
		RenrirexApi.modifyUser(text, handler);
	}
	
	/**
	 * The fifth argument, left null, is the extra text that only the "other" flow lets the user
	 * write.
	 */
	private void doReport(String tid, long uid, int type, int reason){
		RenrirexApi.report(tid, uid, type, reason, null, handler);
	}
	
	/**
	 * Opens the free-form report screen with the same type 5 that doRepor sends for the fixed
	 * reasons.
	 */
	private void reportOther(Context context, String tid, long uid){
		Intent it = new Intent();
		it.putExtra("targetId", tid);		
		it.putExtra("targetUserId",uid);		//被举报用户id
		it.putExtra("type", 5);
		it.setClass(context, ReportActivity.class);
		startActivity(it);
	}

	/**
	 * Its own list, filled by setData, is the one every menu action reads and removes from.
	 */
	class AlbumPagerAdapter extends PagerAdapter implements HasImgItemClicListener {

		private ArrayList<String> mData;
		private Context mContext;

		public AlbumPagerAdapter(Context context) {
			mContext = context;
			mData = new ArrayList<String>();
		}

		/**
		 * @param list viewpager全部图片的路径
		 */
		public void setData(ArrayList<String> list) {
			// Appends to whatever the list already holds rather than replacing it.
			for (int i = 0; i < list.size(); i++) {
				mData.add(list.get(i));
			}
		}
		
		public ArrayList<String> getData() {
			return mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Local paths load from disk; anything else loads from RenrirexApi.URL_PICTURE plus the
			// name.
			UrlTouchImageView v = new UrlTouchImageView(mContext);
			if (mData.get(position).startsWith("/")) {
				v.setPath(mData.get(position));
			} else {
				v.setUrl(RenrirexApi.URL_PICTURE + mData.get(position));
			}
			// A tap on a photo closes the popup menu if it is open.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(popWindow.isShowing()){
						popWindow.dismiss();
					}
				}
			});
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void onImgItemclick(int position, int id, long idx, String str,
				ImageView img) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; cancelled picks leave everything unchanged.
		switch (resultCode) { // resultCode为回传的标记
		case RESULT_OK:
			JSONObject info = new JSONObject();
			switch (requestCode) {
			case 4098:
				// The picked image arrives as encoded bytes under "bitmap" and is written as a PNG
				// at quality 100 to pic_original/portrait.png in the external cache, whose path is
				// then sent as the new portrait.
				byte[] bmp_portrait = data.getByteArrayExtra("bitmap");
				Bitmap bmap_portrait = BitmapFactory.decodeByteArray(bmp_portrait, 0, bmp_portrait.length);
				File portrait_file = new File(getExternalCacheDir(), "pic_original");
				if (!portrait_file.exists()) {
					portrait_file.mkdirs();
				}
				portraitTempFile = portrait_file.getAbsolutePath() + "/portrait.png";
				FileOutputStream portraitOut = null;
				try {
					portraitOut = new FileOutputStream(new File(portrait_file.getAbsolutePath(), "portrait.png"));
					bmap_portrait.compress(Bitmap.CompressFormat.PNG, 100, portraitOut);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Nothing was written, so no path is sent.
					break;
				} finally {
					try {
						if (portraitOut != null) {
							portraitOut.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					info.put("portrait", portraitTempFile);
					doModifyInfo(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4100:
				// Same steps as the portrait case, written to portrait_bg.png.
				byte[] bmp_portrait_bg = data.getByteArrayExtra("bitmap");
				Bitmap bmap_portrait_bg = BitmapFactory.decodeByteArray(bmp_portrait_bg, 0, bmp_portrait_bg.length);
				File portrait_bg_file = new File(getExternalCacheDir(), "pic_original");
				if (!portrait_bg_file.exists()) {
					portrait_bg_file.mkdirs();
				}
				portraitBackgroundTmpFile = portrait_bg_file.getAbsolutePath() + "/portrait_bg.png";
				FileOutputStream portraitBgOut = null;
				try {
					portraitBgOut = new FileOutputStream(new File(portrait_bg_file.getAbsolutePath(), "portrait_bg.png"));
					bmap_portrait_bg.compress(Bitmap.CompressFormat.PNG, 100, portraitBgOut);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					break;
				} finally {
					try {
						if (portraitBgOut != null) {
							portraitBgOut.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// An absolute path always starts with "/", so the background path is kept in
				// portrait_bg_url for modifyInfo to return instead of being sent to the server.
				if(portraitBackgroundTmpFile.startsWith("/")){
					portrait_bg_url = portraitBackgroundTmpFile;
				}else{
					try {
						info.put("surface", portraitBackgroundTmpFile);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					doModifyInfo(info);
				}
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child consumes close the popup.
		if(popWindow.isShowing()){
			popWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Position of the last ACTION_DOWN, compared against later events in dispatchTouchEvent.
	 */
	private PointF oldPoint = new PointF();
	/**
	 * Timer and task for the pending top-bar toggle; both are non-null only while a toggle is
	 * scheduled.
	 */
	private Timer mIsFinishTimer = null;
	private TimerTask mIsFinshTimerTask = null;
	/**
	 * Wall-clock time of the last tap counted as a first tap, used for the 300 ms double-tap
	 * window.
	 */
	private long lastPressTime = 0;
	private final int FORTOP = 1024;
    /**
     * Whether the current touch may still toggle the bar; gestures, menu actions and report rows
     * clear it.
     */
    private boolean touchCount = true;
	
	@Override
	public void onResume() {
		super.onResume();
		// Marks the page start and the session resume for MobclickAgent, using the class name as
		// the page name.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page under the same class name that onResume started it with.
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}
}
