package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.user.LoginActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Runs the app under Robolectric against the stand-in server that the build starts on 127.0.0.1.
 * Each test class runs in a JVM of its own, as the app keeps its state in statics like a process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String SERVER = "http://127.0.0.1:" + System.getProperty("server.port", "18480");

    /** Keeps the answer of one of the app's calls. */
    protected static final class Result extends HttpResponseHandler {
        private volatile String result;

        @Override
        public void onSuccess(int urlOrdinal, String result) {
            this.result = result;
        }

        JSONObject get(String what) throws Exception {
            return new JSONObject(await(what, () -> result));
        }
    }

    @Before
    public void pointAtServer() throws Exception {
        RenrirexApi.URL_BASE = SERVER + "/renrirex";
        RenrirexApi.URL_PICTURE = RenrirexApi.URL_BASE + "/m/img/picture/";
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(SERVER.substring(SERVER.lastIndexOf(':') + 1)))) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Runs the main looper, its clock moving with the real one, while background work answers
     * through it, until the condition holds.
     */
    protected static <T> T await(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    protected static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Waits for the screen that the app starts next and creates it as Android would. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A next(Class<A> expected) throws Exception {
        Intent intent = await(expected.getSimpleName() + " to start", () -> {
            Intent started = app().getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && !started.getComponent().getClassName().equals(expected.getName())) {
                fail("started " + started.getComponent().getClassName() + " instead of " + expected.getName());
            }
            return started;
        });
        assertNotNull(intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs a screen started for a result, lets the test act on it, and hands its result back. */
    protected static <A extends Activity> A forResult(Activity from, Class<A> screen) throws Exception {
        Intent intent = await(screen.getSimpleName(), () -> shadowOf(from).getNextStartedActivityForResult()).intent;
        app().getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent);
        shadowOf(controller.get()).setCallingActivity(from.getComponentName());
        return controller.setup().get();
    }

    protected static void giveBack(Activity from, Activity screen, int requestCode) {
        assertTrue(screen.isFinishing());
        shadowOf(from).receiveResult(new Intent(from, screen.getClass()), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Gives the device a fresh fix, which the app's location monitor picks up; does not wait for the app to have it. */
    protected static void setDeviceLocation(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Puts the device at the place and waits until the app has it. */
    protected static void fix(double lat, double lng) throws Exception {
        setDeviceLocation(lat, lng);
        await("the fix", () -> RenrirexContext.getLocation().lat == lat && RenrirexContext.getLocation().lng == lng);
    }

    /** A picture on the device's storage, for the picker to list. */
    protected static File picture(String name) throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        File file = new File(pictures, name);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The tab activity of the place, built from the intent that HomeTabActivity's TabHost holds. */
    protected static <A extends Activity> A tab(HomeTabActivity home, int index, Class<A> type) {
        Intent intent = shadowOf(shadowOf(home.getTabHost()).getSpecByTag(String.valueOf(index))).getContentAsIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the login screen, types the number and asks for a code; the app fills the code in. */
    protected static LoginActivity requestCode(String mobile) throws Exception {
        return requestCode(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile);
    }

    protected static LoginActivity requestCode(LoginActivity login, String mobile) throws Exception {
        await("the public key", () -> RenrirexContext.getPublicKey());
        ((EditText) login.findViewById(R.id.phone)).setText(mobile);
        login.findViewById(R.id.verify_count).performClick();
        EditText code = (EditText) login.findViewById(R.id.verify);
        await("the code", () -> code.getText().length() > 0);
        return login;
    }

    /** Signs in as the owner of the number, as a user does on the login screen. */
    protected static void signIn(String mobile) throws Exception {
        LoginActivity login = requestCode(mobile);
        String before = RenrirexContext.getToken();
        login.findViewById(R.id.submit).performClick();
        await("the new token", () -> RenrirexContext.getToken() != null && !RenrirexContext.getToken().equals(before));
    }

    /** Saves profile keys through the app's own call, as the register and profile screens do. */
    protected static void saveProfile(JSONObject keys) throws Exception {
        String[] answer = new String[1];
        RenrirexApi.modifyUser(keys, new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                answer[0] = result;
            }
        });
        JSONObject user = new JSONObject(await("the profile", () -> answer[0])).getJSONObject("user");
        RenrirexContext.setPersonInfo(RenrirexContext.gson.fromJson(user.toString(), UserInfo.class));
    }

    /** What the stand-in server keeps of the user with this number. */
    protected static JSONObject serverUser(long mobile) throws Exception {
        return serverEntry("/standin/users", "mobile", mobile);
    }

    /** The entry of one of the stand-in server's lists (a control path) whose key holds the value. */
    protected static JSONObject serverEntry(String path, String key, long value) throws Exception {
        JSONArray entries = new JSONArray(http("GET", path, null));
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getLong(key) == value) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    /** The texts that a screen shows, in view order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Calls one of the stand-in server's paths directly (its control paths, for setting up a case). */
    protected static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
