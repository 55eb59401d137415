/*
 * Defines the app's notification channels and one channel group as enums, creates them on Android
 * O and later, and posts warning notifications that send the user toward permission-related
 * settings screens. The channel methods look a channel up by id and build it only when it is
 * missing, except createAllChannels, which also rewrites the name and description of channels that
 * already exist. Each show method first calls ensureChannel for PERM_CHANNEL so the channel exists
 * before notify runs, then builds a red, auto-cancelling notification and posts it under a fixed
 * id of its own. Below Android O the channel calls return at once.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.BridgeActivity;
import com.zenrotro.notificationlistener.ui.ChannelAuthActivity;

import java.util.List;

public class NotificationHelper {

    /**
     * Static description of each channel: the id used as its system key, string resources for name
     * and description, importance, and whether a launcher badge is shown. Only PERM_CHANNEL turns
     * badges on.
     */
    public enum Channel {
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true), // HIGH
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc, NotificationManager.IMPORTANCE_MIN, false),
        CUSTOM_MIN("custom_min_channel", R.string.custom_min_channel, R.string.custom_min_channel_desc, NotificationManager.IMPORTANCE_MIN, false), // MIN
        CUSTOM_LOW("custom_low_channel", R.string.custom_low_channel, R.string.custom_low_channel_desc, NotificationManager.IMPORTANCE_LOW, false), // LOW
        CUSTOM_DEFAULT("custom_def_channel", R.string.custom_def_channel, R.string.custom_def_channel_desc, NotificationManager.IMPORTANCE_DEFAULT, false), // DEFAULT
        CUSTOM_HIGH("custom_high_channel", R.string.custom_high_channel, R.string.custom_high_channel_desc, NotificationManager.IMPORTANCE_HIGH, false);

        /**
         * The system keys channels by this id, and every lookup below goes by it, so changing it
         * yields a new channel rather than altering the old one.
         */
        private String id;
        private @StringRes int nameRes;
        private @StringRes int descRes;
        private int importance;
        private boolean showBadge;
        /**
         * sound, vibrationPattern and lightColor are only ever set in the constructor, to null and
         * 0; the create methods read null and 0 as "do not set", which leaves platform defaults.
         */
        private Uri sound;
        private long[] vibrationPattern;
        private @ColorInt int lightColor;

        Channel(String id, @StringRes int name, @StringRes int desc, int importance, boolean badge) {
            this.id = id;
            this.nameRes = name;
            this.descRes = desc;
            this.importance = importance;
            this.showBadge = badge;
            this.lightColor = 0;
            this.vibrationPattern = null;
            this.sound = null;
        }

        public String getId() {
            return id;
        }

        /**
         * Resolved through the context on each call, so the label follows the current locale
         * instead of being fixed when the enum loads.
         */
        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public String getDescription(Context context) {
            return context.getString(descRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean getShowBadge() {
            return showBadge;
        }

        public Uri getSound() {
            return sound;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }

        public @ColorInt int getLightColor() {
            return lightColor;
        }

    }

    /**
     * Group that createChannel assigns channels to; its name comes from a string resource when the
     * group is created.
     */
    public enum ChannelGroup {

        CUSTOM("custom_group", R.string.activity_notifications);

        private String id;
        private @StringRes int nameRes;

        ChannelGroup(String id, @StringRes int name) {
            this.id = id;
            this.nameRes = name;
        }

        public String getId() {
            return id;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }
    }

    /**
     * Creates g only when the manager reports no channel groups at all; if any group exists,
     * whatever its id, the call returns without creating g. Exceptions from the manager are
     * swallowed, so a failure is silent.
     */
    public static void createChannelGroup(Context context, ChannelGroup g) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) return;
            List<NotificationChannelGroup> groups =  notificationManager.getNotificationChannelGroups();
            if(groups != null && groups.size() != 0) return;
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(g.getId(), g.getName(context)));
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Builds the channel from the enum and puts it in group g, but only when no channel with that
     * id exists yet. An existing channel is left untouched, so user changes to it are kept and
     * later edits to the enum values do not reach it.
     */
    public static void createChannel(Context context, Channel channel, ChannelGroup g) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) return;
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channel.getId());
            if (mChannel == null) {
                mChannel = new NotificationChannel(channel.getId(), channel.getName(context), channel.getImportance());
                mChannel.setDescription(channel.getDescription(context));
                mChannel.setShowBadge(channel.getShowBadge());
                mChannel.setGroup(g.getId());
                // Vibration, lights and sound are applied only for a non-null pattern, a non-zero
                // color or a non-null URI; the sound is tagged as notification audio.
                if(channel.getVibrationPattern() != null) {
                    mChannel.setVibrationPattern(channel.getVibrationPattern());
                    mChannel.enableVibration(true);
                }
                if(channel.getLightColor() != 0) {
                    mChannel.enableLights(true);
                    mChannel.setLightColor(channel.getLightColor());
                }
                if(channel.getSound() != null)
                    mChannel.setSound(channel.getSound(), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Same create-if-missing path as createChannel, but the channel gets no group; the show
     * methods and checkPermissionsOrNotify call this before posting.
     */
    public static void ensureChannel(Context context, Channel channel) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) return;
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channel.getId());
            if (mChannel == null) {
                mChannel = new NotificationChannel(channel.getId(), channel.getName(context), channel.getImportance());
                mChannel.setDescription(channel.getDescription(context));
                mChannel.setShowBadge(channel.getShowBadge());
                if(channel.getVibrationPattern() != null) {
                    mChannel.setVibrationPattern(channel.getVibrationPattern());
                    mChannel.enableVibration(true);
                }
                if(channel.getLightColor() != 0) {
                    mChannel.enableLights(true);
                    mChannel.setLightColor(channel.getLightColor());
                }
                if(channel.getSound() != null)
                    mChannel.setSound(channel.getSound(), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Walks every Channel value. Missing ones are created with only id, name, importance and
     * description, with no badge, group, sound, vibration or light setting. Existing ones get
     * their name and description reloaded from resources, for example after a language change. One
     * exception ends the loop, so later channels go unprocessed.
     */
    public static void createAllChannels(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null) return;
            for(Channel channel : Channel.values()) {
                NotificationChannel mChannel = notificationManager.getNotificationChannel(channel.getId());
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channel.getId(), channel.getName(context), channel.getImportance());
                    mChannel.setDescription(channel.getDescription(context));
                    notificationManager.createNotificationChannel(mChannel);
                } else {
                    mChannel.setName(channel.getName(context));
                    mChannel.setDescription(channel.getDescription(context));
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Posts an information-only warning under id 1, with no tap action. The text goes into
     * BigTextStyle, so long text can expand, and into the content text for the collapsed view.
     * Reposting replaces the earlier id-1 notification; titleRes and textRes must be string
     * resource ids.
     */
    public static void showPermissionWarning(Context context, int titleRes, int textRes) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager == null) return;
        ensureChannel(context, Channel.PERM_CHANNEL);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Channel.PERM_CHANNEL.getId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_warning)
                        .setContentTitle(context.getString(titleRes));
        mBuilder.setTicker(context.getString(titleRes));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(context.getString(textRes));
        mBuilder.setStyle(style);
        mBuilder.setContentText(context.getString(textRes));
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Warning id 3 with a Settings action. The action does not open listener settings itself: it
     * starts BridgeActivity, with the settings intent and the id 3 in extras and a PendingIntent
     * request code of 3. Unlike showPermissionWarning there is no BigTextStyle, so long text stays
     * collapsed.
     */
    public static void showListenerWarning(Context context, int titleRes, int textRes) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager == null) return;
        final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // This wrapper has the same action and class in the overlay and usage-access methods;
        // Intent equality ignores extras, so the request codes 2, 3 and 4 are what keep the three
        // PendingIntents apart.
        Intent i =  new Intent("com.zenrotro.notificationlistener.action.NOTIFICATION");
        i.putExtra("com.zenrotro.notificationlistener.extra.ACTIVITY",intent);
        i.putExtra("com.zenrotro.notificationlistener.extra.ID", 3);
        i.setClass(context, BridgeActivity.class);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3, i, PendingIntent.FLAG_ONE_SHOT);
        ensureChannel(context, Channel.PERM_CHANNEL);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Channel.PERM_CHANNEL.getId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_warning)
                        .setContentTitle(context.getString(titleRes))
                        .addAction(R.drawable.ic_go_settings, context.getString(R.string.settings), pendingIntent);
        mBuilder.setTicker(context.getString(titleRes));
        mBuilder.setContentText(context.getString(textRes));
        notificationManager.notify(3, mBuilder.build());
    }

    /**
     * Warning id 2 for drawing over other apps; the package:<this app> data makes the settings
     * screen open on this app's entry. ACTION_MANAGE_OVERLAY_PERMISSION exists from API 23, so
     * callers must run this only from that level.
     */
    @TargetApi(23)
    public static void showOverlayWarning(Context context, int titleRes, int textRes) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager == null) return;
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:"+context.getPackageName()));
        Intent i =  new Intent("com.zenrotro.notificationlistener.action.NOTIFICATION");
        i.setClass(context, BridgeActivity.class);
        i.putExtra("com.zenrotro.notificationlistener.extra.ACTIVITY",intent);
        i.putExtra("com.zenrotro.notificationlistener.extra.ID", 2);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, i, PendingIntent.FLAG_ONE_SHOT);
        ensureChannel(context, Channel.PERM_CHANNEL);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Channel.PERM_CHANNEL.getId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_warning)
                        .setContentTitle(context.getString(titleRes))
                        .addAction(R.drawable.ic_go_settings, context.getString(R.string.settings), pendingIntent);
        mBuilder.setContentText(context.getString(textRes));
        notificationManager.notify(2, mBuilder.build());
    }

    /**
     * Warning id 4 routed to usage access settings through BridgeActivity, built like
     * showListenerWarning but with id and request code 4 and no ticker.
     */
    @TargetApi(23)
    public static void showUsageAccessWarning(Context context, int titleRes, int textRes) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager == null) return;
        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        Intent i =  new Intent("com.zenrotro.notificationlistener.action.NOTIFICATION");
        i.putExtra("com.zenrotro.notificationlistener.extra.ACTIVITY",intent);
        i.putExtra("com.zenrotro.notificationlistener.extra.ID", 4);
        i.setClass(context, BridgeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 4, i, PendingIntent.FLAG_ONE_SHOT);
        ensureChannel(context, Channel.PERM_CHANNEL);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Channel.PERM_CHANNEL.getId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_warning)
                        .setContentTitle(context.getString(titleRes))
                        .addAction(R.drawable.ic_go_settings, context.getString(R.string.settings), pendingIntent);
        mBuilder.setContentText(context.getString(textRes));
        notificationManager.notify(4, mBuilder.build());
    }

    /**
     * Warning id 7. Tapping the notification body, not an action button, starts
     * ChannelAuthActivity directly with request code 7, with no BridgeActivity wrapper and no
     * extras.
     */
    public static void showAuthWarning(Context context, int titleRes, int textRes) {
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager == null) return;
        Intent intent = new Intent(context, ChannelAuthActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 7, intent, PendingIntent.FLAG_ONE_SHOT);
        ensureChannel(context, Channel.PERM_CHANNEL);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, Channel.PERM_CHANNEL.getId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_warning)
                        .setContentTitle(context.getString(titleRes))
                        .setContentIntent(pendingIntent);
        mBuilder.setContentText(context.getString(textRes));
        notificationManager.notify(7, mBuilder.build());
    }



}
