/*
 * Edits a plugin condition that matches actions taken on notifications, such as a click, a
 * dismiss, a button or a reply, optionally filtered by an ID. The ID can be a regular expression.
 * `setupView` fills a spinner of action types and loads a saved bundle on first creation. The
 * blurb, the bundle, the bundle keys and the output variable list are all built from the ID field,
 * the selected spinner item and the regex switch.
 */
package com.zenrotro.notificationlistener.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import app.notification.bundle.ReceiveActionVerifier;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class QueryActionActivity extends AbstractPluginActivity implements View.OnClickListener {

    private Spinner actionSpinner;
    private EditText idEdit;
    private Switch regexSwitch;

    public QueryActionActivity() {
        super(ReceiveActionVerifier.class);
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.activity_query_action);

        actionSpinner = findViewById(R.id.spinner);
        idEdit = findViewById(R.id.editTextId);
        regexSwitch = findViewById(R.id.switchRegExpr);

        ImageButton button = findViewById(R.id.buttonVariable);
        registerVariableButton(button, idEdit);
        button.setOnClickListener(this);

        // The numbers 0 to 4 are the action IDs stored in the bundle, not spinner positions. "Any"
        // is 0.
        ArrayList<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(getString(R.string.any), 0));
        actionItems.add(new ActionItem(getString(R.string.notification_click), 1));
        actionItems.add(new ActionItem(getString(R.string.notification_dismiss), 2));
        actionItems.add(new ActionItem(getString(R.string.button), 3));
        // Reply is offered only from API 24 (N), which matches the extra reply variable in
        // `getAdditionalKeys`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            actionItems.add(new ActionItem(getString(R.string.reply), 4));
        }

        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, actionItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);

        if (savedInstanceState == null) {
            if (validateBundle(bundle)) {
                idEdit.setText(bundle.getString("com.zenrotro.notificationlistener.extra.ID"));
                // Passes the stored action ID and the adapter to `ActionItem.findPosition`, and
                // the result picks the spinner row.
                actionSpinner.setSelection(ActionItem.findPosition(adapter,
                        bundle.getInt("com.zenrotro.notificationlistener.extra.ACTION_ID")));
                // A bundle without the regex flag leaves the switch off.
                regexSwitch.setChecked(bundle.getBoolean("com.zenrotro.notificationlistener.extra.REG_EXPR", false));
            }
        }
    }

    @Override
    protected String getBlurb() {
        String id = idEdit.getText().toString();
        // An empty ID is shown as the localized "any" label, because it does not filter.
        if (id.isEmpty())
            return getString(R.string.blurb_query_action,
                    getString(R.string.any),
                    ((ActionItem)actionSpinner.getSelectedItem()).getLabel());
        return getString(R.string.blurb_query_action, idEdit.getText(),
                ((ActionItem)actionSpinner.getSelectedItem()).getLabel());
    }

    @Override
    protected Bundle getBundle() {
        return ReceiveActionVerifier.buildReceiveBundle(this,
                idEdit.getText().toString(),
                ((ActionItem)actionSpinner.getSelectedItem()).getActionId(),
                regexSwitch.isChecked());
    }

    @Override
    protected List<String> getAdditionalKeys() {
        // Each entry is a variable name, its title and a description, separated by newlines.
        // Entries without a description end with an empty line.
        List<String> list = new ArrayList<>();
        list.add("%nlid\n" + getString(R.string.nlid_title) + "\n");
        list.add("%nldata\n" + getString(R.string.nldata_title) + "\n" + getString(R.string.nldata_desc));
        // From API 24 the source description also names replies, and `%nlreply` is added. Older
        // versions list only click, dismiss and button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.add("%nlsource\n" + getString(R.string.nlsource_title) + "\n" +
                    getString(R.string.nlsource_desc_new,
                            getString(R.string.notification_click),
                            getString(R.string.notification_dismiss),
                            getString(R.string.button_number),
                            getString(R.string.reply)));
            list.add("%nlreply\n" + getString(R.string.nlreply_title) + "\n");
        }
        else {
            list.add("%nlsource\n" + getString(R.string.nlsource_title) + "\n" +
                    getString(R.string.nlsource_desc_old,
                            getString(R.string.notification_click),
                            getString(R.string.notification_dismiss),
                            getString(R.string.button_number)));
        }

        return list;
    }

    @Override
    protected List<String> getBundleKeys() {
        List<String> list = new ArrayList<>();
        // The ID key is listed only when the field is filled, because an empty ID means any
        // notification.
        if (!idEdit.getText().toString().isEmpty()) list.add("com.zenrotro.notificationlistener.extra.ID");

        return list;
    }

    @Override
    public boolean isValid() {
        // The input is checked only when regex mode is on. Any text is valid as a plain ID, and an
        // empty pattern compiles too.
        if (regexSwitch.isChecked()) {
            String s = idEdit.getText().toString();
            try {
                Pattern.compile(s);
            }
            catch (Exception e) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only one variable button is registered, so every click opens the picker for the ID
        // field.
        showVariablePicker(view.getId());
    }
}
