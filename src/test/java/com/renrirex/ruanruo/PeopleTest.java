package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.AnsweredActivity;
import com.renrirex.ruanruo.activity.EvaluteActivity;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.MyShowsActivity;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.event.FootMarkActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.activity.renrirex.PushEvaluteActivity;
import com.renrirex.ruanruo.activity.event.SearchUserFromMobileActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.activity.domain.CreateDomain;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.activity.user.UserDomainActivity;
import com.renrirex.ruanruo.adapter.UserGridAdapter;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.adapter.EvaluateAdapter;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.activity.user.PersonInfoShowPortraitAcitivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Another user's profile, and reporting. */
public class PeopleTest extends AppTest {

    /** Opens the profile of the user as a screen that lists people does. */
    static PersonInfoActivity profile(long userId, boolean forResult) throws Exception {
        // The user id goes under the lowercase key userid.
        Intent intent = new Intent().putExtra("userid", userId);
        if (forResult) {
            // isFrom 10000 puts the profile in pick mode, where invite sets a result instead of
            // opening the publisher; viewAnotherUserAndReport checks that at its end.
            intent.putExtra("isFrom", 10000);
        }
        PersonInfoActivity person = Robolectric.buildActivity(PersonInfoActivity.class, intent).setup().get();
        // Returns only once the name view has text, that is, once the profile has loaded.
        await("the profile", () -> texts(person.findViewById(R.id.name)).length() > 0);
        return person;
    }

    /**
     * Pops the next started intent. A null result means the last action started nothing, as
     * checked for the answers row.
     */
    private static String startedClass() {
        Intent started = app().getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Builds one event with equal down and event times at (100, 100). A DOWN followed at once by
     * an UP makes a tap; a DOWN held while waiting makes a long press.
     */
    private static void touch(Activity a, int action) {
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
    }

    @Test
    public void viewAnotherUserAndReport() throws Exception {
        // The first account fills a profile with two album pictures, a description, a job and a
        // birthday; its id and portrait are kept before the second account signs in to view it.
        signIn("13840000020");
        Calendar birthday = Calendar.getInstance();
        // 15 June falls under 双子座. The check below builds the age as the current year minus 1990,
        // a year difference only.
        birthday.set(1990, Calendar.JUNE, 15);
        AlbumTest.albumOfTwo();
        saveProfile(new JSONObject().put("description", "天天向上").put("job", "厨师")
                .put("birthday", birthday.getTimeInMillis()));
        long other = RenrirexContext.getPersonInfo().getUserId();
        String portrait = RenrirexContext.getPersonInfo().getPortrait();
        signIn("13840000021");
        // Each pop removes one started intent until none is left.
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }

        PersonInfoActivity person = profile(other, false);
        String shown = texts(person.getWindow().getDecorView());
        assertTrue(shown, shown.contains("相册主"));
        assertTrue(shown, shown.contains("天天向上"));
        assertTrue(shown, shown.contains("厨师"));
        assertTrue(shown, shown.contains((Calendar.getInstance().get(Calendar.YEAR) - 1990) + " 双子座"));
        // The "|" separator must show, and the text shown for a vanished user must not.
        assertTrue(shown, shown.contains("|") && !shown.contains("此人消失了"));
        assertFalse(person.findViewById(R.id.iv_v).isShown());
        // The album strip holds the two pictures albumOfTwo made.
        assertEquals(2, person.<com.renrirex.ruanruo.widget.HorizontalListView>findViewById(R.id.photo_album)
                .getAdapter().getCount());

        // The rows; the answers row opens nothing without answers.
        person.findViewById(R.id.rl_event).performClick();
        assertEquals(FootMarkActivity.class.getName(), startedClass());
        person.findViewById(R.id.rl_ask).performClick();
        assertEquals(MyShowsActivity.class.getName(), startedClass());
        person.findViewById(R.id.rl_answer).performClick();
        assertNull(startedClass());
        person.findViewById(R.id.rl_evaluate).performClick();
        Intent evaluations = app().getNextStartedActivity();
        assertEquals(EvaluteActivity.class.getName(), evaluations.getComponent().getClassName());
        assertEquals(other, evaluations.getLongExtra("userId", 0));

        // Invite opens the show publisher; letter opens the chat.
        person.findViewById(R.id.invite_layout).performClick();
        Intent invite = app().getNextStartedActivity();
        assertEquals(PublishShowActivity.class.getName(), invite.getComponent().getClassName());
        // The publisher takes the invited id as a String, while the chat's session is a JSON
        // string whose uid is a number.
        assertEquals(String.valueOf(other), invite.getStringExtra("inviteuserid"));
        person.findViewById(R.id.letter_layout).performClick();
        Intent chat = app().getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, new JSONObject(chat.getStringExtra("session")).getLong("uid"));

