// Stand-in for the AMap location SDK (com.amap.api.location): hands on to Android's LocationManager.
// A request delivers the last known fix on the main looper, again every minTime milliseconds, as
// an AMapLocation named through Android's Geocoder. With no fix nothing is delivered.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    /** The provider name that means "any provider". */
    private static final String LBS = "lbs";

    private static LocationManagerProxy instance;

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();
    private boolean gpsEnable = true;

    private LocationManagerProxy(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LocationManagerProxy(app != null ? app : context);
        }
        return instance;
    }

    /** With GPS enabled, a GPS fix is preferred to the newer fixes of other providers. */
    public synchronized void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    public synchronized void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        removeUpdates(listener);
        Request request = new Request(provider, minTime, minDistance, listener);
        requests.put(listener, request);
        handler.post(request);
    }

    public synchronized void removeUpdates(AMapLocationListener listener) {
        Request request = requests.remove(listener);
        if (request != null) handler.removeCallbacks(request);
    }

    public void destory() {
        synchronized (this) {
            for (Request request : requests.values()) handler.removeCallbacks(request);
            requests.clear();
        }
        synchronized (LocationManagerProxy.class) {
            if (instance == this) instance = null;
        }
    }

    private synchronized boolean isActive(Request request) {
        return requests.get(request.listener) == request;
    }

    private synchronized Location lastFix(String provider) {
        if (manager == null) return null;
        List<String> names = LBS.equals(provider) ? manager.getAllProviders() : Collections.singletonList(provider);
        Location best = null;
        for (String name : names) {
            Location fix;
            try {
                // Only fixes the system already holds are read. Nothing here starts a provider or
                // asks for a fresh fix, unlike the real SDK, which runs its own positioning. A
                // device with no cached fix therefore never hears back.
                fix = manager.getLastKnownLocation(name);
            } catch (SecurityException e) {
                continue;
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (fix == null) continue;
            if (gpsEnable && LocationManager.GPS_PROVIDER.equals(name)) return fix;
            if (best == null || fix.getTime() > best.getTime()) best = fix;
        }
        return best;
    }

    private Address placeOf(Location fix) {
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private class Request implements Runnable {
        final String provider;
        final long minTime;
        final float minDistance;
        final AMapLocationListener listener;
        Location delivered;

        Request(String provider, long minTime, float minDistance, AMapLocationListener listener) {
            this.provider = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (!isActive(this)) return;
            Location fix = lastFix(provider);
            if (fix != null && (delivered == null || delivered.distanceTo(fix) >= minDistance)) {
                delivered = fix;
                listener.onLocationChanged(new AMapLocation(fix, placeOf(fix)));
            }
            // A period of 0 or less asks for a single delivery.
            if (minTime > 0 && isActive(this)) handler.postDelayed(this, minTime);
        }
    }
}
