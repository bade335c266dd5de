/*
 * Image request that passes every argument unchanged to ImageRequest and only adds a record of
 * when the object was built.
 */
package com.talronix.pepoandroid.volley.requests;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talronix.pepoandroid.volley.Response;

public class BitmapRequest extends ImageRequest {

    /**
     * Field initializers run after super(...) returns, so this is the wall-clock time in
     * milliseconds just after the ImageRequest constructor finishes.
     */
    private long createdAt = System.currentTimeMillis();
    public long getCreatedAt() {
        return createdAt;
    }

    public BitmapRequest(String url, Resources mResources, ContentResolver mContentResolver, Response.ResponseListener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener, Response.BitmapProgressListener progressListener) {
        super(url, mResources, mContentResolver, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener, progressListener);
    }
}
