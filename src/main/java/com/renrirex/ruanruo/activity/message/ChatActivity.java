/*
 * Runs a one-to-one private chat screen: it loads a conversation's stored letters from
 * MessageDBHelper, shows them through LetterAdapter with synthetic time-tag rows, and appends
 * letters the user sends or the letter broadcast delivers. Outgoing text, pictures, locations,
 * links and picture-attached text all go through say(), which builds a Letter from the session and
 * appends it to the adapter's list. Scrolling to the top pages older letters in from the database
 * 20 at a time. An emoji panel, a "plus" panel and the soft keyboard share the bottom area, and
 * only one of them is shown at a time. A single AlertDialog is reused for the long-click, confirm
 * and report dialogs, and its content view is swapped each time.
 */
package com.renrirex.ruanruo.activity.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.LetterAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.IDGenerator;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.Emoji;
import com.renrirex.ruanruo.utils.face.FaceAdapter;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.utils.face.ViewPagerAdapter;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 私信
 *
 */
public class ChatActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

    public static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Uid of the conversation currently open. onCreate sets it from the session and onDestroy
     * resets it to 0. The report, shield, clear-session and person-info actions all use it as
     * their target.
     */
    public static long chatingTo = 0;
    /**
     * Its item list mixes real letters with time-tag rows. A time-tag row is a Letter with
     * direction 3 whose content is a millisecond timestamp string. Every insert and delete in this
     * class keeps those tags in step with the letters they head.
     */
    private LetterAdapter adapter;
    private Handler mHandler = new Handler();
    private AlertDialog alertDialog;
    private PopupWindow optionsMenu;
    private View plusContainer;
    private PublishShowActivity.OnCorpusSelectedListener phizListener;
    private ViewPager vp_phiz;
    private EditText input;
    private LinearLayout layout_point;
    private ArrayList<ImageView> pointViews;
    /**
     * Index into faceAdapters of the emoji page now selected. It is the ViewPager position minus
     * 1, because page 0 of the pager is a blank spacer.
     */
    private int current = 0;
    private View phizContainer;
    private ArrayList<View> pageViews;
    /**
     * One list per emoji page, taken from FaceConversionUtil. faceAdapters holds one adapter per
     * entry, in the same order.
     */
    private List<List<Emoji>> emojis;
    private List<FaceAdapter> faceAdapters;
    /**
     * Shared by the shield and report calls. Only responses whose URL ordinal is the shield call's
     * are acted on; any other response is ignored.
     */
    private HttpResponseHandler apiHanlder = new HttpResponseHandler() {
        @Override
        public void onSuccess(int urlOrdinal, String result) {
            if (urlOrdinal == RenrirexApi.Url.shield.ordinal()) {
                // Checked in this order, so a result that contains both "1" and "3" shows the
                // success toast.
                if (result.contains("1"))
                    Toast.makeText(ChatActivity.this, "拉黑成功", Toast.LENGTH_SHORT).show();
                else if (result.contains("3"))
                    Toast.makeText(ChatActivity.this, "拉黑失败，你的黑名单列表已超过限制！", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ChatActivity.this, "拉黑失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        RenrirexContext.addActivity(this);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        // The "session" extra must hold a JSON Letter. Its uid, name and the rest define who this
        // chat is with.
        String s = getIntent().getStringExtra("session");
        Letter session = RenrirexContext.gson.fromJson(s, Letter.class);
        chatingTo = session.getUid();
        // A picture name passed in here makes the next text message go out as category 5, with
        // this picture attached.
        if (getIntent().hasExtra("showImgName")) {
            showImgName = getIntent().getStringExtra("showImgName");
        }

        title = (TextView) findViewById(R.id.title);
        title.setText(session.getName());
        optionMenu = (ImageView) findViewById(R.id.menu_options);
        optionMenu.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.chat_list);
        listView.setDividerHeight(0);
        input = (EditText) findViewById(R.id.chat_text);
        input.setOnClickListener(this);
        final TextView sendView = (TextView) findViewById(R.id.btn_send);
        sendView.setOnClickListener(this);
        final ImageView plusView = (ImageView) findViewById(R.id.btn_plus);
        plusView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        plusContainer = findViewById(R.id.plus_container);
        findViewById(R.id.btn_map).setOnClickListener(this);

        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the send button only while there is text, and the plus button only while
                // the box is empty, so the two never show together.
                if (TextUtils.isEmpty(input.getText())) {
                    sendView.setVisibility(View.GONE);
                    plusView.setVisibility(View.VISIBLE);
                } else {
                    plusView.setVisibility(View.GONE);
                    sendView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping any chat row closes the emoji and plus panels and the keyboard.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                hidePhizAndPlusContainer();
                hideSoftInput();
            }
        });
        listView.setOnScrollListener(this);
        // When the text box gains focus the keyboard is coming up, so both bottom panels are
        // hidden.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePhizAndPlusContainer();
                }
            }
        });

        // Caps the text box at 512 UTF-8 bytes; see inputFilter below.
        input.setFilters(new InputFilter[]{inputFilter});
        adapter = new LetterAdapter(this, session);
        // Asks for 21 rows, one more than a page of 20. When all 21 come back, the first row is
        // not shown; it only serves as the previous letter when deciding whether the first shown
        // letter needs a time tag.
        List<Letter> list = MessageDBHelper.getInstance().getLetters(RenrirexContext.getPersonInfo().getUserId(), chatingTo, 0, 21);
        if (list != null && !list.isEmpty()) {
            // If fewer than 21 rows come back, the loop starts at 0 and passes null as the
            // previous letter, so the oldest letter always gets a tag. Each tag is appended to the
            // items just before its letter.
            for (int i = (list.size() == 21 ? 1 : 0); i < list.size(); i++) {
                getTimeTag(i == 0 ? null : list.get(i - 1), list.get(i), adapter.getItems());
                adapter.getItems().add(list.get(i));
            }
        }
        listView.setAdapter(adapter);
        // Scrolls to the last row so the newest letter is in view on open.
        listView.setSelection(listView.getCount() - 1);

        // 注册广播接收器
        newLetterReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the letter as JSON in the "letter" extra.
                String letterJson = intent.getStringExtra("letter");
                Letter letter = RenrirexContext.gson.fromJson(letterJson, Letter.class);
                // A removal from a group (37) carries no letter.
                if (letter == null) {
                    return;
                }
                // Only handles letters for this session. Broadcasts flagged send="true" are
                // skipped, because say() already appended those letters locally.
                if (adapter.getSession().getUid() == letter.getUid() && !"true".equals(intent.getStringExtra("send"))) { // 当前私信正是打开的聊天窗口
                    if (letter.getCategory() == 53 || letter.getCategory() == 52 || letter
                            .getCategory() == 51 || letter.getCategory() == 50 || letter
                            .getCategory() == 49) // 这些类型的私信不在会话里展示
                        return;
                    List<Letter> data = adapter.getItems();
                    Letter lastLetter = data.size() == 0 ? null : data.get(data.size() - 1);
                    // Same rule as getTimeTag. A tag is added when the list is empty, or when the
                    // last item is not a tag and the new letter is more than 180000 ms (3 minutes)
                    // later. For example, 10:00:00 then 10:03:01 is a 181 s gap, so a tag is
                    // added.
                    if (lastLetter == null || lastLetter.getDirection() != 3 && letter
                            .getTime() - lastLetter.getTime() > 180000L) {
                        Letter o = new Letter();
                        o.setContent(String.valueOf(letter.getTime()));
                        o.setDirection(3);
                        data.add(o);
                    }
                    data.add(letter);
                    adapter.notifyDataSetChanged();
                    // The letter is shown now, so the conversation is marked read in the database
                    // and MessageActivity.updateSession is set to 0.
                    MessageDBHelper.getInstance().readLetter(RenrirexContext.getPersonInfo().getUserId(), letter.getUid());
                    MessageActivity.updateSession = 0;
                }
            }
        };
        newLetterFilter = new IntentFilter();
        newLetterFilter.addAction(getResources().getString(R.string.broadcast_letter_received));
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(newLetterReceiver, newLetterFilter);

        ImageView btnPic = (ImageView) findViewById(R.id.btn_pic);
        btnPic.setOnClickListener(this);
        showLayout = (RelativeLayout) findViewById(R.id.show_layout);
        showImg = (ImageView) findViewById(R.id.show_img);
        deleteShow = (ImageView) findViewById(R.id.show_delete);
        deleteShow.setOnClickListener(this);
        // Shows the picture preview only when a showImgName extra arrived.
        setShowLayout(showImgName != null);
        initPhiz();
        initPopuptWindow();
    }

    /**
     * Showing loads the picture named by showImgName into the preview. Hiding also clears
     * showImgName, so later sends fall back to plain text (category 1).
     */
    private void setShowLayout(boolean visible) {
        if (visible) {
            showLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadOriginalPicture(RenrirexApi.URL_PICTURE + showImgName, showImg, R.drawable.loading_img, null);
        } else {
            showLayout.setVisibility(View.GONE);
            showImgName = null;
        }
    }

    /**
     * Builds the shared AlertDialog used later by the long-click, confirm and report dialogs, and
     * the options dropdown whose four items route back to onClick.
     */
    protected void initPopuptWindow() {
        alertDialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_options, null, false);
        view.findViewById(R.id.op_personInfo).setOnClickListener(this);
        view.findViewById(R.id.op_clearSession).setOnClickListener(this);
        view.findViewById(R.id.op_shield).setOnClickListener(this);
        view.findViewById(R.id.op_report).setOnClickListener(this);
        // 150 dp wide and focusable. The focusable flag (the last argument) lets the popup take
        // touches and key events while it is open.
        optionsMenu = new PopupWindow(view, CommonUtils.dp2pixel(150), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A touch on the menu's own content dismisses it. Returning false leaves the event
        // unconsumed, so the touch is not swallowed here.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (optionsMenu != null && optionsMenu.isShowing())
                    optionsMenu.dismiss();
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate. chatingTo is then reset to 0, its value
        // whenever no chat is open.
        unregisterReceiver(newLetterReceiver);
        chatingTo = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from a picker closes both bottom panels first.
        hidePhizAndPlusContainer();
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            ArrayList<String> pics = data.getStringArrayListExtra("newPics");
            // The picker was started allowing one picture, so only the first path is sent, as
            // category 2. An empty list sends nothing.
            if (pics.size() > 0)
                say(2, pics.get(0));
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String poi = data.getStringExtra("poi");
            // Request code 2 is the map picker; its "poi" string is sent as category 3. Request
            // code 3 sends the "link" extra as category 4.
            say(3, poi);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            String link = data.getStringExtra("link");
            say(4, link);
        }
    }

    /**
     * Builds an outgoing letter (direction 1, status 1) addressed to the session user, then
     * appends it, after a time tag when one is due, to the adapter list. say itself makes no
     * database or network call.
     */
    private void say(int category, String content) {
        Letter letter = new Letter();
        letter.setId(IDGenerator.nextId());
        letter.setDirection(1);
        letter.setCategory(category);
        letter.setContent(content);
        letter.setTime(System.currentTimeMillis());
        // The sender's coordinates are attached as "lng,lat" only when the cached location is not
        // stale.
        if (!RenrirexContext.getLocation().isTimeworn()) {
            letter.setLngLat(RenrirexContext.getLocation().lng + "," + RenrirexContext.getLocation().lat);
        }
        letter.setStatus(1);
        // The extra is built from showImgName before setShowLayout(false) clears that name.
        // Reversing these two steps would put a null name into the extra.
        if (category == 5) {
            letter.setGroupExtra("{\"p\":\"" + showImgName + "\"}");
            setShowLayout(false);
        }
        letter.setAccount(adapter.getSession().getAccount());
        letter.setUid(adapter.getSession().getUid());
        letter.setName(adapter.getSession().getName());
        letter.setGender(adapter.getSession().getGender());
        letter.setPortrait(adapter.getSession().getPortrait());
        letter.setUnread(0);
        List<Letter> data = adapter.getItems();
        Letter lastLetter = data.size() == 0 ? null : data.get(data.size() - 1);
        // Same 3-minute time-tag rule as getTimeTag. The tag built here carries only the time,
        // with no coordinates.
        if (lastLetter == null || lastLetter.getDirection() != 3 && letter
                .getTime() - lastLetter.getTime() > 180000L) {
            Letter t = new Letter();
            t.setContent(String.valueOf(letter.getTime()));
            t.setDirection(3);
            data.add(t);
        }
        data.add(letter);
        adapter.notifyDataSetChanged();
        // After a local send, MessageActivity.updateSession is set to 0.
        MessageActivity.updateSession = 0;
    }

    private RelativeLayout showLayout = null;
    private ImageView showImg = null;
    private ImageView deleteShow = null;
    /**
     * Name of the picture attached to the next text message, or null when there is none.
     */
    private String showImgName = null;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_send:
                String content = input.getText().toString();
                // Empty text is ignored. The box is cleared before sending, which also swaps the
                // send button back to the plus button.
                if (content != null && !TextUtils.isEmpty(content)) {
                    input.setText("");
                    // Sends as category 5 only while a picture is named and its preview is
                    // visible; otherwise the text goes as category 1.
                    if (showImgName != null && showLayout.getVisibility() == View.VISIBLE)
                        say(5, content);
                    else
                        say(1, content);
                }
                break;
            case R.id.menu_options:
                optionsMenu.showAsDropDown(v);
                break;
            case R.id.show_delete:
                setShowLayout(false);
                break;
            case R.id.chat_text:
                hidePhizAndPlusContainer();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    }
                }, 300);
                break;
            case R.id.btn_phiz:
                hideSoftInput();
                // The keyboard is hidden first. The 300 ms delay makes the toggle run after that
                // request, and opening one panel closes the other.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (phizContainer.getVisibility() == View.VISIBLE) {
                            phizContainer.setVisibility(View.GONE);
                        } else {
                            plusContainer.setVisibility(View.GONE);
                            phizContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300);
                break;
            case R.id.btn_plus:
                hideSoftInput();
                // Same pattern as the emoji button, with the roles of the two panels swapped.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (plusContainer.getVisibility() == View.VISIBLE) {
                            plusContainer.setVisibility(View.GONE);
                        } else {
                            phizContainer.setVisibility(View.GONE);
                            plusContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300);
                break;
            case R.id.btn_pic:
                Intent intentPic = new Intent(this, PicsActivity.class);
                // The picker allows one picture and starts with no selection. Its result comes
                // back as request code 1.
                intentPic.putExtra("canCheckedCount", 1);
                intentPic.putStringArrayListExtra("oldPics", new ArrayList<String>());
                startActivityForResult(intentPic, 1);
                break;
            case R.id.btn_map:
                Intent intentLoc = new Intent(this, LocateActivity.class);
                startActivityForResult(intentLoc, 2);
                break;
            // The tag holds the Letter chosen in the long-click dialog, and it is matched against
            // the items by id.
            case R.id.delete:
                Letter letter = (Letter) v.getTag();
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    if (adapter.getItems().get(i).getId() == letter.getId()) {
                        // When the newest item is deleted, MessageActivity.updateSession is set to
                        // chatingTo.
                        if (i == adapter.getItems().size() - 1)
                            MessageActivity.updateSession = chatingTo;
                        MessageDBHelper.getInstance().deleteLetter(letter);
                        adapter.getItems().remove(i);
                        // Removes a time tag left with nothing to head. This is the item just
                        // before the removed one, when it is a tag and is now last or followed by
                        // another tag. For example, deleting A from [T, A, T, B] leaves [T, T, B],
                        // and the first T is dropped to give [T, B].
                        if (i > 0 && adapter.getItems().get(i - 1).getDirection() == 3 && (i == adapter
                                .getItems().size() || adapter.getItems().get(i).getDirection() == 3))
                            adapter.getItems().remove(i - 1);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                alertDialog.dismiss();
                break;
            case R.id.resend:
                Letter resend = (Letter) v.getTag();
                // Re-sends a letter whose status is 3; the long-click dialog only offers resend in
                // that case.
                adapter.sendLetter(resend);
                alertDialog.dismiss();
                break;
            case R.id.copy:
                Letter copy = (Letter) v.getTag();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only text letters (category 1) get this option; the plain content goes on the
                // clipboard.
                ClipData clip = ClipData.newPlainText("renrirex", copy.getContent());
                clipboard.setPrimaryClip(clip);
                alertDialog.dismiss();
                break;
            case R.id.confirm_cancel:
                alertDialog.dismiss();
                break;
            case R.id.op_personInfo:
                Intent intent = new Intent();
                // Your own uid opens the profile editor; anyone else's opens the read-only
                // profile.
                if (chatingTo == RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", chatingTo);
                    intent.setClass(this, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", chatingTo);
                    intent.setClass(this, PersonInfoActivity.class);
                }
                startActivity(intent);
                optionsMenu.dismiss();
                break;
            case R.id.op_clearSession:
                LinearLayout view = (LinearLayout) View.inflate(this, R.layout.dialog_confirm, null);
                ((TextView) view.findViewById(R.id.desc)).setText("清空后聊天记录不可恢复\n\n确定清空吗？");
                view.findViewById(R.id.confirm_ok).setOnClickListener(this);
                // The confirm button is tagged with the menu item's id, so the shared confirm_ok
                // case can tell a clear from a shield.
                view.findViewById(R.id.confirm_ok).setTag(id);
                view.findViewById(R.id.confirm_cancel).setOnClickListener(this);
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setContentView(view);
                optionsMenu.dismiss();
                break;
            case R.id.op_shield:
                LinearLayout shieldView = (LinearLayout) View.inflate(this, R.layout.dialog_confirm, null);
                ((TextView) shieldView.findViewById(R.id.desc)).setText("确定拉黑此用户吗？");
                // Same dialog layout as clear-session, tagged with the shield id instead.
                shieldView.findViewById(R.id.confirm_ok).setTag(id);
                shieldView.findViewById(R.id.confirm_ok).setOnClickListener(this);
                shieldView.findViewById(R.id.confirm_cancel).setOnClickListener(this);
                alertDialog.show();
                Window windowShield = alertDialog.getWindow();
                windowShield.setGravity(Gravity.CENTER);
                windowShield.setContentView(shieldView);
                optionsMenu.dismiss();
                break;
            case R.id.op_report:
                // A bottom-anchored dialog: tv2 to tv4 report at once, tv5 opens the full report
                // screen, and tv6 cancels.
                LinearLayout reportView = (LinearLayout) View.inflate(this, R.layout.dialog_report_question_answer_layout, null);
                reportView.findViewById(R.id.tv2).setOnClickListener(this);
                reportView.findViewById(R.id.tv3).setOnClickListener(this);
                reportView.findViewById(R.id.tv4).setOnClickListener(this);
                reportView.findViewById(R.id.tv5).setOnClickListener(this);
                reportView.findViewById(R.id.tv6).setOnClickListener(this);
                alertDialog.show();
                Window windowReport = alertDialog.getWindow();
                windowReport.setGravity(Gravity.BOTTOM);
                windowReport.setContentView(reportView);
                optionsMenu.dismiss();
                break;
            case R.id.confirm_ok:
                // Holds the id of the menu item that opened this confirm dialog.
                int sid = (Integer) v.getTag();
                if (sid == R.id.op_shield)
                    RenrirexApi.shield(chatingTo, apiHanlder);
                else if (sid == R.id.op_clearSession) {
                    // Deletes the whole conversation from the database, empties the list and sets
                    // updateSession to chatingTo.
                    MessageDBHelper.getInstance().deleteLetters(RenrirexContext.getPersonInfo().getUserId(), chatingTo);
                    adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                    MessageActivity.updateSession = chatingTo;
                }
                alertDialog.dismiss();
                break;
            case R.id.tv2:
                alertDialog.dismiss();
                // Each quick-report option passes its own fixed reason code (1, 7 or 5), with the
                // chat user as both target and target user.
                RenrirexApi.report(String.valueOf(chatingTo), chatingTo, 1, 1, null,
                        apiHanlder);
                // The toast appears right after the request is made, without waiting for a
                // response.
                Toast.makeText(ChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv3:
                alertDialog.dismiss();
                RenrirexApi.report(String.valueOf(chatingTo), chatingTo, 1, 7, null,
                        apiHanlder);
                Toast.makeText(ChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv4:
                alertDialog.dismiss();
                RenrirexApi.report(String.valueOf(chatingTo), chatingTo, 1, 5, null,
                        apiHanlder);
                Toast.makeText(ChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv5:
                // Passes the chat user as both target id and target user, with type 1, matching
                // the quick-report calls.
                Intent intent5 = new Intent(this, ReportActivity.class);
                intent5.putExtra("targetId", String.valueOf(chatingTo));
                intent5.putExtra("targetUserId", chatingTo);
                intent5.putExtra("type", 1);
                startActivity(intent5);
                alertDialog.dismiss();
                break;
            case R.id.tv6:
                alertDialog.dismiss();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only message bodies, tagged with their Letter, open the action dialog. Other long-clicks
        // return false and are not consumed.
        if (v.getId() == R.id.body) {
            Letter letter = (Letter) v.getTag();
            LinearLayout view = (LinearLayout) View.inflate(this, R.layout.dialog_chat_longclick, null);
            // Resend is offered only for status 3.
            if (letter.getStatus() == 3) {
                view.findViewById(R.id.resend).setVisibility(View.VISIBLE);
                view.findViewById(R.id.resend).setTag(letter);
                view.findViewById(R.id.resend).setOnClickListener(this);
            } else
                view.findViewById(R.id.resend).setVisibility(View.GONE);
            // Copy is offered only for text letters; delete is always offered.
            if (letter.getCategory() == 1) {
                view.findViewById(R.id.copy).setVisibility(View.VISIBLE);
                view.findViewById(R.id.copy).setTag(letter);
                view.findViewById(R.id.copy).setOnClickListener(this);
            } else
                view.findViewById(R.id.copy).setVisibility(View.GONE);
            view.findViewById(R.id.delete).setTag(letter);
            view.findViewById(R.id.delete).setOnClickListener(this);
            alertDialog.show();
            Window window = alertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(view);
            return true;
        }
        return false;
    }

    /**
     * Scroll position of the top row at the last check, or -1 while a page is loading. If no older
     * letters come back, it stays -1 and no further pages are loaded.
     */
    private int leatestTopItem = 0;
    /**
     * Next page to fetch. The first scroll load uses offset 20, which skips the 20 letters
     * onCreate showed; each later load moves 20 further.
     */
    private int page = 1;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Set to true on every scroll callback and never reset in this class.
        scrolled = true;
        if (leatestTopItem != -1) {
            // Loads only when the top row is 0, the list holds at least 20 items, and this is the
            // first check or the top row moved up since the last one.
            if ((leatestTopItem == 0 || firstVisibleItem < leatestTopItem) && totalItemCount >= 20
                    && firstVisibleItem == 0) {
                // Blocks re-entry while this page is merged in.
                leatestTopItem = -1;
                // Reads 21 rows from offset page*20 and then advances page. With page 1 that means
                // offset 20, then 40 on the next load.
                List<Letter> letters = MessageDBHelper.getInstance().getLetters(RenrirexContext.getPersonInfo().getUserId(), adapter.getSession().getUid(), (page++) * 20, 21);
                if (letters == null || letters.size() <= 0)
                    return;
                int k = 0;
                // Same extra-row rule as onCreate: the 21st row is only the previous letter for
                // the first one shown. Tags and letters are inserted from index 0 upward so the
                // older block lands above the current items in order.
                for (int i = (letters.size() == 21 ? 1 : 0); i < letters.size(); i++) {
                    Letter o = getTimeTag(i == 0 ? null : letters.get(i - 1), letters.get(i), null);
                    if (o != null) {
                        adapter.getItems().add(k++, o);
                    }
                    adapter.getItems().add(k++, letters.get(i));
                }
                // Records the top row's pixel offset before the list changes, so the view can be
                // put back in place after the insert.
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                adapter.notifyDataSetChanged();
                // Moves the selection down by the k rows added above, so the row the user was
                // looking at stays where it was on screen.
                listView.setSelectionFromTop(firstVisibleItem + k, top);
            }
            // Also releases the -1 lock once a page has been merged.
            leatestTopItem = firstVisibleItem;
        }
    }

    public static boolean scrolled = false;

    /**
     * Returns a time-tag Letter when thisLetter needs one, or null when not. When a list is given
     * the tag is also appended to it; onScroll passes null and places the tag itself.
     */
    private Letter getTimeTag(Letter lastLetter, Letter thisLetter, List<Letter> list) {
        // && binds tighter than ||: a null previous letter always yields a tag; otherwise both
        // must hold, a previous item that is not a tag and a gap over 180000 ms.
        if (lastLetter == null || lastLetter.getDirection() != 3 && thisLetter
                .getTime() - lastLetter.getTime() > 180000L) {
            Letter o = new Letter();
            o.setContent(String.valueOf(thisLetter.getTime()));
            o.setDirection(3);
            // The tag also copies the letter's coordinates.
            o.setLngLat(thisLetter.getLngLat());
            if (list != null)
                list.add(o);
            return o;
        }
        return null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private ListView listView;
    private IntentFilter newLetterFilter;
    private BroadcastReceiver newLetterReceiver;
    private ImageView back;
    private TextView title;
    private ImageView optionMenu;

    /**
     * 初始化表情面板内容
     */
    private void initPhiz() {
        // Builds the emoji pager. The pages are a blank spacer, one 7-column grid per emoji page,
        // and a closing blank spacer. Each grid's adapter goes in faceAdapters at index page-1,
        // which is why current is the pager position minus 1.
        phizContainer = findViewById(R.id.phiz_container);
        vp_phiz = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.phiz_pointer);
        findViewById(R.id.btn_phiz).setOnClickListener(this);
        pageViews = new ArrayList<View>();

        View nullView1 = new View(this);
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        faceAdapters = new ArrayList<FaceAdapter>();
        emojis = FaceConversionUtil.getInstace().pages;
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(this);
            FaceAdapter adapter = new FaceAdapter(this, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            // Each grid reports taps to this activity's onItemClick, which uses current to know
            // which page was tapped.
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(12);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // A trailing blank page; swiping onto it bounces back, see Init_Data.
        View nullView2 = new View(this);
        // 设置透明背景
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);

        Init_Point();
        Init_Data();
    }

    /**
     * 初始化底部引导图片列表
     */
    private void Init_Point() {
        // Adds one dot per pager page, spacers included. The dots are 8 px square with 10 px side
        // margins, set in pixels, not dp.
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            // Dots for the two spacer pages are hidden, so only emoji pages show a dot.
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            // Dot 1, the first emoji page, starts highlighted to match the pager's starting page.
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);
        }
    }

    /**
     * 填充数据
     */
    private void Init_Data() {
        // Starts on page 1, the first emoji grid, so current starts at 0.
        vp_phiz.setAdapter(new ViewPagerAdapter(pageViews));

        vp_phiz.setCurrentItem(1);
        current = 0;
        vp_phiz.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // For example, with 3 emoji pages the pager has 5 pages (0 to 4); selecting page 2
                // sets current to 1 and highlights dot 2.
                current = arg0 - 1;
                draw_Point(arg0);
                // Landing on a spacer (page 0 or the last page) moves the pager back to the
                // neighbouring emoji page and highlights that page's dot.
                if (arg0 == pointViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        vp_phiz.setCurrentItem(arg0 + 1);
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_phiz.setCurrentItem(arg0 - 1);
                        pointViews.get(arg0 - 1)
                                .setBackgroundResource(R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
    }

    /**
     * 绘制引导图片
     *
     */
    public void draw_Point(int index) {
        // Starts at 1 because dot 0 belongs to the hidden leading spacer. Exactly the dot at index
        // is highlighted.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is the position within the grid on page current, so current must match the page
        // being shown.
        Emoji emoji = (Emoji) faceAdapters.get(current).getItem(arg2);
        // The delete icon works backwards from the cursor.
        if (emoji.getId() == R.drawable.face_del_icon) {
            int selection = input.getSelectionStart();
            String text = input.getText().toString().substring(0, selection);
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                // An emoji is stored as a bracketed token. When the character before the cursor is
                // "]", everything from the last "[" up to the cursor is removed. For example,
                // "hi[smile]" with the cursor at 9 deletes indices 2 to 9, leaving "hi".
                if ("]".equals(text2)) {
                    int start = text.lastIndexOf("[");
                    int end = selection;
                    // 没有匹配的 "[" 时按普通字符删除
                    if (start >= 0) {
                        // Returns at once so the bracket token counts as one deletion.
                        input.getText().delete(start, end);
                        return;
                    }
                }
                // Otherwise a single character before the cursor is removed; at the start of the
                // box (selection 0) nothing is deleted.
                input.getText().delete(selection - 1, selection);
            }
        }
        // Items with an empty character insert nothing.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (phizListener != null)
                phizListener.onCorpusSelected(emoji);
            int selection = input.getSelectionStart();
            SpannableString spannableString = FaceConversionUtil.getInstace().addFace(this,
                    emoji.getId(), emoji.getCharacter());
            Editable edit = input.getEditableText();// 获取EditText的文字
            // Inserts the emoji span at the cursor. When the cursor is at the end of the text, or
            // the selection is outside the text, it is appended instead.
            if (selection >= 0 && selection < edit.length()) {
                edit.insert(selection, spannableString);
            } else {
                edit.append(spannableString);
            }
        }
    }

    /**
     * Both bottom panels are hidden together; many paths call this before showing something else
     * in that area.
     */
    public void hidePhizAndPlusContainer() {
        phizContainer.setVisibility(View.GONE);
        plusContainer.setVisibility(View.GONE);
    }

    public void hideSoftInput() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
        }
        // Hides the keyboard using the text box's window token.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity, rather than a child view, close both panels and the
        // keyboard.
        hidePhizAndPlusContainer();
        hideSoftInput();
        return super.onTouchEvent(event);
    }

    InputFilter inputFilter = new InputFilter() {
        // The limit is in UTF-8 bytes, not characters.
        int max = 512; // 字节，utf8中文占3个字节

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            // Rebuilds the text as it would be without the range about to be replaced, [dstart,
            // dend), to measure the bytes already used.
            for (int i = 0; i < dest.length(); i++) {
                if (i < dstart || i >= dend)
                    sb.append(dest.charAt(i));
            }
            byte[] bs = sb.toString().getBytes(Charset.forName("utf-8"));
            int diff = max - bs.length;
            // Returning "" rejects the whole insertion.
            if (diff < 1) // 当前没有空间输入了，内容不做修改
                return "";
            sb.setLength(0);
            // Encodes only the incoming part source[start, end) to compare it with the free space
            // in diff.
            for (int i = start; i < end; i++)
                sb.append(source.charAt(i));
            bs = sb.toString().getBytes(Charset.forName("utf-8"));
            // An emoji span that does not fit is rejected whole rather than cut.
            if (bs.length > diff) { // 输入的字长度超过剩余空间
                // 看看是不是表情
                if (source instanceof SpannableString)
                    return "";
                // Cuts at byte diff, stepping back while bs[diff] is a UTF-8 continuation byte
                // (top two bits 10), so no character is split. For example, with diff 4 and "ab"
                // followed by a 3-byte character, bs[4] and bs[3] are continuation bytes, diff
                // ends at 2, and only "ab" is kept.
                while (diff > 0 && ((bs[diff] & 0xff) >>> 6) == 2) {
                    diff--;
                }
                // If the first character alone does not fit, diff reaches 0 and an empty string is
                // returned.
                return new String(bs, 0, diff);
            }
            // Per the InputFilter contract, null accepts the source unchanged.
            return null;
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen starts with both bottom panels closed.
        hidePhizAndPlusContainer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page start and resume, paired with the page end and pause in onPause under the
        // same class name.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

}
