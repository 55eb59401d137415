/*
 * Edits the progress settings of a NotificationBundle. newInstance stores the bundle in the
 * arguments under "dataBundle". onCreateView inflates the progress layout and, on a fresh
 * creation, copies the bundle's current, max and indeterminate values into the widgets. applyTo
 * later writes the widget state back into whatever bundle it is given. Each of the two text fields
 * is paired with its image button through registerInputField, and clicks on those buttons go to
 * showInsertDialog with the button id. Values stay raw text here and are not parsed or
 * range-checked.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;
import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.InsertFragment;

public class ProgressEditorFragment extends InsertFragment
        implements View.OnClickListener {

    /**
     * These widgets are only set in onCreateView, so applyTo must run after the view exists.
     */
    private Switch indeterminateSwitch;
    private EditText currentField;
    private EditText maxField;

    public static ProgressEditorFragment newInstance(NotificationBundle bundle) {
        ProgressEditorFragment fragment = new ProgressEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the text exactly as typed, so an empty field becomes an empty string in the bundle.
     */
    @Override
    public void applyTo(NotificationBundle bundle) {
        bundle.setProgressCurr(this.currentField.getText().toString());
        bundle.setProgressMax(this.maxField.getText().toString());
        bundle.setProgressIndeterminate(this.indeterminateSwitch.isChecked());
    }

    @Override
    public void onClick(View view) {
        showInsertDialog(view.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Relies on the arguments set by newInstance; a fragment built any other way has no
        // "dataBundle" entry.
        NotificationBundle oldBundle = getArguments().getParcelable("dataBundle");
        View view = inflater.inflate(R.layout.sub_layout_progress, container, false);

        indeterminateSwitch = view.findViewById(R.id.switchIndeterminate);

        maxField = view.findViewById(R.id.editTextMax);
        currentField = view.findViewById(R.id.editTextCurrent);

        ImageButton maxButton = view.findViewById(R.id.imageButtonMaxVar);
        registerInputField(maxButton, maxField);
        maxButton.setOnClickListener(this);

        ImageButton currentButton = view.findViewById(R.id.imageButtonCurrentVar);
        registerInputField(currentButton, currentField);
        currentButton.setOnClickListener(this);

        // When savedState is not null, the framework has already restored the widgets, and copying
        // the old bundle again would discard the user's edits.
        if ((oldBundle != null) && (savedState == null)) {
            indeterminateSwitch.setChecked(oldBundle.getProgressIndeterminate());
            maxField.setText(oldBundle.getProgressMax());
            currentField.setText(oldBundle.getProgressCurr());
        }

        return view;
    }
}
