/*
 * Loads app icons by package name into image views. load shows a cached bitmap at once. Otherwise
 * it shows a default icon while an ImageTask, on a pool of five threads, turns the package's
 * drawable into a bitmap, stores it in the shared cache and posts an ImageSetter to the main
 * thread. The setter applies the result only if the view is still alive and its tag still names
 * the same package.
 */
package com.zenrotro.notificationlistener.ui.images;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private ExecutorService executor;
    private PackageManager packageManager;
    private Handler handler;
    private BitmapCache<String> cache;

    public ImageLoader(Context context, BitmapCache<String> cache) {
        this.packageManager = context.getPackageManager();
        this.executor = Executors.newFixedThreadPool(5);
        // Bound to the main looper, so every view update posted through it runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.cache = cache;
    }

    public void load(String pkg, ImageView imageView) {
        // The tag records the latest package for this view so a recycled view ignores results
        // for a previous one, also when this one is a cache hit shown at once.
        imageView.setTag(pkg);
        Bitmap bitmap = cache.get(pkg);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            ImageRequest request = new ImageRequest(pkg, imageView);
            try {
                // A rejected or failed submission is swallowed; the view then keeps the default
                // icon set below.
                this.executor.submit(new ImageTask(request));
            } catch (Exception|OutOfMemoryError e) {
            }
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    public void shutdown() {
        // Interrupts running tasks and drops queued ones; a later load has its submission rejected
        // and, through the catch in load, shows only the default icon.
        executor.shutdownNow();
    }

    /**
     * Only bitmap, vector (API 21+) and adaptive (API 26+) drawables become bitmaps; any other
     * drawable type yields null, as does a package that cannot be found.
     */
    private Bitmap loadIcon(String pkg) {
        Bitmap bitmap = null;
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(pkg);
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && icon instanceof VectorDrawable) {
                VectorDrawable vectorDrawable = (VectorDrawable) icon;
                // Vector and adaptive drawables are rasterised at their intrinsic size, with
                // bounds set to the whole canvas so the drawing fills the bitmap.
                bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                vectorDrawable.draw(canvas);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
                AdaptiveIconDrawable adaptiveIconDrawable = (AdaptiveIconDrawable) icon;
                bitmap = Bitmap.createBitmap(adaptiveIconDrawable.getIntrinsicWidth(), adaptiveIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                adaptiveIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                adaptiveIconDrawable.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private static class ImageRequest {
        public String key;
        /**
         * A weak reference lets a view that leaves the screen be collected while its task is still
         * queued.
         */
        public final WeakReference<ImageView> target;

        public ImageRequest(String key, ImageView imageView) {
            this.key = key;
            this.target = new WeakReference<>(imageView);
        }
    }

    private class ImageTask implements Runnable {

        private ImageRequest request;

        public ImageTask(ImageRequest request) {
            this.request = request;
        }

        public void run() {
            Bitmap bitmap = loadIcon(request.key);
            cache.put(request.key, bitmap);
            // The bitmap is built off the UI thread, but views may only be touched on it.
            handler.post( new ImageSetter(bitmap, request) );
        }
    }

    private class ImageSetter implements Runnable {

        ImageRequest request;
        Bitmap bitmap;

        public ImageSetter(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        public void run() {
            ImageView imageView = request.target.get();
            // A mismatched tag means the view was reused for another package after this request
            // was made.
            if (imageView != null && imageView.getTag().equals(request.key)) {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
    }

}
