/*
 * Uploads a post's media items as multipart POST requests and reports progress, completion and
 * errors to one UploadListener. start() first launches an UploadMediaTask for each image item,
 * then one for each video item, all on AppGlobals.taskExecutor. Each task queues a
 * MultipartRequest and records it in requests, so cancel() can stop it. Response callbacks set
 * per-type flags, and checkCompletion reports onVideoUploaded once the image and video flags are
 * both set. Video byte progress feeds updateProgress, which reports only rising, even percentages.
 */
package com.talronix.pepoandroid.helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.MediaItem;
import com.talronix.pepoandroid.pojos.network.MultipartRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.Response;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;

import org.json.JSONObject;

public class UploadVideoTask {

    private static final MediaType IMAGE_TYPE = MediaType.parse("image/jpeg");
    private static final MediaType VIDEO_TYPE = MediaType.parse("video/mp4");
    long mediaId;
    long ownerId;
    long durationMillis;
    String mediaUrl;
    String filePath;
    /**
     * The list is not copied, and video items in it get their file path overwritten by
     * uploadVideos.
     */
    private final ArrayList<MediaItem> mediaItems;
    String localVideoPath;
    private boolean completed;
    private int progressPercent = 0;
    private int maxProgress = 0;
    private int uploadProgress = 0;
    public boolean imageUploaded = false;
    private boolean overlayUploaded = false;
    public boolean uploadStarted = false;
    private boolean videoUploaded = false;
    private boolean hasOverlay = false;
    private ArrayList<UploadMediaTask> uploadTasks = new ArrayList<UploadMediaTask>();
    private String cacheKeyUrl;
    int lastReportedPercent = 0;
    /**
     * Shared between worker threads and cancel(), so every access is synchronized on the list
     * itself.
     */
    private ArrayList<MultipartRequest> requests = new ArrayList<MultipartRequest>();

    File cacheDir;
    private boolean paused = false;
    boolean cancelled = false;
    private UploadListener listener;

    public UploadVideoTask(ArrayList<MediaItem> mediaItems, String localVideoPath, String cacheKeyUrl) {
        this.cacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
        this.mediaItems = mediaItems;
        this.localVideoPath = localVideoPath;
        this.cacheKeyUrl = cacheKeyUrl;
    }

    public void setListener(UploadListener listener){
        this.listener = listener;
    }

    public void start() {
        uploadImages();
        // uploadStarted and maxProgress are set only after the image tasks are launched;
        // maxProgress 100 puts the progress baseline at 50 before any video bytes are sent.
        uploadStarted = true;
        maxProgress = 100;
        // Must be set before uploadVideos, which copies this path into every video item.
        filePath = localVideoPath;

        uploadVideos();
    }

    private void uploadImages() {

        for (MediaItem item : mediaItems) {
            if(item.getType().equals("image")){
                UploadMediaTask mTask = new UploadMediaTask(item.getType(), item.getFilePath(), item.getParams(), item.getMimeType(), item.getUrl());
                uploadTasks.add(mTask);
                mTask.executeOnExecutor(AppGlobals.taskExecutor);
            }
        }
    }

    /**
     * Sets the flag first, so a request created after this point is cancelled in performUpload;
     * requests already queued are cancelled under the same lock.
     */
    public void cancel(){
        cancelled = true;
        for (UploadMediaTask task : uploadTasks) {
            task.cancel(true);
        }
        synchronized (requests) {
            for (MultipartRequest request : requests){
                request.cancel();
            }
        }

    }

    /**
     * Runs only after start() has set uploadStarted and only when cacheKeyUrl is not null; it
     * copies the local file into the video-cache directory under the name HashedFileName derives
     * from cacheKeyUrl.
     */
    private class CacheVideoAsyncTask extends AsyncTask<Object,Object,Object>{
        UploadVideoTask uploadTask;
        @Override
        protected Object doInBackground(Object ...args) {

            if(uploadTask.uploadStarted){
                String filePath = uploadTask.filePath;
                if(uploadTask.cacheKeyUrl != null){
                    Log.d(getClass().getName(), "Adding video to cache for url: "+ uploadTask.cacheKeyUrl);
                    File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
                    HashedFileName hashedFileName = new HashedFileName();
                    String fileName = hashedFileName.getHashedFileName(uploadTask.cacheKeyUrl);
                    Log.d(getClass().getName(), "MD5: "+fileName);
                    CommonUtils.copyFileAsync(new File(filePath), new File(cacheDir, fileName));
                }
            }
            return null;
        }
    }

    public void updateProgress() {

        // Half of maxProgress plus half of uploadProgress, truncated. For example, maxProgress 100
        // and uploadProgress 37 give 50 + 18.5 = 68.
        progressPercent = (int) ((maxProgress * 0.5) + (uploadProgress * 0.5));

        // Reports only when the value rises and is even: 68 is sent, then 69 is skipped and 70 is
        // sent, so listeners see steps of at least two.
        if(listener != null && progressPercent > lastReportedPercent && progressPercent % 2 == 0){
            listener.onProgress(mediaId, mediaUrl, ownerId, durationMillis, progressPercent);
            lastReportedPercent = progressPercent;
            Log.d(getClass().getName(), "progressPercentage:::"+progressPercent);
        }
    }

