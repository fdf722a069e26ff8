/*
 * Exercises the show screens against the server: a user's own list and another user's show list,
 * topic lists, the likers screen, like notices, and question screens that no other screen starts.
 * The static helpers here are shared with ShowPublishTest and ShowTabTest. They sign in with a
 * profile, publish through RenrirexApi and wait on the reply kept in a one-element array, unwrap a
 * list's adapter, and read or change the server's state. Each step acts as the user that the last
 * signIn left in RenrirexContext, so the order of sign-ins decides whose shows, likes and notices
 * a step touches.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.AskedActivity;
import com.renrirex.ruanruo.activity.MyShowsActivity;
import com.renrirex.ruanruo.activity.dianwen.AnonimityMessageActivity;
import com.renrirex.ruanruo.activity.dianwen.AnonymityFragment;
import com.renrirex.ruanruo.activity.dianwen.AnonymityQuestionDetailActivity;
import com.renrirex.ruanruo.activity.dianwen.DianwenHotFragment;
import com.renrirex.ruanruo.activity.dianwen.NewAndHotQuestionDetailActivity;
import com.renrirex.ruanruo.activity.dianwen.ChooseTopicForShowActivity;
import com.renrirex.ruanruo.activity.dianwen.DianwenNewFragment;
import com.renrirex.ruanruo.activity.dianwen.DianwenNewFragment;
import com.renrirex.ruanruo.activity.dianwen.SameTopicShowActivity;
import com.renrirex.ruanruo.activity.main.DianwenTabActivity;
import com.renrirex.ruanruo.activity.message.NoticeActivity;
import com.renrirex.ruanruo.activity.main.DianwenTabActivity;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.activity.dianwen.ShowAgreesActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.adapter.EventShowAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.List;

/** Shows: a user's shows, topic shows, likers, publishing and the shows tab. */
public class ShowTest extends AppTest {

    /**
     * Gives the device a fresh fix, which the app's location monitor picks up, and waits for a fresh location at
     * that latitude (unlike AppTest's fix, which a stale one at the same place, as noFix leaves, already satisfies).
     */
    static void freshFix(double lat, double lng) throws Exception {
        setDeviceLocation(lat, lng);
        await("the fix", () -> !RenrirexContext.getLocation().isTimeworn()
                && Math.abs(RenrirexContext.getLocation().lat - lat) < 1e-6);
    }

    /** Publishes a show through the app's call, as PublishShowActivity sends it. */
    static JSONObject publish(String content, String topic, File picture) throws Exception {
        // The reply reaches the handler later, so it is kept in a one-element array that the
        // awaited lambda can read.
        String[] answer = new String[1];
        // The show is placed at the app's current location; only the content, the picture path or
        // null, and the topic differ between callers.
        RenrirexApi.publishQuestion(0, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, content, 0,
                picture == null ? null : picture.getAbsolutePath(), null, 0, new HttpResponseHandler() {
                    @Override
                    public void onSuccess(int urlOrdinal, String result) {
                        answer[0] = result;
                    }
                }, null, null, 0, topic);
        // The wait ends with the reply once it is non-null, and the show is its question object.
        return new JSONObject(await("the show", () -> answer[0])).getJSONObject("question");
    }

    /**
     * Signs in, then saves a nickname and gender on that account's profile.
     */
    static void signInAs(String mobile, String nickName, int gender) throws Exception {
        signIn(mobile);
        saveProfile(new JSONObject().put("nickName", nickName).put("gender", gender));
    }

