/*
 * Checks an event's detail screen once the event has more comments and photos than the screen
 * shows inline, and the join hint on an event that has ended. One account publishes an event,
 * attaches a ten-picture album and publishes a second event that is already over. A second account
 * posts twelve comments, then opens both events from the near page of the events tab. open finds a
 * row by activity id, and text reads a view id that several rows of the detail list share.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EventAlbumTest extends EventAppTest {

    private static EventDetailActivity open(Fragment near, long id) throws Exception {
        // The row is found by activity id, so the near page's order does not matter; an id with no
        // row fails with an AssertionError.
        for (int i = 0; i < rows(near).getCount(); i++) {
            if (((ActivityInfo) rows(near).getItem(i)).getActivityId() == id) {
                rows(near).getView(i, null, list(near)).findViewById(R.id.container).performClick();
                return next(EventDetailActivity.class);
            }
        }
        throw new AssertionError("no row for " + id);
    }

    @Test
    public void allCommentsAllPhotosAndAFinishedEvent() throws Exception {
        user("13830000090", "辰龙");
        JSONObject made = publish("一起赏花", here().lat, here().lng, "公园里一起赏花，大家一起来玩吧，不见不散哦哦");
        long id = made.getLong("activityId");
        StringBuilder album = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // The album is one string of ten absolute paths, flower0.jpg to flower9.jpg, joined by
            // single spaces with no leading one.
            album.append(album.length() > 0 ? " " : "").append(picture("flower" + i + ".jpg").getAbsolutePath());
        }
        Result added = new Result();
        RenrirexApi.addEventImg(id, made.getLong("beginTime"), made.getLong("endTime"), made.getString("poi"),
                made.getDouble("lng"), made.getDouble("lat"), made.getString("description"), album.toString(), added);
        // This blocks until the album upload reports back, so the pictures are stored before the
        // second account looks.
        added.get("the album");
        long now = System.currentTimeMillis();
        // The second event began two hours (7,200,000 ms) ago and ended one hour (3,600,000 ms)
        // ago.
        long ended = publish("一起晨跑", here().lat, here().lng, "昨天一起晨跑，大家一起来玩吧，不见不散哦哦", now - 7200000L, now - 3600000L)
                .getLong("activityId");
        user("13830000091", "巳蛇");
        for (int i = 1; i <= 12; i++) {
            Result said = new Result();
            RenrirexApi.evaluateEvent(id, "第" + i + "条评论", here().lng, here().lat, said);
            // Each comment is awaited before the next is sent, so all twelve are stored in order.
            said.get("comment " + i);
        }

        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        // The two events just published give at least two rows.
        await("the near page", () -> rows(near).getCount() >= 2);

        // Six comments and 查看全部, which lists them all, 20 a page from the last shown.
        EventDetailActivity detail = open(near, id);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // The seven wrapped rows are six comments plus the 查看全部 row.
        await("the comments", () -> rows.getWrappedAdapter().getCount() == 7);
        assertEquals("评论(12)", ((TextView) list.findViewById(R.id.evaluate_count)).getText().toString());
        // A comment row that the list binds over the recycled 查看全部 view is built anew.
        View comment = rows.getWrappedAdapter().getView(0, rows.getWrappedAdapter().getView(6, null, list), list);
        assertNotNull(comment.findViewById(R.id.content_text));
        rows.getWrappedAdapter().getView(6, null, list).performClick();
        MiddlemanActivity comments = forResult(detail, MiddlemanActivity.class);
        assertEquals("全部评论", ((TextView) comments.findViewById(R.id.title)).getText().toString());
        ListAdapter all = ((ListView) comments.findViewById(R.id.lv_middleman)).getAdapter();
        // The full list counts the twelve comments plus two more items its adapter holds.
        await("all the comments", () -> all.getCount() == 12 + 2);
        comments.findViewById(R.id.back).performClick();

        // Nine photos of the album and 查看全部, which shows every one.
        await("the album", () -> "图片(10)".equals(text(list, R.id.evaluate_count, 1)));
        // The photos' 查看全部 is the last item of the whole adapter, footers included.
        View showAll = rows.getView(rows.getCount() - 1, null, list);
        showAll.performClick();
        MiddlemanActivity photos = forResult(detail, MiddlemanActivity.class);
        assertEquals("全部照片", ((TextView) photos.findViewById(R.id.title)).getText().toString());
        GridView grid = (GridView) photos.findViewById(R.id.img);
        assertEquals(10, grid.getAdapter().getCount());

        // A finished event cannot be joined.
        EventDetailActivity over = open(near, ended);
        ListView overList = (ListView) over.findViewById(R.id.listview);
        // A non-empty join label shows that the finished event's details have loaded.
        await("the finished event", () -> ((TextView) overList.findViewById(R.id.event_join_get)).getText().length() > 0);
        over.findViewById(R.id.bottom_join_tv).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals("活动已结束，不能加入了！", ((TextView) hint.findViewById(R.id.show_content)).getText().toString());
    }

    /** The text of the nth view with the id among the list's rows (footers included). */
    private static String text(ListView list, int id, int nth) {
        ListAdapter adapter = list.getAdapter();
        int seen = 0;
        // Each row is built anew with no recycled view; nth is zero-based, so nth 1 returns the
        // second match, and the method returns null when fewer than nth+1 rows contain the id.
        for (int i = 0; i < adapter.getCount(); i++) {
            View found = adapter.getView(i, null, list).findViewById(id);
            if (found != null && ++seen == nth + 1) {
                return ((TextView) found).getText().toString();
            }
        }
        return null;
    }
}
