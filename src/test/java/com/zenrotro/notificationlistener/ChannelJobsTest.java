package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.notification.ChannelConfig;
import app.notification.bundle.ModifyChannelVerifier;

import com.zenrotro.notificationlistener.receivers.FireReceiver;
import com.zenrotro.notificationlistener.service.NotificationProxy;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.FireChangeChannels;
import com.zenrotro.notificationlistener.ui.FireQueryChannels;
import com.zenrotro.notificationlistener.ui.dialogs.ChannelPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Tasker's part of the channel jobs: edit, save, fire the saved bundle at FireReceiver and read
 * what comes back. The host gives the companion association, binds the listener, and answers the
 * listener's channel calls for the other app.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

    private static final String APP = "com.example.chat";
    /** An app whose channels the system refuses to hand over. */
    private static final String LOCKED = "com.example.locked";
    /**
     * These are the prefixes for Tasker's extras and for the channel extras the builder writes.
     * ModifyChannelVerifier's extras are set under CH in the sound tests.
     */
    private static final String TASKER = "net.dinglisch.android.tasker.extras.";
    private static final String CH = "com.zenrotro.notificationlistner.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The other app's channels, as the system holds them. */
    private final List<NotificationChannel> channels = new ArrayList<>();
    /**
     * fire()'s polling loop reads these between sleeps while the receiver or the proxied system
     * call writes them, which is why they are volatile.
     */
    private volatile Intent completion;
    /** Set when the app has answered: the completion intent came, or the system took a channel update. */
    private volatile boolean answered;

    @Before
    public void host() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        shadowOf((CompanionDeviceManager) app.getSystemService(Context.COMPANION_DEVICE_SERVICE))
                .addAssociation("00:11:22:33:44:55");
        INotificationManager system = (INotificationManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{INotificationManager.class}, (p, m, a) -> {
                    // Calls are told apart by method name, with a[1] as the package. Only APP gets
                    // the channel list, and LOCKED gets a SecurityException, which the editors'
                    // channel finder must survive.
                    if (m.getName().equals("getNotificationChannelsFromPrivilegedListener") && APP.equals(a[1]))
                        return new ParceledListSlice<>(channels);
                    if (m.getName().equals("getNotificationChannelsFromPrivilegedListener") && LOCKED.equals(a[1]))
                        throw new SecurityException("no access to " + LOCKED);
                    if (m.getName().equals("updateNotificationChannelFromPrivilegedListener") && APP.equals(a[1])) {
                        // The updated channel is swapped in by id, so the list then holds the
                        // object the system received and not the one created in host().
                        channels.replaceAll(c -> c.getId().equals(((NotificationChannel) a[3]).getId()) ? (NotificationChannel) a[3] : c);
                        answered = true;
                    }
                    // Each other call on the notification manager returns null.
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class, system);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completion = intent;
                answered = true;
            }
        }, new IntentFilter("net.dinglisch.android.tasker.COMPLETE"));

        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        // The listener is bound and connected the way the system would do it. Its BIND_ACTION
        // binder is then registered, so the app's own bindService to NotificationService connects
        // straight away.
        listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
        listener.onListenerConnected();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class),
                listener.onBind(new Intent("com.zenrotro.actions.BIND_ACTION")));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", new MediaStore());

        // Only "chat" gets a description, a light, a light color and a vibration pattern, so the
        // single-channel query has something to report. "quiet" has no sound, which the stream
        // check in the query test relies on.
        NotificationChannel chat = new NotificationChannel("chat", "Chats", NotificationManager.IMPORTANCE_HIGH);
        chat.setDescription("Direct messages");
        chat.setLightColor(0xFF00FF00);
        chat.enableLights(true);
        chat.setVibrationPattern(new long[]{0, 100, 50, 100});
        channels.add(chat);
        channels.add(new NotificationChannel("misc", "Other", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel silent = new NotificationChannel("quiet", "Silent", NotificationManager.IMPORTANCE_LOW);
        silent.setSound(null, null);
        channels.add(silent);
    }

    /** The system's media store, as far as a picked ringtone and the ringtone list need it. */
    private static class MediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "audio/ogg"; }
        /**
         * Returns an empty cursor with the requested columns, so ringtone lookups find no rows
         * rather than failing.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private <T extends Activity> T edit(Class<T> editor, Bundle old) {
        // A null old bundle opens an empty editor, and a saved bundle reopens it with those
        // values.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", old);
        ActivityController<T> controller = Robolectric.buildActivity(editor, intent);
        // The calling package is set to Tasker's before setup, so the editor sees Tasker as its
        // host.
        shadowOf(controller.get()).setCallingPackage("net.dinglisch.android.taskerm");
        return controller.setup().get();
    }

    private static void type(Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /** Opens the picker behind a button, picks the item (none: -1) and confirms. */
    private static void choose(Activity editor, int button, int item) {
        editor.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An item of -1 clicks nothing and only confirms, leaving the picker's own default.
        if (item >= 0) shadowOf(dialog).clickOnItem(item);
        // The dialog may already have closed on the item click, so OK is pressed only while it is
        // still showing.
        if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the channel finder for the app whose channels are refused: the editor stays, no picker opens. */
    private static void findRefused(Activity editor) {
        type(editor, R.id.editTextApp, LOCKED);
        editor.findViewById(R.id.imageButtonFindId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Being refused must neither close the editor nor open the channel picker.
        assertFalse(editor.isFinishing());
        assertNull(editor.getFragmentManager().findFragmentByTag(ChannelPickerDialog.TAG));
    }

    /** Saves the editor and returns the bundle Tasker keeps. */
    private static Bundle save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // The save must end with RESULT_OK, otherwise Tasker would keep nothing.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    }

    /**
     * Fires the saved bundle as Tasker does, runs the proxy it starts and waits for the answer;
     * returns the result code.
     */
    private int fire(Bundle saved) throws InterruptedException {
        // Both fields are cleared first, so a reply left over from an earlier fire cannot count.
        completion = null;
        answered = false;
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, FireReceiver.class)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", saved)
                .putExtra(TASKER + "COMPLETION_INTENT",
                        new Intent("net.dinglisch.android.tasker.COMPLETE").toUri(Intent.URI_INTENT_SCHEME));
        int[] code = {0};
        // The ordered broadcast starts with RESULT_OK, and the final receiver records whatever
        // result code FireReceiver leaves.
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Started services are skipped until the NotificationProxy start comes up. That intent
        // then drives the proxy by hand.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(NotificationProxy.class.getName()));
        Robolectric.buildService(NotificationProxy.class, started).create().startCommand(0, 1);
        // The wait is at most 500 rounds of 10 ms, about five seconds. The main looper is idled
        // each round so replies posted there can run.
        for (int i = 0; i < 500 && !answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code[0];
    }

    /** The variables of the completion intent of a query. */
    private Bundle query(Bundle saved) throws InterruptedException {
        // A query fire is expected to finish with result code 3, and its variables come from the
        // completion intent.
        assertEquals(3, fire(saved));
        return completion.getBundleExtra(TASKER + "VARIABLES");
    }

    @Test
    public void queryReturnsAllChannelsOrTheNamedOne() throws Exception {
        FireQueryChannels editor = edit(FireQueryChannels.class, null);
        // The refused app is tried first to show that the editor is still usable for the next app.
        findRefused(editor);
        type(editor, R.id.editTextApp, APP);
        Bundle saved = save(editor);
        Bundle all = query(saved);
        // With no channel id, each variable is a list with one entry per channel, in the system's
        // order.
        assertEquals(List.of("chat", "misc", "quiet"), all.getStringArrayList("%nlchid"));
        assertEquals(List.of("Chats", "Other", "Silent"), all.getStringArrayList("%nlchname"));
        assertEquals(List.of("high", "low", "low"), all.getStringArrayList("%nlchimportance"));
        // "quiet" has no sound, so its stream is expected to read as the unknown-stream label.
        assertEquals(app.getString(R.string.stream_unknown), all.getStringArrayList("%nlchstream").get(2));

        editor = edit(FireQueryChannels.class, saved);
        type(editor, R.id.editTextTextId, "chat");
        Bundle one = query(save(editor));
        assertEquals("Chats", one.getString("%nlchname"));
        assertEquals("Direct messages", one.getString("%nlchdesc"));
        // The light color is given as the decimal form of the signed int, so 0xFF00FF00 reads as
        // "-16711936".
        assertEquals(Integer.toString(0xFF00FF00), one.getString("%nlchcolor"));
        // The vibration pattern is expected as its steps joined by commas.
        assertEquals("0,100,50,100", one.getString("%nlchvibration"));
        assertEquals("true", one.getString("%nlchshowlight"));
    }

    @Test
    public void modifyChangesTheNamedChannelAndKeepsWhatIsLeftEmpty() throws Exception {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        FireChangeChannels editor = edit(FireChangeChannels.class, null);
        findRefused(editor);
        type(editor, R.id.editTextApp, APP);
        // Picks the first channel of APP from the list the proxy returns, which is "chat".
        choose(editor, R.id.imageButtonFindId, 0);
        type(editor, R.id.editTextName, "Team chat");
        type(editor, R.id.editTextDesc, "Messages from the team");
        choose(editor, R.id.imageButtonFindImportance, 2);
        choose(editor, R.id.imageButtonFindVisibility, 2);
        choose(editor, R.id.imageButtonFindEnableLight, 0);
        // No light color is picked, and the check below expects opaque white, 0xFFFFFFFF.
        choose(editor, R.id.imageButtonFindLight, -1);
        choose(editor, R.id.imageButtonFindVibrate, 0);
        editor.findViewById(R.id.imageButtonFindVibratePattern).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The vibration dialog has on and off bars. The assertion below expects progress 299 and
        // 149 to become the pattern {0, 300, 150}.
        AlertDialog vibration = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) vibration.findViewById(R.id.seekBarOn)).setProgress(299);
        ((SeekBar) vibration.findViewById(R.id.seekBarOff)).setProgress(149);
        vibration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        choose(editor, R.id.imageButtonFindShowBadge, 1);
        choose(editor, R.id.imageButtonFindBypassDnd, 0);
        editor.findViewById(R.id.imageButtonFindSound).performClick();
        // The sound button starts an activity for a ringtone pick, and its result is fed back here
        // with the content Uri as the pick.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        ((Spinner) editor.findViewById(R.id.spinnerStream)).setSelection(2);
        fire(save(editor));

        NotificationChannel chat = channels.get(0);
        assertEquals("Team chat", chat.getName());
        assertEquals("Messages from the team", chat.getDescription());
        // Picker item 2 for importance and item 2 for visibility are expected to give low
        // importance and secret lockscreen visibility.
        assertEquals(NotificationManager.IMPORTANCE_LOW, chat.getImportance());
        assertEquals(Notification.VISIBILITY_SECRET, chat.getLockscreenVisibility());
        assertTrue(chat.shouldShowLights());
        assertEquals(0xFFFFFFFF, chat.getLightColor());
        assertTrue(chat.shouldVibrate());
        assertArrayEquals(new long[]{0, 300, 150}, chat.getVibrationPattern());
        assertEquals(ringtone, chat.getSound());
        // Spinner position 2 is expected to set the alarm stream on the channel's audio
        // attributes.
        assertEquals(AudioManager.STREAM_ALARM, chat.getAudioAttributes().getVolumeControlStream());
        assertFalse(chat.canShowBadge());
        assertTrue(chat.canBypassDnd());

        // Only the name given, the stream on "keep current": the rest stays as the channel had it.
        editor = edit(FireChangeChannels.class, null);
        type(editor, R.id.editTextApp, APP);
        type(editor, R.id.editTextId, "chat");
        type(editor, R.id.editTextName, "Chat");
        fire(save(editor));
        // chat still refers to the channel from before this update, because the proxy swapped a
        // new object into the list. Renaming it and comparing the whole channel proves that
        // nothing but the name changed.
        chat.setName("Chat");
        assertEquals(chat, channels.get(0));
    }

    @Test
    public void fromIntentSoundFormsAndWhatDoesNotParse() {
        Intent modify = new Intent().putExtras(new ModifyChannelVerifier.ModifyChannelBuilder("chat", APP).build());
        modify.putExtra(CH + "SOUND", app.getString(R.string.default_ringtone));
        // The default-ringtone label is expected to turn into the system's default notification
        // sound Uri.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, ChannelConfig.fromIntent(app, modify).getSound());

        modify.putExtra(CH + "SOUND", app.getString(R.string.ringtone_none));
        ChannelConfig none = ChannelConfig.fromIntent(app, modify);
        // The no-ringtone label is expected to mean a silent channel with no sound Uri, not a
        // missing setting.
        assertTrue(none.isSoundSilent());
        assertNull(none.getSound());

        // A file goes to the system through the FileProvider.
        File ping = new File(app.getExternalFilesDir(null), "ping.ogg");
        modify.putExtra(CH + "SOUND", Uri.fromFile(ping).toString());
        Uri shared = ChannelConfig.fromIntent(app, modify).getSound();
        // A file Uri is expected to come out as a content Uri under the app's file provider
        // authority.
        assertEquals("com.zenrotro.notificationlistener.fileprovider", shared.getAuthority());

        // What does not parse is left out, e.g. a Tasker variable that was not set, or a pattern of one step.
        ChannelConfig config = ChannelConfig.fromIntent(app, new Intent().putExtras(
                new ModifyChannelVerifier.ModifyChannelBuilder("chat", APP).setImportance("%imp")
                        .setLightColor("red").setVisibility("%vis").setVibratePattern("300").build()));
        // An unset Tasker variable such as "%imp", a color name such as "red" and a one-step
        // pattern such as "300" are each expected to give null, so they are left out.
        assertNull(config.getImportance());
        assertNull(config.getLightColor());
        assertNull(config.getVisibility());
        assertNull(config.getVibratePattern());
    }
}
