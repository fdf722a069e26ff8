/*
 * Walks the app from SplashActivity as a user would and prints each screen's visible texts after
 * its class name. following waits for the next started intent and builds that screen from its
 * class name by reflection, passing the intent on; run taps past GuideActivity and signs in on
 * LoginActivity when either appears.
 */
package com.renrirex.ruanruo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.user.GuideActivity;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.activity.user.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): runs the app from its launcher against the stand-in server and
 * prints what each screen shows as it moves on. Not part of the test run.
 */
public class AppRun extends AppTest {

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
    }

    private static Activity following() throws Exception {
        // Any started screen counts, whatever its class.
        Intent intent = await("the next screen", () -> app().getNextStartedActivity());
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        show(screen);
        return screen;
    }

    @Test
    public void run() throws Exception {
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Activity screen = following();
        if (screen instanceof GuideActivity) {
            screen.findViewById(R.id.tv_login).performClick();
            screen = following();
        }
        if (screen instanceof LoginActivity) {
            // The number comes from the mobile system property, with a default when it is unset.
            String mobile = System.getProperty("mobile", "13800138000");
            System.out.println("== signing in as " + mobile);
            requestCode((LoginActivity) screen, mobile).findViewById(R.id.submit).performClick();
            following();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
