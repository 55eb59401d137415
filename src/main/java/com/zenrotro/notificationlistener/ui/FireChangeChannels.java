/*
 * An editor screen for a plugin action that changes another app's notification channel. Each
 * channel setting is typed as text or filled in by a picker dialog, and the picker callbacks near
 * the end write their results back into the matching field. getBundle, getBundleKeys, getBlurb and
 * isValid turn the field texts into the saved configuration, built with
 * ModifyChannelVerifier.ModifyChannelBuilder. On a fresh start it may show an info dialog.
 * Whenever no tracked dialog is showing, it asks CompanionDeviceManager for a device association
 * if none exists, and declining or failing closes the editor. It also binds to NotificationService
 * so the channel picker can list an app's channels through the binder held in notificationService.
 */
package com.zenrotro.notificationlistener.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.bundle.ModifyChannelVerifier;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationBinder;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.dialogs.BooleanChoiceDialog;
import com.zenrotro.notificationlistener.ui.dialogs.ChannelPickerDialog;
import com.zenrotro.notificationlistener.ui.dialogs.ProgressAlertDialog;
import com.zenrotro.notificationlistener.ui.editor.ColorPickerFragment;
import com.zenrotro.notificationlistener.ui.editor.SingleChoiceDialogFragment;
import com.zenrotro.notificationlistener.ui.editor.VibrationDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The class implements the listener interfaces of all the picker dialogs it opens, so each picker
 * result arrives in one of the callbacks below and is written into a field.
 */
