/*
 * Exercises the signed-in home shell with Robolectric against the test server. It covers tab
 * switching and unread badges driven by broadcasts, the links on the me tab, every settings
 * screen, the close and exit paths, the blacklist, a banned account and a second settings screen.
 * member gives each test its own account with a complete profile, so that screens open on home.
 * broadcast plays the push listener's part. shield and row serve the blacklist test. The tests
 * lean on AppTest helpers such as signIn, next, tab, await and http.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.main.MessageActivity;
import com.renrirex.ruanruo.activity.main.MyActivity;
import com.renrirex.ruanruo.activity.setting.AboutActivity;
import com.renrirex.ruanruo.activity.setting.DoNotDisturbActivity;
import com.renrirex.ruanruo.activity.setting.FeedbackActivity;
import com.renrirex.ruanruo.activity.setting.NotificationSettingActivity;
import com.renrirex.ruanruo.activity.setting.PrivaceSettingActivity;
import com.renrirex.ruanruo.activity.setting.SettingActivity;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.activity.user.ShieldListActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;

import javax.imageio.ImageIO;

/** The home shell, the me tab and the settings screen, each reached from the home screen. */
public class HomeTest extends AppTest {

    /** Signs in as a named user with a portrait, so the app goes home rather than to Register. */
    static void member(String mobile, String nickName) throws Exception {
        signIn(mobile);
        // The portrait must exist as a file under the emulated external storage, so it goes in the
        // camera folder, and mkdirs creates the folder when it is missing.
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        File portrait = new File(pictures, "home.jpg");
        // A new TYPE_INT_RGB buffer is all zero, so this writes a black 200x200 JPEG. Only its
        // size matters later: the me tab test waits for a bitmap wider than 1 pixel.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", portrait);
        saveProfile(new JSONObject().put("nickName", nickName).put("gender", 1).put("portrait", portrait.getAbsolutePath()));
        // Dropping the queue of started activities discards whatever the sign-in and the profile
        // save launched, so a caller's next sees only the screens it opens itself.
        app().clearNextStartedActivities();
    }

    /** Sends the broadcast that the push listener sends for a new letter or notice. */
    private static void broadcast(int action, String extra, Object item) {
        Context app = RuntimeEnvironment.getApplication();
        // The action is the string resource given by action. The item travels as Gson JSON under
        // extra.
        app.sendBroadcast(new Intent(app.getString(action)).putExtra(extra, RenrirexContext.gson.toJson(item)));
        // sendBroadcast only posts to the main looper under Robolectric. Idling the looper
        // delivers the broadcast to the registered receivers before the caller checks the badge.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShellOpensTabsRefreshesAndCountsUnread() throws Exception {
        member("13810000000", "家一");
        // Signing in again with a complete profile lands on the home screen.
        signIn("13810000000");
        HomeTabActivity home = next(HomeTabActivity.class);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, home.getTabHost().getCurrentTab());

        // A push notification opens the messages place (fragmentId 2).
        HomeTabActivity pushed = Robolectric.buildActivity(HomeTabActivity.class,
                new Intent().putExtra("fragmentId", 2)).setup().get();
        // The fragmentId extra picks the tab index directly: 2 is both the extra passed in and the
        // current tab.
        assertEquals(2, pushed.getTabHost().getCurrentTab());
        tab(pushed, 2, MessageActivity.class);
        TextView unread = (TextView) pushed.findViewById(R.id.unread_tv);
        // No letters or notices are stored yet, so the badge starts hidden.
        assertEquals(View.GONE, unread.getVisibility());

