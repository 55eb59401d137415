/*
 * Builds and checks the bundle for a channel query: buildQuery writes a fixed version code, the
 * operation ordinal and the package name, plus the channel ID only when one is given, and verify
 * requires the package key.
 */
package app.notification.bundle;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class QueryChannelsCommand implements RequestVerifier {
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null)
            return false;
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.PACKAGE")) {
            Log.e("NotificationListener", "GesturesVerifier: don't contain the values");
            return false;
        }
        if (bundle.keySet().size() < 1 && bundle.keySet().size() > 3) {
            Log.e("NotificationListener", "bundle don't contain the right number of values " + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.QUERY_CHANNELS;
    }

    public static Bundle buildQuery(String pkgName, String channelID) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.QUERY_CHANNELS.ordinal());
        bundle.putString("com.zenrotro.notificationlistener.extra.PACKAGE", pkgName);
        // An empty or null channel ID omits the key entirely, so the bundle then has three keys
        // instead of four.
        if (!TextUtils.isEmpty(channelID))
            bundle.putString("com.zenrotro.notificationlistener.extra.CHANNEL_ID", channelID);
        return bundle;
    }
}
