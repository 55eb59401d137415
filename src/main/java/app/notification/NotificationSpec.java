package app.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.misc.AppInfo;
import com.zenrotro.notificationlistener.misc.PluginHelper;
import com.zenrotro.notificationlistener.receivers.ReplyReceiver;
import com.zenrotro.notificationlistener.receivers.TimeoutReceiver;
import com.zenrotro.notificationlistener.service.TimeoutService;
import com.zenrotro.notificationlistener.ui.QueryActionActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.permission.ActivityPermissions;
import androidx.documentfile.provider.DocumentFile;

import app.common.storage.ContentFileLoader;
import app.common.storage.UriHelper;

/**
 * Mutable holder of every notification attribute; the build methods both read and update its
 * fields, so one instance should not be built from two threads at once. The Parcelable form covers
 * the descriptive fields only: the decoded bitmaps and the UriHelper are never written to the
 * parcel.
 */
public class NotificationSpec implements Parcelable {

    /**
     * Key of the notification; request codes are derived from it, and sub-actions 1, 2 and 5
     * refuse to construct without it.
     */
    private String id;
    /**
     * Read from the extras only when the sub-action is 3.
     */
    private String cloneKey;
    /**
     * Selects which extras the Bundle constructor reads: 1, 2, 3 and 5 read the full set, 6 reads
     * only the serialized text, and any other value (including 0 when the key is missing) reads
     * nothing more.
     */
    private int subAction = 0;

    private String text;
    private String replyLabel;
    /**
     * Fixed reply options joined by "||"; when present, the reply input stops accepting free-form
     * text.
     */
    private String replyChoices;

    private boolean localOnly;
    private boolean persistent;
    private boolean alertOnce;
    private boolean autoCancel;
    private boolean groupSummary;

    private String title;
    private String subText;
    private String ticker;
    /**
     * Timestamp in seconds; the builders multiply it by 1000 before passing it on.
     */
    private Long when;
    /**
     * Seconds until the notification is removed; it becomes milliseconds for the alarm, the
     * service or setTimeoutAfter.
     */
    private Long timeout;

    private String summaryText;
    /**
     * Inbox-style lines, split from a single "||"-joined extra.
     */
    private String[] lines;

    /**
     * ARGB colour parsed from six or eight hex digits by getColorExtra.
     */
    private Integer colorBackground;

    /**
     * Accepted only with the android.resource or content scheme; a value with any other scheme is
     * kept as smallIconText instead.
     */
    private Uri smallIconUri;
    /**
     * Text that is drawn white into a bitmap and used as the small icon when no icon URI was
     * accepted.
     */
    private String smallIconText;
    private Uri largeIconUri;
    private Uri pictureUri;

    /**
     * Either the string resource default_ringtone, which selects the system default notification
     * sound, or a URI string.
     */
    private String sound;
    /**
     * At least two values when parsed from extras; the builders prepend a zero start delay before
     * using it.
     */
    private long[] vibrate;
    /**
     * Kept between Notification.PRIORITY_MIN and PRIORITY_MAX; on O and later it also chooses the
     * channel.
     */
    private Integer priority;
    private Integer visibility;

    private String groupKey;
    private Integer progressMax;
    private Integer progressCurr;
    private boolean progressIndeterminate;

    private Integer ledColor;
    private Integer ledOn;
    private Integer ledOff;

    private boolean chronometer;
    private boolean countDown;
    private boolean html;
    private boolean mediaStyle;
    private boolean colorized;
    /**
     * Badge count; when null the posted notification's number is copied.
     */
    private Integer number;

    /**
     * Optional data returned in the tap broadcast; dismissData plays the same role for the swipe
     * broadcast.
     */
    private String clickData;
    private String dismissData;

    /**
     * Up to five buttons from the extras; the item id is the extra's index 1 to 5, so gaps in the
     * numbering survive in the ids.
     */
    private NotificationItem[] buttons;

    /**
     * When true, toJson also embeds decoded icon and picture bitmaps as base64.
     */
    private boolean serializeImages = false;
    /**
     * Created lazily by getUriResolver and shared by every content-URI loader.
     */
    private UriHelper uriResolver;

    /**
     * These four bitmaps are only filled by fromJson from embedded base64 and take precedence over
     * the URIs when building; the small icon and button bitmaps are only restored on M and later.
     */
    private Bitmap smallIconBitmap = null;
    private Bitmap largeIconBitmap = null;
    private Bitmap pictureBitmap = null;
    private Bitmap[] buttonBitmaps = null;

