package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.EvaluteActivity;
import com.renrirex.ruanruo.activity.dianwen.ShowAgreesActivity;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.message.NoticeActivity;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Notice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Notices the server sends land in the notices screen under the message list's header. */
public class NoticeTest extends MessageAppTest {

    private static void notice(String to, int category, String text, String from, String extra) throws Exception {
        JSONObject body = new JSONObject().put("mobile", to).put("category", category).put("text", text);
        if (from != null) {
            body.put("fromMobile", from);
        }
        if (extra != null) {
            body.put("extra", extra);
        }
        http("POST", "/standin/notice", body.toString());
    }

    /**
     * Reads the NoticeAdapter's own list rather than the ListView's rows. It returns the first
     * index whose category matches, or -1 once that category is gone, as after the delete below.
     */
    private static int position(NoticeActivity screen, int category) {
        List<Notice> notices = ((com.renrirex.ruanruo.adapter.NoticeAdapter) ((ListView) screen.findViewById(R.id.noticeList))
                .getAdapter()).getNoticeList();
        for (int i = 0; i < notices.size(); i++) {
            if (notices.get(i).getCategory() == category) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void noticesOfEachKind() throws Exception {
        String a = "13820000009";
        String b = "13820000010";
        // a sends the notices; b receives them, and its Account, me, keys the database lookups.
        account(a, "阿子", 1);
        Account me = account(b, "阿丑", 2);
        // Notifications for evaluations (8) and letters (4) only.
        saveProfile(new JSONObject().put("setting", 0x0c));
        HomeTabActivity home = home();
        MessageActivity messages = tab(home, 2, MessageActivity.class);
        background();
        ListView sessions = (ListView) messages.findViewById(R.id.listview);
        View header = row(sessions, 0);
        // Before any notice, the header's total reads 0.
        assertEquals("0", ((TextView) header.findViewById(R.id.count)).getText().toString());
        // The notices screen opens only when there is something in it.
        shadowOf(sessions).performItemClick(0);
        assertNull(app().getNextStartedActivity());

        // Six kinds: 11 to 14 come from a, 16 comes as a system notice with no sender, and 17
        // carries a qId that the tap later hands on as the show id.
        notice(b, 11, "来看看", a, null);
        notice(b, 12, "不错", a, null);
        notice(b, 13, "关注了你", a, null);
        notice(b, 14, "很靠谱", a, null);
        notice(b, 16, "系统维护", null, null);
        notice(b, 17, "新的小伙伴", a, "{\"qId\":4242}");
        // Categories 30 to 33 carry an aId made by appending the category to the prefix, so 32
        // gives 300000000000000032. That still fits a long and comes back as the event's
        // activityId.
        for (int category = 30; category <= 33; category++) {
            if (category == 33) { // newest first goes by arrival millisecond: 33 must come in a later one than 32
                // Nine notices so far: 11, 12, 13, 14, 16, 17, 30, 31 and 32. Waiting until they
                // are stored and then sleeping 2 ms puts 33 in a later millisecond than 32.
                await("nine notices", () -> MessageDBHelper.getInstance().getAllNotices(me.id, 0, 20) != null
                        && MessageDBHelper.getInstance().getAllNotices(me.id, 0, 20).size() == 9);
                Thread.sleep(2);
            }
            notice(b, category, "周末爬山", a, "{\"aId\":3000000000000000" + category + "}");
        }
        // Ten notices in all, each unread, so the total and the red dot both read 10 and the clear
        // button shows.
        await("ten notices", () -> "10".equals(((TextView) header.findViewById(R.id.count)).getText().toString()));
        assertEquals("10", ((TextView) header.findViewById(R.id.icon_reddot)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.icon_reddot).getVisibility());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.clear_message).getVisibility());

        // Notifications by the setting bits: 14 (on), 16 and 30-33 always; 11 and 12 (off) none.
        Notification evaluated = notification(14);
        // The setting 0x0c is 8 + 4, so category 14 notifies. The manager lookups below use the
        // category as the notification id. The title is the sender's nickname.
        assertEquals("阿子", evaluated.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("评价了你：很靠谱", evaluated.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("邀请你加入活动周末爬山", notification(31).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification(16);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Categories 11 and 12 fall outside the set bits, so the shadow manager holds nothing
        // under those ids.
        assertNull(shadowOf(manager).getNotification(11));
        assertNull(shadowOf(manager).getNotification(12));

        // The header opens the notices, newest first.
        shadowOf(sessions).performItemClick(0);
        NoticeActivity screen = next(NoticeActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.noticeList);
        // All ten stored notices are listed, and 33, the last to arrive, comes first.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(33, ((Notice) list.getAdapter().getItem(0)).getCategory());

        // 14 opens my evaluations, 17 the show's agrees, 30-33 the event.
        click(list, position(screen, 14));
        Intent evaluations = app().getNextStartedActivity();
        assertEquals(EvaluteActivity.class.getName(), evaluations.getComponent().getClassName());
        // A category 14 tap opens the receiving user's evaluations, me, not the sender's.
        assertEquals(me.id, evaluations.getLongExtra("userId", 0));
        click(list, position(screen, 17));
        Intent agrees = app().getNextStartedActivity();
        assertEquals(ShowAgreesActivity.class.getName(), agrees.getComponent().getClassName());
        // The show id comes from the qId in the extra of 17.
        assertEquals(4242, agrees.getLongExtra("showId", 0));
        click(list, position(screen, 32));
        Intent event = app().getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(300000000000000032L, event.getLongExtra("activityId", 0));

        // 11, 12, 13 and 16 name no screen: the tap marks them read and opens nothing.
        for (int category : new int[] {11, 12, 13, 16}) {
            // Each tap on these four keeps the row at the same index, and that row's unread flag
            // drops to 0.
            int at = position(screen, category);
            click(list, at);
            assertNull(app().getNextStartedActivity());
            assertEquals(0, ((Notice) list.getAdapter().getItem(at)).getUnread());
        }

        // Long press deletes after its confirm.
        int at = position(screen, 12);
        // The listener is called directly with a null view and the position as the id. The
        // dialog's desc and confirm_ok views hold the prompt and the accept button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        View confirm = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("确定删除吗？", ((TextView) confirm.findViewById(R.id.desc)).getText().toString());
        confirm.findViewById(R.id.confirm_ok).performClick();
        // The delete reaches both the adapter and the database: nine rows, no 12, nine stored.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(-1, position(screen, 12));
        assertEquals(9, MessageDBHelper.getInstance().getAllNotices(me.id, 0, 20).size());

        // Back on the list, clear_message marks everything read.
        screen.finish();
        // onResume is called by hand so the header rereads its counts. Nine notices remain; the
        // taps marked 14, 17, 32, 11, 13 and 16 read, which leaves 30, 31 and 33, so the red dot
        // shows 3.
        messages.onResume();
        assertEquals("9", ((TextView) header.findViewById(R.id.count)).getText().toString());
        assertEquals("3", ((TextView) header.findViewById(R.id.icon_reddot)).getText().toString());
        // After the clear, the red dot is hidden but keeps its space, and the clear button is
        // removed from the layout.
        messages.findViewById(R.id.clear_message).performClick();
        assertEquals(View.INVISIBLE, header.findViewById(R.id.icon_reddot).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.clear_message).getVisibility());

        // The unread count stops at 99+.
        for (int i = 0; i < 100; i++) {
            // A hundred more unread notices make the total 9 + 100 = 109 and the unread count 100.
            // The red dot caps that at 99+, both live and after onResume.
            notice(b, 13, "关注了你" + i, a, null);
        }
        await("a hundred more", () -> "109".equals(((TextView) header.findViewById(R.id.count)).getText().toString()));
        assertEquals("99+", ((TextView) header.findViewById(R.id.icon_reddot)).getText().toString());
        messages.onResume();
        assertEquals("99+", ((TextView) header.findViewById(R.id.icon_reddot)).getText().toString());
    }

    /**
     * Reads the uid of the Letter at a raw adapter position. Position 0 is the notices header, so
     * sessions start at 1.
     */
    private static long uid(ListView sessions, int position) {
        return ((com.renrirex.ruanruo.info.Letter) sessions.getAdapter().getItem(position)).getUid();
    }

    @Test
    public void messageList() throws Exception {
        Account a = account("13820000011", "阿寅", 1);
        Account c = account("13820000012", "阿卯", 2);
        Account me = account("13820000013", "阿辰", 1);
        HomeTabActivity home = home();
        MessageActivity messages = tab(home, 2, MessageActivity.class);
        ListView sessions = (ListView) messages.findViewById(R.id.listview);
        // Both peers are closed when the try block ends, even when an assertion fails inside it.
        try (Peer peerA = new Peer(a); Peer peerC = new Peer(c)) {
            // Rows come in live: the official account's template is pinned on top, the newest letter next.
            peerA.send(String.valueOf(me.id), 1, "早", null);
            // The count includes the notices header, so A's first letter makes it 2.
            await("A's row", () -> sessions.getAdapter().getCount() == 2);
            http("POST", "/standin/template", new JSONObject().put("mobile", "13820000013").put("text", "欢迎使用")
                    .put("link", "查看详情").put("url", "http://127.0.0.1/welcome").toString());
            await("the official row", () -> sessions.getAdapter().getCount() == 3);
            peerC.send(String.valueOf(me.id), 1, "晚上好", null);
            await("C's row", () -> sessions.getAdapter().getCount() == 4);
            // After three arrivals, the official row is pinned at 1 and is told apart by a uid
            // below 2E17. C comes next because its letter is newer, then A.
            assertTrue(uid(sessions, 1) < 2E17);
            assertEquals(c.id, uid(sessions, 2));
            assertEquals(a.id, uid(sessions, 3));
            assertTrue(texts(row(sessions, 1)), texts(row(sessions, 1)).contains("系统通知"));
            // A notice refreshes the header live.
            notice("13820000013", 16, "系统维护", null, null);
            View header = row(sessions, 0);
            await("the notice", () -> "1".equals(((TextView) header.findViewById(R.id.count)).getText().toString()));

            // The list as the database gives it: the same order.
            MessageActivity again = tab(home, 2, MessageActivity.class);
            ListView stored = (ListView) again.findViewById(R.id.listview);
            assertEquals(4, stored.getAdapter().getCount());
            assertEquals(uid(sessions, 1), uid(stored, 1));
            assertEquals(c.id, uid(stored, 2));
            assertEquals(a.id, uid(stored, 3));

            // The pinned official row can't be deleted; another row goes after its confirm.
            assertFalse(stored.getOnItemLongClickListener().onItemLongClick(stored, shown(stored, 1), 1, 1));
            assertTrue(stored.getOnItemLongClickListener().onItemLongClick(stored, shown(stored, 3), 3, 3));
            View confirm = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            assertEquals("确定删除吗？", ((TextView) confirm.findViewById(R.id.desc)).getText().toString());
            confirm.findViewById(R.id.confirm_ok).performClick();
            // Deleting A's session removes its row, which leaves C at 2. It also clears the stored
            // session, whose uid then reads 0, and A's letters, which come back null.
            assertEquals(3, stored.getAdapter().getCount());
            assertEquals(c.id, uid(stored, 2));
            assertEquals(0, MessageDBHelper.getInstance().getLetterSession(me.id, a.id).getUid());
            assertEquals(null, MessageDBHelper.getInstance().getLetters(me.id, a.id, 0, 21));
        }
    }
}
