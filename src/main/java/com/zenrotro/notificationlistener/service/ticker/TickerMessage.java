/*
 * Holds one ticker entry: its text, optionally cut to a size limit, an icon in one of several
 * forms, and the scroll state TickerView uses while showing it. A message built from a
 * notification takes its text and icon from that notification. A message built from plain text may
 * carry an icon string, which loadIcon turns into a resource id or an Icon on the worker thread
 * before display. TickerShowTask then chooses among iconRes, icon and the default resource, and
 * ScrollRunnable drives scrollLine, shownCount and repeatCount.
 */
package com.zenrotro.notificationlistener.service.ticker;

import android.Manifest;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.documentfile.provider.DocumentFile;
import app.notification.BitmapUtils;
import app.permission.ActivityPermissions;
import app.common.storage.ContentFileLoader;
import app.common.storage.UriHelper;

import com.zenrotro.notificationlistener.R;

import java.util.List;

public class TickerMessage
{
    private String text;
    private Icon icon;
    /**
     * Drawable resource id, where 0 means none. TickerShowTask loads it from the posting app's
     * resources, or from this app's resources when an icon URI set it.
     */
    private int iconRes;
    private String packageName;
    /**
     * Pixel offset the text was last scrolled to. It becomes the start of the next scroll
     * animation.
     */
    private int scrollLine;
    /**
     * Number of scroll steps run so far. When it reaches repeatCount - 1, the last line has been
     * shown.
     */
    private int shownCount;
    /**
     * Raw icon string from the plain-text constructor: an android.resource URI, a content URI, or
     * literal text to draw.
     */
    private String iconUri;
    private boolean dismissed;
    private int repeatCount;

