/*
 * Finishes at once after handling a notification action: it closes system dialogs, starts the
 * wrapped activity intent if it qualifies, and cancels the notification with the given id. An
 * intent with any other action just finishes.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (
                "com.zenrotro.notificationlistener.action.NOTIFICATION".equals(getIntent().getAction())
                ) {
            // This is a notification action. First, dismiss any open notification ui, then, start the action intent
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            try {
                Intent activity = getIntent().getParcelableExtra("com.zenrotro.notificationlistener.extra.ACTIVITY");
                if (activity != null) {
                    // All URI grant flags are cleared, so the forwarded intent does not carry URI
                    // permission grants from this app.
                    activity.setFlags(activity.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    ActivityInfo info = activity.resolveActivityInfo(getPackageManager(), 0);
                    // Only an intent that resolves is started. A target in another package is
                    // started whatever its exported flag, but an unexported activity of this
                    // package is not.
                    if (info != null && (info.exported || !getPackageName().equals(info.packageName))) {
                        // The new-task flags are set because this activity finishes straight away.
                        // CLEAR_TASK also clears the target's task.
                        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(activity);
                    }
                }
            } catch (Exception ignored) {
            }

            // A missing id defaults to 0, so notification 0 is cancelled in that case.
            int id = getIntent().getIntExtra("com.zenrotro.notificationlistener.extra.ID", 0);
            if (nm != null)
                nm.cancel(id);
        }

        finish();
    }
}
