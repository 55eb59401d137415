/*
 * Shows a single-choice "True"/"False" list and sends the pick to the hosting activity, which must
 * implement ChoiceListener, along with the request code given to newInstance. The current pick is
 * kept in selected, which is saved in the instance state so a recreated dialog shows the same item
 * highlighted. OK forwards the pick only if one was made, and Cancel sends nothing.
 */
package com.zenrotro.notificationlistener.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class BooleanChoiceDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    public static final String TAG = BooleanChoiceDialog.class.getName();

    /**
     * -1 means nothing is picked; 0 is "True" and 1 is "False", matching the order of the list
     * items.
     */
    private int selected;

    // dialog result callback
    public interface ChoiceListener {
        void onResult(int request, Boolean result);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Pressing OK while still at -1 sends no result. Otherwise index 0 maps to true, so
        // picking "False" (1) yields false.
        if (selected >= 0) {
            // Throws ClassCastException if the activity does not implement ChoiceListener.
            ChoiceListener cl = (ChoiceListener) getActivity();
            Bundle args = getArguments();
            cl.onResult(args.getInt("request"),
                selected == 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(android.R.string.cancel, null);

        Bundle args = getArguments();
        String title = args.getString("title");
        if (title != null)
            builder.setTitle(title);

        // Reset on every creation, then taken from "last" when the dialog is rebuilt from saved
        // state.
        selected = -1;
        if (savedInstanceState != null)
            selected = savedInstanceState.getInt("last");

        // Tapping an item only records its index; the result is sent when OK is pressed.
        builder.setSingleChoiceItems(new CharSequence[]{"True", "False"},
                selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = which;
            }
        });

        builder.setPositiveButton(android.R.string.ok, this);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("last", selected);
    }

    public static BooleanChoiceDialog newInstance(int req, String title) {
        BooleanChoiceDialog f = new BooleanChoiceDialog();
        Bundle args = new Bundle();
        args.putInt("request", req);
        if (title != null)
            args.putString("title", title);
        f.setArguments(args);
        return f;
    }
}
