/*
 * Holds one notification channel's settings as nullable fields, where null means no value was
 * supplied, so an unset setting can be told apart from an explicit one. A config is built from a
 * posted Notification (fromNotification), from editor extras on an Intent (fromIntent), or from a
 * Parcel. writeToParcel and the Parcel constructor must write and read the fields in exactly the
 * same order. resolveSoundUri turns a picked sound into a URI that other apps can open, either
 * through a matching system ringtone or through a FileProvider grant.
 */
package app.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zenrotro.notificationlistener.R;

import app.permission.ActivityPermissions;
import androidx.documentfile.provider.DocumentFile;
import app.common.storage.ContentFileLoader;
import app.common.storage.UriHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@TargetApi(26)
public class ChannelConfig implements Parcelable {

    private String channelName;
    private String channelId;
    private String description;
    /**
     * Boxed types let null mean "not set", and writeToParcel keeps that distinction by writing a
     * presence byte for each field.
     */
    private Boolean badge;
    private Boolean bypassDnd;
    private Integer stream;
    private Integer importance;
    private Boolean lightEnabled;
    private Integer lightColor;
    private Uri sound;
    /**
     * Primitive, unlike the other settings: the constructor sets it false, and only a null
     * notification sound or the editor's "none" label set it true. This separates explicit silence
     * from a null sound that is merely unset.
     */
    private boolean soundSilent;
    private Integer visibility;
    private Boolean vibrate;
    /**
     * Stays null unless a pattern was given: a non-empty notification vibrate array, or at least
     * two comma-separated numbers in the editor extra.
     */
    private long[] vibratePattern;

    /**
     * Maps each of the four custom channel ids to its fixed importance, so fromNotification can
     * derive importance from the channel id alone. Any other id looks up null.
     */
    private static final Map<String, Integer> importanceByChannel = new HashMap<>();

    static {
        importanceByChannel.put(NotificationHelper.Channel.CUSTOM_DEFAULT.getId(), NotificationHelper.Channel.CUSTOM_DEFAULT.getImportance());
        importanceByChannel.put(NotificationHelper.Channel.CUSTOM_MIN.getId(), NotificationHelper.Channel.CUSTOM_MIN.getImportance());
        importanceByChannel.put(NotificationHelper.Channel.CUSTOM_LOW.getId(), NotificationHelper.Channel.CUSTOM_LOW.getImportance());
        importanceByChannel.put(NotificationHelper.Channel.CUSTOM_HIGH.getId(), NotificationHelper.Channel.CUSTOM_HIGH.getImportance());
    }

    /**
     * Every other field starts null, and soundSilent starts false, until a factory or the Parcel
     * constructor fills it.
     */
    public ChannelConfig(String channelId) {
        if (channelId == null) {
            throw new IllegalArgumentException();
        }

        this.channelId = channelId;
        soundSilent = false;
    }

    public Boolean getBadge() {
        return badge;
    }

