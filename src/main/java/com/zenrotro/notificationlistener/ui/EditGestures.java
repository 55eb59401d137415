/*
 * Edits three settings stored through GesturesCommand: a key, a button name and a tap switch.
 * setupView binds the views and, on first creation, loads a stored bundle into them. getBundle
 * passes the three values to GesturesCommand.buildGestures. isValid always requires a key, but
 * requires the button name only while the switch is off, and onCheckedChanged disables the button
 * field while the switch is on.
 */
package com.zenrotro.notificationlistener.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import app.notification.bundle.GesturesCommand;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.List;

public class EditGestures extends AbstractPluginActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private EditText keyEditText, buttonEditText;
    private Switch tapNotifSwitch;

    public EditGestures() {
        super(GesturesCommand.class);
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle forwardBundle) {
        setContentView(R.layout.edit_click);
        keyEditText = findViewById(R.id.keyEditText);
        buttonEditText = findViewById(R.id.buttonEditText);

        tapNotifSwitch = findViewById(R.id.checkClickNotification);
        // The listener is attached before the stored values are loaded, so restoring TAP_NOTIF as
        // true also disables the button field through onCheckedChanged.
        tapNotifSwitch.setOnCheckedChangeListener(this);

        ImageButton button = findViewById(R.id.buttonVariableKey);
        button.setOnClickListener(this);
        registerVariableButton(button, keyEditText);

        button = findViewById(R.id.buttonVariableButton);
        button.setOnClickListener(this);
        registerVariableButton(button, buttonEditText);

        if (savedInstanceState == null) {
            if (validateBundle(forwardBundle)) {
                keyEditText.setText(forwardBundle
                        .getString("com.zenrotro.notificationlistener.extra.KEY"));
                buttonEditText.setText(forwardBundle
                        .getString("com.zenrotro.notificationlistener.extra.BUTTON"));
                // A missing TAP_NOTIF extra reads as false, which leaves the button field enabled.
                if (forwardBundle
                        .getBoolean("com.zenrotro.notificationlistener.extra.TAP_NOTIF")) {
                    tapNotifSwitch.setChecked(true);
                } else {
                    tapNotifSwitch.setChecked(false);
                }
            }
        }
    }

    @Override
    protected String getBlurb() {
        String key = keyEditText.getText().toString();
        String button = buttonEditText.getText().toString();
        // With the switch on, the button name is left out: key k and button b give "k b" when the
        // switch is off but only "k" when it is on.
        if (!tapNotifSwitch.isChecked()) {
            return key + " " + button;
        } else {
            return key;
        }
    }

    @Override
    protected Bundle getBundle() {
        String key = keyEditText.getText().toString();
        String button = buttonEditText.getText().toString();
        boolean tapNotif = tapNotifSwitch.isChecked();

        return GesturesCommand.buildGestures(getApplicationContext(),
                key, button, tapNotif);
    }

    @Override
    protected List<String> getBundleKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        // Both keys are always listed, even when the button field is disabled or empty.
        keys.add("com.zenrotro.notificationlistener.extra.KEY");
        keys.add("com.zenrotro.notificationlistener.extra.BUTTON");
        return keys;
    }

    @Override
    public boolean isValid() {
        if (keyEditText.getText().toString().equals("")) {
            Toast.makeText(this, R.string.no_key, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        // The button name is required only while the switch is off, matching the field being
        // disabled when the switch is on.
        if (!tapNotifSwitch.isChecked()) {
            if (buttonEditText.getText().toString()
                    .equals("")) {
                Toast.makeText(this, R.string.no_button_name,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Disabling keeps any text in the field, and getBundle still reads and passes it on.
        if (isChecked) {
            buttonEditText.setEnabled(false);
        } else {
            buttonEditText.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        showVariablePicker(v.getId());
    }
}
