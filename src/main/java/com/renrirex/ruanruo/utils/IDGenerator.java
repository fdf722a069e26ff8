package com.renrirex.ruanruo.utils;

/**
 * Ids in the layout that org.eclipse.paho.client.mqttv3.util.IDUtil reads: milliseconds since
 * 1321929000000 above bit 23, a sequence in bits 5 to 22, and the type (0 here) in bits 0 to 4.
 */
public class IDGenerator {

    private static final long EPOCH = 1321929000000L;
    private static final long MAX_SEQUENCE = (1L << 18) - 1;

    private static long lastTime = -1;
    private static long sequence;

    public static synchronized long nextId() {
        long time = System.currentTimeMillis() - EPOCH;
        if (time > lastTime) {
            lastTime = time;
            sequence = 0;
        } else if (++sequence > MAX_SEQUENCE) {
            // Sequence used up within one millisecond: borrow the next one so ids keep growing.
            lastTime++;
            sequence = 0;
        }
        return (lastTime << 23) | (sequence << 5);
    }
}
