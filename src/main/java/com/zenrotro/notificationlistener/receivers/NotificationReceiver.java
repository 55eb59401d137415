/*
 * Handles the custom notification action broadcast by closing system dialogs, launching the
 * activity Intent carried as an extra, then cancelling the notification whose ID is also carried
 * as an extra.
 */
package com.zenrotro.notificationlistener.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context
 context, Intent 
 intent) {
		String action =
  intent.getAction();
		if ("com.zenrotro.notificationlistener.action.NOTIFICATION".equals(action)) {
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

			NotificationManager manager =
 (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				// A missing extra gives null, and the resulting exception is swallowed, so
				// cancelling still runs.
				Intent i = intent.getParcelableExtra("com.zenrotro.notificationlistener.extra.ACTIVITY");
				// NEW_TASK is required when starting from a receiver context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(i);
			} catch (Exception e) {
				// a missing or unlaunchable activity is ignored
			}
			// A missing ID defaults to 0.
			int id = intent.getIntExtra("com.zenrotro.notificationlistener.extra.ID", 0);
			if (manager != null) manager.cancel(id);
		}
	}

}
