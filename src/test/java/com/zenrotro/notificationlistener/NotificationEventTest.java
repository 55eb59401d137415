/*
 * Drives the listener end to end under Robolectric, with the test acting as the plug-in host. The
 * posted-event test builds a condition in EditConditionActivity, picking the app through
 * SelectAppsActivity, and feeds notifications to a created NotificationService. It then reads each
 * REQUEST_QUERY broadcast the service sends and replays it as an ordered QUERY_CONDITION to get
 * the result code and the returned variables. The other two tests check the service's foreground
 * notification against the foreground preference. They also check, under a shadow that refuses
 * listener calls, the access warning notification and the two ways it leads to the listener
 * settings screen.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.service.NotificationBinder;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.service.filter.KeyValueFilter;
import com.zenrotro.notificationlistener.ui.BridgeActivity;
import com.zenrotro.notificationlistener.ui.EditConditionActivity;
import com.zenrotro.notificationlistener.ui.MainActivity;
import com.zenrotro.notificationlistener.ui.SelectAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowService;

/**
 * The listener's jobs as the host runs them: the posted/removed event from the editor through the
 * service to QueryReceiver (J3), the access warning and its Settings action (J14), and the
 * foreground notification (J15).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationEventTest {

    /**
     * Extra keys of the plug-in protocol: the saved condition bundle travels under BUNDLE, and the
     * event data the service attaches to its request travels under PASS_THROUGH.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    /**
     * Package of the fake app that the saved condition selects; notifications from any other
     * package must not satisfy it.
     */
    private static final String CHAT = "com.example.chat";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper, so broadcasts and posted callbacks are delivered
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a notification the way the system hands it to a listener, with a null tag, uid 10123
     * and post time 1000. Its key is derived from user, package, id, tag and uid, and %nlkey must
     * echo that key later.
     */
    private static StatusBarNotification sbn(String pkg, int id, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, id, null, 10123, 0, n, Process.myUserHandle(), null, 1000L);
    }

    /** The REQUEST_QUERY the service sent last. */
    private Intent lastRequestQuery() {
        // Walks every broadcast recorded so far and overwrites the result on each match, so
        // requests from earlier events are skipped; it stays null if the service sent none.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(i.getAction())) last = i;
        }
        return last;
    }

    /** Tasker's part: QUERY_CONDITION with the saved bundle and the pass-through data, ordered. */
    private Object[] query(Bundle saved, Intent requestQuery) {
        // The explicit package keeps the query inside this app. The pass-through bundle is copied
        // from the service's request, so the query carries the data of the event that triggered
        // it.
        Intent q = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setPackage(app.getPackageName())
                .putExtra(BUNDLE, saved)
                .putExtra(PASS_THROUGH, requestQuery.getBundleExtra(PASS_THROUGH))
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
        // An array is used because the anonymous receiver can only write to effectively final
        // locals; slot 0 stays null if the final receiver never runs.
        Object[] result = new Object[2];
        // Sent ordered so the final receiver sees the code and extras QueryReceiver set; nothing
        // is delivered until idle() below runs the looper.
        app.sendOrderedBroadcast(q, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
                result[1] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, 0, null, null);
        idle();
        return result;
    }

    @Test
    public void postedNotificationFiresTheSavedEvent() throws Exception {
        // Installs a fake app with a label, so the picker can list it and %nlapp can resolve to
        // the label instead of the package.
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, new ColorDrawable());
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());

        // Tasker opens the event editor; the app button picks the app in SelectAppsActivity.
        ActivityController<EditConditionActivity> controller = Robolectric.buildActivity(EditConditionActivity.class,
                new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT"));
        // The calling package is set on the controller's activity before setup(), so it is already
        // in place when the lifecycle runs.
        shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
        EditConditionActivity editor = controller.setup().get();
        ShadowActivity shadow = shadowOf(editor);
        // The find-app button must start SelectAppsActivity for a result; that same intent is
        // reused below to route the result back.
        editor.findViewById(R.id.imageButtonFindApp).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SelectAppsActivity.class.getName(), pick.getComponent().getClassName());

        SelectAppsActivity picker = Robolectric.buildActivity(SelectAppsActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        // Polls up to 500 rounds of 20 ms, about 10 s, until the adapter has items, idling the
        // main looper each round so work posted back to it runs.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        // Clicks every grid item whose key is the chat package; items from other packages stay
        // unselected.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (CHAT.equals(((NotificationKey) grid.getAdapter().getItem(i)).getKey())) {
                grid.performItemClick(null, i, i);
            }
        }
        shadowOf(picker).clickMenuItem(R.id.accept);
        assertTrue(picker.isFinishing());
        // Hands the picker's result to the editor under the original request, which must fill the
        // apps field with exactly the chosen package.
        shadow.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(CHAT, ((EditText) editor.findViewById(R.id.editTextApps)).getText().toString());

        // event "posted" (position 0), title with a wildcard, text as a regex
        ((EditText) editor.findViewById(R.id.editTextTitleFilter)).setText("anna*");
        ((EditText) editor.findViewById(R.id.editTextTextFilter)).setText("\\d+ new");
        ((Switch) editor.findViewById(R.id.switchTextTextRegex)).setChecked(true);
        // Saving must return RESULT_OK with the condition bundle that every later query in this
        // test is checked against.
        shadow.clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bundle saved = shadow.getResultIntent().getBundleExtra(BUNDLE);

        // The listener as the system starts it.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // Called by hand because no system binds the listener here; posting only starts after the
        // service is connected.
        service.onListenerConnected();
        StatusBarNotification posted = sbn(CHAT, 1, "Anna Smith", "3 new messages");
        service.onNotificationPosted(posted);
        // The service answers a post with a REQUEST_QUERY that names the editor activity, which
        // tells the host which condition to query.
        Intent request = lastRequestQuery();
        assertEquals(EditConditionActivity.class.getName(),
                request.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));

        // 16 is the condition protocol's satisfied result. Here the lowercase wildcard title
        // matches a capitalised title, and the regex only has to match part of the text.
        Object[] result = query(saved, request);
        assertEquals(16, result[0]);
        // Variables come back in the result extras: %nlkey equals the notification's own key, and
        // %nlapp is the installed label rather than the package.
        Bundle vars = (Bundle) result[1];
        assertEquals("Anna Smith", vars.getString("%nltitle"));
        assertEquals("3 new messages", vars.getString("%nltext"));
        assertEquals("Chat", vars.getString("%nlapp"));
        assertEquals("posted", vars.getString("%nlevent"));
        assertEquals(posted.getKey(), vars.getString("%nlkey"));
        assertEquals(CHAT, vars.getString("%nlpackage"));

        // 17: removed (the event is "posted"), another title, another app
        service.onNotificationRemoved(posted, null, NotificationListenerService.REASON_APP_CANCEL);
        // The removal reason constant reaches the pass-through data as readable text. The removal
        // still leaves the query unsatisfied (17), because the saved event is posted.
        assertEquals("app cancel", lastRequestQuery().getBundleExtra(PASS_THROUGH).getString("notification_rem_reason"));
        assertEquals(17, query(saved, lastRequestQuery())[0]);
        // Same app and text, but the title misses the wildcard, so the query is unsatisfied.
        service.onNotificationPosted(sbn(CHAT, 2, "Bob", "3 new messages"));
        assertEquals(17, query(saved, lastRequestQuery())[0]);
        // Matching title and text from a package that was not picked, so the query is unsatisfied
        // as well.
        service.onNotificationPosted(sbn("com.example.mail", 3, "Anna Smith", "3 new messages"));
        assertEquals(17, query(saved, lastRequestQuery())[0]);
    }

    @Test
    public void foregroundNotificationFollowsThePreference() {
        // Creating the service alone must put it in the foreground under id 5, with the running
        // text and a content intent that opens MainActivity.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        ShadowService shadow = shadowOf(service);
        assertEquals(5, shadow.getLastForegroundNotificationId());
        Notification foreground = shadow.getLastForegroundNotification();
        assertEquals(app.getString(R.string.running_notif), foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

        // No idle follows the commit, so the service must react to the preference change at once:
        // it leaves the foreground and removes its notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("foreground", false).commit();
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }

    /** The host's part when access is missing: the system refuses a listener it does not know. */
    @Implements(NotificationListenerService.class)
    public static class ShadowRefusedListener extends ShadowNotificationListenerService {
        @Implementation
        @Override
        protected StatusBarNotification[] getActiveNotifications(String[] keys, int trim) {
            throw new SecurityException("Disallowed call from unknown notification listener");
        }
    }

    @Test
    @Config(shadows = ShadowRefusedListener.class)
    public void missingAccessWarningLeadsToListenerSettings() {
        // the system's settings screen
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.NotificationAccess");
        // Registers a resolvable settings activity for the listener settings action, so starting
        // that intent succeeds and is recorded.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // The bind action returns the service's NotificationBinder. The filter key has the same
        // shape as the key of sbn(CHAT, 1, ...).
        NotificationBinder binder = (NotificationBinder) service.onBind(new Intent("com.zenrotro.actions.BIND_ACTION"));
        // The refused lookup during the gesture must end in warning notification 3 instead of an
        // exception.
        binder.performGesture(new KeyValueFilter("0|" + CHAT + "|1|null|10123"), false);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification warning = shadowOf(nm).getNotification(3);
        assertEquals(app.getString(R.string.settings), warning.actions[0].title.toString());
        // The action's PendingIntent wraps an intent for BridgeActivity, which must finish at
        // once, start the listener settings and cancel warning 3.
        Intent bridge = shadowOf(warning.actions[0].actionIntent).getSavedIntent();
        BridgeActivity activity = Robolectric.buildActivity(BridgeActivity.class, bridge).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(nm).getNotification(3));

        // the same through the broadcast to NotificationReceiver
        service.performNotificationAction(new KeyValueFilter("x"));
        assertNotNull(shadowOf(nm).getNotification(3));
        // The nested ACTIVITY intent and the ID tell NotificationReceiver what to start and which
        // notification to cancel; idle() then delivers the broadcast.
        app.sendBroadcast(new Intent("com.zenrotro.notificationlistener.action.NOTIFICATION")
                .setPackage(app.getPackageName())
                .putExtra("com.zenrotro.notificationlistener.extra.ACTIVITY",
                        new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                .putExtra("com.zenrotro.notificationlistener.extra.ID", 3));
        idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(nm).getNotification(3));
    }
}
