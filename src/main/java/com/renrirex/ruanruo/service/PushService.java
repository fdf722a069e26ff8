/*
 * Keeps one shared MQTT client alive inside an Android service and lets other code publish,
 * subscribe and unsubscribe through static methods. actionStart and actionStop send START or STOP
 * intents to the service. onStart turns these into start or stop: start builds the static client
 * from the logged-in person's user id, token and hosts and connects it, and stop disconnects and
 * drops it. Incoming messages are parsed into PushMessage objects and passed to
 * PushMessageListener. Each static call answers the caller's handler with one Message whose arg1
 * is 200 on success or 500 on failure, with the Throwable in obj.
 */
package com.renrirex.ruanruo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.receiver.PushMessageListener;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.renrirex.Callback;
import org.eclipse.paho.client.mqttv3.renrirex.MqttClient;
import org.eclipse.paho.client.mqttv3.renrirex.MqttListener;
import org.eclipse.paho.client.mqttv3.renrirex.MqttMsg;

public class PushService extends Service {
    /**
     * Static, so it is shared by the service instance and the static publish, subscribe and
     * unsubscribe calls. It is null before start has built it and after stop; in that state those
     * calls answer 500 at once. Only start and stop, both synchronized, assign it.
     */
    private static MqttClient client;

    public static String MQTT_CLIENT_ID = "renrirex";
    /**
     * Built once when the class loads, so a later change to MQTT_CLIENT_ID does not change these
     * action strings.
     */
    private static final String ACTION_START = MQTT_CLIENT_ID + ".START";
    private static final String ACTION_STOP = MQTT_CLIENT_ID + ".STOP";
    // Log tag
    public static final String TAG = "PushService";