    /**
     * Standard Parcelable factory; it delegates to the Parcel constructor, which must read fields
     * in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<NotificationSpec> CREATOR = new
            Parcelable.Creator<NotificationSpec>() {
                @Override
                public NotificationSpec createFromParcel(Parcel parcel) {
                    return new NotificationSpec(parcel);
                }

                @Override
                public NotificationSpec[] newArray(int i) {
                    return new NotificationSpec[i];
                }
            };

    /**
     * Turns plain text into a Spanned; with the html flag set the text is parsed as HTML, using
     * flag 0 (legacy mode) on N and later, where the one-argument overload is deprecated.
     */
    private Spanned formatText(String text) {

        if (!html) {
            return new SpannableString(text);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(text,0, null, null);
            } else {
                return Html.fromHtml(text);
            }
        }
    }

    private Bitmap loadSmallIcon(Context context) {
        if (smallIconUri != null && ContentResolver.SCHEME_ANDROID_RESOURCE.equals(smallIconUri.getScheme())) {
            String packageName = smallIconUri.getHost();
            if (packageName == null) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
            }
            List<String> segments = smallIconUri.getPathSegments();
            // request starts with "/" : first is drawable(...)
            if (segments == null || segments.size() < 2) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
            }
            String type = segments.get(0);
            String name = segments.get(1);
            // A substring test, so any host that contains this app's package name is resolved
            // against this app's own resources.
            if (packageName.contains(context.getPackageName())) {
                // getIdentifier returns 0 when no resource of that type and name exists, which is
                // why zero selects the fallback icon.
                int id = context.getResources().getIdentifier(name, type, context.getPackageName());
                if (id == 0) {
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
                } else {
                    return BitmapUtils.drawableToBitmap(context, id);
                }
            } else {
                Context packageContext = null;
                try {
                    // A package context lets the other app's resources be looked up by name; if
                    // the package is not installed the fallback icon is returned.
                    packageContext = context.createPackageContext(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
                }
                if (packageContext != null) {
                    int id = packageContext.getResources().getIdentifier(name, type, packageName);
                    if (id == 0) {
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
                    } else {
                        return BitmapUtils.drawableToBitmap(packageContext, id);
                    }
                }
            }
        }
        else if (smallIconUri != null && ContentResolver.SCHEME_CONTENT.equals(smallIconUri.getScheme())) {

            // When the permission is missing, checkPermissionsOrNotify shows a notification with
            // the tap_to_fix text, and the method returns null instead of an icon.
            if (ActivityPermissions.checkPermissionsOrNotify(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, R.string.tap_to_fix)) {

                DocumentFile file = ContentFileLoader.open(context, smallIconUri, getUriResolver(context).getMimeType(context, smallIconUri));

                if (file != null && file.canRead()) {
                    try {
                        // The bitmap is sampled down towards the small_icon_size dimension instead
                        // of being decoded at full size.
                        final int size = context.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                        return BitmapUtils.decodeSampledBitmap(context, file.getUri(), size, size);
                    } catch (Exception ignored) {
                    }
                }
                return null;
            } else {
                return null;
            }
        } else if (smallIconText != null) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.iconTextSize));
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // The text is drawn with its baseline at -ascent, so nothing is clipped at the top;
            // e.g. an ascent of -30 and a descent of 8 give a baseline of 30 and a height of
            // (int)(30 + 8 + 0.5) = 38 pixels.
            float baseline = -textPaint.ascent(); // ascent() is negative
            // Adding 0.5 before the int cast rounds the measured width to the nearest pixel
            // instead of truncating it.
            int width = (int) (textPaint.measureText(smallIconText) + 0.5f); // round
            int height = (int) (baseline + textPaint.descent() + 0.5f);
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);
            canvas.drawText(smallIconText, 0, baseline, textPaint);
            return image;
        }

        return null;
    }

    /**
     * Builds the UriHelper on first use and then reuses it for every MIME type lookup made by this
     * instance.
     */
    private UriHelper getUriResolver(Context context) {
        if (uriResolver == null) {
            uriResolver = new UriHelper(context);
        }
        return uriResolver;
    }

    /**
     * Fills the spec from a Bundle in which nearly every value is a string, even numbers and
     * colours; unparsable or out-of-range numbers become null rather than failing. It throws
     * IllegalArgumentException when sub-action 1, 2 or 5 arrives without an id.
     */
    public NotificationSpec(Context c, Bundle extras) {

        subAction = extras.getInt("com.zenrotro.notificationlistner.extra.SUB_ACTION");

        // The clone key is only meaningful for sub-action 3.
        if (subAction == 3) {
            cloneKey = extras.getString("com.zenrotro.notificationlistner.extra.CLONE_KEY");
        }

        if  (subAction == 1 || subAction == 2 || subAction == 3 || subAction == 5) {
            text = extras.getString("com.zenrotro.notificationlistner.extra.TEXT");
            serializeImages = extras.getBoolean("com.zenrotro.notificationlistner.extra.SERIALIZE_IMGS");
            localOnly = extras.getBoolean("com.zenrotro.notificationlistner.extra.LOCAL_ONLY");
            persistent = extras.getBoolean("com.zenrotro.notificationlistner.extra.PERSISTENT");
            alertOnce = extras.getBoolean("com.zenrotro.notificationlistner.extra.ALERT_ONCE");
            title = extras.getString("com.zenrotro.notificationlistner.extra.TITLE");
            subText = extras.getString("com.zenrotro.notificationlistner.extra.SUBTEXT");
            ticker = extras.getString("com.zenrotro.notificationlistner.extra.TICKER");
            // Both values are in seconds and must not be negative; e.g. "-5" or "abc" leaves the
            // field null.
            when = getLongExtra(extras, "com.zenrotro.notificationlistner.extra.TIME", 0, Long.MAX_VALUE);
            timeout = getLongExtra(extras, "com.zenrotro.notificationlistner.extra.TIMEOUT", 0, Long.MAX_VALUE);
            summaryText = extras.getString("com.zenrotro.notificationlistner.extra.SUMMARY_TEXT");
            String linesText = extras.getString("com.zenrotro.notificationlistner.extra.LINES");
            if (linesText != null) {
                // The regex escapes the pipes so the literal "||" is the separator: "a||b||c"
                // gives three lines, and String.split drops trailing empty strings, so "a||" gives
                // just one.
                lines = linesText.split("\\|\\|");
            }
            colorBackground = getColorExtra(extras, "com.zenrotro.notificationlistner.extra.ICON_BCK_COLOR");
            // Three-step fallback for the small icon: first an android.resource URI, then a
            // content URI, and only when neither scheme matches is the raw string kept as icon
            // text.
            smallIconUri = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.SMALL_ICON", ContentResolver.SCHEME_ANDROID_RESOURCE);
            if (smallIconUri == null) {
                smallIconUri = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.SMALL_ICON", ContentResolver.SCHEME_CONTENT);
                if (smallIconUri == null) {
                    smallIconText = extras.getString("com.zenrotro.notificationlistner.extra.SMALL_ICON");
                }
            }

            // Large icon and picture accept the same two schemes; a value with any other scheme is
            // dropped.
            largeIconUri = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.LARGE_ICON", ContentResolver.SCHEME_ANDROID_RESOURCE);
            if (largeIconUri == null) {
                largeIconUri = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.LARGE_ICON", ContentResolver.SCHEME_CONTENT);
            }
            pictureUri = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.PICTURE", ContentResolver.SCHEME_ANDROID_RESOURCE);
            if (pictureUri == null) {
                pictureUri = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.PICTURE", ContentResolver.SCHEME_CONTENT);
            }

            ledColor = getColorExtra(extras, "com.zenrotro.notificationlistner.extra.LED_COLOR");
            ledOn = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.LED_ON", 0, Integer.MAX_VALUE);
            ledOff = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.LED_OFF", 0, Integer.MAX_VALUE);

            autoCancel = extras.getBoolean("com.zenrotro.notificationlistner.extra.AUTO_CLEAR");
            // The range check keeps only -2 to 2 for priority and -1 to 1 for visibility; any
            // other value leaves the field null, which later means "copy from the posted
            // notification".
            priority = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.PRIORITY", Notification.PRIORITY_MIN, Notification.PRIORITY_MAX);
            visibility = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.VISIBILITY", Notification.VISIBILITY_SECRET, Notification.VISIBILITY_PUBLIC);
            sound = extras.getString("com.zenrotro.notificationlistner.extra.SOUND");
            // "500,200" yields [500, 200]; a single value or a non-numeric entry yields null.
            vibrate = parseVibrate(extras, "com.zenrotro.notificationlistner.extra.VIBRATE");

            groupKey = extras.getString("com.zenrotro.notificationlistner.extra.GROUP_KEY");
            progressMax = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.PROGRESS_MAX", 0, Integer.MAX_VALUE);
            progressCurr = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.PROGRESS_CURR", 0, Integer.MAX_VALUE);
            progressIndeterminate = extras.getBoolean("com.zenrotro.notificationlistner.extra.PROGRESS_INDETERMINATE");

            replyLabel = extras.getString("com.zenrotro.notificationlistner.extra.REPLY_LABEL");
            groupSummary = extras.getBoolean("com.zenrotro.notificationlistner.extra.GROUP_SUMMARY");

            chronometer = extras.getBoolean("com.zenrotro.notificationlistner.extra.CHRONOMETER");
            countDown = extras.getBoolean("com.zenrotro.notificationlistner.extra.COUNT_DOWN");

            dismissData = extras.getString("com.zenrotro.notificationlistner.extra.DISMISS_DATA");
            clickData = extras.getString("com.zenrotro.notificationlistner.extra.CLICK_DATA");

            html = extras.getBoolean("com.zenrotro.notificationlistner.extra.HTML");
            mediaStyle = extras.getBoolean("com.zenrotro.notificationlistner.extra.MEDIA_STYLE");

            colorized = extras.getBoolean("com.zenrotro.notificationlistner.extra.COLORIZED");
            number = getIntExtra(extras, "com.zenrotro.notificationlistner.extra.NUMBER", 0, Integer.MAX_VALUE);

            replyChoices = extras.getString("com.zenrotro.notificationlistner.extra.REPLY_CHOICES");

            ArrayList<NotificationItem> btnList = null;
            // Scans button slots 1 to 5. A slot is kept when it has an android.resource icon or a
            // title, so extras for slots 1 and 3 give a two-element array with item ids 1 and 3,
            // and the data string is attached as given.
            for (int i = 1; i < 6; i++) {
                Uri icon = getUriExtra(extras, "com.zenrotro.notificationlistner.extra.BTN_ICON_" + i, ContentResolver.SCHEME_ANDROID_RESOURCE);
                String btnTitle = extras.getString("com.zenrotro.notificationlistner.extra.BTN_TEXT_" + i);
                String btnData = extras.getString("com.zenrotro.notificationlistner.extra.BTN_DATA_" + i);
                if (icon != null || btnTitle != null) {
                    NotificationItem btn = new NotificationItem(c, i);
                    btn.setIcon(icon);
                    btn.setText(btnTitle);
                    btn.setData(btnData);
                    if (btnList == null) { btnList = new ArrayList<>(); }
                    btnList.add(btn);
                }
            }
            // buttons stays null when no slot qualifies, so the builders copy the posted
            // notification's actions instead.
            if (btnList != null && btnList.size() > 0) {
                buttons = btnList.toArray(new NotificationItem[0]);
            }

            // The id is read last, after all other fields, but only the check below relies on it.
            id = extras.getString("com.zenrotro.notificationlistner.extra.ID");
        } else if (subAction == 6) {
            // Sub-action 6 carries the JSON produced by toJson; fromJson later parses it from this
            // field.
            text = extras.getString("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT");
        }

        // Sub-actions 3 and 6 may omit the id; 3 carries a clone key instead and 6 gets the id
        // from the JSON.
        if ((subAction == 1 || subAction == 5 || subAction == 2) && id == null) {
            throw new IllegalArgumentException();
        }
    }

    public String getCloneKey() {
        return cloneKey;
    }

    /**
     * Used as a request code for timeout scheduling; it dereferences id, so it must only be called
     * once an id is set.
     */
    public int getIdHash() {
        return id.hashCode();
    }

    public String getId() { return id; }

    public int getSubAction() {
        return subAction;
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them. Each nullable value is
     * preceded by an int flag of 1 (present) or 0, booleans are single bytes, and arrays are
     * preceded by their length, so a length of 0 restores a null array. Any field added to one
     * method must be added at the same position in the other.
     */
    protected NotificationSpec(Parcel in) {
        subAction = in.readInt();
        if (in.readInt() == 1) {
            id = in.readString();
        }
        if(in.readInt() == 1) {
            text = in.readString();
        }
        localOnly = in.readByte() != 0;
        persistent = in.readByte() != 0;
        alertOnce = in.readByte() != 0;
        groupSummary = in.readByte() != 0;
        if (in.readInt() == 1) {
            title = in.readString();
        }
        if(in.readInt() == 1) {
            subText = in.readString();
        }
        if(in.readInt() == 1) {
            ticker = in.readString();
        }
        if(in.readInt() == 1) {
            summaryText = in.readString();
        }
        // Only a positive length allocates the array, which readStringArray then fills in place;
        // an empty lines array therefore comes back as null.
        int linesSize = in.readInt();
        if (linesSize > 0) {
            lines = new String[linesSize];
            in.readStringArray(lines);
        }
        if(in.readInt() == 1) {
            // Uri is itself Parcelable, so its class loader is handed to readParcelable to rebuild
            // it.
            smallIconUri = in.readParcelable(Uri.class.getClassLoader());
        }
         if(in.readInt() == 1) {
            smallIconText = in.readString();
        }
        if(in.readInt() == 1) {
            largeIconUri = in.readParcelable(Uri.class.getClassLoader());
        }
         if(in.readInt() == 1) {
            pictureUri = in.readParcelable(Uri.class.getClassLoader());
        }
        autoCancel = in.readByte() != 0;
        if(in.readInt() == 1) {
            sound = in.readString();
        }
        // As with lines, an empty vibrate pattern is written as length 0 and restored as null.
        int vibrateSize = in.readInt();
        if (vibrateSize > 0) {
            vibrate = new long[vibrateSize];
            in.readLongArray(vibrate);
        }
        if(in.readInt() == 1) {
            groupKey = in.readString();
        }
        progressIndeterminate = in.readByte() != 0;
        if(in.readInt() == 1) {
            replyLabel = in.readString();
        }
        if (in.readInt() == 1) {
            colorBackground = in.readInt();
        }
        if (in.readInt() == 1) {
            when = in.readLong();
        }
        if (in.readInt() == 1) {
            progressCurr = in.readInt();
        }
        if (in.readInt() == 1) {
            progressMax = in.readInt();
        }
        if (in.readInt() == 1) {
            ledColor = in.readInt();
        }
        if (in.readInt() == 1) {
            ledOn = in.readInt();
        }
        if (in.readInt() == 1) {
            ledOff = in.readInt();
        }
        chronometer = in.readByte() != 0;
        countDown = in.readByte() != 0;
        // Buttons are read with NotificationItem's own CREATOR; the length is written first so the
        // array can be sized before readTypedArray fills it.
        int buttonsSize = in.readInt();
        if (buttonsSize > 0) {
            buttons = new NotificationItem[buttonsSize];
            in.readTypedArray(buttons, NotificationItem.CREATOR);
        }
        if (in.readInt() == 1) {
            priority = in.readInt();
        }
        if (in.readInt() == 1) {
            visibility = in.readInt();
        }
        serializeImages = in.readByte() != 0;
        if(in.readInt() == 1) {
            clickData = in.readString();
        }
        if(in.readInt() == 1) {
            dismissData = in.readString();
        }
        html = in.readByte() != 0;
        mediaStyle = in.readByte() != 0;
        if (in.readInt() == 1) {
            timeout = in.readLong();
        }
        colorized = in.readByte() != 0;
        if (in.readInt() == 1) {
            number = in.readInt();
        }
        if (in.readInt() == 1) {
            cloneKey = in.readString();
        }
        if(in.readInt() == 1) {
            replyChoices = in.readString();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes presence flags and values in a fixed order that the Parcel constructor mirrors;
     * bitmaps, the UriHelper and the derived fallbacks computed while building are not part of the
     * stream except where they were stored back into fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(subAction);
        if( id != null) {
            out.writeInt(1);
            out.writeString(id);
        } else {
            out.writeInt(0);
        }
        if( text != null) {
            out.writeInt(1);
            out.writeString(text);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte) (localOnly ? 1: 0));
        out.writeByte((byte) (persistent ? 1: 0));
        out.writeByte((byte) (alertOnce ? 1: 0));
        out.writeByte((byte) (groupSummary ? 1: 0));
        if(title != null) {
            out.writeInt(1);
            out.writeString(title);
        } else {
            out.writeInt(0);
        }
        if(subText != null) {
            out.writeInt(1);
            out.writeString(subText);
        } else {
            out.writeInt(0);
        }
        if(ticker != null) {
            out.writeInt(1);
            out.writeString(ticker);
        } else {
            out.writeInt(0);
        }
        if(summaryText != null) {
            out.writeInt(1);
            out.writeString(summaryText);
        } else {
            out.writeInt(0);
        }
        // An empty array is written as length 0 so that the reader does not allocate an array it
        // would never fill.
        if (lines != null && lines.length > 0) {
            out.writeInt(lines.length);
            out.writeStringArray(lines);
        } else {
            out.writeInt(0);
        }
        if(smallIconUri != null) {
            out.writeInt(1);
            out.writeParcelable(smallIconUri, flags);
        } else {
            out.writeInt(0);
        }
        if (smallIconText != null) {
            out.writeInt(1);
            out.writeString(smallIconText);
        } else {
            out.writeInt(0);
        }
        if(largeIconUri != null) {
            out.writeInt(1);
            out.writeParcelable(largeIconUri, flags);
        } else {
            out.writeInt(0);
        }
        if(pictureUri != null) {
            out.writeInt(1);
            out.writeParcelable(pictureUri, flags);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte) (autoCancel ? 1: 0));
        if(sound != null) {
            out.writeInt(1);
            out.writeString(sound);
        } else {
            out.writeInt(0);
        }
        if (vibrate != null) {
            out.writeInt(vibrate.length);
            out.writeLongArray(vibrate);
        } else {
            out.writeInt(0);
        }
        if(groupKey != null) {
            out.writeInt(1);
            out.writeString(groupKey);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte)(progressIndeterminate ? 1: 0));
        if(replyLabel != null) {
            out.writeInt(1);
            out.writeString(replyLabel);
        } else {
            out.writeInt(0);
        }
        if (colorBackground != null) {
            out.writeInt(1);
            out.writeInt(colorBackground);
        } else {
            out.writeInt(0);
        }
        if (when != null) {
            out.writeInt(1);
            out.writeLong(when);
        } else {
            out.writeInt(0);
        }
        if (progressCurr != null) {
            out.writeInt(1);
            out.writeInt(progressCurr);
        } else {
            out.writeInt(0);
        }
        if (progressMax != null) {
            out.writeInt(1);
            out.writeInt(progressMax);
        } else {
            out.writeInt(0);
        }
        if (ledColor != null) {
            out.writeInt(1);
            out.writeInt(ledColor);
        } else {
            out.writeInt(0);
        }
        if (ledOn != null) {
            out.writeInt(1);
            out.writeInt(ledOn);
        } else {
            out.writeInt(0);
        }
        if (ledOff != null) {
            out.writeInt(1);
            out.writeInt(ledOff);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte) (chronometer ? 1: 0));
        out.writeByte((byte) (countDown ? 1: 0));
        if (buttons != null) {
            out.writeInt(buttons.length);
            // writeTypedArray writes each item through its own writeToParcel, matching
            // readTypedArray with the CREATOR on the reading side.
            out.writeTypedArray(buttons, flags);
        } else {
            out.writeInt(0);
        }
        if (priority != null) {
            out.writeInt(1);
            out.writeInt(priority);
        } else {
            out.writeInt(0);
        }
        if (visibility != null) {
            out.writeInt(1);
            out.writeInt(visibility);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte) (serializeImages ? 1: 0));
        if( clickData != null) {
            out.writeInt(1);
            out.writeString(clickData);
        } else {
            out.writeInt(0);
        }
        if( dismissData != null) {
            out.writeInt(1);
            out.writeString(dismissData);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte) (html ? 1 : 0));
        out.writeByte((byte) (mediaStyle ? 1 : 0));
        if (timeout != null) {
            out.writeInt(1);
            out.writeLong(timeout);
        } else {
            out.writeInt(0);
        }
        out.writeByte((byte) (colorized ? 1 : 0));
        if (number != null) {
            out.writeInt(1);
            out.writeInt(number);
        } else {
            out.writeInt(0);
        }
        if (cloneKey != null) {
            out.writeInt(1);
            out.writeString(cloneKey);
        } else {
            out.writeInt(0);
        }
        if(replyChoices != null) {
            out.writeInt(1);
            out.writeString(replyChoices);
        } else {
            out.writeInt(0);
        }

    }

    /**
     * Request code unique per notification and purpose: the id "n1" with suffix "tap" hashes
     * "n1tap". Because the broadcast intents are otherwise identical, distinct request codes keep
     * the tap, swipe, reply and timeout PendingIntents from replacing one another under
     * FLAG_UPDATE_CURRENT.
     */
    private int requestCodeFor(String suffix) {
        return (id + suffix).hashCode();
    }

    /**
     * Cleans up after a posted notification: cancels its action, delete and content
     * PendingIntents, revokes the read grant on its sound URI on N and later, and cancels its
     * scheduled timeout. Each cancel is wrapped separately so one failure does not skip the rest;
     * a null notification does nothing.
     */
    public static void cancelPendingIntents(Context context, StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        Notification n = sbn.getNotification();
        if (n == null) {
            return;
        }
        if (n.actions != null) {
            for (Notification.Action act : n.actions) {
                if (act.actionIntent != null) {
                    try {
                        act.actionIntent.cancel();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (n.deleteIntent != null) {
            try {
                n.deleteIntent.cancel();
            } catch (Exception ignored) {
            }
        }
        if (n.contentIntent != null) {
            try {
                n.contentIntent.cancel();
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (n.sound != null) {
                try {
                    context.revokeUriPermission(n.sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                }
            }
        }
        // From Lollipop the timeout lives in TimeoutService; below it an alarm is cancelled, and
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TimeoutService.cancelForNotification(context, sbn);
        } else {
            Intent intent = new Intent(context, TimeoutReceiver.class);
            // The request code here is the posted notification's integer id, and PendingIntent
            // matching ignores extras, so this intent matches the scheduled one without carrying
            // NOT_ID.
            PendingIntent pi = PendingIntent.getBroadcast(context, sbn.getId(), intent, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(pi);
                }
            }
        }
    }

    /**
     * Parses a string extra as a long within [min, max]. A missing key, a null or non-numeric
     * string, or a value out of range all give null, e.g. "-1" with min 0 is rejected.
     */
    private Long getLongExtra(Bundle extras, String key, long min, long max) {
        if (!extras.containsKey(key)) {
            return null;
        }
        try {
            long ret = Long.parseLong(extras.getString(key));
            if (ret >= min && ret <= max) {
                return ret;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same contract as getLongExtra for ints; "2147483648" overflows parseInt, and the exception
     * is turned into null.
     */
    private Integer getIntExtra(Bundle extras, String key, int min, int max) {
        if (!extras.containsKey(key)) {
            return null;
        }
        try {
            Integer ret = Integer.parseInt(extras.getString(key));
            if (ret >= min && ret <= max) {
                return ret;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a hex colour without a leading '#'. Six digits get full alpha added: "FF0000" becomes
     * 0xFFFF0000, which is -65536 as an int; eight digits are taken as ARGB unchanged; any other
     * length gives null. "#FF0000" fails the hex parse and also gives null.
     */
    private Integer getColorExtra(Bundle extras, String key) {
        if (!extras.containsKey(key)) {
            return null;
        }
        try {
            String strColor = extras.getString(key, null);
            // A long is parsed first because eight hex digits such as "FFFFFFFF" exceed
            // Integer.MAX_VALUE; the cast to int keeps the low 32 bits as the ARGB value.
            long l = Long.parseLong(strColor, 16);
            if (strColor.length() == 6) {
                l |= 0xFFL << 24;
            } else if (strColor.length() != 8) {
                return null;
            }
            return (int) l;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the parsed URI only when its scheme equals the requested one; a null string makes
     * Uri.parse throw, and that too ends as null.
     */
    private Uri getUriExtra(Bundle extras, String key, String scheme) {
        if (!extras.containsKey(key)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(extras.getString(key));
            if (scheme.equals(uri.getScheme())) {
                return uri;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits a comma-separated list of millisecond durations, e.g. "500,200,500" gives [500, 200,
     * 500]. Fewer than two entries, or any entry that is not a plain number (a space after a comma
     * counts), gives null.
     */
    private long[] parseVibrate(Bundle extras, String key) {
        if (!extras.containsKey(key)) {
            return null;
        }
        try {
            String strPattern = extras.getString(key);
            if (strPattern == null) {
                return null;
            }
            String[] arr = strPattern.split(",");
            if (arr.length < 2) {
                return null;
            }
            long[] pattern = new long[arr.length];
            for (int i = 0; i < arr.length; i++) {
                pattern[i] = Long.parseLong(arr[i]);
            }
            return pattern;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces the large icon bitmap for toJson. Resource URIs are decoded directly at
     * large_icon_size; other URIs are opened through ContentFileLoader, with the storage
     * permission checked only from M on. Any failure returns null.
     */
    private Bitmap loadLargeIcon(Context context) {
        if (largeIconUri != null) {
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(largeIconUri.getScheme())) {
                try {
                    final int size = context.getResources().getDimensionPixelSize(R.dimen.large_icon_size);
                    return BitmapUtils.decodeSampledBitmap(context, largeIconUri, size, size);
                } catch (Exception ignored) {}
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || ActivityPermissions.checkPermissionsOrNotify(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, R.string.tap_to_fix)) {
                DocumentFile file = ContentFileLoader.open(context, largeIconUri, getUriResolver(context).getMimeType(context, largeIconUri));

                if (file != null && file.canRead()) {
                    try {
                        final int size = context.getResources().getDimensionPixelSize(R.dimen.large_icon_size);
                        return BitmapUtils.decodeSampledBitmap(context, file.getUri(), size, size);
                    } catch (Exception ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * Decodes the picture for toJson towards the picture_w by picture_h dimensions, whatever the
     * URI scheme; a failure returns null.
     */
    private Bitmap loadPicture(Context context) {
        if (pictureUri != null) {
            try {
                final int w = context.getResources().getDimensionPixelSize(R.dimen.picture_w);
                final int h = context.getResources().getDimensionPixelSize(R.dimen.picture_h);
                return BitmapUtils.decodeSampledBitmap(context, pictureUri, w, h);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Builds the notification below M. With a posted notification each unset field is copied from
     * it, and title, text, subText, LED values, progress values and the group key are stored back
     * into this spec. Without one, tap and swipe broadcasts are created. The style is chosen in
     * this order: MediaStyle for more than three buttons, the mediaStyle flag, Inbox lines, a
     * picture, then BigText.
     */
    private Notification buildNotification(Context context, StatusBarNotification sbn) {
        Notification.Builder builder = new Notification.Builder(context);
        Notification notification = null;
        Bundle extras = null;
        if (sbn != null) {
            notification = sbn.getNotification();
            if (notification != null) {
                extras = notification.extras;
            }
        }

        // title: we need to cache it
        if (title != null) {
            // Stored text is passed through formatText, while values copied from the posted
            // notification are used as they are.
            builder.setContentTitle(formatText(title));
        } else if (extras != null) {
            CharSequence extractedTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (extractedTitle != null) {
                // Keeping the extracted title in the field means the big-content titles set by the
                // styles below also use it.
                title = extractedTitle.toString();
                builder.setContentTitle(title);
            }
        }

        // An unset autoCancel or persistent flag (false) defers to the posted notification's
        // clearable or ongoing state; only an explicit true overrides it.
        if (!autoCancel && sbn != null) {
            builder.setAutoCancel(sbn.isClearable());
        } else {
            builder.setAutoCancel(autoCancel);
        }
        builder.setOnlyAlertOnce(alertOnce);
        // setLocalOnly exists only from KitKat Watch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLocalOnly(localOnly);
        }

        if (!persistent && sbn != null) {
            builder.setOngoing(sbn.isOngoing());
        } else {
            builder.setOngoing(persistent);
        }

        // text: we need to cache it
        if (text != null) {
            builder.setContentText(formatText(text));
        } else if (extras != null) {
            CharSequence extractedText = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (extractedText != null) {
                text = extractedText.toString();
                builder.setContentText(text);
            }
        }

        // subText: we need to cache it
        if (subText != null) {
            builder.setSubText(formatText(subText));
        } else if (extras != null) {
            CharSequence extractedSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (extractedSubText != null) {
                subText = extractedSubText.toString();
                builder.setSubText(subText);
            }
        }

        // number
        if (number != null) {
            builder.setNumber(number);
        } else if (notification != null) {
            builder.setNumber(notification.number);
        }

        // groups
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (groupKey != null) {
                builder.setGroup(groupKey);
                builder.setGroupSummary(groupSummary);
            } else if (notification != null) {
                groupKey = sbn.getGroupKey();
                builder.setGroupSummary(true);
            }
        }

        if (colorBackground != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(colorBackground);
        }

        // LED values missing from the spec are taken from the posted notification and kept in the
        // fields; lights are applied only once colour, on time and off time are all known.
        if (ledColor == null && notification != null) {
            ledColor = notification.ledARGB;
        }
        if (ledOff == null && notification != null) {
            ledOff = notification.ledOffMS;
        }
        if (ledOn == null && notification != null) {
            ledOn = notification.ledOnMS;
        }
        if (ledColor != null && ledOff != null && ledOn != null) {
            builder.setLights(ledColor, ledOn, ledOff);
        }

        if (priority != null) {
            builder.setPriority(priority);
        } else if (notification != null) {
            builder.setPriority(notification.priority);
        }

        if (visibility != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(visibility);
        }

        builder.setProgress(0, 0, false);    // clear progress

        // With a posted notification both progress values become non-null (0 when its extras have
        // none), and setProgress(0, 0, false) shows no bar, so only real progress or an
        // indeterminate flag becomes visible. E.g. max 100 and current 40 show a bar at 40
        // percent.
        if (progressMax == null && extras != null) {
            progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
        }
        if (progressCurr == null && extras != null) {
            progressCurr = extras.getInt(Notification.EXTRA_PROGRESS, 0);
        }
        if (!progressIndeterminate && extras != null) {
            progressIndeterminate = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false);
        }
        if ((progressMax != null && progressCurr != null) || progressIndeterminate) {
            if (progressMax != null && progressCurr != null) {
                builder.setProgress(progressMax, progressCurr, progressIndeterminate);
            } else {
                builder.setProgress(0, 0, true);
            }
        }

        if (sound != null) {
            // The default_ringtone string works as a marker that selects the system default
            // notification sound; any other value is parsed as a URI.
            if (sound.equals(context.getString(R.string.default_ringtone))) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                builder.setSound(Uri.parse(sound));
            }
        } else if (notification != null) {
            builder.setSound(notification.sound);
        }

        // prepend a zero delay to the vibration pattern
        if (vibrate != null) {
            // A platform vibration pattern starts with a delay before the first pulse, so
            // prepending 0 makes the stored values mean on/off times: [500, 200] becomes [0, 500,
            // 200], vibrating at once for 500 ms.
            long[] vibratePattern = new long[vibrate.length + 1];
            vibratePattern[0] = 0;
            System.arraycopy(vibrate, 0, vibratePattern, 1, vibrate.length);
            builder.setVibrate(vibratePattern);
        } else if (notification != null && notification.vibrate != null && notification.vibrate.length > 0) {
            builder.setVibrate(notification.vibrate);
        }

        if (when != null) {
            // when is in seconds; 60 becomes 60000 ms. An explicit time also turns on the time
            // display and applies the chronometer flag.
            builder.setWhen(when * 1000);
            builder.setShowWhen(true);
            builder.setUsesChronometer(chronometer);
        } else if (notification != null) {
            builder.setWhen(notification.when);
            if (!chronometer && extras != null) {
                builder.setUsesChronometer(extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
            }
        }

        // ticker: we need to cache it
        if (ticker != null) {
            builder.setTicker(formatText(ticker));
        } else if (notification != null) {
            builder.setTicker(notification.tickerText);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // timeout
            if (timeout != null) {
                // Below Lollipop the timeout is an exact wake-up alarm at now + timeout seconds,
                // delivered to TimeoutReceiver with the id; FLAG_UPDATE_CURRENT replaces the
                // extras of a previous alarm with the same request code.
                Intent intent = new Intent(context, TimeoutReceiver.class);
                intent.putExtra("com.zenrotro.notificationlistener.extra.NOT_ID", id);
                PendingIntent pi = PendingIntent.getBroadcast(context, getIdHash(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout * 1000, pi);
            } else {
                // With no timeout, an existing alarm for this id is looked up with FLAG_NO_CREATE
                // and cancelled; the missing extras do not matter because intent matching ignores
                // them.
                Intent intent = new Intent(context, TimeoutReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(context, getIdHash(), intent, PendingIntent.FLAG_NO_CREATE);
                if (pi != null) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pi);
                }
            }
        } else {
            if (timeout != null) {
                // From Lollipop the timeout is scheduled or cancelled through TimeoutService under
                // the request code for "timeout", so a rebuild without a timeout removes the
                // earlier one.
                TimeoutService.scheduleTimeout(context, timeout, requestCodeFor("timeout"), getIdHash());
            } else {
                TimeoutService.cancelTimeout(context, requestCodeFor("timeout"));
            }
        }

        // An update keeps the posted notification's tap intent; a new one gets a query broadcast
        // whose bundle carries the id, source 1 for a tap (2 for a swipe, 3 for a button) and the
        // click data only when it is not empty.
        if (notification != null) {
            builder.setContentIntent(notification.contentIntent);
        } else {
            Bundle b = new Bundle();
            b.putString("com.zenrotro.notificationlistener.extra.NOT_ID", id);
            if (!TextUtils.isEmpty(clickData)) {
                b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", clickData);
            }
            b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 1);
            Intent iTap = createQueryIntent();
            PluginHelper.Event.addPassThroughData(iTap, b);
            PendingIntent piTap = PendingIntent.getBroadcast(context, requestCodeFor("tap"), iTap, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(piTap);
        }

        if (notification != null) {
            builder.setDeleteIntent(notification.deleteIntent);
        } else {
            Bundle b = new Bundle();
            b.putString("com.zenrotro.notificationlistener.extra.NOT_ID", id);
            if (!TextUtils.isEmpty(dismissData)) {
                b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", dismissData);
            }
            b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 2);
            Intent iSwipe = createQueryIntent();
            PluginHelper.Event.addPassThroughData(iSwipe, b);
            PendingIntent piSwipe = PendingIntent.getBroadcast(context, requestCodeFor("swipe"), iSwipe, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(piSwipe);
        }

        // Large icon precedence: a bitmap restored from JSON, then the URI by kind (resource
        // decoded at large_icon_size, a contacts-authority URI via loadContactPhoto, anything else
        // through ContentFileLoader), then the posted notification's icon. No runtime permission
        // is checked on this path, which only runs below M.
        Bitmap bitmap = largeIconBitmap;
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        } else if (largeIconUri != null) {
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(largeIconUri.getScheme())) {
                try {
                    final int size = context.getResources().getDimensionPixelSize(R.dimen.large_icon_size);
                    bitmap = BitmapUtils.decodeSampledBitmap(context, largeIconUri, size, size);
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                } catch (Exception ignored) {}
            } else {
                if (ContentResolver.SCHEME_CONTENT.equals(largeIconUri.getScheme())
                && "com.android.contacts".equals(largeIconUri.getAuthority())) {
                    try {
                        bitmap = BitmapUtils.loadContactPhoto(context.getContentResolver(), largeIconUri, false);
                        if (bitmap != null) {
                            builder.setLargeIcon(bitmap);
                        }
                    } catch (Exception ignored) {}
                } else {
                    DocumentFile file = ContentFileLoader.open(context, largeIconUri, getUriResolver(context).getMimeType(context, largeIconUri));

                    if (file != null && file.canRead()) {
                        try {
                            final int size = context.getResources().getDimensionPixelSize(R.dimen.large_icon_size);
                            bitmap = BitmapUtils.decodeSampledBitmap(context, file.getUri(), size, size);
                            if (bitmap != null) {
                                builder.setLargeIcon(bitmap);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } else if (notification != null) {
            builder.setLargeIcon(notification.largeIcon);
        }

        // The posted lines, picture and summary are only read when the spec has none of its own,
        // so they serve purely as fallbacks for the style below.
        CharSequence[] postedLines = null;
        if (lines == null && extras != null) {
            postedLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        }
        Bitmap pictureBitmap = null;
        if (pictureUri == null && extras != null) {
            pictureBitmap = extras.getParcelable(Notification.EXTRA_PICTURE);
        }
        CharSequence summaryText = null;
        if (this.summaryText == null && extras != null) {
            summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        }

        // More than three buttons force MediaStyle from Lollipop on; with the mediaStyle flag the
        // compact view shows up to the first three actions by index.
        if (buttons != null && buttons.length > 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setStyle(new Notification.MediaStyle());
        } else if (mediaStyle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (buttons == null || buttons.length == 0) {
                builder.setStyle(new Notification.MediaStyle());
            } else if (buttons.length == 1) {
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
            } else if (buttons.length == 2) {
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            } else {
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
            }
        } else if ((lines != null && lines.length > 0) || (postedLines != null && postedLines.length > 0)) {
            // The spec's own summary, lines and title go through formatText, while posted values
            // are reused unchanged.
            Notification.InboxStyle style = new Notification.InboxStyle();
            if (this.summaryText != null) {
                style.setSummaryText(formatText(this.summaryText));
            } else if (summaryText != null) {
                style.setSummaryText(summaryText);
            }
            if (this.lines != null) {
                for (String line : this.lines) {
                    style.addLine(formatText(line));
                }
            } else if (postedLines != null) {
                for (CharSequence line : postedLines) {
                    style.addLine(line);
                }
            }
            if (this.title != null) {
                style.setBigContentTitle(formatText(this.title));
            }
            builder.setStyle(style);
        } else if (pictureUri != null || pictureBitmap != null || this.pictureBitmap != null) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            if (this.summaryText != null) {
                style.setSummaryText(formatText(this.summaryText));
            } else if (summaryText != null) {
                style.setSummaryText(summaryText);
            }
            if (this.title != null) {
                style.setBigContentTitle(formatText(this.title));
            }
            if (bitmap != null) {
                style.bigLargeIcon(bitmap);
            } else if (notification != null) {
                style.bigLargeIcon(notification.largeIcon);
            }
            // Picture precedence: a bitmap restored from JSON, then pictureUri by kind, then the
            // posted picture. In the URI branches setStyle is only reached after a successful
            // decode, so a failure leaves the builder with no expanded style.
            if (this.pictureBitmap != null) {
                style.bigPicture(this.pictureBitmap);
                builder.setStyle(style);
            } else if (pictureUri != null) {
                if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(pictureUri.getScheme())) {
                    try {
                        final int w = context.getResources().getDimensionPixelSize(R.dimen.picture_w);
                        final int h = context.getResources().getDimensionPixelSize(R.dimen.picture_h);
                        style.bigPicture(BitmapUtils.decodeSampledBitmap(context, pictureUri, w, h));
                        builder.setStyle(style);
                    } catch (Exception ignored) {}
                } else {
                    if (ContentResolver.SCHEME_CONTENT.equals(pictureUri.getScheme())
                            && "com.android.contacts".equals(pictureUri.getAuthority())) {
                        try {
                            // The true argument asks loadContactPhoto for the picture-sized
                            // variant, while the large icon uses false.
                            bitmap = BitmapUtils.loadContactPhoto(context.getContentResolver(), pictureUri, true);
                            if (bitmap != null) {
                                style.bigPicture(bitmap);
                                builder.setStyle(style);
                            }
                        } catch (Exception ignored) {}
                    } else {
                        DocumentFile file = ContentFileLoader.open(context, pictureUri, getUriResolver(context).getMimeType(context, pictureUri));

                        if (file != null && file.canRead()) {
                            try {
                                final int w = context.getResources().getDimensionPixelSize(R.dimen.picture_w);
                                final int h = context.getResources().getDimensionPixelSize(R.dimen.picture_h);
                                style.bigPicture(BitmapUtils.decodeSampledBitmap(context, file.getUri(), w, h));
                                builder.setStyle(style);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } else {
                style.bigPicture(pictureBitmap);
                builder.setStyle(style);
            }
        } else if (text != null) {
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.bigText(formatText(text));
            if (this.summaryText != null) {
                style.setSummaryText(formatText(this.summaryText));
            } else if (summaryText != null) {
                style.setSummaryText(summaryText);
            }
            if (this.title != null) {
                style.setBigContentTitle(formatText(this.title));
            }
            builder.setStyle(style);
        }

        // Below M only this app's own drawables can be used as the small icon; content URIs, icon
        // text and unknown names all fall back to ic_foreground_service. Below Lollipop only
        // resources whose names start with "legacy" are used.
        if (smallIconUri != null) {
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(smallIconUri.getScheme())) {
                List<String> segments = smallIconUri.getPathSegments();
                if (segments != null && segments.size() >= 2) {
                    String type = segments.get(0);
                    String name = segments.get(1);
                    int id = context.getResources().getIdentifier(name, type, context.getPackageName());
                    if (id == 0 || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !name.startsWith("legacy"))) {
                        builder.setSmallIcon(R.drawable.ic_foreground_service);
                    } else {
                        builder.setSmallIcon(id);
                    }
                }
                else {
                    builder.setSmallIcon(R.drawable.ic_foreground_service);
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_foreground_service);
            }
        } else if (notification != null) {
            builder.setSmallIcon(notification.icon);
        } else {
            builder.setSmallIcon(R.drawable.ic_foreground_service);
        }

        // Each button becomes a query broadcast carrying the id, the button's item id and source
        // 3. The request code hashes the id with the 1-based position: id "n1" gives "n11", "n12"
        // and so on. Icons are looked up in this app's package only, falling back to
        // ic_foreground_service.
        if (buttons != null) {
            int idx = 1;
            for (NotificationItem button : buttons) {
                Bundle b = new Bundle();
                b.putString("com.zenrotro.notificationlistener.extra.NOT_ID", id);
                b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_BUT_ID", button.getItemId());
                b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 3);
                if (!TextUtils.isEmpty(button.getData())) {
                    b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", button.getData());
                }
                Intent it = createQueryIntent();
                PluginHelper.Event.addPassThroughData(it, b);
                PendingIntent pit = PendingIntent.getBroadcast(context, (id + idx).hashCode(), it, PendingIntent.FLAG_UPDATE_CURRENT);
                List<String> segments = button.getIcon().getPathSegments();
                int iconId;
                if (segments != null && segments.size() >= 2) {
                    String type = segments.get(0);
                    String name = segments.get(1);
                    iconId = context.getResources().getIdentifier(name, type, context.getPackageName());
                    if (iconId == 0) {
                        iconId = R.drawable.ic_foreground_service;
                    }
                } else {
                    iconId = R.drawable.ic_foreground_service;
                }
                builder.addAction(iconId, button.getText(), pit);
                idx++;
            }
        } else if (notification != null && notification.actions != null) {
            for (Notification.Action act : notification.actions) {
                builder.addAction(act.icon, act.title, act.actionIntent);
            }
        }

        return builder.build();

    }

    /**
     * Builds a new notification with no posted one to merge. From N a fresh builder gets a default
     * small icon first, so the result still has one when no icon source succeeds, and a channel
     * chosen from the priority; M uses a fresh builder without a channel, and older levels use
     * buildNotification.
     */
    public Notification build(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_foreground_service);
            applyChannel(builder, null);
            return buildWithBuilder(context, builder, null);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_foreground_service);
            return buildWithBuilder(context, builder, null);
        } else {
            return buildNotification(context, null);
        }
    }


    /**
     * Builds an update of a posted notification. From N the builder is recovered from that
     * notification, so every attribute not set here keeps its posted value and buildWithBuilder
     * gets a null sbn; only the channel choice still reads its priority. On M the posted
     * notification is passed in and merged field by field. sbn must not be null on M and later.
     */
    public Notification buildWithStatus(Context c, StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder builder = Notification.Builder.recoverBuilder(c, sbn.getNotification());
            applyChannel(builder, sbn);
            return buildWithBuilder(c, builder, null);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(c);
            return buildWithBuilder(c, builder, sbn);
        } else {
            return buildNotification(c, sbn);
        }
    }

    /**
     * On O and later maps the priority to a channel: MAX or HIGH go to CUSTOM_HIGH, LOW to
     * CUSTOM_LOW, MIN to CUSTOM_MIN and anything else to CUSTOM_DEFAULT. With no priority it
     * borrows the posted notification's value, e.g. a posted priority of 1 (HIGH) selects
     * CUSTOM_HIGH, and with neither it uses CUSTOM_DEFAULT.
     */
    private void applyChannel(Notification.Builder nb, StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Integer p = priority;
            if (p == null) {
                if (sbn != null) {
                    p = sbn.getNotification().priority;
                }
            }
            if (p != null) {
                switch (p) {
                    case Notification.PRIORITY_MAX:
                    case Notification.PRIORITY_HIGH:
                        nb.setChannelId(NotificationHelper.Channel.CUSTOM_HIGH.getId());
                        break;
                    case Notification.PRIORITY_LOW:
                        nb.setChannelId(NotificationHelper.Channel.CUSTOM_LOW.getId());
                        break;
                    case Notification.PRIORITY_MIN:
                        nb.setChannelId(NotificationHelper.Channel.CUSTOM_MIN.getId());
                        break;
                    case Notification.PRIORITY_DEFAULT:
                    default:
                        nb.setChannelId(NotificationHelper.Channel.CUSTOM_DEFAULT.getId());
                }
            } else {
                nb.setChannelId(NotificationHelper.Channel.CUSTOM_DEFAULT.getId());
            }
        }
    }

    // removes the actions already present on the builder
    private void clearActions(Notification.Builder nb) {
        // Reaches the builder's private mActions list by reflection; if that field is missing or
        // inaccessible the exception is ignored and the recovered actions remain, with new buttons
        // appended after them.
        try {
            Field actions = nb.getClass().getDeclaredField("mActions");
            actions.setAccessible(true);
            ArrayList<Notification.Action> arrayList = (ArrayList<Notification.Action>) actions.get(nb);
            if (arrayList != null) {
                arrayList.clear();
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }

    /**
     * Builds on M and later with either a fresh or a recovered builder. Unlike buildNotification
     * it can use Icon objects, bitmaps restored from JSON, other packages' resources, runtime
     * permission checks, colourising, media sessions, a reply action and the builder's own timeout
     * from O. When sbn is null only the spec's own fields are applied, and a recovered builder
     * keeps everything else.
     */
    @TargetApi(23)
    private Notification buildWithBuilder(Context context, Notification.Builder builder, StatusBarNotification sbn) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

        Notification notification = null;
        Bundle extras = null;
        if (sbn != null) {
            notification = sbn.getNotification();
            if (notification != null) {
                extras = notification.extras;
            }
        }

        // title: we need to cache it
        if (title != null) {
            builder.setContentTitle(formatText(title));
        } else if (extras != null) {
            CharSequence extractedTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (extractedTitle != null) {
                title = extractedTitle.toString();
                builder.setContentTitle(title);
            }
        }

        if (!autoCancel && sbn != null) {
            builder.setAutoCancel(sbn.isClearable());
        } else {
            builder.setAutoCancel(autoCancel);
        }
        builder.setOnlyAlertOnce(alertOnce);
        // No level check is needed here because this path only runs on M and later.
        builder.setLocalOnly(localOnly);

        if (!persistent && sbn != null) {
            builder.setOngoing(sbn.isOngoing());
        } else {
            builder.setOngoing(persistent);
        }

        // text: we need to cache it
        if (text != null) {
            builder.setContentText(formatText(text));
        } else if (extras != null) {
            CharSequence extractedText = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (extractedText != null) {
                text = extractedText.toString();
                builder.setContentText(text);
            }
        }

        // subText: we need to cache it
        if (subText != null) {
            builder.setSubText(formatText(subText));
        } else if (extras != null) {
            CharSequence extractedSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (extractedSubText != null) {
                subText = extractedSubText.toString();
                builder.setSubText(subText);
            }
        }

        // groups
        if (groupKey != null) {
            builder.setGroup(groupKey);
            builder.setGroupSummary(groupSummary);
        } else if (notification != null) {
            groupKey = sbn.getGroupKey();
            builder.setGroupSummary(true);
        }

        if (colorBackground != null) {
            builder.setColor(colorBackground);
        } else if (notification != null) {
            builder.setColor(notification.color);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An explicit colorized flag or a new notification uses the spec's value; otherwise
            // the posted notification's colorized extra is kept.
            if (colorized || sbn == null) {
                builder.setColorized(colorized);
            } else {
                builder.setColorized(extras.getBoolean(Notification.EXTRA_COLORIZED));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off the launcher badge icon for every notification built on O and later.
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
        }

        if (number != null) {
            builder.setNumber(number);
        } else if (notification != null) {
            builder.setNumber(notification.number);
        }

        if (ledColor == null && notification != null) {
            ledColor = notification.ledARGB;
        }
        if (ledOff == null && notification != null) {
            ledOff = notification.ledOffMS;
        }
        if (ledOn == null && notification != null) {
            ledOn = notification.ledOnMS;
        }
        // On O and later a known colour is applied with fixed 100 ms on and off times; earlier
        // levels need the on and off times as well.
        if (ledColor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setLights(ledColor, 100, 100);
            } else if (ledOff != null && ledOn != null) {
                builder.setLights(ledColor, ledOn, ledOff);
            }
        }

        if (priority != null) {
            builder.setPriority(priority);
        } else if (notification != null) {
            builder.setPriority(notification.priority);
        }

        if (visibility != null) {
            builder.setVisibility(visibility);
        } else if (notification != null) {
            builder.setVisibility(notification.visibility);
        }

        builder.setProgress(0, 0, false);    // clear progress

        if (progressMax == null && extras != null) {
            progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
        }
        if (progressCurr == null && extras != null) {
            progressCurr = extras.getInt(Notification.EXTRA_PROGRESS, 0);
        }
        if (!progressIndeterminate && extras != null) {
            progressIndeterminate = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false);
        }
        if ((progressMax != null && progressCurr != null) || progressIndeterminate) {
            if (progressMax != null && progressCurr != null) {
                builder.setProgress(progressMax, progressCurr, progressIndeterminate);
            } else {
                builder.setProgress(0, 0, true);
            }
        }

        if (sound != null) {
            if (sound.equals(context.getString(R.string.default_ringtone))) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else if (ActivityPermissions.checkPermissionsOrNotify(context,
                    permissions, R.string.tap_to_fix)) {
                builder.setSound(Uri.parse(sound));
            }
        } else if (notification != null) {
            builder.setSound(notification.sound);
        }

        // prepend a zero delay to the vibration pattern
        if (vibrate != null) {
            long[] vibratePattern = new long[vibrate.length + 1];
            vibratePattern[0] = 0;
            System.arraycopy(vibrate, 0, vibratePattern, 1, vibrate.length);
            builder.setVibrate(vibratePattern);
        } else if (notification != null && notification.vibrate != null && notification.vibrate.length > 0) {
            builder.setVibrate(notification.vibrate);
        }

        if (when != null) {
            builder.setWhen(when * 1000);
            builder.setShowWhen(true);
            builder.setUsesChronometer(chronometer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setChronometerCountDown(countDown);
            }
        } else if (notification != null) {
            builder.setWhen(notification.when);
            if (!chronometer && extras != null) {
                builder.setUsesChronometer(extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
            }
            // The posted count-down flag is only copied when the spec does not ask for count-down
            // itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && extras != null && !countDown) {
                builder.setChronometerCountDown(extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
            }
        }

        // ticker: we need to cache it
        if (ticker != null) {
            // This path passes the ticker as plain text, without formatText.
            builder.setTicker(ticker);
        } else if (notification != null) {
            builder.setTicker(notification.tickerText);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the timeout is handed to the builder in milliseconds, e.g. 30 becomes
            // 30000; below O TimeoutService schedules it or cancels a previous one.
            if (timeout != null) {
                builder.setTimeoutAfter(timeout * 1000);
            } else if (notification != null) {
                builder.setTimeoutAfter(notification.getTimeoutAfter());
            }
        } else {
            if (timeout != null) {
                TimeoutService.scheduleTimeout(context, timeout, requestCodeFor("timeout"), getIdHash());
            } else {
                TimeoutService.cancelTimeout(context, requestCodeFor("timeout"));
            }
        }

        // The silence sound is chosen only in the else case: an LED colour is set while neither
        // sound nor vibration is given, or (on N and later) a posted notification has an LED
        // colour but not both vibration and sound. E.g. ledColor 0xFFFF0000 with no sound and no
        // vibrate selects the bundled silence raw resource; setting a sound leaves the sound
        // choices above untouched.
        if ((ledColor == null || sound != null || vibrate != null) &&
                (notification == null || notification.ledARGB == 0 || (notification.vibrate != null &&
                        notification.vibrate.length != 0 && notification.sound != null) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
        } else {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.silence));
        }

        // the old actions go before the reply is added, so the buttons below do not drop it
        if (buttons != null) {
            clearActions(builder);
        }
        // On N and later a reply action with remote input key "Reply_key" is added. A label allows
        // free-form text; choices split on "||" (for example "Yes||No" gives two choices) switch
        // free-form off, and that later call wins when both are given. The reply goes to
        // ReplyReceiver with the id, under the request code for "Reply_key".
        if ((replyLabel != null || replyChoices != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("Reply_key");
            if (replyLabel != null) {
                remoteInputBuilder.setLabel(replyLabel);
                remoteInputBuilder.setAllowFreeFormInput(true);
            }
            if (replyChoices != null) {
                remoteInputBuilder.setAllowFreeFormInput(false);
                remoteInputBuilder.setChoices(TextUtils.split(replyChoices, "\\|\\|"));
            }
            RemoteInput remoteInput = remoteInputBuilder.build();
            Intent intentReply = new Intent(context, ReplyReceiver.class);
            intentReply.putExtra("com.zenrotro.notificationlistener.extra.NOT_ID", id);
            PendingIntent replyPI = PendingIntent.getBroadcast(context, requestCodeFor("Reply_key"), intentReply, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Action replyAction = new Notification.Action.Builder(Icon.createWithResource(context.getPackageName(),
                    R.drawable.send), context.getString(R.string.reply), replyPI).addRemoteInput(remoteInput).build();

            builder.addAction(replyAction);
        }

        if (notification != null) {
            builder.setContentIntent(notification.contentIntent);
        } else {
            Bundle b = new Bundle();
            b.putString("com.zenrotro.notificationlistener.extra.NOT_ID", id);
            if (!TextUtils.isEmpty(clickData)) {
                b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", clickData);
            }
            b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 1);
            Intent iTap = createQueryIntent();
            PluginHelper.Event.addPassThroughData(iTap, b);
            PendingIntent piTap = PendingIntent.getBroadcast(context, requestCodeFor("tap"), iTap, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(piTap);
        }

        if (notification != null) {
            builder.setDeleteIntent(notification.deleteIntent);
        } else {
            Bundle b = new Bundle();
            b.putString("com.zenrotro.notificationlistener.extra.NOT_ID", id);
            if (!TextUtils.isEmpty(dismissData)) {
                b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", dismissData);
            }
            b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 2);
            Intent iSwipe = createQueryIntent();
            PluginHelper.Event.addPassThroughData(iSwipe, b);
            PendingIntent piSwipe = PendingIntent.getBroadcast(context, requestCodeFor("swipe"), iSwipe, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(piSwipe);
        }

        // Same icon precedence as the pre-M path, but a contacts URI needs READ_CONTACTS and any
        // other content URI needs the storage permission; when one is denied nothing is set and
        // the builder keeps its current large icon.
        Bitmap bitmap = largeIconBitmap;
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        } else if (largeIconUri != null) {
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(largeIconUri.getScheme())) {
                try {
                    final int size = context.getResources().getDimensionPixelSize(R.dimen.large_icon_size);
                    bitmap = BitmapUtils.decodeSampledBitmap(context, largeIconUri, size, size);
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                } catch (Exception ignored) {
                }
            } else {
                if (ContentResolver.SCHEME_CONTENT.equals(largeIconUri.getScheme())
                && "com.android.contacts".equals(largeIconUri.getAuthority())) {
                    if (ActivityPermissions.checkPermissionsOrNotify(context,
                            new String[]{Manifest.permission.READ_CONTACTS}, R.string.tap_to_fix)) {
                        try {
                            bitmap = BitmapUtils.loadContactPhoto(context.getContentResolver(), largeIconUri, false);
                            if (bitmap != null) {
                                builder.setLargeIcon(bitmap);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    if (ActivityPermissions.checkPermissionsOrNotify(context,
                            permissions, R.string.tap_to_fix)) {

                        DocumentFile file = ContentFileLoader.open(context, largeIconUri, getUriResolver(context).getMimeType(context, largeIconUri));

                        if (file != null && file.canRead()) {
                            try {
                                final int size = context.getResources().getDimensionPixelSize(R.dimen.large_icon_size);
                                bitmap = BitmapUtils.decodeSampledBitmap(context, file.getUri(), size, size);
                                if (bitmap != null) {
                                    builder.setLargeIcon(bitmap);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        } else if (notification != null) {
            builder.setLargeIcon(notification.getLargeIcon());
        }

        CharSequence[] postedLines = null;
        if (lines == null && extras != null) {
            postedLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        }
        Bitmap pictureBitmap = null;
        if (pictureUri == null && extras != null) {
            pictureBitmap = extras.getParcelable(Notification.EXTRA_PICTURE);
        }
        CharSequence summaryText = null;
        if (this.summaryText == null && extras != null) {
            summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        }

        // More than three buttons always give MediaStyle with the first three actions in the
        // compact view, whether or not the mediaStyle flag is set.
        if (buttons != null && buttons.length > 3) {
            builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        } else if (mediaStyle) {
            // A MediaSession is only created on O and later when the notification is colorized,
            // explicitly or by the posted extra, and its token is attached to the style in each
            // button-count branch.
            MediaSession session = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // extras is null when sbn is null: a new notification has no base to colour from.
                if (colorized || (extras != null && extras.getBoolean(Notification.EXTRA_COLORIZED))) {
                    session = new MediaSession(context, "custom");
                }
            }
            Notification.MediaStyle style = new Notification.MediaStyle();
            if (buttons == null || buttons.length == 0) {
                if (session != null) {
                    style.setMediaSession(session.getSessionToken());
                }
                builder.setStyle(style);
            } else if (buttons.length == 1) {
                if (session != null) {
                    style.setMediaSession(session.getSessionToken());
                }
                style.setShowActionsInCompactView(0);
                builder.setStyle(style);
            } else if (buttons.length == 2) {
                if (session != null) {
                    style.setMediaSession(session.getSessionToken());
                }
                style.setShowActionsInCompactView(0, 1);
                builder.setStyle(style);
            } else {
                if (session != null) {
                    style.setMediaSession(session.getSessionToken());
                }
                style.setShowActionsInCompactView(0, 1, 2);
                builder.setStyle(style);
            }
        } else if ((lines != null && lines.length > 0) || (postedLines != null && postedLines.length > 0)) {
            Notification.InboxStyle style = new Notification.InboxStyle();
            if (this.summaryText != null) {
                style.setSummaryText(formatText(this.summaryText));
            } else if (summaryText != null) {
                style.setSummaryText(summaryText);
            }
            if (this.lines != null) {
                for (String line : this.lines) {
                    style.addLine(formatText(line));
                }
            } else if (postedLines != null) {
                for (CharSequence line : postedLines) {
                    style.addLine(line);
                }
            }
            if (this.title != null) {
                style.setBigContentTitle(formatText(this.title));
            }
            builder.setStyle(style);
        } else if (pictureUri != null || pictureBitmap != null || this.pictureBitmap != null) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            if (this.summaryText != null) {
                style.setSummaryText(formatText(this.summaryText));
            } else if (summaryText != null) {
                style.setSummaryText(summaryText);
            }
            if (this.title != null) {
                style.setBigContentTitle(formatText(this.title));
            }
            // bitmap is the large icon resolved above; from M the posted icon is read through
            // getLargeIcon as an Icon.
            if (bitmap != null) {
                style.bigLargeIcon(bitmap);
            } else if (notification != null) {
                style.bigLargeIcon(notification.getLargeIcon());
            }
            if (this.pictureBitmap != null) {
                style.bigPicture(this.pictureBitmap);
                builder.setStyle(style);
            } else if (pictureUri != null) {
                if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(pictureUri.getScheme())) {
                    try {
                        final int w = context.getResources().getDimensionPixelSize(R.dimen.picture_w);
                        final int h = context.getResources().getDimensionPixelSize(R.dimen.picture_h);
                        style.bigPicture(BitmapUtils.decodeSampledBitmap(context, pictureUri, w, h));
                        builder.setStyle(style);
                    } catch (Exception ignored) {
                    }
                } else {
                    if (ContentResolver.SCHEME_CONTENT.equals(pictureUri.getScheme())
                    && "com.android.contacts".equals(pictureUri.getAuthority())) {
                        try {
                            bitmap = BitmapUtils.loadContactPhoto(context.getContentResolver(), pictureUri, true);
                            if (bitmap != null) {
                                style.bigPicture(bitmap);
                                builder.setStyle(style);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        if (ActivityPermissions.checkPermissionsOrNotify(context,
                                permissions, R.string.tap_to_fix)) {
                            DocumentFile file = ContentFileLoader.open(context, pictureUri, getUriResolver(context).getMimeType(context, pictureUri));

                            if (file != null && file.canRead()) {
                                try {
                                    final int w = context.getResources().getDimensionPixelSize(R.dimen.picture_w);
                                    final int h = context.getResources().getDimensionPixelSize(R.dimen.picture_h);
                                    style.bigPicture(BitmapUtils.decodeSampledBitmap(context, file.getUri(), w, h));
                                    builder.setStyle(style);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            } else {
                style.bigPicture(pictureBitmap);
                builder.setStyle(style);
            }
        } else if (text != null) {
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.bigText(formatText(text));
            if (this.summaryText != null) {
                style.setSummaryText(formatText(this.summaryText));
            } else if (summaryText != null) {
                style.setSummaryText(summaryText);
            }
            if (this.title != null) {
                style.setBigContentTitle(formatText(this.title));
            }
            builder.setStyle(style);
        }

        // Small icon precedence on M and later: a bitmap restored from JSON, an android.resource
        // URI (this app or another package), a content URI behind the storage permission, rendered
        // icon text, then the posted icon (its resource id, or its Icon when the id is 0). Below N
        // a last fallback uses ic_foreground_service; from N build() has already set it or the
        // recovered builder keeps the posted one.
        if (smallIconBitmap != null) {
            builder.setSmallIcon(Icon.createWithBitmap(smallIconBitmap));
        } else if (smallIconUri != null && smallIconUri.getScheme().equals("android.resource")) {
            String packageName = smallIconUri.getHost();
            List<String> segments = smallIconUri.getPathSegments();
            if (segments != null && segments.size() >= 2) {
                String type = segments.get(0);
                String name = segments.get(1);
                // The same substring match as in loadSmallIcon decides between this app's
                // resources and another package's.
                if (packageName.contains(context.getPackageName())) {
                    int id = context.getResources().getIdentifier(name, type, context.getPackageName());
                    if (id == 0) {
                        builder.setSmallIcon(R.drawable.ic_foreground_service);
                    } else {
                        builder.setSmallIcon(id);
                    }
                } else {
                    Context packageContext = null;
                    try {
                        packageContext = context.createPackageContext(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // After the fallback icon is set, packageContext stays null and the lookup
                        // below is skipped.
                        builder.setSmallIcon(R.drawable.ic_foreground_service);
                    }
                    if (packageContext != null) {
                        int id = packageContext.getResources().getIdentifier(name, type, packageName);
                        if (id == 0) {
                            builder.setSmallIcon(R.drawable.ic_foreground_service);
                        } else {
                            builder.setSmallIcon(Icon.createWithResource(packageContext, id));
                        }
                    }
                }
            }
            else {
                builder.setSmallIcon(R.drawable.ic_foreground_service);
            }
        } else if (smallIconUri != null && ContentResolver.SCHEME_CONTENT.equals(smallIconUri.getScheme())) {

            // With the permission denied nothing is set, so the builder keeps the icon it already
            // had.
            if (ActivityPermissions.checkPermissionsOrNotify(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, R.string.tap_to_fix)) {

                DocumentFile file = ContentFileLoader.open(context, smallIconUri, getUriResolver(context).getMimeType(context, smallIconUri));

                if (file != null && file.canRead()) {
                    try {
                        final int size = context.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                        builder.setSmallIcon(Icon.createWithBitmap(BitmapUtils.decodeSampledBitmap(context, file.getUri(), size, size)));
                    } catch (Exception ignored) {
                    }
                }
                else {
                    builder.setSmallIcon(R.drawable.ic_foreground_service);
                }
            }
        } else if (smallIconText != null) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.iconTextSize));
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.LEFT);
            float baseline = -textPaint.ascent(); // ascent() is negative
            int width = (int) (textPaint.measureText(smallIconText) + 0.5f); // round
            int height = (int) (baseline + textPaint.descent() + 0.5f);
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);
            canvas.drawText(smallIconText, 0, baseline, textPaint);
            builder.setSmallIcon(Icon.createWithBitmap(image));
        } else if (notification != null) {
            if (notification.icon != 0) {
                builder.setSmallIcon(notification.icon);
            } else {
                builder.setSmallIcon(notification.getSmallIcon());
            }
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setSmallIcon(Icon.createWithResource(context.getPackageName(), R.drawable.ic_foreground_service));
        }

        // Buttons on M and later prefer bitmaps restored from JSON, indexed by position; otherwise
        // the icon URI's host selects this app's resources or another package's, opened with
        // CONTEXT_RESTRICTED. A button whose package cannot be opened produces no action and is
        // left out.
        if (buttons != null) {
            int idx = 1;
            for (NotificationItem button : buttons) {
                Bundle b = new Bundle();
                b.putString("com.zenrotro.notificationlistener.extra.NOT_ID", id);
                b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_BUT_ID", button.getItemId());
                b.putInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", 3);
                if (!TextUtils.isEmpty(button.getData())) {
                    b.putString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", button.getData());
                }
                Intent it = createQueryIntent();
                PluginHelper.Event.addPassThroughData(it, b);
                PendingIntent pit = PendingIntent.getBroadcast(context, (id + idx).hashCode(), it, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Action act = null;
                // Bitmaps restored from JSON take precedence over resource lookup. idx advances for
                // every button, also a skipped one, so each keeps its own bitmap and request code.
                if (buttonBitmaps != null && buttonBitmaps[idx - 1] != null) {
                    act = new Notification.Action.Builder(Icon.createWithBitmap(buttonBitmaps[idx - 1]), button.getText(),
                            pit).build();
                } else {
                    // The icon URI's path segments are the resource type followed by the name, the
                    // same layout as for the small icon.
                    String packageName = button.getIcon().getHost();
                    List<String> segments = button.getIcon().getPathSegments();
                    String type = segments.get(0);
                    String name = segments.get(1);
                    if (packageName.contains(context.getPackageName())) {
                        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
                        act = new Notification.Action.Builder(Icon.createWithResource(context.getPackageName(), id),
                                button.getText(), pit).build();
                    } else {
                        Context packageContext = null;
                        try {
                            packageContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (packageContext != null) {
                            int id = packageContext.getResources().getIdentifier(name, type, packageContext.getPackageName());
                            act = new Notification.Action.Builder(Icon.createWithResource(packageContext.getPackageName(), id),
                                    button.getText(), pit).build();
                        }
                    }
                }
                if (act != null) {
                    builder.addAction(act);
                }
                idx++;
            }
        } else if (notification != null && notification.actions != null) {
            for (Notification.Action act : notification.actions) {
                builder.addAction(act);
            }
        }

        return builder.build();

    }

    /**
     * Creates the query-request broadcast used for taps, swipes and buttons; its extra names
     * QueryActionActivity by class name, and callers add the pass-through bundle before wrapping
     * it in a PendingIntent.
     */
    public static Intent createQueryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryActionActivity.class.getName());
    }

    /**
     * Writes the spec as JSON for fromJson. Booleans and id are always written, and most other
     * fields only when set; dismissdata and clickdata are put unconditionally, and org.json drops
     * a key whose value is null. "ver" records the app version. With serializeImages, the small
     * icon, large icon, picture and each button icon are decoded, base64-encoded and recycled
     * right after encoding.
     */
    public String toJson(Context c) throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put("ver", AppInfo.getVersion(c));
        jRoot.put("id", id);

        if (title != null) {
            jRoot.put("title", title);
        }
        if (smallIconUri != null) {
            jRoot.put("smallicon", smallIconUri.toString());
        }
        if (smallIconText != null) {
            jRoot.put("smallicontext", smallIconText);
        }
        if (text != null) {
            jRoot.put("text", text);
        }

        jRoot.put("localonly", localOnly);
        jRoot.put("persistent", persistent);
        jRoot.put("onlyalertonce", alertOnce);
        jRoot.put("isgroupsummary", groupSummary);

        if (subText != null) {
            jRoot.put("subtext", subText);
        }
        if (ticker != null) {
            jRoot.put("ticker", ticker);
        }
        if (when != null) {
            jRoot.put("when", when);
        }

        if (summaryText != null) {
            jRoot.put("summarytext", summaryText);
        }
        if (lines != null) {
            JSONArray jLines = new JSONArray(Arrays.asList(lines));
            jRoot.put("lines", jLines);
        }

        if (colorBackground != null) {
            jRoot.put("colorbackground", colorBackground);
        }
        if (largeIconUri != null) {
            jRoot.put("largeicon", largeIconUri);
        }
        if (pictureUri != null) {
            jRoot.put("picture", pictureUri);
        }

        if (ledColor != null) {
            jRoot.put("ledcolor", ledColor);
        }
        if (ledOn != null) {
            jRoot.put("ledon", ledOn);
        }
        if (ledOff != null) {
            jRoot.put("ledoff", ledOff);
        }

        jRoot.put("autocancel", autoCancel);
        if (priority != null) {
            jRoot.put("priority", priority);
        }
        if (visibility != null) {
            jRoot.put("visibility", visibility);
        }
        if (sound != null) {
            jRoot.put("sound", sound);
        }
        if (vibrate != null) {
            JSONArray jVibrate = new JSONArray(vibrate);
            jRoot.put("vibrate", jVibrate);
        }

        if (groupKey != null) {
            jRoot.put("groupkey", groupKey);
        }
        if (progressMax != null) {
            jRoot.put("progressmax", progressMax);
        }
        if (progressCurr != null) {
            jRoot.put("progresscurr", progressCurr);
        }
        jRoot.put("progressindeterminate", progressIndeterminate);

        if (replyLabel != null) {
            jRoot.put("replylabel", replyLabel);
        }
        if (replyChoices != null) {
            jRoot.put("replychoices", replyChoices);
        }

        jRoot.put("chronometer", chronometer);
        jRoot.put("countdown", countDown);

        jRoot.put("dismissdata", dismissData);
        jRoot.put("clickdata", clickData);

        jRoot.put("usehtml", html);
        jRoot.put("usemediastyle", mediaStyle);
        jRoot.put("colorized", colorized);
        if (timeout != null) {
            jRoot.put("timeout", timeout);
        }
        if (number != null) {
            jRoot.put("number", number);
        }

        if (buttons != null) {
            JSONArray jButtons = new JSONArray();
            for (NotificationItem item : buttons) {
                jButtons.put(item.toJson());
            }
            jRoot.put("buttons", jButtons);
        }

        if (serializeImages) {
            Bitmap bitmap = loadSmallIcon(c);
            if (bitmap != null) {
                jRoot.put("smalliconbin", BitmapUtils.toBase64(bitmap));
                bitmap.recycle();
            }
            bitmap = loadLargeIcon(c);
            if (bitmap != null) {
                jRoot.put("largeiconbin", BitmapUtils.toBase64(bitmap));
                bitmap.recycle();
            }
            bitmap = loadPicture(c);
            if (bitmap != null) {
                jRoot.put("picturebin", BitmapUtils.toBase64(bitmap));
                bitmap.recycle();
            }
            // Button bitmaps use 0-based keys buttonbin0, buttonbin1 and so on, matching array
            // positions rather than the buttons' 1-based item ids.
            if (buttons != null) {
                for (int i = 0; i < buttons.length; i++) {
                    bitmap = loadButtonIcon(c, i);
                    if (bitmap != null) {
                        jRoot.put("buttonbin" + i, BitmapUtils.toBase64(bitmap));
                        bitmap.recycle();
                    }
                }
            }
        }

        return jRoot.toString();
    }

    /**
     * Decodes the icon of the button at a 0-based index for toJson. Below M only this app's
     * resources are used, with ic_foreground_service as fallback; from M a URI without a host
     * gives null, and the host selects this app's package or a restricted package context, with
     * null when that package cannot be opened.
     */
    private Bitmap loadButtonIcon(Context context, int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<String> segments = buttons[index].getIcon().getPathSegments();
            if (segments != null && segments.size() >= 2) {
                String type = segments.get(0);
                String name = segments.get(1);
                int resId = context.getResources().getIdentifier(name, type, context.getPackageName());
                if (resId == 0) {
                    return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
                }
                return BitmapUtils.drawableToBitmap(context, resId);
            }
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_foreground_service);
        }
        String packageName = buttons[index].getIcon().getHost();
        if (packageName == null) {
            return null;
        }
        List<String> segments = buttons[index].getIcon().getPathSegments();
        String type = segments.get(0);
        String name = segments.get(1);
        if (packageName.contains(context.getPackageName())) {
            return BitmapUtils.drawableToBitmap(context, context.getResources().getIdentifier(name, type, context.getPackageName()));
        }
        Context packageContext = null;
        try {
            packageContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (packageContext != null) {
            return BitmapUtils.drawableToBitmap(packageContext, packageContext.getResources().getIdentifier(name, type, packageName));
        }
        return null;
    }

    public boolean isSerializeImages() {
        return serializeImages;
    }

    /**
     * Replaces the fields with values parsed from the JSON in text, so text must hold toJson
     * output (sub-action 6) and is overwritten by the stored text; a second call would parse that
     * instead. Missing id, localonly, persistent, onlyalertonce, isgroupsummary, autocancel,
     * progressindeterminate, chronometer or countdown throws JSONException. subAction, cloneKey
     * and serializeImages are left as they were.
     */
    public void fromJson(Context context) throws JSONException {

        JSONObject jRoot = new JSONObject(text);

        this.id = jRoot.getString("id");
        this.text = optStringOr(jRoot, "text", null);

        this.localOnly = jRoot.getBoolean("localonly");
        this.persistent = jRoot.getBoolean("persistent");
        this.alertOnce = jRoot.getBoolean("onlyalertonce");
        this.groupSummary = jRoot.getBoolean("isgroupsummary");

        // A missing title becomes "" rather than null, so a restored spec never takes its title
        // from a posted notification.
        this.title = optStringOr(jRoot, "title", "");
        this.subText = optStringOr(jRoot, "subtext", null);
        this.ticker = optStringOr(jRoot, "ticker", null);
        // has() is checked first so that an absent key becomes null, meaning "unset", instead of
        // optLong's 0.
        this.when = jRoot.has("when") ? jRoot.optLong("when") : null;
        this.timeout = jRoot.has("timeout") ? jRoot.optLong("timeout") : null;
        this.number = jRoot.has("number") ? jRoot.optInt("number") : null;

        this.summaryText = optStringOr(jRoot, "summarytext", null);
        this.html = jRoot.optBoolean("usehtml", false);
        this.mediaStyle = jRoot.optBoolean("usemediastyle", false);
        this.colorized = jRoot.optBoolean("colorized", false);

        JSONArray jLines = jRoot.optJSONArray("lines");
        if (jLines != null) {
            lines = new String[jLines.length()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = jLines.getString(i);
            }
        }

        this.colorBackground = jRoot.has("colorbackground") ? jRoot.optInt("colorbackground") : null;

        // A URI that fails to parse is skipped and leaves the field as it was.
        try {
            if (jRoot.has("smallicon")) {
                this.smallIconUri = Uri.parse(optStringOr(jRoot, "smallicon", null));
            }
        } catch (Exception ignored) {
        }
        this.smallIconText = optStringOr(jRoot, "smallicontext", null);
        try {
            if (jRoot.has("largeicon")) {
                this.largeIconUri = Uri.parse(optStringOr(jRoot, "largeicon", null));
            }
        } catch (Exception ignored) {
        }
        try {
            if (jRoot.has("picture")) {
                this.pictureUri = Uri.parse(optStringOr(jRoot, "picture", null));
            }
        } catch (Exception ignored) {
        }

        this.ledColor = jRoot.has("ledcolor") ? jRoot.optInt("ledcolor") : null;
        this.ledOn = jRoot.has("ledon") ? jRoot.optInt("ledon") : null;
        this.ledOff = jRoot.has("ledoff") ? jRoot.optInt("ledoff") : null;

        this.autoCancel = jRoot.getBoolean("autocancel");
        this.priority = jRoot.has("priority") ? jRoot.optInt("priority") : null;
        this.visibility = jRoot.has("visibility") ? jRoot.optInt("visibility") : null;
        this.sound = optStringOr(jRoot, "sound", null);

        JSONArray jVibrate = jRoot.optJSONArray("vibrate");
        if (jVibrate != null) {
            vibrate = new long[jVibrate.length()];
            for (int i = 0; i < vibrate.length; i++) {
                vibrate[i] = jVibrate.getLong(i);
            }
        }

        this.groupKey = optStringOr(jRoot, "groupkey", null);
        this.progressMax = jRoot.has("progressmax") ? jRoot.optInt("progressmax") : null;
        this.progressCurr = jRoot.has("progresscurr") ? jRoot.optInt("progresscurr") : null;
        this.progressIndeterminate = jRoot.getBoolean("progressindeterminate");

        this.replyLabel = optStringOr(jRoot, "replylabel", null);
        this.replyChoices = optStringOr(jRoot, "replychoices", null);
        this.chronometer = jRoot.getBoolean("chronometer");
        this.countDown = jRoot.getBoolean("countdown");

        this.dismissData = optStringOr(jRoot, "dismissdata", null);
        this.clickData = optStringOr(jRoot, "clickdata", null);

        JSONArray jButtons = jRoot.optJSONArray("buttons");
        if (jButtons != null) {
            buttons = new NotificationItem[jButtons.length()];
            for (int i = 0; i < buttons.length; i++) {
                JSONObject jBtn = jButtons.getJSONObject(i);
                buttons[i] = NotificationItem.fromJson(context, jBtn);
            }
        }

        // Large icon and picture bitmaps are restored on every level because both builder paths
        // use them.
        String bin = optStringOr(jRoot, "largeiconbin", null);
        if (bin != null) {
            largeIconBitmap = BitmapUtils.fromBase64(bin);
        }
        String base64 = optStringOr(jRoot, "picturebin", null);
        if (base64 != null) {
            pictureBitmap = BitmapUtils.fromBase64(base64);
        }

        // The small icon and button bitmaps are only restored on M and later, the only level where
        // buildWithBuilder can use them as Icon bitmaps; buttonBitmaps is sized to buttons so
        // position i matches buttonbin i.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            base64 = optStringOr(jRoot, "smalliconbin", null);
            if (base64 != null) {
                smallIconBitmap = BitmapUtils.fromBase64(base64);
            }
            if (buttons != null) {
                buttonBitmaps = new Bitmap[buttons.length];
                for (int i = 0; i < buttons.length; i++) {
                    base64 = optStringOr(jRoot, "buttonbin" + i, null);
                    if (base64 != null) {
                        buttonBitmaps[i] = BitmapUtils.fromBase64(base64);
                    }
                }
            }
        }
    }

    /**
     * Treats a missing key and an empty string alike: both return fallback, e.g. "subtext": ""
     * restores subText as null.
     */
    private static String optStringOr(JSONObject jRoot, String key, String fallback) {
        String res = jRoot.optString(key, "");
        return res.isEmpty() ? fallback : res;
    }

}
