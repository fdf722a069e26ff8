package org.eclipse.paho.client.mqttv3.util;

import java.util.Date;

public class IDUtil {

    /**
     * Millisecond base added back to the shifted time bits.
     */
    private static long EPOCH = 1321929000000L;

    // topic type is stored in the lowest 5 bits of the id
    public static int getTopicType(long id) {
        // Yields 0 to 31. For example, id 37 (0b100101) gives 5.
        return (int) (id & 0x1f);
    }

    // bits above 23 hold the millisecond offset from EPOCH
    public static long getMessageTime(long id) {
        // For example, an id of 1L << 23 gives EPOCH + 1. Bits 5 to 22 are ignored by both
        // getters.
        return (id >> 23) + EPOCH;
    }

    public static void main(String[] args) {
        long time = getMessageTime(844550601806200832L);
        System.out.println(time);
        Date date = new Date(time);
        // toLocaleString formats the time in the default time zone.
        System.out.println(date.toLocaleString());
    }
}