    // Static method to start the service
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    // Static method to stop the service
    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_STOP);
        // Stopping also goes through startService: onStart receives the STOP intent and
        // disconnects the client, but the service itself keeps running.
        ctx.startService(i);
    }

    /**
     * Publishes asynchronously through the shared client. The handler's Message is obtained when
     * the callback is created and sent once, from onSuccess with arg1 200 or from onFailure with
     * arg1 500 and the Throwable in obj. The null checks skip the reply when the handler gives
     * back no Message.
     */
    public static void publish(String topic, String msg, final HttpResponseHandler handler) {
        if (client != null) {
            client.publish(topic, msg, new Callback<IMqttToken>() {
                Message message = handler.obtainMessage();

                @Override
                public void onSuccess(IMqttToken v) {
                    Log.d(TAG, "publish message success!");
                    if (message != null) {
                        this.message.arg1 = 200;
                        this.message.sendToTarget();
                    }
                }

                @Override
                public void onFailure(IMqttToken v, Throwable e) {
                    Log.e(TAG, "publish message failure!");
                    if (message != null) {
                        this.message.arg1 = 500;
                        this.message.obj = e;
                        this.message.sendToTarget();
                    }
                }
            });
        } else {
            // Without a client no request is made, but the caller still gets a 500 reply carrying
            // a RuntimeException, so its handler runs either way.
            Message message = handler.obtainMessage();
            if (message != null) {
                message.arg1 = 500;
                message.obj = new RuntimeException("mqtt client not init");
                message.sendToTarget();
            }
        }
    }

    /**
     * Follows the same reply contract as publish: one Message per call, 200 on success, 500 plus
     * the Throwable on failure or when no client exists.
     */
    public static void subscribe(String topic, final HttpResponseHandler handler) {
        Log.d(TAG, "topic  " + topic);
        if (client != null) {
            client.subscribe(topic, new Callback<IMqttToken>() {

                Message message = handler.obtainMessage();

                @Override
                public void onSuccess(IMqttToken v) {
                    Log.d(TAG, "subscribe topic success!");
                    if (message != null) {
                        this.message.arg1 = 200;
                        this.message.sendToTarget();
                    }
                }

                @Override
                public void onFailure(IMqttToken v, Throwable e) {
                    Log.e(TAG, "subscribe topic failure!");
                    if (message != null) {
                        this.message.arg1 = 500;
                        this.message.obj = e;
                        this.message.sendToTarget();
                    }
                }
            });
        } else {
            Message message = handler.obtainMessage();
            if (message != null) {
                message.arg1 = 500;
                message.obj = new RuntimeException("mqtt client not init");
                message.sendToTarget();
            }
        }
    }

    /**
     * Mirrors subscribe for removing a topic, with the same 200 or 500 Message sent to handler.
     */
    public static void unsubscribe(String topic, final HttpResponseHandler handler) {
        if (client != null) {
            client.unsubscribe(topic, new Callback<IMqttToken>() {
                Message message = handler.obtainMessage();

                @Override
                public void onSuccess(IMqttToken v) {
                    Log.d(TAG, "unsubscribe topic success!");
                    if (message != null) {
                        this.message.arg1 = 200;
                        this.message.sendToTarget();
                    }
                }

                @Override
                public void onFailure(IMqttToken v, Throwable e) {
                    Log.e(TAG, "unsubscribe topic failure!");
                    if (message != null) {
                        this.message.arg1 = 500;
                        this.message.obj = e;
                        this.message.sendToTarget();
                    }
                }
            });
        } else {
            Message message = handler.obtainMessage();
            if (message != null) {
                message.arg1 = 500;
                message.obj = new RuntimeException("mqtt client not init");
                message.sendToTarget();
            }
        }
    }


    @Override
    public void onCreate() {
        Log.d(TAG, "Creating service");
        //保证service的自启动
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        intent.setAction(ACTION_START);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this same START intent, so
        // creating the service again leaves a single live alarm.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 1分钟判断一下service是否已经关闭
        long sendTime = System.currentTimeMillis();
        // Sends the START intent about once a minute, first at the current time. The timing is
        // inexact, so the system may batch it. Each delivery reaches onStart and then start, which
        // returns early while the client is connected.
        manager.setInexactRepeating(AlarmManager.RTC, sendTime, 1000 * 60, pIntent);
        // 开启自启动守护service
        Intent pushAngelService = new Intent(getBaseContext(), PushAngelService.class);
        startService(pushAngelService);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        // 启动守护service
        Intent pushAngelService = new Intent(getBaseContext(), PushAngelService.class);
        startService(pushAngelService);
        // stop clears the static client, so a later start builds and connects a fresh one.
        if (client != null) {
            stop();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "Service started with intent=" + intent);
        // Do an appropriate action based on the intent.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
        } else {
            start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the intents and the static methods instead.
        return null;
    }

    // Start MQTT client
    synchronized private void start() {
        Log.d(TAG, "Starting service...");
        // Do nothing, if the service is already running.
        if (client != null && client.isConnected()) {
            Log.w(TAG, "Attempt to start connection that is already active");
            return;
        }
        // Initialised before the person info and hosts are read, because the client needs both;
        // with no person info, no client is built or connected.
        RenrirexContext.init(getApplicationContext());
        if (RenrirexContext.getPersonInfo() == null) {
            Log.d(TAG, "pushService not started cause the personInfo is null");
            return;
        }
        // Create and connect
        if (client == null && RenrirexContext.getHosts() != null) {
            try {
                client = new MqttClient(String.valueOf(RenrirexContext.getPersonInfo().getUserId()), RenrirexContext.getPersonInfo().getToken(),RenrirexContext.getHosts());
            } catch (Exception e) {
                Log.e(TAG, "mqtt broker host error");
                return;
            }
            client.listener(new MqttListener() {
                @Override
                public void onReceive(MqttMsg msg) {
                    try {
                        Log.d(TAG, "收到了自定义消息。消息内容是：" + RenrirexContext.gson.toJson(msg));
                        // The message content is parsed as JSON into a PushMessage, while id and
                        // time come from the MQTT message itself. A parse error is logged and the
                        // message dropped, so one bad message does not end the listener.
                        PushMessage pm = RenrirexContext.gson.fromJson(msg.getContent(), PushMessage.class);
                        pm.id = msg.getId();
                        pm.time = msg.getTime();
                        PushMessageListener.receive(pm);
                    } catch (Exception e) {
                        Log.e(TAG, "消息解析出错");
                    }
                }
            });
        }
        // A client that is present but not connected connects again; a connect that is still
        // running is left alone, so no second client with the same id is made.
        if (client != null) {
            client.connect(new Callback<IMqttToken>() {
                @Override
                public void onFailure(IMqttToken v, Throwable e) {
                    Log.e(TAG, "connect mqtt broker failure");
                }

                @Override
                public void onSuccess(IMqttToken v) {
                    Log.d(TAG, "connect mqtt broker success");
                }
            });
        }
    }

    // Stop the MQTT client
    synchronized private void stop() {
        // A client that is not connected yet is disconnected and dropped too, so a pending connect ends.
        if (client == null || !client.isConnected()) {
            Log.w(TAG, "Attempt to stop connection not active.");
        }

        // After this the static calls reply 500 until start has built a new client.
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }
}
