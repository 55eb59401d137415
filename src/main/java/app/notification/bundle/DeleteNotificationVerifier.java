/*
 * Checks that a delete-notification request bundle holds KEY and DELETE_ALL and a key count in
 * range, and builds such bundles. newDeleteRequest stores the package name under KEY, together
 * with the criteria and persistence values, stamped with version 118 and the DELETE_NOTIFICATION
 * ordinal.
 */
package app.notification.bundle;

import android.os.Bundle;
import android.util.Log;

/**
 * Delete Notification Verifier
 *
 * verify the bundle if contains the mandatory fields in order to delete a notification
 */
public class DeleteNotificationVerifier implements RequestVerifier {

    @Override
    public boolean verify(Bundle bundle) {
        if(bundle==null) return false;
        // Only presence is tested, so a null package name still passes; CRITERIA and
        // DELETE_PERSISTENT are not required here.
        if(!bundle.containsKey("com.zenrotro.notificationlistener.extra.KEY") ||
                    !bundle.containsKey("com.zenrotro.notificationlistener.extra.DELETE_ALL") ){
            Log.e("NotificationListener", "DeleteNotificationVerifier: don't contain the values");
            return false;
        }
        // The total key count must be 4 to 7. newDeleteRequest writes 6 keys (version, operation,
        // key, delete-all, criteria, persistent), so its output passes.
        if(bundle.keySet().size()<4 || bundle.keySet().size()>7) {
            Log.e("NotificationListener", "DeleteNotificationVerifier: don't contain the right number of values " + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.DELETE_NOTIFICATION;
    }

    public static Bundle newDeleteRequest(String packageName, boolean all, int criteria, boolean persistent) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.DELETE_NOTIFICATION.ordinal());
        bundle.putString("com.zenrotro.notificationlistener.extra.KEY", packageName);
        bundle.putBoolean("com.zenrotro.notificationlistener.extra.DELETE_ALL", all);
        bundle.putInt("com.zenrotro.notificationlistener.extra.CRITERIA", criteria);
        bundle.putBoolean("com.zenrotro.notificationlistener.extra.DELETE_PERSISTENT", persistent);
        return bundle;
    }

}
