/*
 * Handles text typed into a notification's inline reply field. It takes the text from the
 * RemoteInput results, forwards it with the notification id in a query broadcast built by
 * NotificationSpec, and then dismisses the notification.
 */
package com.zenrotro.notificationlistener.receivers;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.notification.NotificationSpec;

import com.zenrotro.notificationlistener.misc.PluginHelper;

@TargetApi(Build.VERSION_CODES.N)
public class ReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // The receiver returns quietly when there are no RemoteInput results or no text under this
        // key, so nothing is broadcast or cancelled.
        if (results == null)
            return;
        CharSequence text = results.getCharSequence("Reply_key");
        if (text == null)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent queryIntent = NotificationSpec.createQueryIntent();
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 4);
        b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_REPLY", text.toString());
        b.putString("com.zenrotro.notificationlistener.extra.NOT_ID",
            intent.getStringExtra("com.zenrotro.notificationlistener.extra.NOT_ID"));
        // The source code, the reply text and the id go in as pass-through data, so the receiver
        // of the query can tie the reply to its notification.
        PluginHelper.Event.addPassThroughData(queryIntent, b);

        context.sendBroadcast(queryIntent);

        // The notification is cancelled under the "custom" tag that HelperService posts with,
        // using the id string's hashCode as the numeric id.
        manager.cancel("custom", intent.getStringExtra("com.zenrotro.notificationlistener.extra.NOT_ID").hashCode());
    }

}
