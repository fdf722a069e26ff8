package com.renrirex.ruanruo.application;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the stack trace of an uncaught exception in the local database, reports it to the server
 * and then lets the previous default handler end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "renrirex-crash";
    private static CrashHandler instance;

    private final Thread.UncaughtExceptionHandler previous;
    private volatile CountDownLatch reportDone;
    // Made here, on a looper thread, since the crashing thread may have none. crashReport calls
    // handleMessage on a pool thread, so it only logs.
    private final HttpResponseHandler reportHandler = new HttpResponseHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 200) {
                Log.i(TAG, "crash report sent: " + msg.obj);
            } else {
                Log.e(TAG, "crash report failed", (Throwable) msg.obj);
            }
            reportDone.countDown();
        }

        @Override
        public void onSuccess(int urlOrdinal, String result) {
        }
    };

    private CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String log = trace.toString();
        Log.e(TAG, "uncaught exception in " + thread.getName() + "\n" + log);
        try {
            MessageDBHelper db = MessageDBHelper.getInstance();
            // A crash already stored was reported when it was first seen.
            if (db == null || db.insertCrashLog(log)) {
                reportDone = new CountDownLatch(1);
                RenrirexApi.crashReport(log, reportHandler);
                // The process ends right after, so give the report a moment to go out.
                reportDone.await(3, TimeUnit.SECONDS);
            }
        } catch (Throwable e) {
            Log.e(TAG, "could not record the crash", e);
        }
        // Android always installs one, which ends the process; without one the trace is logged.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
