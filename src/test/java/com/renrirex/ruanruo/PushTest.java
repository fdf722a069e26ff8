package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.service.PushAngelService;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The push connection: letters wait at the broker while the app is offline; a lost connection comes back by itself. */
public class PushTest extends MessageAppTest {

    private static boolean connected() throws Exception {
        Field field = PushService.class.getDeclaredField("client");
        field.setAccessible(true);
        Object client = field.get(null);
        return client != null && ((org.eclipse.paho.client.mqttv3.renrirex.MqttClient) client).isConnected();
    }

    /** The next service the app started, of the class, run as Android would; the others started before it are left. */
    private static void run(Class<? extends android.app.Service> type) throws Exception {
        Intent intent = await(type.getSimpleName() + " start", () -> {
            Intent next = app().getNextStartedService();
            while (next != null && !next.getComponent().getClassName().equals(type.getName())) {
                next = app().getNextStartedService();
            }
            return next;
        });
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void offlineLettersAndReconnect() throws Exception {
        Account a = account("13820000015", "阿午", 1);
        Account b = account("13820000016", "阿未", 2);
        home();
        // The service keeps itself alive: a repeating alarm re-sends its start, and a watchdog is started.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        assertEquals(PushService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        try (Peer peer = new Peer(a)) {
            // Push stopped (as a logout does): letters sent meanwhile wait at the broker.
            PushService.actionStop(RuntimeEnvironment.getApplication());
            run(PushService.class);
            assertTrue(!connected());
            // The first letter's portrait is slow to come, the second's quick: in the background the
            // notification that stays is still the newer letter's.
            background();
            CountDownLatch slowServed = new CountDownLatch(1);
            HttpServer portraits = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            portraits.createContext("/", exchange -> {
                boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                try {
                    Thread.sleep(slow ? 1000 : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                if (slow) {
                    slowServed.countDown();
                }
            });
            portraits.setExecutor(Executors.newCachedThreadPool());
            portraits.start();
            RenrirexApi.URL_PICTURE = "http://127.0.0.1:" + portraits.getAddress().getPort() + "/";
            peer.portrait = "slow";
            peer.send(String.valueOf(b.id), 1, "一", null);
            peer.portrait = "";
            peer.send(String.valueOf(b.id), 1, "二", null);
            assertNull(MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21));

            // The watchdog finds the service gone and starts it; the waiting letters arrive in order.
            run(PushAngelService.class);
            run(PushService.class);
            List<Letter> letters = await("the waiting letters", () -> {
                List<Letter> stored = MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21);
                return stored != null && stored.size() == 2 ? stored : null;
            });
            assertEquals("一", letters.get(0).getContent());
            assertEquals("二", letters.get(1).getContent());
            assertTrue(letters.get(0).getId() < letters.get(1).getId());
            assertTrue(letters.get(0).getTime() <= letters.get(1).getTime());
            assertTrue(Math.abs(System.currentTimeMillis() - letters.get(1).getTime()) < 60000);
            await("the slow portrait", () -> slowServed.getCount() == 0);
            Thread.sleep(500);
            assertEquals("二", notification(10).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            portraits.stop(0);

            // The broker drops the connection: the client comes back by itself and gets what was sent meanwhile.
            http("POST", "/standin/disconnect", new JSONObject().put("mobile", "13820000016").toString());
            await("the lost connection", () -> !connected());
            peer.send(String.valueOf(b.id), 1, "三", null);
            await("the letter after the reconnect", () -> {
                List<Letter> stored = MessageDBHelper.getInstance().getLetters(b.id, a.id, 0, 21);
                return stored != null && stored.size() == 3 && "三".equals(stored.get(2).getContent());
            });
            assertTrue(connected());
        }
    }
}
