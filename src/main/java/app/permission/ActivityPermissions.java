/*
 * Runtime-permission helper bound to one Activity: it finds the missing permissions and either
 * requests them at once or first shows a PermissionDialog with explanation texts, whose OK button
 * calls back into requestPermissions through the activity's PermissionHost. Grants arrive later
 * through the activity's permission result callback with the same request code. Below Android M
 * every check reports granted, since permissions are granted at install there.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.notification.NotificationHelper;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.Map;

@TargetApi(23)
public class ActivityPermissions implements PermissionRequester {
	private Activity targetActivity;
	
	public ActivityPermissions(Activity a) {
		targetActivity=a;
	}
	
	@Override
	public void requestPermissions(ArrayList<String> perms, int reqCode) {
		targetActivity.requestPermissions(perms.toArray(new String[perms.size()]),reqCode);
	}
	
	/**
	 * perms maps each permission to a rationale string resource, 0 meaning none. Returns true only
	 * when all are already granted, also for an empty map; otherwise it starts an asynchronous
	 * request and returns false. Example: {CAMERA to r1, MIC to 0}, both denied, rationale flagged
	 * for both: the dialog shows only r1's text but requests both.
	 */
	@Override
	public boolean requestPermissionsIfNeeded(Map<String,Integer> perms, int reqCode) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return true;
		}
		boolean allGranted=true;
		ArrayList<String> permsToRequest=new ArrayList<String>();
		ArrayList<Integer> rText=new ArrayList<Integer>();
		for (String p : perms.keySet()) {
			if (targetActivity.checkSelfPermission(p)
					!=PackageManager.PERMISSION_GRANTED) {
				allGranted=false;
				permsToRequest.add(p);
				// A missing permission adds a line to the dialog only when the system flags it for
				// a rationale and the map gives a non-zero text.
				if (targetActivity.shouldShowRequestPermissionRationale(p)
						&& perms.get(p)!=0) {
					rText.add(perms.get(p));
				}
			}
		}
		if (!allGranted) {
			if (rText.size()>0) {
				DialogFragment pd=PermissionDialog.newInstance(rText, 
						permsToRequest, reqCode);
				// No target fragment is set, so the dialog's OK button casts this activity to
				// PermissionHost; the activity must implement it.
				pd.show(targetActivity.getFragmentManager(),"PermissionDialog");
			} else {
				requestPermissions(permsToRequest,reqCode);
			}
		}
		return allGranted;
	}

	public boolean shouldShowRationale(String perm) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetActivity.shouldShowRequestPermissionRationale(perm);
	}

	/**
	 * Checks every entry without stopping early; an empty array yields true.
	 */
	public boolean hasPermissions(String[] perms) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return true;
		}
		boolean allGranted=true;
		for (String p : perms) {
			if (targetActivity.checkSelfPermission(p)
					!=PackageManager.PERMISSION_GRANTED) {
				allGranted=false;
			}
		}
		return allGranted;
	}
	
	/**
	 * Shows one notification with id 99, opening the app details screen, and stops at the first
	 * missing permission. textRes is the string resource for the text.
	 */
	public static boolean checkPermissionsOrNotify(Context c, String[] perms, int textRes) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return true;
		}
		boolean allGranted=true;
		NotificationHelper.ensureChannel(c, NotificationHelper.Channel.PERM_CHANNEL);
		for (String p : perms) {
			if (c.checkSelfPermission(p)
					!=PackageManager.PERMISSION_GRANTED) {
				allGranted=false;
				NotificationManager notificationManager = (NotificationManager)
						c.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// NEW_TASK is required because the settings screen is started from a notification,
				// outside any existing activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + c.getPackageName()));
				// Request code 0 and notification id 99 are shared with FragmentPermissions, so a
				// later warning from either replaces the earlier one.
				PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_ONE_SHOT);
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(c, NotificationHelper.Channel.PERM_CHANNEL.getId())
								.setAutoCancel(true)
								.setColor(Color.RED)
								.setSmallIcon(R.drawable.ic_foreground_service)
								.setContentTitle(c.getString(R.string.permission_error))
								.setContentIntent(pendingIntent);
				mBuilder.setTicker(c.getString(textRes));
				mBuilder.setContentText(c.getString(textRes));
				notificationManager.notify(99, mBuilder.build());
				return false;
			}
		}
		return allGranted;
	}

}
