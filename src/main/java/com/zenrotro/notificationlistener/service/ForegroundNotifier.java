/*
 * Puts the owning service into the foreground with a minimum-priority ongoing notification on API
 * 26 and later, unless the app is already exempt from battery optimizations. A ForegroundConfig
 * supplies the icon, title and text resource ids and the notification id. The strings are resolved
 * through this wrapper's context when the notification is built. The service is reached through a
 * weak reference, so start and stop do nothing once it has been collected. stop only removes the
 * foreground state after an earlier start has actually called startForeground.
 */
package com.zenrotro.notificationlistener.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.notification.NotificationHelper;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.MainActivity;

import java.lang.ref.WeakReference;

public class ForegroundNotifier extends ContextWrapper {
    /**
     * Holds resource ids that are set once in the constructor and have no setters; title and text
     * are resolved each time they are asked for, against the context that is passed in.
     */
    protected static class ForegroundConfig {
        private int titleRes;
        private int textRes;
        private int iconRes;
        private int notificationId;

        public ForegroundConfig(int iconRes, int titleRes, int textRes, int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public String getText(Context ctxt) {
            return ctxt.getString(textRes);
        }

        public String getTitle(Context ctxt) {
            return ctxt.getString(titleRes);
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    private boolean started;
    private WeakReference<Service> serviceRef;
    private ForegroundConfig config;

    /**
     * The service itself is the base context, so system services, the package name and resources
     * all come from it; startForeground and stopForeground go through the separate weak reference.
     */
    public ForegroundNotifier(Service service, ForegroundConfig config) {
        super(service);
        this.config = config;
        serviceRef = new WeakReference<>(service);
    }

    private void showForegroundNotification() {
        // Below API 26 nothing is posted and started stays false, which also makes stop a no-op
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                String packageName = getPackageName();
                // An exempt app returns before anything is built, leaving started false.
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    /* running unrestricted, no foreground notification needed */
                    return;
                }
            }

            // On API 26 and later a notification needs an existing channel before it is posted, so
            // the channel is ensured on every call rather than assumed.
            NotificationHelper.ensureChannel(this, NotificationHelper.Channel.ONGOING);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, NotificationHelper.Channel.ONGOING.getId());
            builder.setSmallIcon(config.getIconRes());

            builder.setContentTitle(config.getTitle(this));
            builder.setContentText(config.getText(this));

            builder.setColor(ContextCompat.getColor(this, R.color.accent));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(config.getText(this));
            builder.setStyle(bigText);

            // Minimum priority keeps the ongoing notification as unobtrusive as the platform
            // allows.
            builder.setPriority(NotificationCompat.PRIORITY_MIN);

            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

            // A tap opens MainActivity on top of its declared parent stack; if building the
            // pending intent throws, the notification is still posted, just without a tap action.
            try {
                Intent intent = new Intent(this, MainActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);

                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
            } catch (Exception ignore) {
            }

            Service srv = serviceRef.get();
            if (srv != null) {
                // started is set only after startForeground returns, so if the service was already
                // collected, stop stays a no-op.
                srv.startForeground(config.getNotificationId(), builder.build());
                started = true;
            }
        }
    }

    public void start() {
        showForegroundNotification();
    }

    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service srv = serviceRef.get();
            // Passing true to stopForeground also removes the notification that start posted.
            if ((srv != null) && started) {
                srv.stopForeground(true);
            }
        }
    }
}
