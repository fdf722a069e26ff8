/*
 * Runs the chat screen for one group. It reads the session passed as JSON in the "session" extra,
 * sets the static chatingTo to the group id, and loads the newest stored letters from
 * MessageDBHelper. Older letters are added from the database when the list is scrolled to the top.
 * Letters arrive through a broadcast receiver and are sent through say(); both add time-tag
 * letters (direction 3) before any letter that comes more than 180000 ms (3 minutes) after the one
 * before it. One shared AlertDialog is reused for every confirmation, long-click and removal
 * dialog. An emoji pager with blank edge pages and a plus panel share the space under the input
 * box and are never shown together.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.event.EventMembers;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.GroupLetterAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.IDGenerator;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.Emoji;
import com.renrirex.ruanruo.utils.face.FaceAdapter;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.utils.face.ViewPagerAdapter;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.RoundedImageView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own buttons, list scrolling, emoji grid taps and message long
 * clicks, so onClick and onLongClick tell their sources apart by view id.
 */
public class GroupChatActivity extends Activity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener {

    public static final String TAG = GroupChatActivity.class.getSimpleName();

    /**
     * Static so it can be read without an instance. It holds the open group's id from onCreate
     * until onDestroy sets it back to 0.
     */
    public static long chatingTo = 0L;
    public static boolean scrolled = false;

    private Handler mHandler = new Handler();

    private TextView title;
    private ListView listView;

    private GroupLetterAdapter adapter;
    private EditText input;
    private ImageView back;
    private BroadcastReceiver newLetterReceiver;
    private IntentFilter newLetterFilter;
    private ImageView optionMenu;
    private PopupWindow optionsMenu;

    /**
     * Shared by hintDelete, the long-click menu and every confirm and report dialog. Each of these
     * swaps its own content view in, so only one of them can be showing at a time.
     */
    private AlertDialog alertDialog;

    private ViewPager vp_phiz;
    private LinearLayout layout_point;
    private ArrayList<ImageView> pointViews;
    private List<List<Emoji>> emojis;
    private List<FaceAdapter> faceAdapters;
    /**
     * Holds a blank view at index 0 and at the last index, with one emoji GridView between them
     * for each emoji page.
     */
    private ArrayList<View> pageViews;
    private View phizContainer;
    private View plusContainer;

    private PublishShowActivity.OnCorpusSelectedListener phizListener;

    /**
     * Index into faceAdapters of the emoji page on screen. It is the pager position minus 1
     * because of the blank first page.
     */
    private int current = 0;

