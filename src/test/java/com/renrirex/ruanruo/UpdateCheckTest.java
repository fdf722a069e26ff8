/*
 * Checks the splash screen's update prompt against a version posted to the test server: a newer
 * versionCode brings up a dialog naming the version and its log, cancelling goes on to the guide
 * screen, and confirming sends a view intent for the package link while the splash stays open.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.user.GuideActivity;
import com.renrirex.ruanruo.activity.user.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppTest {

    @After
    public void clearVersion() throws Exception {
        http("POST", "/standin/version", "");
    }

    /**
     * Gives back the latest alert dialog only once it exists and is showing; until then the lambda
     * yields null.
     */
    private AlertDialog updateDialog() throws Exception {
        return await("the update dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    @Test
    public void newerVersionAsksFirst() throws Exception {
        http("POST", "/standin/version",
                "{\"versionCode\":2,\"name\":\"1.1\",\"updateLog\":\"修复闪退\",\"url\":\"http://127.0.0.1/app.apk\"}");

        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = updateDialog();
        String desc = ((TextView) dialog.findViewById(R.id.desc)).getText().toString();
        assertTrue(desc, desc.contains("1.1") && desc.contains("修复闪退"));
        dialog.findViewById(R.id.confirm_cancel).performClick();
        assertFalse(dialog.isShowing());
        next(GuideActivity.class);

        // Without the reset, the first splash's dismissed dialog would still be the latest one.
        ShadowAlertDialog.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        updateDialog().findViewById(R.id.confirm_ok).performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/app.apk", browser.getDataString());
        // The sleep and the looper idle let any delayed step of the splash run, so the null check
        // shows the splash did not go on to another screen after the download link opened.
        Thread.sleep(2500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("splash stays after the download", app().getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
