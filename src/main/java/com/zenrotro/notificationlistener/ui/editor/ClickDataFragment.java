/*
 * Edits the texts stored as click data and dismiss data in a notification bundle. Both fields are
 * filled from the bundle given to newInstance, but only on first creation. Each field has a
 * variable button that opens the inherited insert dialog, and applyTo copies both current texts
 * back into a bundle.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.InsertFragment;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

public class ClickDataFragment extends InsertFragment
        implements View.OnClickListener {

    private EditText dismissDataInput;
    private EditText clickDataInput;

    public static ClickDataFragment newInstance(NotificationBundle data) {
        ClickDataFragment f = new ClickDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", data);
        f.setArguments(args);
        return f;
    }

    @Override
    public void applyTo(NotificationBundle data) {
        data.setDismissData(dismissDataInput.getText().toString());
        data.setClickData(clickDataInput.getText().toString());
    }

    @Override
    public void onClick(View v) {
        // Only the two variable buttons register this listener, so every click opens the insert
        // dialog for that button's registered field.
        showInsertDialog(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        NotificationBundle data = args.getParcelable("dataBundle");

        View rootView = inflater.inflate(R.layout.sub_layout_actions,
                container, false);

        clickDataInput = rootView.findViewById(R.id.editTextClickData);
        dismissDataInput = rootView.findViewById(R.id.editTextDismissData);

        ImageButton clickVariableButton = rootView.findViewById(R.id.buttonVariableClick);
        registerInputField(clickVariableButton, clickDataInput);
        clickVariableButton.setOnClickListener(this);

        ImageButton dismissVariableButton = rootView.findViewById(R.id.buttonVariableDismiss);
        registerInputField(dismissVariableButton, dismissDataInput);
        dismissVariableButton.setOnClickListener(this);

        // Not done when state is restored, so edits the views kept across recreation are not
        // replaced by the bundle's values.
        if (data != null && savedInstanceState == null) {
            dismissDataInput.setText(data.getDismissData());
            clickDataInput.setText(data.getClickData());
        }

        return rootView;
    }
}