    public TickerMessage(StatusBarNotification sbn, Integer size)
    {
        // tickerText must be non-null here; hasTickerText tests exactly that.
        this.text = sbn.getNotification().tickerText.toString();
        if(size != null && size > 0)
        {
            // A positive size keeps at most that many chars: size 10 leaves the first 10 of a
            // 25-char text and all 6 of a 6-char text.
            this.text = this.text.substring(0, Math.min(size, this.text.length()));
        }

        this.packageName = sbn.getPackageName();
        this.icon = null;
        // The icon is looked up in order: an int under EXTRA_SMALL_ICON, then an Icon parcelable
        // under the same key, then the notification's icon field.
        this.iconRes = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON, 0);
        if(this.iconRes == 0)
        {
            this.icon = sbn.getNotification().extras.getParcelable(Notification.EXTRA_SMALL_ICON);
            if(this.icon == null)
                this.iconRes =  sbn.getNotification().icon;
        }
        this.scrollLine = 0;
        this.shownCount = 0;
        this.iconUri = null;
        this.dismissed = false;
        this.repeatCount = 0;
    }

    void loadIcon(Context ctx)
    {
        // Messages built from a notification have no iconUri and keep the icon chosen in the
        // constructor.
        if(this.iconUri == null || this.iconUri.isEmpty())
            return;

        Uri uri = Uri.parse(this.iconUri);
        if(ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()))
        {
            String pkg = uri.getHost();
            List<String> segments  = uri.getPathSegments();
            // A URI without both a type and a name segment falls back to the default icon.
            if(segments == null || segments.size() < 2)
            {
                this.iconRes = R.drawable.ic_foreground_service;
                return;
            }
            String type = segments.get(0);
            String name = segments.get(1);

            // This app's own resources are kept as an id. Because hasUri is true, TickerShowTask
            // loads that id with setImageResource.
            if(pkg != null && pkg.contains(ctx.getPackageName()))
            {
                int resId = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
                if (resId == 0)
                {
                    this.iconRes = R.drawable.ic_foreground_service;
                }
                else
                {
                    this.iconRes = resId;
                }
            }
            else
            {
                Context context = null;
                try
                {
                    // Another app's resources need a package context. An unknown package sets the
                    // default icon and leaves context null.
                    context = ctx.createPackageContext(pkg, 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    this.iconRes = R.drawable.ic_foreground_service;
                }

                if(context != null)
                {
                    int resId = context.getResources().getIdentifier(name, type, pkg);
                    if (resId == 0)
                    {
                        this.iconRes = R.drawable.ic_foreground_service;
                    }
                    else
                    {
                        // A foreign resource id means something only in its own package, so it is
                        // wrapped in an Icon bound to that package's context.
                        this.icon = Icon.createWithResource(context, resId);
                    }
                }
            }

        }
        else if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
        {
            // Reading a content URI needs storage permission. If the check fails, no icon is set
            // and TickerShowTask shows the default resource.
            if(ActivityPermissions.checkPermissionsOrNotify(ctx, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, R.string.tap_to_fix))
            {
                UriHelper uriHelper = new UriHelper(ctx);
                DocumentFile file = ContentFileLoader.open(ctx, uri, uriHelper.getMimeType(ctx, uri));

                if (file != null && file.canRead())
                {
                    try
                    {
                        // The image is decoded to about small_icon_size in both dimensions. Any
                        // exception leaves the icon unset.
                        int size = ctx.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                        android.graphics.Bitmap b = BitmapUtils.decodeSampledBitmap(ctx, file.getUri(), size, size);
                        this.icon = Icon.createWithBitmap(b);
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
            }
        }
        else
        {
            // Any other string is drawn as white text onto a bitmap just big enough to hold it,
            // and that bitmap becomes the icon.
            String code = this.iconUri;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(ctx.getResources().getDimensionPixelSize(R.dimen.iconTextSize));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.LEFT);
            float baseline = -textPaint.ascent(); // ascent() is negative
            float width = textPaint.measureText(code);
            // Height spans ascent plus descent. Adding 0.5 before the int cast rounds to the
            // nearest pixel, so a width of 41.6 becomes 42 rather than 41.
            float height = baseline + textPaint.descent() + 0.5f;

            Bitmap image = Bitmap.createBitmap((int) (width + 0.5f), (int) (height), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);
            canvas.drawText(code, 0, baseline, textPaint);
            this.icon = Icon.createWithBitmap(image);
        }
    }

    void incrementShown()
    {
        this.shownCount++;
    }

    String getPackageName()
    {
        return this.packageName;
    }

    int getShownCount()
    {
        return this.shownCount;
    }

    Icon getIcon()
    {
        return this.icon;
    }

    int getIconRes()
    {
        return this.iconRes;
    }

    int getScrollLine()
    {
        return this.scrollLine;
    }

    String getText()
    {
        return this.text;
    }

    int getRepeatCount()
    {
        return this.repeatCount;
    }

    boolean isDismissed()
    {
        return this.dismissed;
    }

    boolean hasUri()
    {
        return this.iconUri != null;
    }

    /**
     * Never below 1, so a text with no laid-out lines still counts as one. ScrollRunnable stops
     * after repeatCount - 1 scroll steps.
     */
    void setRepeatCount(int count)
    {
        if(count < 1)
            this.repeatCount = 1;
        else
            this.repeatCount = count;
    }


    /**
     * Builds a message from plain text; a non-empty iconUri is resolved later in loadIcon.
     */
    public TickerMessage(String text, String iconUri, Integer size)
    {
        this.text = text;
        if(size != null && size > 0)
        {
            this.text = this.text.substring(0, Math.min(size, this.text.length()));
        }

        if(iconUri != null)
        {
            this.iconUri = iconUri;
        }
        this.icon = null;
        this.iconRes =  0;
        this.packageName = null;

        this.scrollLine = 0;
        this.shownCount = 0;
        this.dismissed = false;
        this.repeatCount = 0;
    }

    void setScrollLine(int scrollLine)
    {
        this.scrollLine = scrollLine;
    }

	/**
	 * Guards the notification constructor, which reads tickerText without a null check.
	 */
	public static boolean hasTickerText(StatusBarNotification sbn)
	{
		if(sbn == null)
		    return false;

		Notification n = sbn.getNotification();
        return n != null && n.tickerText != null;

    }

    /**
     * After a double tap, any pending scroll step returns and leaves removal to the dismiss
     * animation.
     */
    void dismiss()
    {
        this.dismissed = true;
    }
}
