/*
 * Non-cancelable explanation dialog shown before a permission request: it lists the rationale
 * texts one per line and, on OK, hands the stored permissions and request code to the
 * PermissionHost's requester, the target fragment if one is set, else the activity.
 */
package app.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;

public class PermissionDialog extends DialogFragment {
	private ArrayList<String> perms;
	private int requestCode;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// State is read back from the arguments bundle each time the dialog is built, so it
		// survives the fragment being recreated.
		ArrayList<Integer> txtIds=getArguments().getIntegerArrayList("texts");
		perms=getArguments().getStringArrayList("perms");
		requestCode=getArguments().getInt("req");
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
			.setTitle(R.string.permission_dialog_title)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Fragment target=getTargetFragment();
							if (target==null) {
								((PermissionHost)getActivity()).getRequester().requestPermissions(perms, requestCode);
							} else {
								((PermissionHost)target).getRequester().requestPermissions(perms, requestCode);
							}
						}
					});
		if (txtIds!=null) {
			// Texts are joined with newlines and no trailing one: texts a and b give a, newline,
			// b. A null list throws IllegalArgumentException.
			String msg="";
			for (int i=0; i<txtIds.size(); i++) {
				if (i==txtIds.size()-1) {
					msg+=getString(txtIds.get(i));
				} else {
					msg+=getString(txtIds.get(i))+"\n";
				}
			}
			builder.setMessage(msg);
		} else {
			throw new IllegalArgumentException();
		}
		return builder.create();
	}
	
	/**
	 * Packs texts, permissions and request code into the arguments under the keys texts, perms and
	 * req.
	 */
	public static PermissionDialog newInstance(ArrayList<Integer> texts, 
			ArrayList<String> perms,
			int reqCode) {
		PermissionDialog pd=new PermissionDialog();
		Bundle args=new Bundle();
		args.putIntegerArrayList("texts", texts);
		args.putInt("req",reqCode);
		args.putStringArrayList("perms", perms);
		pd.setArguments(args);
		return pd;
	}
}
