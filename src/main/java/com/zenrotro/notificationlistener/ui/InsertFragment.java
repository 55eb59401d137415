package com.zenrotro.notificationlistener.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.notificationlistener.ui.editor.ConfigApplier;
import com.zenrotro.notificationlistener.ui.variables.Variable;
import com.zenrotro.notificationlistener.ui.variables.VariableDialogFragment;

import java.util.ArrayList;

/**
 * Base class for fragments whose text fields can receive variables chosen from a dialog. A
 * subclass pairs each ImageButton with an EditText through registerInputField, then calls
 * showInsertDialog with the button's id. The dialog is built from the variables that the hosting
 * AbstractPluginActivity supplies and targets this fragment. It reports back through
 * onVariableSelected, which inserts the chosen text at the field's cursor.
 */
public abstract class InsertFragment extends Fragment implements ConfigApplier, VariableDialogFragment.VariableSelectedListener {
    /**
     * Maps a button id to its EditText id. A button id that was never registered reads as 0, which
     * showInsertDialog treats as no field.
     */
    private SparseIntArray buttonTextIds = new SparseIntArray();
    private SparseArray<EditText> editTexts = new SparseArray<>();
    private ArrayList<Variable> variables;

    protected void registerInputField(ImageButton button, EditText text) {
        buttonTextIds.put(button.getId(), text.getId());
        editTexts.put(text.getId(), text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an AbstractPluginActivity, or this cast throws.
        variables = ((AbstractPluginActivity)getActivity()).getVariables();
    }

    protected void showInsertDialog(int sourceButtonId) {
        int editTextId = buttonTextIds.get(sourceButtonId);
        if(editTextId != 0) {
            DialogFragment rdFrag = VariableDialogFragment.newInstance(editTextId, variables);
            rdFrag.setTargetFragment(this, 0);

            // On O and later the dialog goes to the activity's fragment manager, and on older
            // versions to the child manager. setTargetFragment routes the selection back here in
            // either case.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                rdFrag.show(getActivity().getFragmentManager(), VariableDialogFragment.TAG);
            } else {
                rdFrag.show(getChildFragmentManager(), VariableDialogFragment.TAG);
            }
        }
    }

    @Override
    public void onVariableSelected(int editTextId, String variable) {
        EditText input = editTexts.get(editTextId);

        if(input != null) {
            // getSelectionStart returns -1 when there is no cursor, so the variable is inserted at
            // 0 instead of at an invalid index.
            input.getText().insert(Math.max(input.getSelectionStart(), 0), variable);
        }
    }
}
