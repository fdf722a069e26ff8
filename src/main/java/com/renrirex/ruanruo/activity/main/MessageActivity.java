package com.renrirex.ruanruo.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.message.GroupChatActivity;
import com.renrirex.ruanruo.activity.message.NoticeActivity;
import com.renrirex.ruanruo.adapter.MessageAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.info.PushMessage;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Message list screen. The list shows a "notices" header row at position 0 above the letter
 * sessions, so list positions are one more than adapter indexes.
 */
public class MessageActivity extends Activity implements AbsListView.OnScrollListener,
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * A uid whose row onResume reloads from the database. It is reset to 0 only when that uid is
	 * found among the loaded rows, so an unmatched uid stays set and is retried on the next
	 * resume.
	 */
	public static long updateSession = 0;
	/**
	 * Any value above 0 makes onResume reload the first 20 sessions from scratch, then reset this
	 * to 0.
	 */
	public static long refreshSession = 0;
	private Context activity;
	private MessageAdapter adapter;
	private AlertDialog confirm;
	private BroadcastReceiver messageReceiver = null;
	private TextView clear_message;
	private View header_question;
	
	/**
	 * First visible position from the previous scroll callback. A value of -1 blocks paging. It
	 * stays -1 for good once a page load returns nothing.
	 */
	private int leatestTopItem = 0;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_message); 
		IntentFilter messageFilter = new IntentFilter();
		// The receiver is registered here and removed in onDestroy, so letters and notices update
		// the list while the screen is paused too.
		messageFilter.addAction(getResources().getString(R.string.broadcast_letter_received));
		messageFilter.addAction(getResources().getString(R.string.broadcast_notice_received));
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(getResources().getString(R.string.broadcast_letter_received))) {
					if (this != null) {
						String letterJson = intent.getStringExtra("letter");
						// Removed from a group (37): no letter; the sessions are read again.
						if (letterJson == null) {
							refreshSession = 1;
							onResume();
							return;
						}
						Letter letter = RenrirexContext.gson.fromJson(letterJson, Letter.class);
						onLetterReceived(letter);
					}
				}
				else if (action.equals(getResources().getString(R.string.broadcast_notice_received))) {
					if (this != null) {
						String noticeJson = intent.getStringExtra("notice");
						Notice notice = RenrirexContext.gson.fromJson(noticeJson, Notice.class);
						onNoticeReceived(notice);
					} 
				}
			}
		};
		registerReceiver(messageReceiver, messageFilter); 		
		init();
	}

	private void init() {
		activity = this;  	
		confirm = new AlertDialog.Builder(activity).create();		
		
		
		ListView listView = (ListView) findViewById(R.id.listview);
		
		clear_message = (TextView) findViewById(R.id.clear_message);
		clear_message.setOnClickListener(this); 
 		
		header_question = LayoutInflater.from(activity)
				.inflate(R.layout.item_notices_layout, null, false);
		((ImageView) header_question.findViewById(R.id.icon)).setImageResource(R.drawable.ic_notices);
		((TextView) header_question.findViewById(R.id.title)).setText("通知");  
		listView.addHeaderView(header_question);
		
		adapter = new MessageAdapter(activity);
		listView.setAdapter(adapter);
		// First page of 20 sessions. The clear-unread button appears if any of them has unread
		// letters.
		List<Letter> sessionList = MessageDBHelper.getInstance().getLetterSessions(RenrirexContext.getPersonInfo().getUserId(), 0, 20);
		if (sessionList != null) {
			for (Letter l: sessionList) {
				if (l.getUnread() > 0) {
					// 显示清除未读提醒
					clear_message.setVisibility(View.VISIBLE);
					break;
				}
			}
			adapter.getItems().addAll(sessionList);
		} 

		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onScroll(AbsListView view, int first, int visibleCount,
			int totalCount) {
		if (leatestTopItem != -1) {
			// Loads only when scrolling down, with at least a full page of rows and fewer than 2
			// rows left below. Example: totalCount 21, first 10, visibleCount 10 gives 21 - 10 -
			// 10 = 1, so a page loads.
			if (first > leatestTopItem && totalCount >= 20 && totalCount-first-visibleCount <2) {
				// Set before the query so callbacks during the load cannot start a second load.
				leatestTopItem = -1;
				List<Letter> sessionList = MessageDBHelper.getInstance().getLetterSessions(RenrirexContext.getPersonInfo().getUserId(), totalCount, 20);
				// 没有更多数据时不再加载
				if (sessionList == null || sessionList.size() <= 0) {
					return;
				}
				adapter.getItems().addAll(sessionList);
				adapter.notifyDataSetChanged();
			}
			leatestTopItem = first;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {  
		// 更新 notice
		SparseArray<int[]> summarize = MessageDBHelper.getInstance().getNoticeSummarize(RenrirexContext.getPersonInfo().getUserId());

		// Keys 34 and Integer.MAX_VALUE are merged keys filled in below. The puts must come before
		// the summing loop. Each summary entry is {unread, total}.
		int []CATEGORY_QUESTION = new int[]{34, 30, 11, 12,  14, 16, Integer.MAX_VALUE};
		View []QUESTION_HEADERS = new View[]{header_question,  }; 
		
		int []inviteSum = summarize.get(31); // 邀请投票
		int []roerSum = summarize.get(32); // 圆桌投票
		int []followSum = summarize.get(33); // 关注投票
		// A category with no rows counts as {0, 0}. Example: invite {2, 5}, roundtable {1, 3},
		// follow missing gives key 34 the value {3, 8}.
		if (inviteSum == null) inviteSum = new int[]{0, 0};
		if (roerSum == null) roerSum = new int[]{0, 0};
		if (followSum == null) followSum = new int[]{0, 0};
		summarize.put(34, new int[] {inviteSum[0]+roerSum[0]+followSum[0], inviteSum[1]+roerSum[1]+followSum[1]}); // 帖相关 通知合并
		
		int []evaSum = summarize.get(17); // 评论赞
		int []answerSum = summarize.get(13); // 回复赞
		if (evaSum == null) evaSum = new int[]{0, 0};
		if (answerSum == null) answerSum = new int[]{0, 0};
		summarize.put(Integer.MAX_VALUE, new int[] {evaSum[0]+answerSum[0], evaSum[1]+answerSum[1]}); // 评论回复 赞合并
		
		// 汇总所有分类的未读数与总数
		int uc = 0;
		int c = 0;
		for (int i=0; i<CATEGORY_QUESTION.length; ++i) {
			int counts[] = summarize.get(CATEGORY_QUESTION[i]);
			if (counts == null) continue;
			uc += counts[0];
			c += counts[1];
		}
			
		View curHeaderView = QUESTION_HEADERS[0];
 						
		((TextView)curHeaderView.findViewById(R.id.icon_reddot)).setVisibility(View.INVISIBLE);
		((TextView)curHeaderView.findViewById(R.id.icon_reddot)).setText("0");
		if (c > 0) {
			((TextView)curHeaderView.findViewById(R.id.count)).setText(String.valueOf(c)); 
			((ImageView)curHeaderView.findViewById(R.id.arrow)).setVisibility(View.VISIBLE);
			if (uc > 0) {
				((TextView)curHeaderView.findViewById(R.id.icon_reddot)).setVisibility(View.VISIBLE); 
				// Badge is capped: 100 or more unread shows "99+".
				if (100 > uc) {
					((TextView)curHeaderView.findViewById(R.id.icon_reddot)).setText(uc + "");
				}
				else{
					((TextView)curHeaderView.findViewById(R.id.icon_reddot)).setText("99+"); 
				}
			} 
		}
		else {    
			((TextView)curHeaderView.findViewById(R.id.count)).setText("0"); 
			((ImageView)curHeaderView.findViewById(R.id.arrow)).setVisibility(View.INVISIBLE);
		}
		
		if (refreshSession > 0) {
			List<Letter> sessionList = MessageDBHelper.getInstance().getLetterSessions(RenrirexContext.getPersonInfo().getUserId(), 0, 20);
			adapter.getItems().clear();
			leatestTopItem = 0;
			if (sessionList != null) {
				adapter.getItems().addAll(sessionList);
			}
			adapter.notifyDataSetChanged();
			refreshSession = 0;
		}
		
		// Replaces only the matching row, in place, with its fresh database copy. The list order
		// is left alone.
		if (updateSession > 0) {
			for (int i=0; i<adapter.getItems().size(); ++i) {
				Letter session = (Letter) adapter.getItems().get(i);
			  
				if (session.getUid() == updateSession) {
					Letter letter = MessageDBHelper.getInstance().getLetterSession(session.getAccount(), session.getUid()); 
					adapter.getItems().set(i, letter);
					adapter.notifyDataSetChanged();
					updateSession = 0;
					break;
				}
			}
		}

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
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}
	

	/**
	 * 处理接收的信件 将信件加载到listView上面
	 */
	public void onLetterReceived(Letter letter) {
		if (adapter != null) {
			int index = -1; 
			int insertIndex = 0;
			// Group letters take their uid, portrait and name from the group extra JSON, so the
			// whole group shares one session row.
			if (letter.getCategory() ==50 || letter.getCategory() ==52 || letter.getCategory() ==51 || letter.getCategory() ==49 || letter.getCategory() ==53 || letter.getCategory() ==35) {
				// 群聊
				PushMessage.GroupExtra g = RenrirexContext.gson.fromJson(letter.getGroupExtra(),  PushMessage.GroupExtra.class);
				letter.setUid(g .gid);
				letter.setPortrait(g .gp);
				letter.setName(g .gt);
			} 
			
			// Rows with uid below 2E17 form the leading block. insertIndex counts them, so other
			// sessions go in just after that block. Example: [A, B, C, D] with A and B in the
			// block. A letter for D removes D and inserts at 2, giving [A, B, D, C].
			for (int i=0; i<adapter.getItems().size(); ++i) {
				Letter session = adapter.getItem(i);
				if (session.getUid() < 2E17) {
					++insertIndex;
				}
				else {
					// Once the match is found, the scan stops at the next row outside the block.
					if (index != -1) {
						break;
					}
				}
				
				// MEMO 首先搜索到 更新位置
				//		搜索到 更新位置 -> 重算未读消息
				if (session.getUid() == letter.getUid()) {
					index = i;
					// A matched row in the block is reinserted at its own index, so it keeps its
					// place.
					if (letter.getUid() < 2E17) {
						// Unread adds up only when the new letter brings unread. Otherwise the new
						// letter's count replaces the old one.
						if (letter.getUnread() > 0) {
							letter.setUnread(session.getUnread() + letter.getUnread());
						}
						insertIndex = i;
						break;
					}
					else {
						if (letter.getUnread() > 0) {
							// 总未读数 = 以前记录的未读数 + 新收信件的未读数
							letter.setUnread(session.getUnread() + letter.getUnread());
							clear_message.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			if (index != -1) {
				adapter.getItems().remove(index);
			}
			else if (letter.getUid() < 2E17) {
				insertIndex = 0;
			}
			
			adapter.getItems().add(insertIndex, letter); 
			adapter.notifyDataSetChanged();
 		 
		}
	}
	
	/**
	 * 处理接收的通知
	 * 更新通知 count 数量
	 * 马上更新 header 
	 */
	public void onNoticeReceived(Notice notice) {
		if (header_question != null) {
			if (notice.getUnread() > 0) {
				TextView unReadCount = (TextView)header_question.findViewById(R.id.icon_reddot); 
				unReadCount.setVisibility(View.VISIBLE);
				clear_message.setVisibility(View.VISIBLE);
				if (unReadCount.getText() != null && !unReadCount.getText().equals("")) {
					String text = unReadCount.getText().toString();
					// "99+" 已达上限
					int c = "99+".equals(text) ? 100 : Integer.parseInt(text);
					if (100 > c + notice.getUnread() ) {
						unReadCount.setText( "" + (c + notice.getUnread()));
					}
					else{
						unReadCount.setText( "99+"); 
					}
				}
			} 

			((ImageView)header_question.findViewById(R.id.arrow)).setVisibility(View.VISIBLE);
			TextView count = (TextView)header_question.findViewById(R.id.count);
			// The count goes up by one per notice, whatever its unread value. The count text must
			// be a plain integer, as onResume writes it.
			count.setText(String.valueOf(Integer.valueOf(count.getText().toString().trim()) + 1)); 
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header. It opens the notice screen only when the count is not "0".
		if (position == 0) {
			// 点击通知
			if (!((TextView)header_question.findViewById(R.id.count)).getText().equals("0")) {
					Intent intent = new Intent();  
					intent.setClass(activity, NoticeActivity.class);
					activity.startActivity(intent); 
			}
		} else {
			final Letter session = adapter.getItem(position-1);
			
			if (session.getCategory() ==50 || session.getCategory() ==51 || session.getCategory() ==52 || session.getCategory() ==49 || session.getCategory() ==53 || session.getCategory() ==35 ) {
				// 群组
				view.findViewById(R.id.portrait_reddot).setVisibility(View.INVISIBLE);
 				// Marked read in the database and in memory before serializing, so the chat screen
 				// gets the session with unread 0.
 				MessageDBHelper.getInstance().readLetter(session.getAccount(), session.getUid());
 				session.setUnread(0);
 				

				Intent intent = new Intent();
				intent.putExtra("session", RenrirexContext.gson.toJson(session));
				intent.setClass(activity, GroupChatActivity.class);
				activity.startActivity(intent);
			}
			else {
				// 消去unread
				view.findViewById(R.id.portrait_reddot).setVisibility(View.INVISIBLE);
 				MessageDBHelper.getInstance().readLetter(session.getAccount(), session.getUid());
 				session.setUnread(0);
 				
 				Intent intent = new Intent();
				intent.putExtra("session", RenrirexContext.gson.toJson(session));
				intent.setClass(activity, ChatActivity.class);
				activity.startActivity(intent);
			}	
 		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		 // The header and rows with uid below 2E17 cannot be deleted. Returning false leaves the
		 // long press unconsumed.
		 if (position < 1) {
			return false;
		 }
		 
		 Letter session = (Letter) adapter.getItems().get(position-1);
		 if (session.getUid() < 2E17) {
			 return false;
		 }
		 
		 LinearLayout dialog = (LinearLayout) View.inflate(activity,  R.layout.dialog_confirm, null);
		 ((TextView)dialog.findViewById(R.id.desc)).setText("确定删除吗？");
		 // The list position travels to onClick in the OK button's tag.
		 dialog.findViewById(R.id.confirm_ok).setTag(position);
		 dialog.findViewById(R.id.confirm_ok).setOnClickListener(this); 
		 dialog.findViewById(R.id.confirm_cancel).setOnClickListener(this);
		 confirm.show();
		 Window window = confirm.getWindow();
		 window.setGravity(Gravity.CENTER);
		 // Content is set after show(), because the dialog installs its own layout when first
		 // shown and would replace a view set earlier.
		 window.setContentView(dialog);
		 return true;
	}
	
	@Override
	public void onClick(View v) { 
		switch (v.getId()) {  
			case R.id.confirm_ok:
			 {
				int position = (Integer)v.getTag();
				if (position > 0) {
					Letter session = (Letter) adapter.getItems().get(position-1);
					// 群的删除需要另外提供接口
					if (session.getCategory() ==53 || session.getCategory() ==52 || session.getCategory() ==51 || session.getCategory() ==49 || session.getCategory() ==50) {
						MessageDBHelper.getInstance().deleteGroupLetterSession(session.getAccount(), session.getUid());
					}
					else {
						MessageDBHelper.getInstance().deleteLetterSession(session.getAccount(), session.getUid());
					}
					
					// The global unread indicator needs recomputing only when the deleted session
					// still had unread letters.
					if (session.getUnread() > 0) {
						HomeTabActivity.globalNotify(); 
					}
					adapter.getItems().remove(position-1);
					adapter.notifyDataSetChanged();
				}
				confirm.dismiss();
			 }
			 break;
			case R.id.confirm_cancel:

				confirm.dismiss();
			 break;
			case R.id.clear_message:
				// 全部标记为已读
				MessageDBHelper.getInstance().readLetter();
				// Every session is reloaded below, so any pending single-row update would be
				// redundant.
				updateSession = 0;
				HomeTabActivity.globalNotify();
				// session全部已经刷新一遍
				List<Letter> sessionList = MessageDBHelper.getInstance().getLetterSessions(RenrirexContext.getPersonInfo().getUserId(), 0, 20);
				// A null result keeps the current rows on screen.
				if (sessionList != null) {
					adapter.getItems().clear();
					adapter.getItems().addAll(sessionList);
				}  
				adapter.notifyDataSetChanged();
				
				onResume();
				// 隐藏清除按钮
			 	clear_message.setVisibility(View.GONE);
			 break;
		}

	}

}
