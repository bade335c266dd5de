package com.talronix.pepoandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;

import java.util.Map;

/** Sets the loaded video thumbnail, or the base64 thumbnail from the response headers, as the player background. */
class FullScreenVideoPlayerActivity$1 implements ImageLoader.ImageResponseListener {
    /**
     * Dereferenced in every callback, so it must be set before any response arrives.
     */
    FullScreenVideoPlayerActivity activity;

    @Override
    public void onResponseHeaders(ImageLoader.ImageContainer container, final Map<String, String> responseHeaders) {
        Log.d(getClass().getName(), "Response Header Received");
        if (responseHeaders.get("X-Pepo-Thumb") != null) {
            // The header may carry a data URI prefix. It is stripped before decoding as standard
            // Base64.
            String base64Thumb = responseHeaders.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");
            byte[] decodedString = Base64.decode(base64Thumb, Base64.DEFAULT);
            final Bitmap thumb = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            Log.d("Base64 Header", base64Thumb);
            // The background is set on the UI thread, because views can only be changed there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullScreenVideoPlayerActivity$1.this.activity.videoView.setBackground((new BitmapDrawable(thumb)));
                }
            });
        }

    }

    @Override
    public void onResponse(ImageLoader.ImageContainer container, boolean isCachedResponse) {
        Bitmap thumbBitmap = container.getBitmap();
        if (thumbBitmap != null) {
            Log.d(getClass().getName(), "width: " + thumbBitmap.getWidth() + ", height: " + thumbBitmap.getHeight());
            // A bitmap wider than lowResWidth or taller than maxPhotoWidth is scaled in the
            // background first. Smaller bitmaps are set directly.
            if (thumbBitmap.getWidth() > AppGlobals.lowResWidth || thumbBitmap.getHeight() > AppGlobals.maxPhotoWidth ) {
                try {
                    activity.new ResizeVideoThumbnail(activity.videoView, thumbBitmap).executeOnExecutor(AppGlobals.taskExecutor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                activity.videoView.setBackground(new BitmapDrawable(thumbBitmap));
            }
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