        // The portrait: a tap closes the full view, a long press offers saving.
        person.findViewById(R.id.portrait).performClick();
        PersonInfoShowPortraitAcitivity full = next(PersonInfoShowPortraitAcitivity.class);
        // A tap on the full view closes it.
        touch(full, MotionEvent.ACTION_DOWN);
        touch(full, MotionEvent.ACTION_UP);
        await("the tap to close", () -> full.isFinishing());
        person.findViewById(R.id.portrait).performClick();
        PersonInfoShowPortraitAcitivity held = next(PersonInfoShowPortraitAcitivity.class);
        // The long press needs the original picture cached, so the test waits for a non-empty
        // cached file of URL_PICTURE plus the portrait name.
        String url = RenrirexApi.URL_PICTURE + portrait;
        await("the original", () -> ImageLoader.getInstance().getCachedFile(url, 0) != null && ImageLoader.getInstance().getCachedFile(url, 0).length() > 0);
        // The DOWN stays held until the save dialog shows; only then is it released.
        touch(held, MotionEvent.ACTION_DOWN);
        await("the save dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        touch(held, MotionEvent.ACTION_UP);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modify_portrait).performClick();
        // Saving ends with a media-scanner scan-file broadcast for the new file, taken here as the
        // last broadcast sent.
        Intent scan = app().getBroadcastIntents().get(app().getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        // The menu: block, report with a reason, and 其它 opens the report screen.
        person.findViewById(R.id.report).performClick();
        // Blocking takes two steps, the menu's shield item and then the dialog's confirm.
        app().getLatestPopupWindow().getContentView().findViewById(R.id.shield).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shield_confirm).performClick();
        await("拉黑成功", () -> "拉黑成功".equals(ShadowToast.getTextOfLatestToast()));
        person.findViewById(R.id.report).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(R.id.expose).performClick();
        // The reason picked through tv3 is stored with reason 7, as checked below.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv3).performClick();
        await("举报成功", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        person.findViewById(R.id.report).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(R.id.expose).performClick();
        // tv5 leads to the report screen instead of reporting at once.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv5).performClick();

        // e: the report screen needs a description.
        ReportActivity report = next(ReportActivity.class);
        // Clearing the toasts means the one read next can only come from the empty report being
        // refused.
        ShadowToast.reset();
        report.findViewById(R.id.report).performClick();
        assertEquals("请填写举报原因", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.description)).setText("冒充他人");
        report.findViewById(R.id.report).performClick();
        await("举报成功", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

        // Of the reports on this user with type 1, the one with a description came from the report
        // screen and the other from the picked reason. If several match, the last one of each kind
        // is kept.
        JSONArray reports = new JSONArray(http("GET", "/standin/reports", null));
        JSONObject byReason = null, described = null;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            if (r.getLong("targetUserId") == other && r.getInt("type") == 1) {
                if (r.has("description")) {
                    described = r;
                } else {
                    byReason = r;
                }
            }
        }
        assertEquals(7, byReason.getInt("reason"));
        assertEquals(String.valueOf(other), byReason.getString("targetId"));
        assertEquals("冒充他人", described.getString("description"));

        // Started for a result, invite hands the user back.
        PersonInfoActivity picked = profile(other, true);
        picked.findViewById(R.id.invite_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picked).getResultCode());
        assertEquals(other, shadowOf(picked).getResultIntent().getLongExtra("userid", 0));
    }

    @Test
    public void previewImages() throws Exception {
        signIn("13840000022");
        String[] album = AlbumTest.albumOfTwo();
        long owner = RenrirexContext.getPersonInfo().getUserId();
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        // As a show's pictures open it: the names, the tapped index, the owner and the show.
        Intent intent = new Intent().putExtra("image", album[0] + " " + album[1]).putExtra("index", 1L)
                .putExtra("userId", owner).putExtra("questionid", 77L);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Idling the main looper runs the work the page change posted before the current item is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        // A long press offers saving and reporting.
        String url = RenrirexApi.URL_PICTURE + album[0];
        await("the original", () -> ImageLoader.getInstance().getCachedFile(url, 0) != null && ImageLoader.getInstance().getCachedFile(url, 0).length() > 0);
        touch(preview, MotionEvent.ACTION_DOWN);
        await("the menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        touch(preview, MotionEvent.ACTION_UP);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modify_portrait).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        Intent scan = app().getBroadcastIntents().get(app().getBroadcastIntents().size() - 1);
        // The scanned file is named after the picture with .jpg added.
        assertTrue(scan.getData().getPath().endsWith(album[0] + ".jpg"));

        touch(preview, MotionEvent.ACTION_DOWN);
        await("the menu", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        touch(preview, MotionEvent.ACTION_UP);
        // modify_portrait_bg is the report item, and it opens the list of reasons.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modify_portrait_bg).performClick();
        ListView reasons = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        // Reason row 2 reports at once. The report targets show 77 and its owner, with type 5 and
        // reason 5.
        reasons.performItemClick(null, 2, 2);
        await("举报成功", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray reports = new JSONArray(http("GET", "/standin/reports", null));
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertEquals("77", report.getString("targetId"));
        assertEquals(owner, report.getLong("targetUserId"));
        assertEquals(5, report.getInt("type"));
        assertEquals(5, report.getInt("reason"));
        touch(preview, MotionEvent.ACTION_DOWN);
        await("the menu", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        touch(preview, MotionEvent.ACTION_UP);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modify_portrait_bg).performClick();
        // Reason row 3 instead opens the report screen, with the type 5 handed on in its intent.
        reasons.performItemClick(null, 3, 3);
        assertEquals(5, next(ReportActivity.class).getIntent().getIntExtra("type", 0));

        // A tap closes it.
        touch(preview, MotionEvent.ACTION_DOWN);
        touch(preview, MotionEvent.ACTION_UP);
        await("the tap to close", () -> preview.isFinishing());
    }

    /** The row at the position of the evaluations list, as the list shows it. */
    private static View row(EvaluteActivity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.listview);
        // The ListView's adapter counts header rows, so the data position is shifted by
        // getHeaderViewsCount before getView.
        return view.getAdapter().getView(position + view.getHeaderViewsCount(), null, view);
    }

    @Test
    public void evaluations() throws Exception {
        signIn("13840000030");
        saveProfile(new JSONObject().put("nickName", "被评者").put("gender", 1));
        long evaluated = RenrirexContext.getPersonInfo().getUserId();
        signIn("13840000031");
        saveProfile(new JSONObject().put("nickName", "评价者").put("gender", 2));
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        // The second account publishes ten evaluations of the first through the API. Each one
        // waits for its answer before the next is sent, so they arrive in order from 评价1 to 评价10.
        for (int i = 1; i <= 10; i++) {
            String[] answer = new String[1];
            RenrirexApi.publishEvaluate(0, 0, evaluated, "评价" + i, null, new HttpResponseHandler() {
                @Override
                public void onSuccess(int urlOrdinal, String result) {
                    answer[0] = result;
                }
            });
            await("the evaluation", () -> answer[0]);
        }

        PersonInfoActivity person = profile(evaluated, false);
        // The profile's evaluation count matches the ten published.
        assertEquals("10", ((TextView) person.findViewById(R.id.evaluate_count)).getText().toString());
        person.findViewById(R.id.rl_evaluate).performClick();
        EvaluteActivity list = next(EvaluteActivity.class);
        await("the first page", () -> list.findViewById(R.id.listview) != null
                && ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount() > 2);
        ListView view = (ListView) list.findViewById(R.id.listview);
        // The data sits in the EvaluateAdapter wrapped by the header adapter; its count excludes
        // the header and footer rows.
        EvaluateAdapter adapter = (EvaluateAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
        assertEquals(10, adapter.getCount());
        // Newest first: the last published, 评价10, leads.
        assertEquals("评价10", adapter.getListData().get(0).getContent());
        // Loading more finds nothing and leaves the count at 10, so all ten came on the first
        // page.
        list.onLoadMore();
        await("没有更多了", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, adapter.getCount());

        // Write one with a picture; an empty one is refused.
        ProfileEditTest.pictureOnDevice("e1.jpg");
        list.findViewById(R.id.evaluate_layout).performClick();
        PushEvaluteActivity write = forResult(list, PushEvaluteActivity.class);
        // Sending with no text is refused with a toast.
        write.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
        write.findViewById(R.id.pics).performClick();
        ProfileEditTest.pickPicture(write, 1);
        ((EditText) write.findViewById(R.id.yy)).setText("靠谱");
        write.findViewById(R.id.btn_send).performClick();
        await("评价成功", () -> write.isFinishing());
        // After the result comes back, the new evaluation leads the list with its one picture.
        giveBack(list, write, 0);
        assertEquals(11, adapter.getCount());
        assertEquals("靠谱", adapter.getListData().get(0).getContent());
        assertEquals(1, adapter.getListData().get(0).getPics().length);
        // Publishing also sent a message on the evaluated user's topic, with category 14 and the
        // text as payload b.
        JSONArray published = new JSONArray(http("GET", "/standin/published", null));
        JSONObject notice = published.getJSONObject(published.length() - 1);
        assertEquals(String.valueOf(evaluated), notice.getString("topic"));
        assertEquals(14, notice.getJSONObject("envelope").getInt("category"));
        assertEquals("靠谱", notice.getJSONObject("envelope").getJSONObject("payload").getString("b"));

        // Agree and take it back.
        row(list, 1).findViewById(R.id.evaluate_icon).performClick();
        await("the agree", () -> adapter.getListData().get(1).isAgreed());
        assertEquals("1", ((TextView) row(list, 1).findViewById(R.id.count)).getText().toString());
        row(list, 1).findViewById(R.id.evaluate_icon).performClick();
        await("the cancel", () -> !adapter.getListData().get(1).isAgreed());
        // Taking the agree back returns the label to 赞 in place of a count.
        assertEquals("赞", ((TextView) row(list, 1).findViewById(R.id.count)).getText().toString());

        // One's own evaluation can be deleted.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.evaluate_layout_delete).getVisibility());
        row(list, 0).findViewById(R.id.evaluate_layout_delete).performClick();
        await("the delete", () -> adapter.getCount() == 10);
        // The refresh reloads from the server, and the same ten come back with 评价10 on top, so the
        // delete reached the server.
        list.onRefresh();
        await("the refresh", () -> "评价10".equals(adapter.getListData().get(0).getContent()));
        assertEquals(10, adapter.getCount());
    }

    /** Signs in a user with a name and gender who was last seen `place` degrees off the device's place. */
    private static long userAt(String mobile, String name, int gender, double place) throws Exception {
        // Each such user is left signed in only until the next signIn.
        signIn(mobile);
        saveProfile(new JSONObject().put("nickName", name).put("gender", gender));
        LocationInfo location = new LocationInfo();
        // Both longitude and latitude are offset from the device's own place, so 0.0001, 0.0002
        // and 0.0003 rank the three users near, middle and far.
        location.lng = RenrirexContext.getLocation().lng + place;
        location.lat = RenrirexContext.getLocation().lat + place;
        String[] answer = new String[1];
        RenrirexApi.setLocation(RenrirexContext.getPersonInfo().getUserId(), location, new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                answer[0] = result;
            }
        });
        // Returns only after the server has answered the location update.
        await("the place", () -> answer[0]);
        return RenrirexContext.getPersonInfo().getUserId();
    }

    /** The names of this test's people that a tab of the picker lists, in order (the server is shared). */
    private static List<String> names(PasserbyActivity picker, int listId) throws Exception {
        ListView list = await("the list", () -> (ListView) picker.findViewById(listId));
        // Waits for more than two rows, counting headers and footers, so the list's data has
        // arrived.
        await("the people", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        UserGridAdapter adapter = (UserGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (UserInfo user : adapter.getListData()) {
            // Other tests' users share the server, so only these three names are kept, in the
            // adapter's order.
            if (Arrays.asList("近男", "中女", "远男").contains(user.getNickName())) {
                names.add(user.getNickName());
            }
        }
        return names;
    }

    /** The cell of the person of that name. */
    private static View cell(PasserbyActivity picker, int listId, String name) {
        ListView list = (ListView) picker.findViewById(listId);
        UserGridAdapter adapter = (UserGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int position = 0;
        // The loop has no bound of its own, so the name must be in the list.
        while (!name.equals(adapter.getListData().get(position).getNickName())) {
            position++;
        }
        // Header rows shift the data position, as in the evaluations row helper.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void nearbyPeople() throws Exception {
        long near = userAt("13840000050", "近男", 1, 0.0001);
        long middle = userAt("13840000051", "中女", 2, 0.0002);
        long far = userAt("13840000052", "远男", 1, 0.0003);
        signIn("13840000053");
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        // The static invite lists are shared state in RenrirexContext and are emptied before the
        // picker opens.
        RenrirexContext.inviteUserIdListAll.clear();
        RenrirexContext.inviteUserIdListMen.clear();
        RenrirexContext.inviteUserIdListWomen.clear();

        // As an event invites people: pick, tick and hand back.
        PasserbyActivity picker = Robolectric.buildActivity(PasserbyActivity.class,
                new Intent().putExtra("isfinish", true)).setup().get();
        // With isfinish set, the picker hides its search bar.
        assertEquals(View.GONE, picker.findViewById(R.id.search_layout).getVisibility());
        // The all tab orders by distance: near, middle, far.
        assertEquals(Arrays.asList("近男", "中女", "远男"), names(picker, R.id.listview_all_passer));
        picker.findViewById(R.id.passer_man).performClick();
        List<String> boys = names(picker, R.id.listview_men_passer);
        // The men's tab keeps the two gender 1 users and the women's tab the gender 2 one, each
        // still in distance order.
        assertEquals(Arrays.asList("近男", "远男"), boys);
        picker.findViewById(R.id.passer_woman).performClick();
        List<String> girls = names(picker, R.id.listview_girls_passer);
        assertEquals(Arrays.asList("中女"), girls);

        // Tapping a cell ticks that user.
        cell(picker, R.id.listview_all_passer, "近男").performClick();
        // Tapping the head image opens the profile for a result; there, invite hands the user back
        // through giveBack with the picker's ISFROM code, and that user is then ticked.
        cell(picker, R.id.listview_all_passer, "远男").findViewById(R.id.qus_head_img).performClick();
        PersonInfoActivity person = forResult(picker, PersonInfoActivity.class);
        await("the profile", () -> "远男".contentEquals(((TextView) person.findViewById(R.id.name)).getText()));
        person.findViewById(R.id.invite_layout).performClick();
        giveBack(picker, person, picker.ISFROM);
        assertTrue(((android.widget.CheckBox) cell(picker, R.id.listview_all_passer, "远男")
                .findViewById(R.id.check_passer)).isChecked());
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result lists the ticked ids as strings: near, then far.
        assertEquals(Arrays.asList(String.valueOf(near), String.valueOf(far)),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("checkedpassers"));

        // As a domain invites its fans: nobody picked is refused, then the pick is invited.
        PasserbyActivity invite = Robolectric.buildActivity(PasserbyActivity.class,
                new Intent().putExtra("domainId", 4242L)).setup().get();
        invite.findViewById(R.id.btn_ok).performClick();
        // Confirming with no one ticked is refused with a toast.
        assertEquals("你还没有选择任何人", ShadowToast.getTextOfLatestToast());
        // names is called here only to wait for the list to load.
        names(invite, R.id.listview_all_passer);
        cell(invite, R.id.listview_all_passer, "中女").performClick();
        invite.findViewById(R.id.btn_ok).performClick();
        await("the invitation", () -> invite.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
        assertEquals("[" + middle + "]", new JSONObject(http("GET", "/standin/invites", null)).getJSONArray("4242").toString());
        // In this mode the search bar is shown and opens the search by mobile.
        invite.findViewById(R.id.search_layout).performClick();
        assertEquals(SearchUserFromMobileActivity.class.getName(), startedClass());
    }

    @Test
    public void userDomains() throws Exception {
        signIn("13840000080");
        saveProfile(new JSONObject().put("nickName", "盘主").put("gender", 1));
        long owner = RenrirexContext.getPersonInfo().getUserId();
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        // Nothing starts the screen; it opens from its intent. No domain yet: one's own page offers to create one.
        Intent mine = new Intent().putExtra("userId", owner).putExtra("userName", "盘主");
        // The screen opens from an intent carrying userId and userName.
        UserDomainActivity own = Robolectric.buildActivity(UserDomainActivity.class, mine).setup().get();
        // The owner has no domain yet, so the empty state shows, and tapping it opens
        // CreateDomain.
        await("the empty state", () -> own.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        own.findViewById(R.id.nodata).performClick();
        assertEquals(CreateDomain.class.getName(), startedClass());

        signIn("13840000081");
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        Intent theirs = new Intent().putExtra("userId", owner).putExtra("userName", "盘主");
        Robolectric.buildActivity(UserDomainActivity.class, theirs).setup();
        // Another user viewing an owner with no domain gets a toast instead.
        await("TA还没有创建地盘", () -> "TA还没有创建地盘".equals(ShadowToast.getTextOfLatestToast()));

        signIn("13840000080");
        String[] answer = new String[1];
        // The owner's id is added to the name so the domain stays apart from other tests' domains
        // on the shared server.
        RenrirexApi.createDomain(new JSONObject().put("name", "老地方" + owner).put("lng", 117.2).put("lat", 31.8)
                .put("description", "常来"), new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                answer[0] = result;
            }
        });
        // The response's _c must be 1 for the domain to count as created.
        assertEquals(1, new JSONObject(await("the domain", () -> answer[0])).getInt("_c"));
        signIn("13840000081");
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        UserDomainActivity list = Robolectric.buildActivity(UserDomainActivity.class, theirs).setup().get();
        ListView view = (ListView) list.findViewById(R.id.listview);
        // The domain list loads with one domain row beside its header and footer rows.
        await("the domains", () -> view.getAdapter().getCount() == 1 + view.getHeaderViewsCount() + view.getFooterViewsCount());
        assertEquals("盘主", ((TextView) list.findViewById(R.id.name)).getText().toString());
        // The first data row sits right after the headers and names the new domain.
        View row = view.getAdapter().getView(view.getHeaderViewsCount(), null, view);
        assertTrue(texts(row), texts(row).contains("老地方" + owner));
        assertEquals(View.GONE, list.findViewById(R.id.nodata).getVisibility());
    }
}
