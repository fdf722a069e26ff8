/*
 * Walks one event's detail screen as a second user: it is reached from the tab that
 * MessageAppTest.home builds (with push on), then the test checks members, comments and joining.
 * The organiser's user id is kept so the notice the comment triggers can be counted on the server.
 * After joining, the detail hands its result back to the tab, and the row takes the new counts.
 * Last, the detail's join button is checked when opened from the group chat and when built from a
 * notice-style intent.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.event.EventMembers;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.message.GroupChatActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.EvaluateInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EventDetailTest extends EventAppTest {

    @Test
    public void detailCommentAndJoin() throws Exception {
        user("13830000040", "卯");
        // The organiser's id, read from the server, addresses the notice count below.
        long owner = serverUser(13830000040L).getLong("userId");
        publish("一起跳舞", here().lat, here().lng, "广场上一起跳舞，大家一起来玩吧，不见不散哦");
        user("13830000041", "辰");
        // With push on: joining subscribes the event's group.
        EventTabActivity tab = MessageAppTest.tab(MessageAppTest.home(), 0, EventTabActivity.class);
        Fragment near = page(tab, 1);
        await("the near page", () -> rows(near).getCount() > 0);
        rows(near).getView(0, null, list(near)).findViewById(R.id.container).performClick();
        EventDetailActivity detail = next(EventDetailActivity.class);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // 1/5 is one member, the organiser, out of the 5 that publish passes as the limit.
        await("the detail", () -> ((TextView) list.findViewById(R.id.event_join_get)).getText().toString().equals("1/5"));
        assertEquals("一起跳舞", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("已加入1人", ((TextView) list.findViewById(R.id.join_count_detail)).getText().toString());

        // The organiser's avatar among the members opens the profile; the count opens the members.
        AdapterView<?> members = (AdapterView<?>) list.findViewById(R.id.photo_album);
        // Item 0 among the members is the organiser; clicking it opens a profile.
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        assertEquals(PersonInfoActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        // The join count opens the members screen.
        list.findViewById(R.id.event_join_get).performClick();
        assertEquals(EventMembers.class.getName(), app().getNextStartedActivity().getComponent().getClassName());

        // Comment: an empty one is refused, a long one cut to 60 characters, then shown on top.
        detail.findViewById(R.id.bottom_left_tv).performClick();
        // The comment button shows the reply bar.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_huifu).getVisibility());
        detail.findViewById(R.id.btn_send).performClick();
        // Sending with nothing typed is refused with this toast.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        EditText entry = (EditText) detail.findViewById(R.id.chat_text);
        StringBuilder text = new StringBuilder("跳得真好");
        // Builds 61 characters: 跳得真好 is 4, plus 57 marks.
        while (text.length() < 61) {
            text.append('！');
        }
        entry.setText(text);
        // The entry keeps only 60 of the 61, so input is capped.
        assertEquals(60, entry.getText().length());
        detail.findViewById(R.id.btn_send).performClick();
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // The sent comment becomes the list's first wrapped row.
        await("the comment", () -> rows.getWrappedAdapter().getCount() == 1);
        assertTrue(((EvaluateInfo) rows.getWrappedAdapter().getItem(0)).getContent().startsWith("跳得真好"));
        assertEquals("评论(1)", ((TextView) list.findViewById(R.id.evaluate_count)).getText().toString());
        // The server published exactly one notice of category 30 to the organiser.
        assertEquals(1, notices(owner, 30));

        // Join: counted, then the group chat opens; the button then reads 群聊.
        TextView join = (TextView) detail.findViewById(R.id.bottom_join_tv);
        join.performClick();
        // The join button's text changes to 群聊 once joined.
        await("the join", () -> join.getText().toString().equals("群聊"));
        // The member count goes from 1 to 2.
        assertEquals("已加入2人", ((TextView) list.findViewById(R.id.join_count_detail)).getText().toString());
        long me = serverUser(13830000041L).getLong("userId");
        long id = ((ActivityInfo) rows(near).getItem(0)).getActivityId();
        // Checks that the joiner was subscribed to the group topic named by the event's id.
        MessageAppTest.subscribed(String.valueOf(me), "g/{\"audience\":" + id + "}");
        Intent chat = await("the group chat", () -> app().getNextStartedActivity());
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens marked as a new join.
        assertTrue(chat.getBooleanExtra("isNewJoin", false));

        // Back on the list the row takes the new counts.
        detail.findViewById(R.id.back).performClick();
        // Giving the detail's result back to the tab with code 101 updates the row in place, as
        // the three checks below show.
        giveBack(tab, detail, 101);
        ActivityInfo row = (ActivityInfo) rows(near).getItem(0);
        assertEquals(2, row.getMemberCount());
        assertEquals(1, row.getEvaluateCount());
        assertTrue(row.isJoin());

        // Opened from its group chat, the detail's 群聊 goes back to that chat; opened from a notice, it opens the chat.
        GroupChatActivity group = Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
        group.findViewById(R.id.event_layout).performClick();
        // From the chat, the event strip opens the detail for a result.
        EventDetailActivity fromChat = forResult(group, EventDetailActivity.class);
        TextView chatJoin = (TextView) fromChat.findViewById(R.id.bottom_join_tv);
        await("the detail from the chat", () -> chatJoin.getText().toString().equals("群聊"));
        chatJoin.performClick();
        // Here 群聊 finishes the detail so the user returns to the chat it came from, instead of
        // starting another chat.
        assertTrue(fromChat.isFinishing());
        EventDetailActivity fromNotice = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("activityId", id).putExtra("isGroupChat", true)).setup().get();
        TextView noticeJoin = (TextView) fromNotice.findViewById(R.id.bottom_join_tv);
        await("the detail from a notice", () -> noticeJoin.getText().toString().equals("群聊"));
        noticeJoin.performClick();
        // From such an intent, 群聊 opens the group chat.
        assertEquals(GroupChatActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }
}
