package com.renrirex.ruanruo.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Watchdog that PushService starts from its onCreate and onDestroy: each start checks whether
 * PushService is running and starts it again when it is not.
 */
public class PushAngelService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isPushServiceRunning()) {
            PushService.actionStart(this);
        }
        // Sticky, so the system restarts the watchdog, and with it the check, after a kill.
        return START_STICKY;
    }

    private boolean isPushServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
