/*
 * Sends the signed-in user's account and profile calls to the server through the shared Volley
 * queue and hands each parsed JSON reply to a screen-side callback. Callers first register a
 * listener with a setter, then call the matching load or action method; most methods send nothing
 * unless that listener is still alive at call time. Replies come back through anonymous
 * Response.Listener objects that look the listener up again when the reply arrives, so a screen
 * that has gone away gets no callback. Some replies are handled here first: settings, edit
 * permissions and profile tabs are parsed, and soft logout and follow replies also update stored
 * preferences, the entity cache or the user listener registry.
 */
package com.talronix.pepoandroid.helpers.chat;

import android.net.Uri;
import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.listeners.UserListenerRegistry;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.EditPermissions;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.UserContact;
import com.talronix.pepoandroid.pojos.UserPrivacySettings;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one listener slot per kind of request, so a second screen that registers the same kind
 * replaces the first, and any reply still on its way is then delivered to the newer screen.
 */
public class UserRequests {

    /**
     * Every listener field is a WeakReference, so this object never keeps a screen alive; it stays
     * null until its setter runs, and its referent can be cleared at any time after that.
     */
    private WeakReference<SettingsListener> settingsListener;
    private WeakReference<EditProfileListener> editProfileListener;
    private WeakReference<VerifyEmailListener> verifyEmailListener;
    private WeakReference<VerifyPhoneListener> verifyPhoneListener;
    private WeakReference<AddEmailListener> addEmailListener;
    private WeakReference<AddEmailResendListener> addEmailResendListener;
    private WeakReference<AddPhoneListener> addPhoneListener;
    private WeakReference<UpdateProfileListener> updateProfileListener;
    private WeakReference<SuggestionsListener> suggestionsListener;
    private WeakReference<FriendsListener> friendsListener;
    private WeakReference<SoftLoginListener> softLoginListener;
    private WeakReference<SoftLogoutListener> softLogoutListener;
    private WeakReference<ProfileTabsListener> profileTabsListener;
    private WeakReference<DeactivateListener> deactivateListener;
    private WeakReference<FollowListener> followListener;
    private WeakReference<SecretMessageListener> secretMessageListener;

    /**
     * Volley error callback shared by every profile tabs request. It reports network or transport
     * failures through onProfileTabsFailure, while a reply that arrives with success false goes to
     * onProfileTabsError through handleProfileTabs instead.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            ProfileTabsListener listener = getProfileTabsListener();
            if (listener != null) {
                listener.onProfileTabsFailure(e);
            }
        }
    };

    /**
     * onSettingsLoaded receives the current user's contact details and privacy settings;
     * onSettingsFailed runs only when the server answers with success false.
     */
    public interface SettingsListener {
        void onSettingsLoaded(UserContact contact, UserPrivacySettings settings);
        void onSettingsFailed();
    }

    public interface VerifyPhoneListener {
        void onVerifyPhoneResponse(JSONObject response);
    }

    public interface FriendsListener {
        void onFriendsResponse(JSONObject response);
    }

    public interface AddPhoneListener {
        void onAddPhoneResponse(JSONObject response);
    }

    public interface AddEmailListener {
        void onAddEmailResponse(JSONObject response);
    }

    public interface AddEmailResendListener {
        void onAddEmailResendResponse(JSONObject response);
    }


    public interface SoftLogoutListener {
        void onSoftLogoutResponse(JSONObject response);
    }

    public interface UpdateProfileListener {
        void onUpdateProfileResponse(JSONObject response);
    }

    public interface SoftLoginListener {
        void onSoftLoginResponse(JSONObject response);
    }

    /**
     * onEditProfilePermissions always receives the current user's id, because the edit profile
     * request takes no user id of its own.
     */
    public interface EditProfileListener {
        void onEditProfilePermissions(long userId, EditPermissions permissions);
        void onEditProfileFailed();
    }

    public interface VerifyEmailListener {
        void onVerifyEmailResponse(JSONObject response);
    }

    public interface SuggestionsListener {
        void onSuggestionsResponse(JSONObject response);
    }

