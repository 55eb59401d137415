/*
 * Shows the settings screen loaded from R.xml.settings and handles clicks on its informational
 * entries. Six keyed preferences are routed to onPreferenceClick, which shares text, opens an
 * email chooser, shows a license dialog or launches external activities, and shows a short toast
 * when no app can take the request. The optional "grant_primary" and "grant_sdcard" entries send
 * their clicks to the hosting activity instead, so that activity must implement
 * Preference.OnPreferenceClickListener. Those listeners are set in onCreate, set again on attach
 * and cleared on detach, so the preferences stop referring to an activity the fragment has left.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.editor.LinkifyDialogFragment;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * Null until onCreate runs, and also null if the settings XML has no matching key.
     */
    private Preference grantSdcardPref;
    private Preference grantPrimaryPref;

    /**
     * onAttach runs before onCreate, so these fields are still null on the first attach. This only
     * takes effect when the same instance is attached again after its preferences exist. The host
     * is cast directly, so a host that does not implement the listener throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }

        if(grantPrimaryPref != null)
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
    }

    /**
     * The Activity overload covers platform versions that call only this variant. Where both
     * overloads run, setting the same listener twice has no further effect.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }

        if(grantPrimaryPref != null)
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // These six keys must exist in R.xml.settings, because findPreference returns null
        // otherwise and the call would throw NullPointerException.
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("other_apps").setOnPreferenceClickListener(this);
        findPreference("tasker").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
        findPreference("license").setOnPreferenceClickListener(this);

        grantPrimaryPref = findPreference("grant_primary");
        if(grantPrimaryPref != null) {
            // The grant preferences are optional, unlike the six above, hence the null checks.
            // Their clicks are handled by the activity, not by onPreferenceClick.
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }

        grantSdcardPref = findPreference("grant_sdcard");
        if(grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(grantPrimaryPref != null) {
            // Dropping the listener releases the reference to the detached activity.
            grantPrimaryPref.setOnPreferenceClickListener(null);
        }

        if(grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the six preferences registered in onCreate reach this switch. Any other key falls
        // through and returns false.
        switch (preference.getKey()) {
            case "share":
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareTitle = getActivity().getResources().getString(R.string.share_pref_title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle + " " + getActivity().getResources().getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.notificationlistener");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    // The chooser lets the user pick the sharing app. If no activity can handle
                    // it, a toast is shown instead of the exception propagating.
                    startActivity(Intent.createChooser(shareIntent, shareTitle));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }

                return true;

            case "contact":
                // ACTION_SENDTO with a mailto URI limits the chooser to email-capable apps.
                Intent contactIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@developer.example", null));
                contactIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                contactIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(contactIntent, getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }

                return true;

            case "license":
                LinkifyDialogFragment licenseDialog = LinkifyDialogFragment.newInstance(R.string.license, R.string.lic_msg);
                licenseDialog.show(getChildFragmentManager(), "LicenseDialog");
                // Returning false lets Preference continue with its default click handling, such
                // as launching an intent attached in the XML. The true branches stop it there.
                return false;
            case "other_apps":
                Intent otherAppsIntent = new Intent(Intent.ACTION_VIEW);
                otherAppsIntent.setData(Uri.parse("market://search?q=pub:Example Developer"));
                otherAppsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                PackageManager pkManager = getActivity().getPackageManager();

                // Here, availability is checked up front with queryIntentActivities instead of
                // catching ActivityNotFoundException.
                if (pkManager.queryIntentActivities(otherAppsIntent, 0).size() > 0) {
                    startActivity(otherAppsIntent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }

                return true;

            case "privacy":
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
                privacyIntent.setData(Uri.parse("http://privacy.example/policy.html"));
                try {
                    // Any failure to start the viewer is silently ignored, with no toast.
                    startActivity(privacyIntent);
                } catch (Exception ex) {

                }
                return false;

            case "tasker":
                PackageManager packageManager = getActivity().getPackageManager();
                try {
                    // Two package names are tried in order, and the first one found is used. A
                    // null launch intent from both leads to the toast.
                    Intent intent = packageManager.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (intent == null) {
                        intent = packageManager.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    }
                    if (intent != null) {
                        // We found the activity now start the activity
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return false;
        }

        return false;
    }

}
