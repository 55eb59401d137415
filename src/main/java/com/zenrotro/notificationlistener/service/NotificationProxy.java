/*
 * Handles each request intent on the IntentService worker thread. It binds to NotificationService
 * and waits up to a minute for the NotificationBinder. It then reads the proxy_operation_type
 * extra and dispatches to the matching binder method, taking the arguments from other intent
 * extras. A partial wake lock is held for each request, and a ForegroundNotifier is started in
 * onCreate and stopped in onDestroy. One ServiceWaiter connection is shared by all requests;
 * IntentService handles intents one at a time, and every path after a successful bind unbinds
 * before returning.
 */
package com.zenrotro.notificationlistener.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.notification.bundle.Operation;
import app.notification.ChannelConfig;
import app.notification.QueryFilter;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.receivers.TaskerReceiver;
import com.zenrotro.notificationlistener.service.filter.ByCriteria;
import com.zenrotro.notificationlistener.service.filter.KeyValueFilter;

import java.util.ArrayList;

public class NotificationProxy extends IntentService {
    private ServiceWaiter<NotificationBinder> serviceConnection;
    private PowerManager.WakeLock wakeLock;
    private ForegroundNotifier foregroundNotifier;

    public NotificationProxy() {
        super("NotificationProxy");
        serviceConnection = new ServiceWaiter<NotificationBinder>();
        // The notifier wraps this service object; its own context is attached by the time onCreate
        // calls start.
        foregroundNotifier = new ForegroundNotifier(this,
                new ForegroundNotifier.ForegroundConfig(R.drawable.ic_foreground_service,
                        R.string.app_name, R.string.running_notif, 9));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the intent again.
        setIntentRedelivery(true);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "NotificationListener:NotificationProxy");
        // Not reference-counted, so the single release in onHandleIntent fully drops the lock
        // after its one acquire.
        wakeLock.setReferenceCounted(false);

        foregroundNotifier.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground notification only if onCreate's start actually posted one.
        foregroundNotifier.stop();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired with no timeout; only the finally block below releases it, so it covers every
        // exit, including the early returns.
        wakeLock.acquire();

        try {
            // Done first, before any return, so the completion step for the starting broadcast
            // runs on every path, even when the request is later dropped.
            TaskerReceiver.completeWakefulIntent(intent);

            Intent bindIntent = new Intent(this, NotificationService.class);
            bindIntent.setAction("com.zenrotro.actions.BIND_ACTION");
            // If the bind cannot even start, the method returns without unbinding.
            if (!bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE)) {
                return;
            }

            boolean bound;
            try {
                // Blocks this worker thread for about a minute at most; false means no binder
                // arrived in time.
                bound = serviceConnection.waitForBinder();
            } catch (InterruptedException iex) {
                unbindService(serviceConnection);
                return;
            }
            if (!bound) {
                unbindService(serviceConnection);
                return;
            }