    /**
     * Three outcomes for a profile tabs request: a parsed reply with the tab list, a reply with
     * success false wrapped as an ApiError, or a Volley failure with no usable reply.
     */
    public interface ProfileTabsListener {
        void onProfileTabsLoaded(long userId, String updateProfileRequest, List<String> tabs);
        void onProfileTabsError(ApiError error);
        void onProfileTabsFailure(VolleyError error);
    }

    /**
     * Both follow methods report their result through onFollowStatusChanged, whose boolean is the
     * follow state the caller should show after the reply.
     */
    public interface FollowListener {
        void onFollowStatusChanged(long userId, boolean following);
        void onUnfollowStatusChanged(long userId, boolean failed);
    }

    /**
     * onConversationReady carries the conversation id read from the reply; onSecretMessageError
     * carries text that is ready to show on screen.
     */
    public interface SecretMessageListener {
        void onConversationReady(long conversationId, long userId);
        void onSecretMessageError(String error, long userId);
    }

    /**
     * Exactly one of the two methods is called for each deactivate reply that contains a success
     * flag.
     */
    public interface DeactivateListener {
        void onDeactivated();
        void onDeactivateFailed();
    }

    /**
     * Every getter follows this pattern and returns null both when no listener was ever set and
     * when the registered one has been garbage collected, so callers must check for null before
     * each use.
     */
    public FollowListener getFollowListener() {
        return followListener != null ? followListener.get() : null;
    }

    public SettingsListener getSettingsListener() {
        return settingsListener != null ? settingsListener.get() : null;
    }

    public EditProfileListener getEditProfileListener() {
        return editProfileListener != null ? editProfileListener.get() : null;
    }

    public VerifyEmailListener getVerifyEmailListener() {
        return verifyEmailListener != null ? verifyEmailListener.get() : null;
    }

    public VerifyPhoneListener getVerifyPhoneListener() {
        return verifyPhoneListener != null ? verifyPhoneListener.get() : null;
    }

    public AddEmailListener getAddEmailListener() {
        return addEmailListener != null ? addEmailListener.get() : null;
    }

    public AddEmailResendListener getAddEmailResendListener() {
        return addEmailResendListener != null ? addEmailResendListener.get() : null;
    }

    public AddPhoneListener getAddPhoneListener() {
        return addPhoneListener != null ? addPhoneListener.get() : null;
    }

    public UpdateProfileListener getUpdateProfileListener() {
        return updateProfileListener != null ? updateProfileListener.get() : null;
    }

    public SuggestionsListener getSuggestionsListener() {
        return suggestionsListener != null ? suggestionsListener.get() : null;
    }

    public FriendsListener getFriendsListener() {
        return friendsListener != null ? friendsListener.get() : null;
    }

    public SoftLoginListener getSoftLoginListener() {
        return softLoginListener != null ? softLoginListener.get() : null;
    }

    public SoftLogoutListener getSoftLogoutListener() {
        return softLogoutListener != null ? softLogoutListener.get() : null;
    }

    public ProfileTabsListener getProfileTabsListener() {
        return profileTabsListener != null ? profileTabsListener.get() : null;
    }

    public DeactivateListener getDeactivateListener() {
        return deactivateListener != null ? deactivateListener.get() : null;
    }

    public SecretMessageListener getSecretMessageListener() {
        return secretMessageListener != null ? secretMessageListener.get() : null;
    }

    /**
     * Every setter wraps its argument in a new WeakReference, even when that argument is null, so
     * passing null clears the slot and the matching getter then returns null.
     */
    public void setProfileTabsListener(ProfileTabsListener listener) {
        this.profileTabsListener = new WeakReference<>(listener);
    }

    public void setSettingsListener(SettingsListener listener) {
        this.settingsListener = new WeakReference<>(listener);
    }

    public void setVerifyEmailListener(VerifyEmailListener listener) {
        this.verifyEmailListener = new WeakReference<>(listener);
    }

    public void setVerifyPhoneListener(VerifyPhoneListener listener) {
        this.verifyPhoneListener = new WeakReference<>(listener);
    }

    public void setAddEmailListener(AddEmailListener listener) {
        this.addEmailListener = new WeakReference<>(listener);
    }

