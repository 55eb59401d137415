/*
 * Handles the host's fire-setting broadcast: it checks the action, validates the intent and its
 * nested bundle, verifies the bundle, and then dispatches on the operation stored in it. Posting a
 * notification builds a NotificationSpec and hands it to HelperService. Query operations, and the
 * other listed operations, are forwarded with all extras to NotificationProxy. Query operations
 * are forwarded only for ordered broadcasts, after result 3 is set.
 */
package com.zenrotro.notificationlistener.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.notification.bundle.LocaleIntentValidator;
import app.notification.bundle.Operation;
import app.notification.NotificationSpec;

import com.zenrotro.notificationlistener.service.HelperService;
import com.zenrotro.notificationlistener.service.NotificationProxy;

import java.util.Locale;

public class FireReceiver extends TaskerReceiver {

    public FireReceiver() {
        super(true);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Ensure received intent is as expected
        final String action = intent.getAction();
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
            Log.e("NotificationListener", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }

        // Validate the Intent
        LocaleIntentValidator.validateIntent(intent);

        // Unwrap the Bundle

        final Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        LocaleIntentValidator.validateBundle(b);

        // A bundle that fails verification is dropped silently, with no result code set.
        if (!bundleVerifier.verify(b, context))
            return;

        // Perform the operation
        final int iop = b.getInt("com.zenrotro.notificationlistener.extra.OPERATION");
        // The stored int is an Operation ordinal, and a missing key reads as 0; a negative value
        // or one at or past the number of constants throws here.
        final Operation op = Operation.values()[iop];
        switch (op)
        {
            case QUERY_CHANNELS:
            case PERFORM_QUERY:
                // Query operations need an ordered broadcast to report back, so unordered ones
                // stop here; ordered ones get result 3 and then fall through to the proxy
                // forwarding below.
                if (!isOrderedBroadcast())
                    return;
                setResultCode(3);

                break;
            case POST_NOTIFICATION:
                final NotificationSpec spec;
                try
                {
                    // Any failure building the spec from the bundle ends handling and reports
                    // result 2 to an ordered sender.
                    spec = new NotificationSpec(context, b);
                }
                catch (Exception e)
                {
                    if (isOrderedBroadcast())
                        setResultCode(2);
                    return;
                }

                if (isOrderedBroadcast())
                    setResultCode(3);

                // The original intent is passed along only for ordered broadcasts; otherwise null
                // is passed.
                startWakefulService(context, HelperService.createManageIntent(context,
                        spec, isOrderedBroadcast() ? intent : null));
                return;
            case SHOW_TICKER:
            case AUTO_REPLY:
            case SNOOZE_NOTIFICATION:
            case DELETE_NOTIFICATION:
            case MODIFY_CHANNEL:
            case GESTURES:
                break;
            // Operations not listed, such as RECEIVE_ACTION or NOTIFICATION_INTERCEPT, are ignored
            // here.
            default:
                return;
        }

        // All remaining operations forward the full extras, the plug-in bundle's keys and the
        // operation to NotificationProxy.
        final Intent proxyIntent = new Intent(context, NotificationProxy.class);
        if (intent.getExtras() != null)
            proxyIntent.putExtras(intent.getExtras());
        // b is merged after the intent's extras, so its keys win on any clash.
        proxyIntent.putExtras(b);
        // op is stored as a Serializable enum value, so it has to be read back as a Serializable,
        // not as an int.
        proxyIntent.putExtra("proxy_operation_type", op);
        startWakefulService(context, proxyIntent);
    }
}
