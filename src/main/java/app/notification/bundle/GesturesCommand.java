/*
 * Checks and builds the command bundle for a gestures request: buildGestures writes the version
 * code, the operation ordinal and three gesture extras, and verify accepts a bundle only when
 * those three extras are present and the total key count fits.
 */
package app.notification.bundle;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zenrotro.notificationlistener.misc.AppInfo;

public class GesturesCommand implements RequestVerifier {

    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null)
            return false;
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.KEY") || !bundle.containsKey("com.zenrotro.notificationlistener.extra.BUTTON") || !bundle.containsKey("com.zenrotro.notificationlistener.extra.TAP_NOTIF")) {
            Log.e("NotificationListener", "GesturesVerifier: don't contain the values");
            return false;
        }
        // A bundle from buildGestures holds exactly five keys (version, operation, key, button,
        // tap flag); six leaves room for one key beyond those, and any other count is rejected and
        // logged.
        if (bundle.keySet().size() == 5 || bundle.keySet().size() == 6)
            return true;
        Log.e("NotificationListener", "GesturesVerifier: don't contain the right number of values " + bundle.keySet().size());
        return false;
    }

    @Override
    public Operation getOperation() {
        return Operation.GESTURES;
    }

    public static Bundle buildGestures(Context context, String key, String button, boolean tapNotif) {
        Bundle bundle = new Bundle();
            bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
            bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.GESTURES.ordinal());
            bundle.putString("com.zenrotro.notificationlistener.extra.KEY", key);
            bundle.putString("com.zenrotro.notificationlistener.extra.BUTTON", button);
            bundle.putBoolean("com.zenrotro.notificationlistener.extra.TAP_NOTIF", tapNotif);
            return bundle;
        }
}
