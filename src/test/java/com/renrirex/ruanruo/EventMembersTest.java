/*
 * Drives the event members screen end to end against the test server: a plain member joins a
 * nearby event, opens the members grid through the detail's join count, invites a nearby user and
 * a phone contact, then quits; finally the organiser removes a member. The members helper waits
 * for the detail to load before opening the members screen. The Contacts provider supplies the
 * phone book once it is registered under the contacts authority. Each step builds on the one
 * before, so the account switches and the hand-backs of screen results must stay in this order.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.event.EventMembers;
import com.renrirex.ruanruo.activity.main.EventTabActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventMembersTest extends EventAppTest {

    /** The device's contacts: one friend who uses the app, one who does not. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri, selection or order, the cursor holds the same two rows of name and
            // number. The first number, written with the +86 prefix and dashes, is that of the
            // 13830000073 account; the second belongs to no account set up here.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {"老同学", "+86 138-3000-0073"});
            cursor.addRow(new Object[] {"邻居", "13900001111"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicking the join-count cell before the detail has filled it in would act on an empty list,
     * so the helper waits for its text first. It then returns the members screen that the click
     * starts.
     */
    private static EventMembers members(EventDetailActivity detail) throws Exception {
        ListView list = (ListView) detail.findViewById(R.id.listview);
        await("the detail", () -> ((TextView) list.findViewById(R.id.event_join_get)).getText().length() > 0);
        list.findViewById(R.id.event_join_get).performClick();
        return forResult(detail, EventMembers.class);
    }

    @Test
    public void membersAddInviteQuitAndRemove() throws Exception {
        user("13830000073", "丙寅");
        long friend = serverUser(13830000073L).getLong("userId");
        user("13830000072", "乙丑");
        // While the neighbour is current, its place moves 0.001 degrees of latitude north, about
        // 111 metres. The test waits until the server has stored it, so the neighbour lists among
        // nearby users.
        fix(here().lat + 0.001, here().lng);
        await("the neighbour's place", () -> serverUser(13830000072L).has("location"));
        long neighbour = serverUser(13830000072L).getLong("userId");
        user("13830000070", "甲子");
        long id = publish("一起爬树", here().lat, here().lng, "一起去爬树吧，大家一起来玩吧，不见不散哦哦").getLong("activityId");
        user("13830000071", "丁卯");
        // The last account set, kept as me, is the plain member who drives the first part of the
        // test.
        long me = serverUser(13830000071L).getLong("userId");

        // A member: the list with the add cell; nearby users and contacts are invited.
        EventTabActivity tab = MessageAppTest.tab(MessageAppTest.home(), 0, EventTabActivity.class);
        Fragment near = page(tab, 1);
        await("the near page", () -> rows(near).getCount() > 0);
        rows(near).getView(0, null, list(near)).findViewById(R.id.container).performClick();
        EventDetailActivity detail = next(EventDetailActivity.class);
        // The chat group the app subscribes a member to for this event; the subscription is
        // checked right after joining.
        String group = "g/{\"audience\":" + id + "}";
        TextView join = (TextView) detail.findViewById(R.id.bottom_join_tv);
        await("the join button", () -> join.getText().length() > 0 && detail.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
        join.performClick();
        await("the join", () -> join.getText().toString().equals("群聊"));
        MessageAppTest.subscribed(String.valueOf(me), group);
        EventMembers members = members(detail);
        GridView grid = (GridView) members.findViewById(R.id.list_members);
        // The grid holds two members, the organiser and me, plus two extra cells. Index 2 is the
        // add cell, visible to a member; index 3 is the delete cell, gone for anyone but the
        // organiser.
        await("the members", () -> grid.getAdapter().getCount() == 2 + 2);
        assertEquals("全部成员（2）", ((TextView) members.findViewById(R.id.members_count)).getText().toString());
        View add = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(3, null, grid).getVisibility());
        add.findViewById(R.id.qus_head_img).performClick();
        MiddlemanActivity invite = forResult(members, MiddlemanActivity.class);
        ListView nearby = (ListView) invite.findViewById(R.id.lv_middleman);
        // More than four rows are needed because the search below skips the first three rows and
        // the last one as non-user rows, so at least one user row must exist.
        await("the users nearby", () -> nearby.getAdapter().getCount() > 3 + 1);
        // Submitting with nobody checked is refused with a toast and invites no one.
        invite.findViewById(R.id.add_middleman).performClick();
        assertEquals("您还没有选择好友", ShadowToast.getTextOfLatestToast());
        View neighbourRow = null;
        for (int i = 3; i < nearby.getAdapter().getCount() - 1 && neighbourRow == null; i++) {
            View row = nearby.getAdapter().getView(i, null, nearby);
            if ("乙丑".equals(((TextView) row.findViewById(R.id.qus_name)).getText().toString())) {
                neighbourRow = row;
            }
        }
        neighbourRow.findViewById(R.id.check_passer_layout).performClick();
        invite.findViewById(R.id.add_middleman).performClick();
        await("the invitation", () -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        // Category 31 is the invitation notice, and exactly one reaches the neighbour.
        assertEquals(1, notices(neighbour, 31));

        // WeChat friends through the share stand-in.
        app().clearNextStartedActivities();
        // Row 1 holds the share and address-book buttons; the share button must start a chooser
        // intent.
        nearby.getAdapter().getView(1, null, nearby).findViewById(R.id.weixing).performClick();
        assertEquals(Intent.ACTION_CHOOSER, await("the share", () -> app().getNextStartedActivity()).getAction());

        // The provider is registered before the address-book screen opens, so that screen's
        // contacts query reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        nearby.getAdapter().getView(1, null, nearby).findViewById(R.id.address).performClick();
        MiddlemanActivity contacts = forResult(invite, MiddlemanActivity.class);
        ListView found = (ListView) contacts.findViewById(R.id.lv_middleman);
        // The list holds one contact row plus two other rows. Only the contact whose number
        // belongs to an account is listed, at index 1.
        await("the friends using the app", () -> found.getAdapter().getCount() == 1 + 2);
        View row = found.getAdapter().getView(1, null, found);
        assertEquals("老同学", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.iv_contacts_invite).performClick();
        await("the friend added", () -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, notices(friend, 31));

        // Quitting leaves the group.
        members.findViewById(R.id.btn_quit).performClick();
        // The quit button only opens a confirm dialog, and the screen finishes after its confirm.
        // After that, the server's subscriptions for me must no longer name the event's group.
        ShadowDialog.getLatestDialog().findViewById(R.id.question_delete_confirm).performClick();
        await("the quit", () -> members.isFinishing());
        await("the group left", () -> !new JSONObject(http("GET", "/standin/subscriptions", null))
                .optJSONArray(String.valueOf(me)).toString().contains("audience"));
        // Handing the members screen's result back to the detail makes the detail reset its button
        // to 加入.
        giveBack(detail, members, 1111);
        assertEquals("加入", ((TextView) detail.findViewById(R.id.bottom_join_tv)).getText().toString());

        // The organiser removes a member, who is told.
        user("13830000070", "甲子");
        // With the organiser current again, the grid once more shows two members: the organiser
        // and the friend added from the contacts. This time the delete cell at index 3 is visible.
        tab = eventsTab();
        Fragment list = page(tab, 1);
        await("the near page", () -> rows(list).getCount() > 0);
        rows(list).getView(0, null, list(list)).findViewById(R.id.container).performClick();
        EventMembers mine = members(next(EventDetailActivity.class));
        GridView all = (GridView) mine.findViewById(R.id.list_members);
        await("the members", () -> all.getAdapter().getCount() == 2 + 2);
        View delete = all.getAdapter().getView(3, null, all);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.findViewById(R.id.qus_head_img).performClick();
        MiddlemanActivity remove = forResult(mine, MiddlemanActivity.class);
        ListView others = (ListView) remove.findViewById(R.id.lv_middleman);
        // Submitting before anyone is checked is refused with its own toast.
        remove.findViewById(R.id.add_middleman).performClick();
        assertEquals("您还没有选择要删除的成员！", ShadowToast.getTextOfLatestToast());
        View other = others.getAdapter().getView(1, null, others);
        assertEquals("丙寅", ((TextView) other.findViewById(R.id.qus_name)).getText().toString());
        other.findViewById(R.id.check_passer_layout).performClick();
        remove.findViewById(R.id.add_middleman).performClick();
        await("the removal", () -> "成功踢除".equals(ShadowToast.getTextOfLatestToast()));
        // Category 37 marks the removal. The removed friend gets one, while me, who had already
        // quit, gets none.
        assertEquals(1, notices(friend, 37));
        assertEquals(0, notices(me, 37));
    }
}
