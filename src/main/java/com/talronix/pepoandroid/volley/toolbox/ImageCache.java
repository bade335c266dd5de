package com.talronix.pepoandroid.volley.toolbox;

import android.graphics.Bitmap;

/**
 * Volley's image cache, plus removal and clearing.
 */
public interface ImageCache extends com.android.volley.toolbox.ImageLoader.ImageCache {
    Bitmap getBitmap(String url);

    void putBitmap(String url, Bitmap bitmap);

    void removeBitmap(String url);

    void clear();
}
