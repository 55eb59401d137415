package app.notification.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * The Locale bundle scrubber: an intent's extras or a bundle that cannot be read (a private
 * Serializable or Parcelable from another app) are cleared. Returns true when something was cleared.
 */
public final class LocaleIntentValidator {

    public static boolean validate(Intent intent) {
        if (intent == null || !validate(intent.getExtras())) return false;
        intent.replaceExtras((Bundle) null);
        return true;
    }

    public static boolean validate(Bundle bundle) {
        if (bundle == null) return false;
        try {
            bundle.containsKey(null);
        } catch (Exception e) {
            bundle.clear();
            return true;
        }
        return false;
    }

    public static boolean validateIntent(Intent intent) {
        return validate(intent);
    }

    public static boolean validateBundle(Bundle bundle) {
        return validate(bundle);
    }
}
