/*
 * Shows the current user's anonymous notices in a list that MessageDBHelper fills 20 at a time.
 * onResume reloads the first page and resets the paging marker, and onScroll then appends further
 * pages as the list nears its bottom. A long press opens the shared confirm dialog, whose OK
 * button carries the row position as its tag so that onClick can delete that notice from both the
 * database and the adapter list. Tapping a row marks the notice read in memory and in the
 * database. A receiver is registered in onCreate and unregistered in onDestroy, and it parses each
 * incoming notice JSON into a Notice.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrirex.ruanruo.adapter.AnonymityNoticeAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Notice;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点文，匿名聊天
 *
 */
public class AnonimityMessageActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    // 告示列表
    private ListView listview;

    //告示列表的adapter
    private AnonymityNoticeAdapter adapter;

    // 返回按钮
    private ImageView back;

    //上一次滑动到的位置
    private int leatestTopItem = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private BroadcastReceiver messageReceiver;

    /**
     * Created once and reused for every delete prompt; each long press replaces its content view.
     */
    private AlertDialog confirm;

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        RenrirexContext.addActivity(this);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        listview = (ListView) findViewById(R.id.noticeList);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        adapter = new AnonymityNoticeAdapter(this);
        // The list is empty at this point. onResume, which runs after onCreate, loads the first
        // page.
        listview.setAdapter(adapter);
        listview.setOnScrollListener(this);

        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(getResources().getString(R.string.broadcast_notice_received));
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notice arrives as JSON under the "notice" extra and is turned into a Notice
                // with the shared Gson instance.
                String noticeJson = intent.getStringExtra("notice");
                Notice notice = RenrirexContext.gson.fromJson(noticeJson, Notice.class);
            }
        };
        registerReceiver(messageReceiver, messageFilter);

        confirm = new AlertDialog.Builder(this).create();
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
    */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result before the default handling finishes the activity, so back press and
            // the back button report the same result.
            this.setResult(Activity.RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
    * (non-Javadoc)
    *
    * @see android.view.View.OnClickListener#onClick(android.view.View)
    */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.confirm_ok:
                // The position was stored as this button's tag in onItemLongClick. It indexes the
                // adapter list as it stood when the dialog opened.
                int position = (Integer) v.getTag();
                Notice notice = adapter.getNoticeList().get(position);
                MessageDBHelper.getInstance().deleteNotice(notice.getId());
                // Removes by int index rather than by object, which keeps the list aligned with
                // the row deleted from the database just before.
                adapter.getNoticeList().remove(position);
                adapter.notifyDataSetChanged();
                confirm.dismiss();
                break;
            case R.id.confirm_cancel:
                confirm.dismiss();
                break;
            default:
                break;
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see
    * android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView
    * , int, int, int)
    */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        // A value of -1 marks a page load in progress or the end of the data, and scroll callbacks
        // are ignored while it holds.
        if (leatestTopItem != -1) {
            // 向下拉
            if (firstVisibleItem > leatestTopItem) {
                // 距离底部还有2个位置
                if (totalItemCount >= 20
                        && totalItemCount - firstVisibleItem - visibleItemCount < 2) {
                    // Set before the query so that a reentrant scroll callback cannot start a
                    // second load.
                    leatestTopItem = -1;
                    List<Notice> notices = MessageDBHelper.getInstance()
                            .getAnonymityNotices(RenrirexContext.getPersonInfo().getUserId(), totalItemCount,
                                    20);
                    // 没有更多数据时停止加载
                    if(notices == null || notices.size() <= 0){
                        // Leaves the marker at -1, so paging stays off until onResume sets it back
                        // to 0.
                        return;
                    }
                    adapter.getNoticeList().addAll(notices);
                    adapter.notifyDataSetChanged();

                }
            }
            // Reached after a successful load or a plain scroll, and records the top row for the
            // next direction check.
            leatestTopItem = firstVisibleItem;
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see
    * android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
    * .widget.AbsListView, int)
    */
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Builds a fresh confirm layout on each long press, so the tag and listeners always match
        // the row just pressed.
        LinearLayout cv = (LinearLayout) View.inflate(this, R.layout.dialog_confirm, null);
        TextView desc = (TextView) cv.findViewById(R.id.desc);
        desc.setText("确定删除吗？");
        cv.findViewById(R.id.confirm_ok).setTag(position);
        cv.findViewById(R.id.confirm_ok).setOnClickListener(this);
        cv.findViewById(R.id.confirm_cancel).setOnClickListener(this);
        // The window's content is replaced right after show with the custom layout.
        confirm.show();
        Window window = confirm.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setContentView(cv);
        // Returning true consumes the event, so onItemClick does not also fire for this press.
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        Notice notice = adapter.getNoticeList().get(position);
        // Clears the unread flag in memory and in the database, so the row updates without a
        // reload.
        notice.setUnread(0);
        MessageDBHelper.getInstance().readNotice(notice.getId());
        try {
            // Throws JSONException for missing or malformed extra data. The exception is only
            // logged and the click ends there.
            JSONObject extraJson = new JSONObject(notice.getExtra());
            Intent intent = new Intent();
            intent.putExtra("userId", notice.getUid());
        }catch (JSONException e){
            Log.e("notice", "click error", e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing first and resetting the marker makes every resume start from offset 0, which
        // drops any pages loaded earlier and picks up deletions made elsewhere.
        adapter.getNoticeList().clear();
        leatestTopItem = 0;
        List<Notice> notices = MessageDBHelper.getInstance()
                .getAnonymityNotices(RenrirexContext.getPersonInfo().getUserId(), 0, 20);
        if(notices != null){
            adapter.getNoticeList().addAll(notices);
        }
        listview.setAdapter(adapter);
        listview.setOnScrollListener(this);
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }
}
