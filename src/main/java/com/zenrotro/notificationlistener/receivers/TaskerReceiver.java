/*
 * Starts services from receivers while a partial wake lock keeps the CPU running until the service
 * reports in. startWakefulService tags the intent with a fresh id and starts the service. It then
 * stores a 60-second lock under that id in a static map. completeWakefulIntent reads the id back,
 * then releases and forgets the lock. Both methods synchronize on the map, and subclasses get a
 * BundleVerifier built from the constructor flag.
 */
package com.zenrotro.notificationlistener.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

import app.notification.bundle.BundleVerifier;

/**
 * Base receiver that starts services while holding a wake lock, keyed by an id
 * stored in the started intent until the service reports completion.
 */
public abstract class TaskerReceiver extends BroadcastReceiver {
    /**
     * The map is static and shared across all receivers and calls, so every access to it and to
     * the id counter happens inside synchronized (wakeLocks).
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    /**
     * Ids start at 1 so that 0 can mean "no id" when completeWakefulIntent reads the extra back.
     */
    private static int nextWakeLockId = 1;
    protected BundleVerifier bundleVerifier;

    public TaskerReceiver(boolean forActions) {
        bundleVerifier = new BundleVerifier(forActions);
    }

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextWakeLockId;
            ++nextWakeLockId;
            // When the counter overflows past Integer.MAX_VALUE it turns negative and is reset to
            // 1, so ids stay positive and never 0.
            if (nextWakeLockId <= 0)
                nextWakeLockId = 1;

            intent.putExtra("com.zenrotro.wakelockid", id);

            ComponentName comp;
            // From O on, a foreground start is used unless the app is exempt from battery
            // optimizations, in which case a plain startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null && pm.isIgnoringBatteryOptimizations(
                    context.getPackageName())) {
                    comp = context.startService(intent);
                } else {
                    comp = context.startForegroundService(intent);
                }
            } else  {
                comp = context.startService(intent);
            }

            // If the service could not be started, no lock is taken, and the id already written
            // into the intent matches nothing in the map.
            if (comp == null) {
                return null;
            } else {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
                // With reference counting off, a single release frees the lock. The 60000 ms
                // timeout lets the lock lapse on its own if completion never arrives.
                wl.setReferenceCounted(false);
                wl.acquire(60000);
                wakeLocks.put(id, wl);
                return comp;
            }
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra("com.zenrotro.wakelockid", 0);
        // An id of 0 means the intent did not come through startWakefulService, so false is
        // returned.
        if (id == 0) {
            return false;
        } else {
            synchronized (wakeLocks) {
                PowerManager.WakeLock wl = wakeLocks.get(id);
                if (wl != null) {
                    wl.release();
                    wakeLocks.remove(id);
                    return true;
                } else {
                    // True is also returned when the map holds nothing for this id.
                    return true;
                }
            }
        }
    }
}
