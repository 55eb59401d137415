/*
 * Shows a list of Variable entries in an AlertDialog and reports the name of the tapped one.
 * newInstance puts the list and a request code into the arguments, and onCreateDialog reads them
 * back, builds the adapter and registers this fragment as the click listener. onClick passes the
 * choice to the target fragment, or to the hosting activity when there is none, along with the
 * request code so the receiver can tell which request it answers.
 */
package com.zenrotro.notificationlistener.ui.variables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;

public class VariableDialogFragment extends DialogFragment  implements DialogInterface.OnClickListener{
    public static final String TAG = VariableDialogFragment.class.getName();
    private ArrayAdapter<Variable> adapter;
    private int requestCode;

    public interface VariableSelectedListener {
        void onVariableSelected (int requestCode, String variableKey);
    }

    public static VariableDialogFragment newInstance (int requestCode, ArrayList<Variable> variables) {
        VariableDialogFragment dialog= new VariableDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("vars", variables);
        args.putInt("req", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row position, the same index the adapter holds the Variable at.
        Variable selected = adapter.getItem(which);
        // The cast throws if the target fragment, or the activity below, does not implement
        // VariableSelectedListener.
        VariableSelectedListener listener = (VariableSelectedListener) getTargetFragment();
        if (listener==null) {
            listener = (VariableSelectedListener) getActivity();
        }
        if (selected!=null && listener!=null) {
            // Sends the name, while the row showed the value.
            listener.onVariableSelected(requestCode, selected.getName());
        }


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.relevant_variable_title);

        ArrayList<Variable> variables = getArguments().getParcelableArrayList("vars");
        // Set here, so onClick relies on the dialog having been created first.
        requestCode = getArguments().getInt("req");

        // A missing list gives an empty dialog rather than a crash.
        if (variables==null)
            variables = new ArrayList<>();

        adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                variables);
        builder.setAdapter(adapter, this);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel,null);
        return builder.create();

    }
}
