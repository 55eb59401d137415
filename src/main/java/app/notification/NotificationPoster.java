/*
 * Posts notifications through the system NotificationManager and finds posted ones again. For this
 * app's own custom channels, it reports the channel settings to the bound listener before posting.
 * The constructor creates the custom channel group and its four channels, so those channels exist
 * once an instance has been built. On releases that lack the needed manager API, lookups go
 * through the listener instead.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.zenrotro.notificationlistener.service.NotificationBinder;

public class NotificationPoster {

    private NotificationManager notificationManager;
    private NotificationBinder listener;
    private String packageName;

    public NotificationPoster(Context context, NotificationBinder listener) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.listener = listener;
        this.packageName = context.getPackageName();
        NotificationHelper.createChannelGroup(context, NotificationHelper.ChannelGroup.CUSTOM);
        NotificationHelper.createChannel(context, NotificationHelper.Channel.CUSTOM_LOW, NotificationHelper.ChannelGroup.CUSTOM);
        NotificationHelper.createChannel(context, NotificationHelper.Channel.CUSTOM_HIGH, NotificationHelper.ChannelGroup.CUSTOM);
        NotificationHelper.createChannel(context, NotificationHelper.Channel.CUSTOM_DEFAULT, NotificationHelper.ChannelGroup.CUSTOM);
        NotificationHelper.createChannel(context, NotificationHelper.Channel.CUSTOM_MIN, NotificationHelper.ChannelGroup.CUSTOM);
    }

    /**
     * On Android 8 and later, returns true only when the app has at least one companion-device
     * association. Earlier releases skip the check and always yield true.
     */
    public static boolean hasCompanionAssociation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompanionDeviceManager manager = (CompanionDeviceManager) context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
            return manager != null && manager.getAssociations().size() > 0;
        }
        return true;
    }

    /**
     * For the four custom channels, the listener receives the channel settings derived from the
     * notification before it is posted. The channel settings are reported under this app's package
     * name.
     */
    public void notify(String tag, int id, Notification notification) {
        // Notification channel ids exist only from Android 8, so older releases post without
        // reporting any settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (NotificationHelper.Channel.CUSTOM_LOW.getId().equals(notification.getChannelId()) ||
                    NotificationHelper.Channel.CUSTOM_HIGH.getId().equals(notification.getChannelId()) ||
                    NotificationHelper.Channel.CUSTOM_DEFAULT.getId().equals(notification.getChannelId()) ||
                    NotificationHelper.Channel.CUSTOM_MIN.getId().equals(notification.getChannelId())) {
                ChannelConfig channelConfig = ChannelConfig.fromNotification(notification);
                listener.updateChannelSettings(this.packageName, channelConfig);
            }

            notificationManager.notify(tag, id, notification);
        } else {
            notificationManager.notify(tag, id, notification);
        }
    }

    /**
     * On Android 6 and later, the manager lists this app's active notifications, and the first one
     * with an equal tag and id is returned, or null if none matches. tag must be non-null, and a
     * notification with a null tag never matches. Earlier releases ask the listener instead.
     */
    public StatusBarNotification findActiveNotification(String tag, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            if (notifications != null) {
                for (final StatusBarNotification notification : notifications) {
                    if (tag.equals(notification.getTag()) && id == notification.getId()) {
                        return notification;
                    }
                }
            }
        } else {
            return listener.findNotification(tag, id);
        }
        return null;
    }

    /**
     * Always delegates to the listener, looked up by the notification key, on every release.
     */
    public StatusBarNotification findLatestNotification(String key) {
        return listener.findNotificationByKey(key);
    }
}
