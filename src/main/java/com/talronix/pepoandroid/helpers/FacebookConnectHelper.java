/*
 * Runs Facebook login through the Facebook SDK, reads profile and friend data through Graph
 * requests, and links or unlinks the Facebook account with the app's own backend. The constructor
 * registers a login callback. On success, handleExistingSession compares the token's user id with
 * the stored one: a match continues straight to onLoginSuccess, while a first-time id goes through
 * a backend verify or connect request whose listener calls onLoginSuccess later. onLoginSuccess
 * starts the profile and friends requests in parallel, and maybeSyncProfile hands data to
 * ProfileEditor only after both static loaded flags are set. Graph errors are routed the same way
 * in each callback: code 190 deactivates the backend link, code 200 calls onSessionExpired, and
 * any other code goes to onError. Backend login failures open a reusable dialog whose button
 * payloads return through onInstall and onCancel.
 */
package com.talronix.pepoandroid.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talronix.pepoandroid.fragments.InterestSelectionFragment;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.CurrentUserParser;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response.ResponseListener;
import com.talronix.production.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements the ProfileEditor callbacks so profile sync results come back here, and the dialog
 * callbacks so error-dialog button payloads return to this helper.
 */
public class FacebookConnectHelper implements ProfileEditor.ProfileEditListener, InstallDialogBuilder.InstallDialogListener {

    /**
     * Callbacks to the screen driving the flow. login() casts the listener to a support Fragment,
     * and getActivity() can resolve only a Fragment or an Activity, so the listener should be one
     * of those.
     */
    public interface FacebookListener {
        /**
         * loginResult is null when login completes through the backend verify or connect
         * listeners, which call onLoginSuccess(null).
         */
        void onLoginResult(LoginResult loginResult);
        void onLoginFailed(ApiError apiError);
        void onSessionExpired();
        void onError(String message);
        /**
         * Fired only from onPicsUpdated, and only once both static loaded flags are true.
         */
        void onReady();
        void onProfileSynced(UserData userProfile);
        /**
         * Receives the friends-using-app count from fetchFriendsOnPepo, or 0 if any level of that
         * response is missing.
         */
        void onFriendsCount(int friendsOnPepo);
    }

    /**
     * Static, written from picture.data.is_silhouette in the profile response and read by
     * fetchPictureUrl to decide whether to build a picture URI.
     */
    private static boolean isSilhouette;
    private static String COVER_KEY = "cover";
    private static String LINK_KEY = "link";
    private static String PICTURE_KEY = "picture";
    private static String SILHOUETTE_KEY = "is_silhouette";
    private static String ABOUT_KEY = "about";
    private static String SUMMARY_KEY = "summary";
    private static String TOTAL_COUNT_KEY = "total_count";
    /**
     * Both codes are compared with FacebookRequestError.getErrorCode() in the feed, profile,
     * friends and revoke callbacks: 190 leads to disconnectFromPepo and 200 to onSessionExpired.
     */
    private static int SESSION_EXPIRED_CODE = 190;
    private static int PERMISSION_DENIED_CODE = 200;
    /**
     * Static, so the last parsed summary.total_count is visible to every instance; it stays 0
     * until a friends response carries a summary.
     */
    private static int friendCount = 0;
    private String coverUrl, fbLink, fbAbout, fbName;
    /**
     * Static flags shared by every instance: login() clears both, the profile and friends handlers
     * each set one, and maybeSyncProfile and onPicsUpdated act only when both are true.
     */
    private static boolean basicInfoLoaded = false;
    private static boolean friendsLoaded = false;
    public static List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Refilled from the valid token every time hasPublishPermissions runs.
     */
    private Set<String> grantedPermissions;
    private Resources resources = AppGlobals.application.getResources();
    private JSONObject trackingData = null;