    static EventShowAdapter rows(ListView list) {
        // The list wraps its adapter in a HeaderViewListAdapter for its header or footer views;
        // the rows are in the wrapped adapter.
        return (EventShowAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view on each call, with no recycled view, so a click acts on the data
        // at that position now.
        return rows(list).getView(position, null, list);
    }

    static Intent started(Class<? extends Activity> expected) throws Exception {
        // Waits for any started screen and fails if it is not the expected class.
        Intent intent = await(expected.getSimpleName(), () -> app().getNextStartedActivity());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aUsersShowsPageLikeDeleteAndChat() throws Exception {
        signInAs("13850000001", "小北", 1);
        publish("北边的山", "一起爬山", picture("north.jpg"));
        // The first user's id is kept before the second sign-in, for opening their list and
        // checking the chat session.
        long other = RenrirexContext.getPersonInfo().getUserId();

        signInAs("13850000002", "阿秀", 2);
        for (int i = 1; i <= 9; i++) {
            publish("第" + i + "条", "一起跑步", null);
        }
        // Exactly 10 shows, the last one with a picture, so the first page holds all of them with
        // the picture on top.
        publish("第10条", "一起跑步", picture("ten.jpg"));

        ModifyInfoActivity modify = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        modify.findViewById(R.id.rl_ask).performClick();
        MyShowsActivity shows = forResult(modify, MyShowsActivity.class);
        ListView list = (ListView) shows.findViewById(R.id.listview);
        await("a page of 10", () -> rows(list).getCount() == 10);
        // Newest first: the last published show tops the list.
        assertEquals("第10条", rows(list).getListData().get(0).getContent());
        // Loading more finds nothing, shows the end toast and leaves 10 rows.
        shows.onLoadMore();
        await("the end of the list", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, rows(list).getCount());

        List<RenriRexInfo> data = rows(list).getListData();
        // The like is applied before the server answers: the flag and a count of 1 show at once.
        row(list, 0).findViewById(R.id.show_d_img).performClick();
        assertTrue(data.get(0).isSameAsk());
        assertEquals(1, data.get(0).getSameAskCount());
        // A second tap is refused with a toast only after the first like is stored, so the tap
        // repeats inside the wait.
        await("the like", () -> {
            row(list, 0).findViewById(R.id.show_d_img).performClick();
            return "你已经赞过了哦".equals(ShadowToast.getTextOfLatestToast());
        });
        // The server's record lists exactly one liker, so the repeated taps added no second like.
        assertEquals(1, serverShow(data.get(0).getQuestionId()).getJSONArray("sameAskers").length());

        // Deleting row 1's show on the server first makes its like fail, so the flag set at once
        // is rolled back and the count returns to 0.
        deleteOnServer(data.get(1).getQuestionId());
        row(list, 1).findViewById(R.id.show_d_img).performClick();
        assertTrue(data.get(1).isSameAsk());
        await("the rollback", () -> !data.get(1).isSameAsk());
        assertEquals(0, data.get(1).getSameAskCount());
        assertEquals("请检查网络后重试...", ShadowToast.getTextOfLatestToast());

        // The delete dialog cancelled with the back key opens again on the next tap.
        row(list, 2).findViewById(R.id.show_message_img).performClick();
        // Cancels as the back key would; idling the main looper runs the cancel's callbacks before
        // the next tap.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row(list, 2).findViewById(R.id.show_message_img).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Confirming deletes row 2, the eighth show, leaving 9 rows.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        await("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9, rows(list).getCount());
        // The eighth show is absent, so the delete removed the tapped row and no other.
        assertFalse(rows(list).getListData().stream().anyMatch(s -> s.getContent().equals("第8条")));

        row(list, 0).findViewById(R.id.img).performClick();
        // The picture on row 0 opens the preview with the show's first picture name.
        assertEquals(data.get(0).getPics().get(0), started(ImagePreviewActivity.class).getStringExtra("image"));

        // The list read again keeps the likes that the server holds, and the likers' screen counts them.
        shows.onRefresh();
        // The refreshed list holds 8, as shows 9 and 8 are gone from the server, and row 0 keeps
        // its one like.
        await("the refreshed list", () -> rows(list).getCount() == 8 && rows(list).getListData().get(0).getSameAskCount() == 1);
        row(list, 0).findViewById(R.id.container).performClick();
        ShowAgreesActivity agrees = forResult(shows, ShowAgreesActivity.class);
        // The likers screen counts the one like in its header.
        assertEquals("赞（1）", ((TextView) agrees.findViewById(R.id.members_count)).getText().toString());

        shows.findViewById(R.id.back).performClick();
        // Back from the list sets result 9876 with answer_num 1, which giveBack then hands to the
        // modify screen.
        assertEquals(9876, shadowOf(shows).getResultCode());
        assertEquals(1, shadowOf(shows).getResultIntent().getIntExtra("answer_num", 0));
        giveBack(modify, shows, ModifyInfoActivity.modify_aksedactivity);

        Intent fromProfile = new Intent(RuntimeEnvironment.getApplication(), MyShowsActivity.class).putExtra("userId", other);
        // Opened with another user's id, the list shows only that user's one show.
        MyShowsActivity theirs = Robolectric.buildActivity(MyShowsActivity.class, fromProfile).setup().get();
        ListView theirList = (ListView) theirs.findViewById(R.id.listview);
        await("their show", () -> rows(theirList).getCount() == 1);
        // On another user's show the message icon opens a chat, whereas on one's own it opens the
        // delete dialog.
        row(theirList, 0).findViewById(R.id.show_message_img).performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(rows(theirList).getListData().get(0).getPics().get(0), chat.getStringExtra("showImgName"));
        // The chat gets the show's first picture and a session JSON whose uid is the show's
        // author.
        assertEquals(other, new JSONObject(chat.getStringExtra("session")).getLong("uid"));
    }

    @Test
    public void topicShowsOpenTheirLikersAndTakeBackChanges() throws Exception {
        signInAs("13850000003", "小东", 1);
        publish("东边的湖", "一起看湖", picture("lake.jpg"));

        signInAs("13850000004", "小西", 2);
        publish("别的", "一起吃饭", null);
        // Two users each post one show in the same topic; the second user also has a show in
        // another topic.
        publish("湖边", "一起看湖", null);
        Intent mine = new Intent(RuntimeEnvironment.getApplication(), MyShowsActivity.class)
                .putExtra("userId", RenrirexContext.getPersonInfo().getUserId());
        MyShowsActivity shows = Robolectric.buildActivity(MyShowsActivity.class, mine).setup().get();
        ListView myList = (ListView) shows.findViewById(R.id.listview);
        await("my shows", () -> rows(myList).getCount() == 2);
        // Row 0 is the newest show, the one in the shared topic, so its topic link opens that
        // topic's list.
        row(myList, 0).findViewById(R.id.show_topic).performClick();
        SameTopicShowActivity topic = next(SameTopicShowActivity.class);
        assertEquals("一起看湖", ((TextView) topic.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) topic.findViewById(R.id.listview);
        await("the topic's shows", () -> rows(list).getCount() == 2);
        List<RenriRexInfo> data = rows(list).getListData();
        // This test does not fix the topic list's order, so the other user's show is found by its
        // content.
        int lake = data.get(0).getContent().equals("东边的湖") ? 0 : 1;

        row(list, lake).findViewById(R.id.container).performClick();
        ShowAgreesActivity agrees = forResult(topic, ShowAgreesActivity.class);
        // A show with no likers opens with a toast and the likers' section hidden.
        assertEquals("没人赞过", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, agrees.findViewById(R.id.agrees_layout).getVisibility());
        // Liking from the likers screen updates the count at once, and the grid then lists the
        // current user.
        agrees.findViewById(R.id.show_d_img).performClick();
        assertEquals("赞（1）", ((TextView) agrees.findViewById(R.id.members_count)).getText().toString());
        GridView grid = (GridView) agrees.findViewById(R.id.list_members);
        // The grid fills after the like, and its only entry is the current user.
        await("myself in the grid", () -> grid.getAdapter().getCount() == 1);
        assertEquals(RenrirexContext.getPersonInfo().getUserId(), ((UserInfo) grid.getAdapter().getItem(0)).getUserId());
        agrees.findViewById(R.id.back).performClick();
        // Handing the result back marks the row liked with a count of 1, without a reload.
        giveBack(topic, agrees, 10);
        assertTrue(data.get(lake).isSameAsk());
        assertEquals(1, data.get(lake).getSameAskCount());

        topic.onRefresh();
        // A refresh reads the like back from the server, and the likers screen now shows its
        // section.
        await("the refreshed list", () -> rows(list).getCount() == 2 && rows(list).getListData().get(lake).getSameAskCount() == 1);
        row(list, lake).findViewById(R.id.container).performClick();
        ShowAgreesActivity again = forResult(topic, ShowAgreesActivity.class);
        GridView likers = (GridView) again.findViewById(R.id.list_members);
        await("the likers", () -> likers.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, again.findViewById(R.id.agrees_layout).getVisibility());
        again.findViewById(R.id.back).performClick();
        giveBack(topic, again, 10);

        // own is the index of the current user's show, the one not at lake.
        int own = 1 - lake;
        row(list, own).findViewById(R.id.container).performClick();
        ShowAgreesActivity mineAgrees = forResult(topic, ShowAgreesActivity.class);
        // On one's own show the likers screen offers deletion; confirming it finishes the screen,
        // and the result removes the row from the topic list.
        mineAgrees.findViewById(R.id.show_message_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        await("the delete", () -> mineAgrees.isFinishing());
        giveBack(topic, mineAgrees, 10);
        assertEquals(1, rows(list).getCount());
        // Only the other user's lake show remains.
        assertEquals("东边的湖", rows(list).getListData().get(0).getContent());
    }

    /** Picks the first picture on the device in the picker that the screen started, and hands it back. */
    static void pickPicture(Activity from) throws Exception {
        PicsActivity picker = forResult(from, PicsActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        // The click below uses position 1, so the wait needs more than one item.
        await("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.done).performClick();
        giveBack(from, picker, 1);
    }

    /** The device has no fix (yet): the last one is gone and the app's is stale. */
    static void noFix() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        // A zero timestamp makes the app's last location stale.
        RenrirexContext.getLocation().timestamp = 0;
    }

    /** Likes the show as the signed-in user, through the app's call. */
    static void like(long showId) throws Exception {
        String[] liked = new String[1];
        RenrirexApi.setSameAsk(showId, new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                liked[0] = result;
            }
        });
        await("the like", () -> liked[0]);
    }

    /** Stores the newest like notice that the server published to the author, opens the notices and taps it. */
    static ShowAgreesActivity openLikeNotice(long author) throws Exception {
        // The loop keeps the last matching category 17 envelope in the listing.
        JSONArray published = new JSONArray(http("GET", "/standin/published", null));
        JSONObject envelope = null;
        for (int i = 0; i < published.length(); i++) {
            if (published.getJSONObject(i).getString("topic").equals(String.valueOf(author))
                    && published.getJSONObject(i).getJSONObject("envelope").getInt("category") == 17) {
                envelope = published.getJSONObject(i).getJSONObject("envelope");
            }
        }
        JSONObject payload = envelope.getJSONObject("payload");
        // The notice is built from the payload's b, u, n and e fields and saved to the local
        // notice store, so the notices screen lists it; nanoTime gives each call its own id.
        Notice notice = new Notice();
        notice.setId(System.nanoTime());
        notice.setCategory(17);
        notice.setTime(System.currentTimeMillis());
        notice.setAccount(author);
        notice.setUnread(1);
        notice.setContent(payload.getString("b"));
        notice.setUid(payload.getLong("u"));
        notice.setName(payload.getString("n"));
        notice.setExtra(payload.getString("e"));
        MessageDBHelper.getInstance().insertNotice(notice);

        // Earlier starts are cleared, so next returns the screen that the notice tap opens.
        app().clearNextStartedActivities();
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ListView noticeList = (ListView) notices.findViewById(R.id.noticeList);
        noticeList.performItemClick(noticeList.getAdapter().getView(0, null, noticeList), 0, 0);
        return next(ShowAgreesActivity.class);
    }

    @Test
    public void aLikeNoticeOpensTheLikers() throws Exception {
        signInAs("13850000009", "小米", 2);
        long author = RenrirexContext.getPersonInfo().getUserId();
        long showId = publish("等你来赞", "一起等", null).getLong("questionId");
        signInAs("13850000010", "小麦", 1);
        long liker = RenrirexContext.getPersonInfo().getUserId();
        like(showId);

        // Back as the author, whose shows tab must load the new show before the notice is opened.
        signIn("13850000009");
        DianwenTabActivity tab = Robolectric.buildActivity(DianwenTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DianwenTabActivity.class)).setup().get();
        DianwenNewFragment shows = (DianwenNewFragment) tab.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":0");
        ListView list = (ListView) shows.getView().findViewById(R.id.listview);
        // Waiting until the new show tops the tab's list means the first notice concerns a show
        // that the tab has loaded.
        await("the shows", () -> rows(list).getCount() > 0 && rows(list).getListData().get(0).getQuestionId() == showId);

        ShowAgreesActivity agrees = openLikeNotice(author);
        // The notice tap passes the show's id to the likers screen.
        assertEquals(showId, agrees.getIntent().getLongExtra("showId", 0));
        GridView likers = (GridView) agrees.findViewById(R.id.list_members);
        await("the liker", () -> likers.getAdapter().getCount() == 1);
        assertEquals(liker, ((UserInfo) likers.getAdapter().getItem(0)).getUserId());
        assertEquals("赞（1）", ((TextView) agrees.findViewById(R.id.members_count)).getText().toString());

        // A show that the shows cache lacks: the screen gets its id alone, not a cached show's header.
        long later = publish("后来的", "一起等", null).getLong("questionId");
        signIn("13850000010");
        like(later);
        signIn("13850000009");
        ShowAgreesActivity laterAgrees = openLikeNotice(author);
        assertEquals(later, laterAgrees.getIntent().getLongExtra("showId", 0));
        assertEquals(View.GONE, laterAgrees.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void theScreensNothingStartsOpenAndList() throws Exception {
        signInAs("13850000011", "小问", 1);
        long asker = RenrirexContext.getPersonInfo().getUserId();
        // Two questions with no domain, one with anonymous 0 and one with 1.
        long hot = publishQuestion("大家周末去哪", 0).getLong("questionId");
        long secret = publishQuestion("不敢说的事", 1).getLong("questionId");
        String[] answered = new String[1];
        // An answer to the non-anonymous question, which its detail screen must list.
        RenrirexApi.publishAnswer(0, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, hot, "去爬山",
                null, null, new HttpResponseHandler() {
                    @Override
                    public void onSuccess(int urlOrdinal, String result) {
                        answered[0] = result;
                    }
                }, null, null);
        await("the answer", () -> answered[0]);

        DianwenTabActivity host = Robolectric.buildActivity(DianwenTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DianwenTabActivity.class)).setup().get();
        // Nothing in the app starts these fragments, so they are added straight to the tab's
        // content view.
        DianwenHotFragment hotList = new DianwenHotFragment();
        AnonymityFragment anonymous = new AnonymityFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hotList).add(android.R.id.content, anonymous).commit();
        await("the fragments", () -> hotList.getView() != null && anonymous.getView() != null);
        // Marked user-visible as a pager would mark a shown page; the lists are awaited
        // afterwards.
        hotList.setUserVisibleHint(true);
        anonymous.setUserVisibleHint(true);
        await("the hot questions", () -> hotList.getView() != null && questionIds(hotList.getView()).contains(hot));
        // The hot list leaves out the anonymous question, and the anonymous list leaves out the
        // other one.
        assertFalse(questionIds(hotList.getView()).contains(secret));
        await("the anonymous questions", () -> anonymous.getView() != null && questionIds(anonymous.getView()).contains(secret));
        assertFalse(questionIds(anonymous.getView()).contains(hot));

        // Each detail screen is opened with the asker's id and the question id as extras.
        Intent toHot = new Intent(RuntimeEnvironment.getApplication(), NewAndHotQuestionDetailActivity.class)
                .putExtra("userId", asker).putExtra("questionid", hot);
        NewAndHotQuestionDetailActivity hotDetail = Robolectric.buildActivity(NewAndHotQuestionDetailActivity.class, toHot).setup().get();
        ListView hotAnswers = (ListView) hotDetail.findViewById(R.id.listview);
        await("the hot question's answer", () -> texts(hotAnswers).contains("去爬山"));
        // The question text is listed with its answer.
        assertTrue(texts(hotAnswers).contains("大家周末去哪"));

        Intent toSecret = new Intent(RuntimeEnvironment.getApplication(), AnonymityQuestionDetailActivity.class)
                .putExtra("userId", asker).putExtra("questionid", secret);
        AnonymityQuestionDetailActivity secretDetail = Robolectric.buildActivity(AnonymityQuestionDetailActivity.class, toSecret).setup().get();
        ListView secretList = (ListView) secretDetail.findViewById(R.id.listview);
        // The anonymous detail screen lists the question's text.
        await("the anonymous question", () -> texts(secretList).contains("不敢说的事"));

        AskedActivity asked = Robolectric.buildActivity(AskedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AskedActivity.class).putExtra("userId", asker)).setup().get();
        ListView askedList = (ListView) asked.findViewById(R.id.listview);
        // The asker's list holds both questions, anonymous or not.
        await("the asked questions", () -> texts(askedList).contains("大家周末去哪") && texts(askedList).contains("不敢说的事"));

        // A category 13 notice with an empty extra object is put in the local store for the
        // message screen to list.
        Notice notice = new Notice();
        notice.setId(System.nanoTime());
        notice.setCategory(13);
        notice.setTime(System.currentTimeMillis());
        notice.setAccount(asker);
        notice.setUnread(1);
        notice.setContent("回答了你的问题：去爬山");
        notice.setExtra("{}");
        MessageDBHelper.getInstance().insertNotice(notice);
        AnonimityMessageActivity messages = Robolectric.buildActivity(AnonimityMessageActivity.class).setup().get();
        ListView messageList = (ListView) messages.findViewById(R.id.noticeList);
        await("the notices", () -> texts(messageList).contains("回答了你的问题：去爬山"));
        // A notice read by a tap stays in the list.
        messageList.performItemClick(null, 0, 0);
        // A new screen reads the store again, so the check covers what the tap left stored.
        AnonimityMessageActivity again = Robolectric.buildActivity(AnonimityMessageActivity.class).setup().get();
        assertTrue(texts(again.findViewById(R.id.noticeList)).contains("回答了你的问题：去爬山"));
    }

