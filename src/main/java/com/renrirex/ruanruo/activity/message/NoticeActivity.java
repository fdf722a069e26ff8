/*
 * Lists the current user's notices from the local database, 20 at a time, and inserts notices from
 * broadcasts at the top. Scrolling near the end loads the next page, using the current row count
 * as the offset. A long press asks for confirmation and then deletes the notice from both the
 * database and the list. A tap marks the notice read and opens a screen chosen by its category.
 * onResume reloads only the first page, dropping extra pages and broadcast items.
 */
package com.renrirex.ruanruo.activity.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.EvaluteActivity;
import com.renrirex.ruanruo.activity.dianwen.ShowAgreesActivity;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.adapter.NoticeAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.Notice;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知
 */
public class NoticeActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = NoticeActivity.class.getSimpleName();
	/**
	 * 返回
	 */
	private ImageView back;
	/**
	 * 消息列表
	 */
	private ListView listview;
	/**
	 * 列表适配器
	 */
	private NoticeAdapter adapter;
	/**
	 * 提示框
	 */
	private AlertDialog confirm;
	/**
	 * 最上的条目
	 */
	private int leatestTopItem = 0;
	/**
	 * 信息接收广播
	 */
	private BroadcastReceiver messageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		RenrirexContext.addActivity(this);
		((TextView) findViewById(R.id.title)).setText("通知");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.noticeList);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		adapter = new NoticeAdapter(this);
		// The first page starts at offset 0 with up to 20 rows; a null result leaves the list
		// empty.
		List<Notice> messages = MessageDBHelper.getInstance()
				.getAllNotices(RenrirexContext.getPersonInfo().getUserId(), 0, 20);
		if (messages != null)
			adapter.getNoticeList().addAll(messages);
		listview.setAdapter(adapter);
		listview.setOnScrollListener(this);
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction(getResources().getString(
				R.string.broadcast_notice_received));
		// Each broadcast carries one notice as JSON in the "notice" extra; it is parsed with the
		// app's Gson and placed at index 0.
		messageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String noticeJson = intent.getStringExtra("notice");
				Notice notice = RenrirexContext.gson.fromJson(noticeJson,
						Notice.class);
				adapter.getNoticeList().add(0, notice);
				adapter.notifyDataSetChanged();
			}
		};
		// Registered here and unregistered in onDestroy, which ties the receiver to this
		// activity's lifetime.
		registerReceiver(messageReceiver, messageFilter);

		// One dialog is reused; each long press gives it a fresh content layout.
		confirm = new AlertDialog.Builder(this).create();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.confirm_ok:
			
				// The position comes from the tag set in onItemLongClick. The row is deleted from
				// the database by notice id, then removed from the list at that position.
				int position = (Integer) v.getTag();
				Notice notice = adapter.getNoticeList().get(position);
				MessageDBHelper.getInstance().deleteNotice(notice.getId());
				adapter.getNoticeList().remove(position);
				adapter.notifyDataSetChanged();
			confirm.dismiss();
			break;
		case R.id.confirm_cancel:
			confirm.dismiss();
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// -1 marks a page load in progress. It stays -1 after a page comes back empty, which stops
		// any further paging on this screen.
		if (leatestTopItem == -1)
			return;
		// The load fires only when scrolling down, with at least 20 rows and fewer than 2 rows
		// below the visible ones. Example: with total 20, first 12 and 7 visible, 20-12-7=1, so
		// rows are loaded from offset 20.
		if (firstVisibleItem > leatestTopItem && totalItemCount >= 20
				&& totalItemCount - firstVisibleItem - visibleItemCount < 2) {
			leatestTopItem = -1;
			List<Notice> messages = MessageDBHelper.getInstance()
					.getAllNotices(RenrirexContext.getPersonInfo().getUserId(),
							totalItemCount, 20);
			if (messages == null || messages.size() <= 0) {
				return;
			}
			adapter.getNoticeList().addAll(messages);
			adapter.notifyDataSetChanged();
		}
		leatestTopItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Content is set on the dialog's window after show(), because showing the dialog installs
		// its own content, which would otherwise replace this layout.
		LinearLayout cv = (LinearLayout) View.inflate(this,
				R.layout.dialog_confirm, null);
		((TextView) cv.findViewById(R.id.desc)).setText("确定删除吗？");
		cv.findViewById(R.id.confirm_ok).setTag(position);
		cv.findViewById(R.id.confirm_ok).setOnClickListener(this);
		cv.findViewById(R.id.confirm_cancel).setOnClickListener(this);
		confirm.show();
		Window window = confirm.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(cv);
		// Returning true consumes the long press, so the item click does not also fire.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The notice is marked read in memory and in the database, and its red dot is hidden,
		// before any screen opens.
		Notice notice = adapter.getNoticeList().get(position);
		notice.setUnread(0);
		MessageDBHelper.getInstance().readNotice(notice.getId());
		view.findViewById(R.id.icon_reddot).setVisibility(View.GONE);
		JSONObject extra;
		try {
			// If extra is not valid JSON, the error is logged and no screen opens; the notice is
			// still read.
			extra = new JSONObject(notice.getExtra());
			Intent intent;
			switch (notice.getCategory()) {
			// Finds the cached question whose id equals "qId". If none matches, the screen gets
			// only the id.
			case 17:
				//点问
				intent = new Intent();
				intent.putExtra("userId", notice.getUid());
				Log.e(TAG, extra.optLong("qId")+"");
				// -1 means no cached question matched. getDianwen(0, 0) is queried again for the
				// size, for each comparison and for the final read, so the lookup relies on each
				// call returning the same order.
				int ii = -1;
				long l= extra.optLong("qId");
				for (int ij = 0; ij < MessageDBHelper.getInstance()
						.getDianwen(0, 0).size(); ij++) {
					if (MessageDBHelper.getInstance().getDianwen(0, 0).get(ij)
							.getQuestionId() == l) {
						ii = ij;
						break;
					}

				}					
				intent.putExtra("showId", l);
				if (ii != -1) {
					intent.putExtra(
							"showInfo",
							(Serializable) MessageDBHelper.getInstance()
									.getDianwen(0, 0).get(ii));
				}
				intent.setClass(this,
						ShowAgreesActivity.class);
				startActivity(intent);
				break;
			// Opens the current user's evaluation screen and marks every category-14 notice read,
			// not just this one.
			case 14:
				intent = new Intent();
				intent.putExtra("userId", RenrirexContext.getPersonInfo()
						.getUserId());
				intent.setClass(this, EvaluteActivity.class);
				MessageDBHelper.getInstance().readNoticesOfCategory(
						RenrirexContext.getPersonInfo().getUserId(), 14);
				startActivity(intent);
				break;
			case 11:
			case 12:
			case 13:
			case 16:
				// No screen is named for these: the notice is only marked read.
				break;

			// These categories open the event detail for the "aId" in extra, flagged as a group
			// chat.
			case 30:
			case 31:
			case 32:
			case 33:
				intent=new Intent();
				intent.putExtra("activityId", extra.optLong("aId"));
				intent.putExtra("userId", notice.getUid());
				intent.putExtra("id", notice.getId());
				intent.putExtra("isGroupChat", true);
				intent.setClass(this,EventDetailActivity.class);
				startActivity(intent);
				break;

			}
		} catch (JSONException e) {
			Log.e("notice", "click error", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the first page is loaded twice at start.
		// leatestTopItem is not reset here.
		adapter.getNoticeList().clear();
		List<Notice> messages = MessageDBHelper.getInstance()
				.getAllNotices(RenrirexContext.getPersonInfo().getUserId(), 0, 20);
		if (messages != null)
			adapter.getNoticeList().addAll(messages);
		adapter.notifyDataSetChanged();
		MobclickAgent.onPageStart(getClass().getName()); //统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName()); // 保证 onPageEnd 在onPause 之前调用
	    MobclickAgent.onPause(this);
	}
}
