/*
 * Exercises letters between the app, running as user B, and the test's own client Peer acting as
 * another user. letterBothWays follows an incoming letter through the session list, badge,
 * notification and chat, then a reply with an emoji; picturePlaceAndShowLetters covers picture,
 * place and attached-show letters, a failed send with its resend, and the long-press menu;
 * chatOptions covers the chat's options popup; groupChat follows a group chat from join to
 * removal. The private helpers build a chat screen from a session, find the attached-show bar,
 * check the category of the peer's next message and restart the push service after it was stopped.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.message.GroupChatActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.utils.face.Emoji;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import javax.imageio.ImageIO;
import org.junit.Test;

import java.util.List;

/** Private letters between two users through the broker: one side is the app, the other the test's own client. */
public class ChatTest extends MessageAppTest {

    /** The text views of a chat row's body, as the list binds it. */
    private static TextView bubbleText(ListView list, int position) {
        // Finds the row through row() and returns its R.id.text view, the text the adapter bound
        // at that position.
        return (TextView) row(list, position).findViewById(R.id.text);
    }

    @Test
    public void letterBothWays() throws Exception {
        // b, made last, is the account the app works for; every database lookup below keys on b.id
        // first.
        Account a = account("13820000000", "阿甲", 1);
        Account b = account("13820000001", "阿乙", 2);
        HomeTabActivity home = home();
        // Index 2 of the home TabHost holds MessageActivity, the session list.
        MessageActivity messages = tab(home, 2, MessageActivity.class);
        background();

        // A writes to B with an emoji: B's push service stores it, shows the row, the badge and a notification.
        try (Peer peer = new Peer(a)) {
            // The peer sends to B's id as topic with category 1; the "[表情3]" token travels as
            // plain text.
            peer.send(String.valueOf(b.id), 1, "你好[表情3]", null);
            ListView sessions = (ListView) messages.findViewById(R.id.listview);
            // A's session lands at position 1, so the list is awaited at two rows before it is
            // read.
            await("A's row", () -> sessions.getAdapter().getCount() == 2);
            View row = row(sessions, 1);
            // The row shows A's name and ends with the raw text, so the token stays text in the
            // session list.
            assertTrue(texts(row), texts(row).contains("阿甲 | ") && texts(row).endsWith("你好[表情3] |"));
            // The red dot over the portrait counts the single unread letter.
            assertEquals("1", ((TextView) row.findViewById(R.id.portrait_reddot)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.portrait_reddot).getVisibility());
            TextView badge = (TextView) home.findViewById(R.id.unread_tv);
            await("the badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
            Notification note = notification(10);
            assertEquals("阿甲", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("你好[表情3]", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // Opening the row marks it read and shows the letter with its emoji as an image.
            shadowOf(sessions).performItemClick(1);
            ChatActivity chat = next(ChatActivity.class);
            // Opening the chat resets the stored unread count to 0; globalNotify then recomputes
            // the home badge, which hides at zero.
            assertEquals(0, MessageDBHelper.getInstance().getLetterSession(b.id, a.id).getUnread());
            HomeTabActivity.globalNotify();
            assertEquals(View.GONE, badge.getVisibility());
            ListView letters = (ListView) chat.findViewById(R.id.chat_list);
            assertEquals(2, letters.getAdapter().getCount());
            TextView received = bubbleText(letters, 1);
            assertEquals("你好[表情3]", received.getText().toString());
            // The text still reads as the token, but exactly one ImageSpan covers it, so the emoji
            // shows as an image.
            assertEquals(1, ((Spanned) received.getText()).getSpans(0, received.length(), ImageSpan.class).length);

            // B answers with the emoji panel's first face and text; A gets the app's envelope.
            chat.findViewById(R.id.btn_phiz).performClick();
            await("the emoji panel", () -> chat.findViewById(R.id.phiz_container).getVisibility() == View.VISIBLE);
            ViewPager pager = (ViewPager) chat.findViewById(R.id.vp_contains);
            GridView faces = null;
            // The pager's children are not all grids; the null check keeps the first GridView met,
            // the first page of faces.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof GridView && faces == null) {
                    faces = (GridView) pager.getChildAt(i);
                }
            }
            assertNotNull("a page of faces", faces);
            Emoji first = (Emoji) faces.getAdapter().getItem(0);
            // The first face is emoji_1; clicking it inserts "[表情1]" into the input, and the
            // appended text follows that token.
            assertEquals(R.drawable.emoji_1, first.getId());
            shadowOf(faces).performItemClick(0);
            EditText input = (EditText) chat.findViewById(R.id.chat_text);
            input.append("收到");
            assertEquals("[表情1]收到", input.getText().toString());
            chat.findViewById(R.id.btn_send).performClick();

            // next returns the topic in [0] and the letter's JSON in [1]; B's letter must come on
            // A's id.
            String[] got = peer.next(20);
            assertNotNull("B's letter at A", got);
            assertEquals(String.valueOf(a.id), got[0]);
            // The envelope carries category 1, the text in payload.b, B's id in payload.u and B's
            // name in payload.n.
            PushMessage pm = RenrirexContext.gson.fromJson(got[1], PushMessage.class);
            assertEquals(1, pm.category);
            assertEquals("[表情1]收到", pm.payload.b);
            assertEquals(b.id, pm.payload.u);
            assertEquals("阿乙", pm.payload.n);
            // The reply must be stored second with status 0 and direction 1; it reaches that
            // status only once sent, hence the wait.
            await("the letter sent", () -> {
                List<Letter> stored = MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21);
                return stored.size() == 2 && stored.get(1).getStatus() == 0 && stored.get(1).getDirection() == 1;
            });
            // The reply is the last bubble of the chat list.
            assertEquals("[表情1]收到", bubbleText(letters, letters.getAdapter().getCount() - 1).getText().toString());
        }
    }