            NotificationBinder service = serviceConnection.getBinder();
            if (service != null) {
                Operation opType;
                try {
                    // A value of another type under this key throws ClassCastException and is
                    // handled like a missing operation.
                    opType = (Operation) intent.getSerializableExtra("proxy_operation_type");
                } catch (ClassCastException e) {
                    unbindService(serviceConnection);
                    return;
                }

                if (opType == null) {
                    unbindService(serviceConnection);
                    return;
                }

                switch (opType) {
                    case PERFORM_QUERY: {
                        // A missing package list arrives as null and is passed on. The filter is
                        // built from all extras, and the same intent is handed over so results and
                        // errors can be reported on it.
                        ArrayList<String> packages = intent.getStringArrayListExtra("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES");
                        QueryFilter filter = QueryFilter.fromBundle(intent.getExtras());
                        boolean includeSnoozed = intent.getBooleanExtra("com.zenrotro.notificationlistener.extra.SNOOZED", false);
                        service.queryNotifications(packages, filter, includeSnoozed, intent);
                        break;
                    }
                    case QUERY_CHANNELS: {
                        String packageName = intent.getStringExtra("com.zenrotro.notificationlistener.extra.PACKAGE");
                        String channelId = intent.getStringExtra("com.zenrotro.notificationlistener.extra.CHANNEL_ID");

                        service.queryChannels(packageName, channelId, intent);
                        break;
                    }
                    case AUTO_REPLY: {
                        int type = intent.getIntExtra("com.zenrotro.notificationlistener.extra.AUTO_REPLY_TYPE", 0);
                        // Type 0 sends a text reply to the notification matching the key; any
                        // other value calls answerCall instead.
                        if (type == 0) {
                            String reply = intent.getStringExtra("com.zenrotro.notificationlistener.extra.REPLY");
                            String key = intent.getStringExtra("com.zenrotro.notificationlistener.extra.KEY");
                            // The filter is never null here, but a missing REPLY extra makes
                            // replyTo return without sending.
                            service.replyTo(new KeyValueFilter(key), reply);
                        } else {
                            boolean audioOnly = intent.getBooleanExtra("com.zenrotro.notificationlistener.extra.ONLY_AUDIO", false);
                            service.answerCall(audioOnly);
                        }
                        break;
                    }
                    case DELETE_NOTIFICATION: {
                        // DELETE_ALL takes precedence over KEY; DELETE_PERSISTENT is passed as
                        // dismiss on both paths.
                        boolean deleteAll = intent.getBooleanExtra("com.zenrotro.notificationlistener.extra.DELETE_ALL", false);
                        boolean dismiss = intent.getBooleanExtra("com.zenrotro.notificationlistener.extra.DELETE_PERSISTENT", false);
                        if (deleteAll) {
                            service.cancelAll(dismiss);
                        } else {
                            String key = intent.getStringExtra("com.zenrotro.notificationlistener.extra.KEY");
                            // CRITERIA defaults to 1 when absent; ByCriteria turns the key and
                            // criteria into the filter.
                            int criteria = intent.getIntExtra("com.zenrotro.notificationlistener.extra.CRITERIA", 1);
                            service.removeNotification(
                                    ByCriteria.create(this, key, criteria),
                                    dismiss);
                        }
                        break;
                    }
                    case MODIFY_CHANNEL: {
                        String appName = intent.getStringExtra("com.zenrotro.notificationlistner.extra.APP");
                        ChannelConfig chConfig = ChannelConfig.fromIntent(this, intent);
                        // Below API 26 the binder ignores this, although the config has already
                        // been read from the intent.
                        service.updateChannelSettings(appName, chConfig);
                        break;
                    }
                    case SHOW_TICKER: {
                        // MAX_LEN arrives as a string; if it is missing or not a number, parseInt
                        // throws and length stays null. For example, "40" gives 40 and "abc" gives
                        // null.
                        Integer length = null;
                        try {
                            length = Integer.parseInt(intent.getStringExtra("com.zenrotro.notificationlistener.extra.MAX_LEN"));
                        } catch (Exception ignore) {
                        }

                        String key = intent.getStringExtra("com.zenrotro.notificationlistener.extra.KEY");
                        int type = intent.getIntExtra("com.zenrotro.notificationlistener.extra.TYPE", 0);
                        String icon = intent.getStringExtra("com.zenrotro.notificationlistener.extra.ICON");

                        // Type 0 shows the ticker of the notification with that key; any other
                        // value shows the key as text, with the ICON extra as its icon.
                        if (type == 0) {
                            service.showTicker(new KeyValueFilter(key), length);
                        } else {
                            service.showTickerText(key, icon, length);
                        }
                        break;
                    }
                    case GESTURES: {
                        String key = intent.getStringExtra("com.zenrotro.notificationlistener.extra.KEY");
                        String gesture = intent.getStringExtra("com.zenrotro.notificationlistener.extra.BUTTON");
                        boolean fromTap = intent.getBooleanExtra("com.zenrotro.notificationlistener.extra.TAP_NOTIF", false);
                        // The BUTTON extra travels inside the filter; with TAP_NOTIF set the
                        // binder clicks the notification and the button goes unused.
                        service.performGesture(new KeyValueFilter(key, gesture), fromTap);
                        break;
                    }
                    case SNOOZE_NOTIFICATION: {
                        try {
                            // A missing or non-numeric TIME throws and skips the whole snooze. For
                            // example, "60000" passes 60000 straight through as the delay.
                            long time = Long.parseLong(intent.getStringExtra("com.zenrotro.notificationlistener.extra.TIME"));
                            String key = intent.getStringExtra("com.zenrotro.notificationlistener.extra.KEY");
                            service.snooze(new KeyValueFilter(key), time);
                        } catch (Exception ignore) {
                        }
                        break;
                    }
                }
            }

            // Only reached on paths that did not return earlier; after an exception thrown above
            // the catch below unbinds.
            unbindService(serviceConnection);

        } catch (Exception ignore) {
            // The request is dropped, but the connection must not stay bound.
            try { unbindService(serviceConnection); } catch (Exception notBound) { }
        } finally {
            // Runs after every path, including the early returns and the exception handler.
            wakeLock.release();
        }
    }
}