        // Two unread letters and a notice arrive; the badge follows the broadcasts.
        long me = RenrirexContext.getPersonInfo().getUserId();
        Letter letter = new Letter();
        letter.setId(System.currentTimeMillis());
        letter.setAccount(me);
        // me + 7 is simply a user id that differs from the signed-in one, so the letter comes from
        // someone else.
        letter.setUid(me + 7);
        letter.setName("来信人");
        letter.setContent("你好");
        letter.setCategory(1);
        letter.setTime(System.currentTimeMillis());
        letter.setUnread(2);
        // The letter is stored before the broadcast, because the badge follows what the database
        // holds, as the final broadcast below shows.
        MessageDBHelper.getInstance().insertLetter(letter);
        broadcast(R.string.broadcast_letter_received, "letter", letter);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("2", unread.getText().toString());
        Notice notice = new Notice();
        notice.setId(System.currentTimeMillis());
        notice.setAccount(me);
        notice.setUid(me + 7);
        notice.setCategory(14);
        notice.setContent("评价了你");
        notice.setUnread(1);
        notice.setTime(System.currentTimeMillis());
        MessageDBHelper.getInstance().insertNotice(notice);
        broadcast(R.string.broadcast_notice_received, "notice", notice);
        // The badge reads 3: 2 unread from the letter plus 1 from the notice.
        assertEquals("3", unread.getText().toString());
        MessageDBHelper.getInstance().readLetter(me, me + 7);
        MessageDBHelper.getInstance().readNoticesOfCategory(me, 14);
        // This broadcast carries the same notice JSON, with unread still 1. The badge hides
        // anyway, so the count comes from the database, which readLetter and readNoticesOfCategory
        // have just cleared.
        broadcast(R.string.broadcast_notice_received, "notice", notice);
        assertEquals(View.GONE, unread.getVisibility());
        pushed.finish();

