// Stand-in for the AMap search SDK (com.amap.api.services): the searches hand on to Android's
// Geocoder. Each runs on one background thread, in the order asked, and answers on the main
// looper with code 0, or CODE_FAILED when there is no Geocoder or the lookup throws.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * submit builds the Geocoder on the calling thread, runs the search on a lazily made daemon
 * thread, and posts the outcome back, with a null result whenever the search throws. byName and
 * byPoint turn the API 33 callback lookups into blocking ones through Collector. Collector waits
 * up to TIMEOUT_SECONDS and turns an error, a timeout or an interrupt into an IOException. A null
 * list from either form of lookup becomes an empty one.
 */
public final class GeocoderWorker {
    public static final int CODE_OK = 0;
    public static final int CODE_FAILED = 1;
    private static final long TIMEOUT_SECONDS = 30;

    public interface Search<T> {
        T run(Geocoder geocoder) throws IOException;
    }

    public interface Answer<T> {
        void answer(T result, int code);
    }

    private static ExecutorService executor;

    private GeocoderWorker() {
    }

    private static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "amap-search");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    public static <T> void submit(Context context, final Search<T> search, final Answer<T> answer) {
        final Geocoder geocoder = Geocoder.isPresent() ? new Geocoder(context) : null;
        final Handler main = new Handler(Looper.getMainLooper());
        executor().execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                int code = CODE_FAILED;
                if (geocoder != null) {
                    try {
                        result = search.run(geocoder);
                        code = CODE_OK;
                    } catch (Exception e) {
                        result = null;
                    }
                }
                final T answered = result;
                final int answeredCode = code;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        answer.answer(answered, answeredCode);
                    }
                });
            }
        });
    }

    // From API 33 the listener forms are the ones a host answers directly; the blocking forms
    // are kept for older devices.
    public static List<Address> byName(Geocoder geocoder, String name, int max) throws IOException {
        if (Build.VERSION.SDK_INT >= 33) {
            Collector collector = new Collector();
            geocoder.getFromLocationName(name, max, collector);
            return collector.await();
        }
        return orEmpty(geocoder.getFromLocationName(name, max));
    }

    public static List<Address> byPoint(Geocoder geocoder, double latitude, double longitude, int max) throws IOException {
        if (Build.VERSION.SDK_INT >= 33) {
            Collector collector = new Collector();
            geocoder.getFromLocation(latitude, longitude, max, collector);
            return collector.await();
        }
        return orEmpty(geocoder.getFromLocation(latitude, longitude, max));
    }

    /** The non-empty parts joined by separator, or "" when there are none. */
    public static String join(String separator, String... parts) {
        List<String> kept = new ArrayList<String>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) kept.add(part);
        }
        return TextUtils.join(separator, kept);
    }

    private static List<Address> orEmpty(List<Address> found) {
        return found == null ? new ArrayList<Address>() : found;
    }

    private static class Collector implements Geocoder.GeocodeListener {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile List<Address> found;
        private volatile String error;

        @Override
        public void onGeocode(List<Address> addresses) {
            found = addresses;
            done.countDown();
        }

        @Override
        public void onError(String message) {
            error = message == null ? "geocoder failed" : message;
            done.countDown();
        }

        List<Address> await() throws IOException {
            try {
                if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) throw new IOException("geocoder timed out");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (error != null) throw new IOException(error);
            return orEmpty(found);
        }
    }
}
