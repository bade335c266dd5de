/*
 * Asks the server for upload parameters for a set of media ids and hands them to a ParamsListener.
 * The constructors or setters fill the id arrays, and execute() runs requestParams in the
 * background, which only adds a Volley request to the queue. The reply later reaches
 * handleResponse, which looks up each requested id in the matching section of the server's data
 * and turns it into an UploadInfo. Images, profile pictures and cover pictures all go into
 * imageParams, and videos into videoParams. The listener gets exactly one onSuccess or onFailure
 * per reply.
 */
package com.talronix.pepoandroid.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task to fetch upload parameters from server
 */
public class GetConnectionParams extends AsyncTask<Void, Void, Void> {


    long requestId;
    private   String                         sessionId;
    private   long timestamp;
    private   ParamsListener                 listener;
    /**
     * Keyed by the same ids that were sent; only handleResponse fills it.
     */
    private   HashMap<String, UploadInfo> imageParams = new HashMap<>();
    private   HashMap<String, UploadInfo> videoParams = new HashMap<>();
    JSONArray profilePics;
    JSONArray profileCoverPics;
    /**
     * Arrays of id strings; each id is sent to the server and later used as a key into the reply.
     */
    JSONArray images, videos;


    public void setProfilePics(JSONArray profilePics) {
        this.profilePics = profilePics;
    }

    public void setProfileCoverPics(JSONArray profileCoverPics) {
        this.profileCoverPics = profileCoverPics;
    }

    public void setListener(ParamsListener listener) {
        this.listener = listener;
    }

    /**
     * Starts with empty image and video arrays, so the request still carries both keys and the
     * response loops run zero times; ids must then come from the profile setters.
     */
    public GetConnectionParams(ParamsListener listener) {
        images = new JSONArray();
        videos = new JSONArray();
        this.listener = listener;
    }

    /**
     * handleResponse calls length() on both arrays, so they are expected to be non-null.
     */
    public GetConnectionParams(JSONArray images, JSONArray videos,ParamsListener listener) {
        this.images = images;
        this.videos = videos;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only queues the request; the work finishes later in the listeners, after onPostExecute
        // has already run.
        requestParams();
        return null;
    }

