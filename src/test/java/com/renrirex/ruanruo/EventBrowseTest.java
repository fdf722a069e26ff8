/*
 * Exercises the events tab as a second user sees it. Each test signs in one user who publishes
 * events through publish, signs in another, builds the tab with eventsTab and waits with await
 * until a page's adapter holds the expected rows. Taps go through row views the adapter builds
 * afresh, and each is checked against the next screen started. Eleven events are published
 * wherever a second page is needed, since the pages load ten rows at a time. Later steps in a test
 * rely on what earlier steps changed (followed topics, network state, the current page), so their
 * order matters.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.event.EventDetailActivity;
import com.renrirex.ruanruo.activity.event.FootMarkActivity;
import com.renrirex.ruanruo.activity.event.SeekTopicActivity;
import com.renrirex.ruanruo.activity.event.NearEventFragment;
import com.renrirex.ruanruo.activity.event.SameTopicEventActivity;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.EventListAdapter;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.TopicInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EventBrowseTest extends EventAppTest {

    /**
     * Asks the adapter for a new view with no recycled one, so the click listeners the adapter
     * sets on that view are the ones a tap runs, even if the list has not laid out that position.
     */
    private static View row(Fragment page, int position) {
        return rows(page).getView(position, null, list(page));
    }

    private static String started(Class<?> screen) {
        // If nothing was started this is null and the next line fails, so each call must follow a
        // tap that opens a screen.
        Intent intent = app().getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Callers search this text with contains, so a key name or a value appearing anywhere in
        // the extras passes.
        return String.valueOf(intent.getExtras());
    }

    /** Touches the page strip at x = sixths of its width. */
    private static void touch(EventTabActivity tab, int sixths) {
        // The strip divides its width among the three pages. Touching at 5/6 lands in the last
        // third (followed) and 3/6 in the middle one (near), as the pager checks after each call
        // confirm.
        View strip = tab.findViewById(R.id.check_questions);
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with y fixed at 5. The pager moving afterwards shows the
        // strip acts on the down alone, so no up event is needed.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, strip.getWidth() * sixths / 6f, 5, 0));
    }

    /**
     * Covers the near page's paging and row taps, the followed page's empty state and retry,
     * refresh from the home tab, the hot page, and the offline banner.
     */
    @Test
    public void pagesRowsAndTheirTaps() throws Exception {
        // Rows sort by distance from where the app is, the newer first at the same place.
        double lat = here().lat, lng = here().lng;
        // The first user publishes; the second user, signed in below, browses, so every row is
        // someone else's event.
        user("13830000000", "甲");
        for (int i = 0; i < 11; i++) {
            // Each event sits 0.001 degree further north, about 111 m. Event 0 is nearest and
            // should be row 0, and the eleventh event spills onto a second page.
            publish("一起浏览" + i, lat + i * 0.001, lng, "第" + i + "个活动，大家一起来玩吧，不见不散哦");
        }
        user("13830000001", "乙");

        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        // Near is the page the tab opens on.
        assertEquals(1, ((ViewPager) tab.findViewById(R.id.main_ViewPager)).getCurrentItem());
        // Ten of the eleven events fill the first page.
        await("the first near page", () -> rows(near).getCount() == 10);
        assertEquals("一起浏览0", ((ActivityInfo) rows(near).getItem(0)).getTopic());
        ((NearEventFragment) near).onLoadMore();
        // onLoadMore appends the next page, so the count passes 10 rather than being replaced.
        await("the second near page", () -> rows(near).getCount() > 10);

        // Row taps.
        row(near, 0).findViewById(R.id.head).performClick();
        // The avatar opens the publisher's profile, carrying a userid extra.
        assertTrue(started(PersonInfoActivity.class).contains("userid"));
        row(near, 0).findViewById(R.id.topic).performClick();
        // The topic opens the same-topic list, with the topic text among its extras.
        assertTrue(started(SameTopicEventActivity.class).contains("一起浏览0"));
        // The place line sends the PoiInfo that publish stored. Its name is the topic plus 的地方, so
        // "一起浏览0的地方" ties the row to event 0.
        row(near, 0).findViewById(R.id.tv_weizhi).performClick();
        Intent place = app().getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("一起浏览0的地方", ((PoiInfo) place.getSerializableExtra("poiInfo")).name);
        // The picture grid's cells come from its own adapter; cell 0's image opens the preview.
        View pictures = row(near, 0).findViewById(R.id.img);
        ((android.widget.GridView) pictures).getAdapter().getView(0, null, (android.view.ViewGroup) pictures)
                .findViewById(R.id.pic).performClick();
        started(ImagePreviewActivity.class);
        // The rest of the row opens the event's detail.
        row(near, 0).findViewById(R.id.container).performClick();
        Intent detail = app().getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());

        // Followed: empty until a topic is followed; tapping the picture retries.
        touch(tab, 5);
        // Page 2 is the followed page, selected by the touch at 5/6 above.
        Fragment followed = page(tab, 2);
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.main_ViewPager)).getCurrentItem());
        // While the user follows no topic, this view shows; a click on it reloads the page.
        View none = followed.getView().findViewById(R.id.no_near_event);
        await("the empty followed page", () -> none.getVisibility() == View.VISIBLE);
        Result search = new Result();
        // Looks up the topic by its exact name; the first match's id is the one to follow.
        RenrirexApi.searchTopic("一起浏览3", 0, 16, search);
        long topicId = search.get("the topic").getJSONArray("topics").getJSONObject(0).getLong("topicId");
        Result follow = new Result();
        RenrirexApi.setFollowTopic(String.valueOf(topicId), follow);
        // Waiting for the follow's answer before the retry click matters: otherwise the reload
        // could reach the server before the follow is stored and still find nothing.
        follow.get("the follow");
        none.performClick();
        await("the followed topic's event", () -> rows(followed).getCount() == 1);
        // Once a row is loaded, the empty view hides.
        assertEquals(View.GONE, none.getVisibility());

        // Back to near: a new event as near as the nearest (and newer) shows first after the tab is tapped again.
        touch(tab, 3);
        // Published exactly at the device's point, this is as near as 一起浏览0 but newer, so by the
        // sort rule it must come first.
        publish("一起刷新", lat, lng, "刷新以后它在最前面，大家一起来玩吧，不见不散");
        // The home tab's long-click hook refreshes the current page.
        HomeTabActivity.onLongClick.click();
        // Before the refresh the page held more than ten rows. Seeing exactly 10 shows the refresh
        // reloads from the first page instead of appending.
        await("the refreshed near page", () -> rows(near).getCount() == 10
                && "一起刷新".equals(((ActivityInfo) rows(near).getItem(0)).getTopic()));

        // Hot by swiping.
        ((ViewPager) tab.findViewById(R.id.main_ViewPager)).setCurrentItem(0);
        // The hot page is filled by swiping there, and it too loads ten rows.
        await("the hot page", () -> rows(page(tab, 0)).getCount() == 10);

        // Offline: the banner opens the settings.
        shadowOf(tab.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The broadcast tells the tab's receiver to re-read the connectivity state, which is now
        // null, meaning offline.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        View banner = tab.findViewById(R.id.off_network);
        await("the offline banner", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        // The banner's click opens the system settings.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, app().getNextStartedActivity().getAction());
    }

    /**
     * Eleven events share one topic, so the topic screen pages 10, then 11, then reports the end.
     * Following and unfollowing are then checked both on the icon and on the server.
     */
    @Test
    public void sameTopicPagesAndFollows() throws Exception {
        double lat = here().lat, lng = here().lng;
        user("13830000002", "戊");
        for (int i = 0; i < 11; i++) {
            publish("一起游泳", lat + i * 0.001, lng, "第" + i + "场游泳，大家一起来玩吧，不见不散哦");
        }
        user("13830000003", "己");
        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        await("the near page", () -> rows(near).getCount() == 10);
        row(near, 0).findViewById(R.id.topic).performClick();
        // Tapping the topic started SameTopicEventActivity; next builds that screen.
        SameTopicEventActivity same = next(SameTopicEventActivity.class);
        ListView list = (ListView) same.findViewById(R.id.event_list);
        // The list wraps its adapter with header and footer views, so the rows are read from the
        // wrapped adapter.
        EventListAdapter rows = (EventListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        await("the topic's first page", () -> rows.getCount() == 10);
        assertEquals("一起游泳", ((TextView) same.findViewById(R.id.title)).getText().toString());
        same.onLoadMore();
        // The second page adds the one remaining event.
        await("the topic's second page", () -> rows.getCount() == 11);
        same.onLoadMore();
        // A third load finds nothing and shows 没有更多了 instead of adding rows.
        await("the end", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));

        ImageView follow = (ImageView) same.findViewById(R.id.follow);
        follow.performClick();
        await("the follow", () -> "关注标签成功".equals(ShadowToast.getTextOfLatestToast()));
        // The icon's drawable is matched by the resource it was created from, which shows the
        // followed state.
        assertEquals(R.drawable.ic_search_topic_followed, shadowOf(follow.getDrawable()).getCreatedFromResId());
        // The server lists one followed topic for this user, so the icon state matches what was
        // stored.
        assertEquals(1, followed().length());
        // A second click toggles back; the server's list then drops to 0.
        follow.performClick();
        await("the unfollow", () -> "取消关注标签成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_search_topic_unfollowed, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertEquals(0, followed().length());
    }

    /**
     * Publishing 一起划船 plus seventeen created topics makes 18, more than the 16 the hot list shows,
     * so the more button must bring a different batch.
     */
    @Test
    public void followsTopicsFromTheSearchScreen() throws Exception {
        user("13830000004", "庚");
        publish("一起划船", here().lat, here().lng, "划船的活动，大家一起来玩吧，不见不散哦哦哦");
        for (int i = 0; i < 17; i++) {
            Result made = new Result();
            RenrirexApi.setCreateTopic("一起冷门" + i, made);
            made.get("the topic");
        }
        user("13830000005", "辛");
        EventTabActivity tab = eventsTab();
        tab.findViewById(R.id.choose).performClick();
        SeekTopicActivity seek = forResult(tab, SeekTopicActivity.class);
        ListView hot = (ListView) seek.findViewById(R.id.topic_hot_list);
        // The adapter holds two entries besides the 16 topics; position 1 is read as the first
        // topic.
        await("16 hot topics", () -> hot.getAdapter().getCount() == 16 + 2);
        String first = ((TopicInfo) hot.getAdapter().getItem(1)).getName();
        seek.findViewById(R.id.unfollow_topic_more).performClick();
        // A changed first topic shows the more button loaded the next batch.
        await("the next hot topics", () -> !first.equals(((TopicInfo) hot.getAdapter().getItem(1)).getName()));

        // A name opens its events; the icon follows at once.
        ((EditText) seek.findViewById(R.id.edit_topic)).setText("划船");
        ListView found = (ListView) seek.findViewById(R.id.topic_list);
        // Typing 划船 matches only 一起划船, giving 1 topic plus the same two extra entries.
        await("the search", () -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1 + 2);
        View topic = found.getAdapter().getView(1, null, found);
        topic.findViewById(R.id.qus_name).performClick();
        // The name opens the topic's events for a result, carrying the full topic name even though
        // the search text was shorter.
        Intent same = shadowOf(seek).getNextStartedActivityForResult().intent;
        assertEquals(SameTopicEventActivity.class.getName(), same.getComponent().getClassName());
        assertEquals("一起划船", same.getStringExtra("topic"));
        // This part of the row follows the topic directly, without leaving the search screen.
        topic.findViewById(R.id.check_passer_layout).performClick();
        await("the follow", () -> "关注标签成功".equals(ShadowToast.getTextOfLatestToast()));

        seek.findViewById(R.id.confirm).performClick();
        // The search screen's result goes back to the tab with request code 101. The test expects
        // the tab then to reload the followed page even though another page is showing.
        giveBack(tab, seek, 101);
        await("the followed page refreshed", () -> rows(page(tab, 2)).getCount() == 1);
        ((ViewPager) tab.findViewById(R.id.main_ViewPager)).setCurrentItem(2);
        // After switching to the followed page, its single row is the followed topic's event.
        await("the followed topic's event", () -> rows(page(tab, 2)).getCount() == 1
                && "一起划船".equals(((ActivityInfo) rows(page(tab, 2)).getItem(0)).getTopic()));
    }

    /**
     * One user's eleven events run east from the device's point, so near row 0 is 一起散步0. Its
     * avatar leads through the profile to that user's footprints.
     */
    @Test
    public void footprintsOfAUserFromTheirProfile() throws Exception {
        double lat = here().lat, lng = here().lng;
        user("13830000006", "壬");
        for (int i = 0; i < 11; i++) {
            publish("一起散步" + i, lat, lng + i * 0.001, "第" + i + "次散步，大家一起来玩吧，不见不散哦");
        }
        user("13830000007", "癸");
        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        await("the near page", () -> rows(near).getCount() == 10);
        row(near, 0).findViewById(R.id.head).performClick();
        PersonInfoActivity profile = next(PersonInfoActivity.class);
        profile.findViewById(R.id.rl_event).performClick();
        FootMarkActivity marks = next(FootMarkActivity.class);
        ListView list = (ListView) marks.findViewById(R.id.event_list);
        EventListAdapter rows = (EventListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        await("the first footprints", () -> rows.getCount() == 10);
        // Footprints list newest first, so the last published, 一起散步10, heads the list, unlike the
        // near page's order.
        assertEquals("一起散步10", ((ActivityInfo) rows.getItem(0)).getTopic());
        marks.onLoadMore();
        await("the rest", () -> rows.getCount() == 11);
        marks.onLoadMore();
        // The footprints screen's end message differs from the topic screen's: 没有了.
        await("the end", () -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The topics the signed-in user follows, as the server keeps them. */
    private static org.json.JSONArray followed() throws Exception {
        // Reads the followed topics from the server for the signed-in user's id. The tests compare
        // the array's length with 1 and 0.
        Result answer = new Result();
        RenrirexApi.getFollowedYopic(com.renrirex.ruanruo.application.RenrirexContext.getPersonInfo().getUserId(), 0, 10, answer);
        return answer.get("the followed topics").getJSONArray("topics");
    }
}
