/*
 * Drives each screen reached from the settings screen through its views, then checks the server's
 * user record, the local profile and the stored preferences. Every test signs in a fresh member
 * through settings() and opens a screen with open(), which clicks a settings row and takes the
 * next started activity. Each test then waits on the toast that a finished server call shows.
 * Privacy and notifications share one setting int, so each screen must keep the other's bits.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.renrirex.PushQuestionImage;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.setting.AboutActivity;
import com.renrirex.ruanruo.activity.setting.AgreementActivity;
import com.renrirex.ruanruo.activity.setting.DoNotDisturbActivity;
import com.renrirex.ruanruo.activity.setting.FeedbackActivity;
import com.renrirex.ruanruo.activity.setting.NotificationSettingActivity;
import com.renrirex.ruanruo.activity.setting.PrivaceSettingActivity;
import com.renrirex.ruanruo.activity.setting.SettingActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.widget.pickerview.PickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** The screens that the settings screen opens, each used as a user would. */
public class SettingsTest extends AppTest {

    /** A signed-in user with a profile, on the settings screen. */
    private static SettingActivity settings(String mobile) throws Exception {
        // The nickname is a prefix plus the last two digits of the mobile: for 13810000010,
        // substring(9) gives 10.
        HomeTest.member(mobile, "设" + mobile.substring(9));
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Clicks a row on the settings screen and returns the screen it started, typed by the caller.
     */
    private static <A extends Activity> A open(SettingActivity settings, int row, Class<A> screen) throws Exception {
        settings.findViewById(row).performClick();
        return next(screen);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the setting bits from the server's record of the user, looked up by the mobile as a
     * long.
     */
    private static int serverSetting(String mobile) throws Exception {
        return serverUser(Long.parseLong(mobile)).getInt("setting");
    }

    @Test
    public void privacyAndNotificationsSaveTheirBits() throws Exception {
        String mobile = "13810000010";
        SettingActivity settings = settings(mobile);
        // A new member starts with the five low bits set, one for each notification box, and the
        // 0x20 privacy bit clear.
        assertEquals(0x1f, serverSetting(mobile));

        // Privacy: each toggle is sent at once with 0x20 set or cleared.
        PrivaceSettingActivity privacy = open(settings, R.id.privace_setting, PrivaceSettingActivity.class);
        assertFalse(checked(privacy, R.id.privace));
        click(privacy, R.id.privace);
        await("修改成功", () -> "修改成功".equals(toast()));
        assertEquals(0x3f, serverSetting(mobile));
        assertEquals(0x3f, RenrirexContext.getPersonInfo().getSetting());
        // Without this reset, the success toast from the last save would satisfy the next wait
        // before the new call returns.
        ShadowToast.reset();
        click(privacy, R.id.privace);
        await("修改成功", () -> "修改成功".equals(toast()));
        assertEquals(0x1f, serverSetting(mobile));
        ShadowToast.reset();
        // A third toggle leaves privacy on, so the notification save below must keep 0x20.
        click(privacy, R.id.privace);
        await("修改成功", () -> "修改成功".equals(toast()));
        click(privacy, R.id.back);
        assertTrue(privacy.isFinishing());

        // Notifications: the boxes show the bits; save sends them, keeping the privacy bit.
        NotificationSettingActivity notifications = open(settings, R.id.notify, NotificationSettingActivity.class);
        for (int box : new int[] { R.id.ask, R.id.answer, R.id.private_letter, R.id.evaluate, R.id.praise }) {
            assertTrue(checked(notifications, box));
        }
        click(notifications, R.id.ask);
        click(notifications, R.id.praise);
        ShadowToast.reset();
        click(notifications, R.id.save);
        await("修改成功", () -> "修改成功".equals(toast()));
        assertTrue(notifications.isFinishing());
        // Unticking ask and praise clears 0x11 between them: 0x3f becomes 0x2e, with 0x20 still
        // set.
        assertEquals(0x02 | 0x04 | 0x08 | 0x20, serverSetting(mobile));
        assertEquals(0x2e, RenrirexContext.getPersonInfo().getSetting());

        // Back after a change saves too; the boxes show what was saved.
        notifications = open(settings, R.id.notify, NotificationSettingActivity.class);
        assertFalse(checked(notifications, R.id.ask));
        assertTrue(checked(notifications, R.id.answer));
        assertFalse(checked(notifications, R.id.praise));
        click(notifications, R.id.evaluate);
        ShadowToast.reset();
        // The back key with an unsaved change does not finish at once; the screen waits for the
        // save to succeed.
        notifications.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(notifications.isFinishing());
        await("修改成功", () -> "修改成功".equals(toast()));
        assertTrue(notifications.isFinishing());
        // Unticking evaluate clears 0x08: 0x2e becomes 0x26.
        assertEquals(0x26, serverSetting(mobile));
        // The profile JSON stored under personInfo in the common preferences carries the same
        // bits.
        assertEquals(0x26, new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("common", Context.MODE_PRIVATE).getString("personInfo", "{}")).getInt("setting"));
    }

    @Test
    public void doNotDisturbSavesTheCallTimes() throws Exception {
        String mobile = "13810000011";
        SettingActivity settings = settings(mobile);
        DoNotDisturbActivity quiet = open(settings, R.id.not_disturb, DoNotDisturbActivity.class);
        // Do-not-disturb starts off, with the call-time section hidden until the box is ticked.
        assertFalse(checked(quiet, R.id.not_disturb_box));
        assertEquals(View.GONE, quiet.findViewById(R.id.call_time_layout).getVisibility());

        click(quiet, R.id.not_disturb_box);
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.call_time_layout).getVisibility());
        click(quiet, R.id.call_time);
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.call_times_layout).getVisibility());

        // Both wheels start at 00:00, and equal start and end times are refused with a toast while
        // the dialog stays open.
        click(quiet, R.id.call_time_content);
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        TextView shown = (TextView) picker.findViewById(R.id.show_chosed_date);
        assertEquals("00:00 ~ 00:00", shown.getText().toString());
        picker.findViewById(R.id.call_time_confirm).performClick();
        assertEquals("开始时间和结束时间不能相同", toast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((PickerView) picker.findViewById(R.id.begin_hour)).setCurrentItem(8);
        ((PickerView) picker.findViewById(R.id.begin_min)).setCurrentItem(30);
        ((PickerView) picker.findViewById(R.id.end_hour)).setCurrentItem(22);
        // Hour and minute items are picked by an index equal to their value: items 8 and 30 give
        // 08:30, and the untouched end minute stays 00.
        assertEquals("08:30 ~ 22:00", shown.getText().toString());
        picker.findViewById(R.id.call_time_confirm).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("08:30 ~ 22:00", ((TextView) quiet.findViewById(R.id.call_time_content)).getText().toString());

        click(quiet, R.id.save);
        await("保存成功", () -> "保存成功".equals(toast()));
        assertTrue(quiet.isFinishing());
        // The server keeps both flags as 1 and the times as HH:mm strings.
        JSONObject user = serverUser(Long.parseLong(mobile));
        assertEquals(1, user.getInt("disturb"));
        assertEquals(1, user.getInt("callTime"));
        assertEquals("08:30", user.getString("callBegin"));
        assertEquals("22:00", user.getString("callEnd"));

        // Switching call time off prompts the first time only; back saves the change.
        quiet = open(settings, R.id.not_disturb, DoNotDisturbActivity.class);
        assertEquals("08:30 ~ 22:00", ((TextView) quiet.findViewById(R.id.call_time_content)).getText().toString());
        // Turning call time off shows a titled prompt; confirming it stores firstclosecalltime as
        // false, so later toggles go without it.
        click(quiet, R.id.call_time);
        View prompt = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("来电时间", ((TextView) prompt.findViewById(R.id.show_title)).getText().toString());
        prompt.findViewById(R.id.show_prompt_confirm).performClick();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("common", Context.MODE_PRIVATE)
                .getBoolean("firstclosecalltime", true));
        // Two more taps turn call time on and off again, and no new prompt appears: the latest
        // dialog is still the closed one.
        click(quiet, R.id.call_time);
        click(quiet, R.id.call_time);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowToast.reset();
        // Back with unsaved changes saves, as the save toast and the server's callTime of 0 show.
        click(quiet, R.id.back);
        await("保存成功", () -> "保存成功".equals(toast()));
        user = serverUser(Long.parseLong(mobile));
        assertEquals(1, user.getInt("disturb"));
        assertEquals(0, user.getInt("callTime"));
        assertEquals(0, RenrirexContext.getPersonInfo().getCallTime());
    }

    @Test
    public void feedbackSendsTextAndPictures() throws Exception {
        // Four JPEGs of widths 100 to 400 in the camera folder give the picture picker more items
        // than its limit of 3 allows.
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        for (int i = 1; i <= 4; i++) {
            ImageIO.write(new BufferedImage(100 * i, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "f" + i + ".jpg"));
        }
        String mobile = "13810000012";
        SettingActivity settings = settings(mobile);
        FeedbackActivity feedback = open(settings, R.id.feedback, FeedbackActivity.class);

        // Sending with no text is refused before any picture is picked.
        click(feedback, R.id.send_feedback);
        assertEquals("请描述你的意见，我们会尽快处理的。", toast());

        // The add tile opens the picker for 3; a fourth pick is refused there.
        GridView grid = (GridView) feedback.findViewById(R.id.feedback_pics);
        // With no pictures the grid holds a single tile, and tapping it opens the picker for
        // result.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        PicsActivity picker = forResult(feedback, PicsActivity.class);
        assertEquals(3, picker.getIntent().getIntExtra("canCheckedCount", 0));
        GridView picks = (GridView) picker.findViewById(R.id.id_gridView);
        // The four clicks below use positions 1 to 4, so the wait needs at least five items.
        await("the pictures", () -> picks.getAdapter() != null && picks.getAdapter().getCount() >= 5);
        for (int i = 1; i <= 4; i++) {
            picks.getAdapter().getView(i, null, picks).findViewById(R.id.id_item_image).performClick();
        }
        // Three picks fill the limit, and the fourth is refused with a toast.
        assertEquals("不能超过3张", toast());
        picker.findViewById(R.id.done).performClick();
        giveBack(feedback, picker, 1);
        assertEquals(3, grid.getAdapter().getCount());

        // A picture opens the preview, which hands back the list with one removed.
        grid.performItemClick(null, 1, 1);
        // Tapping picture 1 opens PushQuestionImage for result, with its position and the current
        // list under oldPics.
        Intent preview = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(PushQuestionImage.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));
        ArrayList<String> kept = new ArrayList<>(preview.getStringArrayListExtra("oldPics"));
        assertEquals(3, kept.size());
        kept.remove(1);
        // The preview's result is faked with picture 1 removed under newPics, and the screen's
        // static selection must then equal it.
        shadowOf(feedback).receiveResult(preview, Activity.RESULT_OK, new Intent().putStringArrayListExtra("newPics", kept));
        assertEquals(kept, FeedbackActivity.mNewSelectedImages);
        assertEquals(3, grid.getAdapter().getCount());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("  希望能按距离排序  ");
        // The text is sent with its surrounding spaces, and the stored content comes back trimmed.
        click(feedback, R.id.send_feedback);
        // The success toast text ends in a space, and the match is exact on that.
        await("提交成功", () -> "提交成功 ".equals(toast()));
        assertTrue(feedback.isFinishing());

        // The server's /standin/feedback listing holds every user's feedback; the loop keeps the
        // last entry with this user's id.
        JSONArray stored = new JSONArray(http("GET", "/standin/feedback", null));
        JSONObject mine = null;
        long me = RenrirexContext.getPersonInfo().getUserId();
        for (int i = 0; i < stored.length(); i++) {
            if (stored.getJSONObject(i).getLong("userId") == me) {
                mine = stored.getJSONObject(i);
            }
        }
        assertEquals("希望能按距离排序", mine.getString("content"));
        assertEquals(2, mine.getJSONArray("pictures").length());
        // Only two pictures remain after the removal, and the first is fetched back as a non-empty
        // picture.
        assertTrue(http("GET", "/renrirex/m/img/picture/" + mine.getJSONArray("pictures").getString(0), null).length() > 0);
    }

    @Test
    public void aboutShowsTheVersionAndTheAgreement() throws Exception {
        SettingActivity settings = settings("13810000013");
        AboutActivity about = open(settings, R.id.statement, AboutActivity.class);
        // The version shown must match versionName from the package manager.
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) about.findViewById(R.id.version)).getText().toString());

        click(about, R.id.treaty);
        AgreementActivity agreement = next(AgreementActivity.class);
        // A text longer than 100 characters shows that the agreement loaded, not an empty view.
        assertTrue(((TextView) agreement.findViewById(R.id.agreement_text)).getText().length() > 100);
        click(agreement, R.id.back);
        assertTrue(agreement.isFinishing());
    }
}