    private void uploadVideos() {

        if(!cancelled){
            for (MediaItem item : mediaItems) {
                if(item.getType().equals("video")){
                    item.setFilePath(filePath);
                    UploadMediaTask mTask = new UploadMediaTask(item.getType(), item.getFilePath(), item.getParams(), item.getMimeType(), item.getUrl());
                    uploadTasks.add(mTask);
                    mTask.executeOnExecutor(AppGlobals.taskExecutor);
                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground queues the request on the executor thread, and onPostExecute
     * runs on the main thread.
     */
    public class UploadMediaTask extends AsyncTask{

        File tempFile = null;
        JSONObject params;
        String url, mediaType, fileName, mimeType;

        public UploadMediaTask(String mediaType, String fileName, JSONObject params, String mimeType,
                               String url) {
            this.mediaType = mediaType;
            this.fileName = fileName;
            this.params = params;
            this.mimeType = mimeType;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result comes only from an exception while queueing; server failures arrive
            // through the error listener instead.
            if(result == null && listener != null)
                listener.onError(mediaId, durationMillis);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return runUpload(params);
        }

        protected String runUpload(Object[] args) {

            try {
                // All three known types queue the same upload; an unknown type queues nothing yet
                // still returns "success". That result means the request was queued, not that the
                // server accepted it.
                switch (mediaType) {

                    case "image":
                        performUpload();
                        break;
                    case "overlay_image":
                        performUpload();
                        break;
                    case "video":
                        performUpload();
                        break;
                }
                return "success";
            }catch(Exception ex){
                ex.printStackTrace();
            }

            return null;
        }

        private boolean isSuccessStatus(int statusCode){
            return statusCode >= 200 && statusCode < 300;
        }

        private Response.ResponseListener<Object> createSuccessListener() {

            return new Response.ResponseListener<Object>(){
                @Override
                public void onResponse(Object response) {

                    Log.d(getClass().getName(), "Response for "+mediaType+" upload :"+ response.toString());
                    // The response is cast to an Integer status code; a code outside 200 to 299
                    // sets no flag, but checkCompletion still runs.
                    if(isSuccessStatus((Integer)response)){
                        switch (mediaType) {
                            case "image":
                                imageUploaded = true;
                                if (listener != null)
                                    listener.onImageUploaded(mediaId, mediaUrl, ownerId, durationMillis, true);
                                break;
                            case "overlay_image":
                                overlayUploaded = true;
                                break;
                            case "video":
                                videoUploaded = true;
                                // Sets the percentage to 100 directly, without going through
                                // updateProgress, so no onProgress call is made here.
                                progressPercent = 100;
                                break;
                        }
                    }
                    checkCompletion();
                    }
                };
        }

        private Response.ProgressListener progressListener = new Response.ProgressListener() {
            @Override
            public void onProgress(long transferredBytes, long totalSize) {

                Log.d("Uploading "+mediaType, "Total Bytes:"+totalSize +"Transferred Bytes:"+transferredBytes);
                if(mediaType.equals("video")){
                    // Byte ratio scaled to 0 to 100; for example, 5,000,000 of 10,000,000 bytes
                    // gives 50, and updateProgress turns that into 75.
                    uploadProgress = (int) ((float)transferredBytes/totalSize *100);
                    updateProgress();
                }
            }
        };

        /**
         * Order matters: the request is registered and checked against cancelled before the
         * progress listener and file part are attached and it is added to the queue.
         */
        private void performUpload(){
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url, params, createSuccessListener(), createErrorListener());
            // Adding the request and reading cancelled under one lock means either cancel() sees
            // this request or this code sees the flag.
            synchronized (requests) {
                requests.add(multipartRequest);
                if (cancelled)
                    multipartRequest.cancel();
            }
            multipartRequest.setProgressListener(progressListener);
            multipartRequest.addFilePart("file", fileName, mimeType);
            requestQueue.add(multipartRequest);

        }

        /**
         * Only logs; a request already queued keeps running unless the outer cancel() cancels it.
         */
        protected void onCancelled() {
            Log.d(getClass().getName(), "Cancelling "+mediaType+"upload:"+url);
            super.onCancelled();
        }

        private Response.ErrorListener createErrorListener() {

            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A 401 ClientError while logged in restarts the app and logs out. Timeout and
                    // other causes show a toast only when isOnline. onError still fires in
                    // every case, including a null cause.
                    if (error != null && error.getCause() != null) {
                        // A 401 ClientError with a network response, seen while a user is logged
                        // in, restarts the app and logs out.
                        if (error.getCause() instanceof ClientError && ((ClientError) error.getCause()).networkResponse != null
                                && ((ClientError) error.getCause()).networkResponse.statusCode == 401
                                && CommonUtils.isUserLoggedIn()) {
                            CommonUtils.restartApp();
                            new ProfileEditor().logout();
                        } else if (error.getCause() instanceof TimeoutError) {
                            if (AppGlobals.isOnline)
                                CommonUtils.showErrorToast("Oops! Request Timeout.", Toast.LENGTH_SHORT);
                        } else {
                            if (AppGlobals.isOnline)
                                CommonUtils.showErrorToast("Oops! Unable to Connect", Toast.LENGTH_SHORT);
                        }
                    }
                    // Runs whatever the cause was, including after the 401 logout path.
                    if(listener != null)
                        listener.onError(mediaId, durationMillis);
                }
            };
        }

    }

    private void checkCompletion() {

        // The overlay is required only when hasOverlay is true; because each successful response
        // calls this, the image and video may finish in either order.
        if(imageUploaded == true && videoUploaded == true && (hasOverlay == false || overlayUploaded == true)){
            completed = true;
            if(listener != null)
                listener.onVideoUploaded(mediaId, mediaUrl, ownerId, durationMillis, true);
        }
    }

    public interface UploadListener{

        void onProgress(long mediaId, String mediaUrl, long ownerId, long durationMillis, int progress);
        void onVideoUploaded(long mediaId, String mediaUrl, long ownerId, long durationMillis, boolean isPublic);
        void onImageUploaded(long mediaId, String mediaUrl, long ownerId, long durationMillis, boolean isPublic);
        void onError(long mediaId, long durationMillis);
    }
}
