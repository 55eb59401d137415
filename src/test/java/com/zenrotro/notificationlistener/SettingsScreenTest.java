/*
 * Checks MainActivity's settings screen: which preferences it shows, the access dialog that leads
 * to the listener settings, and the licence dialog. It also checks the battery-exemption request
 * once access exists, and the storage grant flow. Preferences are clicked through their click
 * listeners. Results are read from Robolectric's records of started activities, toasts and
 * persisted URI permissions.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The settings fragment lives in the R.id.settings container; the cast fails if any other
     * fragment type is placed there.
     */
    private static PreferenceFragment settings(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void launcherShowsSettingsAndAsksForNotificationAccess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceFragment fragment = settings(activity);
        for (String key : new String[]{"share", "contact", "other_apps", "tasker", "privacy", "license",
                "grant_primary", "grant_sdcard", "foreground"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // The foreground preference must default to on, which matches the service starting in the
        // foreground when it is created.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("foreground", false));

        // Without listener access the launcher shows a dialog at once; its positive button opens
        // the listener settings once the looper idles.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        fragment.findPreference("license").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("license"));
        // The licence dialog is shown through the child fragment manager, so pending transactions
        // must run before the dialog exists.
        fragment.getChildFragmentManager().executePendingTransactions();
        TextView licence = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.lic_msg), licence.getText().toString());

        // Once access is given, the battery exemption is asked for.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationService.class).flattenToString());
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent battery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    }

    @Test
    public void storageGrantIsKeptAndCancelIsRemembered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        PreferenceFragment fragment = settings(activity);

        fragment.findPreference("grant_primary").getOnPreferenceClickListener()
                .onPreferenceClick(fragment.findPreference("grant_primary"));
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Request code 1 ties the returned tree to the primary-storage grant.
        assertEquals(1, request.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        boolean persisted = false;
        // The returned tree must appear among the persisted permissions, so the grant survives
        // restarts.
        for (UriPermission p : activity.getContentResolver().getPersistedUriPermissions()) {
            persisted |= p.getUri().equals(tree);
        }
        assertTrue(persisted);

        fragment.findPreference("grant_primary").getOnPreferenceClickListener()
                .onPreferenceClick(fragment.findPreference("grant_primary"));
        // With the tree already persisted, a second click must report already_granted in a toast.
        assertEquals(activity.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());

        fragment.findPreference("grant_sdcard").getOnPreferenceClickListener()
                .onPreferenceClick(fragment.findPreference("grant_sdcard"));
        // No SD card volume exists in this environment, so the sdcard grant must report not found.
        assertEquals(activity.getString(R.string.sdcard_not_found), ShadowToast.getTextOfLatestToast());

        // A cancelled tree request must set primary_no_grant, so the refusal is remembered in the
        // preferences.
        shadow.receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_CANCELED, null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("primary_no_grant", false));
    }
}
