/*
 * Builds and checks SHOW_TICKER request bundles, which carry a notification key and a type, plus
 * an optional length limit and icon, both as strings.
 */
package app.notification.bundle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.notificationlistener.misc.AppInfo;

/**
 * Checks and builds SHOW_TICKER requests; BundleVerifier registers it under that
 * ordinal.
 */
public class ShowTickerVerifier  implements RequestVerifier {

    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.KEY")) {
            Log.e("NotificationListener", "DeleteNotificationVerifier: don't contain the values");
            return false;
        }
        // The builder produces 4 to 6 keys: version, operation, type and key, plus MAX_LEN and
        // ICON only when they are non-empty. The accepted range of 3 to 7 covers all of these.
        if (bundle.keySet().size() < 3 || bundle.keySet().size() > 7) {
            Log.e("NotificationListener", "DeleteNotificationVerifier: don't contain the right number of values "
                    + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.SHOW_TICKER;
    }

    /**
     * maxLength and icon are stored as strings without parsing, and the version comes from
     * AppInfo.getVersionCode rather than a fixed number.
     */
    public static Bundle buildTickerBundle(Context context, int type, String key,
                                           String maxLength, String icon) {

        Bundle outgoing = new Bundle();
        outgoing.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        outgoing.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.SHOW_TICKER.ordinal());
        outgoing.putInt("com.zenrotro.notificationlistener.extra.TYPE", type);
        outgoing.putString("com.zenrotro.notificationlistener.extra.KEY", key);
        if (!TextUtils.isEmpty(maxLength)) {
            outgoing.putString("com.zenrotro.notificationlistener.extra.MAX_LEN", maxLength);
        }
        if (!TextUtils.isEmpty(icon)) {
            outgoing.putString("com.zenrotro.notificationlistener.extra.ICON", icon);
        }
        return  outgoing;
    }
}