    /** Publishes a question out of any domain through the app's call (anonymous 1 or 0). */
    static JSONObject publishQuestion(String content, int anonymous) throws Exception {
        String[] answer = new String[1];
        RenrirexApi.publishQuestion(0, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, content, 0,
                null, null, 0, new HttpResponseHandler() {
                    @Override
                    public void onSuccess(int urlOrdinal, String result) {
                        answer[0] = result;
                    }
                }, null, null, anonymous, null);
        return new JSONObject(await("the question", () -> answer[0])).getJSONObject("question");
    }

    /** The question ids a list fragment shows. */
    static List<Long> questionIds(View fragment) {
        // Unwraps the header adapter and reads each item's question id in list order.
        ListView list = (ListView) fragment.findViewById(R.id.listview);
        List<Long> ids = new java.util.ArrayList<>();
        android.widget.ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((RenriRexInfo) adapter.getItem(i)).getQuestionId());
        }
        return ids;
    }

    /** What the stand-in server keeps of a live show, or null. */
    static JSONObject serverShow(long questionId) throws Exception {
        JSONArray all = new JSONArray(http("GET", "/standin/questions", null));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("questionId") == questionId) {
                return all.getJSONObject(i);
            }
        }
        // Returns null when no live show has this id, as after deleteOnServer.
        return null;
    }

    static void deleteOnServer(long questionId) throws Exception {
        String[] answer = new String[1];
        // Deletes through the app's call as the signed-in user, then waits for the reply.
        RenrirexApi.deleteQuestion(questionId, new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                answer[0] = result;
            }
        });
        await("the delete", () -> answer[0]);
    }
}