    private ProfileEditor profileUpdater;
    private String referrer;
    /**
     * Set to "login" or "signup" in handleExistingSession and sent with the connect request; when
     * non-empty, maybeSyncProfile swaps the referrer for a SignUpFlowManager key as the ref code.
     */
    private String intent;
    /**
     * Stays "" until a profile response arrives; optString keeps it "" when the field is absent.
     */
    private String email = "";
    /**
     * true uses logInWithReadPermissions, false uses logInWithPublishPermissions; both pass the
     * same readPermissions list.
     */
    private boolean readLogin = true;
    /**
     * When false, onLoginSuccess only notifies the listener and skips the profile and friends
     * requests, so no profile sync follows.
     */
    private boolean fetchProfileOnLogin = true;
    private String pictureUrl = "";
    private String location = "";
    private String fbUserId;
    private FacebookListener listener;
    private CallbackManager callbackManager;
    private boolean verifying;
    /**
     * Built lazily by errorDialog() and reused for every later error message.
     */
    private InstallDialogBuilder errorDialog;
    /**
     * Default scopes requested by login() and checked by hasPublishPermissions; setReadPermissions
     * replaces the whole list.
     */
    private List<String> readPermissions = Arrays.asList("public_profile", "email", "user_friends", "user_location", "user_about_me");

    public void setTrackingData(JSONObject trackingData) {
        this.trackingData = trackingData;
    }

    public String getEmail() {
        return email;
    }

    public void setReadLogin(boolean readLogin) {
        this.readLogin = readLogin;
    }

    public void setFetchProfileOnLogin(boolean fetchProfile) {
        this.fetchProfileOnLogin = fetchProfile;
    }

    /**
     * Every new instance registers a fresh CallbackManager on the LoginManager singleton. The SDK
     * delivers login results to it only when the host passes its activity results to
     * getCallbackManager().
     */
    public FacebookConnectHelper() {
        initFacebookSdk();
    }

    /**
     * Returns "" when the token is missing or expired; otherwise it also caches the id in
     * fbUserId, which later requests use to build Graph paths.
     */
    public String getFbUserId() {
        AccessToken accessToken = getValidToken();
        if (accessToken != null) {
            fbUserId = accessToken.getUserId();
            return fbUserId;
        } else {
            return "";
        }
    }

