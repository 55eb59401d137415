package com.zenrotro.notificationlistener.ui.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zenrotro.notificationlistener.R;

public class MessageDialogFragment extends DialogFragment {

    /**
     * The message is a string resource id, stored in the arguments so the dialog can be recreated
     * after a configuration change.
     */
    public static MessageDialogFragment newInstance(int message) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("msg", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(android.R.string.ok, null);
        builder.setTitle(R.string.info_title);
        builder.setMessage(getArguments().getInt("msg"));
        // Not cancelable, so only the OK button dismisses the dialog. Set on the fragment, which
        // applies its own flag to the dialog.
        setCancelable(false);

        return builder.create();
    }

}
