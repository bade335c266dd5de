/*
 * Fetches a list of image URLs through the shared image loader and reports progress and the
 * collected bitmaps to one listener. Loading starts inside the constructor, so only a listener
 * passed there hears onLoadStarted. pendingCount starts at the URL count and drops by one for each
 * bitmap or error. onLoadComplete is called from a successful response that brings it to 0.
 */
package com.talronix.pepoandroid.helpers;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageBatchLoader {

    private int pendingCount;
    private List<String> urls;
    private List<Bitmap> loadedBitmaps;
    ImageBatchListener listener;
    private boolean hasError = false;

    public ImageBatchLoader(List<String> urls, ImageBatchListener listener) {
        this.urls = urls;
        this.listener = listener;
        loadedBitmaps = new ArrayList<>();
        loadImages();
    }

    public void setListener(ImageBatchListener listener) {
        this.listener = listener;
    }

    private void loadImages() {
        if (listener != null) {
            listener.onLoadStarted();
        }
        // With an empty list no request is made, so neither progress nor completion is reported.
        pendingCount = urls.size();
        for (String url : urls) {
            VolleyManager.getImageLoader()
                    .get(url, new ImageLoader.ImageResponseListener() {
                        @Override
                        public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {

                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            // Bitmaps are kept in arrival order, not URL order, and failed URLs
                            // leave no slot, so the list can be shorter than urls. A response
                            // without a bitmap is not counted.
                            if (imageContainer.getBitmap() != null) {
                                loadedBitmaps.add(imageContainer.getBitmap());
                                onImageLoaded();
                                if (pendingCount == 0 && listener != null) {
                                    listener.onLoadComplete(loadedBitmaps);
                                }

                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // An error counts toward progress but never calls onLoadComplete
                            // itself.
                            hasError = true;
                            onImageLoaded();
                        }
                    });
        }
    }


    private void onImageLoaded() {
        pendingCount -= 1;
        if (listener != null) {
            // Percent done by integer division; for example, 1 of 3 answered gives (3-2)*100/3 =
            // 33, and the last answer gives 100.
            listener.onProgressChanged(((urls.size() - pendingCount) * 100) / urls.size());
        }
    }

    public static interface ImageBatchListener {
        void onLoadStarted();

        void onProgressChanged(int progress);

        void onLoadComplete(List<Bitmap> images);
    }
}