    private void requestParams(){
         try{
             RequestQueue queue = VolleyManager.getRequestQueue();
             String timezoneOffset = timezoneOffset();
             JSONObject jsonObj = new JSONObject();
             // timezoneOffset returns null when formatting fails, and then the key is left out.
             if (timezoneOffset!=null) {
                 jsonObj.put("timezone_offset", timezoneOffset);
                 Log.d(getClass().getName(), "Sending timezone_offset: " + jsonObj.get("timezone_offset"));
             }
            // Profile arrays are sent only when non-empty, while videos and images are always
            // sent, even as empty arrays.
            if(profileCoverPics!=null &&profileCoverPics.length()>0){
                jsonObj.put("profile_cover_pics",profileCoverPics);
            }
            if(profilePics!=null&&profilePics.length()>0){
                jsonObj.put("profile_pics",profilePics);
            }
            jsonObj.put("suppress_error", true);

             jsonObj.put("videos", videos);
             jsonObj.put("images", images);

             ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET, "api/v1/user/get-upload-params", jsonObj , null, successListener(), errorListener());
             request.setTag("chat");
             queue.add(request);

         }catch (Exception e){
             e.printStackTrace();
         }
    }

    private Response.ResponseListener<JSONObject> successListener(){
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
            public void handleResponse(JSONObject response) {
                try {
                    GetConnectionParams.this.handleResponse(response);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener errorListener(){
        return new Response.ErrorListener() {
            @Override

            public void onErrorResponse(VolleyError error) {
                 // A network or HTTP failure ends with onFailure, the same as a reply whose
                 // success flag is false.
                 if(listener!=null){
                     listener.onFailure(requestId);
                 }
            }
        };
    }

    private void handleResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if (!success){
                // This throws when the err object is absent. Either way, the catch below or the
                // next line calls onFailure exactly once.
                response.getJSONObject("err");
                if(listener!=null){
                    listener.onFailure(requestId);
                }
                return;
            }
            JSONObject data = response.getJSONObject("data");
            // A missing section leaves its lookup null, so every id of that kind is skipped rather
            // than failing.
            JSONObject imagesObj = data.has("images")? data.getJSONObject("images"):null;
            JSONObject videoObj = data.has("videos")? data.getJSONObject("videos"):null;
            JSONObject profile_pics = data.optJSONObject("profile_pics");
            JSONObject profile_cover_pics = data.optJSONObject("profile_cover_pics");
            for(int i = 0; i<videos.length(); i++){
                String id = videos.getString(i);
                // Ids the server did not return are left out of the map. A returned id that lacks
                // post_url, url, file_name or post_fields throws and fails the whole request. For
                // videos, url is passed twice because there is no href.
                if(videoObj!=null&&videoObj.has(id)){
                    JSONObject video = videoObj.getJSONObject(id);
                    String postUrl = video.getString("post_url");
                    String url = video.getString("url");
                    String file_name = video.getString("file_name");
                    JSONObject postFields = video.getJSONObject("post_fields");
                    videoParams.put(id, new UploadInfo("video",postUrl, url, file_name, postFields,url));
                }
            }
            for(int i = 0; i<images.length(); i++){
                String id = images.getString(i);
                if(imagesObj!=null&&imagesObj.has(id)){
                    JSONObject image = imagesObj.getJSONObject(id);
                    String postUrl = image.getString("post_url");
                    String url = image.getString("url");
                    String href = image.getString("href");
                    String file_name = image.getString("file_name");
                    JSONObject postFields = image.getJSONObject("post_fields");
                    imageParams.put(id, new UploadInfo("image",postUrl, url, file_name, postFields, href));
                }
            }

            // Cover and profile pictures share imageParams with plain images. An id repeated
            // across arrays keeps the entry written last, in the order videos, images, cover
            // pictures, profile pictures.
            if(profileCoverPics!=null) {
                for (int i = 0; i < profileCoverPics.length(); i++) {

                    String id = profileCoverPics.getString(i);
                    if (profile_cover_pics != null && profile_cover_pics.has(id)) {
                        JSONObject image = profile_cover_pics.getJSONObject(id);
                        String postUrl = image.getString("post_url");
                        String url = image.getString("url");
                        String href = image.getString("href");
                        String file_name = image.getString("file_name");
                        JSONObject postFields = image.getJSONObject("post_fields");
                        imageParams.put(id, new UploadInfo("image", postUrl, url, file_name, postFields, href));
                    }
                }
            }
            if(profilePics!=null) {
                for (int i = 0; i < profilePics.length(); i++) {
                    String id = profilePics.getString(i);
                    if (profile_pics != null && profile_pics.has(id)) {
                        JSONObject image = profile_pics.getJSONObject(id);
                        String postUrl = image.getString("post_url");
                        String url = image.getString("url");
                        String href = image.getString("href");
                        String file_name = image.getString("file_name");
                        JSONObject postFields = image.getJSONObject("post_fields");
                        imageParams.put(id, new UploadInfo("image", postUrl, url, file_name, postFields, href));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // The maps may already hold some entries, but after any exception only onFailure is
            // reported.
            if(listener!=null){
                listener.onFailure(requestId);
            }
            return;
        }

        // Reached only when the whole response was read without an exception.
        if(listener!=null){
            listener.onSuccess(requestId, sessionId, timestamp, imageParams, videoParams);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onResult(aVoid);
    }

    /**
     * Empty hook for subclasses. It is called from onPostExecute once the request is queued, not
     * when the reply arrives.
     */
    protected void onResult(Void aVoid){

    }

    /**
     * Formats the current instant with pattern Z, which uses the device's default time zone; the
     * GMT calendar only supplies the instant. The leading zero of the hours is then dropped.
     * Example: "+0530" gives sign "+", hours 5 and minutes "30", so "+5:30"; "-0800" gives
     * "-8:00".
     */
    public static String timezoneOffset() {
        String offsetString = null;
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
            SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
            String zone = dateFormat.format(cal.getTime());
            String prepend = zone.substring(0, 1);
            int hours = Integer.parseInt(zone.substring(1, 3));

            offsetString = prepend + hours + ":" + zone.substring(3, 5);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return offsetString;
    }

    /**
     * One of the two methods is called per reply, with the requestId the task holds when the reply
     * is handled.
     */
    public interface ParamsListener {
        public void onSuccess(long requestId, String sessionId, long timestamp, HashMap<String, UploadInfo> imageParams, HashMap<String, UploadInfo> videoParams);

        public void onFailure(long requestId);
    }
}
