/*
 * Builds and checks RECEIVE_ACTION request bundles. buildReceiveBundle writes the version,
 * operation, action id and flag, and adds the id only when it is non-empty, so it yields 4 or 5
 * keys; verify accepts any bundle that holds ACTION_ID and has 4 to 6 keys, which covers both.
 */
package app.notification.bundle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.notificationlistener.misc.AppInfo;

public class ReceiveActionVerifier implements RequestVerifier {

    public static Bundle buildReceiveBundle(Context context, String id, int actionId, boolean isTextReply) {

        final Bundle outgoing = new Bundle();

        outgoing.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
        outgoing.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.RECEIVE_ACTION.ordinal());
        if (!TextUtils.isEmpty(id)) {
            outgoing.putString("com.zenrotro.notificationlistener.extra.ID", id);
        }
        outgoing.putInt("com.zenrotro.notificationlistener.extra.ACTION_ID", actionId);
        // The isTextReply flag is carried under the REG_EXPR extra.
        outgoing.putBoolean("com.zenrotro.notificationlistener.extra.REG_EXPR", isTextReply);

        return outgoing;
    }

    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.ACTION_ID")) {
            Log.e("NotificationListener", "bundle must contains proper extras");
            return false;
        }

        // The count includes the version and operation extras that BundleVerifier reads before
        // dispatching here.
        if (bundle.keySet().size() < 4 || bundle.keySet().size() > 6) {
            Log.e("NotificationListener", "bundle must contains 4/6 keys currently contains " + bundle.keySet().size() + " keys ");
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.RECEIVE_ACTION;
    }
}
