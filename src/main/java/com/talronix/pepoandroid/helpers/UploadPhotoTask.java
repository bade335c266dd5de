/*
 * Uploads a batch of photos, one AsyncTask per item, and reports progress, errors and overall
 * completion to an UploadListener. uploadAll starts every task on AppGlobals.taskExecutor. Each
 * task writes its bitmap to a file, builds a multipart POST to the item's upload URL and adds it
 * to the Volley queue. Responses with a 2xx status raise completedCount, and onComplete fires once
 * that count equals the number of tasks. cancelAll and sendRequest share the requests list under a
 * lock, so no request can slip past a cancel.
 */
package com.talronix.pepoandroid.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ImageFile;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.network.MultipartRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task to upload a photo to server
 */
public class UploadPhotoTask  {

    private static final MediaType JPEG_TYPE = MediaType.parse("image/jpeg");
    private final ArrayList<PhotoUploadItem> mediaItems;
    /**
     * Set by cancelAll and never cleared; it suppresses onComplete and cancels any request created
     * afterwards.
     */
    private boolean cancelled;
    private boolean finished;
    private UploadListener listener;
    /**
     * Counts image uploads whose server status was 2xx; compared with tasks.size() to detect the
     * end of the batch.
     */
    private int completedCount = 0;
    private ArrayList<UploadMediaTask> tasks = new ArrayList<>();
    private ArrayList<MultipartRequest> requests = new ArrayList<>();
    private boolean started = false;
    private boolean paused = false;
    private String uploadId;
    /**
     * postId, ownerId, parentId and uploadId are passed back unchanged in listener calls to
     * identify the upload.
     */
    long parentId;
    long ownerId;
    private ImageFile uploadFile;
    JSONArray extraData = new JSONArray();
    long postId;

