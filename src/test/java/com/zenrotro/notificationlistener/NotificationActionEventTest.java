/*
 * Drives the action-event path end to end under Robolectric. A notification is built from a post
 * bundle and acted on, and the app's last REQUEST_QUERY broadcast supplies the pass-through data.
 * The event editor then produces a condition bundle, and an ordered QUERY_CONDITION to
 * QueryReceiver yields a result code and variables. The helpers must run in that order:
 * lastRequestQuery reads whichever broadcast went out most recently, and query needs both the
 * saved bundle and that pass-through data.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import app.notification.NotificationSpec;
import app.notification.bundle.PostNotificationVerifier;

import com.zenrotro.notificationlistener.receivers.QueryReceiver;
import com.zenrotro.notificationlistener.ui.QueryActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * J5: an action on a notification this app posted sends REQUEST_QUERY; Tasker hands its pass-through
 * data back with QUERY_CONDITION and a QueryActionActivity bundle, and QueryReceiver answers.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionEventTest {

    /**
     * The editor's saved result and the QUERY_CONDITION intent both carry the condition bundle
     * under this extra key.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds, through NotificationSpec, a notification with the given id, two buttons whose data
     * are "yes" and "no", and a reply field, so the tests can index its actions.
     */
    private Notification post(String id) {
        PostNotificationVerifier.NotificationBundle nb = new PostNotificationVerifier.NotificationBundle(app);
        nb.setSubAction(1);
        nb.setId(id);
        nb.setTitle("Order");
        nb.setButton(1, "", "Accept", "yes");
        nb.setButton(2, "", "Decline", "no");
        nb.setReplyLabel("Answer");
        return new NotificationSpec(app, nb.toBundle()).build(app);
    }

    /** The REQUEST_QUERY the app broadcast last: checks it names QueryActionActivity, returns its pass-through data. */
    private Bundle lastRequestQuery() {
        // Only the last broadcast is examined, so this must run right after the action fires and
        // before any other broadcast is sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent query = sent.get(sent.size() - 1);
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY", query.getAction());
        assertEquals(QueryActionActivity.class.getName(),
                query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        return query.getBundleExtra(PASS_THROUGH);
    }

    /** Tasker's part: the event editor, saved through its menu. */
    private Bundle editEvent(String id, int actionPosition, boolean regex) {
        // The edit-event action opens the editor as Tasker opens it for events; the spinner
        // position picks the action kind, and positions 0, 1, 3 and 4 are used below.
        QueryActionActivity activity = Robolectric.buildActivity(QueryActionActivity.class,
                new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")).setup().get();
        ((EditText) activity.findViewById(R.id.editTextId)).setText(id);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(actionPosition);
        ((Switch) activity.findViewById(R.id.switchRegExpr)).setChecked(regex);
        // Saving through the menu is what sets the result, and the RESULT_OK check makes a
        // rejected form fail here rather than as a missing bundle later.
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra(BUNDLE);
    }

    /** Tasker's part: QUERY_CONDITION, ordered, with the pass-through data; returns {code, variables}. */
    private Object[] query(Bundle condition, Bundle passThrough) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClass(app, QueryReceiver.class)
                .putExtra(BUNDLE, condition)
                .putExtra(PASS_THROUGH, passThrough)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
        // The final receiver runs after QueryReceiver, so it sees the code and extras
        // QueryReceiver set; the array lets the anonymous class hand them out.
        Object[] result = new Object[2];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultCode();
                result[1] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, 0, null, null);
        // The ordered broadcast is delivered through the main looper, so idling it is what fills
        // result before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void buttonPressFiresTheButtonEvent() throws Exception {
        Notification n = post("order-7");
        // actions: the reply (to ReplyReceiver), then the buttons; press the second button
        n.actions[2].actionIntent.send();
        Bundle passThrough = lastRequestQuery();

        // Worked case: the pattern order-\d+ with regex on matches order-7, and position 3 accepts
        // the press of the second button, so the answer is 16 with data "no" and a source label
        // built from index 2.
        Object[] r = query(editEvent("order-\\d+", 3, true), passThrough);
        assertEquals(16, r[0]);
        Bundle vars = (Bundle) r[1];
        assertEquals("order-7", vars.getString("%nlid"));
        assertEquals("no", vars.getString("%nldata"));
        assertEquals(app.getString(R.string.button_menu, 2), vars.getString("%nlsource"));

        // The same press against position 1 with a literal matching id gives 17, so the action
        // kind saved in the bundle has to agree with what was pressed.
        assertEquals(17, query(editEvent("order-7", 1, false), passThrough)[0]);

        // "any action" waits for an action: a posted notification's data is none
        Bundle posted = new Bundle();
        // Pass-through data shaped like a posted-notification event, with a key and a posted flag
        // but no action, so position 0 can be shown to reject it.
        posted.putString("notification_key", "0|com.example.chat|1|null|10001");
        posted.putBoolean("notification_posted", true);
        assertEquals(16, query(editEvent("", 0, false), passThrough)[0]);
        assertEquals(17, query(editEvent("", 0, false), posted)[0]);
    }

    @Test
    public void replyFiresTheReplyEvent() throws Exception {
        Notification n = post("order-8");
        Notification.Action reply = n.actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // The text is stored under the remote input's own result key and packed into the fill-in
        // intent, as when a user types a reply.
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(app, 0, typed);
        // Idling lets the reply's handling, and so its REQUEST_QUERY, finish before the last
        // broadcast is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle passThrough = lastRequestQuery();

        // Position 4 is the reply event; besides id and source it exports the typed text as
        // %nlreply.
        Object[] r = query(editEvent("order-8", 4, false), passThrough);
        assertEquals(16, r[0]);
        Bundle vars = (Bundle) r[1];
        assertEquals("order-8", vars.getString("%nlid"));
        assertEquals(app.getString(R.string.reply), vars.getString("%nlsource"));
        assertEquals("on my way", vars.getString("%nlreply"));

        // The same reply queried with the literal id order-7 gives 17, because a literal id must
        // equal order-8 as a whole.
        assertEquals(17, query(editEvent("order-7", 4, false), passThrough)[0]);
    }
}
