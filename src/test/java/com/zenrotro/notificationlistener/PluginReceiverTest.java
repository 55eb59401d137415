/*
 * Sends saved bundles to FireReceiver and QueryReceiver the way the plug-in host does, as explicit
 * ordered broadcasts, and reads back the result code and any started service. A valid snooze
 * bundle must be forwarded to NotificationProxy with its key, time, operation and completion
 * intent. A bundle with an old version code must post a warning notification. Bundles missing the
 * version or the operation, or holding the version as a String, must be dropped with no
 * notification at all. A condition query with no pass-through data must come back unsatisfied.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.notification.bundle.Operation;
import app.notification.bundle.SnoozeNotificationVerifier;

import com.zenrotro.notificationlistener.receivers.FireReceiver;
import com.zenrotro.notificationlistener.receivers.QueryReceiver;
import com.zenrotro.notificationlistener.service.NotificationProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tasker's part of the receivers: a saved bundle sent with FIRE_SETTING / QUERY_CONDITION as an
 * ordered broadcast, and BundleVerifier's accept and refuse rules on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginReceiverTest {

    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String VERSION = "com.zenrotro.notificationlistener.extra.INT_VERSION_CODE";
    private static final String OPERATION = "com.zenrotro.notificationlistener.extra.OPERATION";
    private static final String KEY = "com.zenrotro.notificationlistener.extra.KEY";
    private static final String TIME = "com.zenrotro.notificationlistener.extra.TIME";
    /**
     * The completion intent is expected to reach NotificationProxy unchanged as an extra.
     */
    private static final String COMPLETION = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the bundle to the receiver as an ordered broadcast, as Tasker does; returns the result code. */
    private int send(Class<? extends BroadcastReceiver> receiver, String action, Bundle bundle) {
        Intent intent = new Intent(action).setClass(app, receiver)
                .putExtra(BUNDLE, bundle).putExtra(COMPLETION, "intent:#Intent;end");
        // Starts at -1 so a final receiver that never ran shows up as a wrong code instead of
        // looking like a valid one.
        final int[] code = {-1};
        // Ordered with a final receiver so it can read the code the target receiver set; idle()
        // delivers both.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    private int fire(Bundle bundle) {
        return send(FireReceiver.class, "com.twofortyfouram.locale.intent.action.FIRE_SETTING", bundle);
    }

    @Test
    public void savedBundleGoesOnToNotificationProxy() {
        // The bundle's key and time become plain extras on the proxy intent, and the operation
        // becomes a Serializable enum under proxy_operation_type.
        fire(SnoozeNotificationVerifier.buildSnoozeBundle("0|com.example|1|null|10001", "60000"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationProxy.class.getName(), started.getComponent().getClassName());
        assertEquals("0|com.example|1|null|10001", started.getStringExtra(KEY));
        assertEquals("60000", started.getStringExtra(TIME));
        assertEquals(Operation.SNOOZE_NOTIFICATION, started.getSerializableExtra("proxy_operation_type"));
        assertEquals("intent:#Intent;end", started.getStringExtra(COMPLETION));
    }

    @Test
    public void oldOrMalformedBundlesAreRefused() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle old = SnoozeNotificationVerifier.buildSnoozeBundle("k", "1");
        // Version 15 counts as an old bundle: nothing is started, and warning 2 with the
        // old-version title is posted.
        old.putInt(VERSION, 15);
        fire(old);
        assertNull(shadowOf(app).getNextStartedService());
        Notification warning = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.old_version_title), warning.extras.getString(Notification.EXTRA_TITLE));
        // Cleared so the final size check counts only notifications from the malformed cases.
        nm.cancelAll();

        Bundle noVersion = SnoozeNotificationVerifier.buildSnoozeBundle("k", "1");
        noVersion.remove(VERSION);
        Bundle stringVersion = SnoozeNotificationVerifier.buildSnoozeBundle("k", "1");
        // A version stored as a String counts as malformed rather than old, even though the text
        // is a valid number.
        stringVersion.putString(VERSION, "118");
        Bundle noOperation = SnoozeNotificationVerifier.buildSnoozeBundle("k", "1");
        noOperation.remove(OPERATION);
        for (Bundle malformed : new Bundle[]{noVersion, stringVersion, noOperation}) {
            fire(malformed);
            assertNull(shadowOf(app).getNextStartedService());
        }
        // Malformed bundles are refused silently, unlike the old one, which produced a warning.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void queryWithoutPassThroughDataIsUnsatisfied() {
        Bundle condition = new Bundle();
        condition.putInt(VERSION, 118);
        // The operation is stored as the enum's ordinal, so reordering Operation's constants would
        // change what saved bundles mean.
        condition.putInt(OPERATION, Operation.NOTIFICATION_INTERCEPT.ordinal());
        // Without pass-through data there is no event to match against, so the answer is 17,
        // unsatisfied.
        assertEquals(17, send(QueryReceiver.class, "com.twofortyfouram.locale.intent.action.QUERY_CONDITION", condition));
    }
}
