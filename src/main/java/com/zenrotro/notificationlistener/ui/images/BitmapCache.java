/*
 * Thread-safe wrapper around an LruCache of bitmaps with keys of any type, sized to one eighth of
 * the heap limit and measured in kilobytes.
 */
package com.zenrotro.notificationlistener.ui.images;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<T> {

    private LruCache<T,Bitmap> cache;

    public BitmapCache() {
        // The budget is in KiB: a 256 MiB heap limit gives 262144 / 8 = 32768 KiB.
        int size = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        cache = new LruCache<T, Bitmap>(size) {
            @Override
            protected int sizeOf(T tMarker, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public synchronized void put(T key, Bitmap value) {
        cache.put(key, value);
    }

    public synchronized Bitmap get(T key) {
        return cache.get(key);
    }

    public void clear() {
        cache.evictAll();
    }
}
