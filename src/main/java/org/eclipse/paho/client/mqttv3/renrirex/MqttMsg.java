package org.eclipse.paho.client.mqttv3.renrirex;

/**
 * A received MQTT message: its id, arrival time and UTF-8 text.
 */
public class MqttMsg {
    private final long id;
    private final long time;
    private final String content;

    public MqttMsg(long id, long time, String content) {
        this.id = id;
        this.time = time;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