    /** The chat with the user, opened as the profile screen's letter button opens it. */
    private static ChatActivity chatWith(Account peer, String showImgName) {
        // The session travels as Gson JSON in the session extra, with the signed-in user as its
        // account, so letters are stored under that user's id.
        LetterSession session = new LetterSession();
        session.setUid(peer.id);
        session.setGender(1);
        session.setName(peer.name);
        session.setPortrait("");
        session.setAccount(RenrirexContext.getPersonInfo().getUserId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("session", RenrirexContext.gson.toJson(session));
        // The extra is added only when a name is given; with it the chat shows its attached-show
        // bar.
        if (showImgName != null) {
            intent.putExtra("showImgName", showImgName);
        }
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** The chat's attached-show bar (the rows' bubbles have views of the same id). */
    private static View attachedShow(ChatActivity chat) {
        // Rows reuse R.id.show_layout, so findViewById on the activity could return a row's view;
        // only the list parent's direct children are searched, giving null if none matches.
        ViewGroup root = (ViewGroup) chat.findViewById(R.id.chat_list).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.show_layout) {
                return root.getChildAt(i);
            }
        }
        return null;
    }

    private static String[] arrived(Peer peer, int category) throws Exception {
        // Fails if nothing arrives, then checks the category before handing back the raw topic and
        // JSON.
        String[] got = peer.next(20);
        assertNotNull("a letter of category " + category, got);
        assertEquals(category, RenrirexContext.gson.fromJson(got[1], PushMessage.class).category);
        return got;
    }

    private static void runPush() throws Exception {
        // Starts PushService with its START action as Android would, with start id 2.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PushService.class).setAction("renrirex.START");
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 2);
    }

    @Test
    public void picturePlaceAndShowLetters() throws Exception {
        Account a = account("13820000002", "阿丙", 1);
        Account b = account("13820000003", "阿丁", 2);
        home();
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        // A 120 by 80 JPEG in DCIM/Camera, the file the picker result below names.
        File photo = new File(pictures, "chat.jpg");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        try (Peer peer = new Peer(a)) {
            ChatActivity chat = chatWith(a, null);
            ListView letters = (ListView) chat.findViewById(R.id.chat_list);

            // A picture from the picker is uploaded first and arrives as its stored name.
            chat.findViewById(R.id.btn_pic).performClick();
            // The picture button starts PicsActivity for a result allowing one picture; the test
            // skips that screen and delivers its result with the path in newPics.
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(PicsActivity.class.getName(), pick.getComponent().getClassName());
            assertEquals(1, pick.getIntExtra("canCheckedCount", 0));
            ArrayList<String> chosen = new ArrayList<>(Collections.singletonList(photo.getAbsolutePath()));
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("newPics", chosen));
            // A picture letter, category 2, carries the name the upload stored, not the local
            // path: non-empty, no leading slash, and served by the server's picture path with over
            // 100 characters.
            String remote = RenrirexContext.gson.fromJson(arrived(peer, 2)[1], PushMessage.class).payload.b;
            assertTrue(remote, !remote.startsWith("/") && !remote.isEmpty());
            assertTrue(http("GET", "/renrirex/m/img/picture/" + remote, null).length() > 100);

            // A place from the locate screen arrives as its JSON.
            chat.findViewById(R.id.btn_map).performClick();
            // LocateActivity is bypassed the same way; its result holds a PoiInfo as JSON in the
            // poi extra.
            Intent locate = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(LocateActivity.class.getName(), locate.getComponent().getClassName());
            PoiInfo poi = new PoiInfo();
            poi.name = "人民广场";
            poi.address = "黄浦区人民大道";
            poi.lng = 121.475;
            poi.lat = 31.232;
            shadowOf(chat).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("poi", RenrirexContext.gson.toJson(poi)));
            // The place letter, category 3, carries the PoiInfo JSON inside payload.b, so it is
            // decoded twice.
            PoiInfo sent = RenrirexContext.gson.fromJson(
                    RenrirexContext.gson.fromJson(arrived(peer, 3)[1], PushMessage.class).payload.b, PoiInfo.class);
            assertEquals("人民广场", sent.name);
            assertEquals(31.232, sent.lat, 1e-9);

            // Each bubble opens its screen.
            int count = letters.getAdapter().getCount();
            // Sent in that order, the picture is second to last and the place last.
            Letter picture = (Letter) letters.getAdapter().getItem(count - 2);
            assertEquals(2, picture.getCategory());
            // The picture bubble starts ImagePreviewActivity with the stored name as image.
            shown(letters, count - 2).findViewById(R.id.body).performClick();
            Intent preview = shadowOf(chat).getNextStartedActivity();
            assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals(remote, preview.getStringExtra("image"));
            View place = shown(letters, count - 1);
            assertTrue(texts(place), texts(place).contains("人民广场"));
            // The place bubble starts LocationActivity with the place as JSON in poi.
            place.findViewById(R.id.body).performClick();
            Intent location = shadowOf(chat).getNextStartedActivity();
            assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
            assertEquals("人民广场", RenrirexContext.gson.fromJson(location.getStringExtra("poi"), PoiInfo.class).name);

            // A letter with a show attached carries the show's picture; its bubble opens it.
            ChatActivity showChat = chatWith(a, remote);
            assertEquals(View.VISIBLE, attachedShow(showChat).getVisibility());
            ((EditText) showChat.findViewById(R.id.chat_text)).setText("看看这个");
            showChat.findViewById(R.id.btn_send).performClick();
            // Text sent while the bar shows goes out as category 5 with the picture name in the p
            // field of payload.e, and the bar hides after sending.
            PushMessage show = RenrirexContext.gson.fromJson(arrived(peer, 5)[1], PushMessage.class);
            assertEquals("看看这个", show.payload.b);
            assertEquals(remote, RenrirexContext.gson.fromJson(show.payload.e, PushMessage.GroupExtra.class).p);
            assertEquals(View.GONE, attachedShow(showChat).getVisibility());
            ListView showLetters = (ListView) showChat.findViewById(R.id.chat_list);
            shown(showLetters, showLetters.getAdapter().getCount() - 1).findViewById(R.id.body).performClick();
            assertEquals(remote, shadowOf(showChat).getNextStartedActivity().getStringExtra("image"));

            // With push down the letter fails and shows the retry state; a tap on it resends.
            stopPush();
            ((EditText) showChat.findViewById(R.id.chat_text)).setText("再发一次");
            showChat.findViewById(R.id.btn_send).performClick();
            // last indexes the letter about to fail; that same Letter object is polled until its
            // status turns 3.
            int last = showLetters.getAdapter().getCount() - 1;
            Letter failed = (Letter) showLetters.getAdapter().getItem(last);
            await("the failed state", () -> failed.getStatus() == 3);
            ViewGroup status = (ViewGroup) shown(showLetters, last).findViewById(R.id.status);
            // In the failed state the status view shows its second child and hides its first.
            assertEquals(View.VISIBLE, status.getChildAt(1).getVisibility());
            assertEquals(View.GONE, status.getChildAt(0).getVisibility());
            runPush();
            // A resend before the static client is connected would fail again, so the private
            // client field is read by reflection until its MqttClient reports connected.
            await("push back", () -> {
                Field field = PushService.class.getDeclaredField("client");
                field.setAccessible(true);
                Object client = field.get(null);
                return client != null && ((org.eclipse.paho.client.mqttv3.renrirex.MqttClient) client).isConnected();
            });
            // A tap on the status view resends the text as category 1; the same Letter then
            // reaches status 0 and the retry child hides.
            status.performClick();
            assertEquals("再发一次", RenrirexContext.gson.fromJson(arrived(peer, 1)[1], PushMessage.class).payload.b);
            await("the sent state", () -> failed.getStatus() == 0);
            assertEquals(View.GONE, status.getChildAt(1).getVisibility());

            // Long press: copy puts the text on the clipboard; delete takes the letter away.
            shown(showLetters, last).findViewById(R.id.body).performLongClick();
            View menu = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            // For a letter that was sent, the long-press menu hides resend.
            assertEquals(View.GONE, menu.findViewById(R.id.resend).getVisibility());
            menu.findViewById(R.id.copy).performClick();
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("再发一次", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // A second long press opens a fresh menu; delete removes the row, so the count falls
            // to last.
            shown(showLetters, last).findViewById(R.id.body).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.delete).performClick();
            assertEquals(last, showLetters.getAdapter().getCount());
            List<Letter> stored = MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21);
            // Of the four letters stored in this chat the resent one is gone; picture, place and
            // show letter remain, the last with category 5.
            assertEquals(3, stored.size());
            assertEquals(5, stored.get(2).getCategory());
        }
    }

    @Test
    public void chatOptions() throws Exception {
        Account a = account("13820000004", "阿戊", 1);
        Account b = account("13820000005", "阿己", 2);
        home();
        try (Peer peer = new Peer(a)) {
            peer.send(String.valueOf(b.id), 1, "在吗", null);
            // getLetterSession reads uid 0 while B has no session with A, so a uid equal to A's id
            // means the letter was stored.
            await("A's letter", () -> MessageDBHelper.getInstance().getLetterSession(b.id, a.id).getUid() == a.id);
            ChatActivity chat = chatWith(a, null);
            ListView letters = (ListView) chat.findViewById(R.id.chat_list);
            // The list shows two entries while only one letter is stored, as the check after
            // cancel confirms.
            assertEquals(2, letters.getAdapter().getCount());

            // Person info opens A's profile.
            chat.findViewById(R.id.menu_options).performClick();
            // The popup's content view is kept and reused for every option below.
            View options = app().getLatestPopupWindow().getContentView();
            options.findViewById(R.id.op_personInfo).performClick();
            Intent profile = shadowOf(chat).getNextStartedActivity();
            assertEquals(PersonInfoActivity.class.getName(), profile.getComponent().getClassName());
            // Person info starts PersonInfoActivity with A's id in userid.
            assertEquals(a.id, profile.getLongExtra("userid", 0));

            // Clearing asks first; cancel keeps the letters, confirm removes them.
            options.findViewById(R.id.op_clearSession).performClick();
            View confirm = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            assertEquals("清空后聊天记录不可恢复\n\n确定清空吗？", ((TextView) confirm.findViewById(R.id.desc)).getText().toString());
            confirm.findViewById(R.id.confirm_cancel).performClick();
            assertEquals(1, MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21).size());
            options.findViewById(R.id.op_clearSession).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.confirm_ok).performClick();
            assertEquals(0, letters.getAdapter().getCount());
            // After confirm the adapter is empty and getLetters returns null, not an empty list.
            assertEquals(null, MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21));

            // Blocking goes to the server after its confirm; the blacklist then holds A.
            options.findViewById(R.id.op_shield).performClick();
            View shield = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            assertEquals("确定拉黑此用户吗？", ((TextView) shield.findViewById(R.id.desc)).getText().toString());
            shield.findViewById(R.id.confirm_ok).performClick();
            // The toast comes from the server's answer, so it is awaited.
            await("the block toast", () -> "拉黑成功".equals(ShadowToast.getTextOfLatestToast()));
            String[] list = new String[1];
            // Reads B's blacklist through the app's API; it must contain A's id.
            RenrirexApi.getShieldList(b.id, new HttpResponseHandler() {
                @Override
                public void onSuccess(int urlOrdinal, String result) {
                    list[0] = result;
                }
            });
            assertTrue(await("the blacklist", () -> list[0]).contains(String.valueOf(a.id)));

            // Report with a reason goes to the server; 其它 opens the report screen.
            options.findViewById(R.id.op_report).performClick();
            View report = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            report.findViewById(R.id.tv3).performClick();
            // The tv3 row raises the success toast at once; the report itself is then found on the
            // server by B's id as reporter.
            assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
            JSONObject sent = await("the report", () -> {
                JSONArray reports = new JSONArray(http("GET", "/standin/reports", null));
                for (int i = 0; i < reports.length(); i++) {
                    if (reports.getJSONObject(i).getLong("userId") == b.id) {
                        return reports.getJSONObject(i);
                    }
                }
                return null;
            });
            assertEquals(String.valueOf(a.id), sent.getString("targetId"));
            // That row is expected as reason 7, with A's id as the target.
            assertEquals(7, sent.getInt("reason"));
            options.findViewById(R.id.op_report).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.tv5).performClick();
            // The tv5 row starts ReportActivity instead, with A's id in targetUserId and type 1.
            Intent other = shadowOf(chat).getNextStartedActivity();
            assertEquals(ReportActivity.class.getName(), other.getComponent().getClassName());
            assertEquals(a.id, other.getLongExtra("targetUserId", 0));
            assertEquals(1, other.getIntExtra("type", 0));
        }
    }

    @Test
    public void groupChat() throws Exception {
        // publishEvent runs while a is the latest account made, and a later removes members as
        // owner; c only joins.
        Account c = account("13820000008", "阿壬", 1);
        Account a = account("13820000006", "阿庚", 1);
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        File photo = new File(pictures, "group.jpg");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        String[] published = new String[1];
        // The event starts an hour from now, 3600000 ms, and lasts two hours, 7200000 ms.
        long begin = System.currentTimeMillis() + 3600000L;
        RenrirexApi.publishEvent("周末爬山", begin, begin + 7200000L,
                RenrirexContext.gson.toJson(new PoiInfo(31.2, 121.4, "山脚", "某路1号")), 121.4, 31.2, 5, "一起去",
                photo.getAbsolutePath(), new HttpResponseHandler() {
                    @Override
                    public void onSuccess(int urlOrdinal, String result) {
                        published[0] = result;
                    }
                }, 121.4, 31.2);
        // The answer's activity object gives the group id and its first stored picture, used as
        // the group portrait.
        JSONObject event = new JSONObject(await("the event", () -> published[0])).getJSONObject("activity");
        long gid = event.getLong("activityId");
        String gp = event.getJSONArray("pics").getString(0);
        // The topic embeds the id as JSON: gid 42 gives g/{"audience":42}.
        String topic = "g/{\"audience\":" + gid + "}";

        // b is made after publishing and joins as a member; the app runs as b from here.
        Account b = account("13820000007", "阿辛", 2);
        String[] joined = new String[1];
        RenrirexApi.joinEvent(gid, new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                joined[0] = result;
            }
        });
        // The join succeeded when the answer contains "_c":1.
        assertTrue(await("the join", () -> joined[0]).contains("\"_c\":1"));
        HomeTabActivity home = home();
        MessageActivity messages = tab(home, 2, MessageActivity.class);
        // As the event screen does after a join: subscribe the group's topic, then open its chat.
        PushService.subscribe(topic, new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
            }
        });
        subscribed(String.valueOf(b.id), topic);
        LetterSession session = new LetterSession();
        // The session's uid is the group id, and its group extra carries the same id, portrait and
        // title as JSON.
        session.setUid(gid);
        session.setName("周末爬山");
        session.setPortrait(gp);
        session.setAccount(b.id);
        PushMessage.GroupExtra g = new PushMessage.GroupExtra();
        g.gid = gid;
        g.gp = gp;
        g.gt = "周末爬山";
        session.setGroupExtra(RenrirexContext.gson.toJson(g));
        // The chat is turned once (rotated) before anything is picked.
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                        .putExtra("session", RenrirexContext.gson.toJson(session)).putExtra("isNewJoin", true)).setup().recreate().get();
        ListView letters = (ListView) chat.findViewById(R.id.chat_list);

        try (Peer peer = new Peer(a)) {
            // The peer subscribes as A as well, so A receives what B sends to the group.
            peer.subscribe(topic);
            subscribed(String.valueOf(a.id), topic);

            // Another user joins: the members get the join notice.
            assertEquals(1, c.call("/m/act/join", new JSONObject().put("activityId", gid)).getInt("_c"));
            await("the join notice", () -> texts(letters).contains("阿壬加入了群聊"));
            assertEquals(35, RenrirexContext.gson.fromJson(arrived(peer, 35)[1], PushMessage.class).category);

            // The owner writes to the group: B sees it; the owner gets no copy back.
            peer.send(topic, 50, "大家好", RenrirexContext.gson.toJson(g));
            // A's category 50 letter must appear in B's chat.
            await("the owner's letter", () -> texts(letters).contains("大家好"));

            // B writes text, a picture and a place; each reaches the owner, the first thing the owner gets.
            ((EditText) chat.findViewById(R.id.chat_text)).setText("收到");
            chat.findViewById(R.id.btn_send).performClick();
            // arrived reads the peer's very next message, so this also fails if A's own letter
            // came back first; it carries B's id and the group id in payload.e.
            PushMessage text = RenrirexContext.gson.fromJson(arrived(peer, 50)[1], PushMessage.class);
            assertEquals("收到", text.payload.b);
            assertEquals(b.id, text.payload.u);
            assertEquals(gid, RenrirexContext.gson.fromJson(text.payload.e, PushMessage.GroupExtra.class).gid);
            chat.findViewById(R.id.btn_pic).performClick();
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(PicsActivity.class.getName(), pick.getComponent().getClassName());
            // Picture and place go out as in the private chat and arrive as categories 51 and 52.
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("newPics",
                    new ArrayList<>(Collections.singletonList(photo.getAbsolutePath()))));
            String remote = RenrirexContext.gson.fromJson(arrived(peer, 51)[1], PushMessage.class).payload.b;
            assertTrue(remote, !remote.startsWith("/"));
            chat.findViewById(R.id.btn_map).performClick();
            Intent locate = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(LocateActivity.class.getName(), locate.getComponent().getClassName());
            shadowOf(chat).receiveResult(locate, Activity.RESULT_OK,
                    new Intent().putExtra("poi", RenrirexContext.gson.toJson(new PoiInfo(31.2, 121.4, "山顶", "某路2号"))));
            assertEquals("山顶", RenrirexContext.gson.fromJson(
                    RenrirexContext.gson.fromJson(arrived(peer, 52)[1], PushMessage.class).payload.b, PoiInfo.class).name);
            // The test expects five stored group letters for B after the join notice, A's letter
            // and B's three sends.
            assertEquals(5, MessageDBHelper.getInstance().getGroupLetters(b.id, gid, 0, 21).size());

            // The owner removes B: the open chat says so and closes; the session and its letters go.
            assertEquals(1, a.call("/m/act/deleteMember", new JSONObject().put("activityId", gid)
                    .put("userIds", String.valueOf(b.id))).getInt("_c"));
            // The removal reaches B's open chat as a dialog, so the latest dialog is polled until
            // it has a desc view.
            View removed = await("the removal", () -> {
                android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog == null ? null : dialog.getWindow().getDecorView().findViewById(R.id.desc);
            });
            assertEquals("您被群主移除了群！", ((TextView) removed).getText().toString());
            ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.confirm_ok).performClick();
            // Confirming finishes the chat; B's group session then reads uid 0, its letters come
            // back null and the session list drops to one row.
            assertTrue(chat.isFinishing());
            assertEquals(0, MessageDBHelper.getInstance().getLetterSession(b.id, gid).getUid());
            assertEquals(null, MessageDBHelper.getInstance().getGroupLetters(b.id, gid, 0, 21));
            ListView sessions = (ListView) messages.findViewById(R.id.listview);
            assertEquals(1, sessions.getAdapter().getCount());
        }
    }
}
