/*
 * Writes info messages to the Android log under one fixed tag.
 */
package com.renrirex.ruanruo.debug;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "renrirex";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
