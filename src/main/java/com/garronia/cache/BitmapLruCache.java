/*
 * Memory cache of decoded bitmaps keyed by URL, which Volley's image loader reads through
 * getBitmap and fills through putBitmap. The LRU base class evicts the least recently used entries
 * once their summed kilobyte sizes pass the limit.
 */
package com.garronia.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    // entry size in kilobytes, matching the unit of the cache size
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Integer division rounds down: 100 rows of 400 bytes give 40000 bytes, which counts as 39
        // KB.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public static int defaultCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A 262144 KB maximum heap gives a 32768 KB default limit.
        final int cacheSize = maxMemory / 8;
        return cacheSize;
    }
}
