/*
 * Builds and checks the bundle for a notification-intercept request: buildIntercept wraps optional
 * package and text filters around the required event and operation, and verify accepts any bundle
 * with the event key and a key count in the range those optional filters can produce.
 */
package app.notification.bundle;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class NotificationInterceptCommand implements RequestVerifier, Marker {
    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null)
            return false;
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.EVENT")) {
            Log.e("NotificationListener", "NotificationInterceptVerifier: don't contain the values");
            return false;
        }
        // buildIntercept always writes three keys (version, event, operation) and at most eight;
        // for example three plus a package list plus a title filter with its regex flag gives six,
        // so all of its output falls inside 3 to 9.
        if (bundle.keySet().size() < 3 || bundle.keySet().size() > 9) {
            Log.e("NotificationListener", "NotificationInterceptVerifier: don't contain the right number of values " + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.NOTIFICATION_INTERCEPT;
    }

    public static Bundle buildIntercept(ArrayList<String> packages, int event, String title, String text,
                                        boolean titleRegx, boolean textRegx) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        if (packages != null && packages.size() > 0)
            bundle.putStringArrayList("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES", packages);
        // Each filter string and its regex flag are written together or not at all, so an empty or
        // null title leaves no stray regex flag behind.
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("com.zenrotro.notificationlistener.extra.TITLE_FILTER", title);
            bundle.putBoolean("com.zenrotro.notificationlistener.extra.TITLE_REGEX", titleRegx);
        }
        if (!TextUtils.isEmpty(text)) {
            bundle.putString("com.zenrotro.notificationlistener.extra.TEXT_FILTER", text);
            bundle.putBoolean("com.zenrotro.notificationlistener.extra.TEXT_REGEX", textRegx);
        }
        bundle.putInt("com.zenrotro.notificationlistener.extra.EVENT", event);
        bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.NOTIFICATION_INTERCEPT.ordinal());
        return bundle;
    }
}
