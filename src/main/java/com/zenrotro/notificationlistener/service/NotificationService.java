/*
 * Runs as the app's notification listener: posted and removed notifications become query
 * broadcasts, and public methods read, click, reply to, dismiss, snooze or report on the
 * notifications and channels the system exposes. onNotificationPosted and
 * broadcastNotificationState share one extraction path (title fallbacks, text fields, icons turned
 * into resource URIs, message lines), put the result in a bundle of notification_* keys and send
 * it with the query intent. Query answers are built as parallel string lists and returned through
 * PluginHelper.Setting.signalFinish. replyToMatching sets lastReplyTime and lastReplyTitle, which
 * both broadcast paths check to drop the reply's own update for 2.5 seconds. answerCall and the
 * media session listener share pendingCallAnswer so that a call can be answered once the telecom
 * session appears.
 */
package com.zenrotro.notificationlistener.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.notification.ChannelConfig;
import app.notification.NotificationHelper;
import app.notification.NotificationSpec;
import app.notification.QueryFilter;
import app.permission.FragmentPermissions;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.misc.PluginHelper;
import com.zenrotro.notificationlistener.service.filter.NotificationFilter;
import com.zenrotro.notificationlistener.service.ratelimit.RateLimiter;
import com.zenrotro.notificationlistener.service.ticker.TickerMessage;
import com.zenrotro.notificationlistener.service.ticker.TickerView;
import com.zenrotro.notificationlistener.ui.EditConditionActivity;
import com.zenrotro.notificationlistener.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Also listens to the default shared preferences so that changing the "foreground" key starts or
 * stops the ongoing notification while the service runs; onCreate registers this listener and
 * onDestroy unregisters it, so the two must stay paired.
 */
