/*
 * Fragment-bound version of the activity helper: permission checks go through the fragment's
 * activity, while rationale queries, requests and the dialog go through the fragment, so results
 * come back to the fragment's permission callback. The fragment must be attached, since
 * getActivity() supplies the checks. Below Android M every check reports granted.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Fragment;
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
public class FragmentPermissions implements PermissionRequester {
	private Fragment targetFragment;
	
	public FragmentPermissions(Fragment f) {
		targetFragment=f;
	}
	
	@Override
	public void requestPermissions(ArrayList<String> perms, int reqCode) {
		targetFragment.requestPermissions(perms.toArray(new String[perms.size()]),reqCode);
	}
	
	@Override
	public boolean requestPermissionsIfNeeded(Map<String,Integer> perms, int reqCode) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return true;
		}
		boolean allGranted=true;
		ArrayList<String> permsToRequest=new ArrayList<String>();
		ArrayList<Integer> rText=new ArrayList<Integer>();
		for (String p : perms.keySet()) {
			if (targetFragment.getActivity().checkSelfPermission(p)
					!=PackageManager.PERMISSION_GRANTED) {
				allGranted=false;
				permsToRequest.add(p);
				if (targetFragment.shouldShowRequestPermissionRationale(p)
						&& perms.get(p)!=0) {
					rText.add(perms.get(p));
				}
			}
		}
		if (!allGranted) {
			if (rText.size()>0) {
				DialogFragment pd=PermissionDialog.newInstance(rText, 
						permsToRequest, reqCode);
				// With the fragment as target, the dialog's OK button goes to this fragment's
				// requester instead of the activity's, so the fragment must implement
				// PermissionHost; reqCode also serves as the target request code.
				pd.setTargetFragment(targetFragment, reqCode);
				pd.show(targetFragment.getFragmentManager(),"PermissionDialog");
			} else {
				requestPermissions(permsToRequest,reqCode);
			}
		}
		return allGranted;
	}
	
	/**
	 * Scans every permission without stopping early; an empty array gives true.
	 */
	public boolean hasPermissions(String[] perms) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			return true;
		}
		boolean allGranted=true;
		for (String p : perms) {
			if (targetFragment.getActivity().checkSelfPermission(p)
					!=PackageManager.PERMISSION_GRANTED) {
				allGranted=false;
			}
		}
		return allGranted;
	}
	
	/**
	 * False below M, where permissions have no rationale step.
	 */
	public boolean shouldShowRationale(String perm) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetFragment.shouldShowRequestPermissionRationale(perm);
	}
	
	/**
	 * Same as ActivityPermissions.checkPermissionsOrNotify: stops at the first missing permission,
	 * posts notification 99, and reads textRes as a string resource.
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
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Opens this app's details screen; NEW_TASK is needed because it starts from a
				// notification, and request code 0 with id 99 means a later warning replaces this
				// one.
				intent.setData(Uri.parse("package:" + c.getPackageName()));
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
				// Returning inside the loop leaves later permissions unchecked, so the final
				// return only ever yields true.
				return false;
			}
		}
		return allGranted;
	}
}
