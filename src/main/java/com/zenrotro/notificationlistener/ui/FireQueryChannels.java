/*
 * Sets up the plugin screen for a channel query: the user enters an app package and an optional
 * channel ID, and this activity turns those two fields into the query bundle, the blurb, the
 * bundle keys and the list of output variables. Before it does anything, the device must have a
 * companion device association. The info dialog's dismissal, `onResume` and `onDismiss` all lead
 * into `requestAssociation`, which runs the location check, the progress dialog, a 30 second
 * timeout and the system device chooser. The activity also binds to `NotificationService` so the
 * channel picker can list an app's channels. All dialogs share the single `dialog` field, and
 * guards on `isShowing` keep a second one from stacking on top.
 */
package com.zenrotro.notificationlistener.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.notification.bundle.QueryChannelsCommand;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationBinder;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.dialogs.ChannelPickerDialog;
import com.zenrotro.notificationlistener.ui.dialogs.ProgressAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens for its own button clicks, for the channel picker's selection and for dismissal of the
 * companion info dialog.
 */
@TargetApi(Build.VERSION_CODES.O)
public class FireQueryChannels extends AbstractPluginActivity implements View.OnClickListener,
        ChannelPickerDialog.ChannelListener, DialogInterface.OnDismissListener {

    /**
     * Holds the package name, which is saved under the PACKAGE bundle key.
     */
    private EditText appNameEdit;
    /**
     * An empty channel ID means the query covers all channels, and that choice changes the blurb,
     * the bundle keys and the variable names.
     */
    private EditText channelIdEdit;

    private CompanionDeviceManager companionManager;
    /**
     * One slot shared by the info, location and progress dialogs, so any code that replaces it
     * dismisses the old dialog first.
     */
    private AlertDialog dialog;
    /**
     * Built on the main looper at the end of `setupView`, and used only for the association
     * timeout.
     */
    private Handler handler;

    private BindingConnection connection = new BindingConnection();
    /**
     * Non-null only between `onServiceConnected` and `onServiceDisconnected`.
     */
    private NotificationBinder notificationBinder = null;

    public FireQueryChannels() {
        super(QueryChannelsCommand.class);
    }

    @Override
    protected int getTimeoutMs() {
        // Works out to 3,600,000 / 120 = 30,000 ms, or 30 seconds.
        return (60 * 60 * 1000) / 120;
    }

    /**
     * Reads the secure location mode setting. A missing setting counts as disabled, the same as
     * `LOCATION_MODE_OFF`.
     */
    private boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Does nothing while any dialog is up or once at least one association exists. Otherwise it
     * asks the user to turn on location, or it starts device discovery. Because `onResume` calls
     * it again, coming back from the location settings screen retries automatically.
     */
    private void requestAssociation() {
        if (dialog != null && dialog.isShowing()) return;

        // Any existing association, even to an unrelated device, skips the whole flow.
        if (companionManager.getAssociations().size() == 0) {
            if (!isLocationEnabled()) {
                // This dialog has no dismiss listener, so closing it does not retry. The retry
                // comes from the next `onResume`.
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.companion_location_message)
                        .setTitle(R.string.companion_location_title)
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) { }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                dialog.show();
            }
            else {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                dialog = ProgressAlertDialog.show(this, getString(R.string.getting_devices),
                        getString(R.string.wait_please), true, false);
                // If no callback arrives within 30 seconds, the user sees a failure toast and the
                // activity is cancelled.
                handler.postDelayed(() -> {
                    Toast.makeText(this, R.string.association_failed, Toast.LENGTH_SHORT).show();
                    cancel();
                }, TimeUnit.SECONDS.toMillis(30));

                // `setSingleDevice(false)` lets the chooser list several candidate devices instead
                // of pairing with a single match.
                companionManager.associate(new AssociationRequest.Builder()
                        .setSingleDevice(false)
                        .build(), new CompanionDeviceManager.Callback() {
                    @Override
                    // Called when matching devices have been found
                    public void onDeviceFound(IntentSender chooserLauncher) {
                        // Clearing every pending callback also removes the 30 second timeout, so
                        // the activity is not cancelled while the user picks a device.
                        handler.removeCallbacksAndMessages(null);
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        try {
                            // The chooser result comes back with request code 2, which this
                            // class's `onActivityResult` does not handle, so it reaches the
                            // superclass.
                            startIntentSenderForResult(chooserLauncher, 2, new Intent(), 0, 0, 0);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    // Called if there was an error looking for device(s)
                    public void onFailure(CharSequence error) {
                        // Clears the timeout so `cancel()` runs only once.
                        handler.removeCallbacksAndMessages(null);
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        cancel();
                    }
                }, null);
            }
        }
    }

    /**
     * Shows the companion info dialog unless the user already ticked "don't show again". When it
     * is skipped, `onResume` starts the association flow directly. When it is shown, `onDismiss`
     * starts the flow after the user closes it.
     */
    private void showCompanionDialog() {
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dont_show_again_companion_assoc", false)) {
            return;
        }

        // The custom dialog theme is applied through this context, so both the builder and the
        // inflated layout use it.
        Context context = new ContextThemeWrapper(this, R.style.MyCustomDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dont_show_again, null);
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        TextView message = view.findViewById(R.id.message);
        message.setText(R.string.companion_message);
        builder.setTitle(R.string.info_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The preference is saved only when the box is ticked and OK is pressed.
                    // Dismissing the dialog any other way shows it again on the next first launch.
                    if (checkBox.isChecked()) {
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit()
                                .putBoolean("dont_show_again_companion_assoc", true)
                                .apply();
                    }
                })
                .setOnDismissListener(this);
        // Replaces any other dialog in the shared slot before showing this one.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected String getBlurb() {
        // Shows the localized "all channels" text in place of an empty channel ID. For example,
        // `"com.example"` with an empty ID reads as `"com.example"` plus the all-channels label.
        return getString(R.string.blurb_query_channels,
                appNameEdit.getText().toString(),
                channelIdEdit.getText().toString().isEmpty() ? getString(R.string.all_channels) : channelIdEdit.getText().toString());
    }

    @Override
    protected Bundle getBundle() {
        // Passes the raw text, so an empty channel ID reaches the query builder as an empty
        // string.
        return QueryChannelsCommand.buildQuery(appNameEdit.getText().toString(),
                                                channelIdEdit.getText().toString());
    }

    @Override
    protected List<String> getAdditionalKeys() {
        // Each entry is a variable name, a newline, its label and a trailing newline. An empty
        // channel ID gives 13 names with a `"()"` suffix, including `%nlchid`. A set ID gives 12
        // plain names without `%nlchid`, because the ID is already known.
        List<String> list = new ArrayList<>();
        if (channelIdEdit.getText().toString().isEmpty()) {
            list.add("%nlchid()\n" + getString(R.string.channel_id) + "\n");
            list.add("%nlchname()\n" + getString(R.string.channel_name) + "\n");
            list.add("%nlchdesc()\n" + getString(R.string.channel_desc) + "\n");
            list.add("%nlchimportance()\n" + getString(R.string.channel_importance) + "\n");
            list.add("%nlchcolor()\n" + getString(R.string.channel_light_color) + "\n");
            list.add("%nlchlockscreen()\n" + getString(R.string.channel_visibility) + "\n");
            list.add("%nlchsound()\n" + getString(R.string.channel_sound) + "\n");
            list.add("%nlchvibration()\n" + getString(R.string.channel_vibrate_pattern) + "\n");
            list.add("%nlchbypdnd()\n" + getString(R.string.channel_bypass_dnd) + "\n");
            list.add("%nlchshowbadge()\n" + getString(R.string.channel_show_badge) + "\n");
            list.add("%nlchshowlight()\n" + getString(R.string.channel_enable_lights) + "\n");
            list.add("%nlchcanvibrate()\n" + getString(R.string.channel_vibrate) + "\n");
            list.add("%nlchstream()\n" + getString(R.string.channel_stream) + "\n");
        } else {
            list.add("%nlchname\n" + getString(R.string.channel_name) + "\n");
            list.add("%nlchdesc\n" + getString(R.string.channel_desc) + "\n");
            list.add("%nlchimportance\n" + getString(R.string.channel_importance) + "\n");
            list.add("%nlchcolor\n" + getString(R.string.channel_light_color) + "\n");
            list.add("%nlchlockscreen\n" + getString(R.string.channel_visibility) + "\n");
            list.add("%nlchsound\n" + getString(R.string.channel_sound) + "\n");
            list.add("%nlchvibration\n" + getString(R.string.channel_vibrate_pattern) + "\n");
            list.add("%nlchbypdnd\n" + getString(R.string.channel_bypass_dnd) + "\n");
            list.add("%nlchshowbadge\n" + getString(R.string.channel_show_badge) + "\n");
            list.add("%nlchshowlight\n" + getString(R.string.channel_enable_lights) + "\n");
            list.add("%nlchcanvibrate\n" + getString(R.string.channel_vibrate) + "\n");
            list.add("%nlchstream\n" + getString(R.string.channel_stream) + "\n");
        }
        return list;
    }

    @Override
    protected List<String> getBundleKeys() {
        List<String> list = new ArrayList<>();
        // PACKAGE is always listed. CHANNEL_ID is added only when the user filled it in, which
        // matches what `getBlurb` treats as "all channels".
        list.add("com.zenrotro.notificationlistener.extra.PACKAGE");
        if (!channelIdEdit.getText().toString().isEmpty())
            list.add("com.zenrotro.notificationlistener.extra.CHANNEL_ID");

        return list;
    }

    @Override
    public boolean isValid() {
        // Only the package is required. An empty channel ID is a valid "all channels" query.
        if (appNameEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the single-selection app picker, and only the first returned entry is
        // used.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("result");
            if (list != null) {
                appNameEdit.setText(list.get(0));
            }
            return;
        }
        // Every other request code, including the companion chooser's 2, goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonAppVar:
            // Both variable buttons share one handler, and the view ID tells `showVariablePicker`
            // which one was pressed.
            case R.id.imageButtonIdVar:
                showVariablePicker(view.getId());
                break;

            case R.id.imageButtonFindApp:
                Intent intent = new Intent(this, SelectAppsActivity.class);
                // Asks the picker for one app, because only one package fits the field.
                intent.putExtra("single_selection", true);
                try {
                    startActivityForResult(intent, 1);
                } catch (Exception e) { }
                break;

            case R.id.imageButtonFindId:
                // Listing channels needs both a package and a bound service. Each missing one gets
                // its own toast.
                if (appNameEdit.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.no_app_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (notificationBinder == null) {
                    Toast.makeText(this, R.string.no_service, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A refused list answers null, after getChannels has shown its warning: no picker then.
                List<android.app.NotificationChannel> channels = notificationBinder.getChannels(appNameEdit.getText().toString());
                if (channels == null) {
                    return;
                }
                // Picking a channel calls back into `onChannelSelected`, which fills the channel
                // ID field.
                ChannelPickerDialog.newInstance(channels)
                        .show(getFragmentManager(), ChannelPickerDialog.TAG);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The handler cleanup and `unbindService` share one try block, so an exception in the
        // first call also skips the unbind.
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            unbindService(connection);
        } catch (Exception e) { }
        // Dismissing the info dialog here triggers `onDismiss`, which is why that method checks
        // `isDestroyed`.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the shared slot so the `isShowing` guard in `requestAssociation` lets the flow
        // start.
        this.dialog = null;
        // The info dialog dismissed by onDestroy lands here too; a destroyed activity starts nothing.
        if (!isDestroyed())
            requestAssociation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, for example after the location settings screen
        // or the device chooser.
        requestAssociation();
    }

    @Override
    public void onChannelSelected(String channelId) {
        // Only fills the field. The new value affects the bundle and variables when they are next
        // built.
        channelIdEdit.setText(channelId);
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.fire_query_channels);

        // Fetched before the feature check, so it is set even when the activity is about to
        // cancel.
        companionManager = (CompanionDeviceManager) getSystemService(Context.COMPANION_DEVICE_SERVICE);
        // Without companion device setup the association flow cannot run, so the activity cancels
        // before wiring up any views.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
            // Device Association not supported
            cancel();
            return;
        }

        appNameEdit = findViewById(R.id.editTextApp);
        channelIdEdit = findViewById(R.id.editTextTextId);

        ImageButton button = findViewById(R.id.imageButtonAppVar);
        registerVariableButton(button, appNameEdit);
        button.setOnClickListener(this);
        button = findViewById(R.id.imageButtonFindApp);
        button.setOnClickListener(this);
        button = findViewById(R.id.imageButtonFindId);
        button.setOnClickListener(this);
        button = findViewById(R.id.imageButtonIdVar);
        registerVariableButton(button, channelIdEdit);
        button.setOnClickListener(this);

        // Only on first creation: a recreated activity skips the info dialog and keeps the
        // restored field text instead of reloading the bundle.
        if (savedInstanceState == null) {
            showCompanionDialog();
            if (validateBundle(bundle)) {
                appNameEdit.setText(bundle.getString("com.zenrotro.notificationlistener.extra.PACKAGE"));
                channelIdEdit.setText(bundle.getString("com.zenrotro.notificationlistener.extra.CHANNEL_ID"));
            }
        }
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.zenrotro.actions.BIND_ACTION");
        // Flags 0 leave out `BIND_AUTO_CREATE`, so the connection completes only while
        // `NotificationService` is already running. Until then the binder stays null and the
        // find-ID button shows the no-service toast.
        bindService(intent, connection, 0);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Keeps `notificationBinder` in step with the service's connection state. The cast assumes the
     * service returns a `NotificationBinder` for this bind action.
     */
    private class BindingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            notificationBinder = (NotificationBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            notificationBinder = null;
        }
    }
}
