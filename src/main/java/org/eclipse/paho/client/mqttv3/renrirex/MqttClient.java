/*
 * Wraps a Paho asynchronous MQTT client so callers connect, subscribe, publish and receive
 * messages through simple callbacks instead of Paho action listeners. The constructor builds the
 * client and its connect options once, and every method then works through that one shared
 * AsyncClient. The callback given to connect is stored, and publish and connection-loss handling
 * reuse it when they reconnect. A successful connect also subscribes to the topic named after the
 * user id. Incoming messages reach only the MqttListener registered through listener, and that
 * call also installs the reconnect-on-loss behaviour.
 */
package org.eclipse.paho.client.mqttv3.renrirex;

import java.nio.charset.Charset;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.util.IDUtil;
import org.eclipse.paho.client.mqttv3.util.Strings;

import com.renrirex.ruanruo.utils.IDGenerator;

public class MqttClient {
    private AsyncClient mqttAsyncClient;
    private MqttConnectOptions options;
    /**
     * Holds the callback from the last connect call; it stays null until connect runs, and
     * reconnects before then report to no one.
     */
    private Callback<IMqttToken> connCallback;

    private MqttClient() {}

    /**
     * The uid serves as both the MQTT client id and the user name, and the token serves as the
     * password.
     */
    public MqttClient(String uid, String token, String hostStr) throws Exception {
        if (Strings.isEmpty(uid)) throw new IllegalArgumentException("user id cannot be empty!");
        if (Strings.isEmpty(token)) throw new IllegalArgumentException("user token cannot be empty!");
        if (Strings.isEmpty(hostStr)) throw new IllegalArgumentException("broker host string cannot be empty!");

        // hostStr is a comma-separated list of broker URIs
        String[] hosts = hostStr.split(",");
        MemoryPersistence store = new MemoryPersistence();
        // Only the first URI goes to the client itself, while the full list goes into the options
        // below for connect to use.
        mqttAsyncClient = new AsyncClient(hosts[0], uid, store);
        options = new MqttConnectOptions();
        options.setUserName(uid);
        options.setPassword(token.toCharArray());
        options.setConnectionTimeout(10);
        // With a persistent session the broker keeps this client id's QoS 1 subscriptions and
        // queued messages across reconnects, while local session state lives only in memory.
        options.setCleanSession(false);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setServerURIs(hosts);
    }

    public void connect(Callback<IMqttToken> cb) {
        // The assert runs only with assertions enabled; otherwise a null cb is stored, and the
        // null checks in backgroundConnect keep results from failing on it.
        assert cb != null : "Callback should not be null.";
        this.connCallback = cb;
        backgroundConnect(cb);
    }

    public void subscribe(String topic, final Callback<IMqttToken> cb) {
        try {
            // Subscribes at QoS 1, and Paho calls the listener asynchronously, so cb may run after
            // subscribe has returned.
            mqttAsyncClient.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    cb.onSuccess(asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    cb.onFailure(asyncActionToken, exception);
                }
            });
        } catch (Exception e) {
            // An exception thrown synchronously by Paho reaches cb with a null token and a generic
            // message; the original exception is not passed on.
            cb.onFailure(null, new RuntimeException("subscribe topic failure"));
        }
    }

    public void unsubscribe(String topic, final Callback<IMqttToken> cb) {
        try {
            mqttAsyncClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    cb.onSuccess(asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    cb.onFailure(asyncActionToken, exception);
                }
            });
        } catch (Exception e) {
            cb.onFailure(null, new RuntimeException("unsubscribe topic failure"));
        }

    }

    private void backgroundConnect(final Callback<IMqttToken> cb) {
        try {
            // When a connect is already in progress or done, nothing starts, so repeated calls
            // from publish or connectionLost never open a second attempt, and in that case cb is
            // never called.
            if (!mqttAsyncClient.getComms().isConnecting() && !mqttAsyncClient.isConnected()) {
                mqttAsyncClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // subscribe to the user's own topic once connected
                        try {
                            // Auto-subscribes to the topic named after the user id. If this fails,
                            // cb.onFailure runs instead of cb.onSuccess.
                            mqttAsyncClient.subscribe(options.getUserName(), 1);
                        } catch (MqttException e) {
                            e.printStackTrace();
                            if (cb != null) cb.onFailure(asyncActionToken, e);
                            return;
                        }
                        if (cb != null) cb.onSuccess(asyncActionToken);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (cb != null) cb.onFailure(asyncActionToken, exception);
                    }
                });
            }
        } catch (Exception e) {
            if (cb != null) cb.onFailure(null, new RuntimeException("connect mqtt broker failure"));
        }

    }

    public void publish(String to, String message, final Callback<IMqttToken> cb) {

        // Example: if the link has dropped, this starts a reconnect with the stored connect
        // callback and waits 150 ms, and the check below fails the publish with "Disconnected"
        // unless the connection came up in that window.
        if (!mqttAsyncClient.isConnected()) {
            backgroundConnect(connCallback);
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!mqttAsyncClient.isConnected()) {
            cb.onFailure(null, new Throwable("Disconnected"));
        } else {

            try {
                // Each client subscribes to its own user id on connect, so passing a user id as
                // the topic reaches that user; the payload is sent as UTF-8 at QoS 1 without the
                // retained flag.
                mqttAsyncClient.publish(to, message.getBytes(Charset.forName("UTF-8")), 1, false, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        cb.onSuccess(asyncActionToken);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        cb.onFailure(asyncActionToken, exception);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                cb.onFailure(null, new RuntimeException("send message error"));
            }
        }

    }

    public void disconnect() {
        try {
            // Failures are only printed, so callers get no signal that the disconnect failed.
            mqttAsyncClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void listener(final MqttListener listener) {

        // Paho holds a single callback, so each call replaces the previously registered listener.
        mqttAsyncClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                // wait a bit before trying to reconnect
                try {
                    // Waits five seconds, then reconnects with the stored connect callback;
                    // backgroundConnect does nothing if another connect has already started.
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                backgroundConnect(connCallback);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String content = new String(message.getPayload(), Charset.forName("UTF-8"));
                // The message gets a locally generated id rather than one from the broker, and its
                // time comes from IDUtil.getMessageTime, which shifts the id right 23 bits and
                // adds a fixed epoch; the topic is not passed on.
                long id = IDGenerator.nextId();
                MqttMsg msg = new MqttMsg(id, IDUtil.getMessageTime(id), content);
                listener.onReceive(msg);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

    }

    public boolean isConnected() {
        return mqttAsyncClient.isConnected();
    }

    // Paho keeps its ClientComms protected; this exposes it for backgroundConnect's isConnecting() check.
    private static class AsyncClient extends MqttAsyncClient {
        AsyncClient(String serverURI, String clientId, MemoryPersistence store) throws MqttException {
            super(serverURI, clientId, store);
        }

        ClientComms getComms() {
            return comms;
        }
    }
}
