package app.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Utility methods for the bitmaps. */

public class BitmapUtils {

    /**
     * Provide a bitmap from a VectorDrawable or a regular Bitmap.
     * @param context a target context.
     * @param drawableId resource identifier.
     * @return the valid bitmap otherwise <code>null</code> is returned.
     */
    public static Bitmap drawableToBitmap(@NonNull final Context context, final int drawableId) {
        // Returns null for drawables that are neither bitmaps nor vectors, or for vectors below
        // Lollipop.
        Bitmap bitmap = null;
        final Drawable myDrawable = ContextCompat.getDrawable(context, drawableId);
        if (myDrawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) myDrawable;
            bitmap = bitmapDrawable.getBitmap();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                myDrawable instanceof VectorDrawable) {
            // Render the vector drawable into a bitmap of its intrinsic size.
            bitmap = Bitmap.createBitmap(myDrawable.getIntrinsicWidth(),
                    myDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, otherwise the drawable renders at zero size.
            myDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            myDrawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Convert to base64 string.
     * @param bitmap the original bitmap.
     * @return the converted base64 string.
     */
    public static String toBase64(final Bitmap bitmap) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        final byte[] byteArray = stream.toByteArray();
        // URL_SAFE here must match the flag used in fromBase64; mixing flags fails decoding for
        // '+' and '/'.
        return Base64.encodeToString(byteArray, Base64.URL_SAFE);
    }

    /**
     * Create bitmap from base64 encoded string.
     * @param base64Image the base64 encoded string.
     * @return the valid bitmap otherwise <code>null</code> is returned.
     */
    public static Bitmap fromBase64(final String base64Image) {
        try {
            final byte[] encodeByte = Base64.decode(base64Image, Base64.URL_SAFE);
            if (encodeByte == null) {
                return null;
            }
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads a contact’s photo thumbnail as a Bitmap based on an contact’s Uri.
     * @param contentResolver a content resolver instance.
     * @param itemUri a contact uri.
     * @param preferHigher <code>true</code> prefer to get the higher resolution.
     * @return the contact bitmap otherwise <code>null</code> is returned.
     */
    public static Bitmap loadContactPhoto(
            final ContentResolver contentResolver, final Uri itemUri,
            final boolean preferHigher) {

        Uri uri = itemUri;
        // A URI ending in the photo subpath is trimmed, including its slash, back to the contact
        // URI the contacts API expects; "display_photo" is tested first because it also ends with
        // "photo".
        if (uri.toString().endsWith("display_photo")) {
            uri = Uri.parse(uri.toString().substring(0,
                    uri.toString().length() - "display_photo".length() - 1));
        } else if (uri.toString().endsWith("photo")) {
            uri = Uri.parse(uri.toString().substring(0,
                    uri.toString().length() - "photo".length() - 1));
        }
        // The returned stream is closed once it has been decoded.
        final InputStream photoIs = ContactsContract.Contacts.openContactPhotoInputStream(
                contentResolver, uri, preferHigher);
        if (photoIs == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(photoIs);
        } finally {
            try {
                photoIs.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Calculates the scale factor for the bitmap.
     * @param options a bitmap config.
     * @param reqWidth requested width.
     * @param reqHeight requested height.
     * @return the calculated scale size.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
                                             final int reqHeight) {

        int sampleSize = 1;
        int bitmapHeight = options.outHeight;
        final int bitmapWidth = options.outWidth;

        // Returns the smaller of the two rounded ratios, so the result is at least as large as
        // both requested sizes. Example: 4000x3000 into 1000x1000 gives ratios 3 and 4, so sample
        // size 3. Zero requested sizes divide by zero into infinity and round to
        // Integer.MAX_VALUE.
        if (bitmapHeight > reqHeight || bitmapWidth > reqWidth) {

            bitmapHeight = Math.round((float) bitmapHeight / (float) reqHeight);

            final int widthRatio = Math.round((float) bitmapWidth / (float) reqWidth);

            sampleSize = bitmapHeight < widthRatio ? bitmapHeight : widthRatio;
        }

        return sampleSize;
    }

    /**
     * Create a resized bitmap from an existing bitmap. If exists.
     * @param context a target context
     * @param itemUri bitmap content resolver uri.
     * @param reqWidth requested bitmap width.
     * @param reqHeight requested bitmap height.
     * @return new created bitmap.
     */
    @Nullable
    public static Bitmap decodeSampledBitmap(@NonNull Context context, Uri itemUri, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // For android.resource URIs the host is the package name, and the path is type then entry
        // name.
        String packageName = itemUri.getHost();
        List<String> parts = itemUri.getPathSegments();

        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(itemUri.getScheme()) && parts != null && parts.size() >= 2) {
            String type = parts.get(0);
            String name = parts.get(1);
            Context remoteContext;
            try {
                // A restricted context loads only resources, not code, from the other package.
                remoteContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
            } catch  (PackageManager.NameNotFoundException ex) {
                return null;
            }

            // getIdentifier returns 0 when the resource does not exist, handled below.
            int resId = remoteContext.getResources().getIdentifier(name, type, packageName);
            // determine drawable size
            if (resId != 0) {
                // First pass: measure the image bounds
                BitmapFactory.decodeResource(remoteContext.getResources(), resId, options);
                // Raw measure ready now injust change flags...
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(remoteContext.getResources(), resId, options);
            } else {
                return null;
            }
        } else {
            // Bounds-only decoding consumes the stream, so a fresh stream is opened for the real
            // decode.
            try (InputStream stream = context.getContentResolver().openInputStream(itemUri)) {
                if (stream == null) {
                    return null;
                }
                BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception ex) {
                return null;
            }

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Reset flag
            options.inJustDecodeBounds = false;
            // Decode bitmap with inSampleSize set
            try (InputStream stream = context.getContentResolver().openInputStream(itemUri)) {
                if (stream == null) {
                    return null;
                }
                return BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
