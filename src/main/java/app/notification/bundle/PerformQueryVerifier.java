package app.notification.bundle;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Builds and checks PERFORM_QUERY bundles; the check only bounds the key count, so any two to nine
 * keys pass.
 */
public class PerformQueryVerifier  implements RequestVerifier, Marker {

    /**
     * Constructs the perform query command {@link Operation#PERFORM_QUERY}.
     * @param packages retrieve notification just from the list of packages,
     *                 filter out all the others. The empty list will retrieve all.
     * @param title_filter the text to use as the notification title filter.
     * @param text_filter the text to use as the notification text filter.
     * @param title_regex the enabled or disable the regular expression matching for the title flag.
     * @param text_regex the enabled or disable the regular expression matching for the text flag.
     * @param snoozed return notifications that are currently snoozed (snoozed items will
     *                not be returned if set to false)
     * @return the constructed bundle.
     */
    public static Bundle buildPerformQueryBundle(ArrayList<String> packages,
                                                 String title_filter,
                                                 String text_filter,
                                                 boolean title_regex,
                                                 boolean text_regex,
                                                 boolean snoozed) {

        // Filters left null or empty are left out of the bundle entirely, so the receiver treats a
        // missing key as "no filter".
        final Bundle outgoing = new Bundle();
        outgoing.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        if (packages != null && packages.size() > 0) {
            outgoing.putStringArrayList("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES", packages);
        }
        if (!TextUtils.isEmpty(title_filter)) {
            outgoing.putString("com.zenrotro.notificationlistener.extra.TITLE_FILTER", title_filter);
            // The regex flag is written only alongside its filter, so a bundle never carries a
            // flag without the text it applies to.
            outgoing.putBoolean("com.zenrotro.notificationlistener.extra.TITLE_REGEX", title_regex);
        }
        if (!TextUtils.isEmpty(text_filter)) {
            outgoing.putString("com.zenrotro.notificationlistener.extra.TEXT_FILTER", text_filter);
            outgoing.putBoolean("com.zenrotro.notificationlistener.extra.TEXT_REGEX", text_regex);
        }
        outgoing.putBoolean("com.zenrotro.notificationlistener.extra.SNOOZED", snoozed);
        // The operation is sent as an enum ordinal, so reordering Operation changes what existing
        // senders mean.
        outgoing.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.PERFORM_QUERY.ordinal());

        return outgoing;
    }

    @Override
    public boolean verify(Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        // A full query carries at most nine keys: version, packages, two filters, two regex flags,
        // snoozed, operation, plus one spare.
        if (bundle.keySet().size() < 2 || bundle.keySet().size() > 9) {
            Log.e("NotificationListener", "PerformQueryVerifier: don't contain the right number of values "
                    + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.PERFORM_QUERY;
    }
}
