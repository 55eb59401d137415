/*
 * Reads Tasker's capability bits from host extras and writes the extras Tasker reads back:
 * relevant variables, variable-replace keys, timeouts, returned variables and pass-through data.
 * Setting.signalFinish parses the completion intent carried by a fire intent and delivers it
 * either to a named service or as a broadcast.
 */
package com.zenrotro.notificationlistener.misc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Tasker's extensions of the Locale plug-in protocol, as Tasker documents them for plug-ins:
 * host capabilities, relevant variables, variable replacement, timeouts, returned variables,
 * the completion intent and the pass-through data of REQUEST_QUERY.
 */
public final class PluginHelper {

    private static final String EXTRAS = "net.dinglisch.android.tasker.extras.";
    private static final String HOST_CAPABILITIES = EXTRAS + "HOST_CAPABILITIES";
    private static final String VARIABLES = EXTRAS + "VARIABLES";
    private static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

    /**
     * Tests a single capability bit against the host's bit field. Null extras, or a missing key
     * (read as 0), give false, and so does any bit the host did not set.
     */
    private static boolean hostSupports(Bundle extras, int capability) {
        return extras != null && (extras.getInt(HOST_CAPABILITIES, 0) & capability) != 0;
    }

    public static boolean hostSupportsRelevantVariables(Bundle hostExtras) {
        return hostSupports(hostExtras, 16);
    }

    public static String[] getRelevantVariableList(Bundle hostExtras) {
        // Never returns null: if the extras or the array are missing, an empty array comes back.
        String[] keys = hostExtras == null ? null : hostExtras.getStringArray(RELEVANT_VARIABLES);
        return keys == null ? new String[0] : keys;
    }

    public static void addRelevantVariableList(Intent result, String[] variables) {
        result.putExtra(RELEVANT_VARIABLES, variables);
    }

    /**
     * Puts the variables that a condition returns into the receiver's result extras.
     */
    public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(VARIABLES, variables);
    }

    public static final class Setting {

        private static final String COMPLETION_INTENT = EXTRAS + "COMPLETION_INTENT";
        private static final String RESULT_CODE = EXTRAS + "RESULT_CODE";
        private static final String VARIABLE_REPLACE_KEYS = EXTRAS + "VARIABLE_REPLACE_KEYS";
        private static final String REQUESTED_TIMEOUT = EXTRAS + "REQUESTED_TIMEOUT";
        private static final String CALL_SERVICE = "net.dinglisch.android.tasker.EXTRA_CALL_SERVICE";

        public static boolean hostSupportsOnFireVariableReplacement(Activity activity) {
            return hostSupports(activity.getIntent().getExtras(), 8);
        }

        public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
            // Tasker expects the keys in one space-separated string, so {"a", "b"} is stored as "a
            // b".
            resultBundle.putString(VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        public static boolean hostSupportsSynchronousExecution(Bundle hostExtras) {
            return hostSupports(hostExtras, 32);
        }

        public static void requestTimeoutMS(Intent result, int timeoutMs) {
            // Requests above the cap are clipped to it. For example, 5000000 is stored as 3599000,
            // while 1000 stays 1000.
            result.putExtra(REQUESTED_TIMEOUT, Math.min(timeoutMs, 3599000));
        }

        /**
         * Sends the host's completion intent from the fire intent with the result code and the
         * variables; false when the fire intent has none.
         */
        public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle variables) {
            // A fire intent without a completion intent gives false, and nothing is sent.
            String uri = fireIntent == null ? null : fireIntent.getStringExtra(COMPLETION_INTENT);
            if (uri == null) return false;
            try {
                // The completion intent arrives as a URI string and is rebuilt before the result
                // code and variables are added.
                Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                completion.putExtra(RESULT_CODE, resultCode);
                if (variables != null) completion.putExtra(VARIABLES, variables);
                // When the completion intent names both a service package and a class, it is sent
                // straight to that service. Otherwise it goes out as a broadcast.
                String servicePackage = completion.getStringExtra(CALL_SERVICE + "_PACKAGE");
                String service = completion.getStringExtra(CALL_SERVICE);
                if (servicePackage != null && service != null) {
                    completion.setComponent(new ComponentName(servicePackage, service));
                    // A foreground start is used only if the completion intent asks for one and
                    // the device runs Android O or later. In every other case it falls back to
                    // startService.
                    if (completion.getBooleanExtra(CALL_SERVICE + "_FOREGROUND", false)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(completion);
                    } else {
                        context.startService(completion);
                    }
                } else {
                    context.sendBroadcast(completion);
                }
                return true;
            } catch (Exception e) {
                // Any failure, whether a URI that does not parse or a start or send that throws,
                // is reported as false rather than passed on.
                return false;
            }
        }
    }

    public static final class Event {

        private static final String PASS_THROUGH_DATA = EXTRAS + "PASS_THROUGH_DATA";

        /**
         * Adds data to a REQUEST_QUERY intent; the host hands it back with the QUERY_CONDITION.
         */
        public static void addPassThroughData(Intent requestQuery, Bundle data) {
            // If pass-through data is already on the intent, it is reused, so repeated calls add
            // to the same bundle. putAll replaces any entries that share a key.
            Bundle passThrough = requestQuery.getBundleExtra(PASS_THROUGH_DATA);
            if (passThrough == null) {
                passThrough = new Bundle();
                requestQuery.putExtra(PASS_THROUGH_DATA, passThrough);
            }
            passThrough.putAll(data);
        }

        public static boolean hasPassThroughData(Bundle queryExtras) {
            return queryExtras != null && queryExtras.containsKey(PASS_THROUGH_DATA);
        }

        public static Bundle retrievePassThroughData(Intent query) {
            return query.getBundleExtra(PASS_THROUGH_DATA);
        }
    }

    public static final class Condition {

        /**
         * True when the host takes variables back from a condition.
         */
        public static boolean hostSupportsVariableReturn(Bundle queryExtras) {
            return hostSupports(queryExtras, 4);
        }
    }
}
