/*
 * Shows the app's settings screen and checks the app's system permissions. On each resume it
 * checks that notification listener access is enabled. If it is not, it shows a dialog that links
 * to the listener settings. If it is, it asks for exemption from battery optimization. Preference
 * clicks for the primary storage and SD card grants launch `UriHelper` intents with request codes
 * 1 and 2, and `onActivityResult` stores the granted access or records a refusal under the
 * matching name.
 */
package com.zenrotro.notificationlistener.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import app.common.storage.StorageRoot;
import app.common.storage.UriHelper;

import com.zenrotro.notificationlistener.R;

public class MainActivity extends Activity implements Preference.OnPreferenceClickListener {

    private AlertDialog dialog;
    /**
     * Stores and looks up storage grants under the names `"defroot"` and `"defsdcard"`.
     */
    private UriHelper grantManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 match the intents started in `onPreferenceClick`.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                grantManager.storeGrant(this, "defroot", data);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                // Records the refusal as a preference flag instead of asking again here.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("primary_no_grant", true)
                        .apply();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                grantManager.storeGrant(this, "defsdcard", data);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("sdcard_no_grant", true)
                        .apply();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With `readAgain` false, defaults from the settings XML are written only on the first run
        // and never overwrite values the user changed.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        grantManager = new UriHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for the two grant keys so the click counts as handled, and false for any
        // other key.
        switch (preference.getKey()) {
            case "grant_primary":
                StorageRoot grant = grantManager.getGrant("defroot");
                // A stored grant that is no longer valid falls through to a new request, the same
                // as when no grant is stored.
                if (grant != null && grant.isGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                else startActivityForResult(grantManager.createPrimaryGrantIntent(this), 1);
                return true;
            case "grant_sdcard":
                grant = grantManager.getGrant("defsdcard");
                if (grant != null && grant.isGranted(this)) {
                    Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = grantManager.getSdCardAccessIntent(this);
                    // A null intent means no SD card was found, so the user gets a toast instead
                    // of a picker.
                    if (intent == null) {
                        Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
                    }
                    else startActivityForResult(intent, 2);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the dialog keeps coming back until listener access is
        // granted.
        if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            // Replaces any previous copy before showing a new one, so two dialogs never stack.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_access_title)
                    .setMessage(R.string.error_access)
                    .setNegativeButton(android.R.string.cancel, (d, w) -> d.dismiss())
                    .setPositiveButton(R.string.options, (d, w) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                        } catch (Exception e) {
                        }
                    })
                    .create();
            dialog.show();
        }
        else requestBatteryExemption();
    }

    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
        // Battery optimization exemption exists only from API 23 (M) on. Older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The system request screen opens on each resume while the app is still not exempt.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception e) { }
            }
        }
    }
}
