/*
 * Edits the signed-in user's profile and can end the session. updateProfileDetails stores the new
 * values and either posts them at once or first prepares each new picture. A picture is downloaded
 * to a cached PNG or taken from a local path, and GetConnectionParams is asked for upload targets,
 * which arrive in onSuccess. UploadPhotoTask then uploads it, and onComplete posts the profile
 * once the last queued picture is done. The changed, queued and uploaded flags and the URL fields
 * are shared across these callbacks, and this class never resets them. updateProfileField posts a
 * single key, logout clears local state then tells the server, and results go to the
 * ProfileEditListener.
 */
package com.talronix.pepoandroid.helpers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.CurrentUserParser;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileEditor implements GetConnectionParams.ParamsListener, UploadPhotoTask.UploadListener {

    /**
     * Base for tracking data; buildTrackingData works only on copies of it.
     */
    private JSONObject cachedJson = null;

    /**
     * Round-trips through toString to return an independent copy, so adding action and user_id to
     * the result never changes the stored object. Returns null when nothing is cached or the text
     * fails to parse.
     */
    public JSONObject getCachedJson() {
        if (cachedJson != null) {
            try {
                return new JSONObject(cachedJson.toString());
            } catch (Exception ep) {
                ep.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Receives upload targets keyed by the names queued earlier. A picture is uploaded only if it
     * was queued, its file is set and its first queued name (tmp_profile.jpg or tmp_cover.jpg)
     * came back. The returned URL replaces profilePicUrl or coverPicUrl, which pushProfileUpdate
     * later sends and onPicsUpdated reports.
     */
    @Override
    public void onSuccess(long requestId, String sessionId, long timestamp, HashMap<String,
            UploadInfo> uploadDataHashMap, HashMap<String, UploadInfo> videoUploadHashMap) {
        if (uploadDataHashMap != null) {
            try {
                if (profilePicQueued && profilePicFile != null && !TextUtils.isEmpty(profilePicFile.getAbsolutePath())
                        && uploadDataHashMap.containsKey(profileUploadNames.getString(0))) {
                    UploadInfo profileUploadData = uploadDataHashMap.get(profileUploadNames.getString(0));
                    String profileUploadId = profileUploadData.getUploadId();
                    profilePicUrl = profileUploadData.getUrl();
                    String imageType = profileUploadData.getImageType();
                    JSONObject imageDimens = profileUploadData.getImageDimens();

                    Bitmap bmp = BitmapUtils.decodeFileWithSample(profilePicFile.getAbsolutePath(), 1);


                    ArrayList<PhotoUploadItem> list = new ArrayList<>();
                    // The upload id "edit_profile_pic" is what onComplete matches to know the
                    // profile picture finished.
                    profilePicUpload = new UploadPhotoTask(list, 0, 0, "edit_profile_pic", 0);
                    profilePicUpload.setListener(this);
                    list.add(new PhotoUploadItem("image", profileUploadId, profilePicFile.getAbsolutePath(), imageType, imageDimens, null, bmp, null));
                    profilePicUpload.uploadAll();
                    CommonUtils.displayImage(profilePicUrl, bmp, false);


                }
                if (coverPicQueued && coverPicFile != null && !TextUtils.isEmpty(coverPicFile.getAbsolutePath()) &&
                        uploadDataHashMap.containsKey(coverUploadNames.getString(0))) {

                    UploadInfo coverUploadData = uploadDataHashMap.get(coverUploadNames.getString(0));

                    String coverUploadId = coverUploadData.getUploadId();
                    coverPicUrl = coverUploadData.getUrl();
                    String imageType = coverUploadData.getImageType();
                    JSONObject imageDimens = coverUploadData.getImageDimens();

                    Bitmap bmp = BitmapUtils.decodeFileWithSample(coverPicFile.getAbsolutePath(), 1);


                    ArrayList<PhotoUploadItem> list = new ArrayList<>();
                    // "edit_cover_pic" routes this upload's completion to the cover branch of
                    // onComplete.
                    coverPicUpload = new UploadPhotoTask(list, 0, 0, "edit_cover_pic", 0);
                    coverPicUpload.setListener(this);
                    list.add(new PhotoUploadItem("image", coverUploadId, coverPicFile.getAbsolutePath(), imageType, imageDimens, null, bmp, null));
                    coverPicUpload.uploadAll();
                    CommonUtils.displayImage(coverPicUrl, bmp, false);


                }

            } catch (Exception ex) {
                // Any exception is only printed, for example getString(0) on an empty names array.
                // If it happens in the profile block, the cover block is skipped too and no update
                // is posted.
                ex.printStackTrace();
            }
        }
    }

    /**
     * If upload targets cannot be fetched, nothing is posted and the listener is not told, so the
     * edit stops here.
     */
    @Override
    public void onFailure(long requestId) {

    }


    /**
     * Sends the profile update only when the last queued picture finishes. If both pictures are
     * queued and the profile picture finishes last, the update carries the "profile_pic_upload"
     * trackingData. If the cover finishes last, submitProfile uses "profile_update" instead.
     */
    @Override
    public void onComplete(long postId, String uploadId, long parentId, long ownerId, boolean success) {
        Log.d(getClass().getName(), "Image Uploaded::" + uploadId);
        // A failed upload leaves its uploaded flag false, so the gate in the other branch keeps
        // waiting and this path posts nothing.
        if (!success) return;
        JSONObject trackingData = buildTrackingData("profile_pic_upload");
        if (uploadId.equalsIgnoreCase("edit_profile_pic")) {
            profilePicUploaded = true;
            if (!coverPicQueued || coverUploaded) {
                pushProfileUpdate(trackingData);

            }
        } else if (uploadId.equalsIgnoreCase("edit_cover_pic")) {
            coverUploaded = true;
            // Example: if only the cover changed, profilePicChanged is false and the cover's
            // completion posts at once. If both changed and the profile finished first,
            // profilePicUploaded is already true here.
            if (!profilePicChanged || profilePicUploaded) {
                submitProfile();
            }
        }
    }

    /**
     * Upload errors are not acted on here; nothing is posted and the listener is not told.
     */
    @Override
    public void onUploadError(long postId, long ownerId) {

    }

    @Override
    public void onProgress(long postId, String uploadId, long parentId, long ownerId, int percentage) {
        Log.d(getClass().getName(), "Progress for " + uploadId + "::" + percentage);
    }

    /**
     * Set when updateProfileDetails gets a profile picture, or through the setter. It gates the
     * cover's completion in onComplete.
     */
    private boolean profilePicChanged = false;
    /**
     * True once the profile upload succeeded, or when the caller marks it so. With a local path it
     * makes updateProfileDetails skip the profile upload.
     */
    private boolean profilePicUploaded = false;
    private boolean coverPicChanged = false;
    private boolean coverUploaded = false;
    /**
     * Evaluated when the editor is constructed, so AppGlobals.application must already be set.
     * Downloaded pictures are saved here as profile_pic.png and cover_pic.png.
     */
    private File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
    private File profilePicFile;
    private File coverPicFile;
    /**
     * Set only once a picture file is ready and its upload targets have been requested. onSuccess
     * uploads only queued pictures, and onComplete waits for the cover only if it is queued.
     */
    private boolean profilePicQueued;
    private boolean coverPicQueued;

    public ProfileEditor setProfileListener(ProfileEditListener profileListener) {
        this.profileListener = profileListener;
        return this;
    }

    /**
     * Captured from AppGlobals at construction; clearUserSession reads and writes through these.
     */
    SharedPreferences prefs = AppGlobals.preferences;
    SharedPreferences.Editor prefsEditor = AppGlobals.preferencesEditor;


    /**
     * Sent as "ref" with the next full profile update when non-empty.
     */
    private String refCode;

    public void setRefCode(String code) {
        this.refCode = code;
    }

    /**
     * True means the picture argument is a URL to download into the cache; false means it is
     * already a local file path.
     */
    private boolean downloadProfilePic = true;
    private boolean downloadCoverPic = true;


    /**
     * Keeps the caller's object itself, not a copy, so later changes by the caller show up in
     * tracking data.
     */
    public void setCachedJson(JSONObject params) {
        this.cachedJson = params;
    }

    /**
     * pushProfileUpdate sends these only when non-empty. profilePicUrl and coverPicUrl start as
     * the arguments of updateProfileDetails and are replaced by upload URLs in onSuccess.
     */
    private String bio;
    private String fullName;
    private String currentCity;
    private Place cityData;
    private String profilePicUrl;
    private String coverPicUrl;

    private GetConnectionParams profilePicTask;
    private GetConnectionParams coverPicTask;
    private UploadPhotoTask profilePicUpload;
    private UploadPhotoTask coverPicUpload;
    /**
     * Names handed to GetConnectionParams. Each queueing appends another entry, and onSuccess
     * looks up only index 0.
     */
    private JSONArray coverUploadNames = new JSONArray();
    private JSONArray profileUploadNames = new JSONArray();
    private String facebookEmail;
    private String facebookVisibility;
    /**
     * When set, every full update carries facebook_connect_params plus either the refresh intent
     * or the friends count.
     */
    private FacebookConnectHelper facebookSession;
    private ProfileEditListener profileListener;
    /**
     * With a Facebook session, true sends intent refresh_access_token in place of
     * facebook_friends_count.
     */
    boolean refreshTokenOnly = false;

    public void setRefreshTokenOnly(boolean refreshTokenOnly) {
        this.refreshTokenOnly = refreshTokenOnly;
    }

    public void setCityData(Place cityData) {
        this.cityData = cityData;
    }

    public void setProfilePicChanged(boolean profilePicChanged) {
        this.profilePicChanged = profilePicChanged;

    }

    /**
     * With downloadProfilePic false, setting this true makes updateProfileDetails skip the profile
     * upload; if no cover was given it posts at once.
     */
    public void setProfilePicUploaded(boolean profilePicUploaded) {

        this.profilePicUploaded = profilePicUploaded;
    }

    public void setFacebookSession(FacebookConnectHelper fbSession) {
        this.facebookSession = fbSession;
    }


    public void setDownloadProfilePic(boolean downloadProfilePic) {
        this.downloadProfilePic = downloadProfilePic;
    }

    public void setDownloadCoverPic(boolean downloadCoverPic) {
        this.downloadCoverPic = downloadCoverPic;
    }


    /**
     * The queue is fetched first, so if VolleyManager is not initialized the exception comes
     * before clearUserSession, and the method returns null with the session intact. Otherwise the
     * local session is cleared before the request is queued, so it is gone whatever the server
     * answers. "success" means only that the request was queued.
     */
    public String logout() {
        String retVal = null;
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject apiParams = new JSONObject();
            apiParams.put("suppress_error", true);
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, "api/v1/user/logout", apiParams, null, createLogoutListener(), logoutErrorListener);
            request.setTag("logout");

            clearUserSession();
            queue.add(request);
            retVal = "success";
        } catch (Exception ex) {
            retVal = null;
            ex.printStackTrace();
        }
        return retVal;
    }

    // Wipes stored preferences but keeps the device, push registration and user ids.
    public void clearUserSession() {
        String device = prefs.getString("device_id", "");
        String gcm = prefs.getString("gcm_registration_id", "");
        int id = prefs.getInt("user_id", 0);
        // The three values are read before clear because clear drops them. An empty device or push
        // id, or a user id of 0 or less, is not written back.
        prefsEditor.clear();
        prefsEditor.commit();
        if (!TextUtils.isEmpty(device))
            prefsEditor.putString("device_id", device);
        if (!TextUtils.isEmpty(gcm))
            prefsEditor.putString("gcm_registration_id", gcm);
        if (id > 0)
            prefsEditor.putInt("user_id", id);
        prefsEditor.commit();

        CommonUtils.clearLocalDatabase();

        AppEventsLogger.clearUserID();

        AppGlobals.currentUser = null;
        AppGlobals.userAgent = "";
        // The navigation controller is told only when one is set.
        if (AppGlobals.navigationController != null) {
            AppGlobals.navigationController.onLogout();
        }
    }


    /**
     * A network error still calls onLogoutComplete, so logout completes whether or not the server
     * was reached.
     */
    Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppGlobals.application.onLogoutComplete();
            Log.d(getClass().getName(), "IMP:: Error in logging out!");
        }
    };

    private Response.Listener<JSONObject> createLogoutListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    // A server-side err is only logged, and onLogoutComplete still runs. Only a
                    // response without a boolean success skips it.
                    if (!success) {
                        JSONObject errorObject = response.getJSONObject("err");
                        Log.d(getClass().getName(), "Logout API returned err:" + errorObject);
                    }
                    AppGlobals.application.onLogoutComplete();
                } catch (Exception ep) {
                    ep.printStackTrace();
                }
            }
        };
    }

    /**
     * Example: both pictures are given as URLs with downloads on. Each is downloaded, saved and
     * queued on its own, and whichever upload completes last posts the update. Every field is
     * overwritten even with an empty value, and empty ones are then left out of the request.
     */
    public void updateProfileDetails(String fullNameField, String bioField, String currentCityField, String profilePicField,
                                     String coverPicField, String emailField, String profileVisibilityField) {

        this.bio = bioField;
        this.fullName = fullNameField;
        this.currentCity = currentCityField;
        this.profilePicUrl = profilePicField;
        this.coverPicUrl = coverPicField;
        this.facebookEmail = emailField;
        this.facebookVisibility = profileVisibilityField;


        // With no picture the update is posted at once, with tracking data built for
        // "profile_update".
        if (TextUtils.isEmpty(profilePicField) && TextUtils.isEmpty(coverPicField)) {
            submitProfile();
        } else {

            if (!TextUtils.isEmpty(profilePicField)) {
                this.profilePicChanged = true;
                if (downloadProfilePic) {
                    // A download or save error shows a generic toast and stops this picture; the
                    // listener is not called and nothing is posted.
                    new BasicImageDownloader(new BasicImageDownloader.DownloadListener() {
                        @Override
                        public void onError(BasicImageDownloader.ImageError error) {
                            Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onComplete(Bitmap result) {

                            profilePicFile = new File(cacheDir.getAbsolutePath() + "/profile_pic.png");
                            BasicImageDownloader.saveBitmap(profilePicFile,
                                    result, new BasicImageDownloader.SaveListener() {


                                        @Override
                                        public void onSaved() {

                                            // Queued only in onSaved, after saveBitmap reports the
                                            // file as written.
                                            profilePicQueued = true;
                                            profileUploadNames.put("tmp_profile.jpg");
                                            profilePicTask = new GetConnectionParams(ProfileEditor.this);
                                            profilePicTask.setProfilePics(profileUploadNames);
                                            profilePicTask.executeOnExecutor(AppGlobals.taskExecutor);
                                        }

                                        @Override
                                        public void onSaveError(BasicImageDownloader.ImageError error) {
                                            Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                    }, Bitmap.CompressFormat.PNG, true);


                        }


                    }).download(profilePicField, false);
                } else if (!profilePicUploaded) {
                    // A local path is used as is and queued only when the profile picture is not
                    // yet marked uploaded.
                    profilePicFile = new File(profilePicField);

                    profilePicQueued = true;
                    profileUploadNames.put("tmp_profile.jpg");
                    profilePicTask = new GetConnectionParams(ProfileEditor.this);
                    profilePicTask.setProfilePics(profileUploadNames);
                    profilePicTask.executeOnExecutor(AppGlobals.taskExecutor);

                } else if (TextUtils.isEmpty(coverPicField)) {
                    // Example: a local profile path already uploaded and no cover posts here at
                    // once. With a cover present, the cover's completion posts instead, because
                    // profilePicUploaded is already true.
                    submitProfile();
                }
            }


            // A cover given as a local path is queued whenever downloadCoverPic is false.
            if (!TextUtils.isEmpty(coverPicField)) {
                this.coverPicChanged = true;
                if (downloadCoverPic) {

                    new BasicImageDownloader(new BasicImageDownloader.DownloadListener() {
                        @Override
                        public void onError(BasicImageDownloader.ImageError error) {
                            Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onComplete(Bitmap result) {

                            coverPicFile = new File(cacheDir.getAbsolutePath() + "/cover_pic.png");
                            BasicImageDownloader.saveBitmap(coverPicFile,
                                    result, new BasicImageDownloader.SaveListener() {


                                        @Override
                                        public void onSaved() {

                                            coverPicQueued = true;
                                            coverUploadNames.put("tmp_cover.jpg");
                                            coverPicTask = new GetConnectionParams(ProfileEditor.this);
                                            coverPicTask.setProfileCoverPics(coverUploadNames);
                                            coverPicTask.executeOnExecutor(AppGlobals.taskExecutor);

                                        }

                                        @Override
                                        public void onSaveError(BasicImageDownloader.ImageError error) {
                                            Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                    }, Bitmap.CompressFormat.PNG, true);


                        }


                    }).download(coverPicField, false);

                } else {

                    coverPicFile = new File(coverPicField);
                    coverPicQueued = true;
                    coverUploadNames.put("tmp_cover.jpg");
                    coverPicTask = new GetConnectionParams(ProfileEditor.this);
                    coverPicTask.setProfileCoverPics(coverUploadNames);
                    coverPicTask.executeOnExecutor(AppGlobals.taskExecutor);

                }
            }


        }


    }

    /**
     * Sends one key with suppress_error. The reply goes to onFieldUpdated or onFieldUpdateError,
     * not to the picture callbacks. Any exception, such as an uninitialized queue, is only
     * printed.
     */
    public void updateProfileField(String key, String value) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject apiParams = new JSONObject();
            apiParams.put(key, value);
            apiParams.put("suppress_error", true);
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, "api/v1/user/update-profile", apiParams, null, createUpdateFieldListener(), null);
            request.setTag("updateProfile");
            queue.add(request);
        } catch (Exception ep) {
            ep.printStackTrace();
        }

    }

    private Response.Listener<JSONObject> createUpdateFieldListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        JSONObject errorObject = response.getJSONObject("err");
                        // optString gives an empty message when err has no msg.
                        Toast.makeText(AppGlobals.application, errorObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        if (profileListener != null)
                            profileListener.onFieldUpdateError(errorObject);

                    } else {
                        // The whole response goes to CurrentUserParser before the listener is
                        // told; the instance is not kept.
                        new CurrentUserParser(response);
                        if (profileListener != null) {
                            JSONObject payload = response.getJSONObject("data");
                            JSONObject userProfile = payload.optJSONObject("user_profile");
                            // When data has no user_profile the listener gets null. A missing data
                            // object throws and is printed, and the listener is not called
                            // although CurrentUserParser already ran.
                            JSONObject externalLinks = userProfile != null ? userProfile.optJSONObject("external_links") : null;
                            profileListener.onFieldUpdated(externalLinks);
                        }
                    }
                } catch (Exception ep) {
                    ep.printStackTrace();
                }
            }
        };
    }

    /**
     * A null trackingData makes pushProfileUpdate build "profile_update" tracking data.
     */
    private void submitProfile() {
        pushProfileUpdate(null);
    }

    /**
     * Only non-empty values are added, so blank arguments are left out of the request.
     */
    private void pushProfileUpdate(JSONObject trackingData) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject apiParams = new JSONObject();
            if (!TextUtils.isEmpty(bio)) {
                apiParams.put("bio", bio);
            }
            if (!TextUtils.isEmpty(fullName)) {
                apiParams.put("full_name", fullName);
            }

            // current_city_display_text takes precedence over cityData, but a sign-up location
            // overwrites current_city below. For example, with empty display text, cityData set
            // and a sign-up location present, current_city ends up as the sign-up location.
            if (!TextUtils.isEmpty(currentCity)) {
                apiParams.put("current_city_display_text", currentCity);
            } else {
                if (cityData != null) {
                    JSONObject currentCityObject = cityData.getJson();
                    apiParams.put("current_city", currentCityObject);
                }
            }

            if (!TextUtils.isEmpty(profilePicUrl)) {
                apiParams.put("profile_pic_url", profilePicUrl);
            }
            if (!TextUtils.isEmpty(coverPicUrl)) {
                apiParams.put("cover_pic_url", coverPicUrl);
            }

            if (!TextUtils.isEmpty(facebookVisibility)) {
                apiParams.put("fb_profile_visibility", facebookVisibility);
            }
            if (!TextUtils.isEmpty(refCode)) {
                apiParams.put("ref", refCode);
            }
            if (SignUpFlowManager.isInitialized()) {
                if (SignUpFlowManager.getInstance().getConversationIds().length() > 0) {
                    apiParams.put("join_conversation_ids", SignUpFlowManager.getInstance().getConversationIds());
                }
                if (SignUpFlowManager.getInstance().getTags().length() > 0) {
                    apiParams.put("tags", SignUpFlowManager.getInstance().getTags());
                }
                if (SignUpFlowManager.getInstance().getCurrentLocation() != null) {
                    apiParams.put("current_city", SignUpFlowManager.getInstance().getCurrentLocation().getJson());
                }
            }


            // Without a valid token or user id, facebook_connect_params is still sent as an empty
            // object, together with the intent or the friends count.
            if (facebookSession != null) {
                AccessToken at = facebookSession.getValidToken();

                JSONObject connectParams = new JSONObject();
                if (at != null && facebookSession.getFbUserId() != null) {
                    apiParams.put("facebook_url", facebookSession.getLink());
                    connectParams.put("id", facebookSession.getFbUserId());
                    if (at != null) {
                        connectParams.put("access_token", at.getToken());
                        // Expiry milliseconds divided by 1000 give whole seconds, so 5,500 ms
                        // becomes 5.
                        connectParams.put("access_token_expiry_timestamp", at.getExpires().getTime() / 1000);
                    }
                    if (!TextUtils.isEmpty(facebookEmail)) {
                        apiParams.put("facebook_email", facebookEmail);
                    }
                }
                if (refreshTokenOnly) {
                    apiParams.put("intent", "refresh_access_token");
                } else {
                    apiParams.put("facebook_friends_count", facebookSession.getFriendCount());
                }
                apiParams.put("facebook_connect_params", connectParams);
            }
            // With no cached JSON the trackingData stays null, and neither tracking_data nor event_name
            // is sent.
            if (trackingData == null) trackingData = buildTrackingData("profile_update");
            if (trackingData != null) {
                apiParams.put("tracking_data", trackingData);
                apiParams.put("event_name", "pepo_be_event");
            }
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, "api/v1/user/update-profile", apiParams, null, createProfileUpdateListener(), null);
            request.setTag("updateProfile");
            queue.add(request);
        } catch (Exception ep) {
            ep.printStackTrace();
        }

    }

    /**
     * On success the sign-up session is reset before the user is parsed, then onPicsUpdated gets
     * the URL fields as they stand, which are the upload URLs if onSuccess replaced them. On
     * failure err.msg is toasted and onProfileUpdateError is called.
     */
    private Response.Listener<JSONObject> createProfileUpdateListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        JSONObject errorObject = response.getJSONObject("err");
                        Toast.makeText(AppGlobals.application, errorObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        if (profileListener != null)
                            profileListener.onProfileUpdateError(errorObject);

                    } else {
                        if (SignUpFlowManager.isInitialized()) {
                            SignUpFlowManager.getInstance().resetSession(true, true);
                        }
                        new CurrentUserParser(response);
                        if (profileListener != null)
                            profileListener.onPicsUpdated(coverPicUrl, profilePicUrl);
                    }
                } catch (Exception ep) {
                    ep.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns null when nothing is cached, so no tracking is sent. Otherwise it returns a copy
     * with action and, when a user is signed in, user_id. A failing put is printed and the rest
     * still runs.
     */
    protected JSONObject buildTrackingData(String action) {
        JSONObject jsonData = getCachedJson();
        if (jsonData == null) return null;
        try {
            jsonData.put("action", action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        UserData cu = AppGlobals.currentUser;
        if (cu != null) {

            int id = cu.getUserId();

            try {
                jsonData.put("user_id", id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return jsonData;
    }

    /**
     * onFieldUpdated and onFieldUpdateError answer updateProfileField; onPicsUpdated and
     * onProfileUpdateError answer a full profile update.
     */
    public interface ProfileEditListener {
        void onFieldUpdated(JSONObject externalLinks);

        void onFieldUpdateError(JSONObject errorObject);

        void onPicsUpdated(String coverUrl, String profileUrl);

        void onProfileUpdateError(JSONObject errorObject);
    }

}