public class NotificationService extends NotificationListenerService
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Maps NotificationListenerService REASON_ constant values to readable names and is filled
     * once by the static block below. broadcastNotificationState looks removal reasons up here and
     * leaves the reason extra out when no name is found.
     */
    private static SparseArray<String> reasonNames = new SparseArray<>();
    /**
     * Maps importance constant values to names such as "high", used for the per-channel importance
     * list in sendNotificationChannels; a value with no entry adds null to that list.
     */
    private static SparseArray<String> importanceNames = new SparseArray<>();
    /**
     * Maps lockscreen visibility values to names such as "public" or "secret", used for the
     * channel lockscreen list in sendNotificationChannels.
     */
    private static SparseArray<String> visibilityNames = new SparseArray<>();
    /**
     * Epoch milliseconds of the last reply sent by replyToMatching; together with lastReplyTitle
     * it suppresses the broadcast for the update that the reply itself causes.
     */
    private long lastReplyTime = 0L;
    /**
     * Title of the notification last replied to; it stays empty until a reply goes to a
     * notification that has a title.
     */
    private String lastReplyTitle = "";
    /**
     * Set by answerCall below API O when no telecom media session is active yet; the session
     * listener installed in onListenerConnected sends the answer key when the session appears and
     * clears the flag.
     */
    private boolean pendingCallAnswer = false;
    private PackageManager packageManager;
    /**
     * Created in onCreate only on API M and above, so it stays null on older versions.
     */
    private TickerView tickerView;
    /**
     * Kept as a field so onListenerDisconnected can unregister the same instance that
     * onListenerConnected registered.
     */
    private MediaSessionManager.OnActiveSessionsChangedListener activeSessionsListener;
    /**
     * Throttles onNotificationPosted per notification key; it is created in onCreate, which runs
     * before any listener callback.
     */
    private RateLimiter rateLimiter;

    static {
        // All three tables are built by reflection over int constants and only on API O and above;
        // on older versions they stay empty and every lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (Field f : NotificationListenerService.class.getDeclaredFields()) {
                // substring(7) drops the seven characters of "REASON_" and underscores become
                // spaces, so REASON_APP_CANCEL becomes "app cancel".
                if (f.getName().startsWith("REASON_") && f.getType().equals(int.class)) {
                    try {
                        // If two constants share a value, the name put last replaces the earlier
                        // one for that value.
                        reasonNames.put(f.getInt(null),
                                f.getName().substring(7).toLowerCase(Locale.ENGLISH).replace("_", " "));
                    } catch (IllegalAccessException e) {
                        // ignore
                    }
                }
            }

            for (Field f : NotificationManager.class.getDeclaredFields()) {
                if (f.getName().startsWith("IMPORTANCE_") && f.getType().equals(int.class)) {
                    try {
                        // substring(11) removes "IMPORTANCE_", eleven characters, so
                        // IMPORTANCE_DEFAULT becomes "default".
                        importanceNames.put(f.getInt(null),
                                f.getName().substring(11).toLowerCase(Locale.ENGLISH).replace("_", " "));
                    } catch (IllegalAccessException e) {
                        // ignore
                    }
                }
            }

            for (Field f : Notification.class.getDeclaredFields()) {
                if (f.getName().startsWith("VISIBILITY_") && f.getType().equals(int.class)) {
                    try {
                        // substring(11) also fits "VISIBILITY_", so VISIBILITY_PRIVATE becomes
                        // "private".
                        visibilityNames.put(f.getInt(null),
                                f.getName().substring(11).toLowerCase(Locale.ENGLISH).replace("_", " "));
                    } catch (IllegalAccessException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Builds the low-priority ongoing notification and puts the service in the foreground with it;
     * called from onCreate and again whenever the "foreground" preference turns on, which re-posts
     * under the same id.
     */
    private void showForegroundNotification() {
        // The channel must exist before the builder uses its id, because on API O and above a
        // notification posted to a missing channel is not shown.
        NotificationHelper.ensureChannel(this, NotificationHelper.Channel.ONGOING);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NotificationHelper.Channel.ONGOING.getId());
        mBuilder.setSmallIcon(R.drawable.ic_foreground_service);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.running_notif));
        mBuilder.setColor(Color.rgb(0xE0, 0x40, 0xFB));
        mBuilder.setGroup("foregroundGroup");
        mBuilder.setOngoing(true);
        // Minimum priority keeps the entry out of the way on versions that rank by priority
        // instead of channel importance.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setCategory(Notification.CATEGORY_SERVICE);

        // open the main activity on tap
        try {
            // The task stack puts the declared parents of MainActivity beneath it, so Back from
            // the opened screen follows that parent chain.
            Intent intent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and
            // replaces its extras instead of making a second one.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } catch (Exception e) {
        }

        // Runs even when building the tap intent failed, so the service still enters the
        // foreground, just without a content intent.
        startForeground(5, mBuilder.build());
    }

    /**
     * Finds the first active notification that matches the filter and fires one of its targets: a
     * view action in the expanded layout, then one in the collapsed layout, then the first
     * notification action the filter accepts. Only that first match is handled; the method returns
     * after it whether or not anything was sent.
     */
    public void performNotificationAction(NotificationFilter filter) {
        try {
            // A SecurityException here, or a NullPointerException while iterating, lands in the
            // catch below, which shows the access warning instead of failing.
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (filter.matches(not)) {
                    // clickRemoteViewIntent sends the first view action whose view id the filter
                    // accepts and returns true, which ends the search at once.
                    if (not.getNotification().bigContentView != null) {
                        if (clickRemoteViewIntent(not.getNotification().bigContentView, filter))
                            return;
                    }

                    if (not.getNotification().contentView != null) {
                        if (clickRemoteViewIntent(not.getNotification().contentView, filter))
                            return;
                    }

                    // Actions are scanned in array order; the first one matchesAction accepts has
                    // its PendingIntent sent, and a cancelled intent is ignored.
                    if (not.getNotification().actions != null) {
                        for (Notification.Action a : not.getNotification().actions) {
                            if (filter.matchesAction(a)) {
                                try {
                                    a.actionIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // not an issue
                                }

                                return;
                            }
                        }

                        // Reaching here means no action matched; the method still stops instead of
                        // trying later notifications.
                        return;
                    }

                    return;
                }
            }
        } catch (NullPointerException | SecurityException e) {
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
        }
    }

    // Android callbacks

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with this custom action gets a NotificationBinder built around this service;
        // every other bind, including the system's listener bind, goes to the superclass so
        // listening keeps working.
        if ("com.zenrotro.actions.BIND_ACTION".equals(intent.getAction())) {
            return new NotificationBinder(this);
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These are the same default preferences that onDestroy unregisters from; the listener
        // reacts only to the "foreground" key.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        pref.registerOnSharedPreferenceChangeListener(this);

        // TickerView exists only from API M on; the methods that use it run inside catch blocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tickerView = new TickerView(this);

        // The default for "foreground" comes from a boolean resource, so the ongoing notification
        // starts when either the stored preference or, if none is stored, that resource value is
        // true.
        if (pref.getBoolean("foreground", getResources().getBoolean(R.bool.atLeastLollipop)))
            showForegroundNotification();

        packageManager = getPackageManager();
        // The limiter is created here because onNotificationPosted calls it before doing anything
        // else.
        rateLimiter = new RateLimiter(500, 10, 10, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The ticker is stopped only if it was created, which happens only on API M and above.
        if (tickerView != null)
            tickerView.stop();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        try {
            // The media session approach is registered only from LOLLIPOP through M; on API O and
            // above answerCall uses TelecomManager instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaSessionManager mediaManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                if (mediaManager == null)
                    return;
                // Runs on each change of active sessions: it looks for the telecom media session
                // and, if answerCall left pendingCallAnswer set, sends a headset hook key release
                // to answer and clears the flag so the call is answered once.
                activeSessionsListener = list -> {
                    if (list != null) {
                        for (MediaController m : list) {
                            if ("com.android.server.telecom".equals(m.getPackageName())) {
                                if (pendingCallAnswer) {
                                    m.dispatchMediaButtonEvent(new KeyEvent(
                                            KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                                    pendingCallAnswer = false;
                                }

                                // Stops at the first telecom session whether or not an answer was
                                // pending.
                                break;
                            }
                        }
                    }
                };
                // The listener's component name is passed so the media session manager can check
                // that this is an enabled notification listener before delivering session lists.
                mediaManager.addOnActiveSessionsChangedListener(activeSessionsListener, getComponentName());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();

        try {
            // Mirrors the version range used in onListenerConnected, removing the instance
            // registered there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaSessionManager mediaManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                if (mediaManager != null)
                    mediaManager.removeOnActiveSessionsChangedListener(activeSessionsListener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns a posted notification into a query broadcast: the extras are flattened into a bundle
     * of notification_* keys, attached as pass-through data to the query intent and sent. Any
     * exception inside the try is swallowed, so one malformed notification does not stop the
     * listener.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notification == null)
            return;

        // Rate limiting runs before any extraction and is keyed by getNotificationKey, so rapid
        // updates of one notification are throttled without affecting others.
        if (rateLimiter.isLimited(getNotificationKey(notification), System.currentTimeMillis()))
            return;

        try {
            String packageName = notification.getPackageName();

            Bundle extras = notification.getNotification().extras;

            // Without extras there is no title or text to report, so nothing is broadcast.
            if (extras == null)
                return;

            // Title fallback chain: EXTRA_TITLE, then EXTRA_TITLE_BIG, then text scraped from the
            // collapsed custom layout, then the notification key, so a title is in hand after the
            // chain.
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);

            if (title == null)
                title = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);

            if (title == null && notification.getNotification().contentView != null)
                title = getRemoteViewText(notification.getNotification().contentView);

            // For the check below: a reply at t=10000 ms to a notification titled "Ann" makes an
            // update titled "Ann" at t=12000 ms be dropped (2000 < 2500), while one at t=12600 ms
            // is broadcast.
            if (title == null)
                title = getNotificationKey(notification);

            // skip notifications updated less than 2.5 seconds after we replied to one with the same title
            if (title.toString().equals(lastReplyTitle) && (System.currentTimeMillis() - lastReplyTime < 2500))
                return;

            CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence bigText = null;
            // Big text is read only on LOLLIPOP and later; on older versions the
            // notification_big_text key is never set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            }
            CharSequence infoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
            CharSequence ticker = notification.getNotification().tickerText;
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            CharSequence summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
            // number is the count set by the posting app; it goes into the bundle as an int,
            // unlike the string extras.
            int counter = notification.getNotification().number;
            Notification.Action[] actions = notification.getNotification().actions;

            // A context for the posting package is needed to turn its resource ids into names for
            // the icon URIs; if it cannot be created, both icon extras are left out.
            Context pkgContext = null;
            try {
                pkgContext = createPackageContext(packageName, 0);
            } catch (Exception e) {
            }

            ApplicationInfo appInfo = null;
            try {
                appInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (Exception e) {
            }
            // The small icon is a resource id inside the posting package; getInt gives 0 when the
            // extra is absent, which skips the small icon URI.
            int smallIcon = extras.getInt(Notification.EXTRA_SMALL_ICON);

            // Messaging-style messages are used below only when the notification has no
            // inbox-style text lines.
            List<NotificationCompat.MessagingStyle.Message> messages = getMessages(notification.getNotification());

            String[] people = extras.getStringArray(Notification.EXTRA_PEOPLE);

            // Missing text fields are left out of the bundle instead of being stored as empty
            // strings, so a reader can tell missing from empty.
            Bundle b = new Bundle();
            b.putString("notification_originator", packageName);
            if (text != null)
                b.putString("notification_text", text.toString());
            if (subText != null)
                b.putString("notification_sub_text", subText.toString());
            if (ticker != null)
                b.putString("notification_ticker", ticker.toString());
            if (summaryText != null)
                b.putString("notification_summary", summaryText.toString());

            // Button names mix action titles with view ids from custom layouts, all as strings, so
            // a filter can name either.
            ArrayList<String> actionNames = new ArrayList<>();
            if (actions != null) {
                for (Notification.Action action : actions) {
                    if (action.title != null)
                        actionNames.add(action.title.toString());
                }
            }

            // View ids come from the expanded custom layout, and the collapsed layout is scanned
            // only when the expanded one yields none; a notification with only a collapsed layout
            // contributes no view ids here.
            if (notification.getNotification().bigContentView != null) {
                List<String> viewIds = getRemoteViewIds(notification.getNotification().bigContentView);
                if (viewIds.size() == 0 && notification.getNotification().contentView != null) {
                    actionNames.addAll(getRemoteViewIds(notification.getNotification().contentView));
                } else if (viewIds.size() > 0) {
                    actionNames.addAll(viewIds);
                }
            }

            if (actionNames.size() > 0)
                b.putStringArrayList("notification_buttons", actionNames);

            if (pkgContext != null && smallIcon != 0) {
                Uri smallIconUri = getResourceUri(pkgContext, smallIcon);
                if (smallIconUri != null)
                    b.putParcelable("notification_small_icon", smallIconUri);
            }

            if (pkgContext != null && appInfo != null && appInfo.icon != 0) {
                Uri appIconUri = getResourceUri(pkgContext, appInfo.icon);
                if (appIconUri != null)
                    b.putParcelable("notification_app_icon", appIconUri);
            }

            if (infoText != null)
                b.putString("notification_info_text", infoText.toString());

            if (bigText != null)
                b.putString("notification_big_text", bigText.toString());

            // Line selection: inbox-style lines win when present; otherwise messages that have a
            // sender are used; an empty lines array is copied only when there are no messages.
            if (lines == null || lines.length == 0) {
                if (messages != null) {
                    ArrayList<String> textLines = new ArrayList<>();

                    for (NotificationCompat.MessagingStyle.Message m : messages) {
                        // Only messages with a sender are added; when none has one,
                        // notification_lines is not set.
                        String message = m.getText().toString();
                        if (m.getSender() != null)
                            textLines.add(message);
                    }
                    if (textLines.size() > 0) {
                        b.putCharSequenceArray("notification_lines", textLines.toArray(new CharSequence[0]));
                    }
                } else if (lines != null) {
                    b.putCharSequenceArray("notification_lines", lines);
                }
            } else {
                b.putCharSequenceArray("notification_lines", lines);
            }

            // The substitute app name extra is read by its raw key and sent only when non-empty.
            String substName = extras.getString("android.substName");

            if (!TextUtils.isEmpty(substName))
                b.putString("notification_subst_name", substName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String chId = notification.getNotification().getChannelId();
                if (!TextUtils.isEmpty(chId))
                    b.putString("notification_channel_id", chId);
            }

            b.putString("notification_package", packageName);

            if (people != null)
                b.putStringArray("notification_people", people);

            // notification_persistent is the string "true" for notifications the user cannot
            // clear, derived from isClearable.
            b.putString("notification_persistent", Boolean.toString(!notification.isClearable()));
            b.putString("notification_key", getNotificationKey(notification));
            b.putString("notification_title", title.toString());
            b.putInt("notification_counter", counter);
            // true marks a post; broadcastNotificationState sends the same keys with false for a
            // removal.
            b.putBoolean("notification_posted", true);

            // The query intent names EditConditionActivity and carries the bundle as pass-through
            // data; this broadcast is how each post reaches the condition side together with its
            // data.
            Intent condition = createQueryIntent();
            PluginHelper.Event.addPassThroughData(condition, b);

            sendBroadcast(condition);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
        // This overload carries a removal reason, which broadcastNotificationState turns into a
        // readable name through reasonNames.
        broadcastNotificationState(sbn, reason);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        // The one-argument overload has no reason, so null is passed and no reason extra is added.
        broadcastNotificationState(notification, null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "foreground" key is acted on; the default is the same resource value onCreate
        // uses, and stopForeground(true) also removes the ongoing notification.
        if (key.equals("foreground")) {
            if (sharedPreferences.getBoolean(key, getResources().getBoolean(R.bool.atLeastLollipop)))
                showForegroundNotification();
            else
                stopForeground(true);
        }
    }

    // --- public methods

    @TargetApi(Build.VERSION_CODES.O)
    public void sendNotificationChannels(String appName, String onlyChannelId, Intent pluginIntent) {
        // Reports another app's notification channels for a plugin request: one list per channel
        // property is filled in a single loop, then returned through signalFinish either as lists
        // for all channels or as single strings for one channel.
        ArrayList<String> channelIds = new ArrayList<>();
        ArrayList<String> channelNames = new ArrayList<>();
        ArrayList<String> channelDescs = new ArrayList<>();
        ArrayList<String> channelImportance = new ArrayList<>();
        ArrayList<String> channelColor = new ArrayList<>();
        ArrayList<String> channelLock = new ArrayList<>();
        ArrayList<String> channelSound = new ArrayList<>();
        ArrayList<String> channelVibrate = new ArrayList<>();
        ArrayList<String> showLights = new ArrayList<>();
        ArrayList<String> canVibrate = new ArrayList<>();
        ArrayList<String> bypassDnd = new ArrayList<>();
        ArrayList<String> showBadge = new ArrayList<>();
        ArrayList<String> streams = new ArrayList<>();

        // No catch surrounds this call, so any exception it throws reaches the caller and no
        // result is signalled.
        List<NotificationChannel> channels = getNotificationChannels(appName, android.os.Process.myUserHandle());
        for (NotificationChannel channel : channels) {
            // With onlyChannelId empty every channel is listed; otherwise only the one with that
            // id is, and channel ids are collected only in the all-channels case.
            if (TextUtils.isEmpty(onlyChannelId) || onlyChannelId.equals(channel.getId())) {
                if (TextUtils.isEmpty(onlyChannelId)) {
                    channelIds.add(channel.getId());
                }
                channelNames.add(channel.getName() != null ? channel.getName().toString() : "");
                channelDescs.add(channel.getDescription());
                // Importance and lockscreen visibility become names through the reflection tables;
                // a value with no table entry adds null.
                channelImportance.add(importanceNames.get(channel.getImportance()));
                channelColor.add(Integer.toString(channel.getLightColor()));
                // Booleans are stored as the strings "true" and "false" because every list holds
                // strings.
                showLights.add(channel.shouldShowLights() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                canVibrate.add(channel.shouldVibrate() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                bypassDnd.add(channel.canBypassDnd() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                showBadge.add(channel.canShowBadge() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                channelLock.add(visibilityNames.get(channel.getLockscreenVisibility()));
                channelSound.add(channel.getSound() != null ? channel.getSound().toString() : "");

                AudioAttributes attr = channel.getAudioAttributes();
                // A channel without audio attributes maps to -1 and gets the unknown label; known
                // streams get localized names from string resources.
                switch (attr == null ? -1 : attr.getVolumeControlStream()) {
                    case AudioManager.STREAM_MUSIC:
                        streams.add(getString(R.string.stream_music));
                        break;
                    case AudioManager.STREAM_RING:
                        streams.add(getString(R.string.stream_ring));
                        break;
                    case AudioManager.STREAM_SYSTEM:
                        streams.add(getString(R.string.stream_system));
                        break;
                    case AudioManager.STREAM_ALARM:
                        streams.add(getString(R.string.stream_alarm));
                        break;
                    case AudioManager.STREAM_NOTIFICATION:
                        streams.add(getString(R.string.stream_notification));
                        break;
                    case AudioManager.STREAM_VOICE_CALL:
                        streams.add(getString(R.string.stream_voice_call));
                        break;
                    default:
                        streams.add(getString(R.string.stream_unknown));
                }

                // The vibration pattern is joined with commas, so {0, 250, 100, 250} becomes
                // "0,250,100,250"; a channel without a pattern gets an empty string.
                long[] vPattern = channel.getVibrationPattern();
                if (vPattern == null) {
                    channelVibrate.add("");
                } else {
                    StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < vPattern.length; ++i) {
                        sb.append(vPattern[i]);
                        if (i < vPattern.length - 1) {
                            sb.append(',');
                        }
                    }
                    channelVibrate.add(sb.toString());
                }
            }
        }

        Bundle b = new Bundle();
        // All-channels mode stores each list under its %nlch key, or null when no channel was
        // found, so every key is present in the result either way.
        if (TextUtils.isEmpty(onlyChannelId)) {
            if (channelIds.size() > 0)
                b.putStringArrayList("%nlchid", channelIds);
            else
                b.putStringArrayList("%nlchid", null);
            if (channelNames.size() > 0)
                b.putStringArrayList("%nlchname", channelNames);
            else
                b.putStringArrayList("%nlchname", null);
            if (channelDescs.size() > 0)
                b.putStringArrayList("%nlchdesc", channelDescs);
            else
                b.putStringArrayList("%nlchdesc", null);
            if (channelImportance.size() > 0)
                b.putStringArrayList("%nlchimportance", channelImportance);
            else
                b.putStringArrayList("%nlchimportance", null);
            if (channelColor.size() > 0)
                b.putStringArrayList("%nlchcolor", channelColor);
            else
                b.putStringArrayList("%nlchcolor", null);
            if (channelLock.size() > 0)
                b.putStringArrayList("%nlchlockscreen", channelLock);
            else
                b.putStringArrayList("%nlchlockscreen", null);
            if (channelSound.size() > 0)
                b.putStringArrayList("%nlchsound", channelSound);
            else
                b.putStringArrayList("%nlchsound", null);
            if (channelVibrate.size() > 0)
                b.putStringArrayList("%nlchvibration", channelVibrate);
            else
                b.putStringArrayList("%nlchvibration", null);
            if (bypassDnd.size() > 0)
                b.putStringArrayList("%nlchbypdnd", bypassDnd);
            else
                b.putStringArrayList("%nlchbypdnd", null);
            if (showBadge.size() > 0)
                b.putStringArrayList("%nlchshowbadge", showBadge);
            else
                b.putStringArrayList("%nlchshowbadge", null);
            if (showLights.size() > 0)
                b.putStringArrayList("%nlchshowlight", showLights);
            else
                b.putStringArrayList("%nlchshowlight", null);
            if (canVibrate.size() > 0)
                b.putStringArrayList("%nlchcanvibrate", canVibrate);
            else
                b.putStringArrayList("%nlchcanvibrate", null);
            if (streams.size() > 0)
                b.putStringArrayList("%nlchstream", streams);
            else
                b.putStringArrayList("%nlchstream", null);
        } else {
            // Single-channel mode stores only the first entry of each list as a plain string, or
            // null when the id matched nothing; because ids are not collected in this mode,
            // %nlchid holds null here.
            if (channelIds.size() > 0)
                b.putString("%nlchid", channelIds.get(0));
            else
                b.putString("%nlchid", null);
            if (channelNames.size() > 0)
                b.putString("%nlchname", channelNames.get(0));
            else
                b.putString("%nlchname", null);
            if (channelDescs.size() > 0)
                b.putString("%nlchdesc", channelDescs.get(0));
            else
                b.putString("%nlchdesc", null);
            if (channelImportance.size() > 0)
                b.putString("%nlchimportance", channelImportance.get(0));
            else
                b.putString("%nlchimportance", null);
            if (channelColor.size() > 0)
                b.putString("%nlchcolor", channelColor.get(0));
            else
                b.putString("%nlchcolor", null);
            if (channelLock.size() > 0)
                b.putString("%nlchlockscreen", channelLock.get(0));
            else
                b.putString("%nlchlockscreen", null);
            if (channelSound.size() > 0)
                b.putString("%nlchsound", channelSound.get(0));
            else
                b.putString("%nlchsound", null);
            if (channelVibrate.size() > 0)
                b.putString("%nlchvibration", channelVibrate.get(0));
            else
                b.putString("%nlchvibration", null);
            if (bypassDnd.size() > 0)
                b.putString("%nlchbypdnd", bypassDnd.get(0));
            else
                b.putString("%nlchbypdnd", null);
            if (showBadge.size() > 0)
                b.putString("%nlchshowbadge", showBadge.get(0));
            else
                b.putString("%nlchshowbadge", null);
            if (showLights.size() > 0)
                b.putString("%nlchshowlight", showLights.get(0));
            else
                b.putString("%nlchshowlight", null);
            if (canVibrate.size() > 0)
                b.putString("%nlchcanvibrate", canVibrate.get(0));
            else
                b.putString("%nlchcanvibrate", null);
            if (streams.size() > 0)
                b.putString("%nlchstream", streams.get(0));
            else
                b.putString("%nlchstream", null);
        }
        // Returns the bundle for the request carried by pluginIntent.
        PluginHelper.Setting.signalFinish(this, pluginIntent, -1, b);
    }

    /**
     * True when any action, including actions from the wearable extension, has a remote input that
     * accepts free text; replyToMatching uses the same search to pick where to send a reply.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasFreeFormReply(StatusBarNotification not) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        try {
            List<Notification.Action> actions;
            if (not.getNotification().actions != null)
                actions = new ArrayList<>(Arrays.asList(not.getNotification().actions));
            else
                actions = new ArrayList<>();

            // Wearable actions sit in a nested bundle under "actions" and are appended after the
            // normal ones, so normal actions are checked first.
            Bundle extras = not.getNotification().extras.getBundle("android.wearable.EXTENSIONS");
            if (extras != null) {
                List<Notification.Action> wearActions = extras.getParcelableArrayList("actions");
                if (wearActions != null)
                    actions.addAll(wearActions);
            }

            for (Notification.Action a : actions) {
                if (a.getRemoteInputs() != null) {
                    for (RemoteInput input : a.getRemoteInputs()) {
                        if (input.getAllowFreeFormInput()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Any exception while reading actions counts as no free-form reply.
        return false;
    }

    /**
     * From API O every notification counts as dismissable; before that only clearable ones and
     * this app's own, and cancelMatching and dismissMatching skip the rest.
     */
    private boolean isDismissable(StatusBarNotification not) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || not.isClearable() || getPackageName().equals(not.getPackageName());
    }

    /**
     * Sends the content intent of the first matching notification, as a tap would, and then
     * cancels it when FLAG_AUTO_CANCEL is set, by key on LOLLIPOP and later and by package, tag
     * and id before. Only the first match is handled, and a cancelled content intent throws before
     * the cancel step, leaving that notification in place.
     */
    @SuppressWarnings("deprecation")
    public void clickNotification(NotificationFilter filter) {
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (filter.matches(not)) {
                    try {
                        not.getNotification().contentIntent.send();
                        if ((not.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                cancelNotification(not.getKey());
                            } else {
                                cancelNotification(not.getPackageName(), not.getTag(), not.getId());
                            }
                        }
                    } catch (PendingIntent.CanceledException e) {
                        // can be safely ignored
                    }
                    return;
                }
            }
        } catch (NullPointerException | SecurityException e) {
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
        }
    }

    // --- utility methods -----------------------------------------------------------------------

    private Intent createQueryIntent() {
        // Builds the query-request broadcast and puts the class name of EditConditionActivity in
        // the activity extra that this plugin action carries.
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditConditionActivity.class.getName());
    }

    /**
     * Scrapes text from a RemoteViews by reflection on its private mActions list: for each action
     * it reads the fields named "value" and "type" and appends the value plus a space when type is
     * 9 or 10. Two such actions holding "Ann" and "Hi" give "Ann Hi "; a null list or any
     * reflection failure gives an empty string.
     */
    private String getRemoteViewText(RemoteViews views) {
        StringBuilder sb = new StringBuilder();

        try {
            int type;
            Object obj;

            for (Field f : views.getClass().getDeclaredFields()) {
                if (f.getName().equals("mActions")) {
                    f.setAccessible(true);

                    ArrayList<?> list = (ArrayList<?>) f.get(views);
                    if (list == null)
                        return "";

                    for (Object action : list) {
                        Field[] fields = action.getClass().getDeclaredFields();

                        // type and obj are reset per action so values from the previous action
                        // cannot carry over.
                        type = 0;
                        obj = null;

                        // read the "value" and "type" fields of each reflection action
                        for (Field f2 : fields) {
                            f2.setAccessible(true);

                            if (f2.getName().equals("value"))
                                obj = f2.get(action);
                            else if (f2.getName().equals("type"))
                                type = f2.getInt(action);

                            // The check runs after each field, so it fires as soon as both fields
                            // have been seen, whichever order they are declared in.
                            if (type != 0 && obj != null && (type == 9 || type == 10)) {
                                sb.append(obj.toString());
                                sb.append(" ");
                                break;
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            return "";
        }

        return sb.toString();
    }

    /**
     * Rebuilds one channel of appName from a ChannelConfig: each property the config leaves null
     * keeps the existing channel's value, and the new object replaces the old one through
     * updateNotificationChannel. Only the first channel with the config's id is updated; a missing
     * id or any exception changes nothing.
     */
    public void updateChannel(String appName, ChannelConfig config) {
        try {
            List<NotificationChannel> channels = getNotificationChannels(appName, android.os.Process.myUserHandle());

            if (channels == null)
                return;

            for (NotificationChannel channel : channels) {
                if (channel.getId().equals(config.getChannelId())) {
                    // A new NotificationChannel is built because id, name and importance are
                    // constructor arguments; every other setting is copied or overridden one by
                    // one below, and the group is always kept.
                    NotificationChannel newChannel =
                            new NotificationChannel(
                                    config.getChannelId(),
                                    config.getChannelName() != null ? config.getChannelName() : channel.getName(),
                                    config.getImportance() != null ? config.getImportance() : channel.getImportance());

                    newChannel.setVibrationPattern(config.getVibratePattern() != null ? config.getVibratePattern() : channel.getVibrationPattern());
                    newChannel.enableVibration(config.getVibrate() != null ? config.getVibrate() : channel.shouldVibrate());
                    newChannel.enableLights(config.getLightEnabled() != null ? config.getLightEnabled() : channel.shouldShowLights());
                    newChannel.setLightColor(config.getLightColor() != null ? config.getLightColor() : channel.getLightColor());
                    newChannel.setLockscreenVisibility(config.getVisibility() != null ? config.getVisibility() : channel.getLockscreenVisibility());
                    newChannel.setBypassDnd(config.getBypassDnd() != null ? config.getBypassDnd() : channel.canBypassDnd());
                    newChannel.setGroup(channel.getGroup());
                    newChannel.setDescription(config.getDescription() != null ? config.getDescription() : channel.getDescription());

                    // A silent sound clears the sound URI with default attributes; otherwise a
                    // configured stream becomes attributes with that legacy stream type, and no
                    // stream keeps the old attributes.
                    if (config.isSoundSilent()) {
                        AudioAttributes.Builder b = new AudioAttributes.Builder();
                        newChannel.setSound(null, b.build());
                    } else {
                        Integer stream = config.getStream();
                        newChannel.setSound(
                                config.getSound() != null ? config.getSound() : channel.getSound(),
                                stream != null ?
                                        new AudioAttributes.Builder().setLegacyStreamType(stream).build() :
                                        channel.getAudioAttributes());
                    }
                    newChannel.setShowBadge(config.getBadge() != null ? config.getBadge() : channel.canShowBadge());

                    updateNotificationChannel(appName, android.os.Process.myUserHandle(), newChannel);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Answers the ringing call. From API O it needs ANSWER_PHONE_CALLS and uses TelecomManager,
     * where audioOnly selects the audio-only video state; below O it sends a headset hook key to
     * the telecom media session, and if that session is not active yet it sets pendingCallAnswer
     * so the session listener answers once it appears. audioOnly has no effect on the older path.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void answerCall(boolean audioOnly) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When the permission check fails the method returns without answering.
            if (!FragmentPermissions.checkPermissionsOrNotify(this,
                    new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, R.string.tap_to_fix))
                return;

            try {
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (tm != null) {
                    if (audioOnly) {
                        tm.acceptRingingCall(VideoProfile.STATE_AUDIO_ONLY);
                    } else {
                        tm.acceptRingingCall();
                    }
                }
            } catch (Exception e) {
                // give up silently
            }
        } else {
            MediaSessionManager mediaManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            if (mediaManager == null)
                return;
            try {
                boolean handled = false;
                // getActiveSessions is given this listener's component so the session list is
                // granted to an enabled notification listener.
                for (MediaController m : mediaManager.getActiveSessions(getComponentName())) {
                    if ("com.android.server.telecom".equals(m.getPackageName())) {
                        m.dispatchMediaButtonEvent(new KeyEvent(
                                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    // answer once the telecom session becomes active
                    pendingCallAnswer = true;
                }
            } catch (Exception e) {
                NotificationHelper.showListenerWarning(this,
                        R.string.old_version_title, R.string.notif_access_error);
            }
        }
    }

    /**
     * Component name of this listener, which the media session calls pass to identify it.
     */
    private ComponentName getComponentName() {
        return new ComponentName(this, NotificationService.class);
    }

    /**
     * Key for a notification: the system key from KITKAT_WATCH on, otherwise package, tag and id
     * joined by "|", e.g. "com.example|null|7" when the tag is null. findNotificationByKey
     * compares against this same form.
     */
    public static String getNotificationKey(StatusBarNotification not) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            return not.getKey();

        return not.getPackageName() + "|" + not.getTag() + "|" + not.getId();
    }

    /**
     * Answers a plugin query with the active or snoozed notifications that pass the package list
     * and the QueryFilter. Most properties get one entry per matching notification, with "" for
     * missing values, so index i of those lists describes the same notification; the lists go back
     * under %nlq keys through signalFinish.
     */
    public void queryNotifications(ArrayList<String> forPackages, QueryFilter filter, boolean includeSnoozed, Intent pluginIntent) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> persistent = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<String> bigTexts = new ArrayList<>();
        ArrayList<String> infoText = new ArrayList<>();
        ArrayList<String> subText = new ArrayList<>();
        ArrayList<String> summaryText = new ArrayList<>();
        ArrayList<String> tickerText = new ArrayList<>();
        ArrayList<String> appNames = new ArrayList<>();
        ArrayList<String> counters = new ArrayList<>();
        ArrayList<String> buttons1 = new ArrayList<>();
        ArrayList<String> buttons2 = new ArrayList<>();
        ArrayList<String> buttons3 = new ArrayList<>();
        ArrayList<String> buttons4 = new ArrayList<>();
        ArrayList<String> buttons5 = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> smallIcons = new ArrayList<>();
        ArrayList<String> icons = new ArrayList<>();
        ArrayList<String> freeFormInput = new ArrayList<>();
        ArrayList<String> people = new ArrayList<>();
        ArrayList<String> substNames = new ArrayList<>();
        ArrayList<String> channelIds = new ArrayList<>();
        ArrayList<String> packageNames = new ArrayList<>();
        ApplicationInfo appInfo;
        Context pkgContext;

        // Labels are cached per call, so each package's label is looked up at most once per query
        // when it resolves.
        HashMap<String, String> appLabels = new HashMap<>();

        try {
            StatusBarNotification[] active;

            // includeSnoozed replaces the active list with the snoozed list instead of adding to
            // it, and only on API O and above.
            if (includeSnoozed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                active = getSnoozedNotifications();
            else
                active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                // A null package list means all packages.
                if (forPackages != null && !forPackages.contains(not.getPackageName()))
                    continue;

                String pkgName = not.getPackageName();

                Bundle extras = not.getNotification().extras;

                if (extras == null)
                    continue;

                CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);

                if (title == null)
                    title = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);

                if (title == null && not.getNotification().contentView != null)
                    title = getRemoteViewText(not.getNotification().contentView);

                // Notifications without a title after the fallbacks, or whose title the filter
                // rejects, are skipped before anything is added, so no list grows for them.
                if (title == null || !filter.matchesTitle(title.toString()))
                    continue;

                String substName = extras.getString("android.substName");
                String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? not.getNotification().getChannelId() : null;

                CharSequence sub = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
                CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
                CharSequence ticker = not.getNotification().tickerText;
                CharSequence summaryTxt = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
                CharSequence bigText = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                }
                CharSequence infoTxt = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
                int counter = not.getNotification().number;
                CharSequence[] txtLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                // The text filter sees the inbox lines, sub text, text, big text, ticker and
                // summary together.
                if (!filter.matchesText(txtLines, sub, text, bigText, ticker, summaryTxt))
                    continue;

                Notification.Action[] nActions = not.getNotification().actions;

                pkgContext = null;
                try {
                    pkgContext = createPackageContext(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // can be safely ignored here.
                }

                appInfo = null;
                try {
                    appInfo = packageManager.getApplicationInfo(pkgName, 0);
                } catch (Exception e) {
                }

                int smallIcon = extras.getInt(Notification.EXTRA_SMALL_ICON);

                List<NotificationCompat.MessagingStyle.Message> messages = getMessages(not.getNotification());

                persistent.add(Boolean.toString(!not.isClearable()));

                // freeFormInput gets entries only on LOLLIPOP and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    freeFormInput.add(Boolean.toString(hasFreeFormReply(not)));

                // From API P people come from the Person objects in EXTRA_PEOPLE_LIST, before that
                // from the EXTRA_PEOPLE strings; names are joined with "||" and the trailing
                // separator is cut, so "Ann" and "Bob" give "Ann||Bob". When the extra is missing
                // nothing is added here and the padding loop fills the gap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ArrayList<Person> persons = extras.getParcelableArrayList(Notification.EXTRA_PEOPLE_LIST);
                    if (persons != null) {
                        StringBuilder sb = new StringBuilder();
                        for (Person p : persons) {
                            if (p != null) {
                                sb.append(p.getName());
                                sb.append("||");
                            }
                        }

                        String peopleElement = sb.toString();
                        if (peopleElement == null || peopleElement.isEmpty())
                            people.add("");
                        else
                            people.add(peopleElement.substring(0, Math.max(peopleElement.length() - 2, 0)));
                    }
                } else {
                    String[] persons = extras.getStringArray(Notification.EXTRA_PEOPLE);
                    if (persons != null) {
                        StringBuilder sb = new StringBuilder();
                        for (String p : persons) {
                            if (p != null) {
                                sb.append(p);
                                sb.append("||");
                            }
                        }

                        String peopleElement = sb.toString();
                        if (peopleElement == null || peopleElement.isEmpty())
                            people.add("");
                        else
                            people.add(peopleElement.substring(0, Math.max(peopleElement.length() - 2, 0)));
                    }
                }

                // get label from the cache or create it.
                String appLabel = appLabels.get(pkgName);
                // A package without a label is not cached, so it is looked up again for its next
                // notification, and it is reported as an empty string.
                if (appLabel == null) {
                    appLabel = getAppLabel(this, pkgName);
                    if (appLabel != null)
                        appLabels.put(pkgName, appLabel);
                    else
                        appLabel = "";
                }

                appNames.add(appLabel);

                if (pkgContext != null && smallIcon != 0) {
                    Uri smallIconUri = getResourceUri(pkgContext, smallIcon);
                    smallIcons.add(smallIconUri != null ? smallIconUri.toString() : "");
                } else {
                    smallIcons.add("");
                }

                if (pkgContext != null && appInfo != null && appInfo.icon != 0) {
                    Uri iconUri = getResourceUri(pkgContext, appInfo.icon);
                    icons.add(iconUri != null ? iconUri.toString() : "");
                } else {
                    icons.add("");
                }

                // The key list sets the target size for the padding loop below, which fills the
                // people and button lists with "" up to it.
                keys.add(getNotificationKey(not));


                if (text != null)
                    texts.add(text.toString());
                else
                    texts.add("");

                if (sub != null)
                    subText.add(sub.toString());
                else
                    subText.add("");

                if (ticker != null)
                    tickerText.add(ticker.toString());
                else
                    tickerText.add("");

                if (summaryTxt != null)
                    summaryText.add(summaryTxt.toString());
                else
                    summaryText.add("");

                titles.add(title.toString());

                try {
                    counters.add(Integer.valueOf(counter).toString());
                } catch (Exception e) {
                    counters.add("0");
                }

                if (bigText != null)
                    bigTexts.add(bigText.toString());
                else
                    bigTexts.add("");

                if (infoTxt != null)
                    infoText.add(infoTxt.toString());
                else
                    infoText.add("");

                if (substName != null)
                    substNames.add(substName);
                else
                    substNames.add("");

                // Channel ids are collected only on API O and above, so on older versions
                // %nlqchannelid ends up null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (channelId != null)
                        channelIds.add(channelId);
                    else
                        channelIds.add("");
                }
                if (pkgName != null)
                    packageNames.add(pkgName);
                else
                    packageNames.add("");

                // Up to five action titles go into buttons1 to buttons5 by position, with "" for a
                // null title; with fewer actions the higher lists get nothing here and are padded
                // afterwards.
                if (nActions != null) {
                    if (nActions.length == 1) {
                        if (nActions[0].title != null)
                            buttons1.add(nActions[0].title.toString());
                        else
                            buttons1.add("");
                    } else if (nActions.length == 2) {
                        if (nActions[0].title != null)
                            buttons1.add(nActions[0].title.toString());
                        else
                            buttons1.add("");

                        if (nActions[1].title != null)
                            buttons2.add(nActions[1].title.toString());
                        else
                            buttons2.add("");
                    } else if (nActions.length == 3) {
                        if (nActions[0].title != null)
                            buttons1.add(nActions[0].title.toString());
                        else
                            buttons1.add("");

                        if (nActions[1].title != null)
                            buttons2.add(nActions[1].title.toString());
                        else
                            buttons2.add("");

                        if (nActions[2].title != null)
                            buttons3.add(nActions[2].title.toString());
                        else
                            buttons3.add("");
                    } else if (nActions.length == 4){
                        if (nActions[0].title != null)
                            buttons1.add(nActions[0].title.toString());
                        else
                            buttons1.add("");

                        if (nActions[1].title != null)
                            buttons2.add(nActions[1].title.toString());
                        else
                            buttons2.add("");

                        if (nActions[2].title != null)
                            buttons3.add(nActions[2].title.toString());
                        else
                            buttons3.add("");

                        if (nActions[3].title != null)
                            buttons4.add(nActions[3].title.toString());
                        else
                            buttons4.add("");
                    } else if (nActions.length >= 5) {
                        if (nActions[0].title != null)
                            buttons1.add(nActions[0].title.toString());
                        else
                            buttons1.add("");

                        if (nActions[1].title != null)
                            buttons2.add(nActions[1].title.toString());
                        else
                            buttons2.add("");

                        if (nActions[2].title != null)
                            buttons3.add(nActions[2].title.toString());
                        else
                            buttons3.add("");

                        if (nActions[3].title != null)
                            buttons4.add(nActions[3].title.toString());
                        else
                            buttons4.add("");

                        if (nActions[4].title != null)
                            buttons5.add(nActions[4].title.toString());
                        else
                            buttons5.add("");
                    }
                } else if (not.getNotification().bigContentView != null) {
                    // Without actions, view ids from the expanded custom layout, or else from the
                    // collapsed one, fill up to three button lists; an expanded layout without
                    // view ids leaves the lists to the padding step even when the collapsed layout
                    // has some.
                    List<String> actions = getRemoteViewIds(not.getNotification().bigContentView);
                    if (actions.size() == 1)
                        buttons1.add(actions.get(0));
                    else if (actions.size() == 2) {
                        buttons1.add(actions.get(0));
                        buttons2.add(actions.get(1));
                    } else if (actions.size() >= 3) {
                        buttons1.add(actions.get(0));
                        buttons2.add(actions.get(1));
                        buttons3.add(actions.get(2));
                    }
                } else if (not.getNotification().contentView != null) {
                    List<String> actions = getRemoteViewIds(not.getNotification().contentView);
                    if (actions.size() == 1)
                        buttons1.add(actions.get(0));
                    else if (actions.size() == 2) {
                        buttons1.add(actions.get(0));
                        buttons2.add(actions.get(1));
                    } else if (actions.size() >= 3) {
                        buttons1.add(actions.get(0));
                        buttons2.add(actions.get(1));
                        buttons3.add(actions.get(2));
                    }
                } else {
                    // A notification with nothing clickable gets "" in the first three button
                    // lists here and in the other two from the padding loop.
                    buttons1.add("");
                    buttons2.add("");
                    buttons3.add("");
                }

                // one entry per notification, so the lists stay aligned with %nlqkey
                for (ArrayList<String> list : Arrays.asList(people, buttons1, buttons2, buttons3, buttons4, buttons5))
                    while (list.size() < keys.size())
                        list.add("");

                // Inbox-style lines are joined with "||", so "a", "b", "c" give "a||b||c";
                // otherwise messages with a sender are joined the same way, and a notification
                // with neither gets an empty string.
                if (txtLines != null && txtLines.length > 0) {
                    StringBuilder line = new StringBuilder();

                    for (int j = 0; j < txtLines.length - 1; ++j) {
                        line.append(txtLines[j]);
                        line.append("||");
                    }

                    line.append(txtLines[txtLines.length - 1]);

                    lines.add(line.toString());
                } else if (messages != null) {
                    StringBuilder line = new StringBuilder();

                    for (NotificationCompat.MessagingStyle.Message m : messages) {
                        if (m.getSender() != null) {
                            line.append(m.getText());
                            line.append("||");
                        }
                    }

                    String messagesLine = line.toString();
                    if (messagesLine == null || messagesLine.isEmpty())
                        lines.add("");
                    else
                        lines.add(messagesLine.substring(0, Math.max(messagesLine.length() - 2, 0)));

                } else {
                    lines.add("");
                }
            }
        } catch (NullPointerException | SecurityException e) {
            // On an access error a warning is shown and the method returns before signalFinish.
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
            return;
        }

        Bundle b = new Bundle();

        // Each list is stored only when non-empty and otherwise as null, so a query with no
        // matches returns each key explicitly as null.
        if (keys.size() > 0)
            b.putStringArrayList("%nlqkey", keys);
        else
            b.putStringArrayList("%nlqkey", null);
        if (persistent.size() > 0)
            b.putStringArrayList("%nlqpersistent", persistent);
        else
            b.putStringArrayList("%nlqpersistent", null);
        if (titles.size() > 0)
            b.putStringArrayList("%nlqtitle", titles);
        else
            b.putStringArrayList("%nlqtitle", null);
        if (tickerText.size() > 0)
            b.putStringArrayList("%nlqticker", tickerText);
        else
            b.putStringArrayList("%nlqticker", null);
        if (appNames.size() > 0)
            b.putStringArrayList("%nlqapp", appNames);
        else
            b.putStringArrayList("%nlqapp", null);
        if (texts.size() > 0)
            b.putStringArrayList("%nlqtext", texts);
        else
            b.putStringArrayList("%nlqtext", null);
        if (bigTexts.size() > 0)
            b.putStringArrayList("%nlqbigtext", bigTexts);
        else
            b.putStringArrayList("%nlqbigtext", null);
        if (infoText.size() > 0)
            b.putStringArrayList("%nlqinfotext", infoText);
        else
            b.putStringArrayList("%nlqinfotext", null);
        if (subText.size() > 0)
            b.putStringArrayList("%nlqsubtext", subText);
        else
            b.putStringArrayList("%nlqsubtext", null);
        if (summaryText.size() > 0)
            b.putStringArrayList("%nlqsummary", summaryText);
        else
            b.putStringArrayList("%nlqsummary", null);
        if (counters.size() > 0)
            b.putStringArrayList("%nlqcount", counters);
        else
            b.putStringArrayList("%nlqcount", null);
        if (buttons1.size() > 0)
            b.putStringArrayList("%nlqbutton1", buttons1);
        else
            b.putStringArrayList("%nlqbutton1", null);
        if (buttons2.size() > 0)
            b.putStringArrayList("%nlqbutton2", buttons2);
        else
            b.putStringArrayList("%nlqbutton2", null);
        if (buttons3.size() > 0)
            b.putStringArrayList("%nlqbutton3", buttons3);
        else
            b.putStringArrayList("%nlqbutton3", null);
        if (buttons4.size() > 0)
            b.putStringArrayList("%nlqbutton4", buttons4);
        else
            b.putStringArrayList("%nlqbutton4", null);
        if (buttons5.size() > 0)
            b.putStringArrayList("%nlqbutton5", buttons5);
        else
            b.putStringArrayList("%nlqbutton5", null);
        if (lines.size() > 0)
            b.putStringArrayList("%nlqline", lines);
        else
            b.putStringArrayList("%nlqline", null);
        if (smallIcons.size() > 0)
            b.putStringArrayList("%nlqsmallicon", smallIcons);
        else
            b.putStringArrayList("%nlqsmallicon", null);
        if (icons.size() > 0)
            b.putStringArrayList("%nlqicon", icons);
        else
            b.putStringArrayList("%nlqicon", null);
        if (freeFormInput.size() > 0)
            b.putStringArrayList("%nlqreply", freeFormInput);
        else
            b.putStringArrayList("%nlqreply", null);
        if (people.size() > 0)
            b.putStringArrayList("%nlqpeople", people);
        else
            b.putStringArrayList("%nlqpeople", null);
        if (substNames.size() > 0)
            b.putStringArrayList("%nlqsubstname", substNames);
        else
            b.putStringArrayList("%nlqsubstname", null);
        if (channelIds.size() > 0)
            b.putStringArrayList("%nlqchannelid", channelIds);
        else
            b.putStringArrayList("%nlqchannelid", null);
        if (packageNames.size() > 0)
            b.putStringArrayList("%nlqpackage", packageNames);
        else
            b.putStringArrayList("%nlqpackage", null);

        // Returns the bundle for the request carried by pluginIntent.
        PluginHelper.Setting.signalFinish(this, pluginIntent, -1, b);
    }

    /**
     * Returns the label the package manager shows for the package, or null when it is not found;
     * queryNotifications turns null into an empty string.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
        return pm.getApplicationLabel(ai).toString();
    }

    /**
     * Returns the first active notification with the given id whose tag equals tag, with any tag
     * accepted when tag is null; null when none matches or access fails, the latter also showing a
     * warning.
     */
    public StatusBarNotification findNotificationByTagAndId(String tag, int id) {
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if ((tag == null || tag.equals(not.getTag())) && not.getId() == id) {
                    return not;
                }
            }
        } catch (NullPointerException | SecurityException e) {
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
        }

        return null;
    }

    /**
     * Compares against getNotificationKey, so callers must pass a key in the same form, the system
     * key or the package|tag|id form on older versions.
     */
    public StatusBarNotification findNotificationByKey(String key) {
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (getNotificationKey(not).equals(key)) {
                    return not;
                }
            }
        } catch (NullPointerException | SecurityException e) {
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
        }

        return null;
    }

    /**
     * Cancels each dismissable active notification that matches, or all of them when filter is
     * null. This app's own notifications are cancelled through NotificationManager with the tag
     * "custom" and their id; others go through the listener by package, tag and id.
     */
    public void cancelMatching(NotificationFilter filter) {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (!isDismissable(not))
                    continue;

                if (filter == null || filter.matches(not)) {
                    if (getPackageName().equals(not.getPackageName())) {
                        if (manager != null) {
                            // Only an own notification posted under the "custom" tag is reached by
                            // this call.
                            manager.cancel("custom", not.getId());
                        }
                    } else {
                        cancelNotification(not.getPackageName(), not.getTag(), not.getId());
                    }
                }
            }
        } catch (NullPointerException | SecurityException e) {
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
        }
    }

    /**
     * Like cancelMatching, but other apps' keys are collected and cancelled in one
     * cancelNotifications call at the end; with snoozeNonDismissable an unclearable match is
     * instead snoozed for 10000 days (864,000,000,000 ms). Below API O such a match is neither
     * snoozed nor cancelled.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void dismissMatching(NotificationFilter filter, boolean snoozeNonDismissable) {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            StatusBarNotification[] active = getActiveNotifications();

            List<String> toCancel = new ArrayList<>();

            for (StatusBarNotification not : active) {
                if (!isDismissable(not))
                    continue;

                if (filter == null || filter.matches(not)) {
                    if (getPackageName().equals(not.getPackageName())) {
                        if (manager != null) {
                            manager.cancel("custom", not.getId());
                        }
                    } else {
                        if (snoozeNonDismissable && !not.isClearable()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                snoozeNotification(not.getKey(), TimeUnit.DAYS.toMillis(10000));
                            }
                        } else {
                            toCancel.add(not.getKey());
                        }
                    }
                }
            }

            // The batch call runs even when nothing was collected, with an empty array.
            cancelNotifications(toCancel.toArray(new String[0]));
        } catch (NullPointerException | SecurityException e) {
            NotificationHelper.showListenerWarning(this, R.string.old_version_title, R.string.notif_access_error);
        }
    }

    /**
     * Walks the private mActions list by reflection and sends the PendingIntent of the first
     * action whose class declares a pendingIntent field and whose parent class declares a viewId
     * accepted by filter.matchesCode. Actions lacking either field throw and are skipped; true
     * means an intent was sent.
     */
    private boolean clickRemoteViewIntent(RemoteViews view, NotificationFilter filter) {
        try {
            Field f = view.getClass().getDeclaredField("mActions");
            f.setAccessible(true);

            ArrayList<?> list = (ArrayList<?>) f.get(view);
            if (list == null)
                return false;

            for (Object action : list) {
                try {
                    Field intentField = action.getClass().getDeclaredField("pendingIntent");
                    // viewId is read from the direct superclass, so only actions one level below
                    // the class declaring it are found.
                    Field viewId = action.getClass().getSuperclass().getDeclaredField("viewId");

                    viewId.setAccessible(true);

                    if (filter.matchesCode(viewId.getInt(action))) {
                        intentField.setAccessible(true);
                        PendingIntent intent = (PendingIntent) intentField.get(action);

                        if (intent != null) {
                            intent.send();
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Lists the view id of each entry in mActions as a decimal string, in list order, reading
     * viewId from each action's superclass; entries where that fails are skipped, and failing to
     * reach mActions gives an empty list. One view can appear several times when several actions
     * target it.
     */
    private List<String> getRemoteViewIds(RemoteViews view) {
        ArrayList<String> actions = new ArrayList<>();
        try {
            Field f = view.getClass().getDeclaredField("mActions");
            f.setAccessible(true);

            ArrayList<?> list = (ArrayList<?>) f.get(view);
            if (list == null)
                return actions;

            for (Object action : list) {
                try {
                    Field viewId = action.getClass().getSuperclass().getDeclaredField("viewId");

                    viewId.setAccessible(true);

                    actions.add(Integer.toString(viewId.getInt(action)));
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }

        return actions;
    }

    /**
     * Enqueues a ticker for the first matching notification when it has ticker text; later matches
     * are not considered, and exceptions, including a null tickerView below API M, are swallowed.
     */
    @SuppressWarnings("WeakerAccess")
    public void showTicker(NotificationFilter filter, Integer maxLength) {
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (filter.matches(not)) {
                    if (TickerMessage.hasTickerText(not)) {
                        tickerView.enqueue(new TickerMessage(not, maxLength));
                    }
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Enqueues free text with an icon string and optional maxLength; empty or null text is
     * ignored.
     */
    public void showTickerText(String text, String icon, Integer maxLength) {
        try {
            if (!TextUtils.isEmpty(text)) {
                tickerView.enqueue(new TickerMessage(text, icon, maxLength));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replies with message to the first matching notification through the first remote input that
     * accepts free text, checking normal actions before wearable ones as hasFreeFormReply does.
     * The text goes into an intent under that input's result key and is sent through the action's
     * PendingIntent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void replyToMatching(NotificationFilter filter, String message) {
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (filter.matches(not)) {
                    List<Notification.Action> actions;
                    if (not.getNotification().actions != null)
                        actions = new ArrayList<>(Arrays.asList(not.getNotification().actions));
                    else
                        actions = new ArrayList<>();

                    Bundle extras = not.getNotification().extras.getBundle("android.wearable.EXTENSIONS");
                    if (extras != null) {
                        List<Notification.Action> wearActions = extras.getParcelableArrayList("actions");
                        if (wearActions != null)
                            actions.addAll(wearActions);
                    }

                    for (Notification.Action a : actions) {
                        if (a.getRemoteInputs() != null) {
                            for (RemoteInput input : a.getRemoteInputs()) {
                                if (input.getAllowFreeFormInput()) {
                                    Intent intent = new Intent();
                                    Bundle msg = new Bundle();
                                    msg.putCharSequence(input.getResultKey(), message);
                                    // All remote inputs of the action are passed, but the bundle
                                    // holds only the free-form input's key, so the other inputs
                                    // get no value.
                                    RemoteInput.addResultsToIntent(a.getRemoteInputs(), intent, msg);

                                    // remember when and to which notification we replied
                                    lastReplyTime = System.currentTimeMillis();

                                    // lastReplyTime is set before sending, while lastReplyTitle
                                    // changes only when the notification has a title, so a reply
                                    // to a titleless notification pairs the new time with the
                                    // previous title.
                                    Notification n = not.getNotification();
                                    CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);

                                    if (title == null)
                                        title = n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);

                                    if (title != null)
                                        lastReplyTitle = title.toString();

                                    try {
                                        // Sending with this context and the filled intent merges
                                        // the remote input results into the intent the app
                                        // receives.
                                        a.actionIntent.send(this, 0, intent);
                                    } catch (PendingIntent.CanceledException e) {
                                        // ignore
                                    }

                                    return;
                                }
                            }
                        }
                    }

                    // A matching notification without a free-form input ends the search without
                    // replying.
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Snoozes only the first matching notification for the given number of milliseconds,
     * identified by its system key.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void snoozeMatching(NotificationFilter filter, long milliseconds) {
        try {
            StatusBarNotification[] active = getActiveNotifications();

            for (StatusBarNotification not : active) {
                if (filter.matches(not)) {
                    snoozeNotification(not.getKey(), milliseconds);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns messaging-style messages only from API N and only when EXTRA_MESSAGES is non-empty;
     * the compat library then rebuilds the style, and null means there are no messages.
     */
    private List<NotificationCompat.MessagingStyle.Message> getMessages(Notification not) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;

        Parcelable[] msgs = not.extras.getParcelableArray(Notification.EXTRA_MESSAGES);

        if (msgs == null || msgs.length == 0) {
            return null;
        }

        NotificationCompat.MessagingStyle messages = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(not);

        if (messages == null)
            return null;

        return messages.getMessages();
    }

    public static Uri getResourceUri(Context context, int resId) {
        try {
            Resources r = context.getResources();
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    r.getResourcePackageName(resId) + '/' +
                    r.getResourceTypeName(resId) + '/' +
                    r.getResourceEntryName(resId));
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Removal counterpart of onNotificationPosted: builds the same notification_* bundle with
     * notification_posted set to false and, when known, a removal reason name, then broadcasts it
     * with the query intent. Unlike posts, removals are not rate limited.
     */
    private void broadcastNotificationState(StatusBarNotification sbn, Integer reason) {
        if (sbn == null)
            return;

        String packageName = sbn.getPackageName();

        // For this app's own notifications tagged "custom", NotificationSpec releases the pending
        // intents made for them; this runs before the extras are read.
        if (getPackageName().equals(packageName)) {
            if ("custom".equals(sbn.getTag()))
                NotificationSpec.cancelPendingIntents(this, sbn);
        }

        try {
            Bundle extras = sbn.getNotification().extras;

            if (extras == null)
                return;

            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);

            if (title == null)
                title = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);

            if (title == null && sbn.getNotification().contentView != null)
                title = getRemoteViewText(sbn.getNotification().contentView);

            if (title == null)
                title = getNotificationKey(sbn);

            // skip notifications updated less than 2.5 seconds after we replied to one with the same title
            if (title.toString().equals(lastReplyTitle) && (System.currentTimeMillis() - lastReplyTime < 2500))
                return;

            CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence bigText = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            }
            CharSequence infoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
            CharSequence ticker = sbn.getNotification().tickerText;
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            CharSequence summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
            int counter = sbn.getNotification().number;

            Context pkgContext = null;
            try {
                pkgContext = createPackageContext(packageName, 0);
            } catch (Exception e) {
            }

            ApplicationInfo appInfo = null;
            try {
                appInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (Exception e) {
            }
            int smallIcon = extras.getInt(Notification.EXTRA_SMALL_ICON);

            List<NotificationCompat.MessagingStyle.Message> messages = getMessages(sbn.getNotification());

            String[] people = extras.getStringArray(Notification.EXTRA_PEOPLE);

            Bundle b = new Bundle();
            b.putString("notification_originator", packageName);
            if (text != null)
                b.putString("notification_text", text.toString());
            if (subText != null)
                b.putString("notification_sub_text", subText.toString());
            if (ticker != null)
                b.putString("notification_ticker", ticker.toString());

            // Same line selection as for posts: inbox lines first, then messages with a sender,
            // and an empty lines array only when there are no messages.
            if (lines == null || lines.length == 0) {
                if (messages != null) {
                    ArrayList<String> textLines = new ArrayList<>();

                    for (NotificationCompat.MessagingStyle.Message m : messages) {
                        String message = m.getText().toString();
                        if (m.getSender() != null)
                            textLines.add(message);
                    }
                    if (textLines.size() > 0) {
                        b.putCharSequenceArray("notification_lines", textLines.toArray(new CharSequence[0]));
                    }
                } else if (lines != null) {
                    b.putCharSequenceArray("notification_lines", lines);
                }
            } else {
                b.putCharSequenceArray("notification_lines", lines);
            }

            if (summaryText != null)
                b.putString("notification_summary", summaryText.toString());

            if (pkgContext != null && smallIcon != 0) {
                Uri smallIconUri = getResourceUri(pkgContext, smallIcon);
                if (smallIconUri != null)
                    b.putParcelable("notification_small_icon", smallIconUri);
            }

            if (pkgContext != null && appInfo != null && appInfo.icon != 0) {
                Uri appIconUri = getResourceUri(pkgContext, appInfo.icon);
                if (appIconUri != null)
                    b.putParcelable("notification_app_icon", appIconUri);
            }

            if (infoText != null)
                b.putString("notification_info_text", infoText.toString());

            if (bigText != null)
                b.putString("notification_big_text", bigText.toString());

            String substName = extras.getString("android.substName");

            if (!TextUtils.isEmpty(substName))
                b.putString("notification_subst_name", substName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String chId = sbn.getNotification().getChannelId();
                if (!TextUtils.isEmpty(chId))
                    b.putString("notification_channel_id", chId);
            }

            b.putString("notification_package", packageName);
            b.putString("notification_persistent", Boolean.toString(!sbn.isClearable()));
            b.putString("notification_key", getNotificationKey(sbn));
            b.putString("notification_title", title.toString());
            b.putInt("notification_counter", counter);
            if (people != null)
                b.putStringArray("notification_people", people);

            b.putBoolean("notification_posted", false);

            // reason is null from the one-argument callback; a reason with no name in reasonNames,
            // which is every reason below API O where the table stays empty, adds nothing.
            if (reason != null) {
                String name = reasonNames.get(reason);
                if (name != null)
                    b.putString("notification_rem_reason", name);
            }

            Intent condition = createQueryIntent();
            PluginHelper.Event.addPassThroughData(condition, b);

            sendBroadcast(condition);
        } catch (Exception e) {
            // ignored
        }
    }
}