    public UploadPhotoTask(ArrayList<PhotoUploadItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public UploadPhotoTask(ArrayList<PhotoUploadItem>  mediaItems, long ownerId, long postId, String uploadId, long parentId) {
        this.postId = postId;
        this.uploadId = uploadId;
        this.parentId = parentId;
        this.ownerId = ownerId;
        this.mediaItems = mediaItems;
    }
    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void uploadAll() {
        for(PhotoUploadItem item : mediaItems) {
            UploadMediaTask task = new UploadMediaTask(item);
            tasks.add(task);
            // Each task copies its item's fields in its constructor, on the calling thread, before
            // its background work starts.
            task.executeOnExecutor(AppGlobals.taskExecutor);
        }
    }

    public void cancelAll() {
        cancelled = true;
        for (UploadMediaTask task : tasks) {
            task.cancel(true);
        }
        // Locked on the same list as sendRequest. A task that adds its request after this loop
        // sees cancelled already true and cancels the request itself.
        synchronized (requests) {
            for (MultipartRequest request : requests) {
                request.cancel();
            }
        }
    }

    private Response.ErrorListener errorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error!=null&&error.getCause()!=null){
                    // The 401 is checked on the cause. For a logged-in user, the local database is
                    // cleared and the user is logged out.
                    if (error.getCause() instanceof ClientError && ((ClientError) error.getCause()).networkResponse!=null && ((ClientError) error.getCause()).networkResponse.statusCode ==401
                            && CommonUtils.isUserLoggedIn()){
                        CommonUtils.clearLocalDatabase();
                        ProfileEditor profileEditor = new ProfileEditor();
                        profileEditor.logout();
                    }else if(error.getCause() instanceof TimeoutError){
                        // Toasts are shown only while online.
                        if(AppGlobals.isOnline){
                            CommonUtils.showErrorToast("Oops! Request Timeout.", Toast.LENGTH_SHORT);
                        }
                    }else {
                        if(AppGlobals.isOnline){
                            CommonUtils.showErrorToast("Oops! Unable to Connect", Toast.LENGTH_SHORT);

                        }
                    }
                }
                // Every error, whatever its cause, also reports onUploadError for the whole
                // upload.
                if(listener != null) {
                    listener.onUploadError(postId, ownerId);
                }
            }
        };
    }

    private void notifyCompletion() {
        finished = true;
        // onComplete is suppressed after cancelAll, though finished is still set.
        if(listener != null && !cancelled) {
            listener.onComplete(postId, uploadId, parentId, ownerId, true);
        }
    }

    public class UploadMediaTask extends AsyncTask<Object, Integer, String> {

        private float[] matrixValues;

        @Override

        protected String doInBackground(Object... params) {
            return uploadMedia(params);
        }

        String type;
        String name;
        JSONObject postFields;
        String mimeType;
        String uploadUrl;
        Bitmap thumbnail;
        File file = null;
        EditText captionField;
        String captionText;

        private Response.ProgressListener progressListener = new Response.ProgressListener() {
            @Override
            public void onProgress(long uploaded, long total) {
                Log.d("Uploading " + type, "Total Bytes:"+total+"Transferred Bytes:"+uploaded);
                // Float division before scaling keeps the fraction: 512 of 2048 bytes gives 0.25,
                // times 100, so 25. Only image uploads report progress.
                int progress = (int) (((float) uploaded / (float) total) * 100);
                if(type.equals("image") && listener!=null){
                    listener.onProgress(postId, uploadId, parentId, ownerId, progress);
                }
            }
        };

        public UploadMediaTask(PhotoUploadItem item) {
            type = item.getType();
            name = item.getName();
            postFields = item.getPostFields();
            mimeType = item.getMimeType();
            uploadUrl = item.getUploadUrl();
            thumbnail = item.getThumbnail();
            captionField = item.getCaptionField();
            if(captionField != null) {
                captionText = captionField.getText().toString();
            }
            matrixValues = item.getMatrixValues();
        }

        private boolean isSuccessCode(int statusCode) {
            return statusCode >= 200 && statusCode < 300;
        }

        private Response.ResponseListener<Object> responseListener(){
            return new Response.ResponseListener<Object>() {
                @Override
                public void onResponse(Object response) {
                    Log.d(getClass().getName(), "Response for "+type+" upload :"+response.toString());
                    // The listener receives the HTTP status code as the response object.
                    int statusCode = (int) response;
                    if(isSuccessCode(statusCode)) {
                        switch (type) {
                            case "image": {
                                completedCount++;
                                break;
                            }
                        }
                    }
                    // Checked on every response, including failed statuses, but only successes
                    // raise the count. For example, with three tasks all succeeding, onComplete
                    // fires on the third 2xx response.
                    if (completedCount == tasks.size()) {
                        notifyCompletion();
                    }
                }
            };
        }

        private void sendRequest() {
            RequestQueue queue = VolleyManager.getRequestQueue();
            MultipartRequest request = new MultipartRequest(
                    Request.Method.POST,
                    uploadUrl,
                    postFields,
                    responseListener(),
                    errorListener()
            );
            // Adding the request and checking cancelled under the lock pairs with cancelAll, which
            // sets the flag before taking the same lock.
            synchronized (requests) {
                requests.add(request);
                if (cancelled)
                    request.cancel();
            }
            request.setProgressListener(progressListener);
            // file is set by prepareFile, which uploadMedia always calls first.
            request.addFilePart("file", file.getAbsolutePath(), mimeType);
            queue.add(request);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means prepareFile or sendRequest threw. "success" only means the
            // request was queued; its outcome arrives through the Volley listeners.
            if(result == null && listener != null) {
                listener.onUploadError(postId, ownerId);
            }
        }

        @Override
        protected void onCancelled() {
            Log.d(getClass().getName(), "Cancelling Image upload:"+uploadUrl);
            super.onCancelled();
        }

        protected String uploadMedia(Object... params){
            String result = null;

            try {
                // Only "image" items do any work; other types return success without sending
                // anything.
                switch (type){
                    case "image":{
                        prepareFile();
                        sendRequest();
                        break;
                    }
                }
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private void prepareFile(){
            // uploadFile is local to this task.
            ImageFile uploadFile = BitmapUtils.cacheBitmap(null, name);
            // Only the cached file's path is kept; this file is sent as the multipart part named
            // "file".
            file = new File(uploadFile.getPath());
        }
    }

    public interface UploadListener {
        public void onProgress(long postId, String uploadId, long parentId, long ownerId, int progress);
        public void onUploadError(long postId, long ownerId);
        public void onComplete(long postId, String uploadId, long parentId, long ownerId, boolean success);
    }
}
