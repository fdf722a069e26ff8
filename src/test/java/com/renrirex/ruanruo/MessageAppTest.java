package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.service.PushService;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What the messages and push tests share: named users, the push service run as Android would, a user played by the test. */
public abstract class MessageAppTest extends AppTest {

    /** A signed-in user: id, token and name. */
    protected static final class Account {
        final long id;
        final String token;
        final String name;
        final String secretKey;

        Account(long id, String token, String name) {
            this.id = id;
            this.token = token;
            this.name = name;
            this.secretKey = RenrirexContext.getSecretKey();
        }

        /** One of the app's tokened calls made as this user (signed as the app signs), while the app is someone else. */
        JSONObject call(String path, JSONObject body) throws Exception {
            String nonce = Long.toHexString(System.nanoTime());
            StringBuilder signature = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest((token + secretKey + nonce).getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", x));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/renrirex" + path).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("token", token);
            c.setRequestProperty("nonce", nonce);
            c.setRequestProperty("signature", signature.toString());
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /** Signs in as the owner of the number and names the user, as the register screen does. */
    protected static Account account(String mobile, String name, int gender) throws Exception {
        signIn(mobile);
        saveProfile(new JSONObject().put("nickName", name).put("gender", gender));
        app().clearNextStartedActivities();
        return new Account(RenrirexContext.getPersonInfo().getUserId(), RenrirexContext.getToken(), name);
    }

    /** Opens the home screen, which asks for the push server; runs the push service it starts until it has subscribed the user's topic. */
    protected static HomeTabActivity home() throws Exception {
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        Intent start = await("the push service start", () -> app().getNextStartedService());
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        String me = String.valueOf(RenrirexContext.getPersonInfo().getUserId());
        subscribed(me, me);
        return home;
    }

    /** Waits until the broker has the client's subscription of the topic. */
    protected static void subscribed(String clientId, String topic) throws Exception {
        await(clientId + " subscribing " + topic, () -> {
            JSONObject all = new JSONObject(http("GET", "/standin/subscriptions", null));
            JSONArray topics = all.optJSONArray(clientId);
            for (int i = 0; topics != null && i < topics.length(); i++) {
                if (topic.equals(topics.getString(i))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Puts the app in the background, as when another app is in front. */
    protected static void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** The notification posted under the id, once it is there. */
    protected static Notification notification(int id) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return await("notification " + id, () -> shadowOf(manager).getNotification(id));
    }

    /** The row view of a list position (header rows counted), as the list would show it. */
    protected static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    /** The row the list shows at the adapter position. */
    protected static View shown(ListView list, int position) throws Exception {
        return await("row " + position, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return list.getChildAt(position - list.getFirstVisiblePosition());
        });
    }

    /** Taps the row at the adapter position, as a finger on the list does. */
    protected static void click(ListView list, int position) throws Exception {
        View view = shown(list, position);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** A user played by the test: its own MQTT client on the broker that /m/pushServer names, as the app's PushService connects. */
    protected static final class Peer implements AutoCloseable {
        final Account account;
        private final org.eclipse.paho.client.mqttv3.MqttClient client;
        private final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        /** The portrait name that the letters carry. */
        String portrait = "";

        Peer(Account account) throws Exception {
            this.account = account;
            String hosts = RenrirexContext.getHosts();
            client = new org.eclipse.paho.client.mqttv3.MqttClient(hosts.split(",")[0], String.valueOf(account.id),
                    new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(String.valueOf(account.id));
            options.setPassword(account.token.toCharArray());
            options.setCleanSession(true);
            client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    received.add(new String[] {topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
                }

                @Override
                public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
                }
            });
            client.connect(options);
            client.subscribe(String.valueOf(account.id), 1);
        }

        /** Sends a letter of the category to the topic in the envelope the app's sendLetter builds. */
        void send(String topic, int category, String body, String extra) throws Exception {
            PushMessage pm = new PushMessage();
            pm.category = category;
            pm.payload = new PushMessage.Payload();
            pm.payload.b = body;
            pm.payload.n = account.name;
            pm.payload.u = account.id;
            pm.payload.g = 1;
            pm.payload.p = portrait;
            pm.payload.e = extra;
            client.publish(topic, pm.toJsonString().getBytes(StandardCharsets.UTF_8), 1, false);
        }

        void subscribe(String topic) throws Exception {
            client.subscribe(topic, 1);
        }

        /** The next envelope that reached this user, with its topic; null when none comes in the time. */
        String[] next(long seconds) throws Exception {
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                String[] message = received.poll(20, TimeUnit.MILLISECONDS);
                if (message != null) {
                    return message;
                }
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            return null;
        }

        @Override
        public void close() throws Exception {
            client.disconnect();
            client.close();
        }
    }

    /** A later test of the class runs in a new application: the app's context, kept in statics once, is set anew. */
    @Before
    public void freshContext() throws Exception {
        if (RenrirexContext.appContext != null && RenrirexContext.appContext != RuntimeEnvironment.getApplication()) {
            Field inited = RenrirexContext.class.getDeclaredField("inited");
            inited.setAccessible(true);
            inited.set(null, false);
            RenrirexContext.init(RuntimeEnvironment.getApplication());
        }
    }

    /** Ends the push client this test's app started, so the next test of the class starts its own. */
    @After
    public void stopPush() throws Exception {
        Field field = PushService.class.getDeclaredField("client");
        field.setAccessible(true);
        Object client = field.get(null);
        if (client != null) {
            ((org.eclipse.paho.client.mqttv3.renrirex.MqttClient) client).disconnect();
            field.set(null, null);
        }
    }
}