@TargetApi(Build.VERSION_CODES.O)
public class FireChangeChannels extends AbstractPluginActivity implements DialogInterface.OnDismissListener,
        View.OnClickListener, ChannelPickerDialog.ChannelListener, BooleanChoiceDialog.ChoiceListener, VibrationDialogFragment.VibrationPatternListener, SingleChoiceDialogFragment.ChoiceListener, ColorPickerFragment.ColorListener {

    /**
     * Each EditText holds one channel setting as free text. getBundle passes the text on unparsed,
     * and getBundleKeys lists a setting's key only when its field is non-empty.
     */
    private EditText appInput;
    private EditText channelIdInput;
    private EditText channelNameInput;
    private EditText channelDescInput;
    private EditText importanceInput;
    private EditText enableLightInput;
    private EditText lightColorInput;
    private EditText soundInput;
    private EditText badgeInput;
    private EditText bypassDndInput;
    private EditText visibilityInput;
    private EditText vibrateInput;
    private EditText vibratePatternInput;
    /**
     * The spinner holds ActionItem entries built in setupView. Its first entry carries
     * Integer.MIN_VALUE, which is also the value used when a restored bundle has no stream.
     */
    private Spinner streamSpinner;
    /**
     * This is the one tracked dialog, shared by the info, location and progress dialogs. Each path
     * that shows a new one either checks that this is not showing or dismisses it first, and
     * onDismiss sets it back to null.
     */
    private android.app.AlertDialog dialog;
    /**
     * This main-looper handler runs the 30-second association timeout, and
     * removeCallbacksAndMessages(null) clears that timeout. setupView creates it only after the
     * companion-feature check passes, so it stays null when the editor cancels early.
     */
    private Handler handler;

    /**
     * Fetched in setupView and used by requestAssociation to read existing associations and start
     * a new one.
     */
    private CompanionDeviceManager companionManager;
    /**
     * The binder is set by serviceConnection. It stays null until the service connects and becomes
     * null again after a disconnect, which is why onClick checks it before asking for channels.
     */
    private NotificationBinder notificationService = null;
    private NotificationServiceConnection serviceConnection = new NotificationServiceConnection();


    /**
     * The verifier class given to the base is the same one whose nested builder produces the
     * bundle in getBundle.
     */
    public FireChangeChannels() {
        super(ModifyChannelVerifier.class);
    }

    // Returns true when location services are enabled.
    private boolean isLocationEnabled() {
        try {
            // Any location mode other than LOCATION_MODE_OFF counts as enabled. If the setting is
            // missing, the catch below reports it as disabled.
            return Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This does anything only when no tracked dialog is showing and the app has no companion
     * associations. With location off, it shows a dialog that offers the location settings.
     * Otherwise it shows a progress dialog, arms a 30-second timeout, and calls associate.
     * onDeviceFound launches the system chooser under request code 2, and onFailure closes the
     * editor. It runs from both onResume and onDismiss, so it is retried every time the activity
     * comes back while no association exists.
     */
    private void requestAssociation() {
        if (dialog == null || !dialog.isShowing()) {
            List<String> assocs = companionManager.getAssociations();
            // If at least one association already exists, nothing more is needed, and the editor
            // stays open for normal use.
            if (assocs.size() == 0) {
                if (!isLocationEnabled()) {
                    // No dismiss listener is set on this dialog. After it closes, the flow
                    // therefore resumes only on the next onResume, for example when the user comes
                    // back from the location settings screen.
                    dialog = new android.app.AlertDialog.Builder(this)
                            .setMessage(R.string.companion_location_message)
                            .setTitle(R.string.companion_location_title)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // If the settings screen cannot be started, the exception is
                                // dropped. The dialog closes and the user stays in the editor.
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    return;
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    dialog.show();
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The progress dialog replaces the tracked dialog, so the device callbacks and
                    // the timeout below can dismiss it through the field.
                    dialog = ProgressAlertDialog.show(this, getString(R.string.getting_devices), getString(R.string.wait_please), true, false);
                    // TimeUnit.SECONDS.toMillis(30) gives 30000 ms. If neither onDeviceFound nor
                    // onFailure arrives within that time, the user sees a failure toast and the
                    // editor is cancelled.
                    handler.postDelayed(() -> {
                        Toast.makeText(this, R.string.association_failed, Toast.LENGTH_SHORT).show();
                        cancel();
                    }, TimeUnit.SECONDS.toMillis(30));

                    // No device filters are added, and setSingleDevice(false) asks for a chooser
                    // rather than a single match. The null handler makes the callbacks run on the
                    // calling thread's looper, here the main thread.
                    companionManager.associate(new AssociationRequest.Builder().setSingleDevice(false).build(), new CompanionDeviceManager.Callback() {
                        @Override
                        public void onDeviceFound(final IntentSender chooserLauncher) {
                            // This drops the pending timeout before acting, so a late timeout
                            // cannot cancel the editor while the chooser is open.
                            handler.removeCallbacksAndMessages(null);
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            try {
                                // Request code 2 sends the chooser's result to onActivityResult,
                                // which cancels the editor when the result is not OK. A failed
                                // launch is ignored, and the next onResume tries again because no
                                // association exists.
                                startIntentSenderForResult(chooserLauncher,
                                        2,
                                        new Intent(), 0, 0, 0
                                );
                            } catch (Exception ignored) {

                            }
                        }

                        @Override
                        public void onFailure(final CharSequence error) {
                            // A failure from the association service closes the editor straight
                            // away, after clearing the timeout and the progress dialog.
                            handler.removeCallbacksAndMessages(null);
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            cancel();
                        }
                    }, null);
                }
            }
        }
    }

    /**
     * This shows the companion info dialog unless the stored preference flag is set. Pressing OK
     * with the checkbox ticked stores the flag, so later fresh starts skip the dialog.
     * setOnDismissListener(this) routes the dialog's dismissal to onDismiss, which starts
     * requestAssociation. When the flag is already set, no dialog appears and the association flow
     * relies on onResume alone.
     */
    private void showDontShowAgainDialog() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This preference key must stay identical to the one written in the OK handler below, or
        // the checkbox will have no effect.
        boolean dontShowAgain = preferences.getBoolean("dont_show_again_companion_assoc", false);
        if (!dontShowAgain) {
            final Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.MyCustomDialog);
            AlertDialog.Builder b = new AlertDialog.Builder(contextThemeWrapper);
            LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);
            View checkBoxView = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.checkBox);
            TextView blurb = checkBoxView.findViewById(R.id.message);
            blurb.setText(R.string.companion_message);
            b.setTitle(R.string.info_title)
                    .setView(checkBoxView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (checkBox.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("dont_show_again_companion_assoc", true).apply();
                        }
                    }).setOnDismissListener(this);
            // Any tracked dialog still showing is closed first, so only this info dialog is
            // visible and held in the field.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            dialog = b.create();
            dialog.show();
        }
    }

    @Override
    protected String getBlurb() {
        // The blurb uses the raw field texts, so it shows exactly what was typed, even when that
        // text is empty.
        String app = appInput.getText().toString();
        String id = channelIdInput.getText().toString();
        return getString(R.string.blurb_modify_channel, app, id);
    }

    @Override
    protected Bundle getBundle() {
        // Channel id and app go into the builder constructor; they are the two fields isValid
        // requires. Every other field is passed even when empty, and getBundleKeys separately
        // lists only the non-empty ones.
        ModifyChannelVerifier.ModifyChannelBuilder builder = new ModifyChannelVerifier.ModifyChannelBuilder(channelIdInput.getText().toString(),
                appInput.getText().toString());
        builder.setChannelName(channelNameInput.getText().toString());
        builder.setBadge(badgeInput.getText().toString());
        builder.setBypassDnd(bypassDndInput.getText().toString());
        builder.setEnableLight(enableLightInput.getText().toString());
        builder.setImportance(importanceInput.getText().toString());
        builder.setLightColor(lightColorInput.getText().toString());
        builder.setSound(soundInput.getText().toString());
        builder.setVibrate(vibrateInput.getText().toString());
        builder.setVibratePattern(vibratePatternInput.getText().toString());
        builder.setVisibility(visibilityInput.getText().toString());
        builder.setDescription(channelDescInput.getText().toString());
        // The stream value comes from the selected ActionItem, so the keep-current entry passes
        // Integer.MIN_VALUE.
        builder.setStream(((ActionItem)streamSpinner.getSelectedItem()).getValue());

        return builder.build();
    }

    @Override
    protected List<String> getBundleKeys() {
        // ID and APP are always listed, and each optional key is added only when its field has
        // text. For example, with app, id and importance filled, the list is ID, APP, IMPORTANCE.
        // These key strings must match the ones setupView reads back from the bundle.
        ArrayList<String> keys = new ArrayList<>();
        keys.add("com.zenrotro.notificationlistner.extra.ID");
        keys.add("com.zenrotro.notificationlistner.extra.APP");
        if (!channelNameInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.NAME");
        }
        if (!channelDescInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.DESC");
        }
        if (!importanceInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.IMPORTANCE");
        }
        if (!enableLightInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.ENABLE_LIGHT");
        }
        if (!lightColorInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.LIGHT");
        }
        if (!soundInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.SOUND");
        }
        if (!badgeInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.BADGE");
        }
        if (!bypassDndInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.BYPASS_DND");
        }
        if (!visibilityInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.VISIBILITY");
        }
        if (!vibrateInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.VIBRATE");
        }
        if (!vibratePatternInput.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistner.extra.VIBRATE_PATTERN");
        }

        return keys;
    }

    @Override
    public boolean isValid() {
        // Both the channel id and the app are required. The text is not trimmed, so a field
        // holding only spaces still passes.
        if (channelIdInput.getText().toString().isEmpty() || appInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the app picker started in onClick with single selection. The first
        // entry of its "result" list becomes the app text.
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra("result");
            if (result != null) {
                appInput.setText(result.get(0));
            }
            // Returning here skips the super call at the end, unlike the other request codes.
            return;
        } else if (requestCode == 3
                && resultCode == Activity.RESULT_OK) {
            // Request code 3 is the ringtone picker. The default notification sound is stored as
            // the default_ringtone text rather than its URI, and any other pick is stored as URI
            // text. A null URI leaves the field unchanged.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (defaultUri.equals(uri)) {
                    soundInput.setText(getString(R.string.default_ringtone));
                } else {
                    soundInput.setText(uri.toString());
                }
            }
        } else if (requestCode == 2) {
            // Code 2 is the companion chooser started in requestAssociation. Declining it closes the
            // editor.
            if (resultCode != RESULT_OK) cancel();
        }

        // The base class receives every result except those for request code 1.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Any view id without its own case falls through to the default branch. The variable
        // buttons registered in setupView reach showVariablePicker that way.
        switch (v.getId()) {
            case R.id.imageButtonNoSound:
                // The no-sound button writes the ringtone_none text instead of a URI. That is
                // needed because the ringtone picker is opened with its silent entry hidden.
                soundInput.setText(getString(R.string.ringtone_none));
                break;
            case R.id.imageButtonFindApp:
                // The app picker's result comes back under request code 1. If it cannot be
                // launched, the exception is ignored and the field is left as it was.
                Intent intent = new Intent(this, SelectAppsActivity.class);
                intent.putExtra("single_selection", true);
                try {
                    this.startActivityForResult(intent, 1);
                } catch (Exception ignored) {

                }
                break;
            case R.id.imageButtonFindId:
                // Looking up channels needs both the app text and a connected service binder. Each
                // missing precondition shows a toast and stops.
                if (appInput.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (notificationService == null) {
                    Toast.makeText(this, R.string.no_service, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A refused list answers null, after getChannels has shown its warning: no picker then.
                List<android.app.NotificationChannel> channels = notificationService.getChannels(appInput.getText().toString());
                if (channels == null) {
                    return;
                }
                // The chosen channel id comes back through onChannelSelected.
                ChannelPickerDialog.newInstance(channels)
                        .show(getFragmentManager(), ChannelPickerDialog.TAG);
                break;
            case R.id.imageButtonFindEnableLight:
                // The button id is passed to the dialog and returned in onResult, which uses it to
                // pick the target field. The same pattern is used for the badge, DND and vibrate
                // buttons.
                BooleanChoiceDialog.newInstance(v.getId(), getString(R.string.channel_enable_lights))
                        .show(getFragmentManager(), BooleanChoiceDialog.TAG);
                break;
            case R.id.imageButtonFindLight:
                // The color result is delivered to onColorSelected on this activity, which ignores
                // the requester argument.
                ColorPickerFragment colorPickerFragment = new ColorPickerFragment();
                colorPickerFragment.setTargetFragment(null, 0);
                colorPickerFragment.show(getFragmentManager(), ColorPickerFragment.TAG);
                break;
            case R.id.imageButtonFindSound:
                intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                // The picker offers a default entry pointing at the system notification sound and
                // hides the silent entry. Its result comes back under request code 3.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sound));
                startActivityForResult(intent, 3);
                break;
            case R.id.imageButtonFindShowBadge:
                BooleanChoiceDialog.newInstance(v.getId(), getString(R.string.channel_show_badge))
                        .show(getFragmentManager(), BooleanChoiceDialog.TAG);
                break;
            case R.id.imageButtonFindBypassDnd:
                BooleanChoiceDialog.newInstance(v.getId(), getString(R.string.channel_bypass_dnd))
                        .show(getFragmentManager(), BooleanChoiceDialog.TAG);
                break;
            case R.id.imageButtonFindImportance:
                // The value given to setTargetFragment is the button id, matching the ids that
                // onChoiceSelected switches on to tell importance from visibility.
                DialogFragment dialogFragment = SingleChoiceDialogFragment.newInstance(R.array.importance, 1,
                        getString(R.string.channel_importance));
                dialogFragment.setTargetFragment(null, R.id.imageButtonFindImportance);
                dialogFragment.show(getFragmentManager(), SingleChoiceDialogFragment.TAG);
                break;
            case R.id.imageButtonFindVisibility:
                dialogFragment = SingleChoiceDialogFragment.newInstance(R.array.visibility, 0,
                        getString(R.string.channel_visibility));
                dialogFragment.setTargetFragment(null, R.id.imageButtonFindVisibility);
                dialogFragment.show(getFragmentManager(), SingleChoiceDialogFragment.TAG);
                break;
            case R.id.imageButtonFindVibrate:
                BooleanChoiceDialog.newInstance(v.getId(), getString(R.string.channel_vibrate))
                        .show(getFragmentManager(), BooleanChoiceDialog.TAG);
                break;
            case R.id.imageButtonFindVibratePattern:
                // The chosen pattern arrives in onVibrationPatternSelected.
                VibrationDialogFragment fragment = new VibrationDialogFragment();
                fragment.show(getFragmentManager(), VibrationDialogFragment.TAG);
                break;
            default:
                showVariablePicker(v.getId());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here avoids leaving a window attached to a destroyed activity. If the info
        // dialog is the one dismissed, onDismiss sees isDestroyed and does not restart the
        // association flow.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Clearing the handler stops a pending timeout from showing a toast or cancelling after
        // destruction. The catch also absorbs the NullPointerException when setupView returned
        // before creating the handler, and the error unbindService raises when the service was
        // never bound.
        try {
            handler.removeCallbacksAndMessages(null);
            unbindService(serviceConnection);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The parameter shadows the field, so the this. prefix is what clears the tracked dialog.
        this.dialog = null;
        // Clearing the field first lets requestAssociation pass its "no dialog showing" check. Dismissing
        // the info dialog from showDontShowAgainDialog lands here, so the association flow starts
        // as soon as that dialog closes, unless onDestroy dismissed it.
        if (!isDestroyed())
            requestAssociation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This retries the association each time the activity comes to the foreground, for example
        // after the location settings or after a chooser launch that failed. If the info dialog is
        // still showing, the guard in requestAssociation makes this call do nothing, and onDismiss
        // starts the flow later instead.
        requestAssociation();
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.fire_modify_channels);

        // The manager and all views are looked up before the feature check. On devices without
        // companion device setup, the editor cancels before the handler, the spinner adapter, the
        // bundle restore and the service binding are created.
        companionManager = (CompanionDeviceManager) getSystemService(Context.COMPANION_DEVICE_SERVICE);

        appInput = findViewById(R.id.editTextApp);
        channelIdInput = findViewById(R.id.editTextId);
        channelNameInput = findViewById(R.id.editTextName);
        channelDescInput = findViewById(R.id.editTextDesc);
        importanceInput = findViewById(R.id.editTextImportance);
        enableLightInput = findViewById(R.id.editTextEnableLight);
        lightColorInput = findViewById(R.id.editTextLight);
        soundInput = findViewById(R.id.editTextSound);
        badgeInput = findViewById(R.id.editTextBadge);
        bypassDndInput = findViewById(R.id.editTextBypassDnd);
        visibilityInput = findViewById(R.id.editTextVisibility);
        vibrateInput = findViewById(R.id.editTextVibrate);
        vibratePatternInput = findViewById(R.id.editTextVibratePattern);
        streamSpinner = findViewById(R.id.spinnerStream);

        // Each variable button is registered together with its EditText and uses this activity as
        // click listener. Because onClick has no case for these ids, their clicks reach
        // showVariablePicker.
        ImageButton variablesPicker = findViewById(R.id.imageButtonIdVar);
        registerVariableButton(variablesPicker, channelIdInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonAppVar);
        registerVariableButton(variablesPicker, appInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonNameVar);
        registerVariableButton(variablesPicker, channelNameInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonDescVar);
        registerVariableButton(variablesPicker, channelDescInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonImportanceVar);
        registerVariableButton(variablesPicker, importanceInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonEnableLightVar);
        registerVariableButton(variablesPicker, enableLightInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonLightVar);
        registerVariableButton(variablesPicker, lightColorInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonSoundVar);
        registerVariableButton(variablesPicker, soundInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonBadgeVar);
        registerVariableButton(variablesPicker, badgeInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonBypassDndVar);
        registerVariableButton(variablesPicker, bypassDndInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonVisibilityVar);
        registerVariableButton(variablesPicker, visibilityInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonVibrateVar);
        registerVariableButton(variablesPicker, vibrateInput);
        variablesPicker.setOnClickListener(this);

        variablesPicker = findViewById(R.id.imageButtonVibratePatternVar);
        registerVariableButton(variablesPicker, vibratePatternInput);
        variablesPicker.setOnClickListener(this);

        // Each of these buttons has its own case in onClick, which opens a picker or fills in a
        // fixed value.
        findViewById(R.id.imageButtonFindApp).setOnClickListener(this);
        findViewById(R.id.imageButtonNoSound).setOnClickListener(this);
        findViewById(R.id.imageButtonFindId).setOnClickListener(this);
        findViewById(R.id.imageButtonFindImportance).setOnClickListener(this);
        findViewById(R.id.imageButtonFindEnableLight).setOnClickListener(this);
        findViewById(R.id.imageButtonFindLight).setOnClickListener(this);
        findViewById(R.id.imageButtonFindSound).setOnClickListener(this);
        findViewById(R.id.imageButtonFindShowBadge).setOnClickListener(this);
        findViewById(R.id.imageButtonFindBypassDnd).setOnClickListener(this);
        findViewById(R.id.imageButtonFindVisibility).setOnClickListener(this);
        findViewById(R.id.imageButtonFindVibrate).setOnClickListener(this);
        findViewById(R.id.imageButtonFindVibratePattern).setOnClickListener(this);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
            cancel();
            return;
        }

        handler = new Handler(Looper.getMainLooper());

        // The array order sets the spinner positions, and index 0, the keep-current entry, is the
        // initial selection. Integer.MIN_VALUE marks that entry and is what findPosition looks up
        // when the bundle has no stream.
        ActionItem[] values = new ActionItem[] {
                new ActionItem(getString(R.string.stream_keep_current), Integer.MIN_VALUE),
                new ActionItem(getString(R.string.stream_notification), AudioManager.STREAM_NOTIFICATION),
                new ActionItem(getString(R.string.stream_alarm), AudioManager.STREAM_ALARM),
                new ActionItem(getString(R.string.stream_music), AudioManager.STREAM_MUSIC),
                new ActionItem(getString(R.string.stream_ring), AudioManager.STREAM_RING),
                new ActionItem(getString(R.string.stream_system), AudioManager.STREAM_SYSTEM),
                new ActionItem(getString(R.string.stream_voice_call), AudioManager.STREAM_VOICE_CALL) };
        ArrayAdapter<ActionItem> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                values);
        spinnerArrayAdapter.setDropDownViewResource(
                android.R.layout.simple_dropdown_item_1line);
        streamSpinner.setAdapter(spinnerArrayAdapter);

        // Only on a fresh start does the editor show the info dialog and fill the fields from the
        // bundle. On recreation, the fields are not refilled from the bundle here.
        if (savedInstanceState == null) {
            showDontShowAgainDialog();
            // A key missing from the bundle gives null, which TextView shows as empty text. That
            // field is then left out of getBundleKeys again, so the key set stays the same across
            // an edit.
            if (validateBundle(bundle)) {
                appInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.APP"));
                channelIdInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.ID"));
                channelNameInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.NAME"));
                channelDescInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.DESC"));
                importanceInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.IMPORTANCE"));
                enableLightInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.ENABLE_LIGHT"));
                lightColorInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.LIGHT"));
                soundInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.SOUND"));
                badgeInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.BADGE"));
                bypassDndInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.BYPASS_DND"));
                visibilityInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.VISIBILITY"));
                vibrateInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.VIBRATE"));
                vibratePatternInput.setText(bundle.getString("com.zenrotro.notificationlistner.extra.VIBRATE_PATTERN"));
                streamSpinner.setSelection(ActionItem.findPosition(spinnerArrayAdapter, bundle.getInt("com.zenrotro.notificationlistner.extra.STREAM", Integer.MIN_VALUE)));
            }
        }

        // Flags of 0 omit BIND_AUTO_CREATE. The binding connects only while NotificationService is
        // already running, and notificationService stays null otherwise.
        Intent i = new Intent(this, NotificationService.class);
        i.setAction("com.zenrotro.actions.BIND_ACTION");
        bindService(i, serviceConnection, 0);

    }

    @Override
    public void onChannelSelected(String channelId) {
        // The chosen channel id replaces whatever id was typed.
        channelIdInput.setText(channelId);
    }

    @Override
    public void onChoiceSelected(int id, int choice) {
        String result;
        switch (id) {
            case R.id.imageButtonFindImportance:
                // The choice index reads the parallel value array, not the label array. For
                // example, choice 2 writes the third entry of importance_values as decimal text.
                // Ids other than the two buttons are ignored.
                result = Integer.toString(getResources().getIntArray(R.array.importance_values)[choice]);
                importanceInput.setText(result);
                break;
            case R.id.imageButtonFindVisibility:
                result = Integer.toString(getResources().getIntArray(R.array.visibility_values)[choice]);
                visibilityInput.setText(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void onVibrationPatternSelected(String pattern) {
        // The picker's pattern P is stored as "0,P", so "200,100" becomes "0,200,100".
        vibratePatternInput.setText("0," + pattern);
    }

    @Override
    public void onColorSelected(int requester, int color) {
        // Writes the ARGB colour as a decimal int, e.g. 0xFFFF0000 becomes "-65536": the form
        // ChannelConfig parses and the channel query returns. Only the color argument is written.
        lightColorInput.setText(Integer.toString(color));
    }

    @Override
    public void onResult(int id, Boolean result) {
        // Booleans are written with toString as "true" or "false", and the button id that was
        // passed to the dialog picks the field.
        switch (id) {
            case R.id.imageButtonFindShowBadge:
                badgeInput.setText(result.toString());
                break;
            case R.id.imageButtonFindBypassDnd:
                bypassDndInput.setText(result.toString());
                break;
            case R.id.imageButtonFindVibrate:
                vibrateInput.setText(result.toString());
                break;
            case R.id.imageButtonFindEnableLight:
                enableLightInput.setText(result.toString());
                break;
            default:
                break;
        }
    }

    /**
     * The returned binder is cast straight to NotificationBinder, so this works only while the
     * service hands out that binder type. The connection callbacks run on the main thread, the
     * same thread on which onClick reads notificationService.
     */
    private class NotificationServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            notificationService = (NotificationBinder) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            notificationService = null;
        }
    }
}
