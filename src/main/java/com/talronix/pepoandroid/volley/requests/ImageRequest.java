package com.talronix.pepoandroid.volley.requests;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talronix.pepoandroid.volley.Response;

/**
 * Volley's ImageRequest under the copy's constructor. The served Volley loads from the network
 * only, so the resources, content resolver and progress listener are not used.
 */
public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

    public ImageRequest(String url, Resources resources, ContentResolver contentResolver, Response.ResponseListener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener, Response.BitmapProgressListener progressListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }
}
