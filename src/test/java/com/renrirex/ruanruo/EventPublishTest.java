/*
 * Publishes events through the create screen the way a user fills it in, then checks each path
 * that follows publication. The fill helper sets the topic, intro, place, start and end times and
 * head count, picks a picture in the submit popup and waits for the invite step. On its first run
 * it also makes each mistake and checks the toast it brings. The test publishes three events: the
 * first invites a picked passer-by, and the second and third call users nearby. Each time it
 * checks the notice the friend gets and where the tab places the new event.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.event.CreateEvent;
import com.renrirex.ruanruo.activity.event.TopicFlowViewActivity;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.widget.pickerview.PickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

public class EventPublishTest extends EventAppTest {

    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The field of a row whose id CreateEvent changed to a small number. */
    private static TextView field(CreateEvent create, int row, int id) {
        // Searches only within the row's view, so the small id is resolved inside that row rather
        // than across the whole screen.
        return (TextView) create.findViewById(row).findViewById(id);
    }

    /** Opens the time picker of the field and confirms what it shows after the wheels are set (or as it opens). */
    private static void time(CreateEvent create, int row, int id, Calendar at) {
        field(create, row, id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (at != null) {
            // The year wheel is set to index 0 when its first value equals the wanted year,
            // otherwise to index 1. The month index is zero-based like Calendar.MONTH. The day
            // index is the day minus one, and hour and minute index by their own value. For
            // example, 14:05 on 3 August picks month 7, day 2, hour 14 and minute 5.
            int year = ((PickerView) dialog.findViewById(R.id.year)).getCurrentValue(0).equals(String.valueOf(at.get(Calendar.YEAR))) ? 0 : 1;
            ((PickerView) dialog.findViewById(R.id.year)).setCurrentItem(year);
            ((PickerView) dialog.findViewById(R.id.mouth)).setCurrentItem(at.get(Calendar.MONTH));
            ((PickerView) dialog.findViewById(R.id.day)).setCurrentItem(at.get(Calendar.DAY_OF_MONTH) - 1);
            ((PickerView) dialog.findViewById(R.id.hour)).setCurrentItem(at.get(Calendar.HOUR_OF_DAY));
            ((PickerView) dialog.findViewById(R.id.min)).setCurrentItem(at.get(Calendar.MINUTE));
        }
        // When no time is given, confirming keeps whatever the picker opened on.
        dialog.findViewById(R.id.birthday_confirm).performClick();
    }

    /** Fills every field as a user does, with the intro's and the end time's mistakes on the first run; answers the popup. */
    private static View fill(CreateEvent create, String theme, boolean mistakes) throws Exception {
        if (mistakes) {
            // An empty form is refused first for its missing topic.
            create.findViewById(R.id.submit).performClick();
            toast("还没有设置主题");
        }
        field(create, R.id.event_theme, 3).performClick();
        TopicFlowViewActivity topics = forResult(create, TopicFlowViewActivity.class);
        ((EditText) topics.findViewById(R.id.edit_topic)).setText(theme);
        topics.findViewById(R.id.confirm).performClick();
        giveBack(create, topics, 100004);
        // The topic screen's text comes back prefixed with 一起.
        assertEquals("一起" + theme, field(create, R.id.event_theme, 3).getText().toString());

        EditText intro = (EditText) create.findViewById(R.id.intro);
        if (mistakes) {
            // A five-character intro is refused, because at least 20 characters are required.
            intro.setText("周末一起去");
            create.findViewById(R.id.submit).performClick();
            toast("描述不能少于20个字");
        }
        intro.setText("周末一起去" + theme + "，早上八点集合，自带水和午饭，欢迎新手");

        field(create, R.id.event_place, 2).performClick();
        LocateActivity locate = forResult(create, LocateActivity.class);
        ListView pois = (ListView) locate.findViewById(R.id.poi_list);
        await("the places nearby", () -> pois.getAdapter().getCount() > 3);
        // Picks the third nearby place; the test then checks that its name fills the place field.
        pois.performItemClick(null, 2, 0);
        locate.findViewById(R.id.btn_ok).performClick();
        giveBack(create, locate, 10002);
        assertEquals("小店0号", field(create, R.id.event_place, 2).getText().toString());

        if (mistakes) {
            // The day wheel offers the 31st in August and not in September.
            field(create, R.id.first_time, 0).performClick();
            // Month index 7 is August, whose day wheel has a 31st at index 30; at index 8,
            // September, that slot is null. The dialog is then dismissed without confirming.
            Dialog picker = ShadowDialog.getLatestDialog();
            PickerView day = (PickerView) picker.findViewById(R.id.day);
            ((PickerView) picker.findViewById(R.id.mouth)).setCurrentItem(7);
            assertEquals("31", day.getCurrentValue(30));
            ((PickerView) picker.findViewById(R.id.mouth)).setCurrentItem(8);
            assertNull(day.getCurrentValue(30));
            picker.dismiss();
        }
        time(create, R.id.first_time, 0, null);
        if (mistakes) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .parse(field(create, R.id.first_time, 0).getText().toString()).getTime());
            // The start is read back from its field in yyyy-MM-dd HH:mm. An end equal to the start
            // is refused as earlier; two hours later it is accepted.
            time(create, R.id.end_time, 1, start);
            toast("结束时间不能早于开始时间");
            start.add(Calendar.HOUR_OF_DAY, 2);
            time(create, R.id.end_time, 1, start);
        } else {
            time(create, R.id.end_time, 1, null);
        }
        assertTrue(field(create, R.id.end_time, 1).getText().length() > 0);
        ((EditText) create.findViewById(R.id.event_number_of_people).findViewById(R.id.count)).setText("6");

        create.findViewById(R.id.submit).performClick();
        PopupWindow popup = app().getLatestPopupWindow();
        View pop = popup.getContentView();
        GridView grid = (GridView) pop.findViewById(R.id.event_pics);
        // Submitting before a picture is chosen is refused.
        pop.findViewById(R.id.submit_event).performClick();
        toast("选择图片");
        grid.performItemClick(null, 0, 0);
        PicsActivity picker = forResult(create, PicsActivity.class);
        GridView pictures = (GridView) picker.findViewById(R.id.id_gridView);
        await("the pictures", () -> pictures.getAdapter() != null && pictures.getAdapter().getCount() >= 2);
        pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.done).performClick();
        giveBack(create, picker, 10001);
        // After one picture is chosen, the grid holds two cells.
        assertEquals(2, grid.getAdapter().getCount());

        pop.findViewById(R.id.submit_event).performClick();
        if (mistakes) {
            // The first use shows the notice instead; once read, the same tap publishes.
            ShadowDialog.getLatestDialog().findViewById(R.id.show_prompt_confirm).performClick();
            pop.findViewById(R.id.submit_event).performClick();
        }
        View invite = pop.findViewById(R.id.invite);
        // Publishing has succeeded once the invite step shows. The popup's view is returned for
        // its invite and send buttons.
        await("the invite step", () -> invite.getVisibility() == View.VISIBLE);
        return pop;
    }

    @Test
    public void publishesThenInvitesPickedOrNearbyUsers() throws Exception {
        // The friend stands 0.001 degrees north of the publisher, about 111 metres, well inside
        // the 3 km the later call announces. The test waits until the server has stored that
        // place.
        places(31.2000, 121.4000);
        picture("event.jpg");
        user("13830000011", "丁");
        fix(31.2010, 121.4000);
        await("the friend's place", () -> serverUser(13830000011L).has("location"));
        long friend = serverUser(13830000011L).getLong("userId");

        user("13830000010", "丙");
        fix(31.2000, 121.4000);
        EventTabActivity tab = eventsTab();
        tab.findViewById(R.id.btn_create_event).performClick();
        CreateEvent create = forResult(tab, CreateEvent.class);
        View pop = fill(create, "爬山", true);

        // Picked passers-by are invited.
        pop.findViewById(R.id.btn_invite_event).performClick();
        // Inviting starts the passer-by screen for a result, with isfinish set. The test answers
        // it itself, putting the friend's id in checkedpassers.
        Intent passers = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(PasserbyActivity.class.getName(), passers.getComponent().getClassName());
        assertTrue(passers.getBooleanExtra("isfinish", false));
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(String.valueOf(friend));
        shadowOf(create).receiveResult(passers, Activity.RESULT_OK, new Intent().putStringArrayListExtra("checkedpassers", picked));
        await("the invitation", () -> create.isFinishing());
        toast("邀请成功");
        assertEquals(1, notices(friend, 31));
        giveBack(tab, create, 99);
        // made reads the event from the create screen's result intent. The tab's near page must
        // refresh and show that event first.
        long first = made(create).getActivityId();
        await("the tab's refresh of near", () -> rows(page(tab, 1)).getCount() > 0
                && ((ActivityInfo) rows(page(tab, 1)).getItem(0)).getActivityId() == first);

        // A second event, from the near page's own button, calls the users nearby; the page puts it first.
        page(tab, 1).getView().findViewById(R.id.btn_create_event).performClick();
        CreateEvent second = forResult(tab, CreateEvent.class);
        pop = fill(second, "骑车", false);
        // The send button calls users nearby instead of inviting, so the friend gets category 32.
        pop.findViewById(R.id.btn_send_event).performClick();
        await("the call", () -> second.isFinishing());
        toast("已通知附近3km的小伙伴");
        assertEquals(1, notices(friend, 32));
        ActivityInfo made = made(second);
        assertEquals("一起骑车", made.getTopic());
        giveBack(tab, second, 102);
        // Right after the hand-back the near page has the new event first; the followed page,
        // index 2, has it first once that page loads.
        assertEquals(made.getActivityId(), ((ActivityInfo) rows(page(tab, 1)).getItem(0)).getActivityId());
        ((android.support.v4.view.ViewPager) tab.findViewById(R.id.main_ViewPager)).setCurrentItem(2);
        await("the new event first in followed", () -> rows(page(tab, 2)).getCount() > 0
                && ((ActivityInfo) rows(page(tab, 2)).getItem(0)).getActivityId() == made.getActivityId());

        // A third, from the hot page's own button: that page puts it first.
        page(tab, 0).getView().findViewById(R.id.btn_create_event).performClick();
        // The hot page, index 0, also puts its own newly created event first.
        CreateEvent third = forResult(tab, CreateEvent.class);
        fill(third, "跑步", false).findViewById(R.id.btn_send_event).performClick();
        await("the third call", () -> third.isFinishing());
        giveBack(tab, third, 102);
        assertEquals(made(third).getActivityId(), ((ActivityInfo) rows(page(tab, 0)).getItem(0)).getActivityId());
    }

    private static ActivityInfo made(CreateEvent create) {
        // Reads the activityInfo extra from the result the create screen set before finishing.
        return (ActivityInfo) shadowOf(create).getResultIntent().getSerializableExtra("activityInfo");
    }
}
