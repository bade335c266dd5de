/*
 * Loads images into views from the network, local URIs or bundled cover drawables. The loadImage
 * overloads and loadImageWithFallback tag the view with the request URL and request through the
 * shared Volley ImageLoader; when a response carries an X-Pepo-Thumb header, its thumbnail is
 * shown first. Bitmaps over the size limits go to LoadImageResizer on AppGlobals.taskExecutor,
 * which checks the view's tag again before setting and caching the scaled result. Views are held
 * through WeakReferences so pending requests do not keep them in memory. CropLoadTask decodes and
 * scales a local file, named by a view's tag, off the UI thread.
 */
package com.talronix.pepoandroid.helpers.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talronix.pepoandroid.customview.imagecrop.view.ImageRectCropView;
import com.talronix.pepoandroid.customview.OverlayHoleView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.images.ImageUrls;
import com.android.volley.VolleyError;
import android.os.AsyncTask;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for image actions
 */
public class ImageUtil {

    /**
     * Load Image
     */
    public static ImageLoader.ImageContainer loadImage(final String url, final ImageView imageView) {
        // Defaults: no progress bar, not a profile picture, URL passed through encodeImageUrl, and
        // no view to reveal.
        return loadImage(url, imageView, null, false, true, null);
    }

    /**
     * Same defaults as the two-argument form, plus a progress bar hidden when loading ends and
     * putInvisible made visible on success or error.
     */
    public static ImageLoader.ImageContainer loadImage(final String url, final ImageView imageView, final ProgressBar progressBar, final View putInvisible) {
        return loadImage(url, imageView, progressBar, false, true, putInvisible);
    }

    public static ImageLoader.ImageContainer loadImage(final String url, final ImageView imageView, final ProgressBar progressBar) {
        return loadImage(url, imageView, progressBar, false, true, null);
    }

    /**
     * Cancels, with interruption, the resize task stored under requestId and drops its entry; an
     * id with no entry is ignored. handleCancel later tries the same removal, which then finds
     * nothing.
     */
    public static void cancelResize(long requestId) {
        if (resizers.containsKey(requestId)) {
            resizers.get(requestId).cancel(true);
            resizers.remove(requestId);
        }
    }

    /**
     * Scales an already downloaded bitmap off the UI thread. It then sets the bitmap on the image
     * view only if the view still carries the URL it had when the task was built, and caches the
     * scaled bitmap under that URL.
     */
    public static class LoadImageResizer extends android.os.AsyncTask {
        /**
         * imageRef stays null when the task is built with a null view, and applyResult then does
         * nothing; bitmap holds the input and, after resize, the scaled output.
         */
        private WeakReference<ImageView> imageRef = null;
        private String url = null;
        private Bitmap bitmap = null;
        private WeakReference<View> viewRef = null;
        private long requestId;

        /**
         * Reads the view's tag as the URL, so the tag must already be set; loadImage sets it to
         * the request URL first. rId is unboxed and must not be null. With a null view nothing is
         * stored and requestId stays 0.
         */
        public LoadImageResizer(ImageView view, Bitmap bitmap, View v, Long rId) {
            if (view != null) {
                imageRef = new WeakReference<>(view);
                url = view.getTag().toString();
                this.bitmap = bitmap;
                viewRef = new WeakReference<>(v);
                requestId = rId;
            }
        }