    /**
     * Handles the reply to RenrirexApi.shield, which is the only URL it checks. "1" is tested
     * before "3", so a result containing both counts as success.
     */
    private HttpResponseHandler apiHanlder = new HttpResponseHandler() {
        @Override
        public void onSuccess(int urlOrdinal, String result) {

            if (urlOrdinal == RenrirexApi.Url.shield.ordinal()) {

                if (result.contains("1")) {
                    Toast.makeText(GroupChatActivity.this, "拉黑成功", Toast.LENGTH_SHORT).show();
                } else if (result.contains("3")) {
                    Toast.makeText(GroupChatActivity.this, "拉黑失败，你的黑名单列表已超过限制！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(GroupChatActivity.this, "拉黑失败，请重试！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Caps the input box at 512 bytes of UTF-8 rather than 512 characters, so a Chinese character
     * (3 bytes) uses up more of the limit than an ASCII one. Returning null keeps the edit as
     * typed, returning "" drops it, and any other return value replaces the inserted text.
     */
    InputFilter inputFilter = new InputFilter() {
        int max = 512;

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, Spanned dest, final int dstart, final int dend) {
            final StringBuilder ret = new StringBuilder();

            // Rebuilds the text as it will be once the edit is applied: characters of dest in the
            // range being replaced (dstart to dend) are left out.
            for (int i = 0; i < dest.length(); i++) {
                if (i < dstart || i >= dend) {
                    ret.append(dest.charAt(i));
                }
            }

            int len = ret.toString().getBytes(Charset.forName("utf-8")).length;

            int rem = max - len;
            // If the remaining text already fills 512 bytes, nothing more can be inserted.
            if (rem < 1) {
                return "";
            }

            // The builder is reused to collect only the characters being inserted.
            ret.setLength(0);
            for (int i = start; i < end; i++) {
                ret.append(source.charAt(i));
            }

            byte[] bs = ret.toString().getBytes(Charset.forName("utf-8"));
            // When the insertion is too long, only its first rem bytes are kept. For example, with
            // 510 bytes already used, inserting two Chinese characters (6 bytes) leaves rem 2;
            // bs[2] and bs[1] are continuation bytes (10xxxxxx), so rem steps back to 0 and
            // nothing is inserted.
            if (bs.length > rem) {
                // A SpannableString comes from the emoji picker as one face span; it is rejected
                // whole rather than cut inside its code.
                if (source instanceof SpannableString) {
                    return "";
                }

                // step back so the cut does not split a UTF-8 sequence
                while (rem > 0 && ((bs[rem] & 0xff) >>> 6) == 0x02) {
                    rem--;
                }

                return new String(bs, 0, rem);
            }

            return null;
        }
    };
    /**
     * Group details parsed from the session in onCreate and serialized into every letter built by
     * say().
     */
    private PushMessage.GroupExtra g = null;
    private RoundedImageView eventIcon = null;
    private TextView eventTopic = null;

    /* False while the activity is being restored; the next result is then skipped. */
    private boolean isRestore = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        /* The request is from the restored activity. */
        isRestore = false;
        // Android calls this after onStart and before the pending onActivityResult when the
        // activity is recreated, so the flag is already false when that result arrives.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupchat);

        RenrirexContext.addActivity(this);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        // The session JSON must hold a group extra; onCreate reads g.gid and g.gt from it right
        // away.
        String sessionJson = getIntent().getStringExtra("session");
        final Letter session = RenrirexContext.gson.fromJson(sessionJson, Letter.class);
        g = RenrirexContext.gson.fromJson(session.getGroupExtra(), PushMessage.GroupExtra.class);
        chatingTo = g.gid;


        title = (TextView) findViewById(R.id.title);
        // A title longer than 12 characters is cut to its first 12 plus "...". A 15-character name
        // therefore shows 12 characters and the dots.
        if (g.gt.length() > 12) {
            title.setText(g.gt.substring(0, 12) + "...");
        } else {
            title.setText(g.gt);
        }

        optionMenu = (ImageView) findViewById(R.id.menu_options);
        optionMenu.setOnClickListener(this);

        findViewById(R.id.event_layout).setOnClickListener(this);
        eventIcon = (RoundedImageView) findViewById(R.id.event_icon);
        ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + g.gp, eventIcon,
                R.drawable.ic_logo);
        eventTopic = (TextView) findViewById(R.id.event_topic);
        eventTopic.setText(g.gt);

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

        //设置EditText改变监听
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button and the plus button share one spot: plus shows while the box is
                // empty, send shows once it has text.
                if (TextUtils.isEmpty(input.getText())) {
                    sendView.setVisibility(View.GONE);
                    plusView.setVisibility(View.VISIBLE);
                } else {
                    plusView.setVisibility(View.GONE);
                    sendView.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a message closes the emoji and plus panels and the keyboard.
                hidePhizAndPlusContainer();
                hideSoftInput();
            }
        });

        listView.setOnScrollListener(this);

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard and the panels are not shown at once, so the panels close when the
                // box gets focus.
                if (hasFocus)
                    hidePhizAndPlusContainer();
            }
        });

        input.setFilters(new InputFilter[]{inputFilter});
        adapter = new GroupLetterAdapter(this, session);

        // Asks for 21 rows, one more than the 20 shown, so that the first letter shown can still
        // be compared with the one before it for a time tag.
        List<Letter> list = MessageDBHelper.getInstance().getGroupLetters(RenrirexContext.getPersonInfo().getUserId(), chatingTo, 0, 21);
        int j;
        if (null != list && !list.isEmpty()) {
            // With a full 21 rows, row 0 is used only as the "previous" letter and is not
            // displayed. With fewer rows, display starts at row 0, and a null previous always puts
            // a time tag first.
            if (list.size() == 21) {
                j = 1;
            } else {
                j = 0;
            }
            // getTimeTag adds any tag to the adapter list before the letter, so tags and letters
            // stay in time order.
            for (int i = j; i < list.size(); i++) {
                getTimeTag((i == 0) ? null : list.get(i - 1), list.get(i), adapter.getItems());
                adapter.getItems().add(list.get(i));
            }

        }

        // The header view takes list position 0, which is why onScroll checks for firstVisibleItem
        // == 0 and adds the inserted count back when it restores the selection.
        View inflate = View.inflate(this, R.layout.item_transparent, null);
        listView.addHeaderView(inflate);
        listView.setAdapter(adapter);
        // Starts scrolled to the newest letter.
        listView.setSelection(listView.getCount() - 1);

        // One broadcast action carries two kinds of event: a group removal, shown by the
        // "groupdelete" extra, and a new letter in the "letter" extra as JSON.
        newLetterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String groupdelete = intent.getStringExtra("groupdelete");
                Log.e("活动id", g.gid + "+++" + groupdelete);
                // groupdelete arrives as a string, so the group id is compared through string
                // concatenation.
                if (groupdelete != null && groupdelete.equals(g.gid + "")) {
                    hintDelete();
                    return;
                }
                // Another group's removal carries no letter.
                if (groupdelete != null) {
                    return;
                }
                String letterJson = intent.getStringExtra("letter");
                Letter letter = RenrirexContext.gson.fromJson(letterJson, Letter.class);
                // For a group session the session uid holds the group id, so letters from other
                // groups are ignored here.
                if (adapter.getSession().getUid() == letter.getGroupid()) {
                    // Broadcasts marked send="true" are not added to the list here.
                    if ("true".equals(intent.getStringExtra("send"))) {
                        return;
                    }
                    List<Letter> data = adapter.getItems();
                    Letter lastLetter = (data.size() == 0) ? null : data.get(data.size() - 1);
                    // Same gap rule as getTimeTag. For example, last letter at 1000000 and new
                    // letter at 1200000 gives a gap of 200000, which is above 180000, so a tag is
                    // added. A last item that is already a tag never gets a second one.
                    if (lastLetter == null || (lastLetter.getDirection() != 3) && (letter.getTime() - lastLetter.getTime() > 180000L)) {
                        Letter letter1 = new Letter();
                        letter1.setContent(String.valueOf(letter.getTime()));
                        letter1.setDirection(3);
                        data.add(letter1);

                    }
                    data.add(letter);
                    adapter.notifyDataSetChanged();
                    // Marks the group's stored letters as read, since the screen now shows them.
                    MessageDBHelper.getInstance().readLetter(RenrirexContext.getPersonInfo().getUserId(), letter.getGroupid());
                    MessageActivity.updateSession = 0L;
                }
            }
        };

        newLetterFilter = new IntentFilter();
        newLetterFilter.addAction(getResources().getString(R.string.broadcast_letter_received));
        // Unregistered in onDestroy. Until then, group removals and new letters arrive on the main
        // thread.
        registerReceiver(newLetterReceiver, newLetterFilter);

        ImageView btnPic = (ImageView) findViewById(R.id.btn_pic);
        btnPic.setOnClickListener(this);

        // Both calls come after the receiver is registered. initPopuptWindow creates alertDialog,
        // which hintDelete and the click handlers need before any of them runs.
        initPhiz();
        initPopuptWindow();


    }

    /**
     * Shows a one-button dialog that closes the screen once it is confirmed.
     */
    private void hintDelete() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        TextView des = (TextView) view.findViewById(R.id.desc);
        des.setText("您被群主移除了群！");
        view.findViewById(R.id.confirm_cancel).setVisibility(View.GONE);
        view.findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // show() comes before setContentView because AlertDialog builds its own layout the first
        // time it is shown, which would replace a view set earlier.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setContentView(view);
    }

    /**
     * Creates the shared alertDialog and an options popup whose items route to onClick. A touch on
     * the popup layout closes it without consuming the event.
     */
    protected void initPopuptWindow() {

        alertDialog = new AlertDialog.Builder(this).create();

        View layout = getLayoutInflater().inflate(R.layout.dialog_chat_options, null, false);
        layout.findViewById(R.id.op_personInfo).setOnClickListener(this);
        layout.findViewById(R.id.op_clearSession).setOnClickListener(this);
        layout.findViewById(R.id.op_shield).setOnClickListener(this);
        layout.findViewById(R.id.op_report).setOnClickListener(this);
        // The popup is 150 dp wide and focusable, so it takes input while it is open.
        optionsMenu = new PopupWindow(layout, CommonUtils.dp2pixel(150), WindowManager.LayoutParams.WRAP_CONTENT, true);

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (optionsMenu != null && optionsMenu.isShowing()) {
                    optionsMenu.dismiss();
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is removed here. chatingTo goes back to 0 so it no
        // longer names this group.
        unregisterReceiver(newLetterReceiver);
        chatingTo = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        /* In case the soft input or phiz container displays again. */
        hidePhizAndPlusContainer();

        // While isRestore is false, the first result is dropped and the flag goes back to true, so
        // later results are handled. onResume also sets it back.
        if ( !isRestore ) {
            /* Restore the request first. */
            isRestore = true;
            return;
        }

        if (resultCode != RESULT_OK)
            return;

        // Request codes match the launches in onClick: 1 is the picture picker (category 51), 2 is
        // the location picker (category 52), 3 is a link (category 53) and 4 is the member or
        // event-detail screen.
        switch (requestCode) {
            case 1:
                ArrayList<String> pics = intent.getStringArrayListExtra("newPics");
                // The picker is opened with canCheckedCount 1, so only the first returned path is
                // sent.
                if (pics.size() > 0) {
                    say(51, pics.get(0));
                }
                break;
            case 2:
                String poi = intent.getStringExtra("poi");
                say(52, poi);
                break;
            case 3:
                String link = intent.getStringExtra("link");
                say(53, link);
                break;
            // A successful result from the member list or the event detail screen closes the chat
            // as well.
            case 4:
                finish();
                break;
        }
    }

    /**
     * Builds a letter with direction 1 and status 1 in this group from the given category and
     * content (50 text, 51 picture, 52 location, 53 link). It appends the letter to the adapter
     * list, with a time tag first if one is due. Sender fields are copied from the adapter's
     * session letter.
     */
    private void say(int category, String content) {
        Letter letter = new Letter();
        letter.setId(IDGenerator.nextId());
        letter.setDirection(1);
        letter.setCategory(category);
        letter.setContent(content);
        letter.setTime(System.currentTimeMillis());

        // Coordinates are attached as "lng,lat" only while the cached location is not timeworn;
        // otherwise the field is left unset.
        if (!RenrirexContext.getLocation().isTimeworn()) {
            letter.setLngLat(RenrirexContext.getLocation().lng + "," + RenrirexContext.getLocation().lat);
        }

        letter.setStatus(1);
        letter.setGroupExtra(RenrirexContext.gson.toJson(g));
        letter.setGroupid(chatingTo);
        letter.setAccount(adapter.getSession().getAccount());
        letter.setUid(adapter.getSession().getUid());
        letter.setName(adapter.getSession().getName());
        letter.setGender(adapter.getSession().getGender());
        letter.setPortrait(adapter.getSession().getPortrait());
        letter.setUnread(0);
        List<Letter> data = adapter.getItems();
        Letter lastLetter = (data.size() == 0) ? null : data.get(data.size() - 1);
        // Same tag rule as the receiver and getTimeTag: a tag goes in if the list is empty, or if
        // the last item is not a tag and the gap is more than 180000 ms.
        if (lastLetter == null || (lastLetter.getDirection() != 3) && (letter.getTime() - lastLetter.getTime() > 180000L)) {
            Letter letter1 = new Letter();
            letter1.setContent(String.valueOf(letter.getTime()));
            letter1.setDirection(3);
            data.add(letter1);

        }
        data.add(letter);
        adapter.notifyDataSetChanged();
        MessageActivity.updateSession = 0L;
    }

    /**
     * Tracks the first visible position from the previous onScroll call. -1 stops all further
     * history loading once a query returns nothing.
     */
    private int leatestTopItem = 0;
    /**
     * Page n reads from offset n*20. It starts at 1 because onCreate already showed the newest 20.
     */
    private int page = 1;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrolled = true;
        List<Letter> letters;
        // Stays -1 for good after an empty page, because the early return below skips the reset at
        // the end.
        if (leatestTopItem == -1)
            return;

        // Loads only on the first check or when the list has moved upward since the last call.
        if (leatestTopItem == 0 || firstVisibleItem < leatestTopItem) {
            // totalItemCount >= 20 keeps a short history, already fully loaded by onCreate, from
            // querying again. Position 0 is the header view.
            if (totalItemCount >= 20 && firstVisibleItem == 0) { // 向上滚动到顶部
                leatestTopItem = -1;
                // page++ moves the next load 20 rows further back. Like onCreate, it asks for 21
                // so the extra row can serve as the previous letter.
                letters = MessageDBHelper.getInstance().getGroupLetters(RenrirexContext.getPersonInfo().getUserId(), adapter.getSession().getGroupid(), page++ * 20, 21);
                if (letters == null || letters.size() <= 0) {
                    return;
                }
                int j, n = 0;
                if (letters.size() == 21) {
                    j = 1;
                } else {
                    j = 0;
                }
                // Items are inserted at index n at the head of the list, not appended. n ends as
                // the number of rows added, tags included.
                for (int i = j; i < letters.size(); i++) {
                    Letter t = getTimeTag((i == 0) ? null : letters.get(i - 1), letters.get(i), null);
                    if (t != null) {
                        adapter.getItems().add(n++, t);
                    }
                    adapter.getItems().add(n++, letters.get(i));
                }
                // The top child's pixel offset is read before the refresh so the position can be
                // restored afterwards.
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : (v.getTop());
                adapter.notifyDataSetChanged();
                // Moves the selection down by n so the same message stays in place. For example,
                // 20 letters plus 2 tags gives n = 22, and the row that was at position 0 is now
                // at 22 with the same top offset.
                listView.setSelectionFromTop(firstVisibleItem + n, top);
            }
        }
        leatestTopItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll starts by closing the soft keyboard.
        hideSoftInput();
    }

    /**
     * Builds the emoji pager: one 7-column GridView for each page of FaceConversionUtil emojis,
     * wrapped in blank pages. The views must exist before Init_Point counts them and Init_Data
     * hands them to the pager.
     */
    private void initPhiz() {
        phizContainer = findViewById(R.id.phiz_container);
        vp_phiz = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.phiz_pointer);

        findViewById(R.id.btn_phiz).setOnClickListener(this);

        // Index 0 is a blank page. onPageSelected bounces off it, so the user never rests on it.
        pageViews = new ArrayList<View>();
        View nullView1 = new View(this);
        // 设置透明背景
        nullView1.setBackgroundColor(0x00000000);
        pageViews.add(nullView1);

        faceAdapters = new ArrayList<FaceAdapter>();
        emojis = FaceConversionUtil.getInstace().pages;

        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(this);
            FaceAdapter adapter = new FaceAdapter(this, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns per emoji page; the grid's taps go to this activity's onItemClick.
            view.setNumColumns(7);
            view.setBackgroundColor(0x00000000);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(12);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setSelector(new ColorDrawable(0x00000000));

            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // A blank page after the last emoji page, used like the one at index 0.
        View nullView2 = new View(this);
        // 设置透明背景
        nullView2.setBackgroundColor(0x00000000);
        pageViews.add(nullView2);

        Init_Point();
        Init_Data();
    }

    /**
     * Adds one 8x8 dot to layout_point for each page view. The dots for the two blank edge pages
     * are hidden, and dot 1 starts highlighted to match the pager's first position.
     */
    private void Init_Point() {

        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);

        }
    }

    /**
     * Starts the pager on position 1, the first real page, with current 0 to match. The listener
     * keeps current, the dots and the bounce off the blank edge pages in step.
     */
    private void Init_Data() {
        vp_phiz.setAdapter(new ViewPagerAdapter(pageViews));

        vp_phiz.setCurrentItem(1);
        current = 0;
        vp_phiz.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // For example, with 3 emoji pages the positions run 0 to 4. Position 2 gives
                // current 1, which picks faceAdapters.get(1).
                current = arg0 - 1;
                draw_Point(arg0);
                // Landing on a blank edge moves the pager back to its neighbor: from 0 to 1, or
                // from the last position to the one before it. That move fires this listener again
                // and sets current correctly.
                if (arg0 == pointViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        vp_phiz.setCurrentItem(arg0 + 1);
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_phiz.setCurrentItem(arg0 - 1);
                        pointViews.get(arg0 - 1).setBackgroundResource(
                                R.drawable.d2);
                    }
                }
            }

        });
    }

    /**
     * 绘制游标背景
     */
    public void draw_Point(int index) {
        // Starts at 1 because dot 0 belongs to the hidden blank page.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Every emoji grid shares this listener, so current decides which page's adapter the
        // tapped position belongs to.
        Emoji emoji = (Emoji) faceAdapters.get(current).getItem(position);
        // The delete key works on the text before the cursor. A face code ending in "]" is deleted
        // whole back to its "["; any other character is deleted one at a time.
        if (emoji.getId() == R.drawable.face_del_icon) {
            int selection = input.getSelectionStart();
            String text = input.getText().toString().substring(0, selection);
            if (selection > 0) {
                String text2 = text.substring(selection - 1);
                // For example, with "hi[abc]" and the cursor at 7, lastIndexOf("[") is 2, so
                // characters 2 to 7 are removed together.
                if ("]".equals(text2)) {
                    int start = text.lastIndexOf("[");
                    int end = selection;
                    if (start >= 0) {
                        input.getText().delete(start, end);
                        return;
                    }
                }
                // Also reached when "]" has no "[" before it; then only the "]" is removed.
                input.getText().delete(selection - 1, selection);
            }
        }
        // An emoji with a character string is shown as a face span. It goes in at the cursor, or
        // at the end when the cursor is at the end or there is no cursor.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (phizListener != null) {
                phizListener.onCorpusSelected(emoji);
            }
            int selection = input.getSelectionStart();
            SpannableString spannableString = FaceConversionUtil.getInstace()
                    .addFace(this, emoji.getId(), emoji.getCharacter());
            Editable edit = input.getEditableText();// 获取编辑框内容
            if (selection >= 0 && selection < edit.length()) {
                edit.insert(selection, spannableString);
            } else {
                edit.append(spannableString);
            }
        }
    }

    /**
     * Hides both bottom panels. It does not touch the keyboard.
     */
    public void hidePhizAndPlusContainer() {
        phizContainer.setVisibility(View.GONE);
        plusContainer.setVisibility(View.GONE);
    }

    /**
     * Closes the keyboard tied to the input box's window.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.isActive();
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view uses close the panels and the keyboard.
        hidePhizAndPlusContainer();
        hideSoftInput();
        return super.onTouchEvent(event);
    }

    /**
     * Routes every click set up by this activity, including buttons inside the shared dialog's
     * content views. The ids tell the sources apart.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                hideSoftInput();
                finish();
                break;

            case R.id.btn_send:
                String content = input.getText().toString();
                // Empty text is ignored. The box is cleared before say() so the letter keeps the
                // text, and the list scrolls to the new last row.
                if (content != null && !TextUtils.isEmpty(content)) {
                    input.setText("");
                    say(50, content);
                    listView.setSelection(adapter.getCount() - 1);
                }
                break;

            // The options button opens the group member list with request code 4, so a successful
            // result there closes this chat too.
            case R.id.menu_options:
                Intent mIntent = new Intent();
                mIntent.setClass(this, EventMembers.class);
                mIntent.putExtra("activityId", chatingTo);
                mIntent.putExtra("isGroupChat", true);
                mIntent.putExtra("isJoin", true);
                startActivityForResult(mIntent, 4);
                break;

            case R.id.chat_text:
                hidePhizAndPlusContainer();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 300);
                break;

            // The keyboard is hidden first. The 300 ms delay lets it close before the emoji panel
            // is toggled, and the plus panel is hidden whenever the emoji panel opens.
            case R.id.btn_phiz:
                hideSoftInput();
                mHandler.postDelayed(new Runnable() {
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

            // Mirrors the emoji button: the keyboard is hidden, then after 300 ms the plus panel
            // is toggled and the emoji panel is hidden.
            case R.id.btn_plus:
                hideSoftInput();
                mHandler.postDelayed(new Runnable() {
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

            // The picker gets an empty "oldPics" list and a limit of one picture. Its result comes
            // back as request code 1.
            case R.id.btn_pic:
                Intent intent = new Intent(this, PicsActivity.class);
                intent.putExtra("canCheckedCount", 1);
                intent.putStringArrayListExtra("oldPics", new ArrayList<String>());
                startActivityForResult(intent, 1);
                break;

            case R.id.btn_map:
                Intent intent2 = new Intent(this, LocateActivity.class);
                startActivityForResult(intent2, 2);
                break;


            // For a group session the session uid is the group id, so it is passed as activityId.
            case R.id.event_layout:
                // 活动详情页
                Intent eventDetailIntent = new Intent();
                eventDetailIntent.putExtra("activityId", adapter.getSession().getUid());
                eventDetailIntent.putExtra("isGroupChat", true);
                eventDetailIntent.setClass(this, EventDetailActivity.class);
                startActivityForResult(eventDetailIntent, 4);
                break;

            // The delete button's tag is the letter to remove. The match is by letter id, not by
            // list position.
            case R.id.delete:
                Letter letter = (Letter) v.getTag();
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    if (adapter.getItems().get(i).getId() == letter.getId()) {
                        // If the last item is removed, the session summary elsewhere must change,
                        // so updateSession is set to this group.
                        if (i == adapter.getItems().size() - 1) {  // 需要更新会话列表
                            // 更新会话列表
                            MessageActivity.updateSession = chatingTo;
                        }
                        MessageDBHelper.getInstance().deleteGroupLetter(letter);
                        adapter.getItems().remove(i);
                        // After removal, the tag before the deleted letter is removed too when
                        // nothing follows it or another tag follows it. Example: for [tag, A, tag,
                        // B], deleting B leaves [tag, A, tag]; index 2 is then a tag at the end,
                        // so it is removed.
                        if (adapter.getItems().get(i - 1).getDirection() == 3 && (i == adapter.getItems().size() || adapter.getItems().get(i).getDirection() == 3)) { // 删除前面的时间标签
                            adapter.getItems().remove(i - 1);
                        }
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                alertDialog.dismiss();
                break;

            // Shown only for letters with status 3; the adapter sends the letter again.
            case R.id.resend:
                letter = (Letter) v.getTag();
                adapter.sendLetter(letter);
                alertDialog.dismiss();
                break;

            // Offered only for category 50 letters; it copies the raw content, face codes
            // included.
            case R.id.copy:
                letter = (Letter) v.getTag();
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("renrirex", letter.getContent());
                clipboard.setPrimaryClip(clip);
                alertDialog.dismiss();
                break;


            // Both branches pass chatingTo as the user id. The branches differ only in the screen
            // they open.
            case R.id.op_personInfo:
                Intent userIntent = new Intent();
                // 判断是否是本人
                if (chatingTo == (RenrirexContext.getPersonInfo().getUserId())) {
                    userIntent.putExtra("userid", chatingTo);
                    userIntent.setClass(this, ModifyInfoActivity.class);
                } else {
                    userIntent.putExtra("userid", chatingTo);
                    userIntent.setClass(this, PersonInfoActivity.class);
                }
                startActivity(userIntent);
                optionsMenu.dismiss();
                break;

            // Asks for confirmation in the shared dialog. The confirm button's tag holds this
            // option's id so confirm_ok knows which action to run.
            case R.id.op_clearSession:
                LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.dialog_confirm, null);
                TextView des = (TextView) layout.findViewById(R.id.desc);
                des.setText("清空后聊天记录不可恢复\n\n确定清空吗？");
                layout.findViewById(R.id.confirm_ok).setOnClickListener(this);
                layout.findViewById(R.id.confirm_ok).setTag(id);
                layout.findViewById(R.id.confirm_cancel).setOnClickListener(this);
                // As in hintDelete, the dialog is shown before its window content is replaced.
                alertDialog.show();
                Window window_clear = alertDialog.getWindow();
                window_clear.setGravity(Gravity.CENTER);
                window_clear.setContentView(layout);
                optionsMenu.dismiss();
                break;

            // Same confirm pattern as clearing. confirm_ok then calls shield, and apiHanlder shows
            // the result.
            case R.id.op_shield:
                LinearLayout layout2 = (LinearLayout) View.inflate(this, R.layout.dialog_confirm, null);
                TextView des2 = (TextView) layout2.findViewById(R.id.desc);
                des2.setText("确定拉黑此用户吗？");
                layout2.findViewById(R.id.confirm_ok).setTag(id);
                layout2.findViewById(R.id.confirm_ok).setOnClickListener(this);
                layout2.findViewById(R.id.confirm_cancel).setOnClickListener(this);
                alertDialog.show();
                Window window_shield = alertDialog.getWindow();
                window_shield.setGravity(Gravity.CENTER);
                window_shield.setContentView(layout2);
                optionsMenu.dismiss();
                break;

            // Shows the report choices at the bottom of the screen. Each choice is handled below
            // under its own id.
            case R.id.op_report:
                LinearLayout layout3 = (LinearLayout) View.inflate(this, R.layout.dialog_report_question_answer_layout, null);
                layout3.findViewById(R.id.tv2).setOnClickListener(this);
                layout3.findViewById(R.id.tv3).setOnClickListener(this);
                layout3.findViewById(R.id.tv4).setOnClickListener(this);
                layout3.findViewById(R.id.tv5).setOnClickListener(this);
                layout3.findViewById(R.id.tv6).setOnClickListener(this);
                alertDialog.show();
                Window window_report = alertDialog.getWindow();
                window_report.setGravity(Gravity.BOTTOM);
                window_report.setContentView(layout3);
                optionsMenu.dismiss();
                break;

            case R.id.confirm_cancel:
                alertDialog.dismiss();
                break;
            case R.id.confirm_ok:
                // The tag is the boxed id of the option that opened the dialog. Confirm buttons
                // that come from other dialogs are given no tag.
                int sid = (Integer) v.getTag();
                if (sid == R.id.op_shield) {
                    // Runs in the background; the toast comes later from apiHanlder.
                    RenrirexApi.shield(chatingTo, apiHanlder);
                } else if (sid == R.id.op_clearSession) {
                    // Clears the stored letters first, then the adapter list, and sets
                    // updateSession so the session list can change.
                    MessageDBHelper.getInstance().deleteGroupLetters(RenrirexContext.getPersonInfo().getUserId(), chatingTo);
                    adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                    MessageActivity.updateSession = chatingTo;
                }
                alertDialog.dismiss();
                break;

            // tv2, tv3 and tv4 send the same report and differ only in the fourth argument (1, 7
            // or 5). The success toast appears right away and does not wait for the reply.
            case R.id.tv2:
                alertDialog.dismiss();
                RenrirexApi.report(String.valueOf(chatingTo), chatingTo, 1, 1, null, apiHanlder);
                Toast.makeText(GroupChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                break;

            case R.id.tv3:
                alertDialog.dismiss();
                RenrirexApi.report(String.valueOf(chatingTo), chatingTo, 1, 7, null, apiHanlder);
                Toast.makeText(GroupChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                break;

            case R.id.tv4:
                alertDialog.dismiss();
                RenrirexApi.report(String.valueOf(chatingTo), chatingTo, 1, 5, null, apiHanlder);
                Toast.makeText(GroupChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                break;

            // Opens the full report screen for this group rather than sending a fixed report.
            case R.id.tv5:
                Intent reportIntent = new Intent(GroupChatActivity.this, ReportActivity.class);
                reportIntent.putExtra("targetId", String.valueOf(chatingTo));
                reportIntent.putExtra("targetUserId", chatingTo);
                reportIntent.putExtra("type", 1);
                startActivity(reportIntent);
                alertDialog.dismiss();
                break;

            case R.id.tv6:
                alertDialog.dismiss();
                break;

        }

    }

    /**
     * Only the message body view is handled. Its tag is the Letter it shows.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.body) {
            Letter letter = (Letter) v.getTag();

            LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.dialog_chat_longclick, null);
            // Resend is offered only for status 3 letters and copy only for text (category 50).
            // Each button carries the letter in its tag for onClick.
            if (letter.getStatus() == 3) {
                layout.findViewById(R.id.resend).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.resend).setTag(letter);
                layout.findViewById(R.id.resend).setOnClickListener(this);
            } else {
                layout.findViewById(R.id.resend).setVisibility(View.GONE);
            }

            if (letter.getCategory() == 50) {
                layout.findViewById(R.id.copy).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.copy).setTag(letter);
                layout.findViewById(R.id.copy).setOnClickListener(this);
            } else {
                layout.findViewById(R.id.copy).setVisibility(View.GONE);
            }
            // Delete stays hidden, so the dialog shows only when resend or copy is offered.
            if (letter.getStatus() == 3 || letter.getCategory() == 50) {
                alertDialog.show();
                Window window = alertDialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setContentView(layout);
            }

            // Delete is always set up here but kept hidden.
            layout.findViewById(R.id.delete).setTag(letter);
            layout.findViewById(R.id.delete).setVisibility(View.GONE);
            layout.findViewById(R.id.delete).setOnClickListener(this);

            return true;
        }
        return false;
    }

    /**
     * if necessary, generate or append a timeTag before current.
     */
    private Letter getTimeTag(Letter previous, Letter current, List<Letter> appendTo) {
        // Returns the tag it makes, or null when none is due. The tag carries the current letter's
        // time as content and copies its coordinates.
        Letter letter = null;
        // No previous letter always gives a tag. A previous tag never gives a second one.
        // Otherwise the gap must be over 180000 ms; for example, 100000 then 290000 gives 190000,
        // so a tag is made.
        if ((previous == null) || ((previous.getDirection() != 3) && (current.getTime() - previous.getTime() > 180000L))) { // 自动生成时间标签
            letter = new Letter();
            letter.setContent(String.valueOf(current.getTime()));
            letter.setDirection(3);
            letter.setLngLat(current.getLngLat());

            // onCreate passes the adapter list so the tag is appended. onScroll passes null and
            // inserts the returned tag at its own index.
            if (null != appendTo) {
                appendTo.add(letter);
            }
        }

        return letter;
    }

    /**
     * Coming back from another screen reopens with both panels closed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        hidePhizAndPlusContainer();
    }

    /**
     * Runs after any pending onActivityResult, so resetting the flag here only affects later
     * results.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        // Reports this page to Umeng analytics; onPause closes the same page.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }
}