        // Re-tapping the place in front refreshes its page; tapping another switches to it.
        EventTabActivity events = tab(home, 0, EventTabActivity.class);
        // The tag follows FragmentPagerAdapter's naming, android:switcher:<pager id>:<position>,
        // so this finds the page at position 1 of the events pager.
        Fragment near = events.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":1");
        TextView hint = (TextView) near.getView().findViewById(R.id.xlistview_header_hint_textview);
        home.findViewById(R.id.option_me).performClick();
        assertEquals(3, home.getTabHost().getCurrentTab());
        // Tapping me while it is already in front must leave the events page alone: its
        // pull-to-refresh hint does not change.
        home.findViewById(R.id.option_me).performClick();
        assertFalse(hint.getText().toString().equals("正在刷新…"));
        home.findViewById(R.id.option_renrirex).performClick();
        assertEquals(0, home.getTabHost().getCurrentTab());
        // A second tap on the tab already in front refreshes that tab's page, so the list header
        // shows the refreshing hint.
        home.findViewById(R.id.option_renrirex).performClick();
        assertEquals("正在刷新…", hint.getText().toString());
    }

    @Test
    public void meTabShowsTheUserAndOpensItsScreens() throws Exception {
        member("13810000001", "家二");
        // The real-name approval passes on the server; the next sign-in brings the V badge.
        http("POST", "/standin/approve", "{\"mobile\":\"13810000001\"}");
        signIn("13810000001");
        HomeTabActivity home = next(HomeTabActivity.class);
        home.findViewById(R.id.option_me).performClick();
        MyActivity me = tab(home, 3, MyActivity.class);

        assertEquals("家二", ((TextView) me.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, me.findViewById(R.id.iv_v).getVisibility());
        ImageView portrait = (ImageView) me.findViewById(R.id.portrait);
        // The portrait arrives asynchronously. await polls until the ImageView holds a bitmap
        // wider than 1 pixel, which the 200x200 file from member satisfies.
        await("the portrait", () -> portrait.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() > 1);

        me.findViewById(R.id.my_friend).performClick();
        assertEquals("功能待开发", ShadowToast.getTextOfLatestToast());

        me.findViewById(R.id.mycount).performClick();
        // Only the started intent is checked here; the profile editor itself is never built.
        Intent modify = app().getNextStartedActivity();
        assertEquals(ModifyInfoActivity.class.getName(), modify.getComponent().getClassName());

        me.findViewById(R.id.my_look).performClick();
        MiddlemanActivity look = next(MiddlemanActivity.class);
        // The same MiddlemanActivity serves several pages, chosen by the id extra: 9 gives the
        // page titled 我的关注.
        assertEquals(9, look.getIntent().getIntExtra("id", 0));
        assertEquals("我的关注", ((TextView) look.findViewById(R.id.title)).getText().toString());

        me.findViewById(R.id.my_safety).performClick();
        MiddlemanActivity safety = next(MiddlemanActivity.class);
        assertEquals("认证", ((TextView) safety.findViewById(R.id.title)).getText().toString());
        // The 认证 page must show 实名认证 among the texts under its fragment container.
        assertTrue(texts(safety.findViewById(R.id.fragment_middleman)).contains("实名认证"));

        me.findViewById(R.id.setting).performClick();
        next(SettingActivity.class);
    }

    @Test
    public void settingsOpenEachScreenCloseAndExit() throws Exception {
        member("13810000002", "家三");
        // member has left a complete, signed-in account, so the shell can be built directly
        // without going through sign-in.
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        MyActivity me = tab(home, 3, MyActivity.class);
        me.findViewById(R.id.setting).performClick();
        SettingActivity settings = next(SettingActivity.class);

        // Each row pairs a settings view id with the activity its click must start. The rows are
        // checked one at a time, and each screen is finished once it has been taken.
        Object[][] rows = {
                { R.id.notify, NotificationSettingActivity.class },
                { R.id.not_disturb, DoNotDisturbActivity.class },
                { R.id.statement, AboutActivity.class },
                { R.id.feedback, FeedbackActivity.class },
                { R.id.shield_list, ShieldListActivity.class },
                { R.id.privace_setting, PrivaceSettingActivity.class } };
        for (Object[] row : rows) {
            settings.findViewById((Integer) row[0]).performClick();
            @SuppressWarnings("unchecked")
            Activity screen = next((Class<Activity>) row[1]);
            screen.finish();
        }

        // Close: the dialog goes and the launcher's home comes to the front; the app stays signed in.
        settings.findViewById(R.id.app_exit).performClick();
        // The app_exit dialog carries both a close button and an exit button in its decor view.
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.close).performClick();
        // Close starts the launcher's home intent, ACTION_MAIN with CATEGORY_HOME, dismisses the
        // dialog and leaves the token in place.
        Intent launcher = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotNull(RenrirexContext.getToken());

        // Exit: signed out, push stopped, the login screen started and the app's screens ended.
        settings.findViewById(R.id.app_exit).performClick();
        View exit = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.exit);
        // The exit button calls System.exit. This manager's checkExit throws, which turns the exit
        // into an exception carrying the status, and the test JVM keeps running. checkPermission
        // allows everything, so the other checks made meanwhile do not fail.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.performClick();
            // Reaching this line means the click returned without System.exit being called.
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is restored even when the click throws something else, so later
            // tests see the JVM as it was.
            System.setSecurityManager(before);
        }
        // After exit the session is gone both from memory and from the common preferences.
        assertNull(RenrirexContext.getPersonInfo());
        android.content.SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("common", Context.MODE_PRIVATE);
        assertFalse(saved.contains("personInfo"));
        assertFalse(saved.contains("token"));
        // The exit also records a started-service intent for PushService, matched here by
        // component name.
        Intent stop = app().getNextStartedService();
        assertEquals("com.renrirex.ruanruo.service.PushService", stop.getComponent().getClassName());
        Intent login = app().getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is tested as a bit, because other flags may be set alongside it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // All three screens opened in this test are finishing.
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());
        assertTrue(me.isFinishing());
    }

    /** Shields the user as the profile screen's 拉黑 does, through the app's call. */
    private static void shield(long userId) throws Exception {
        Result answer = new Result();
        RenrirexApi.shield(userId, answer);
        // RenrirexApi.shield answers through the callback held by answer. The test requires the
        // server's _c field to be 1.
        assertEquals(1, answer.get("the shield").getInt("_c"));
    }

    private static View row(ListView list, int position) {
        // Asking the adapter for a view with no recycled one builds a row from the adapter's
        // current data, rather than reading what the list last drew.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void blacklistListsShieldedUsersAndTogglesThem() throws Exception {
        member("13810000005", "黑一");
        member("13810000006", "黑二");
        // serverUser reads each account's record from the test server by mobile number, which
        // gives the ids to shield.
        long first = serverUser(13810000005L).getLong("userId");
        long second = serverUser(13810000006L).getLong("userId");
        // The last member call leaves 家四 signed in, so both shields below are made as 家四.
        member("13810000004", "家四");
        shield(first);
        shield(second);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.shield_list).performClick();
        ShieldListActivity blacklist = next(ShieldListActivity.class);
        ListView list = (ListView) blacklist.findViewById(R.id.shield_list);
        // The list loads asynchronously; await polls until both shielded users are in.
        await("the blacklist", () -> list.getAdapter().getCount() == 2);
        // A shielded user's row shows the name followed by the button text 移出黑名单.
        assertEquals("黑一 | 移出黑名单 |", texts(row(list, 0)));
        assertEquals("黑二 | 移出黑名单 |", texts(row(list, 1)));

        // A row built by row() is bound to the adapter item. Clicking its state button unshields
        // 黑一, and the same row then reads 加入黑名单: the user stays in this open list until the screen
        // is opened again.
        row(list, 0).findViewById(R.id.state).performClick();
        await("解除成功", () -> "解除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("黑一 | 加入黑名单 |", texts(row(list, 0)));
        // Opening the blacklist again reloads it from the server, where only 黑二 is still shielded.
        ListView again = (ListView) next(ShieldListActivity.class, settings).findViewById(R.id.shield_list);
        await("the shorter blacklist", () -> again.getAdapter().getCount() == 1);
        assertEquals("黑二 | 移出黑名单 |", texts(row(again, 0)));

        // The first list still shows 黑一, and tapping its button again shields that user anew.
        row(list, 0).findViewById(R.id.state).performClick();
        await("加入黑名单成功", () -> "加入黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("黑一 | 移出黑名单 |", texts(row(list, 0)));

        // Tapping the portrait in row 1 starts the profile screen, with that user's id under the
        // userid extra.
        row(list, 1).findViewById(R.id.portrait).performClick();
        Intent person = app().getNextStartedActivity();
        assertEquals(PersonInfoActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(second, person.getLongExtra("userid", 0));
    }

    /** Opens the blacklist again from the settings screen. */
    private static ShieldListActivity next(Class<ShieldListActivity> type, SettingActivity settings) throws Exception {
        // The click makes the settings screen start a fresh ShieldListActivity, and the inherited
        // next then takes that started screen.
        settings.findViewById(R.id.shield_list).performClick();
        return next(type);
    }

    @Test
    public void bannedAccountIsRefused() throws Exception {
        member("13810000007", "家七");
        // /standin/ban bans the account on the test server, and _c of 1 confirms the ban.
        assertEquals(1, new JSONObject(http("POST", "/standin/ban", "{\"mobile\":\"13810000007\"}")).getInt("_c"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.privace_setting).performClick();
        PrivaceSettingActivity privacy = next(PrivaceSettingActivity.class);
        privacy.findViewById(R.id.privace).performClick();
        // While the account is banned, the privacy toggle is refused with the ban toast.
        await("the ban", () -> "您的账号已被封禁，无法执行该操作！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0x1f, serverUser(13810000007L).getInt("setting"));

        // Passing banned false lifts the ban.
        http("POST", "/standin/ban", "{\"mobile\":\"13810000007\",\"banned\":false}");
        privacy.findViewById(R.id.privace).performClick();
        await("修改成功", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts lets the second await see a fresh 修改成功 rather than the one from the
        // first change. Between the refusal and the end, setting goes from 0x1f to 0x3f, which
        // differs only in bit 0x20.
        ShadowToast.reset();
        privacy.findViewById(R.id.privace).performClick();
        await("修改成功", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0x3f, serverUser(13810000007L).getInt("setting"));
    }

    @Test
    public void unroutedSettingsScreenOpensFromItsIntent() throws Exception {
        member("13810000008", "家八");
        // This SettingActivity lives in activity.main, not activity.setting. It is built straight
        // from its intent, shows the user's name, and its notify row starts the same notification
        // screen.
        com.renrirex.ruanruo.activity.main.SettingActivity other = Robolectric.buildActivity(
                com.renrirex.ruanruo.activity.main.SettingActivity.class).setup().get();
        assertEquals("家八", ((TextView) other.findViewById(R.id.name)).getText().toString());
        other.findViewById(R.id.notify).performClick();
        next(NotificationSettingActivity.class);
    }
}
