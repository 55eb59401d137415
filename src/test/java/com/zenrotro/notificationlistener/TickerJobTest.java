/*
 * Robolectric tests that drive the ticker action end to end. EditShowTicker is opened and saved as
 * a plug-in host would do it. The saved bundle is broadcast to FireReceiver, which starts
 * NotificationProxy. The proxy reaches the NotificationService bound in setUp, and the overlay
 * line that service adds is then found through the window manager. setUp must run before any edit
 * or fire, because it wires bindService to the listener's binder, and tearDown destroys that
 * listener after each test.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.notificationlistener.receivers.FireReceiver;
import com.zenrotro.notificationlistener.service.NotificationBinder;
import com.zenrotro.notificationlistener.service.NotificationProxy;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.EditShowTicker;
import com.zenrotro.notificationlistener.ui.SelectImageActivity;

import app.common.storage.UriHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * J9: a ticker action saved in EditShowTicker and fired as Tasker fires it shows TickerView's
 * overlay line.
 */
@RunWith(RobolectricTestRunner.class)
public class TickerJobTest {

    /**
     * Key under which the settings bundle travels, both in the editor's saved result and in the
     * fire broadcast.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt for each test; its window manager is where overlayNow looks for the ticker line, and
     * its binder is what bindService hands out.
     */
    private ServiceController<NotificationService> listener;

    @Before
    public void setUp() {
        // The host's part: overlay and usage access given, the listener bound once access is given.
        ShadowSettings.setCanDrawOverlays(true);
        // Usage-stats access is allowed for the app's own uid and package, so the code under test
        // finds the permission already given.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        listener = Robolectric.buildService(NotificationService.class).create();
        // Called directly so the service acts as connected before a test adds notifications or
        // fires an action.
        listener.get().onListenerConnected();
        // Any bindService to the NotificationService component gets the binder returned by onBind
        // for the BIND_ACTION intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class),
                listener.get().onBind(new Intent("com.zenrotro.actions.BIND_ACTION")));
        // Because of this setting, onServiceConnected arrives inside bindService, so the proxy
        // holds the binder without extra looper turns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    @After
    public void tearDown() {
        listener.destroy();
    }

    /**
     * The calling package is set before setup, so the activity already sees a calling package
     * during its creation.
     */
    private static EditShowTicker edit() {
        ActivityController<EditShowTicker> controller = Robolectric.buildActivity(EditShowTicker.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"));
        shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
        return controller.setup().get();
    }

    private static Bundle save(EditShowTicker activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Saving must end with RESULT_OK, or the assertion fails before the bundle is read.
        shadow.clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getBundleExtra(BUNDLE);
    }

    /** Tasker's part: FIRE_SETTING to FireReceiver; then the proxy it starts runs; returns the overlay line. */
    private View fire(Bundle saved) throws InterruptedException {
        // Naming the class sends the broadcast only to FireReceiver; idling the main looper on the
        // next line delivers it.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, FireReceiver.class).putExtra(BUNDLE, saved));
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the next started service intent, and the assertion checks that the receiver
        // started the proxy.
        Intent proxyIntent = shadowOf(app).getNextStartedService();
        assertEquals(NotificationProxy.class.getName(), proxyIntent.getComponent().getClassName());
        // The command is started with flags 0 and start id 1.
        Robolectric.buildService(NotificationProxy.class, proxyIntent).create().startCommand(0, 1);

        // Polls up to 1000 times at 10 ms, about 10 s of wall time, idling the main looper each
        // round; sleeping lets other threads post work. It returns as soon as a line exists.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View line = overlayNow();
            if (line != null)
                return line;
            Thread.sleep(10);
        }
        throw new AssertionError("no overlay");
    }

    /** TickerView's line as the window manager lists it now, or null. */
    private View overlayNow() {
        // The window service is read from the listener service, which is the context that adds the
        // overlay.
        ShadowWindowManagerImpl windowManager = Shadow.extract(listener.get().getSystemService(Context.WINDOW_SERVICE));
        View line = null;
        // When more than one overlay window is listed, the last one wins.
        for (View view : windowManager.getViews()) {
            // The activities' windows are listed too; TickerView's line is the overlay window.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                line = view;
        }
        // Null when no overlay window is listed.
        return line;
    }

    @Test
    public void notificationKeyShowsItsTickerTextCut() throws Exception {
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_foreground_service)
                .setTicker("Hello ticker world").build();
        // Posts the notification under id 7 as an active notification of the listener and returns
        // its key, which the editor then takes.
        String key = ((ShadowNotificationListenerService) Shadow.extract(listener.get()))
                .addActiveNotification(app.getPackageName(), 7, n);

        EditShowTicker activity = edit();
        ((EditText) activity.findViewById(R.id.editTextNotificationKey)).setText(key);
        ((EditText) activity.findViewById(R.id.editTextMaxLen)).setText("5");

