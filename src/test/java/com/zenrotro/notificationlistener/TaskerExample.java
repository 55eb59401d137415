/*
 * Prints what the launcher shows under Robolectric, then acts as the plug-in host. It fills and
 * saves a snooze action in FireSnoozeActivity and fires the saved bundle at FireReceiver. Nothing
 * is asserted, so the test fails only on an exception, such as a missing view or fragment, and its
 * value lies in the console output.
 */
package com.zenrotro.notificationlistener;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrotro.notificationlistener.receivers.FireReceiver;
import com.zenrotro.notificationlistener.ui.FireSnoozeActivity;
import com.zenrotro.notificationlistener.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start example: runs the launcher under Robolectric and prints what its screen shows,
 * then plays Tasker's part: edits and saves a snooze action and fires the saved bundle.
 * Run it with: mvn -q test -Dtest=TaskerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerExample {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        // Same settings container the screen tests use; print walks its whole preference tree from
        // the root screen.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
        print(settings.getPreferenceScreen(), "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The access dialog only shows while listener access is missing, so the check allows for
        // it being absent.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
                    + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }

        // Tasker's part: open the snooze editor, fill it in and save.
        FireSnoozeActivity editor = Robolectric.buildActivity(FireSnoozeActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        // The editor is opened with a bare EDIT_SETTING intent, with no old bundle, no
        // capabilities and no calling package; both fields are then filled by hand.
        System.out.println("== " + editor.getTitle() + " ==");
        ((EditText) editor.findViewById(R.id.editTextNotificationKey)).setText("0|com.example.chat|1|null|10001");
        ((EditText) editor.findViewById(R.id.editTextTime)).setText("600000");
        shadowOf(editor).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        Intent saved = shadowOf(editor).getResultIntent();
        Bundle bundle = saved.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        System.out.println("BLURB: " + saved.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // Prints every entry, so the key and time stored by the editor can be compared with what
        // the receiver forwards.
        for (String key : bundle.keySet()) System.out.println("BUNDLE " + key + " = " + bundle.get(key));

        // Then fire the saved bundle as Tasker does: an ordered FIRE_SETTING broadcast.
        Context app = RuntimeEnvironment.getApplication();
        // No completion intent is attached here, unlike in the receiver tests.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, FireReceiver.class)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("FIRE_SETTING result code: " + getResultCode());
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's forward shows up as a started service; null means the bundle was refused.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("started service: " + (started == null ? "none" : started.getComponent().getClassName()
                + " " + started.getSerializableExtra("proxy_operation_type")));
    }

    /**
     * Prints each preference's title and its summary if one is set, recursing into nested groups
     * with two more spaces of indent per level.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
            if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "  ");
        }
    }
}