    public void setAddPhoneListener(AddPhoneListener listener) {
        this.addPhoneListener = new WeakReference<>(listener);
    }

    public void setUpdateProfileListener(UpdateProfileListener listener) {
        this.updateProfileListener = new WeakReference<>(listener);
    }


    public void setSuggestionsListener(SuggestionsListener listener) {
        this.suggestionsListener = new WeakReference<>(listener);
    }

    public void setFriendsListener(FriendsListener listener) {
        this.friendsListener = new WeakReference<>(listener);
    }

    public void setSoftLoginListener(SoftLoginListener listener) {
        this.softLoginListener = new WeakReference<>(listener);
    }

    public void setSoftLogoutListener(SoftLogoutListener listener) {
        this.softLogoutListener = new WeakReference<>(listener);
    }

    public void setSecretMessageListener(SecretMessageListener listener) {
        this.secretMessageListener = new WeakReference<>(listener);
    }

    public void setAddEmailResendListener(AddEmailResendListener listener) {
        this.addEmailResendListener = new WeakReference<>(listener);
    }

    public void setEditProfileListener(EditProfileListener listener) {
        this.editProfileListener = new WeakReference<>(listener);
    }

    public void setDeactivateListener(DeactivateListener listener) {
        this.deactivateListener = new WeakReference<>(listener);
    }

