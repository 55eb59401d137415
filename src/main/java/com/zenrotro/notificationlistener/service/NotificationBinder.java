/*
 * In-process binder that NotificationProxy gets through bindService and uses to forward requests
 * to NotificationService. Most methods first check the API level their feature needs and return
 * quietly, or return null, on older devices, then delegate to the service. Its only state is the
 * service and, on API 23 and later, the power and keyguard managers. Ticker requests reach the
 * service only when the screen is interactive and no secure lock screen is showing. Query failures
 * are not thrown back to the caller; they are reported through the request intent.
 */
package com.zenrotro.notificationlistener.service;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import app.notification.ChannelConfig;
import app.notification.NotificationHelper;
import app.notification.QueryFilter;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.misc.PluginHelper;
import com.zenrotro.notificationlistener.service.filter.NotificationFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Local binder giving direct access to the {@link NotificationService}.
 */
public class NotificationBinder extends Binder {
    /**
     * API 26 gate for channel queries and channel updates.
     */
    private static final int MIN_ADJUSTMENT_VERSION = Build.VERSION_CODES.O;
    /**
     * API 21 gate for replying and answering calls.
     */
    private static final int MIN_REPLY_VERSION = Build.VERSION_CODES.LOLLIPOP;

    private NotificationService service;

    /* these are only used on api23+ */
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    public NotificationBinder(NotificationService service) {
        this.service = service;

        // Below API 23 both managers stay null; both ticker methods return on that version check
        // before touching them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            keyguardManager = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        }
    }

    public void showTicker(NotificationFilter target, Integer length) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // A dark screen drops the request. Otherwise isSafe is false only when the keyguard is
        // both secure and locked. For example, a locked PIN screen is blocked, an unlocked PIN
        // phone passes, and a locked swipe-only screen passes because it is not secure.
        if (powerManager.isInteractive()) {
            boolean isSafe;
            if (keyguardManager.isKeyguardSecure() && keyguardManager.isKeyguardLocked()) {
                isSafe = false;
            } else {
                isSafe = true;
            }
            if (isSafe) {
                service.showTicker(target, length);
            }
        }
    }

    /**
     * Cancels through the listener API first; with dismiss set it then calls removeNotification
     * with a null target and deletePersistent true, leaving it to the service to decide what a
     * null target matches.
     */
    public void cancelAll(boolean dismiss) {
        service.cancelAllNotifications();
        if (dismiss) {
            removeNotification(null, true);
        }
    }

    /**
     * A null target does nothing. A tap clicks the matched notification itself; otherwise an
     * action is performed on it, using the filter that NotificationProxy's GESTURES path builds
     * with the BUTTON extra.
     */
    public void performGesture(NotificationFilter target, boolean fromTap) {
        if (target == null) {
            return;
        }
        if (fromTap) {
            service.clickNotification(target);
        } else {
            service.performNotificationAction(target);
        }
    }

    public void showTickerText(String text, String icon, Integer length) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (powerManager.isInteractive()) {
            boolean isSafe;
            if (keyguardManager.isKeyguardSecure() && keyguardManager.isKeyguardLocked()) {
                isSafe = false;
            } else {
                isSafe = true;
            }
            if (isSafe) {
                service.showTickerText(text, icon, length);
            }
        }
    }

    /**
     * Returns null both below API 26 and when the service call throws; in the second case a
     * listener warning is shown. Only channels for the current user handle are requested.
     */
    public List<android.app.NotificationChannel> getChannels(String appName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        try {
            return service.getNotificationChannels(appName, android.os.Process.myUserHandle());
        }
        // try to catch potential security exceptions
        catch (Exception ex) {
            NotificationHelper.showListenerWarning(
                    service,
                    R.string.old_version_title,
                    R.string.notif_access_error);
        }
        return null;
    }

    /**
     * Both the version check and the null check make the request a silent no-op.
     */
    public void snooze(NotificationFilter target, long delay) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (target == null) {
            return;
        }
        service.snoozeMatching(target, delay);
    }

    public StatusBarNotification findNotification(String tag, int id) {
        return service.findNotificationByTagAndId(tag, id);
    }

    public StatusBarNotification findNotificationByKey(String key) {
        return service.findNotificationByKey(key);
    }

    /**
     * Picks the service routine by API level; target can be null, as cancelAll passes it.
     */
    public void removeNotification(NotificationFilter target, boolean deletePersistent) {
        // Before API 21 the deletePersistent flag is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            service.cancelMatching(target);
        } else {
            service.dismissMatching(target, deletePersistent);
        }
    }

    /**
     * Forwards the query to the service; failures are reported back through the intent.
     *
     * @param packageWhitelist list of packages to include
     * @param filter           filter to use
     * @param includeSnoozed   whether snoozed notifications should also be returned
     * @param intent           the intent with all the keys we need for reporting
     */
    public void queryNotifications(ArrayList<String> packageWhitelist,
                                   QueryFilter filter,
                                   boolean includeSnoozed,
                                   Intent intent) {
        try {
            service.queryNotifications(packageWhitelist, filter, includeSnoozed, intent);
        }
        // trap OOM too
        catch (Exception | OutOfMemoryError ex) {
            // The exception message, which may be null, goes back under the %errmsg key, and
            // signalFinish is called with the code 2, so the request is still finished through the
            // intent when the query fails.
            Bundle extras = new Bundle();
            extras.putString("%errmsg", ex.getMessage());

            PluginHelper.Setting.signalFinish(service,
                    intent,
                    2,
                    extras);
        }
    }

    public void replyTo(NotificationFilter target, String reply) {
        // A null target or reply ends the call before the version is even checked.
        if ((target == null) || (reply == null)) {
            return;
        }
        if (Build.VERSION.SDK_INT < MIN_REPLY_VERSION) {
            return;
        }
        service.replyToMatching(target, reply);
    }

    public void answerCall(boolean audioOnly) {
        if (Build.VERSION.SDK_INT < MIN_REPLY_VERSION) {
            return;
        }
        service.answerCall(audioOnly);
    }

    public void queryChannels(String appName, String channelId, Intent intent) {
        if (Build.VERSION.SDK_INT < MIN_ADJUSTMENT_VERSION) {
            return;
        }
        // The channel list is answered through the passed intent rather than returned.
        service.sendNotificationChannels(appName, channelId, intent);
    }

    public void updateChannelSettings(String appName, ChannelConfig config) {
        if (Build.VERSION.SDK_INT < MIN_ADJUSTMENT_VERSION) {
            return;
        }
        // Below API 26 this is never reached, so channel edits are silently ignored on older
        // devices.
        service.updateChannel(appName, config);
    }
}
