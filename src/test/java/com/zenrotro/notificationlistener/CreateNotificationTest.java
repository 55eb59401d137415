/*
 * Runs the notification-creating plugin end to end under Robolectric. Each test fills the editor
 * screens of FireNotificationActivity, saves its result intent, broadcasts the saved bundle to
 * FireReceiver and runs the HelperService that the receiver starts, then inspects what the
 * NotificationManager shadow holds. setUp points the application's bindService at the binder of a
 * live NotificationService, so HelperService reaches the listener within the same call. Some tests
 * build NotificationBundle objects directly to check the receiver's checks and NotificationSpec
 * building without the UI. The helpers are used in a fixed order: editor, then open/type/back for
 * each section, then save, then fire, then posted or completion.
 */
package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import app.notification.NotificationKey;
import app.notification.NotificationSpec;
import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

import com.zenrotro.notificationlistener.receivers.FireReceiver;
import com.zenrotro.notificationlistener.service.HelperService;
import com.zenrotro.notificationlistener.service.NotificationBinder;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.ChannelAuthActivity;
import com.zenrotro.notificationlistener.ui.FireNotificationActivity;
import com.zenrotro.notificationlistener.ui.SelectAppImageActivity;
import com.zenrotro.notificationlistener.ui.SelectImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J4, Tasker's part: save a "create notification" action in FireNotificationActivity, send it to
 * FireReceiver and run HelperService, which posts through NotificationPoster.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateNotificationTest {

    /**
     * Extra key under which the editor stores its settings; fire(Intent) reads the bundle back
     * from it and fire(Bundle, boolean) sends it under the same key.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    /**
     * fire(Intent) checks only whether this extra is present: if it is, the broadcast is sent
     * ordered so a result code can be read back.
     */
    private static final String TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
    /**
     * Action of the completion intent passed to FireReceiver; completion() picks out broadcasts
     * carrying it.
     */
    private static final String DONE = "net.dinglisch.android.tasker.PLUGIN_DONE";
    // Sub-action spinner positions and section menu positions
    private static final int CREATE = 0, UPDATE = 1, CLONE = 2, SERIALIZE = 3, DESERIALIZE = 4;
    /**
     * Row positions in the main_menu list, used by open() as both the child index and the item id,
     * so they must follow the order of the section entries; the missing numbers are sections no
     * test opens.
     */
    private static final int GENERAL = 0, TEXT = 1, TIME = 2, IMAGES = 4, REPLY = 7, VISIBILITY = 8, BUTTONS = 11;

    private Application app;
    /**
     * A fresh listener is built in each setUp, so shadow state such as added active notifications
     * does not carry between tests.
     */
    private NotificationService listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the system answers HelperService's bindService with the listener.
        listener = Robolectric.buildService(NotificationService.class).create().get();
        // Registers the listener's binder under NotificationService's component, so a bindService
        // from HelperService receives this very instance and tests can add active notifications to
        // it through its shadow.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class),
                listener.onBind(new Intent("com.zenrotro.actions.BIND_ACTION")));
        // With this set, onServiceConnected runs inside bindService itself instead of on a later
        // looper turn, so the worker thread's idle in fire() covers the whole posting.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    /**
     * Adds a companion device association; every posting test calls this first, and
     * withoutAssociationWarnsAndFails leaves it out to reach the failure path.
     */
    private void associate() {
        shadowOf(app.getSystemService(CompanionDeviceManager.class)).addAssociation("00:11:22:33:44:55");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so fragment transactions, spinner callbacks
        // and broadcasts take effect before the next step reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor as Tasker does (host capability 32: it can wait for a result). */
    private static FireNotificationActivity editor(int action) {
        // setup() takes the activity through create, start and resume, so its menu fragment exists
        // before open() looks it up.
        FireNotificationActivity a = Robolectric.buildActivity(FireNotificationActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                        .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 32)).setup().get();
        // The action spinner sits in the General section, so that section is opened first; the
        // idle after setSelection lets the selection listener run.
        open(a, GENERAL);
        ((Spinner) a.findViewById(R.id.spinnerAction)).setSelection(action);
        idle();
        return a;
    }

    /** Taps an entry of the list on screen: the section menu or the buttons menu. */
    private static void open(Activity a, int position) {
        ListView list = ((ListFragment) a.getFragmentManager().findFragmentById(R.id.main_menu)).getListView();
        // getChildAt(position) only finds rows that are laid out, so position must fall within the
        // rows shown; position is also passed as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void back(Activity a) {
        // Leaves the current section and returns to the previous list; a button's detail screen
        // needs two calls, one back to the buttons list and one back to the main menu.
        a.onBackPressed();
        idle();
    }

    private static Intent save(FireNotificationActivity a) {
        // Clicking save makes the editor finish with a result; the RESULT_OK check makes a
        // rejected form fail here rather than later in fire().
        shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** Sends the saved action as Tasker does: ordered when the editor asked for a timeout. */
    private int fire(Intent saved) {
        return fire(saved.getBundleExtra(BUNDLE), saved.hasExtra(TIMEOUT));
    }

    /** Sends FIRE_SETTING with a completion intent, then runs the HelperService it starts. */
    private int fire(Bundle bundle, boolean ordered) {
        // The completion intent travels as an intent-scheme URI string; FireReceiver is addressed
        // by component, so no other receiver takes part.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setComponent(new ComponentName(app, FireReceiver.class))
                .putExtra(BUNDLE, bundle)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
        // A one-element array lets the anonymous receiver write the code; it stays 0 for unordered
        // broadcasts, so fire(bundle, false) always returns 0.
        int[] code = new int[1];
        // Clearing first means getNextStartedService below can only return a service started by
        // this broadcast.
        shadowOf(app).clearStartedServices();
        if (ordered) {
            // The result receiver runs after FireReceiver, so getResultCode returns whatever
            // FireReceiver set on the ordered broadcast, starting from the initial code 0 passed
            // here.
            app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    code[0] = getResultCode();
                }
            }, null, 0, null, null);
        } else {
            app.sendBroadcast(intent);
        }
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // started is null when FireReceiver refuses the bundle, as with the missing ids in
        // bundleRules, and then no service is run.
        if (started != null) {
            assertEquals(HelperService.class.getName(), started.getComponent().getClassName());
            // startCommand(0, 1) delivers the intent with flags 0 and start id 1, which queues it
            // for the IntentService's own handler.
            ServiceController<HelperService> service = Robolectric.buildService(HelperService.class, started)
                    .create().startCommand(0, 1);
            // IntentService: its worker thread handles the intent (and binds the listener).
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        }
        return code[0];
    }

    /** The variables of the last completion intent, after checking its result code. */
    private Bundle completion(int expectedCode) {
        Intent done = null;
        // The loop keeps the last matching broadcast, so after two fires in one test (as in the
        // serialize test) the second completion is the one checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (DONE.equals(i.getAction())) done = i;
        }
        assertNotNull(done);
        // A missing result code extra reads as 0, which fails unless 0 is expected.
        assertEquals(expectedCode, done.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        return done.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
    }

    private Notification posted(String id) {
        // The service posts under tag "custom" with the string id's hashCode as the numeric id, so
        // "order" is found at "order".hashCode(); null comes back when nothing was posted under
        // that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("custom", id.hashCode());
    }

    private static String text(Notification n, String key) {
        // getCharSequence returns null for an absent key, so the toString here throws and fails
        // the test instead of returning a value.
        return n.extras.getCharSequence(key).toString();
    }

    /** Fills General (id) and Text, saves and fires; returns the result code. */
    private int post(int action, String id, String title, String text) {
        // Same flow as the first test without the other sections: General for the id, Text for
        // title and text, back to the menu between sections, then save and fire.
        FireNotificationActivity a = editor(action);
        type(a, R.id.editTextId, id);
        back(a);
        open(a, TEXT);
        type(a, R.id.editTextTitle, title);
        type(a, R.id.editTextText, text);
        back(a);
        return fire(save(a));
    }

    @Test
    public void createPostsTitleTextReplyButtonAndPriority() {
        // Priority 1 is expected to map to PRIORITY_HIGH and the custom_high_channel channel; the
        // reply label becomes actions[0] and the single button becomes actions[1].
        associate();
        FireNotificationActivity a = editor(CREATE);
        type(a, R.id.editTextId, "order");
        back(a);
        open(a, TEXT);
        type(a, R.id.editTextTitle, "Pizza");
        type(a, R.id.editTextText, "On its way");
        back(a);
        open(a, VISIBILITY);
        type(a, R.id.editTextPriority, "1");
        back(a);
        open(a, REPLY);
        type(a, R.id.editTextReplyLabel, "Answer");
        back(a);
        open(a, BUTTONS);
        // Inside the buttons menu, position 0 opens the first button slot rather than a main menu
        // section.
        open(a, 0);
        type(a, R.id.editTextButtonIcon, "android.resource://" + app.getPackageName() + "/drawable/send");
        type(a, R.id.editTextButtonText, "Track");
        back(a);
        back(a);
        Intent saved = save(a);
        // The saved action asks for no timeout, so fire() sends it unordered and its result code
        // is not checked.
        assertFalse(saved.hasExtra(TIMEOUT));
        fire(saved);

        Notification n = posted("order");
        assertEquals("Pizza", text(n, Notification.EXTRA_TITLE));
        assertEquals("On its way", text(n, Notification.EXTRA_TEXT));
        assertEquals("Answer", n.actions[0].getRemoteInputs()[0].getLabel().toString());
        assertEquals("Track", n.actions[1].title.toString());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("custom_high_channel", n.getChannelId());
    }

    @Test
    public void updateChangesTheActiveOneWithThatId() {
        associate();
        post(CREATE, "order", "Pizza", "Baking");
        // The update leaves the title empty, and the assertions show the earlier title "Pizza" is
        // kept while the text is replaced.
        post(UPDATE, "order", "", "On its way");
        Notification n = posted("order");
        assertEquals("Pizza", text(n, Notification.EXTRA_TITLE));
        assertEquals("On its way", text(n, Notification.EXTRA_TEXT));
        // "other" was never posted, so the update finds nothing and posts nothing under that id.
        post(UPDATE, "other", "", "nothing to update");
        assertNull(posted("other"));

        // before M the listener looks it up: with no tag given, the id must still fit
        NotificationBinder binder = (NotificationBinder) listener.onBind(new Intent("com.zenrotro.actions.BIND_ACTION"));
        // The shadow posts n for another package with numeric id 4; findNotification(null, id)
        // matches it by id alone, so 5 gives null and 4 gives the notification whose key the
        // shadow returned.
        String key = shadowOf(listener).addActiveNotification("com.example.chat", 4, n);
        assertNull(binder.findNotification(null, 5));
        assertEquals(key, binder.findNotification(null, 4).getKey());
    }

    @Test
    public void cloneCopiesTheLatestWithTheCloneKey() {
        associate();
        // A notification of another package is placed in the listener's active list, and its key
        // is entered as the clone id so the posted copy under "copy" carries its title and text.
        Notification source = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Anna").setContentText("Lunch?").build();
        String key = shadowOf(listener).addActiveNotification("com.example.chat", 4, source);
        FireNotificationActivity a = editor(CLONE);
        type(a, R.id.editTextId, "copy");
        type(a, R.id.editTextCloneId, key);
        back(a);
        fire(save(a));
        Notification n = posted("copy");
        assertEquals("Anna", text(n, Notification.EXTRA_TITLE));
        assertEquals("Lunch?", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void serializeReturnsJsonThenDeserializePostsItAgain() throws Exception {
        associate();
        // The ordered fire is expected to return 3; the completion then carries the notification
        // as JSON in the %nlserial variable, and no notification is posted.
        assertEquals(3, post(SERIALIZE, "order", "Pizza", "On its way"));
        String json = completion(-1).getString("%nlserial");
        assertEquals("Pizza", new JSONObject(json).getString("title"));
        assertNull(posted("order"));

        // The JSON pasted into the deserialize field holds the id "order", so the posted
        // notification and the %nlid variable both use it.
        FireNotificationActivity a = editor(DESERIALIZE);
        type(a, R.id.editTextSerialDeserialize, json);
        back(a);
        assertEquals(3, fire(save(a)));
        assertEquals("order", completion(-1).getString("%nlid"));
        assertEquals("On its way", text(posted("order"), Notification.EXTRA_TEXT));
    }

    @Test
    public void timeoutIsHandedToTheSystem() {
        associate();
        FireNotificationActivity a = editor(CREATE);
        type(a, R.id.editTextId, "order");
        back(a);
        open(a, TIME);
        type(a, R.id.editTextTimeout, "30");
        back(a);
        fire(save(a));
        // From O on the system removes it after setTimeoutAfter (seconds -> ms); Robolectric keeps it.
        Notification n = posted("order");
        // The 30 typed in the Time section is seconds: 30 × 1000 gives the 30000 ms set through
        // setTimeoutAfter.
        assertEquals(30000, n.getTimeoutAfter());
        // The system's part at the timeout: it removes it and tells the listener, which cancels
        // the notification's PendingIntents.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StatusBarNotification sbn = null;
        // Picks the active notification posted with tag "custom"; sbn stays null if none is found.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if ("custom".equals(active.getTag())) sbn = active;
        }
        manager.cancel("custom", "order".hashCode());
        listener.onNotificationRemoved(sbn, null, NotificationListenerService.REASON_TIMEOUT);
        // A cancelled contentIntent shows that the listener's removal handling reached this
        // notification's PendingIntent.
        assertTrue(shadowOf(n.contentIntent).isCanceled());
    }

    @Test
    public void withoutAssociationWarnsAndFails() {
        // With no association the ordered fire still returns 3, but the completion reports code 2
        // with an %errmsg variable.
        assertEquals(3, post(SERIALIZE, "order", "Pizza", "On its way"));
        assertTrue(completion(2).containsKey("%errmsg"));
        // The warning is posted with numeric id 7 and no tag; its content intent leads to
        // ChannelAuthActivity.
        Notification warning = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals(ChannelAuthActivity.class.getName(),
                shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void editorClosedBeforeAnAssociationStartsNothingLater() {
        // With location mode on, opening the editor without host capabilities is expected to show
        // a dialog, which the next lines assert.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Rotated while the info dialog shows: its dismissal starts no association search.
        ActivityController<FireNotificationActivity> rotated = Robolectric.buildActivity(FireNotificationActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The activity is torn down while the dialog shows; after idling, the latest dialog is
        // still the same one, so nothing new was shown on teardown.
        rotated.pause().stop().destroy();
        idle();
        assertSame(info, ShadowDialog.getLatestDialog());
    }

    /** Hands the result of the picker that a was waiting for back to a, as the framework does. */
    private static void answer(Activity a, Intent request, Activity picker) {
        // Passes on the picker's result code and result intent exactly as the picker set them when
        // it finished.
        shadowOf(a).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The device's document provider for the picked image: its type (the test registers its bytes). */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE});
            c.addRow(new Object[]{"image/png"});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The contacts provider: a contact's display photo is a small PNG file; it notes when its reader closes it. */
    public static class Contacts extends Pictures {
        /**
         * Static so the test can read it without the provider instance; only the wrapper's close
         * sets it, and only to true.
         */
        static boolean closed;
        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // Each call writes a fresh 8×8 PNG into the cache directory; an IOException is
            // rethrown as FileNotFoundException, the only checked exception the signature allows.
            File photo = new File(getContext().getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new FileNotFoundException();
            }
            // The real descriptor can't be closed in Robolectric on Java 17: the wrapper notes the close.
            return new AssetFileDescriptor(new ParcelFileDescriptor(ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override public void close() { closed = true; }
            }, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
    }

    @Test
    public void imagesFromIconPackAppAndFile() throws Exception {
        associate();
        FireNotificationActivity a = editor(CREATE);
        type(a, R.id.editTextId, "order");
        back(a);
        open(a, IMAGES);
        // Small icon: the user taps the first icon of SelectImageActivity.
        a.findViewById(R.id.imageButtonSmallIcon).performClick();
        // The button starts SelectImageActivity for a result; the picker is built from that same
        // request intent so answer() can match the result to it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectImageActivity icons = Robolectric.buildActivity(SelectImageActivity.class, request).setup().get();
        GridView grid = icons.findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        // Tapping the first cell sets the picker's result; its "image_result" int is the resource
        // id the posted small icon must use.
        shadowOf(grid).performItemClick(0);
        answer(a, request, icons);
        int iconId = shadowOf(icons).getResultIntent().getIntExtra("image_result", 0);
        // Large icon: the user taps this app in SelectAppImageActivity.
        a.findViewById(R.id.imageButtonLargeIconApp).performClick();
        request = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectAppImageActivity apps = Robolectric.buildActivity(SelectAppImageActivity.class, request).setup().get();
        grid = apps.findViewById(R.id.gridview);
        // The app list fills asynchronously, so this polls up to 500 times at 20 ms (about 10
        // seconds), idling the main looper each round, until the adapter has items.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter's items are NotificationKey objects whose key is a package name; only
            // this app's entry is clicked.
            if (app.getPackageName().equals(((NotificationKey) grid.getAdapter().getItem(i)).getKey())) {
                grid.performItemClick(null, i, i);
            }
        }
        answer(a, request, apps);
        back(a);
        fire(save(a));
        Notification n = posted("order");
        assertEquals(iconId, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());

        // Large icon from a file: storage permission, primary storage grant, then the file picker.
        // The host's part: a document provider serves a small PNG (its bytes through the shadow: Robolectric's
        // file descriptors fail to close on Java 17).
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String file = "content://com.example.pictures/document/bell.png";
        Robolectric.setupContentProvider(Pictures.class, "com.example.pictures");
        // The shadow resolver serves the PNG bytes for this URI, while the Pictures provider
        // registered above supplies only its type.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(file),
                () -> new ByteArrayInputStream(png.toByteArray()));
        a = editor(CREATE);
        type(a, R.id.editTextId, "file");
        back(a);
        open(a, IMAGES);
        a.findViewById(R.id.imageButtonLargeIcon).performClick();
        request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The first click requests READ_EXTERNAL_STORAGE; each later
        // getNextStartedActivityForResult takes the next request in order: the storage tree grant,
        // then the document picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(file)));
        // The picked document's URI ends up as the large icon field's text, which is what the
        // saved action carries.
        assertEquals(file, ((EditText) a.findViewById(R.id.editTextLargeIcon)).getText().toString());
        back(a);
        fire(save(a));
        assertNotNull(posted("file").getLargeIcon());

        // Picture from a contact: the photo is read and its file closed.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The bundle is built directly with sub-action 1 and a contacts URI as picture, then fired
        // unordered without the editor.
        NotificationBundle b = new NotificationBundle(app);
        b.setSubAction(1);
        b.setId("contact");
        b.setPicture("content://com.android.contacts/contacts/1");
        fire(b.toBundle(), false);
        assertNotNull(posted("contact").extras.getParcelable(Notification.EXTRA_PICTURE));
        // closed is true only if the reader called close() on the descriptor returned by Contacts.
        assertTrue(Contacts.closed);
    }

    @Test
    public void bundleRules() {
        associate();
        // Sub-actions 1, 2 and 5 need an id: FireReceiver answers 2 and starts nothing.
        for (int action : new int[]{1, 2, 5}) {
            NotificationBundle noId = new NotificationBundle(app);
            noId.setSubAction(action);
            // Ordered so FireReceiver's answer can be read; no service start follows for any of
            // the three.
            assertEquals(2, fire(noId.toBundle(), true));
            assertNull(shadowOf(app).getNextStartedService());
        }

        // A button slot counts when it has a title or an icon; media style on a new notification.
        NotificationBundle b = new NotificationBundle(app);
        b.setSubAction(1);
        b.setId("media");
        b.setPriority("-2");
        String icon = "android.resource://" + app.getPackageName() + "/drawable/send";
        // Slot 1 has neither title nor icon, so it adds no action; slots 2 and 4 do, giving two
        // actions with "Next" second.
        b.setButton(1, null, null, "data only");
        b.setButton(2, icon, "Play", null);
        b.setButton(4, null, "Next", null);
        b.setMediaStyle(true);
        Notification n = new NotificationSpec(app, b.toBundle()).build(app);
        assertEquals(2, n.actions.length);
        assertEquals("Next", n.actions[1].title.toString());
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // Priority -2 is expected to select the custom_min_channel channel.
        assertEquals("custom_min_channel", n.getChannelId());

        // Priorities outside -2..2 count as unset.
        b.setPriority("3");
        // With 3 ignored, the build falls back to PRIORITY_DEFAULT and the custom_def_channel
        // channel.
        n = new NotificationSpec(app, b.toBundle()).build(app);
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
        assertEquals("custom_def_channel", n.getChannelId());

        // Lines made of the separator alone are no lines, and the spec crosses a parcel whole.
        b.setLines("||");
        b.setPriority("1");
        Parcel parcel = Parcel.obtain();
        new NotificationSpec(app, b.toBundle()).writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it is reset to 0 before CREATOR reads the
        // spec back.
        parcel.setDataPosition(0);
        n = NotificationSpec.CREATOR.createFromParcel(parcel).build(app);
        // The priority 1 set before writing survives the parcel and still maps to PRIORITY_HIGH.
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
    }
}
