/*
 * Covers reaching an event's organiser from its detail screen, sharing the event, and opening a
 * shared link. Three users are signed in in turn: one organiser saves settings under which calls
 * are refused, a second publishes plainly, and the third browses. Both events sit at the device's
 * point, so the later one, 一起打牌, is row 0 and 一起下棋 row 1. open taps a near row and returns the
 * detail once its join count is filled. The call, share and link steps then read the started
 * intents, the share sheet, the clipboard and the start screen's routing.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.user.SplashActivity;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventCallShareTest extends EventAppTest {

    /**
     * Returns only after the join count has text, because the detail fills it after loading. The
     * first part of the wait guards against the row not yet existing.
     */
    private static EventDetailActivity open(Fragment near, int position) throws Exception {
        rows(near).getView(position, null, list(near)).findViewById(R.id.container).performClick();
        EventDetailActivity detail = next(EventDetailActivity.class);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        await("the detail", () -> list.findViewById(R.id.event_join_get) != null
                && ((TextView) list.findViewById(R.id.event_join_get)).getText().length() > 0);
        return detail;
    }

    @Test
    public void callsTheOrganiserWhenFreeAndSharesTheEvent() throws Exception {
        user("13830000050", "巳");
        // With these settings the detail later shows the busy notice instead of placing a call.
        saveProfile(new JSONObject().put("disturb", 1).put("callTime", 0));
        publish("一起下棋", here().lat, here().lng, "公园里一起下棋，大家一起来玩吧，不见不散哦");
        user("13830000051", "午");
        // Same point as 一起下棋 but published later, so this event takes row 0.
        publish("一起打牌", here().lat, here().lng, "家里一起打牌，大家一起来玩吧，不见不散哦哦");
        user("13830000052", "未");
        saveProfile(new JSONObject().put("portrait", "p1"));
        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        // The wait needs at least the two events; row 1 must be the earlier one.
        await("the near page", () -> rows(near).getCount() >= 2);
        assertEquals("一起下棋", ((ActivityInfo) rows(near).getItem(1)).getTopic());

        // The organiser who does not want calls now: the busy notice.
        EventDetailActivity busy = open(near, 1);
        busy.findViewById(R.id.bottom_mobile_tv).performClick();
        // The wait needs the dialog to exist, to be showing and to contain the text view before
        // that text is read.
        await("the busy notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.show_content) != null);
        assertEquals("该用户这个时间段忙，你可以私信Ta,问问Ta什么时候有时间",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.show_content)).getText().toString());

        // One who takes calls is called.
        EventDetailActivity free = open(near, 0);
        free.findViewById(R.id.bottom_mobile_tv).performClick();
        // await returns the intent once one is started. The number dialled is the second
        // organiser's own mobile.
        Intent call = await("the call", () -> app().getNextStartedActivity());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13830000051", call.getDataString());

        // Sharing: a platform gets the text through ACTION_SEND; 复制链接 copies the link.
        long id = ((ActivityInfo) rows(near).getItem(0)).getActivityId();
        // The link the copy item should produce is built from the API's base address, a fixed path
        // and the event's id.
        String link = RenrirexApi.URL_BASE + "/web/share/activity/" + id;
        free.findViewById(R.id.report).performClick();
        // The report button opens a sheet of share items: item 0 sends to a platform and item 4
        // copies the link.
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(0);
        Intent chooser = await("the share", () -> app().getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        free.findViewById(R.id.report).performClick();
        sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(4);
        // The expected toast text ends with a space, so the comparison depends on it.
        assertEquals("已复制到粘贴板 ", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Such a link opens the event from the start screen.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("renrirex://share?activityId=" + id))).setup();
        EventDetailActivity shared = next(EventDetailActivity.class);
        await("the shared event", () -> "一起打牌".equals(((TextView) shared.findViewById(R.id.name)).getText().toString()));
        // A link without the event's id opens the home screen.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("renrirex://share"))).setup();
        // Without the id, the same link falls back to the home screen.
        assertEquals(HomeTabActivity.class.getName(),
                await("the home screen", () -> app().getNextStartedActivity()).getComponent().getClassName());
    }
}
