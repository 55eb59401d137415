/*
 * Acts as the plug-in host opening FireSnoozeActivity with EDIT_SETTING and a previously saved
 * snooze bundle, then checks what the editor shows and returns. edit() builds the request with the
 * chosen capability flags and one relevant variable. The first test fills the fields through the
 * variable picker dialogs and saves, checking the bundle, the replace keys and the blurb. The
 * second test checks that don't-save returns nothing.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import app.notification.bundle.SnoozeNotificationVerifier;

import com.zenrotro.notificationlistener.ui.FireSnoozeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tasker's part of the editor job: open FireSnoozeActivity with EDIT_SETTING and an old bundle,
 * then save or don't save.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginEditorTest {

    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    private static final String KEY = "com.zenrotro.notificationlistener.extra.KEY";
    private static final String TIME = "com.zenrotro.notificationlistener.extra.TIME";
    /**
     * Key in the same five-field shape the service uses; the editor must show it unchanged.
     */
    private static final String OLD_KEY = "0|com.example.messenger.conversations|42|chat|10123";

    /**
     * The capability flags decide which helpers the editor offers. The calling package is set
     * before setup(), so it exists when the lifecycle runs.
     */
    private static FireSnoozeActivity edit(int hostCapabilities) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra(BUNDLE, SnoozeNotificationVerifier.buildSnoozeBundle(OLD_KEY, "60000"))
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", hostCapabilities)
                .putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", new String[]{"%evtprm1"});
        ActivityController<FireSnoozeActivity> controller = Robolectric.buildActivity(FireSnoozeActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
        return controller.setup().get();
    }

    @Test
    public void editorShowsOldBundleInsertsVariableAndSaves() {
        // 8: variable replacement, 16: relevant variables
        FireSnoozeActivity activity = edit(8 | 16);
        EditText key = activity.findViewById(R.id.editTextNotificationKey);
        EditText time = activity.findViewById(R.id.editTextTime);
        assertEquals(OLD_KEY, key.getText().toString());
        assertEquals("60000", time.getText().toString());

        // The host's variable comes first, then the global ones; the choice goes in at the cursor.
        time.setText("");
        activity.findViewById(R.id.buttonVariableTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the variable list: the host's relevant variable comes at index 0,
        // followed by the global ones.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("%evtprm1", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("%BATT", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(0);
        // The cursor sits after "0|", so picking item 2 inserts %DATE at index 2, giving
        // 0|%DATEcom.example... with the rest shifted, not replaced.
        key.setSelection(2);
        activity.findViewById(R.id.buttonVariableKey).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("0|%DATEcom.example.messenger.conversations|42|chat|10123", key.getText().toString());
        assertEquals("%evtprm1", time.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bundle saved = shadow.getResultIntent().getBundleExtra(BUNDLE);
        assertEquals(key.getText().toString(), saved.getString(KEY));
        assertEquals("%evtprm1", saved.getString(TIME));
        // Both fields may hold variables, so both extra keys are listed, separated by a space, for
        // the host to replace.
        assertEquals(KEY + " " + TIME, saved.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
        assertTrue(new SnoozeNotificationVerifier().verify(saved));
        String blurb = activity.getString(R.string.blurb_snooze, key.getText().toString(), "%evtprm1");
        // The blurb is the formatted snooze text cut to its first 60 characters. This key makes
        // the text longer than 60, so substring(0, 60) cannot throw here.
        assertEquals(blurb.substring(0, 60), shadow.getResultIntent().getStringExtra(BLURB));
    }

    @Test
    public void dontSaveReturnsNothing() {
        FireSnoozeActivity activity = edit(0);
        ShadowActivity shadow = shadowOf(activity);
        // Don't-save must cancel and leave no result intent, so the host has nothing to store.
        shadow.clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertNull(shadow.getResultIntent());
    }
}
