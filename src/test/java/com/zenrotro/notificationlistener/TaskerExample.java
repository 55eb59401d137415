package com.zenrotro.notificationlistener;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.zenrotro.notificationlistener.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start example: runs the launcher under Robolectric and prints what its screen shows.
 * Run it with: mvn -q test -Dtest=TaskerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerExample {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
        print(settings.getPreferenceScreen(), "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
            if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "  ");
        }
    }
}
