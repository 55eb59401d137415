package com.zenrotro.notificationlistener.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Allows to wait for a binder to be connected.
 *
 * @param <T> Binder type
 */
public class ServiceWaiter<T extends IBinder> implements ServiceConnection {
    private volatile T binder;
    private Object lock = new Object();

    public T getBinder() {
        return binder;
    }

    /**
     * Returns true only if a binder arrived within about one minute; the loop guards against
     * spurious wakeups.
     */
    public boolean waitForBinder() throws InterruptedException {
        // we wait maximum one minute
        long timeOut = System.currentTimeMillis() + 60000;
        synchronized (lock) {
            while ((binder == null) && (System.currentTimeMillis() < timeOut)) {
                // Woken early by notifyAll in onServiceConnected.
                lock.wait(60000);
            }
        }
        return (binder != null);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        synchronized (lock) {
            //noinspection unchecked
            binder = (T) iBinder;
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Written outside the lock but volatile, so a later read sees it cleared; a caller that
        // already holds the binder may still use it.
        binder = null;
    }
}
