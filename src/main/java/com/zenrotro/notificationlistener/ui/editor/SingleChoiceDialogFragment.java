/*
 * Shows a string array resource as a single-choice list with OK and Cancel, and on OK reports the
 * chosen index to the target fragment, or to the activity when no target is set; whichever
 * receives it must implement ChoiceListener, as it is cast to it. The current choice lives in
 * selectedIndex, which starts from the "def" argument and is saved under "last" so a recreated
 * dialog keeps it.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SingleChoiceDialogFragment extends DialogFragment {

    public static final String TAG = SingleChoiceDialogFragment.class.getName();
    private int selectedIndex;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        int array = args.getInt("array");
        selectedIndex = args.getInt("def");

        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("last", selectedIndex);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString("title");
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(array, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        });

        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a negative default and no pick, nothing is reported and the dialog just
                // closes.
                if (selectedIndex < 0) {
                    return;
                }
                // The request code passed is the one set with the target fragment, also on the
                // activity path.
                if (getTargetFragment() != null) {
                    ((ChoiceListener) getTargetFragment()).onChoiceSelected(getTargetRequestCode(), selectedIndex);
                }
                else {
                    ((ChoiceListener) getActivity()).onChoiceSelected(getTargetRequestCode(), selectedIndex);
                }
            }
        });

        return builder.create();
    }

    /**
     * The title is a plain string and is stored only when non-null, so onCreateDialog then finds
     * none and sets no title.
     */
    public static SingleChoiceDialogFragment newInstance(int array, int def, String title) {
        SingleChoiceDialogFragment frag = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("array", array);
        args.putInt("def", def);
        if (title != null) {
            args.putString("title", title);
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("last", selectedIndex);
    }

    public interface ChoiceListener {

        void onChoiceSelected(int requester, int which);
    }
}