        View line = fire(save(activity));
        // With max length 5, "Hello ticker world" is cut to its first five characters, "Hello".
        assertEquals("Hello", ((TextView) line.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void freeTextShowsWithPickedIcon() throws Exception {
        // Position 1 makes the key field's text the shown text itself, as the later assertion on
        // "Meeting" shows.
        EditShowTicker activity = edit();
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(1);
        ((EditText) activity.findViewById(R.id.editTextNotificationKey)).setText("Meeting at noon");
        ((EditText) activity.findViewById(R.id.editTextMaxLen)).setText("7");
        // The small-icon button starts SelectImageActivity for a result.
        activity.findViewById(R.id.imageButtonSmallIcon).performClick();

        // The user picks the first icon in SelectImageActivity; its result goes back to the editor.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the very intent the editor started, so its result matches the
        // editor's request.
        ActivityController<SelectImageActivity> picker = Robolectric.buildActivity(SelectImageActivity.class, pick.intent).setup();
        GridView grid = picker.get().findViewById(R.id.gridview);
        // Populating the items makes the grid create its children, so that item 0 can be clicked.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(0);
        ShadowActivity pickerShadow = shadowOf(picker.get());
        // Feeds the picker's result code and intent back to the editor under the original request.
        shadowOf(activity).receiveResult(pick.intent, pickerShadow.getResultCode(), pickerShadow.getResultIntent());
        // The resource id is read from "image_result"; 0 is the fallback if the extra is absent.
        int iconId = pickerShadow.getResultIntent().getIntExtra("image_result", 0);
        String icon = ((EditText) activity.findViewById(R.id.editTextImage)).getText().toString();
        // The field holds an android.resource URI ending in the drawable's entry name.
        assertEquals("android.resource://" + app.getPackageName() + "/drawable/"
                + app.getResources().getResourceEntryName(iconId), icon);

        View line = fire(save(activity));
        // "Meeting at noon" cut to 7 characters is "Meeting".
        assertEquals("Meeting", ((TextView) line.findViewById(R.id.textView)).getText().toString());
        ImageView iconView = line.findViewById(R.id.imageView);
        // Confirms the line's drawable was loaded from the same resource the picker returned.
        assertEquals(iconId, shadowOf(iconView.getDrawable()).getCreatedFromResId());
    }

    /** The overlay line once the worker and the main looper have caught up, or null. */
    private View overlay() throws InterruptedException {
        // Waits a fixed 30 rounds of 10 ms with no early exit, so callers can also check that no
        // line is shown.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return overlayNow();
    }

    private String shown() throws InterruptedException {
        View line = overlay();
        return line == null ? null : ((TextView) line.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void doubleTapDismissesAndTheNextLineKeepsItsTime() throws Exception {
        // Takes the binder directly, with no receiver or proxy in between.
        NotificationBinder binder = (NotificationBinder) listener.get().onBind(new Intent("com.zenrotro.actions.BIND_ACTION"));
        binder.showTickerText("First", null, null);
        assertEquals("First", shown());

        // the user double taps the line; it slides out, then two more lines come
        View text = overlay().findViewById(R.id.textView);
        // Two taps 100 ms apart form the double tap; each press lifts 50 ms after it goes down.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            text.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // Advances 500 ms of looper time so the slide-out can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(null, shown());
        // Two lines queued at once: Second is shown first and Third waits.
        binder.showTickerText("Second", null, null);
        binder.showTickerText("Third", null, null);
        assertEquals("Second", shown());
        // the first line's step comes due while the second is shown: the second keeps its 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Second has been up 2100 ms of looper time, still under its 3 s.
        assertEquals("Second", shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 3100 ms Second's 3 s have run out, so Third replaces it.
        assertEquals("Third", shown());
    }

    @Test
    public void iconFileFlowAsksPermissionKeepsGrantAndFillsField() {
        EditShowTicker activity = edit();
        ShadowActivity shadow = shadowOf(activity);
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(1);
        ((EditText) activity.findViewById(R.id.editTextNotificationKey)).setText("Meeting at noon");
        // The large-icon file button starts the permission request first.
        activity.findViewById(R.id.imageButtonLargeIconFile).performClick();

        // The app asks for the storage permission; the host grants it.
        ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
        assertNotNull(ask);
        // The permission is granted at the app level, and the result callback is then delivered by
        // hand.
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Then the primary storage grant: the user gives the tree, and the app keeps it.
        ShadowActivity.IntentForResult grant = shadow.getNextStartedActivityForResult();
        // After the permission, the app asks for a document tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        // The persistable flag lets the app keep the grant beyond this result.
        shadow.receiveResult(grant.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The kept grant is looked up under "defroot".
        assertTrue(new UriHelper(activity).getGrant("defroot").isGranted(activity));

        // No SD card here, so the picker comes next; the user picks an image file.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // Without an SD card the next request is the single-document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        String file = "content://com.android.externalstorage.documents/document/primary%3APictures%2Fbell.png";
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(file)));
        assertEquals(file, ((EditText) activity.findViewById(R.id.editTextImage)).getText().toString());
        // The picked URI is also what the saved bundle carries under the ICON extra.
        assertEquals(file, save(activity).getString("com.zenrotro.notificationlistener.extra.ICON"));
    }
}
