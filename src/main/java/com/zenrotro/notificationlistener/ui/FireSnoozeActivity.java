/*
 * Edits a plugin action that snoozes a notification. The action has two required fields, a
 * notification key and a time, and both can hold a variable reference. `setupView` loads a saved
 * bundle on first creation. `isValid` checks the input before the `getBundle`, `getBlurb` and
 * `getBundleKeys` results are built from the same two fields.
 */
package com.zenrotro.notificationlistener.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.notification.bundle.SnoozeNotificationVerifier;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.List;

public class FireSnoozeActivity extends AbstractPluginActivity implements View.OnClickListener {

    private EditText keyEdit;
    private EditText timeEdit;

    public FireSnoozeActivity() {
        super(SnoozeNotificationVerifier.class);
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.fire_snooze_notification);

        keyEdit = findViewById(R.id.editTextNotificationKey);
        timeEdit = findViewById(R.id.editTextTime);

        ImageButton button = findViewById(R.id.buttonVariableTime);
        registerVariableButton(button, timeEdit);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonVariableKey);
        registerVariableButton(button, keyEdit);
        button.setOnClickListener(this);

        // Only on first creation. After recreation the restored field text is kept.
        if (savedInstanceState == null) {
            if (validateBundle(bundle)) {
                keyEdit.setText(bundle.getString("com.zenrotro.notificationlistener.extra.KEY"));
                timeEdit.setText(bundle.getString("com.zenrotro.notificationlistener.extra.TIME"));
            }
        }
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_snooze,
                keyEdit.getText().toString(),
                timeEdit.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        return SnoozeNotificationVerifier.buildSnoozeBundle(
                keyEdit.getText().toString(),
                timeEdit.getText().toString());
    }

    @Override
    protected List<String> getBundleKeys() {
        List<String> list = new ArrayList<>();
        list.add("com.zenrotro.notificationlistener.extra.KEY");
        // Both keys are always listed, because `isValid` requires both fields to be non-empty.
        list.add("com.zenrotro.notificationlistener.extra.TIME");

        return list;
    }

    @Override
    public boolean isValid() {
        boolean isValid;
        // An empty key or time is rejected before the time is checked as a number.
        isValid = !keyEdit.getText().toString().isEmpty() && !timeEdit.getText().toString().isEmpty();
        if (!isValid) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            // Any text that parses as a long, for example `"90"`, passes without the variable
            // check.
            Long.parseLong(timeEdit.getText().toString());
        } catch (NumberFormatException e) {
            // Not a number: only a variable reference is accepted
            isValid = timeEdit.getText().toString().matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)");
            if (!isValid) Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    @Override
    public void onClick(View view) {
        // Both variable buttons share one handler, and the view ID tells `showVariablePicker`
        // which field to fill.
        showVariablePicker(view.getId());
    }

}
