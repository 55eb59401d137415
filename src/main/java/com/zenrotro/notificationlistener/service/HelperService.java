package com.zenrotro.notificationlistener.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.documentfile.provider.DocumentFile;

import app.common.storage.FileCreator;
import app.common.storage.StorageException;
import app.common.storage.StorageRoot;
import app.common.storage.UriHelper;
import app.notification.NotificationPoster;
import app.notification.NotificationHelper;
import app.notification.NotificationSpec;

import app.permission.ActivityPermissions;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.misc.PluginHelper;
import com.zenrotro.notificationlistener.receivers.TaskerReceiver;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Handles queued notification requests on an IntentService worker thread, under a foreground
 * notice and a partial wake lock. createManageIntent packs a NotificationSpec and an optional
 * feedback intent. onHandleIntent releases the lock taken by TaskerReceiver and passes the spec to
 * handleNotification. That method checks the notification manager and the companion association,
 * then binds to NotificationService and waits for its binder. It then branches on the spec's
 * sub-action and posts, updates, clones, serializes or deserializes through NotificationPoster.
 * Outcomes go back through PluginHelper.Setting.signalFinish on the feedback intent, with a code
 * and an optional bundle of %-named values.
 */
public class HelperService extends IntentService {
    /**
     * The wake lock is created in onCreate and held for the length of each onHandleIntent call.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * The quoted parts are literal, so the format yields "_" then dashed
     * year-month-day-hour-minute-second then ".json". An id of "n1" becomes a file name such as
     * n1_ followed by that stamp. Locale.US keeps the digits ASCII.
     */
    private final DateFormat fileNameFormat = new SimpleDateFormat("'_'yyyy-MM-dd-HH-mm-ss'.json'", Locale.US);

    private ForegroundNotifier foregroundHelper =
        new ForegroundNotifier(this,
            new ForegroundNotifier.ForegroundConfig(R.drawable.ic_foreground_service, R.string.app_name,
                R.string.running_notif, 8));

    public HelperService() {
        super("HelperService");
    }

    /**
     * The feedback extra is added only when feedback is non-null. Handlers then read null and skip
     * every signalFinish call.
     */
    public static Intent createManageIntent(Context ctx, NotificationSpec spec, Intent feedback) {
        Intent helperIntent = new Intent(ctx, HelperService.class);
        helperIntent.setAction("com.zenrotro.notificationlistener.service.action.MANAGE_NOTIFICATION");
        helperIntent.putExtra("com.zenrotro.notificationlistener.service.extra.NOTIFICATION", spec);
        if (feedback != null) {
            helperIntent.putExtra("com.zenrotro.notificationlistener.service.extra.FEEDBACK", feedback);
        }

        return helperIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationListener:HelperService");
        // With redelivery on, an intent whose processing is cut short by the process dying is
        // delivered again.
        setIntentRedelivery(true);
        // The foreground notice starts before any intent is handled and stops in onDestroy, which
        // IntentService reaches once its queue is empty.
        foregroundHelper.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foregroundHelper.stop();
    }

    @Override
    @SuppressLint("WakelockTimeout")
    protected void onHandleIntent(Intent intent) {
        // The lock is acquired with no timeout and paired with the release in finally, so it is
        // held for exactly this one request.
        wakeLock.acquire();

        try {
            if (intent != null) {
                // This hands over from the receiver's 60-second lock to this service's own lock.
                // Intents carrying no wake-lock id make this call a no-op.
                TaskerReceiver.completeWakefulIntent(intent);

                if ("com.zenrotro.notificationlistener.service.action.MANAGE_NOTIFICATION".equals(intent.getAction())) {
                    final NotificationSpec notification =
                        intent.getParcelableExtra("com.zenrotro.notificationlistener.service.extra.NOTIFICATION");
                    final Intent feedbackIntent =
                        intent.getParcelableExtra("com.zenrotro.notificationlistener.service.extra.FEEDBACK");
                    handleNotification(notification, feedbackIntent);
                }
            }
        } catch (Exception ignored) {
            // failures of a single request are dropped
        } finally {
            wakeLock.release();
        }
    }

    private void handleNotification(NotificationSpec notification, Intent feedbackIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification manager, failure code 2 is reported with no bundle and nothing is
        // posted.
        if (manager == null) {
            if (feedbackIntent != null) {
                PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, null);
            }

            return;
        }

        // Without a companion association, a warning notification is shown and the
        // no_channel_access text is reported as %errmsg.
        if (!NotificationPoster.hasCompanionAssociation(this)) {
            NotificationHelper.showAuthWarning(this, R.string.channel_error, R.string.tap_to_fix);
            if (feedbackIntent != null) {
                Bundle b = new Bundle();
                b.putString("%errmsg", getString(R.string.no_channel_access));
                PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
            }
            return;
        }

        Intent listenerIntent = new Intent(this, NotificationService.class);
        listenerIntent.setAction("com.zenrotro.actions.BIND_ACTION");

        final ServiceWaiter<NotificationBinder> connection = new ServiceWaiter<>();
        // If binding cannot even start, the method returns with no feedback and no unbind, since
        // nothing was bound.
        if (!this.bindService(listenerIntent, connection, BIND_AUTO_CREATE))
            return;

