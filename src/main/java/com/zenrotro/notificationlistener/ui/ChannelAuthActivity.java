/*
 * Pairs a companion device through CompanionDeviceManager on Android O and up. On each resume with
 * no existing association, it either asks the user to turn on location or starts a device search.
 * The search shows a progress dialog and has a 30-second timeout. A found device opens the system
 * chooser and the activity finishes; a failure or the timeout also finishes it. The dialog and
 * handler are shared by onResume, the callbacks, the timeout and onDestroy.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.dialogs.ProgressAlertDialog;

import java.util.concurrent.TimeUnit;

public class ChannelAuthActivity extends Activity {
    private CompanionDeviceManager deviceManager;
    private AlertDialog dialog;
    private Handler handler;
    private ContextThemeWrapper themedContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Android O there is no companion API, so the activity finishes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish();
            return;
        }

        deviceManager = (CompanionDeviceManager) getSystemService(Context.COMPANION_DEVICE_SERVICE);

        // Without the feature the activity finishes before the handler and themed context are set,
        // and the null checks in onDestroy cover that case.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
            finish();
            return;
        }

        this.handler = new Handler(Looper.getMainLooper());
        this.themedContext = new ContextThemeWrapper(this, R.style.AppTheme);
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestDeviceAssociation();
    }

    private boolean hasLocationEnabled() {
        boolean success = false;
        try {
            // A missing setting counts as location off.
            success = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return success;
    }

    private void requestDeviceAssociation() {
        // onResume calls this again each time, so an open dialog stops a second search or a second
        // prompt.
        if (dialog != null && dialog.isShowing()) return;

        // If an association already exists, nothing is shown and the activity stays open.
        if (deviceManager.getAssociations().size() == 0) {
            if (!hasLocationEnabled()) {
                dialog = new AlertDialog.Builder(themedContext)
                        .setMessage(R.string.companion_location_message)
                        .setTitle(R.string.companion_location_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens location settings and ignores a failure to start them. The
                                // next onResume checks location again.
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                try {
                                    startActivity(i);
                                } catch (Exception ignored) {
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                dialog.show();
            } else {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                this.dialog = ProgressAlertDialog.show(this.themedContext, getString(R.string.getting_devices),
                        getString(R.string.wait_please), true, false);

                // After 30,000 ms the timeout shows a failure toast and finishes. Both callbacks
                // remove it first, so it cannot fire after a result.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChannelAuthActivity.this, R.string.association_failed, Toast.LENGTH_SHORT).show();
                        ChannelAuthActivity.this.finish();
                    }
                }, TimeUnit.SECONDS.toMillis(30));

                // setSingleDevice(false) asks for a list of devices to choose from rather than a
                // single match.
                deviceManager.associate(new AssociationRequest.Builder()
                        .setSingleDevice(false)
                        .build(), new CompanionDeviceManager.Callback() {
                    @Override
                    public void onDeviceFound(IntentSender chooserLauncher) {
                        ChannelAuthActivity.this.handler.removeCallbacksAndMessages(null);

                        if (ChannelAuthActivity.this.dialog != null &&
                                ChannelAuthActivity.this.dialog.isShowing())
                            ChannelAuthActivity.this.dialog.dismiss();

                        try {
                            // The chooser is started for result with request code 0. The activity
                            // finishes right after, so no result is handled here.
                            startIntentSenderForResult(chooserLauncher, 0, new Intent(), 0, 0, 0);
                        } catch (Exception ignored) {
                        }

                        ChannelAuthActivity.this.finish();
                    }

                    @Override
                    public void onFailure(CharSequence error) {
                        ChannelAuthActivity.this.handler.removeCallbacksAndMessages(null);

                        if (ChannelAuthActivity.this.dialog != null &&
                                ChannelAuthActivity.this.dialog.isShowing())
                            ChannelAuthActivity.this.dialog.dismiss();

                        ChannelAuthActivity.this.finish();
                    }
                }, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The search is not carried over: the timeout and the progress dialog go with this window.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
