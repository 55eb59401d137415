/*
 * Runs each notification action the way a Tasker host would. An editor activity is filled and
 * saved, and its bundle is broadcast as FIRE_SETTING. The resulting NotificationProxy start is
 * built and its onHandleIntent is invoked by reflection; the proxy reaches the real
 * NotificationService through a bind that setUp wires to the service's own binder. Two shadows
 * stand in for the system: ListenerHost holds active and snoozed notifications and applies the
 * system's cancel and snooze rules, and Telecom records how a call was answered. setUp must run
 * first, since it creates the service, installs the apps whose labels the filters read and resets
 * the static Telecom state.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.notificationlistener.service.NotificationProxy;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.service.filter.ByCriteria;
import com.zenrotro.notificationlistener.ui.AutoReplyActivity;
import com.zenrotro.notificationlistener.ui.EditGestures;
import com.zenrotro.notificationlistener.ui.EditNotifCanc;
import com.zenrotro.notificationlistener.ui.FireSnoozeActivity;
import com.zenrotro.notificationlistener.ui.QueryEventTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * Actions on notifications the listener holds (J6, J7, J8, J10, J11), each run as Tasker runs it:
 * editor -> saved bundle -> FIRE_SETTING -> FireReceiver -> NotificationProxy -> NotificationBinder
 * -> NotificationService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NotificationActionsTest.ListenerHost.class, NotificationActionsTest.Telecom.class})
public class NotificationActionsTest {

    /** The system's side of the listener calls that the stock shadow leaves out. */
    @Implements(NotificationListenerService.class)
    public static class ListenerHost extends ShadowNotificationListenerService {
        /**
         * Snoozed notifications in the order they were snoozed, each with its requested duration;
         * insertion order lets tests read the first entry.
         */
        final LinkedHashMap<StatusBarNotification, Long> snoozed = new LinkedHashMap<>();
        /**
         * When set, cancelAllNotifications throws, standing for a listener whose access was taken
         * back.
         */
        boolean refused;

        // like the system, a listener's cancel leaves ongoing / no-clear notifications alone
        @Implementation
        protected void cancelNotifications(String[] keys) {
            // Only clearable notifications are cancelled, so one posted with FLAG_ONGOING_EVENT
            // survives, as "Playing" does below.
            for (StatusBarNotification n : getActiveNotifications(keys, 0))
                if (n.isClearable()) cancelNotification(n.getKey());
        }

        @Implementation
        protected void cancelAllNotifications() {
            // the system refuses a listener whose access was taken back
            if (refused) throw new SecurityException("Disallowed call from unknown notification listener");
            // Gathers every active key and routes it through the filtered cancel above, so
            // cancel-all also spares ongoing notifications.
            cancelNotifications(Arrays.stream(getActiveNotifications(null, 0))
                    .map(StatusBarNotification::getKey).toArray(String[]::new));
        }

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            // An unknown key finds nothing and changes nothing; a found notification moves from
            // the active list into snoozed with its duration.
            for (StatusBarNotification n : getActiveNotifications(new String[]{key}, 0)) {
                snoozed.put(n, durationMs);
                cancelNotification(key);
            }
        }

        @Implementation
        protected StatusBarNotification[] getSnoozedNotifications() {
            return snoozed.keySet().toArray(new StatusBarNotification[0]);
        }

        /**
         * Titles in the listener's active order, which is what the list assertions compare
         * against.
         */
        List<String> activeTitles() {
            List<String> titles = new ArrayList<>();
            for (StatusBarNotification n : getActiveNotifications(null, 0))
                titles.add(n.getNotification().extras.getString(Notification.EXTRA_TITLE));
            return titles;
        }
    }

    /** Records how a ringing call was answered (-1: no video state given). */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * Static, so the test reads what the shadow instance recorded; setUp resets it to null,
         * meaning no call was answered yet.
         */
        static Integer answered;

        @Implementation
        protected void acceptRingingCall() {
            answered = -1;
        }

        @Implementation
        protected void acceptRingingCall(int videoState) {
            answered = videoState;
        }
    }

    // Prefix shared by the host-capabilities, completion-intent, timeout, result-code and
    // variables extras.
    private static final String TASKER = "net.dinglisch.android.tasker.extras.";
    // Action of the completion intent that fire attaches; query finds the plugin's answer by
    // looking for a broadcast with this action.
    private static final String DONE = "test.action.COMPLETE";

    private Application app;
    private NotificationService service;
    private ListenerHost listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Telecom.answered = null;
        // The shadow of this one service instance is kept as listener, so posts and assertions act
        // on the same notifications the service sees.
        service = Robolectric.buildService(NotificationService.class).create().get();
        listener = Shadow.extract(service);
        // the host answers the proxy's bindService with the real service's binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class),
                service.onBind(new Intent(app, NotificationService.class).setAction("com.zenrotro.actions.BIND_ACTION")));
        // With this, the proxy's bindService calls onServiceConnected at once, so the whole chain
        // runs synchronously inside fire.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Installs three labelled apps; app-name matching and %nlqapp read these labels, and "Work
        // [beta]" carries brackets to test literal matching, while com.example.music is not
        // installed.
        for (String[] p : new String[][]{{"com.example.chat", "Chat"}, {"com.example.mail", "Mail"}, {"com.example.work", "Work [beta]"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p[0];
            info.applicationInfo.nonLocalizedLabel = p[1];
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Tasker's part: edit, save, send FIRE_SETTING with the saved bundle; then the proxy's run. */
    private <T extends Activity> void fire(Class<T> editor, Consumer<T> fill) {
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra(TASKER + "HOST_CAPABILITIES", 8 | 16 | 32);
        T activity = Robolectric.buildActivity(editor, edit).setup().get();
        fill.accept(activity);
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // The saved result holds the bundle that is forwarded unchanged in FIRE_SETTING, and a
        // REQUESTED_TIMEOUT extra only if the editor asked for one.
        Intent result = shadowOf(activity).getResultIntent();
        // The completion intent travels as a URI string; a broadcast with its DONE action is how
        // query later finds the plugin's answer.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                        result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
                .putExtra(TASKER + "COMPLETION_INTENT", new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
        // Cleared so that getNextStartedService below returns the proxy start from this fire, not
        // one left from an earlier call.
        shadowOf(app).clearStartedServices();
        // Tasker waits for a result (ordered broadcast) only when the editor asked for a timeout
        if (result.hasExtra(TASKER + "REQUESTED_TIMEOUT"))
            app.sendOrderedBroadcast(fire, null);
        else
            app.sendBroadcast(fire);
        // Runs the queued delivery so FireReceiver has started the proxy before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent proxyIntent = shadowOf(app).getNextStartedService();
        assertEquals(NotificationProxy.class.getName(), proxyIntent.getComponent().getClassName());
        // onHandleIntent is called directly through reflection, so the proxy's work is finished
        // before fire returns.
        NotificationProxy proxy = Robolectric.buildService(NotificationProxy.class, proxyIntent).create().get();
        ReflectionHelpers.callInstanceMethod(proxy, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, proxyIntent));
    }

    // Adds a notification with the given package, id, tag and extra flags, and returns the key the
    // shadow assigns; its content intent is a broadcast named "tap:" plus the title, so a tap
    // shows up as that action.
    private String post(String pkg, int id, String tag, String title, String text, int flags, Notification.Action... actions) {
        Notification n = new Notification.Builder(app, "ch").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setActions(actions)
                .setContentIntent(pending("tap:" + title)).build();
        n.flags |= flags;
        return listener.addActiveNotification(new StatusBarNotification(pkg, pkg, id, tag, 0, 0, 0, n,
                UserHandle.CURRENT, 0));
    }

    // All share request code 0; the distinct action strings keep them apart and are how sent later
    // tells which one fired.
    private PendingIntent pending(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    // Returns the first broadcast with the action, or null, so assertNull on it proves that action
    // was never sent.
    private Intent sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) return i;
        return null;
    }

    private static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void check(Activity a, int id) {
        ((Switch) a.findViewById(id)).setChecked(true);
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
    }

    @Test
    public void cancelByCriteriaAllAndPersistent() {
        post("com.example.chat", 1, null, "Alice", "hi", 0);
        post("com.example.mail", 2, null, "Invoice", "due", 0);
        post("com.example.music", 3, null, "Playing", "song", Notification.FLAG_ONGOING_EVENT);
        post("com.example.chat", 4, null, "Bob", "bye", 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The app's own notification is posted through NotificationManager and mirrored in the
        // listener below with the same tag and id.
        nm.notify("custom", "timer".hashCode(), new Notification.Builder(app, "ch")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        post(app.getPackageName(), "timer".hashCode(), "custom", "Timer", "", 0);

        // Spinner position 1 filters by title, and "ali*" removes only Alice, leaving four.
        fire(EditNotifCanc.class, a -> { select(a, R.id.spinner, 1); text(a, R.id.editText1, "ali*"); });
        assertEquals(Arrays.asList("Invoice", "Playing", "Bob", "Timer"), listener.activeTitles());
        // Position 2 filters by app label, and "mail" matches Mail, so Invoice goes.
        fire(EditNotifCanc.class, a -> { select(a, R.id.spinner, 2); text(a, R.id.editText1, "mail"); });
        assertEquals(Arrays.asList("Playing", "Bob", "Timer"), listener.activeTitles());
        // apart from * and ?, titles, app names and texts match literally
        post("com.example.chat", 6, null, "Offer (50% off", "", 0);
        post("com.example.work", 7, null, "Build", "", 0);
        // The parenthesis, percent sign and brackets are taken literally, so both new
        // notifications are removed and the list is back to the three before.
        fire(EditNotifCanc.class, a -> { select(a, R.id.spinner, 1); text(a, R.id.editText1, "offer (50%*"); });
        fire(EditNotifCanc.class, a -> { select(a, R.id.spinner, 2); text(a, R.id.editText1, "work [beta]"); });
        assertEquals(Arrays.asList("Playing", "Bob", "Timer"), listener.activeTitles());
        String inbox = post("com.example.chat", 8, null, "Carl", "Inbox (2 new", 0);
        // Criterion 4 is checked directly, without a cancel, against the text "Inbox (2 new",
        // where the unbalanced parenthesis again matches literally.
        assertTrue(ByCriteria.create(app, "inbox (2*", 4).matches(service.getActiveNotifications(new String[]{inbox})[0]));
        // Position 3 with "timer" has to remove the NotificationManager copy too, which is found
        // by tag "custom" and id "timer".hashCode().
        fire(EditNotifCanc.class, a -> { select(a, R.id.spinner, 3); text(a, R.id.editText1, "timer"); });
        assertNull(shadowOf(nm).getNotification("custom", "timer".hashCode()));

        // Plain cancel-all leaves the ongoing "Playing" and snoozes nothing.
        fire(EditNotifCanc.class, a -> check(a, R.id.switchCancelAll));
        assertEquals(Arrays.asList("Playing"), listener.activeTitles());
        assertTrue(listener.snoozed.isEmpty());
        // Adding the persistent switch also clears the ongoing notification, by snoozing it, since
        // the listener's cancel cannot remove it.
        fire(EditNotifCanc.class, a -> { check(a, R.id.switchCancelAll); check(a, R.id.switchCancelPersistent); });
        assertTrue(listener.activeTitles().isEmpty());
        assertEquals("Playing", listener.snoozed.keySet().iterator().next().getNotification().extras.getString(Notification.EXTRA_TITLE));

        // a refused call drops the request, but the proxy lets go of the listener all the same
        listener.refused = true;
        fire(EditNotifCanc.class, a -> check(a, R.id.switchCancelAll));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void tapNotificationOrPressNamedButton() {
        // The notification carries FLAG_AUTO_CANCEL, and after the tap below no active
        // notification remains.
        String key = post("com.example.chat", 1, null, "Alice", "hi", Notification.FLAG_AUTO_CANCEL,
                new Notification.Action.Builder(null, "Mark read", pending("read")).build(),
                new Notification.Action.Builder(null, "Archive", pending("archive")).build());

        // The button is chosen by its label, given here in lower case for "Archive"; only that
        // action's intent is sent, neither the other button nor the content intent.
        fire(EditGestures.class, a -> { text(a, R.id.keyEditText, key); text(a, R.id.buttonEditText, "archive"); });
        assertNotNull(sent("archive"));
        assertNull(sent("read"));
        assertNull(sent("tap:Alice"));

        fire(EditGestures.class, a -> { text(a, R.id.keyEditText, key); check(a, R.id.checkClickNotification); });
        assertNotNull(sent("tap:Alice"));
        assertTrue(listener.activeTitles().isEmpty());
    }

    @Test
    public void replyThroughRemoteInputAndAnswerCall() {
        RemoteInput input = new RemoteInput.Builder("answer").build();
        // The reply's pending intent is mutable, so the reply text can be filled into it when it
        // is sent.
        String key = post("com.example.chat", 1, null, "Alice", "coming?", 0,
                new Notification.Action.Builder(null, "Reply",
                        PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE))
                        .addRemoteInput(input).build());

        // The payload arrives as RemoteInput results on the "reply" broadcast, under the input's
        // result key "answer".
        fire(AutoReplyActivity.class, a -> { text(a, R.id.autoReplyNotificationKey, key); text(a, R.id.autoReplyPayload, "on my way"); });
        Intent reply = sent("reply");
        assertEquals("on my way", RemoteInput.getResultsFromIntent(reply).getCharSequence("answer").toString());

        // With the answer permission granted, spinner type 1 with the audio-only switch answers
        // through the one-argument call with video state 0, not the -1 of the no-argument form.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        fire(AutoReplyActivity.class, a -> { select(a, R.id.spinnerType, 1); check(a, R.id.switchOnlyAudio); });
        assertEquals(Integer.valueOf(0), Telecom.answered);
    }

    // Runs the query task, then returns the variables from the completion broadcast with its
    // result code added under "result"; broadcasts are cleared first so sent(DONE) finds this
    // run's completion.
    private Bundle query(String apps, String title, boolean titleRegex, String text, boolean snoozed) {
        shadowOf(app).clearBroadcastIntents();
        fire(QueryEventTask.class, a -> {
            text(a, R.id.editTextApps, apps);
            text(a, R.id.editTextTitleFilter, title);
            text(a, R.id.editTextTextFilter, text);
            ((Switch) a.findViewById(R.id.switchTextTitleRegex)).setChecked(titleRegex);
            ((Switch) a.findViewById(R.id.switchSnoozed)).setChecked(snoozed);
        });
        Intent done = sent(DONE);
        Bundle b = done.getBundleExtra(TASKER + "VARIABLES");
        b.putInt("result", done.getIntExtra(TASKER + "RESULT_CODE", 0));
        return b;
    }

    @Test
    public void queryReturnsVariablesOfMatchingNotifications() {
        String alice = post("com.example.chat", 1, null, "Alice", "see you at noon", 0,
                new Notification.Action.Builder(null, "Reply", pending("r")).build());
        post("com.example.chat", 2, null, "Bob", "see you", 0);
        post("com.example.chat", 3, null, "Alice", "bye", 0);
        post("com.example.mail", 4, null, "Alina", "noon meeting", 0);

        // Worked case: package com.example.chat, title "ali*" and text "noon" leave only the first
        // Alice of the four posts, so each list has one entry and the result is -1,
        // Activity.RESULT_OK.
        Bundle b = query("com.example.chat", "ali*", false, "noon", false);
        assertEquals(-1, b.getInt("result"));
        assertEquals(Arrays.asList(alice), b.getStringArrayList("%nlqkey"));
        assertEquals(Arrays.asList("Chat"), b.getStringArrayList("%nlqapp"));
        assertEquals(Arrays.asList("see you at noon"), b.getStringArrayList("%nlqtext"));
        assertEquals(Arrays.asList("Reply"), b.getStringArrayList("%nlqbutton1"));
        assertEquals(Arrays.asList("com.example.chat"), b.getStringArrayList("%nlqpackage"));

        // one entry per notification in every list, so index i of each list is notification i
        post("com.example.mail", 5, null, "Offer", "noon", 0, new Notification.Action.Builder(null, "Open", pending("o")).build(),
                new Notification.Action.Builder(null, "Delete", pending("d")).build());
        // With empty app and title filters only the text counts: Alice, Alina and Offer mention
        // noon, while "see you" and "bye" do not, and a notification with fewer buttons gets "" in
        // %nlqbutton2.
        b = query("", "", false, "noon", false);
        assertEquals(Arrays.asList("Alice", "Alina", "Offer"), b.getStringArrayList("%nlqtitle"));
        assertEquals(Arrays.asList("", "", "Delete"), b.getStringArrayList("%nlqbutton2"));
        // %nlqpeople also has one entry per notification, though no person was added to any.
        assertEquals(3, b.getStringArrayList("%nlqpeople").size());

        // Snoozing moves Alice out of the active list, and with the snoozed switch on the query
        // reads snoozed notifications, returning just her key.
        listener.snoozeNotification(alice, 60000);
        assertEquals(Arrays.asList(alice), query("", "", false, "", true).getStringArrayList("%nlqkey"));

        // "[" does not compile as a regex, so the query answers with result code 2 and an %errmsg.
        b = query("", "[", true, "", false);
        assertEquals(2, b.getInt("result"));
        assertNotNull(b.getString("%errmsg"));
    }

    @Test
    public void snoozeForGivenTime() {
        String key = post("com.example.chat", 1, null, "Alice", "hi", 0);
        post("com.example.chat", 2, null, "Bob", "hi", 0);

        // 900000 reaches snoozeNotification unchanged as the duration, and only the keyed
        // notification leaves the active list.
        fire(FireSnoozeActivity.class, a -> { text(a, R.id.editTextNotificationKey, key); text(a, R.id.editTextTime, "900000"); });
        assertEquals(Arrays.asList("Bob"), listener.activeTitles());
        assertEquals(Long.valueOf(900000), listener.snoozed.values().iterator().next());
    }
}
