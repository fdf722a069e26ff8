/*
 * Receives each incoming MQTT message wrapped as an MqttMsg.
 */
package org.eclipse.paho.client.mqttv3.renrirex;

public interface MqttListener {
    void onReceive(MqttMsg mqttMsg);
}
