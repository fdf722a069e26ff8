/*
 * Runs every submitted task on one shared background thread, one after another, in submission
 * order.
 */
package com.renrirex.ruanruo.webservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {

    private static final ExecutorService pool = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