        try {
            // waitForBinder blocks this worker thread until the connection delivers a binder. A
            // false result means none arrived, so the connection is unbound and failure is
            // reported.
            if (!connection.waitForBinder()) {
                this.unbindService(connection);
                if (feedbackIntent != null) {
                    PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, null);
                }
                return;
            }

        } catch (Exception e) {
            // Unbinding sits in its own try so that a second failure cannot skip the feedback that
            // follows.
            try { this.unbindService(connection); } catch (Exception e2) { }
            if (feedbackIntent != null) {
                PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, null);
            }
            return;
        }

        NotificationBinder binder = connection.getBinder();

        NotificationPoster poster = new NotificationPoster(this, binder);

        try {
            // Case 1 builds and posts a fresh notification. Case 2 rebuilds one that is already
            // active under the same tag and hash. Case 3 copies the latest notification matching
            // the clone key but posts it under this spec's id. Case 5 serializes, and case 6
            // deserializes and posts. Any other value does nothing. Every post uses the "custom"
            // tag and the spec's id hash.
            switch (notification.getSubAction()) {
                case 1:
                    Notification built = notification.build(this);
                    poster.notify("custom", notification.getIdHash(),
                        built);
                    break;
                case 2:
                    StatusBarNotification sbn = poster.findActiveNotification("custom", notification.getIdHash());
                    // If no matching notification is active, nothing is posted and no feedback is
                    // sent.
                    if (sbn != null) {
                        built = notification.buildWithStatus(this, sbn);
                        poster.notify("custom", notification.getIdHash(), built);
                    }
                    break;
                case 3:
                    sbn = poster.findLatestNotification(notification.getCloneKey());
                    if (sbn != null) {
                        built = notification.buildWithStatus(this, sbn);
                        poster.notify("custom", notification.getIdHash(), built);
                    }
                    break;
                case 5: {
                    // Serialization runs only when there is a feedback intent, because the result
                    // is delivered only through it.
                    if (feedbackIntent != null) {
                        Bundle b = new Bundle();
                        PrintWriter writer = null;

                        try {
                            String json = notification.toJson(this);
                            // When images are serialized, the JSON is written to a file under the
                            // "defroot" storage grant and %nlserial carries that file's URI.
                            // Otherwise %nlserial carries the JSON text itself.
                            if (notification.isSerializeImages()) {
                                if (!ActivityPermissions.checkPermissionsOrNotify(this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, R.string.tap_to_fix)) {
                                    PluginHelper.Setting.signalFinish(this, feedbackIntent, -1, b);
                                    // Each break inside case 5 leaves the switch right after its
                                    // own signalFinish call, which skips the shared one further
                                    // down. The finally block still runs.
                                    break;
                                }

                                UriHelper helper = new UriHelper(this);
                                StorageRoot root = helper.getGrant("defroot");

                                if (root == null || !root.isWritable(this)) {
                                    b = new Bundle();
                                    b.putString("%errmsg", getString(R.string.file_not_accessible));
                                    PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
                                    break;
                                }

                                DocumentFile file;
                                try {
                                    DocumentFile dir = root.getDirectory(this);
                                    // A NotificationListener folder is created in the granted
                                    // root, and the file name is the spec id followed by the
                                    // timestamp suffix from fileNameFormat.
                                    dir = FileCreator.createDirectory(dir, "NotificationListener");
                                    file = FileCreator.createFile(dir, notification.getId() + fileNameFormat.format(new Date()),
                                        "text/plain");
                                } catch (StorageException e) {
                                    b = new Bundle();
                                    b.putString("%errmsg", getString(R.string.file_not_accessible));
                                    PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
                                    break;
                                }
                                // The try-with-resources closes the stream. The writer wrapping it
                                // is flushed and closed again in the outer finally, where any
                                // exceptions are swallowed.
                                try (OutputStream out = getContentResolver().openOutputStream(file.getUri())) {
                                    if (out != null) {
                                        writer = new PrintWriter(out);
                                        writer.write(json);
                                        writer.flush();
                                        b.putString("%nlserial", file.getUri().toString());
                                    } else {
                                        b = new Bundle();
                                        b.putString("%errmsg", getString(R.string.file_not_accessible));
                                        PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
                                        break;
                                    }

                                } catch (Exception e) {
                                    b = new Bundle();
                                    b.putString("%errmsg", getString(R.string.file_not_accessible));
                                    PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
                                    break;
                                }
                            } else {
                                b.putString("%nlserial", notification.toJson(this));
                            }
                            // This call is reached only when no break happened earlier, with
                            // %nlserial already set in either branch.
                            PluginHelper.Setting.signalFinish(this, feedbackIntent, -1, b);

                        } catch (Exception e) {
                            // Any other failure, such as an exception from toJson, is reported as
                            // code 2 with the exception message in %errmsg.
                            b.putString("%errmsg", e.getMessage());
                            PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
                        } finally {
                            // The writer is non-null only when the file branch got as far as
                            // opening a stream.
                            if (writer != null) {
                                try {
                                    writer.flush();
                                } catch(Exception ignored) {

                                }
                                try {
                                    writer.close();
                                } catch(Exception ignored) {

                                }

                            }
                        }
                    }
                }
                break;
                case 6: {
                    try {
                        // fromJson fills the spec from its JSON. Malformed JSON leaves the switch
                        // with no post and no feedback.
                        notification.fromJson(this);
                    } catch (JSONException je) {
                        break;
                    }

                    built = notification.build(this);
                    poster.notify("custom", notification.getIdHash(), built);
                    if (feedbackIntent != null) {
                        Bundle b = new Bundle();
                        // The caller gets back the id of the notification just restored, as %nlid.
                        b.putString("%nlid", notification.getId());
                        PluginHelper.Setting.signalFinish(this, feedbackIntent, -1, b);
                    }
                }
                break;

            }
        } catch (RuntimeException e) {
            // A waiting caller gets the failure instead of waiting for its timeout.
            if (feedbackIntent != null) {
                Bundle b = new Bundle();
                b.putString("%errmsg", e.getMessage());
                PluginHelper.Setting.signalFinish(this, feedbackIntent, 2, b);
            }
        } finally {
            // The binding is undone here after every branch of the switch, including the ones that
            // end by throwing.
            this.unbindService(connection);
        }
    }
}
