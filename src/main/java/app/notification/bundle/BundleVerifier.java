/*
 * Checks an incoming request Bundle before it is acted on: it validates the shared version extra,
 * works out the operation type and passes the bundle to the RequestVerifier registered for that
 * operation. The constructor fills a lookup table keyed by Operation ordinal, with one set of
 * verifiers for the current request format and a separate pair (intercept and receive action) for
 * the legacy format. verify only consults that table, so an operation with no registered verifier
 * is rejected.
 */
package app.notification.bundle;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.zenrotro.notificationlistener.R;

import app.notification.NotificationHelper;

public final class BundleVerifier {

    /**
     * Maps an Operation ordinal to the verifier that checks bundles of that operation.
     */
    private SparseArray<RequestVerifier> verifiers;
    /**
     * Decides both which verifiers get registered and how verify treats a bundle that lacks the
     * OPERATION extra.
     */
    private boolean isCurrentVersion;

    public BundleVerifier(boolean isCurrentVersion) {
        verifiers = new SparseArray<>();
        this.isCurrentVersion = isCurrentVersion;

        if(isCurrentVersion) {
            RequestVerifier verifier = new AutoReplyVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new DeleteNotificationVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new GesturesCommand();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new PerformQueryVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new ShowTickerVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new PostNotificationVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new SnoozeNotificationVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new QueryChannelsCommand();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new ModifyChannelVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);
        } else {
            RequestVerifier verifier = new NotificationInterceptCommand();
            verifiers.put(verifier.getOperation().ordinal(), verifier);

            verifier = new ReceiveActionVerifier();
            verifiers.put(verifier.getOperation().ordinal(), verifier);
        }
    }

    public boolean verify(Bundle bundle, Context context) {
        if (bundle == null) {
            return false;
        }
        // getInt yields 0 when the version is missing, so this check fires only for bundles that
        // carry a version above 16; for example, version 17 without OPERATION is rejected here,
        // while version 16 without it goes on to the later checks.
        if (bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE") > 16
                && !bundle.containsKey("com.zenrotro.notificationlistener.extra.OPERATION")) {
            Log.e("NotificationListener", "bundle must contain operation type");
            return false;
        }
        if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE")) {
            Log.e("NotificationListener", String.format("bundle must contain extra %s",
                    "com.zenrotro.notificationlistener.extra.INT_VERSION_CODE"));
            return false;
        }
        // Bundle.getInt returns the supplied default when the stored value is not an int, so
        // reading with defaults 0 and 1 gives different results only in that case.
        if (!(bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 0)
                == (bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 1)))) {
            Log.e("NotificationListener", String.format("bundle extra %s appears to be the wrong type.  It must be an int",
                    "com.zenrotro.notificationlistener.extra.INT_VERSION_CODE"));
            return false;
        }
        // A current-format request below version 16 shows an on-screen warning instead of being
        // processed.
        if (isCurrentVersion && bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE") < 16) {
            NotificationHelper.showOverlayWarning(context, R.string.old_version_title, R.string.old_version_text);
            return false;
        }

        int operationType;
        if (isCurrentVersion) {
            // A current-format bundle without OPERATION gets -1 and is rejected below, while a
            // legacy bundle without it is treated as a notification intercept request.
            operationType = bundle.getInt("com.zenrotro.notificationlistener.extra.OPERATION", -1);
        } else {
            operationType = bundle.getInt("com.zenrotro.notificationlistener.extra.OPERATION",
                    Operation.NOTIFICATION_INTERCEPT.ordinal());
        }
        if (operationType == -1) {
            Log.e("NotificationListener", "no verifier found");
            return false;
        }
        RequestVerifier requestVerifier = verifiers.get(operationType);
        if (requestVerifier == null) {
            Log.e("NotificationListener", "no verifier found for type " + operationType);
            return false;
        }

        return requestVerifier.verify(bundle);
    }
}