    public Boolean getBypassDnd() {
        return bypassDnd;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDescription() {
        return description;
    }

    public Integer getImportance() {
        return importance;
    }

    public Boolean getLightEnabled() {
        return lightEnabled;
    }

    public Integer getLightColor() {
        return lightColor;
    }

    public Uri getSound() {
        return sound;
    }

    public boolean isSoundSilent() {
        return soundSilent;
    }

    public Integer getStream() {
        return stream;
    }

    public Boolean getVibrate() {
        return vibrate;
    }

    public long[] getVibratePattern() {
        return vibratePattern;
    }

    public Integer getVisibility() {
        return visibility;
    }

    /**
     * Reads the settings carried by the posted notification itself. Name, badge and bypassDnd have
     * no counterpart on a Notification and stay null, and stream is always the notification
     * stream.
     */
    public static ChannelConfig fromNotification(Notification notification) {
        ChannelConfig config = new ChannelConfig(notification.getChannelId());
        config.channelName = null;
        config.badge = null;
        config.bypassDnd = null;
        config.stream = AudioManager.STREAM_NOTIFICATION;
        // Null when the channel is not one of the four custom channels.
        config.importance = importanceByChannel.get(notification.getChannelId());

        // An ledARGB of 0 means no light. For example, 0xFF00FF00 gives lightEnabled true with
        // that colour, while 0 gives lightEnabled false and a null colour.
        int lightColor = notification.ledARGB;
        if (lightColor != 0) {
            config.lightColor = lightColor;
            config.lightEnabled = true;
        } else {
            config.lightColor = null;
            config.lightEnabled = false;
        }

        // A null sound is recorded as explicit silence rather than as unset.
        if (notification.sound != null) {
            config.sound = notification.sound;
            config.soundSilent = false;
        } else {
            config.sound = null;
            config.soundSilent = true;
        }

        config.visibility = notification.visibility;

        // An empty vibrate array is treated like null: vibrate is false and there is no pattern.
        if (notification.vibrate != null && notification.vibrate.length > 0) {
            config.vibrate = true;
            config.vibratePattern = notification.vibrate;
        } else {
            config.vibrate = false;
            config.vibratePattern = null;
        }

        return config;
    }

    /**
     * Each setting is read on its own, and a failure in one, such as a parse error, is swallowed
     * so the remaining fields are still filled. A field left null means the editor supplied no
     * usable value for it.
     */
    public static ChannelConfig fromIntent(Context context, Intent intent) {
        // A missing ID extra gives null, which the constructor rejects with
        // IllegalArgumentException. This call is outside any try, so that exception reaches the
        // caller.
        ChannelConfig config = new ChannelConfig(intent.getStringExtra("com.zenrotro.notificationlistner.extra.ID"));

        config.channelName = intent.getStringExtra("com.zenrotro.notificationlistner.extra.NAME");

        // MIN_VALUE, the editor's "keep current" choice and the default when the extra is absent,
        // is mapped to null.
        config.stream = intent.getIntExtra("com.zenrotro.notificationlistner.extra.STREAM", Integer.MIN_VALUE);
        if (config.stream == Integer.MIN_VALUE) {
            config.stream = null;
        }

        // An empty name is treated the same as a missing one.
        if (TextUtils.isEmpty(config.channelName)) {
            config.channelName = null;
        }

        // updateChannel sets this as the channel's description.
        config.description = intent.getStringExtra("com.zenrotro.notificationlistner.extra.DESC");
        if (TextUtils.isEmpty(config.description)) {
            config.description = null;
        }

        // A missing or non-numeric extra makes parseInt throw, so importance stays null. For
        // example, "4" gives 4 and "high" leaves null. lightColor and visibility below follow the
        // same rule.
        try {
            config.importance = Integer.parseInt(intent.getStringExtra("com.zenrotro.notificationlistner.extra.IMPORTANCE"));
        } catch (Exception e) {
        }

        try {
            // A missing or empty extra leaves null, and the same holds for badge, bypassDnd and
            // vibrate below.
            config.lightEnabled = parseBoolean(intent, "com.zenrotro.notificationlistner.extra.ENABLE_LIGHT");
        } catch (Exception e) {
        }

        try {
            config.lightColor = Integer.parseInt(intent.getStringExtra("com.zenrotro.notificationlistner.extra.LIGHT"));
        } catch (Exception e) {
        }

        try {
            String sound = intent.getStringExtra("com.zenrotro.notificationlistner.extra.SOUND");
            // A missing sound extra leaves null, which keeps the channel's sound. The localised
            // "default" label selects the system default notification sound. The "none" label
            // selects explicit silence.
            if (sound == null) {
                config.sound = null;
            } else if (sound.equals(context.getString(R.string.default_ringtone))) {
                config.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
            } else if (sound.equals(context.getString(R.string.ringtone_none))) {
                config.sound = null;
                config.soundSilent = true;
            } else if (ActivityPermissions.checkPermissionsOrNotify(context, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, R.string.tap_to_fix)) {
                Uri uri = resolveSoundUri(context, Uri.parse(sound));
                if (uri != null) {
                    config.sound = uri;
                }
            }
        } catch (Exception e) {
        }

        try {
            config.badge = parseBoolean(intent, "com.zenrotro.notificationlistner.extra.BADGE");
        } catch (Exception e) {
        }

        try {
            config.bypassDnd = parseBoolean(intent, "com.zenrotro.notificationlistner.extra.BYPASS_DND");
        } catch (Exception e) {
        }

        try {
            config.visibility = Integer.parseInt(intent.getStringExtra("com.zenrotro.notificationlistner.extra.VISIBILITY"));
        } catch (Exception e) {
        }

        try {
            config.vibrate = parseBoolean(intent, "com.zenrotro.notificationlistner.extra.VIBRATE");
        } catch (Exception e) {
        }

        // Not wrapped in try, because parseVibratePattern catches its own errors and returns null.
        config.vibratePattern = parseVibratePattern(intent, "com.zenrotro.notificationlistner.extra.VIBRATE_PATTERN");

        return config;
    }

    /**
     * A missing or empty extra gives null. Any other text is true only for "true" in any letter
     * case, so "yes" or "1" give false.
     */
    private static Boolean parseBoolean(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return TextUtils.isEmpty(value) ? null : Boolean.parseBoolean(value);
    }

    /**
     * Splits the extra on commas into longs; for example, "0,250,100" gives {0, 250, 100}. A
     * single value such as "500" gives null. Any part that is not a plain long also gives null,
     * for example " 250" with a leading space, because Long.parseLong does not trim. split drops
     * trailing empty parts, so "0,250," gives {0, 250}.
     */
    private static long[] parseVibratePattern(Intent intent, String extra) {
        if (!intent.hasExtra(extra)) {
            return null;
        }
        try {
            String value = intent.getStringExtra(extra);
            if (value == null) {
                return null;
            }
            String[] parts = value.split(",");
            if (parts.length < 2) {
                return null;
            }
            long[] pattern = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                pattern[i] = Long.parseLong(parts[i]);
            }
            return pattern;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the input unchanged when ContentFileLoader cannot open it, and the opened document's
     * URI when that is not a file URI. For a file URI it first looks for a matching entry in the
     * system notification ringtone list. If none matches, it falls back to a FileProvider URI on
     * Android 7 and later, or to the raw file URI on earlier releases. A null result means the
     * file could not be turned into a shareable URI.
     */
    public static Uri resolveSoundUri(Context context, Uri uri) {
        DocumentFile sound = ContentFileLoader.open(context, uri, new UriHelper(context).getMimeType(context, uri));
        if (sound == null) {
            return uri;
        }

        if (!"file".equals(sound.getUri().getScheme())) {
            return sound.getUri();
        }

        // look for a system notification ringtone pointing to the same file
        Uri systemUri = null;
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();
        // Each row's URI column holds the collection URI and its id column holds the row id, so
        // the full ringtone URI is the two joined. The first row equal to the opened URI is used.
        while (cursor.moveToNext()) {
            Uri sURI = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
            Uri sURIWithID = Uri.withAppendedPath(sURI, cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            if (sURIWithID.equals(sound.getUri())) {
                systemUri = sURIWithID;
                break;
            }
        }
        cursor.close();

        if (systemUri == null) {
            // From Android 7, handing a file URI to another app raises FileUriExposedException. So
            // the file is exposed through this app's FileProvider instead, and the
            // com.android.systemui package is granted read access to that content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // A file URI without a path yields null, so fromIntent leaves sound unset.
                    if (sound.getUri().getPath() != null) {
                        systemUri = FileProvider.getUriForFile(context, "com.zenrotro.notificationlistener.fileprovider", new File(sound.getUri().getPath()));
                        context.grantUriPermission("com.android.systemui", systemUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        return systemUri;
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    // Any failure here also yields null; for example, getUriForFile throws
                    // IllegalArgumentException for a path outside the provider's configured roots.
                    return null;
                }
            } else {
                systemUri = sound.getUri();
            }
        }

        return systemUri;
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<ChannelConfig> CREATOR = new Creator<ChannelConfig>() {
        @Override
        public ChannelConfig createFromParcel(Parcel in) {
            return new ChannelConfig(in);
        }

        @Override
        public ChannelConfig[] newArray(int size) {
            return new ChannelConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each nullable field is written as a presence byte (1 or 0), followed by its value only when
     * present; a Boolean value adds one more 0/1 byte. This sequence is the wire format: the
     * Parcel constructor reads it in the same order, so adding, removing or moving a field here
     * requires the same change there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        if (channelName != null) {
            dest.writeByte((byte) 1);
            dest.writeString(channelName);
        } else {
            dest.writeByte((byte) 0);
        }
        if (importance != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(importance);
        } else {
            dest.writeByte((byte) 0);
        }
        if (lightEnabled != null) {
            dest.writeByte((byte) 1);
            dest.writeByte((byte) (lightEnabled ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }
        if (lightColor != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(lightColor);
        } else {
            dest.writeByte((byte) 0);
        }
        if (sound != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(sound, flags);
        } else {
            dest.writeByte((byte) 0);
        }

        if (badge != null) {
            dest.writeByte((byte) 1);
            dest.writeByte((byte) (badge ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }

        if (bypassDnd != null) {
            dest.writeByte((byte) 1);
            dest.writeByte((byte) (bypassDnd ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }

        if (visibility != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(visibility);
        } else {
            dest.writeByte((byte) 0);
        }

        if (vibrate != null) {
            dest.writeByte((byte) 1);
            dest.writeByte((byte) (vibrate ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }
        if (vibratePattern != null) {
            dest.writeByte((byte) 1);
            dest.writeLongArray(vibratePattern);
        } else {
            dest.writeByte((byte) 0);
        }

        // soundSilent is primitive, so it is written as a single byte with no presence flag.
        dest.writeByte((byte) (soundSilent ? 1 : 0));

        if (description != null) {
            dest.writeByte((byte) 1);
            dest.writeString(description);
        } else {
            dest.writeByte((byte) 0);
        }

        if (stream != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(stream);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Mirrors writeToParcel field by field. Reading any value out of order would shift every later
     * read.
     */
    protected ChannelConfig(Parcel in) {
        channelId = in.readString();
        if (in.readByte() != 0) {
            channelName = in.readString();
        } else {
            channelName = null;
        }
        if (in.readByte() != 0) {
            importance = in.readInt();
        } else {
            importance = null;
        }
        if (in.readByte() != 0) {
            lightEnabled = in.readByte() != 0;
        } else {
            lightEnabled = null;
        }
        if (in.readByte() != 0) {
            lightColor = in.readInt();
        } else {
            lightColor = null;
        }
        if (in.readByte() != 0) {
            sound = in.readParcelable(Uri.class.getClassLoader());
        } else {
            sound = null;
        }
        if (in.readByte() != 0) {
            badge = in.readByte() != 0;
        } else {
            badge = null;
        }
        if (in.readByte() != 0) {
            bypassDnd = in.readByte() != 0;
        } else {
            bypassDnd = null;
        }
        if (in.readByte() != 0) {
            visibility = in.readInt();
        } else {
            visibility = null;
        }
        if (in.readByte() != 0) {
            vibrate = in.readByte() != 0;
        } else {
            vibrate = null;
        }
        if (in.readByte() != 0) {
            vibratePattern = in.createLongArray();
        } else {
            vibratePattern = null;
        }

        soundSilent = in.readByte() != 0;

        if (in.readByte() != 0) {
            description = in.readString();
        } else {
            description = null;
        }

        if (in.readByte() != 0) {
            stream = in.readInt();
        } else {
            stream = null;
        }
    }
}
