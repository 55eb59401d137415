/*
 * Plugin editor for an auto-reply action with two types. Type 0 sends a text reply to a
 * notification key; type 1 answers a call, has an audio-only switch, and is offered only on
 * Lollipop and up. The spinner's selected value drives which fields are visible, the blurb, the
 * saved bundle, the keys marked for variable replacement and whether validation applies. On fresh
 * creation it shows a one-time warning and restores fields from a bundle that the verifier
 * accepts. Choosing the call type on Android O and up requests the answer-phone-calls permission.
 */
package com.zenrotro.notificationlistener.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.bundle.AutoReplyVerifier;
import app.permission.ActivityPermissions;
import app.permission.PermissionHost;
import app.permission.PermissionRequester;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoReplyActivity extends AbstractPluginActivity
        implements Spinner.OnItemSelectedListener, View.OnClickListener, PermissionHost {

    private Switch audioSwitch;
    private EditText keyEdit, replyEdit;
    private ImageButton keyVariableButton, replyVariableButton;
    private Spinner typeSpinner;
    private TextView keyLabel, replyLabel;
    private CheckBox dontShowCheckBox;
    /**
     * Kept so that a repeated show and onDestroy can dismiss the open dialog.
     */
    private AlertDialog warningDialog;
    /**
     * Built during field initialisation with this activity, and exposed through getRequester for
     * PermissionHost.
     */
    private PermissionRequester permissionRequester = new ActivityPermissions(this);

    public AutoReplyActivity() {
        super(AutoReplyVerifier.class);
    }

    /**
     * Shows a one-time warning dialog until the user ticks "don't show again".
     */
    private void showWarningOnce() {
        // The preference is written only when OK is pressed with the box ticked. Closing the
        // dialog any other way shows it again on the next fresh creation.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("dont_show_again", false)) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.MyCustomDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            View checkBoxView = LayoutInflater.from(ctw)
                    .inflate(R.layout.dont_show_again, null);

            dontShowCheckBox = checkBoxView.findViewById(R.id.checkBox);
            ((TextView) checkBoxView.findViewById(R.id.message))
                    .setText(R.string.auto_reply_warn);
            builder.setTitle(R.string.info_title)
                    .setView(checkBoxView)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        // Reads the checkbox field at click time, so it refers to the box in the
                        // dialog just inflated.
                        if (dontShowCheckBox.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(this)
                                    .edit().putBoolean("dont_show_again", true).apply();
                        }
                    });
            // Any earlier dialog is dismissed so that two warnings never stack.
            if (warningDialog != null && warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle initState) {
        setContentView(R.layout.edit_auto_reply);
        this.keyEdit = findViewById(R.id.autoReplyNotificationKey);
        this.replyEdit = findViewById(R.id.autoReplyPayload);
        this.typeSpinner = findViewById(R.id.spinnerType);
        this.keyLabel = findViewById(R.id.textView2);
        this.replyLabel = findViewById(R.id.textView3);
        this.audioSwitch = findViewById(R.id.switchOnlyAudio);
        this.keyVariableButton = findViewById(R.id.buttonVariableKey);
        // Each button is registered with its field before it can be clicked, so showVariablePicker
        // finds the mapping.
        registerVariableButton(keyVariableButton, keyEdit);
        keyVariableButton.setOnClickListener(this);
        this.replyVariableButton = findViewById(R.id.buttonVariableReply);
        registerVariableButton(replyVariableButton, replyEdit);
        replyVariableButton.setOnClickListener(this);

        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(getString(R.string.reply_to_notification), 0));
        // The call item (value 1) exists only on Lollipop and up, so the stored type is looked up
        // by value, not by position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            actions.add(new ActionItem(getString(R.string.reply_blurb_call), 1));

        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, actions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);

        // Only a fresh creation shows the warning and loads the host bundle; a recreated activity
        // skips both.
        if (savedInstanceState == null) {
            showWarningOnce();
            if (validateBundle(initState)) {
                keyEdit.setText(initState.getString("com.zenrotro.notificationlistener.extra.KEY"));
                replyEdit.setText(initState.getString("com.zenrotro.notificationlistener.extra.REPLY"));
                // The stored type value, defaulting to 0, is turned into a spinner position by
                // ActionItem.findPosition.
                typeSpinner.setSelection(ActionItem
                        .findPosition(adapter, initState.getInt("com.zenrotro.notificationlistener.extra.AUTO_REPLY_TYPE",
                                0)));
                if (audioSwitch != null)
                    audioSwitch.setChecked(initState.getBoolean("com.zenrotro.notificationlistener.extra.ONLY_AUDIO"));
            }
        }
    }

    @Override
    protected String getBlurb() {
        // For a text reply, the blurb is the reply_blurb string, a space, then the reply text. Any
        // other type uses the call blurb.
        if (((ActionItem) typeSpinner.getSelectedItem()).getValue() == 0)
            return getResources().getString(R.string.reply_blurb)
                    + " " + replyEdit.getText();
        return getResources().getString(R.string.reply_blurb_call);
    }

    @Override
    protected Bundle getBundle() {
        if (((ActionItem) typeSpinner.getSelectedItem()).getValue() == 0) {
            return AutoReplyVerifier.newTextReply(keyEdit.getText().toString(),
                    replyEdit.getText().toString());
        }

        // The call type stores only the switch state, and an absent switch counts as false.
        return AutoReplyVerifier.newAudioOnlyReply(audioSwitch != null && audioSwitch.isChecked());
    }

    @Override
    protected List<String> getBundleKeys() {
        // Only the text type marks its key and reply for host variable replacement. The call type
        // returns the base class's null, so no keys are written.
        if (((ActionItem) typeSpinner.getSelectedItem()).getValue() == 0)
            return new ArrayList<String>() {{
                add("com.zenrotro.notificationlistener.extra.KEY");
                add("com.zenrotro.notificationlistener.extra.REPLY");
            }};
        return super.getBundleKeys();
    }

    @Override
    public boolean isValid() {
        // The call type needs no input. For a text reply, the first empty field shows its toast
        // and blocks saving.
        if (((ActionItem) typeSpinner.getSelectedItem()).getValue() == 0) {
            if (keyEdit.getText().toString().equals("")) {
                Toast.makeText(this, R.string.no_key, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (replyEdit.getText().toString().equals("")) {
                Toast.makeText(this, R.string.no_reply, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        showVariablePicker(view.getId());
    }

    @Override
    protected void onDestroy() {
        // The warning dialog is dismissed here so it does not outlive the window.
        super.onDestroy();

        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the spinner's selected item rather than the position argument.
        if (((ActionItem) typeSpinner.getSelectedItem()).getValue() == 0) {
            keyLabel.setVisibility(View.VISIBLE);
            replyLabel.setVisibility(View.VISIBLE);
            keyEdit.setVisibility(View.VISIBLE);
            replyEdit.setVisibility(View.VISIBLE);
            keyVariableButton.setVisibility(View.VISIBLE);
            replyVariableButton.setVisibility(View.VISIBLE);
            if (audioSwitch != null) audioSwitch.setVisibility(View.GONE);
        } else {
            // The permission is requested again each time the call type is chosen; the
            // PermissionRequester decides whether a prompt is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Map<String, Integer> permissions = new HashMap<>();
                permissions.put(Manifest.permission.ANSWER_PHONE_CALLS, 0);
                permissionRequester.requestPermissionsIfNeeded(permissions, 1);
            }
            keyLabel.setVisibility(View.GONE);
            replyLabel.setVisibility(View.GONE);
            keyEdit.setVisibility(View.GONE);
            replyEdit.setVisibility(View.GONE);
            keyVariableButton.setVisibility(View.GONE);
            replyVariableButton.setVisibility(View.GONE);
            if (audioSwitch != null) audioSwitch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public PermissionRequester getRequester() {
        return permissionRequester;
    }
}
