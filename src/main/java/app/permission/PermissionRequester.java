/*
 * Permission request contract shared by the activity and fragment helpers; PermissionDialog calls
 * requestPermissions after its explanation.
 */
package app.permission;

import android.annotation.TargetApi;

import java.util.ArrayList;
import java.util.Map;

@TargetApi(23)
public interface PermissionRequester {
	public void requestPermissions(ArrayList<String> permsToRequest, int reqCode);
	public boolean requestPermissionsIfNeeded(Map<String,Integer> perms, int reqCode);
}
