/*
 * Walks an organiser through the owner's popup on an event's detail screen: changing the intro,
 * adding a photo to the album, then deleting the event. A member account joins first through the
 * API, so the change can be checked as a notice to that member. The more helper opens the popup
 * from the bottom button. Each step hands its screen's result back to the detail before the next
 * step reads the refreshed list.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventOwnerTest extends EventAppTest {

    /** The owner's 更多 popup on the phone button. */
    private static View more(EventDetailActivity detail) {
        // For the organiser the phone button reads 更多, so the assertion fails at once if the
        // detail is not shown as the owner's.
        TextView button = (TextView) detail.findViewById(R.id.bottom_mobile_tv);
        assertEquals("更多", button.getText().toString());
        button.performClick();
        PopupWindow popup = app().getLatestPopupWindow();
        return popup.getContentView();
    }

    @Test
    public void ownerEditsAddsPhotosAndDeletes() throws Exception {
        user("13830000060", "申");
        long member = serverUser(13830000060L).getLong("userId");
        // The organiser publishes while current. The member then joins through the API, and the
        // organiser is made current again to use the screens.
        user("13830000061", "酉");
        JSONObject made = publish("一起露营", here().lat, here().lng, "山上一起露营，大家一起来玩吧，不见不散哦哦");
        long id = made.getLong("activityId");
        user("13830000060", "申");
        Result joined = new Result();
        RenrirexApi.joinEvent(id, joined);
        joined.get("the join");
        user("13830000061", "酉");
        picture("camp.jpg");

        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        // The click below opens row 0, so the wait also requires that row to be this event.
        await("the near page", () -> rows(near).getCount() > 0 && ((ActivityInfo) rows(near).getItem(0)).getActivityId() == id);
        rows(near).getView(0, null, list(near)).findViewById(R.id.container).performClick();
        EventDetailActivity detail = next(EventDetailActivity.class);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // The join count reads 2/5 once the detail has loaded with the member's join.
        await("the detail", () -> ((TextView) list.findViewById(R.id.event_join_get)).getText().toString().equals("2/5"));

        // 定制活动: an intro under 20 characters is refused; the members hear of the change.
        more(detail).findViewById(R.id.tv_up_pop).performClick();
        MiddlemanActivity alter = forResult(detail, MiddlemanActivity.class);
        EditText intro = (EditText) alter.findViewById(R.id.intro);
        intro.setText("改期了");
        // An intro under 20 characters is refused with a toast, and the screen stays open.
        alter.findViewById(R.id.add_middleman).performClick();
        assertEquals("描述不能小于20字", ShadowToast.getTextOfLatestToast());
        intro.setText("改到山下一起露营，大家一起来玩吧，不见不散哦哦");
        alter.findViewById(R.id.add_middleman).performClick();
        await("the change", () -> alter.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Category 33, the change notice, reaches the member exactly once.
        assertEquals(1, notices(member, 33));
        giveBack(detail, alter, 2);
        await("the new intro", () -> ((TextView) list.findViewById(R.id.intro)).getText().toString().startsWith("改到山下"));

        // 添加照片: the album gets the picked photo.
        more(detail).findViewById(R.id.tv_up_img).performClick();
        MiddlemanActivity photos = forResult(detail, MiddlemanActivity.class);
        GridView grid = (GridView) photos.findViewById(R.id.event_pics);
        // Item 0 of the photo grid opens the picture picker, where the picture at index 1 is
        // picked.
        grid.performItemClick(null, 0, 0);
        PicsActivity picker = forResult(photos, PicsActivity.class);
        GridView pictures = (GridView) picker.findViewById(R.id.id_gridView);
        await("the pictures", () -> pictures.getAdapter() != null && pictures.getAdapter().getCount() >= 2);
        pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.done).performClick();
        giveBack(photos, picker, 10001);
        photos.findViewById(R.id.submit_event).performClick();
        await("the upload", () -> photos.isFinishing());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        Result stored = new Result();
        RenrirexApi.getEventDetail(id, stored);
        // Adding a photo must leave the event's end time on the server as it was when published.
        assertEquals(made.getLong("endTime"), stored.get("the event").getJSONObject("activity").getLong("endTime"));
        giveBack(detail, photos, 3);
        await("the album", () -> {
            // The album count sits in the second-to-last row of the list and reads 图片(1) after one
            // photo.
            View counts = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.evaluate_count);
            return counts != null && "图片(1)".equals(((TextView) counts).getText().toString());
        });

        // 删除: back on the list, the event is gone.
        more(detail).findViewById(R.id.tv_delete_pop).performClick();
        // Deleting needs the dialog's confirm. The detail then finishes, and its result goes back
        // to the tab.
        ShadowDialog.getLatestDialog().findViewById(R.id.shield_confirm).performClick();
        await("the deletion", () -> detail.isFinishing());
        giveBack(tab, detail, 101);
        // Afterwards the page is either empty or shows another event first.
        await("the list without it", () -> rows(near).getCount() == 0
                || ((ActivityInfo) rows(near).getItem(0)).getActivityId() != id);
    }
}