    public String getLocation() {
        return location;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getAbout() {
        return fbAbout;
    }

    public String getName() {
        return fbName;
    }

    public String getLink() {
        return fbLink;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void setReadPermissions(List<String> readPermissions) {
        this.readPermissions = readPermissions;
    }

    /**
     * Clearing the listener also detaches the error dialog and ProfileEditor from this helper, so
     * their late callbacks stop arriving. Setting a non-null listener does not reattach them.
     */
    public void setListener(FacebookListener listener) {
        if (listener == null) {
            if (errorDialog != null) {
                errorDialog.setListener2(null);
            }
            if (profileUpdater != null) {
                profileUpdater.setProfileListener(null);
            }
        }
        this.listener = listener;
    }

    /**
     * Returns null for a listener that is neither a Fragment nor an Activity, and for a Fragment
     * whose getActivity() is null, e.g. one that is not attached. Callers check for null before
     * use.
     */
    private Context getActivity() {
        Activity activity = null;
        if (this.listener != null) {
            if (this.listener instanceof Fragment) {
                activity = ((Fragment)listener).getActivity();
            } else if (listener instanceof Activity) {
                activity = (Activity)listener;
            }
        }
        return activity;
    }

    private void initFacebookSdk() {
        Log.d(getClass().getName(), "Trying FacebookSdk Initialization");
        // Guards against initializing the SDK and activating app events again when an earlier
        // instance already did so.
        if (!FacebookSdk.isInitialized()) {
            Log.d(getClass().getName(), "FacebookSdk Initializing");
            FacebookSdk.sdkInitialize(AppGlobals.application);
            AppEventsLogger.activateApp(AppGlobals.application);
        } else {
            Log.d(getClass().getName(), "FacebookSdk Already Initialized");
        }
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login");
                        fbUserId = loginResult.getAccessToken().getUserId();
                        if (handleExistingSession()) {
                            UserPreferences.getInstance().setFbUserId(fbUserId).commit();
                            onLoginSuccess(loginResult);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.onError("");
                        }
                        LoginManager.getInstance().logOut();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (listener != null) {
                            listener.onError("");
                        }
                    }
                });
    }

    /**
     * Returns true only when a valid token exists and every entry of readPermissions is among its
     * granted permissions. For example, a grant of {public_profile, email} against the default
     * list returns false at "user_friends". A missing token or an empty list returns false.
     */
    public boolean hasPublishPermissions() {
        boolean hasPermissions = false;
        if (getValidToken() != null) {
            this.grantedPermissions = getValidToken().getPermissions();
            for (String permission:this.readPermissions) {
                if (!this.grantedPermissions.contains(permission)) {
                    return false;
                }
                hasPermissions = true;
            }
        }
        return hasPermissions;
    }

    /**
     * Resetting both static flags makes a new login wait for fresh profile and friends responses
     * before syncing. Nothing happens while no listener is set.
     */
    public void login() {
        basicInfoLoaded = false;
        friendsLoaded = false;
        if (listener != null) {
            if (readLogin) {
                LoginManager.getInstance().logInWithReadPermissions((Fragment)listener, readPermissions);
            } else {
                LoginManager.getInstance().logInWithPublishPermissions((Fragment)listener, readPermissions);
            }
        }
    }

    /**
     * Posts only the link parameter to /me/feed, and only with an unexpired token; error codes are
     * routed as in the other Graph callbacks.
     */
    public void postToFeed(String browserLink, String name) {
        Bundle params = new Bundle();
        params.putString("link", browserLink);
        AccessToken accessToken = getValidToken();
        if (accessToken != null) {
            new GraphRequest(accessToken, "/me/feed", params, HttpMethod.POST, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        if (error.getErrorCode() == SESSION_EXPIRED_CODE) {
                            disconnectFromPepo();
                        } else if (error.getErrorCode() == PERMISSION_DENIED_CODE) {
                            if (listener != null) listener.onSessionExpired();
                        } else {
                            if (listener != null) listener.onError(error.getErrorMessage());
                        }
                    } else {
                        if (listener != null) {}
                    }
                }
            }).executeAsync();
        }
    }

    @Override
    public void onPicsUpdated(String coverUrl, String profileUrl) {
        if (listener != null && friendsLoaded && basicInfoLoaded) {
            listener.onReady();
        }
    }

    @Override
    public void onFieldUpdated(JSONObject response) {}

    @Override
    public void onProfileUpdateError(JSONObject jsonObject) {
        if (listener != null) {
            listener.onError(jsonObject.optString("msg"));
        }
    }

    @Override
    public void onFieldUpdateError(JSONObject jsonObject) {}

    /**
     * Checks the current token even if it is expired, ignoring case. It returns false when no
     * token exists.
     */
    public static boolean isCurrentUser(String fbId) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null
                && fbId.equalsIgnoreCase(accessToken.getUserId());
    }

    /**
     * Each dialog action string comes back through onInstall (primary button) or onCancel (secondary button).
     * "start_again" forwards to onError, "fb_disconnect" opens contact us, and "do_nothing"
     * matches no case.
     */
    private void handleLoginError(ApiError err) {
        // The action string returned by the server picks the dialog layout and the payload that
        // the pressed button hands back.
        switch (err.getAction()) {
            case "fb_already_linked_with_other_user":
                // A clickable "apps tab" message with a secondary "contact us" button; its
                // fb_disconnect payload reaches onCancel, which opens the support email.
                errorDialog()
                    .setSpannableText(buildAlreadyLinkedMessage())
                    .setShowCancel(true)
                    .setPayload("fb_disconnect")
                    .setCancelLabel(resources.getString(R.string.contact_us))
                    .setOkLabel(resources.getString(R.string.got_it))
                    .show();
                break;
            case "fb_already_linked_with_other_user_and_fb_disconnect_not_possible":
                errorDialog()
                        .setText(resources.getString(R.string.fb_same_user_but_cant_disconnect))
                        .setShowCancel(false)
                        .setPayload("do_nothing")
                        .setOkLabel(resources.getString(R.string.got_it))
                        .show();
                break;
            case "no_account_found_for_fb_user_id_login":
                // Shows the server's own heading and text; the start-over button returns
                // start_again through onInstall.
                errorDialog()
                    .setText(err.getDisplayText())
                    .setHeading(err.getDisplayHeading())
                    .setShowCancel(false)
                    .setPayload("start_again")
                    .setOkLabel(resources.getString(R.string.start_over))
                    .show();
                break;
            default:
                errorDialog()
                        .setText(err.getDisplayText())
                        .setHeading(err.getDisplayHeading())
                        .setShowCancel(false)
                        .setPayload("do_nothing")
                        .setOkLabel(resources.getString(R.string.ok))
                        .show();
                break;
        }
    }

    /**
     * Marks the phrase "Facebook Apps Tab" inside the localized string as a link. If the phrase is
     * absent, startPos is -1 and endPos is -1 + 17 = 16, so the startPos check skips the span and
     * the plain text is returned.
     */
    private SpannableString buildAlreadyLinkedMessage() {
        String originalText = resources.getString(R.string.fb_account_already_in_use);
        int startPos = originalText.indexOf("Facebook Apps Tab");
        int endPos = startPos + "Facebook Apps Tab".length();
        SpannableString scString = new SpannableString(originalText);
        if (startPos > -1 && endPos > -1) {
            scString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // The click opens Facebook's app settings page through an ACTION_VIEW intent,
                    // and only while an Activity can be resolved.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.facebook.com/settings?tab=applications"));
                    if (getActivity() != null) {
                        getActivity().startActivity(i);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Removes the default link underline; the custom color is applied only while
                    // an Activity exists.
                    ds.setUnderlineText(false);
                    if (getActivity() != null) {
                        ds.setColor(resources.getColor(R.color.color_30b3c5));
                    }
                }
            }, startPos, endPos, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return scString;
    }

    @Override
    public void onInstall(String userChoice) {
        // Reuses onError with the literal payload as the message, so the host can tell this case
        // apart from the empty message sent on cancel or SDK error.
        switch (userChoice) {
            case "start_again":
                if (listener != null) {
                    listener.onError("start_again");
                }
                break;
        }
    }

    @Override
    public void onCancel(String deeplink) {
        switch (deeplink) {
            case "fb_disconnect":
                if (getActivity() != null) {
                    // The cast is only reached after the null check; getActivity() returns an
                    // Activity in every non-null case.
                    CommonUtils.sendSupportEmail((Activity) getActivity(), resources.getString(R.string.facebook_connect_issues));
                }
                break;
        }
    }

    @Override
    public void onBottomClick(String deeplink) {}

    /**
     * Public entry point also used by the backend listeners with a null result. Without a
     * listener, nothing is reported or fetched.
     */
    public void onLoginSuccess(LoginResult loginResult) {
        if (listener != null) {
            listener.onLoginResult(loginResult);
            if (fetchProfileOnLogin) {
                requestGraphProfile();
                fetchFriends();
            }
        }
    }

    /**
     * Does nothing without an unexpired token; the response is parsed on the Graph callback, not
     * here.
     */
    public void requestGraphProfile() {
        AccessToken accessToken = getValidToken();
        if (accessToken != null) {
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                    Log.d(getClass().getName(), "Graph request completed");
                    handleProfileResponse(response);
                }
            });
            Bundle parameters = new Bundle();
            // The requested fields match what handleProfileResponse reads: cover, about, name,
            // location, email, link and picture.
            parameters.putString("fields", "id,name,email,hometown,link,about,picture,location,cover");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    private void handleProfileResponse(GraphResponse response) {
        FacebookRequestError error = response.getError();
        // On error basicInfoLoaded stays false, so maybeSyncProfile does not run for this login.
        if (error != null) {
            if (error.getErrorCode() == SESSION_EXPIRED_CODE) {
                disconnectFromPepo();
            } else if (error.getErrorCode() == PERMISSION_DENIED_CODE) {
                if (listener != null) listener.onSessionExpired();
            } else {
                if (listener != null) listener.onError(error.getErrorMessage());
            }
        } else {
            JSONObject parsedData = response.getJSONObject();
            JSONObject coverObject = parsedData.optJSONObject(COVER_KEY);
            // Cover, location and picture overwrite earlier values only when their objects are
            // present; plain string fields become "" when missing.
            if (coverObject != null) {
                coverUrl = coverObject.optString("source");
            }
            fbAbout = parsedData.optString(ABOUT_KEY);
            fbName = parsedData.optString("name");
            JSONObject locData = parsedData.optJSONObject("location");
            if (locData != null) {
                location = locData.optString("name");
            }
            email = parsedData.optString("email");
            fbLink = parsedData.optString(LINK_KEY);
            JSONObject pictureObject = parsedData.optJSONObject(PICTURE_KEY);
            if (pictureObject != null) {
                JSONObject dataObject = pictureObject.optJSONObject("data");
                isSilhouette = dataObject.optBoolean(SILHOUETTE_KEY);
                // For a silhouette picture pictureUrl keeps its old value. Otherwise
                // fetchPictureUrl can return the previous value if the SDK Profile is not cached
                // yet.
                if (!isSilhouette) {
                    pictureUrl = fetchPictureUrl();
                }
            }
            // Setting the flag before calling maybeSyncProfile lets whichever of the profile or
            // friends responses arrives second start the sync.
            basicInfoLoaded = true;
            maybeSyncProfile();
        }
    }

    /**
     * Runs only when both flags are set. For example, friends arriving first gives (false, true),
     * which does nothing, and the later profile response gives (true, true), which syncs. The
     * flags stay true until the next login(), so any later response syncs again with a new
     * ProfileEditor.
     */
    private void maybeSyncProfile() {
        if (basicInfoLoaded && friendsLoaded) {
            profileUpdater = new ProfileEditor();
            if (trackingData != null) {
                profileUpdater.setCachedJson(trackingData);
            }
            profileUpdater.setProfileListener((ProfileEditor.ProfileEditListener) this);
            profileUpdater.setFacebookSession(this);
            profileUpdater.setRefCode(referrer);
            if (!TextUtils.isEmpty(intent)) {
                // A non-empty intent replaces the referrer as the ref code with the
                // SignUpFlowManager-prefixed "updateProfile" key.
                profileUpdater.setRefCode(SignUpFlowManager.getInstance().prefixedKey("updateProfile"));
            }
            // Only the profile id and email are sent in this sync; the remaining fields are passed
            // as null.
            profileUpdater.updateProfileDetails(getProfileId(), null, null, null, null, getEmail(), null);
        }
    }

    /**
     * Builds a 512x512 picture URI from the cached SDK Profile; with no cached Profile it returns
     * the current pictureUrl, which starts as "".
     */
    private String fetchPictureUrl() {
        Profile profile = getCurrentProfile();
        if (!isSilhouette && profile != null) {
            pictureUrl = profile.getProfilePictureUri(512, 512).toString();
        }
        return pictureUrl;
    }

    /**
     * Returns "" when the SDK has no cached Profile yet.
     */
    public String getProfileId() {
        String profileId = "";
        Profile profile = getCurrentProfile();
        if (profile != null) {
            profileId = profile.getId();
        }
        return profileId;
    }

    /**
     * Requests the friend list of this user; the summary count is kept in friendCount.
     */
    public void fetchFriends() {
        AccessToken accessToken = getValidToken();
        if (accessToken != null) {
            // The Graph path is "<userId>/friends"; the user id comes from the same valid token.
            fbUserId = getFbUserId();
            String requestPath = String.format(Locale.US, "%s/friends", fbUserId);
            new GraphRequest(accessToken, requestPath, null, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    handleFriendsResponse(response);
                }
            }).executeAsync();
        } else {
            // Without a token no request is sent, so the flag is set here to keep maybeSyncProfile
            // from waiting for a response that will never come.
            friendsLoaded = true;
            maybeSyncProfile();
        }
    }

    /**
     * When no Profile is cached, this starts an asynchronous fetch and returns null; a later call
     * may then find the Profile.
     */
    public Profile getCurrentProfile() {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            Profile.fetchProfileForCurrentAccessToken();
            profile = null;
        }
        return profile;
    }

    public int getFriendCount() {
        return friendCount;
    }

    private void handleFriendsResponse(GraphResponse response) {
        FacebookRequestError error = response.getError();
        if (error == null) {
            // Without a summary object, friendCount keeps its previous value; on error
            // friendsLoaded stays false and no sync happens.
            friendsLoaded = true;
            JSONObject responseData = response.getJSONObject();
            JSONObject downsizedData = responseData.optJSONObject(SUMMARY_KEY);
            if (downsizedData != null) {
                friendCount = downsizedData.optInt(TOTAL_COUNT_KEY);
            }
            maybeSyncProfile();
        } else {
            if (error.getErrorCode() == SESSION_EXPIRED_CODE) {
                disconnectFromPepo();
            } else if (error.getErrorCode() == PERMISSION_DENIED_CODE) {
                if (listener != null) listener.onSessionExpired();
            } else {
                if (listener != null) listener.onError(error.getErrorMessage());
            }
        }
    }

    /**
     * Pushes the about, location, picture and cover values cached from an earlier profile
     * response, without any login. The listener is passed to ProfileEditor directly, so it must
     * also implement ProfileEditListener or the cast fails.
     */
    public void syncWithoutLogin() {
        profileUpdater = new ProfileEditor();
        if (trackingData != null) {
            profileUpdater.setCachedJson(trackingData);
        }
        profileUpdater.setProfileListener((ProfileEditor.ProfileEditListener)listener);
        profileUpdater.setRefCode(referrer);
        profileUpdater.updateProfileDetails(null, getAbout(), getLocation(), getPictureUrl(), getCoverUrl(), null, null);
    }

    /**
     * true only logs out the local SDK session; false also revokes the app's permissions on
     * Facebook and deactivates the backend link.
     */
    public void unlink(boolean clearSessionOnly) {
        if (clearSessionOnly) {
            LoginManager.getInstance().logOut();
        } else {
            revokePermissions();
        }
    }

    /**
     * Returns null for both a missing and an expired token, so every caller handles one case.
     */
    public AccessToken getValidToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && accessToken.isExpired()) {
            accessToken = null;
        }
        return accessToken;
    }

    /**
     * Sends a DELETE to "<userId>/permissions". Without a valid token it still deactivates the
     * backend link. The stored friends-on-app count is removed right away, before any response
     * arrives.
     */
    public void revokePermissions() {
        AccessToken accessToken = getValidToken();
        if (accessToken != null) {
            fbUserId = getFbUserId();
            String revokePath = String.format(Locale.US, "%s/permissions", fbUserId);
            new GraphRequest(accessToken, revokePath, null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.d(getClass().getName(), "Revoking permissions");
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        if (error.getErrorCode() == SESSION_EXPIRED_CODE) {
                            disconnectFromPepo();
                        } else if (error.getErrorCode() == PERMISSION_DENIED_CODE) {
                            if (listener != null) listener.onSessionExpired();
                        } else {
                            if (listener != null) listener.onError(error.getErrorMessage());
                        }
                    }
                    // disconnectFromPepo runs once and logOut runs after every revoke response, error or not.
                    if (error == null || error.getErrorCode() != SESSION_EXPIRED_CODE) {
                        disconnectFromPepo();
                    }
                    // Logout happens after the response, whatever it was, so the token stays
                    // usable for the DELETE until then.
                    LoginManager.getInstance().logOut();
                }
            }).executeAsync();
        } else {
            disconnectFromPepo();
        }
        AppGlobals.preferencesEditor.remove("fb_friends_on_pepo");
        AppGlobals.preferencesEditor.commit();
    }

    /**
     * Posts an empty body to the backend deactivate endpoint; a failure to build or queue the
     * request is only logged.
     */
    private void disconnectFromPepo() {
        try {
            RequestQueue rQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST,
                    "api/v1/user/deactivate-fb-connect-params", params, null, buildDeactivateListener(), null);
            request.setTag("disconnectFb");
            rQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ResponseListener<JSONObject> buildDeactivateListener() {
        return new ResponseListener<JSONObject>() {
            public void handleResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        response.getJSONObject("err");
                    } else {
                        // On success, the stored Facebook id is cleared and the user parsed from
                        // the response is handed to onProfileSynced.
                        CurrentUserParser profileParser = new CurrentUserParser(response);
                        UserPreferences.getInstance().clearFbUserId().commit();
                        if (listener != null) {
                            listener.onProfileSynced(profileParser.getCurrentUser());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject t) {
                handleResponse(t);
            }
        };
    }

    /**
     * Asks the app's own Graph node for the friends_using_app summary. Any missing level throws,
     * and the exception is caught, so the listener receives 0 and the stored preference is left
     * unchanged. It uses the current token even if that token is expired.
     */
    public void fetchFriendsOnPepo() {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "context.fields(friends_using_app)");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + AppGlobals.application.getResources().getString(R.string.facebook_app_id),
                parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                int general_total = 0;
                try {
                    general_total = Integer.valueOf(response.getJSONObject().getJSONObject("context").getJSONObject("friends_using_app").getJSONObject("summary").getString("total_count"));
                    // Cached under fb_friends_on_pepo; revokePermissions removes the same key.
                    AppGlobals.preferencesEditor.putInt("fb_friends_on_pepo", general_total);
                    AppGlobals.preferencesEditor.commit();
                } catch (Exception e) {
                   e.printStackTrace();
                }
                if (listener != null) {
                    listener.onFriendsCount(general_total);
                }
            }
        });
        request.executeAsync();
    }

    // HELPERS FOR SIGN UP / LOGIN ///////////////////////////////////////////////////////////////

    /**
     * Returns true when the Facebook user matches the stored one; otherwise starts
     * verification or account connection (or logs out) and returns false.
     */
    private boolean handleExistingSession() {
        boolean pepoSession = true;
        String prevFbId = UserPreferences.getInstance().getFbUserId();
        AccessToken fbToken = AccessToken.getCurrentAccessToken();
        if (fbToken != null) {
            // The same user as stored: the caller goes on to onLoginSuccess directly.
            if (fbToken.getUserId().equalsIgnoreCase(prevFbId)) {
                verifying = false;
            } else if (TextUtils.isEmpty(prevFbId)) {
                if (!"signUpWith.fbConnect".equalsIgnoreCase(referrer) &&
                    !"loginWith.fbConnect".equalsIgnoreCase(referrer)) {
                    verifyFbUser(fbToken.getUserId(), buildVerifyListener());
                } else {
                    intent = "login";
                    // referrer cannot be null here because one of the equalsIgnoreCase checks
                    // above matched it; for example, "signUpWith.fbConnect" gives intent "signup".
                    if (referrer.equalsIgnoreCase("signUpWith.fbConnect")) {
                        intent = "signup";
                    }
                    connectFbAccount(fbToken.getUserId(), buildSignupListener());
                }
                pepoSession = false;
            } else {
                // A different Facebook user from the stored one: the SDK session is logged out
                // through a fresh helper instance and login does not continue.
                new FacebookConnectHelper().unlink(true);
                verifying = false;
                pepoSession = false;
            }
        } else {
            verifying = false;
            pepoSession = false;
        }
        return pepoSession;
    }


    /**
     * verifying is set here and cleared only in handleExistingSession.
     */
    private void verifyFbUser(String facebookUserId, ResponseListener<JSONObject> listener) {
        verifying = true;
        try {
            RequestQueue rQueue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();
            // The request is tagged with the referrer, like the connect request, so both share one
            // tag in the queue.
            params.put("suppress_error", true);
            params.put("fb_user_id", facebookUserId);
            ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET, "api/v1/user/verify-fb-connect-params", params,
                    null, listener, null);
            request.setTag(referrer);
            rQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inside this listener, listener means the helper's FacebookListener. On failure the SDK
     * session is logged out, and the dialog and onLoginFailed run only when a listener is set. On
     * success the id captured in onSuccess is stored before onLoginSuccess(null).
     */
    private ResponseListener<JSONObject> buildVerifyListener() {
        return new ResponseListener<JSONObject>() {
            public void handleResponse(JSONObject response) {
                try {
                    Log.d(getClass().getName(), "Verify fb user response: " + response);
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        ApiError errData = new ApiError(response);
                        unlink(true);
                        if (listener != null) {
                            handleLoginError(errData);
                            listener.onLoginFailed(errData);
                        }
                    } else {
                        UserPreferences.getInstance().setFbUserId(fbUserId).commit();
                        onLoginSuccess(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject t) {
                handleResponse(t);
            }
        };
    }

    /**
     * Builds the connect body from the tracking data, the token, the referrer, the intent and any
     * sign-up flow state, and posts it to the backend.
     */
    private void connectFbAccount(String facebookUserId, ResponseListener<JSONObject> listener) {
        verifying = true;
        try {
            RequestQueue rQueue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();
            params.put("suppress_error", true);
            if (trackingData != null) {
                // The tracking data is copied through a toString round trip, so adding "action"
                // does not change the shared trackingData object.
                JSONObject tData = new JSONObject(trackingData.toString());
                tData.put("action", "fb_connect_started");
                params.put("event_name", "pepo_be_event");
                params.put("tracking_data", tData);
            }
            params.put("device_ad_id", AppGlobals.advertisingId);

            AccessToken accessTokenData = getValidToken();
            JSONObject fbConnectObj = new JSONObject();
            if (accessTokenData != null && getFbUserId() != null) {
                // getLink() is null until a profile response has loaded it, and org.json drops a
                // key put with a null value, so facebook_url is then left out.
                params.put("facebook_url", getLink());
                fbConnectObj.put("id", getFbUserId());
                fbConnectObj.put("access_token", accessTokenData.getToken());
                // Expiry is sent in whole seconds: for example, 90,061,500 ms divided by 1000
                // gives 90,061.
                fbConnectObj.put("access_token_expiry_timestamp", accessTokenData.getExpires().getTime() / 1000L);
                if (!TextUtils.isEmpty(email)) {
                    params.put("facebook_email", email);
                }
            }
            params.put("facebook_connect_params", fbConnectObj);
            params.put("ref", referrer);
            params.put("intent", intent);
            if (SignUpFlowManager.isInitialized()) {
                params.put("tag_selection_shown",
                        SignUpFlowManager.getInstance().getStepFlagValue(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName())));
                params.put("conversation_selection_shown",
                        SignUpFlowManager.getInstance().getStepFlagValue(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName())));
                params.put("profile_data", SignUpFlowManager.getInstance().buildProfileJson());
            }

            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, "api/v1/user/facebook-connect", params,
                    null, listener, null);
            request.setTag(referrer);
            rQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the sign-up is recorded and the id stored. setFetchProfileOnLogin is set before
     * onLoginSuccess(null) so that SignUpFlowManager decides whether profile and friends are
     * fetched.
     */
    private ResponseListener<JSONObject> buildSignupListener() {
        return new ResponseListener<JSONObject>() {
            public void handleResponse(JSONObject response) {
                try {
                    Log.d(getClass().getName(), "Signup fb user response: " + response);
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        ApiError errData = new ApiError(response);
                        unlink(true);
                        if (listener != null) {
                            handleLoginError(errData);
                            listener.onLoginFailed(errData);
                        }
                    } else {
                        handleSignupSuccess(response);
                        UserPreferences.getInstance().saveSignUpFlowComplete();
                        UserPreferences.getInstance().setFbUserId(fbUserId).commit();
                        setFetchProfileOnLogin(SignUpFlowManager.getInstance().shouldUpdateProfile());
                        onLoginSuccess(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject t) {
                handleResponse(t);
            }
        };
    }

    /**
     * The dialog is created once with the Activity resolved at that moment, and later calls reuse
     * it even if the listener has changed since.
     */
    private InstallDialogBuilder errorDialog() {
        Resources resources = AppGlobals.application.getResources();
        if (errorDialog == null) {
            errorDialog = new InstallDialogBuilder(resources.getString(R.string.facebook_connect),
                    resources.getString(R.string.fb_account_already_in_use), getActivity());
            errorDialog.setListener2(this);
        }
        return errorDialog;
    }

    /**
     * Logs out the SDK session when the Facebook id returned by the backend differs from the
     * current token's user. A missing data or facebook_connect_params object throws, the exception
     * is caught, and no logout happens.
     */
    private void handleSignupSuccess(JSONObject response) {
        try {
            boolean success =  response.getBoolean("success");
            if (success) {
                CurrentUserParser parser = new CurrentUserParser(response);
                JSONObject dataObject = response.getJSONObject("data");
                JSONObject fbObj = dataObject.getJSONObject("facebook_connect_params");
                String fbId = fbObj.optString("id");
                if (!FacebookConnectHelper.isCurrentUser(fbId)) {
                    new FacebookConnectHelper().unlink(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
