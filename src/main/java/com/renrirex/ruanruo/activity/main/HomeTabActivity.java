package com.renrirex.ruanruo.activity.main;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.dravivan.renrirex.R;

/**
 * Main shell. Each place of the activity_tabhome bar hosts a tab activity: events, domains,
 * messages (index 2, the fragmentId that push notifications send) and the profile.
 */
public class HomeTabActivity extends TabActivity implements View.OnClickListener {

	public interface OnLongClick {
		void click();
	}

	/** Set by the tab in front in its onResume; re-tapping the current tab calls it. */
	public static OnLongClick onLongClick;
	/** Read and cleared by DomainActivity.onResume. */
	public static boolean toMyDomain = false;

	private static HomeTabActivity instance;

	private final int[] optionIds = { R.id.option_renrirex, R.id.option_domain, R.id.option_msg, R.id.option_me };
	private final int[] icIds = { R.id.option_renrirex_ic, R.id.option_domain_ic, R.id.option_msg_ic, R.id.option_me_ic };
	private final int[] nameIds = { R.id.option_renrirex_name, R.id.option_domain_name, R.id.option_msg_name, R.id.option_me_name };
	private final int[] names = { R.string.tab_renrirex, R.string.tab_domain, R.string.tab_massage, R.string.tab_me };
	private final int[] checkedIcons = { R.drawable.tab_renrirex_checked, R.drawable.tab_domain_checked,
			R.drawable.tab_msg_checked, R.drawable.tab_me_checked };
	private final int[] uncheckedIcons = { R.drawable.tab_renrirex_unchecked, R.drawable.tab_domain_unchecked,
			R.drawable.tab_msg_unchecked, R.drawable.tab_me_unchecked };
	private final Class<?>[] tabs = { EventTabActivity.class, DomainActivity.class, MessageActivity.class,
			MyActivity.class };

	private TabHost tabHost;
	private BroadcastReceiver messageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_tabhome);
		instance = this;

		tabHost = getTabHost();
		for (int i = 0; i < tabs.length; i++) {
			String tag = String.valueOf(i);
			tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, tabs[i])));
			((TextView) findViewById(nameIds[i])).setText(names[i]);
			findViewById(optionIds[i]).setOnClickListener(this);
		}
		selectTab(getIntent().getIntExtra("fragmentId", 0));

		// New letters and notices change the unread count while the shell is open.
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction(getResources().getString(R.string.broadcast_letter_received));
		messageFilter.addAction(getResources().getString(R.string.broadcast_notice_received));
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				globalNotify();
			}
		};
		registerReceiver(messageReceiver, messageFilter);

		RenrirexContext.initPushServer();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("fragmentId")) {
			selectTab(intent.getIntExtra("fragmentId", 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		globalNotify();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageReceiver);
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < optionIds.length; i++) {
			if (v.getId() == optionIds[i]) {
				if (i == tabHost.getCurrentTab()) {
					// onLongClick may still point at a tab left earlier; only the tab in front refreshes.
					if (onLongClick != null && onLongClick.getClass() == tabs[i]) {
						onLongClick.click();
					}
				} else {
					selectTab(i);
				}
				break;
			}
		}
	}

	private void selectTab(int index) {
		if (index < 0 || index >= tabs.length) {
			index = 0;
		}
		tabHost.setCurrentTab(index);
		for (int i = 0; i < tabs.length; i++) {
			boolean checked = i == index;
			((ImageView) findViewById(icIds[i])).setImageResource(checked ? checkedIcons[i] : uncheckedIcons[i]);
			((TextView) findViewById(nameIds[i])).setTextColor(getResources().getColor(
					checked ? R.color.tab_green : R.color.text_gray_2));
		}
	}

	/**
	 * Shows the unread letters and notices count on the messages place, hidden at 0. Does nothing
	 * while no shell is open.
	 */
	public static void globalNotify() {
		if (instance == null || RenrirexContext.getPersonInfo() == null) {
			return;
		}
		int count = MessageDBHelper.getInstance().globalNotify(RenrirexContext.getPersonInfo().getUserId());
		TextView unread = (TextView) instance.findViewById(R.id.unread_tv);
		if (count > 0) {
			unread.setText(String.valueOf(count));
			unread.setVisibility(View.VISIBLE);
		} else {
			unread.setVisibility(View.GONE);
		}
	}
}