    /**
     * Loads the current user's friends, one page per call. Nothing is sent unless a
     * FriendsListener is registered, and any exception raised while building the request is
     * printed and swallowed.
     */
    public void loadFriends(String listId, int page) {
        try {
            if (getFriendsListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                // The path carries the current user's id, so AppGlobals.currentUser must be set
                // before this runs.
                String requestUrl = String.format("api/v1/user/%s/friends", AppGlobals.currentUser.getUserId());

                // Paging parameters are sent only when both a list id and a positive page are
                // given. Passing page 0 or a null list id sends an empty body, which fetches the
                // first page; passing page 2 with a list id sends page 3, the page after it.
                if (listId != null && page > 0) {

                    params.put("list_id", listId);
                    params.put("page", page + 1);
                }
                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, requestUrl, params, null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // The raw listener receives an Object, and the reply is cast to
                                // JSONObject before it is handled.
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject response) {
                                // The listener is read again here rather than captured, because
                                // the screen may have been collected while the request was in
                                // flight.
                                FriendsListener listener = getFriendsListener();
                                if (listener != null) {
                                    listener.onFriendsResponse(response);
                                }
                            }
                        }, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads user suggestions with the same paging rule as loadFriends: list_id and page + 1 are
     * added only for a non-null list id and a page above zero.
     */
    public void loadSuggestions(String listId, int page) {
        try {
            if (getSuggestionsListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                if (listId != null && page > 0) {
                    params.put("list_id", listId);
                    params.put("page", page + 1);
                }
                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, "api/v1/user/extended-suggestions", params, null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject response) {
                                // Passes the raw reply on unparsed; checking success is left to
                                // the listener.
                                SuggestionsListener listener = getSuggestionsListener();
                                if (listener != null) {
                                    listener.onSuggestionsResponse(response);
                                }
                            }
                        }, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the account settings, sending an empty body; the reply is parsed by
     * handleSettingsResponse, which also looks up the SettingsListener again when the reply
     * arrives.
     */
    public void loadSettings() {
        try {
            if (getSettingsListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, "api/v1/user/get-settings", params, null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject response) {
                                handleSettingsResponse(response);
                            }
                        }, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the phone number's verification status using the caller's own params object as
     * sent, and passes the raw reply back without parsing it.
     */
    public void verifyPhoneStatus(JSONObject params) {
        try {
            if (getVerifyPhoneListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, "api/v1/user/verify-status/phone-no", params, null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject response) {
                                VerifyPhoneListener listener = getVerifyPhoneListener();
                                if (listener != null) {
                                    listener.onVerifyPhoneResponse(response);
                                }
                            }
                        }, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a phone number with a POST request. The body is the caller's params object as given,
     * and the reply reaches AddPhoneListener unparsed.
     */
    public void addPhone(JSONObject params) {
        try {
            if (getAddPhoneListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    // The inner local named listener hides the outer Response.Listener variable of
                    // the same name inside this method, so within this body it refers only to the
                    // screen callback.
                    public void handleResponse(JSONObject response) {
                        AddPhoneListener listener = getAddPhoneListener();
                        if (listener != null) {
                            listener.onAddPhoneResponse(response);
                        }
                    }
                };

                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/add-phone-no", params, null, listener,
                        null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks an email address's verification status. The address is percent-encoded with
     * Uri.encode before it goes into the params, and suppress_error is passed through as given.
     */
    public void verifyEmailStatus(String email, boolean suppressError) {
        try {
            if (getVerifyEmailListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                params.put("email", Uri.encode(email));
                params.put("suppress_error", suppressError);

                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, "api/v1/user/verify-status/email", params, null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject response) {
                                VerifyEmailListener listener = getVerifyEmailListener();
                                if (listener != null) {
                                    listener.onVerifyEmailResponse(response);
                                }
                            }
                        }, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits a new email address by POST. The address goes into the body exactly as given, unlike
     * verifyEmailStatus, which encodes it first.
     */
    public void addEmail(String email, boolean supressError) {
        try {
            if (getAddEmailListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                params.put("email", email);
                params.put("suppress_error", supressError);

                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        AddEmailListener listener = getAddEmailListener();
                        if (listener != null) {
                            listener.onAddEmailResponse(response);
                        }
                    }
                };

                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/add-email", params, null, listener, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to resend the verification mail for an address, with the same body fields as
     * addEmail but sent to the resend path.
     */
    public void resendEmailVerification(String email, boolean supressErrors) {
        try {
            if (getAddEmailResendListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                params.put("email", email);
                params.put("suppress_error", supressErrors);

                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        AddEmailResendListener listener = getAddEmailResendListener();
                        if (listener != null) {
                            listener.onAddEmailResendResponse(response);
                        }
                    }
                };

                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/add-email-resend", params, null, listener, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a profile update that carries only the fields the caller supplied. Empty or null name,
     * picture URL and ref strings are left out of the body entirely, so the server receives no
     * value for them.
     */
    public void updateProfile(String fullName, Place currentCity, JSONArray tags, JSONArray joinConversationIds,
                              String profile_pic_url, JSONObject trackingData, String ref) {
        try {
            if (getUpdateProfileListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                if (!TextUtils.isEmpty(fullName))
                    params.put("full_name", fullName);

                if (!TextUtils.isEmpty(profile_pic_url))
                    params.put("profile_pic_url", profile_pic_url);

                // These two are put without a check; on Android's org.json, putting a null value
                // removes the key, so a null array leaves the field out of the body.
                params.put("join_conversation_ids", joinConversationIds);
                params.put("tags", tags);

                if(currentCity != null) {
                    // The city is sent as the nested JSON object returned by Place.getJson.
                    params.put("current_city", currentCity.getJson());
                }

                if(!TextUtils.isEmpty(ref)) {
                    params.put("ref", ref);
                }

                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        UpdateProfileListener listener = getUpdateProfileListener();
                        if (listener != null) {
                            listener.onUpdateProfileResponse(response);
                        }
                    }
                };
                // When tracking data is given, a fixed event name is added beside it. Both keys
                // are written before the request is queued, so the listener defined above does not
                // affect this order.
                if(trackingData != null) {
                    params.put("event_name", "pepo_be_event");
                    params.put("tracking_data", trackingData);
                }
                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/update-profile", params, null, listener, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a settings reply. A missing success key makes getBoolean throw, and the catch then
     * swallows it, so neither callback runs in that case.
     */
    private void handleSettingsResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            UserRequests.SettingsListener listener = getSettingsListener();
            // A reply with success false calls onSettingsFailed and reads nothing else from it.
            if (!success) {
                if (listener != null)
                    listener.onSettingsFailed();
            } else {
                JSONObject data = response.getJSONObject("data");
                JSONObject contacts = data.getJSONObject("user_unverified_extended_details");
                // The contact details are keyed by the current user's id as a string;
                // optJSONObject returns null when that key is absent, and that null is passed
                // straight to UserContact.
                JSONObject contact = contacts.optJSONObject(String.valueOf(AppGlobals.currentUser.getUserId()));
                UserContact userContact = new UserContact(contact);

                // getJSONObject throws if user_setting_permissions is absent; the catch below then
                // stops the method before any callback runs.
                JSONObject privacySettings = data.getJSONObject("user_setting_permissions");
                UserPrivacySettings settings = new UserPrivacySettings(privacySettings);

                if (listener != null)
                    listener.onSettingsLoaded(userContact, settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses an edit profile reply, caches the name validation rules and hands the update
     * permissions to EditProfileListener.
     */
    private void handleEditProfileResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            EditProfileListener listener = getEditProfileListener();
            if (!success) {
                if (listener != null)
                    listener.onEditProfileFailed();
            } else {
                JSONObject data = response.getJSONObject("data");
                JSONArray validationRegex = data.optJSONArray("full_name_validation_regex");

                // The stored rules are replaced only when the reply includes them; otherwise any
                // earlier stored value stays in place.
                if (validationRegex != null) {

                    // The array is saved as its JSON text. Since remove and put act on the same
                    // key in one editor, the put wins when the change is committed.
                    AppGlobals.preferencesEditor.remove("full_name_validation_regex");
                    AppGlobals.preferencesEditor.putString("full_name_validation_regex", validationRegex.toString());
                    // commit writes synchronously, so the new rules are stored before the listener
                    // is told about the permissions.
                    AppGlobals.preferencesEditor.commit();
                }

                // Missing permissions make getJSONObject throw; the regex may already have been
                // saved by then, but no callback runs.
                JSONObject profilePermissions = data.getJSONObject("update_profile_permissions");
                EditPermissions editPermissions = new EditPermissions(profilePermissions);

                if (listener != null)
                    listener.onEditProfilePermissions(AppGlobals.currentUser.getUserId(), editPermissions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the data for the edit profile screen with an empty body; handleEditProfileResponse
     * does all the parsing.
     */
    public void loadEditProfile() {
        try {
            if (getEditProfileListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, "api/v1/user/get-edit-profile", params, null,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject response) {
                                handleEditProfileResponse(response);
                            }
                        }, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads which profile tabs apply to a user. The URL and params are built whenever a listener
     * exists, but the request is queued only for a positive id, so an id of 0 or less produces no
     * request and no callback at all.
     */
    public void loadProfileTabs(int userId) {
        if (getProfileTabsListener() != null) {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            String url = String.format(Locale.US, "api/v1/user/%d", userId);
            JSONObject params = new JSONObject();
            try {
                // A failure while building the params is printed, and the request still goes out
                // with whatever fields were added before it.
                addSupportedTabs(params);
                params.put("suppress_error", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(userId > 0) {
                try {
                    requestQueue.add(
                            ApiJsonRequest.create(Request.Method.GET, url, params, null,
                                    profileTabsCallback(userId), errorListener));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the fixed list of tab names this client can show as supported_tabs, so the server knows
     * which tabs it may return.
     */
    private void addSupportedTabs(JSONObject params) {
        JSONArray tabs = new JSONArray();
        String[] profileTabs = {"conversations",
                        "hostings",
                        "activities"};
        for (String tab : profileTabs) {
            tabs.put(tab);
        }
        try {
            params.put("supported_tabs", tabs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the success callback with the requested user id captured, because the reply is passed
     * to handleProfileTabs together with that id.
     */
    private Response.Listener<JSONObject> profileTabsCallback(final int userId) {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                handleProfileTabs(response, userId);
            }
        };
    }

    /**
     * Turns a profile tabs reply into a tab list. With success false, the whole reply is wrapped
     * in an ApiError and nothing else is read from it.
     */
    private void handleProfileTabs(JSONObject response, int userId) {
        try {
            boolean success = response.getBoolean("success");
            ProfileTabsListener listener = getProfileTabsListener();

            if (!success) {
                if (listener != null)
                    listener.onProfileTabsError(new ApiError(response));
                return;
            }

            JSONObject data = response.getJSONObject("data");

            List<String> tabs = new ArrayList<>();
            // Both meta and applicable_tabs are optional; when either is absent the listener gets
            // an empty list rather than null. For applicable_tabs of ["hostings","activities"] the
            // list is those two strings in the same order.
            JSONObject meta = data.optJSONObject("meta");
            if (meta != null) {
                JSONArray supportedTabs = meta.optJSONArray("applicable_tabs");
                if (supportedTabs != null) {
                    for (int i = 0; i < supportedTabs.length(); i++) {
                        // optString turns a non-string entry into its text form and a missing one
                        // into an empty string, so the list always has as many entries as the
                        // array.
                        tabs.add(supportedTabs.optString(i));
                    }
                }
            }
            // optString returns an empty string when the key is absent, so the listener never
            // receives null for this value.
            String updateProfileRequest = data.optString("update_profile_request");
            if (listener != null)
                listener.onProfileTabsLoaded(userId, updateProfileRequest, tabs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a soft login POST with an empty body and passes the raw reply to SoftLoginListener.
     */
    public void softLogin() {
        try {
            if (getSoftLoginListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        SoftLoginListener listener = getSoftLoginListener();
                        if (listener != null) {
                            listener.onSoftLoginResponse(response);
                        }
                    }
                };

                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/soft-login", params, null, listener, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a soft logout POST asking the server to stop notifications, then records the logout on
     * the device if the server confirms it.
     */
    public void softLogout() {

        try {
            if (getSoftLogoutListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();

                params.put("stop_notification", 1);

                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {

                        // optBoolean treats a missing success key as false, so local state changes
                        // only on an explicit true.
                        if (response.optBoolean("success")) {
                            // The flag is committed and the message retrial service is stopped
                            // before the listener runs, so the screen already sees the logged-out
                            // state when it is called.
                            AppGlobals.preferencesEditor.putBoolean("soft_logged_out", true);
                            AppGlobals.preferencesEditor.commit();
                            CommonUtils.stopMessageRetrialService(AppGlobals.application);
                        }

                        // The listener is told about every reply, whether or not it succeeded, and
                        // gets the raw JSON either way.
                        SoftLogoutListener listener = getSoftLogoutListener();
                        if (listener != null) {
                            listener.onSoftLogoutResponse(response);
                        }
                    }
                };
                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/soft-logout", params, null, listener, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to deactivate the account with an empty body and reports the result to
     * DeactivateListener.
     */
    public void deactivateAccount() {
        try {
            if (getDeactivateListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject payload = new JSONObject();

                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        try {
                            // A reply without a success key throws JSONException here, so neither
                            // onDeactivated nor onDeactivateFailed is called.
                            boolean success = response.getBoolean("success");
                            DeactivateListener listener = getDeactivateListener();
                            if (listener != null) {
                                if (success) {
                                    listener.onDeactivated();
                                } else {
                                    listener.onDeactivateFailed();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                requestQueue.add(new ApiJsonRequest(Request.Method.POST, "api/v1/user/deactivate", payload
                        , null, listener, null));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Follows a user. Unlike most methods, this one stores the given listener itself and sends the
     * request even when that listener is null.
     */
    public void followUser(final long userId, FollowListener listener) {
        this.followListener = new WeakReference<>(listener);
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject request = new JSONObject();
            String followUrl = String.format(Locale.US, "api/v1/user/%d/follow", userId);

            // The request is tagged profilePage before it is queued, so it can be found again by
            // that tag in the queue.
            ApiJsonRequest followRequest = new ApiJsonRequest(Request.Method.POST,
                    followUrl, request, null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            // The err object is read only for its check: if it is missing,
                            // getJSONObject throws and the catch below reports the same false
                            // result.
                            response.getJSONObject("err");
                            // On a refused follow, the cached relation for this user is set to not
                            // followed, so the cache matches what the listener is told.
                            CachedEntityGetter.getInstance().getUserRelation((int)userId).setFollowee(false);
                            if (getFollowListener() != null) {
                                getFollowListener().onFollowStatusChanged(userId, false);
                            }
                        } else {
                            if (getFollowListener() != null) {
                                getFollowListener().onFollowStatusChanged(userId, true);
                            }
                            // A successful follow is also broadcast through UserListenerRegistry
                            // with following set to true, reaching screens beyond the one that
                            // asked.
                            UserListenerRegistry.getInstance().notifyListeners((int)userId, true);
                        }
                    } catch (Exception e) {
                        if (getFollowListener() != null) {
                            getFollowListener().onFollowStatusChanged(userId, false);
                        }
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getFollowListener() != null) {
                        getFollowListener().onFollowStatusChanged(userId, false);
                    }
                }
            });
            followRequest.setTag("profilePage");
            requestQueue.add(followRequest);

            if(listener != null) {
                listener.onUnfollowStatusChanged(userId, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollows a user; it shares the single followListener slot with followUser, so any follow
     * reply still pending will reach this newer listener.
     */
    public void unfollowUser(final long userId, FollowListener listener) {
        this.followListener = new WeakReference<>(listener);
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject request = new JSONObject();
            String followUrl = String.format(Locale.US, "api/v1/user/%d/un-follow", userId);

            ApiJsonRequest followRequest = new ApiJsonRequest(Request.Method.POST,
                    followUrl, request, null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        // A refused unfollow reports true, meaning the user is still followed; a
                        // missing err object throws and ends in the same result through the catch.
                        if (!success) {
                            response.getJSONObject("err");
                            if(getFollowListener() != null) {
                                getFollowListener().onFollowStatusChanged(userId, true);
                            }
                        } else {
                            if(getFollowListener() != null) {
                                getFollowListener().onFollowStatusChanged(userId, false);
                            }
                            // On success, the registry broadcasts that the user is no longer
                            // followed, after the requesting listener has been told.
                            UserListenerRegistry.getInstance().notifyListeners((int)userId, false);
                        }
                    } catch (Exception e) {
                        if(getFollowListener() != null) {
                            getFollowListener().onFollowStatusChanged(userId, true);
                        }
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure restores the followed state in the UI, the same result as
                    // a refusal from the server.
                    if(getFollowListener() != null) {
                        getFollowListener().onFollowStatusChanged(userId, true);
                    }
                }
            });
            followRequest.setTag("profilePage");
            requestQueue.add(followRequest);

            // This reports to the caller right away, before any reply arrives, with failed set to
            // false.
            if (listener != null) {
                listener.onUnfollowStatusChanged(userId, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the conversation to use for a secret message to a user and reports either its id or
     * a message ready for display.
     */
    public void loadSecretMessageDetails(final long userId) {
        try {
            if (getSecretMessageListener() != null) {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                String url = String.format(Locale.US, "api/v1/user/%d/get-secret-message-details", userId);
                Response.Listener secretMessageListener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }
                    public void handleResponse(JSONObject response) {
                        try {
                            // Any JSON key missing on either path throws here, and the catch below
                            // then drops the reply without a callback.
                            boolean success = response.getBoolean("success");
                            SecretMessageListener listener = getSecretMessageListener();
                            if (listener != null) {
                                if (success) {
                                    JSONObject res = response.getJSONObject("data");
                                    listener.onConversationReady(res.getLong("conversation_id"), userId);
                                } else {
                                    JSONObject err = response.getJSONObject("err");
                                    // The error text stays generic unless action equals
                                    // sm_not_allowed, ignoring case. For example, an action of
                                    // SM_NOT_ALLOWED with display_text set shows that text, while
                                    // any other action shows the generic string; a missing
                                    // display_text also falls back to the generic string.
                                    String action = err.optString("action", "");
                                    String error_message = ResourceHelper.getStringValue(R.string.something_went_wrong);
                                    if (action.equalsIgnoreCase("sm_not_allowed")) {
                                        error_message = err.optString("display_text", ResourceHelper.getStringValue(R.string.something_went_wrong));
                                    }

                                    listener.onSecretMessageError(error_message, userId);
                                }
                            }
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                JSONObject params = new JSONObject();
                // suppress_error is always true for this request, and the method itself turns
                // failures into the text that is shown.
                params.put("suppress_error", true);
                requestQueue.add(ApiJsonRequest.create(Request.Method.GET, url, params, null, secretMessageListener, null));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
