/*
 * Cancels the untagged notification whose numeric id is the hashCode of the NOT_ID string extra,
 * and ignores intents without that extra.
 */
package com.zenrotro.notificationlistener.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = intent.getStringExtra("com.zenrotro.notificationlistener.extra.NOT_ID");
        if (id != null) {
            manager.cancel(id.hashCode());
        }
    }

}
