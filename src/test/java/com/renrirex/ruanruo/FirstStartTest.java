/*
 * Walks a first launch through the splash, guide and login screens with Robolectric. It then
 * builds the splash once more to check that the saved guide_one flag sends the app straight to
 * login. next, inherited from AppTest, takes each started screen in the order the app opened it.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.user.GuideActivity;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.activity.user.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FirstStartTest extends AppTest {

    @Test
    public void firstStartShowsTheGuideOnceThenLogin() throws Exception {
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        GuideActivity guide = next(GuideActivity.class);
        // The clock starts before the splash is built and stops after the guide has arrived, so
        // the elapsed time covers the splash delay; 2000 ms is the floor asserted.
        assertTrue("splash waits its two seconds", System.currentTimeMillis() - start >= 2000);
        assertNull("no update dialog without a newer version", ShadowAlertDialog.getLatestAlertDialog());

        guide.findViewById(R.id.tv_login).performClick();
        next(LoginActivity.class);
        assertEquals("true", RuntimeEnvironment.getApplication()
                .getSharedPreferences("common", Context.MODE_PRIVATE).getString("guide_one", null));

        // On the second launch guide_one is already "true" in the common preferences, so the
        // splash skips the guide and login comes next.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(LoginActivity.class);
    }
}
