/*
 * Shares one static wake lock among all callers. Acquire creates and holds the lock once; release
 * frees it and clears the field, so the next acquire makes a new lock. Both methods synchronize on
 * the class.
 */
package com.bravilin.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake with the screen on from an incoming message until its alert screen
 * closes.
 */
public class QliqAlertWakeLock {
    private static final String TAG = "QliqAlertWakeLock";

    private static PowerManager.WakeLock sCpuWakeLock;

    @SuppressWarnings("deprecation")
    public static synchronized void acquireCpuWakeLock(Context context) {
        // A second acquire while the lock is held does nothing, so a single release always frees
        // it.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "qliq:" + TAG);
        sCpuWakeLock.acquire();
        Log.i(TAG, "acquired");
    }

    public static synchronized void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
            Log.i(TAG, "released");
        }
    }
}
