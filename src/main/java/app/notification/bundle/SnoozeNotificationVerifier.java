/*
 * Builds and checks SNOOZE_NOTIFICATION request bundles, which name a notification by key and
 * carry the snooze time as a string.
 */
package app.notification.bundle;

import android.os.Bundle;
import android.util.Log;

public class SnoozeNotificationVerifier implements RequestVerifier {

    public static Bundle buildSnoozeBundle(String key, String time) {

        final Bundle outgoing = new Bundle();

        // The fixed version 118 clears BundleVerifier's minimum of 16, and because it is above 16,
        // BundleVerifier also requires the OPERATION extra.
        outgoing.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        outgoing.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.SNOOZE_NOTIFICATION.ordinal());
        outgoing.putString("com.zenrotro.notificationlistener.extra.KEY", key);
        outgoing.putString("com.zenrotro.notificationlistener.extra.TIME", time);

        return outgoing;
    }

    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.KEY")
                || !bundle.containsKey("com.zenrotro.notificationlistener.extra.TIME") ) {
            Log.e("NotificationListener", "don't contain the values");
            return false;
        }
        // The builder yields exactly 4 keys (version, operation, key, time), and a bundle with one
        // extra key is still accepted.
        if (bundle.keySet().size() < 4 || bundle.keySet().size() > 5) {
            Log.e("NotificationListener", "don't contain the right number of values " + bundle.keySet().size());
            return false;
        }
        return true;    }

    @Override
    public Operation getOperation() {
        return Operation.SNOOZE_NOTIFICATION;
    }
}