        /**
         * Runs on the executor thread; the returned bitmap reaches onPostExecute or, after
         * cancellation, onCancelled.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return resize(objects);
        }

        @Override
        protected void onCancelled(Object o) {
            handleCancel((Bitmap)o);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyResult((Bitmap)o);
        }

        /**
         * If scaling throws, the exception is printed and the unscaled input is returned, so
         * applyResult still receives a bitmap.
         */
        protected Bitmap resize(Object... objects) {
            try {
                Log.d(getClass().getName(), "IMPORTANT: Resizing image from file." + requestId);
                bitmap = BitmapUtils.scaleToDefault(bitmap);
                Log.d(getClass().getName(), "URL::"+url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread in place of onPostExecute after cancellation; the result is not
         * applied, and only the registry entry is removed.
         */
        protected void handleCancel(Bitmap result) {
            super.onCancelled();
            Log.d(getClass().getName(), "Trying to cancel resizing");
            if (resizers.containsKey(requestId)) {
                Log.d(getClass().getName(), "Force Cancelling resizing:" + requestId);
                resizers.remove(requestId);
            }
        }

        /**
         * Three checks guard the update: the task had a view, scaling produced a bitmap, and the
         * view is still alive with a tag equal to url. A view reused for another image fails the
         * last check and keeps its newer content.
         */
        protected void applyResult(Bitmap result) {
            if (imageRef == null) {
                Log.d(getClass().getName(), "onPostExecute: wRefImv == null. So, doing nothing");
            } else if (result == null) {
                Log.d(getClass().getName(), "onPostExecute: result == null. So, doing nothing");
            } else {
                ImageView imv = imageRef.get();
                if (imv != null && imv.getTag().toString().equals(url)) {
                    Log.d(getClass().getName(), "IMPORTANT: Setting bitmap to imageview.");
                    imv.setImageBitmap(result);
                    // The optional companion view is hidden once the image is in place; the tasks
                    // built in this class pass null, so nothing is hidden for them.
                    View current = viewRef != null ? viewRef.get() : null;
                    if (current != null) {
                        current.setVisibility(View.GONE);
                    }
                    if (resizers.containsKey(requestId))
                        resizers.remove(requestId);
                    Log.d(getClass().getName(), "IMPORTANT: Done onPostExecute.");
                    // Passes the scaled bitmap, which resize stored back into the field, to the
                    // shared ImageLoader's cacheBitmap under url, with 0, 0 and CENTER_INSIDE.
                    VolleyManager.getImageLoader().cacheBitmap(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, bitmap);
                } else {
                    Log.d(getClass().getName(), "imv: " + imv + ", result: " + result + ", imv.getTag().toString().equals(url): " + (imv != null && imv.getTag().toString().equals(url)));
                }
            }
        }
    }

    /**
     * Maps a request id to its resize task; cancelResize, the task's cancellation handler and
     * applyResult remove entries.
     */
    private static HashMap<Long, LoadImageResizer> resizers = new HashMap<>();

    /**
     * Load image
     *
     * @param url                    - url of the image
     * @param imageView              - imageview in which image is to be set
     * @param progressBar            - show progress bar
     * @param isProfilePic           - boolean to check whether it is profile pic (error icon will be
     *                               different if profile pic)
     * @param encodeUrl              - boolean to check whether to encode url
     * @param putInvisibleUntilReady - View that is made visible once loading finishes
     */
    public static ImageLoader.ImageContainer loadImage(final String url, final ImageView imageView, final ProgressBar progressBar,
                                                       final boolean isProfilePic, final boolean encodeUrl, final View putInvisibleUntilReady) {
        // Weak references let the callbacks below outlive the views without keeping them in
        // memory; each callback reads them again and skips work for collected views.
        final WeakReference<ImageView> imageRef = new WeakReference<>(imageView);
        final WeakReference<ProgressBar> barRef = new WeakReference<>(progressBar);
        final WeakReference<View> viewRef = new WeakReference<>(putInvisibleUntilReady);
        ImageLoader.ImageContainer imageContainer = null;
        // Empty input and the literal string "null", in any case, load nothing and return null.
        if (!TextUtils.isEmpty(url) && !"null".equalsIgnoreCase(url)) {
            // The test is contains, not a prefix match: "/storage/a.jpg" or a content URI is shown
            // directly, while any string with "http" anywhere goes to the network. This path sets
            // no tag and returns null.
            if (!url.contains("http")) {
                imageView.setImageURI(Uri.parse(url));
            } else {
                String imageUrl;
                // With encodeUrl, the URL becomes the resize-service URL built by encodeImageUrl,
                // and that final URL is what gets tagged and requested.
                if (encodeUrl) {
                    imageUrl = encodeImageUrl(url);
                } else {
                    imageUrl = url;
                }
                // The tag marks which URL this view currently wants. The response and header
                // callbacks compare the response URL with it, ignoring case, so a response for an
                // earlier binding of a reused view is dropped.
                imageView.setTag(imageUrl);
                if (progressBar != null) {
                    Log.d("ProgVisible for url::", "" + imageUrl);
                    progressBar.setVisibility(View.VISIBLE);
                }
                ImageLoader imageLoader = VolleyManager.getImageLoader();
                imageContainer = imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the progress bar is hidden, profile pictures get the close_view
                        // drawable, other images keep what they showed, and the reveal view is
                        // made visible.
                        if (barRef != null) {
                            ProgressBar bar = barRef.get();
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                        }
                        if (isProfilePic) {
                            ImageView imv = imageRef.get();
                            if (imv != null) {
                                imv.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.close_view));
                            }
                        }
                        View current = viewRef != null ? viewRef.get() : null;
                        if (current != null)
                            current.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        ImageView imv = imageRef.get();
                        if (imv != null && response.getRequestUrl().equalsIgnoreCase((String) imv.getTag())) {
                            Bitmap bitmap = response.getBitmap();
                            // A null bitmap changes nothing; only a call carrying a bitmap hides
                            // the progress bar and reveals the view.
                            if (bitmap != null) {
                                Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                // Width is checked against lowResWidth and height against
                                // maxPhotoWidth. Exceeding either limit sends the bitmap to
                                // LoadImageResizer with no companion view and request id 0, so the
                                // view keeps its current content, possibly the header thumbnail,
                                // until scaling finishes.
                                if (bitmap.getWidth() > AppGlobals.lowResWidth || bitmap.getHeight() > AppGlobals.maxPhotoWidth) {
                                    try {
                                        LoadImageResizer resizer = new LoadImageResizer(imv, bitmap, null, 0l);
                                        resizer.executeOnExecutor(AppGlobals.taskExecutor);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    imv.setImageBitmap(bitmap);
                                }
                                // The progress bar and reveal view are updated right away in both
                                // branches, even while a resize is still pending.
                                if (barRef != null) {
                                    ProgressBar bar = barRef.get();
                                    if (bar != null) {
                                        Log.d("ProgGone for url::", "" + imv.getTag());
                                        bar.setVisibility(View.GONE);
                                    }
                                }
                                View current = viewRef != null ? viewRef.get() : null;
                                if (current != null)
                                    current.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Shows the low-res thumbnail sent in the response headers until the full image arrives
                    @Override
                    public void onResponseHeaders(final ImageLoader.ImageContainer response, Map<String, String> headers) {
                        ImageView imv = imageRef.get();
                        if (imv != null && response.getRequestUrl().equalsIgnoreCase((String) imv.getTag())) {
                            Log.d(getClass().getName(), "Response Header Received");
                            // The header value is a base64 JPEG data URI; removing the
                            // "data:image/jpeg;base64," prefix leaves the payload that
                            // Base64.decode accepts.
                            if (headers.get("X-Pepo-Thumb") != null) {
                                String thumb = headers.get("X-Pepo-Thumb");
                                thumb = thumb.replace("data:image/jpeg;base64,", "");
                                byte[] decodedString = Base64.decode(thumb, Base64.DEFAULT);
                                final Bitmap bmpRootPrev = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                Log.d("Base64 Header", thumb);
                                // Decoding runs on the callback's thread; only setting the bitmap
                                // is posted to the main looper, so the view is touched on the UI
                                // thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imv = imageRef.get();
                                        if (imv != null) {
                                            imv.setImageBitmap(bmpRootPrev);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

        }
        // Non-null only when a network request was started.
        return imageContainer;
    }

    /**
     * Same as the two-argument form, but the caller chooses whether the URL is encoded.
     */
    public static ImageLoader.ImageContainer loadImage(String url, ImageView imageView, boolean encodeUrl) {
        return loadImage(url, imageView, null, false, encodeUrl, null);
    }

    /**
     * Loads url into imageView, or a bundled cover drawable instead when defaultCoverImageIndex >
     * 0. On a network error it shows cover image (defaultGetImageIndex % 7) + 1, hides
     * putHiddenUntilLoad and stops progress. progressImg and mEventProgressAnim show activity
     * while the request runs. Unlike loadImage, isProfilePic here decides whether the URL is
     * encoded.
     */
    public static void loadImageWithFallback(final ImageView imageView, final String url, final int defaultCoverImageIndex,
                                             final boolean isProfilePic, final ImageView putHiddenUntilLoad, final int defaultGetImageIndex,
                                             final ImageView progressImg, final AnimationDrawable mEventProgressAnim) {

        final WeakReference<ImageView> imageRef = imageView == null ? null : new WeakReference<>(imageView);
        final WeakReference<ImageView> imageRefHiddenUntilLoad = putHiddenUntilLoad == null ? null : new WeakReference<>(putHiddenUntilLoad);
        // A positive index skips the network: 4, for example, loads the drawable cover_image_4. A
        // null or collected view returns without doing anything.
        if (defaultCoverImageIndex > 0) {
            if (imageRef == null) return;
            ImageView imv = imageRef.get();
            if (imv == null) return;
            loadCoverImage(defaultCoverImageIndex, imv, url, isProfilePic);
        } else {
            // With an index of 0 or less and an empty URL, nothing happens and no progress is
            // shown.
            if (!TextUtils.isEmpty(url)) {
                try {
                    if (progressImg != null) {
                        progressImg.setVisibility(View.VISIBLE);
                    }
                    if (mEventProgressAnim != null) {
                        mEventProgressAnim.start();
                    }
                    // putHiddenUntilLoad is made visible as the request starts, hidden again on
                    // error and made visible on a large-bitmap response.
                    if (putHiddenUntilLoad != null) {
                        putHiddenUntilLoad.setVisibility(View.VISIBLE);
                    }
                    String imageUrl;
                    if (isProfilePic) {
                        imageUrl = encodeImageUrl(url);
                    } else {
                        imageUrl = url;
                    }
                    // The tag is set only for a non-null view; the header callback compares
                    // against it.
                    if (imageView != null) {
                        imageView.setTag(imageUrl);
                    }
                    VolleyManager.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (imageRef != null) {
                                ImageView imv = imageRef.get();
                                if (imv != null) {
                                    // Maps any non-negative index to 1..7: 9 % 7 = 2 gives
                                    // cover_image_3, and 0 gives cover_image_1. loadCoverImage
                                    // also receives url and requests it again when that drawable
                                    // does not exist.
                                    loadCoverImage(defaultGetImageIndex % 7 + 1, imv, url, isProfilePic);
                                    // After the fallback cover is queued, the extra view is hidden
                                    // and progress stops.
                                    ImageView current = imageRefHiddenUntilLoad != null ? imageRefHiddenUntilLoad.get() : null;
                                    if (current != null) {
                                        current.setVisibility(View.GONE);
                                    }
                                    if (progressImg != null) {
                                        progressImg.setVisibility(View.GONE);
                                    }
                                    if (mEventProgressAnim != null) {
                                        mEventProgressAnim.stop();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (imageRef != null) {
                                ImageView imv = imageRef.get();
                                if (imv != null) {
                                    Bitmap bitmap = response.getBitmap();
                                    // Small bitmaps are set directly. The progress image and
                                    // animation are stopped once a bitmap arrives, on error and
                                    // on the catch below.
                                    if (bitmap != null) {
                                        Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                        // Same limits as loadImage. A large bitmap goes to the
                                        // resizer, and putHiddenUntilLoad is made visible and
                                        // progress stops as soon as the task is queued, before
                                        // scaling finishes.
                                        if (bitmap.getWidth() > AppGlobals.lowResWidth || bitmap.getHeight() > AppGlobals.maxPhotoWidth) {
                                            try {
                                                LoadImageResizer resizer = new LoadImageResizer(imv, bitmap, null, 0l);
                                                resizer.executeOnExecutor(AppGlobals.taskExecutor);
                                                if (imageRefHiddenUntilLoad != null) {
                                                    ImageView imageViewHiddenUL = imageRefHiddenUntilLoad.get();
                                                    if (imageViewHiddenUL != null) {
                                                        imageViewHiddenUL.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                if (progressImg != null) {
                                                    progressImg.setVisibility(View.GONE);
                                                }
                                                if (mEventProgressAnim != null) {
                                                    mEventProgressAnim.stop();
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            imv.setImageBitmap(bitmap);
                                            if (progressImg != null) {
                                                progressImg.setVisibility(View.GONE);
                                            }
                                            if (mEventProgressAnim != null) {
                                                mEventProgressAnim.stop();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Shows the low-res thumbnail sent in the response headers until the full image arrives
                        @Override
                        public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {
                            if (imageRef != null) {
                                ImageView imv = imageRef.get();
                                // Compares with the tag this method set to the requested URL.
                                if (imv != null && response.getRequestUrl().equalsIgnoreCase((String) imv.getTag())) {
                                    Log.d(getClass().getName(), "Response Header Received");
                                    if (headers.get("X-Pepo-Thumb") != null) {
                                        String thumb = headers.get("X-Pepo-Thumb");
                                        thumb = thumb.replace("data:image/jpeg;base64,", "");
                                        byte[] decodedString = Base64.decode(thumb, Base64.DEFAULT);
                                        final Bitmap bmpRootPrev = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                        Log.d("Base64 Header", thumb);
                                        // Besides setting the thumbnail, the posted task makes the
                                        // image view visible, so a hidden view appears with the
                                        // preview.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImageView imv = imageRef.get();
                                                if (imv != null) {
                                                    imv.setImageBitmap(bmpRootPrev);
                                                    imv.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Any exception while starting the request stops the progress image and
                    // animation; putHiddenUntilLoad keeps the visibility set above.
                    ex.printStackTrace();
                    if (progressImg != null) {
                        progressImg.setVisibility(View.GONE);
                    }
                    if (mEventProgressAnim != null) {
                        mEventProgressAnim.stop();
                    }
                }
            }
        }
    }

    /**
     * Load cover image from drawable.
     *
     * @param imvIndex     - Cover image index to locate for a drawable.
     * @param imv          - Image view to set the loaded image to.
     * @param url          - Url. This is needed in case the cover image does not load for some reason. So instead of cover image, using this url, load the image.
     * @param isProfilePic - If it is for profile pic. This matters since some urls need to be encoded and some does not need.
     */
    public static void loadCoverImage(int imvIndex, final ImageView imv, final String url, final boolean isProfilePic) {
        // Resolves the drawable by name at run time: index 3 becomes "drawable/cover_image_3",
        // looked up in the app package. getIdentifier returns 0 when no such resource exists.
        String icName = "drawable/cover_image_" + imvIndex;
        final int identifier = AppGlobals.application.getResources().getIdentifier(icName,
                null, AppGlobals.application.getPackageName());
        if (identifier > 0) {
            // imv must be non-null, since get() is called right after wrapping. The decode runs
            // inside View.post on the UI thread, and the weak reference is read again before the
            // bitmap is set.
            final WeakReference<ImageView> imageRef = new WeakReference<>(imv);
            imageRef.get().post(new Runnable() {
                @Override
                public void run() {
                    InputStream is = AppGlobals.application.getResources().openRawResource(identifier);
                    Bitmap bm;
                    try {
                        bm = BitmapFactory.decodeStream(is);
                    } finally {
                        // The stream is closed in finally even when decoding throws; a failure to
                        // close is only printed.
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ImageView current = imageRef.get();
                    if (current != null) {
                        current.setImageBitmap(bm);
                    }
                }
            });
        } else {
            // When no such drawable exists, url is loaded from the network instead, with cover
            // index 0 so that call goes straight to the request and shows no progress views.
            ImageUtil.loadImageWithFallback(imv, url, 0, isProfilePic, null, 0, null, null);
        }
    }

    /**
     * Encode url
     *
     * @return new encoded url
     */
    public static String encodeImageUrl(String url) {
        String imageUrl = url;
        if (!TextUtils.isEmpty(url) && url.contains("http")) {
            String encodedUrl;
            try {
                encodedUrl = URLEncoder.encode(url, "UTF-8");
                // Locale.US keeps the formatted text independent of the device locale.
                imageUrl = String.format(Locale.US, ImageUrls.resizeImageUrlFormat, AppGlobals.lowResSizeKey, encodedUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return imageUrl;
    }

    /**
     * Decodes a local image file off the UI thread and shows it in a plain ImageView, or in an
     * ImageRectCropView with an overlay. The file path is read from the target view's tag at
     * construction, so the tag must hold a String path before the task is built.
     */
    public static class CropLoadTask extends AsyncTask {

        /**
         * The constructor used sets only one of imageView and cropView; showResult picks the
         * target by testing cropView.
         */
        ImageView imageView;
        ImageRectCropView cropView;
        View overlayView;
        String path;
        Bitmap bitmap = null;

        public CropLoadTask(ImageView imageView) {
            this.imageView = imageView;
            path = (String) imageView.getTag();
        }

        public CropLoadTask(ImageRectCropView cropView, View overview) {
            this.cropView = cropView;
            path = (String) cropView.getTag();
            overlayView = overview;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeLoad();
        }

        protected String executeLoad(Void... param) {
            String result;
            try {
                decodeAndScale();
                result = "success";
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the UI thread. The result string is not read; the bitmap field is set as it is,
         * which is null if the path was null or the file could not be decoded. For the crop view,
         * the overlay becomes visible only after the bitmap is set.
         */
        protected void showResult(String result) {
            if (cropView != null) {
                cropView.setImageBitmap(bitmap);
                if (overlayView != null)
                    overlayView.setVisibility(View.VISIBLE);
                layoutCropView();
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Decodes the full file once to read its size, then chooses a branch. Width >=
         * maxImageSize re-decodes the file scaled by width to maxImageSize / 2; otherwise height
         * >= maxImageSize scales by height; otherwise the bitmap is recompressed at its own size
         * and EXIF rotation is applied. Width wins when both are over: with a limit of 4000, a
         * 5000×6000 file targets width 2000. Only the last branch applies EXIF rotation.
         */
        private void decodeAndScale() {
            try {
                if (path != null) {
                    bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                        if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                            bitmap = BitmapUtils.decodeScaledFileByDimension(path, AppGlobals.maxImageSize / 2, "width");
                        } else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                            bitmap = BitmapUtils.decodeScaledFileByDimension(path, AppGlobals.maxImageSize / 2, "height");
                        } else {
                            bitmap = BitmapUtils.compressAndDecodeJpeg(bitmap, bitmap.getWidth(), bitmap.getHeight());
                            bitmap = BitmapUtils.applyExifRotation(bitmap, path);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Builds an OverlayHoleView sized to the crop rectangle, truncating its float width and
         * height to int, with match-parent frame layout params and no background.
         */
        private void layoutCropView() {
            RectF cropRect = cropView.getCropRect();
            OverlayHoleView holeView = new OverlayHoleView(AppGlobals.application, (int) cropRect.width(), (int) cropRect.height());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holeView.setBackground(null);
            holeView.setLayoutParams(layoutParams);
        }
    }
}
