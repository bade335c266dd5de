package com.talronix.pepoandroid.helpers.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.talronix.pepoandroid.volley.toolbox.ImageCache;

/**
 * A simple in-memory LRU Bitmap cache, keyed by the hash code of the trimmed key.
 */
public class MemoryLruCache extends LruCache<String, Bitmap>
        implements ImageCache {

    private final String tag = MemoryLruCache.this.getClass().getSimpleName();

    public MemoryLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // The size is in bytes, so maxSize is a byte budget. For example, 100 rows of 400 bytes
        // each count as 40,000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get("" + (key.trim().hashCode()));
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        // Keys are trimmed and then hashed. Keys that differ only in surrounding whitespace share
        // an entry, and so do distinct keys with equal hash codes.
        String hashKey = "" + (key.trim().hashCode());
        Bitmap bitmapFromCache = get(hashKey);
        // An existing entry is kept. A second put for the same key never replaces it.
        if (null == bitmapFromCache) {
            put(hashKey, bitmap);
        }
    }

    @Override
    public void removeBitmap(String key) {
        remove("" + (key.trim().hashCode()));
    }

    // No-op: entries only leave the cache through LRU eviction.
    @Override
    public void clear() {

    }
}
