/*
 * Sets up a request to cancel notifications: either all of them, or those matching a typed value
 * under one chosen criterion (key, title, app or id), plus a persistent switch. setupView binds
 * the views, fills the criteria spinner and, on first creation, loads a stored bundle. getBundle
 * passes the value, the cancel-all flag, the criterion value and the persistent flag to
 * DeleteNotificationVerifier.newDeleteRequest. Turning on cancel-all disables the value field and
 * the spinner, and isValid then stops requiring a value.
 */
package com.zenrotro.notificationlistener.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import app.notification.bundle.DeleteNotificationVerifier;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.List;

public class EditNotifCanc extends AbstractPluginActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    private EditText keyEditText;
    private Switch cancelAllSwitch;
    /**
     * Can be null when the layout has no such view; setupView and getBundle check for this and
     * treat it as off.
     */
    private Switch cancelPersistentSwitch;
    private Spinner criteriaSpinner;

    public EditNotifCanc() {
        super(DeleteNotificationVerifier.class);
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle forwardBundle) {
        setContentView(R.layout.fire_delete_notifications);
        keyEditText = findViewById(R.id.editText1);
        criteriaSpinner = findViewById(R.id.spinner);
        cancelAllSwitch = findViewById(R.id.switchCancelAll);
        // The listener is registered before the stored values are loaded, so restoring DELETE_ALL
        // as true disables the key field and spinner through onCheckedChanged.
        cancelAllSwitch.setOnCheckedChangeListener(this);
        cancelPersistentSwitch = findViewById(R.id.switchCancelPersistent);

        ImageButton button = findViewById(R.id.buttonVariableButton);
        registerVariableButton(button, keyEditText);
        button.setOnClickListener(this);

        // Item values are not their positions (1, 2, 3, 5), so a stored criterion must be mapped
        // back with ActionItem.findPosition rather than used as an index.
        ActionItem[] list = new ActionItem[4];
        list[0] = new ActionItem(getString(R.string.del_by_key), 1);
        list[1] = new ActionItem(getString(R.string.del_by_title), 2);
        list[2] = new ActionItem(getString(R.string.del_by_app), 3);
        list[3] = new ActionItem(getString(R.string.del_by_id), 5);
        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<ActionItem>(
                this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        criteriaSpinner.setAdapter(adapter);

        if (savedInstanceState == null) {
            if (validateBundle(forwardBundle)) {
                // A missing CRITERIA extra defaults to 1, which selects the by-key item.
                criteriaSpinner.setSelection(ActionItem.findPosition(adapter, forwardBundle
                        .getInt("com.zenrotro.notificationlistener.extra.CRITERIA", 1)));
                keyEditText.setText(forwardBundle
                        .getString("com.zenrotro.notificationlistener.extra.KEY"));
                cancelAllSwitch.setChecked(forwardBundle
                        .getBoolean("com.zenrotro.notificationlistener.extra.DELETE_ALL"));
                if (cancelPersistentSwitch != null)
                    cancelPersistentSwitch.setChecked(forwardBundle
                            .getBoolean("com.zenrotro.notificationlistener.extra.DELETE_PERSISTENT"));
            }
        }
    }

    @Override
    protected String getBlurb() {
        String value = keyEditText.getText().toString();

        int criteria = ((ActionItem) criteriaSpinner.getSelectedItem()).getValue();

        // Cancel-all overrides the criterion, so in that case the blurb ignores the key field.
        if (cancelAllSwitch.isChecked()) {
            return getResources().getString(R.string.blurb_cancel_all);
        } else {
            switch (criteria) {
                case 1:
                    return getResources().getString(R.string.blurb_by_key, value);
                case 2:
                    return getResources().getString(R.string.blurb_by_title, value);
                case 3:
                    return getResources().getString(R.string.blurb_by_app, value);
                case 4:
                    return getResources().getString(R.string.blurb_by_text, value);
                case 5:
                    return getResources().getString(R.string.blurb_by_id, value);
                // Any other criterion value falls back to the by-key wording.
                default:
                    return getResources().getString(R.string.blurb_by_key, value);
            }
        }
    }

    @Override
    protected Bundle getBundle() {
        String key = keyEditText.getText().toString();
        boolean deleteAll = cancelAllSwitch.isChecked();
        // Stores the item's value, e.g. 5 for by-id, not its spinner position 3.
        int criteria = ((ActionItem) criteriaSpinner.getSelectedItem()).getValue();

        boolean p;
        if (cancelPersistentSwitch != null)
            p = cancelPersistentSwitch.isChecked();
        else
            p = false;

        return DeleteNotificationVerifier.newDeleteRequest(key, deleteAll, criteria, p);
    }

    @Override
    protected List<String> getBundleKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        // Only the key is listed, even when cancel-all is on and the field is disabled.
        keys.add("com.zenrotro.notificationlistener.extra.KEY");
        return keys;
    }

    @Override
    public boolean isValid() {
        // A key is required only when not cancelling everything; with cancel-all on, an empty key
        // passes.
        if (!cancelAllSwitch.isChecked()) {
            if (keyEditText.getText().toString().equals("")) {
                Toast.makeText(this, R.string.no_key, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        keyEditText.setEnabled(!isChecked);
        criteriaSpinner.setEnabled(!isChecked);
    }

    @Override
    public void onClick(View v) {
        showVariablePicker(v.getId());
    }
}
