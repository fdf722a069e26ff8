/*
 * Generic success-or-failure callback, where failure carries the same value plus a cause.
 */
package org.eclipse.paho.client.mqttv3.renrirex;

public interface Callback<T> {
    void onSuccess(T t);

    void onFailure(T t, Throwable throwable);
}
