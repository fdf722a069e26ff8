/*
 * Checks that each of the four event notices another user can cause arrives, is counted once in
 * the message tab's session row, and opens the right event. A second account publishes its own
 * event near the first account's event and joins it. The first account then calls the server
 * directly. The test waits for all four arrival broadcasts before opening the tab, then clicks
 * each notice and checks the detail screen it starts.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.message.NoticeActivity;
import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EventNoticeTest extends EventAppTest {

    @Test
    public void eventNoticesOpenTheirEvent() throws Exception {
        MessageAppTest.Account other = MessageAppTest.account("13830000080", "寅虎", 1);
        JSONObject theirs = publish("一起钓鱼", here().lat, here().lng, "河边一起钓鱼，大家一起来玩吧，不见不散哦哦");
        long theirId = theirs.getLong("activityId");
        MessageAppTest.account("13830000081", "卯兔", 2);
        // Standing 0.001 degrees north of their event, with the server holding that place, puts
        // this account within reach of the later call to users nearby.
        fix(theirs.getDouble("lat") + 0.001, theirs.getDouble("lng"));
        await("my place", () -> serverUser(13830000081L).has("location"));
        long mineId = publish("一起喝茶", here().lat, here().lng, "茶馆里一起喝茶，大家一起来玩吧，不见不散哦").getLong("activityId");
        Result joined = new Result();
        // Joins their event through the API rather than through the screens.
        RenrirexApi.joinEvent(theirId, joined);
        joined.get("the join");
        HomeTabActivity home = MessageAppTest.home();

        // What the other user does: comments on mine (30), invites me (31), calls those nearby (32), changes theirs (33).
        other.call("/m/act/e/publish", new JSONObject().put("activityId", mineId).put("content", "我也想去").put("lng", 0).put("lat", 0));
        other.call("/m/act/invite", new JSONObject().put("activityId", theirId).put("invites", "" + serverUser(13830000081L).getLong("userId")));
        other.call("/m/act/roar", new JSONObject().put("activityId", theirId));
        other.call("/m/act/modify", new JSONObject().put("activityId", theirId).put("beginTime", theirs.getLong("beginTime"))
                .put("endTime", theirs.getLong("endTime")).put("poi", theirs.getString("poi")).put("lng", theirs.getDouble("lng"))
                .put("lat", theirs.getDouble("lat")).put("description", "改到水库一起钓鱼，大家一起来玩吧，不见不散哦"));

        // All four have arrived before the tab opens, so that none is counted both from the store and on its arrival.
        String arrived = RuntimeEnvironment.getApplication().getString(R.string.broadcast_notice_received);
        // Streams a copy of the recorded broadcasts and counts only those whose action is the
        // notice-received one. The count must reach exactly 4.
        await("the four notices' arrival", () -> new java.util.ArrayList<>(app().getBroadcastIntents()).stream()
                .filter(intent -> arrived.equals(intent.getAction())).count() == 4);
        MessageActivity messages = MessageAppTest.tab(home, 2, MessageActivity.class);
        ListView sessions = (ListView) messages.findViewById(R.id.listview);
        TextView count = (TextView) MessageAppTest.row(sessions, 0).findViewById(R.id.count);
        // The badge on the first session row must read 4, one per notice.
        await("four notices", () -> "4".equals(count.getText().toString()));
        shadowOf(sessions).performItemClick(0);
        NoticeActivity screen = next(NoticeActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.noticeList);
        assertEquals(4, list.getAdapter().getCount());
        java.util.Set<Integer> categories = new java.util.TreeSet<>();
        for (int i = 0; i < 4; i++) {
            Notice notice = (Notice) list.getAdapter().getItem(i);
            categories.add(notice.getCategory());
            MessageAppTest.click(list, i);
            Intent event = app().getNextStartedActivity();
            assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
            // Only the comment (30) concerns my event; the invite, the call and the change all
            // point at theirs.
            assertEquals(notice.getCategory() == 30 ? mineId : theirId, event.getLongExtra("activityId", 0));
            if (notice.getCategory() == 33) {
                // The event opens once its detail is in.
                EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, event).setup().get();
                await("the event", () -> "一起钓鱼".equals(((TextView) detail.findViewById(R.id.name)).getText().toString()));
                ListView rows = (ListView) detail.findViewById(R.id.listview);
                assertEquals("改到水库一起钓鱼，大家一起来玩吧，不见不散哦", ((TextView) rows.findViewById(R.id.intro)).getText().toString());
            }
        }
        // The TreeSet sorts the categories, so four distinct notices give [30, 31, 32, 33]. A
        // repeated category would shrink the set and fail this check.
        assertEquals("[30, 31, 32, 33]", categories.toString());
    }
}
