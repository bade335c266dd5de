/*
 * Sends message-level actions to the backend: feature and unfeature, abuse reports, and hide or
 * unhide in the personalized feed. It also drives an automatic Facebook share. Each action works
 * on the one message held by the ReactionPoster base class, cast to MessageData. Requests go on
 * the shared Volley queue, and the response objects hold the caller's listener weakly.
 * FeatureCallback also updates the message's featured flag and broadcasts the change to the app.
 * Sharing first checks the local share-info cache and fetches from the server only on a miss, then
 * hands the result to FbAutoPublisher, which posts only when the backend allows it and publish
 * permission is held.
 */
package com.talronix.pepoandroid.helpers.chat;

import android.util.Log;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.MessageShareInfoModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ShareInfo;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi extends ReactionPoster {

    private static String TAG = "MessageApi";
    /**
     * While false, the log lines in the share flow are skipped.
     */
    private static boolean debugEnabled = false;

    public MessageApi(MessageData node) {
        super(node);
    }

    /**
     * Broadcasts the current featured state under an intent name tied to the conversation. For
     * conversation 7 the name is "msgFeaturedUpdat_7", with data {"is_featured": 1 or 0,
     * "message_id": id}. Does nothing when there is no message.
     */
    public void broadcastMessageFeaturedUpdated() {
        MessageData message = (MessageData) getMessage();
        if (message != null) {
            String intentName = "msgFeaturedUpdat_" + message.getConversationId();
            JSONObject dataObject = new JSONObject();
            JSONArray broadCastArray = new JSONArray();
            try {
                dataObject.put("is_featured",message.isFeatured()?1:0);
                dataObject.put("message_id",message.getMessageId());
                JSONObject obj = new JSONObject();
                obj.put("data", dataObject);
                obj.put("intent-name", intentName);
                broadCastArray.put(obj);
                CommonUtils.broadcastIntents(broadCastArray);
                Log.d(TAG, "broadcastMessageFeaturedUpdated published the event");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Posts {"conversation_id": ...} to api/v1/message/{id}/feature/ with a FeatureCallback that
     * sets featured=true locally on success. The message must be non-null, because its id is read
     * before any check. No error listener is given, so failures are not reported.
     */
    public void featureMessage(FeatureStateListener listener, boolean broadcastEvent) {
        MessageData message = (MessageData) getMessage();
        long messageId = message.getMessageId();

        RequestQueue queue = VolleyManager.getRequestQueue();

        final String url = String.format(Locale.US, "api/v1/message/%d/feature/", messageId);
        JSONObject responseObject = new JSONObject();

        Log.d(TAG, "featureMessage :: url = " + url);
        try {
            responseObject.put("conversation_id", message.getConversationId());
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, responseObject,
                    null, new FeatureCallback(listener, this, true, broadcastEvent), null);
            queue.add(request);
        } catch (JSONException e) {
                e.printStackTrace();
        }
    }

    /**
     * Mirrors featureMessage against the un-feature endpoint, with the FeatureCallback set to
     * apply featured=false.
     */
    public void unfeatureMessage(FeatureStateListener listener, boolean broadcastEvent) {
        MessageData message = (MessageData) getMessage();
        long messageId = message.getMessageId();

        RequestQueue queue = VolleyManager.getRequestQueue();

        final String url = String.format(Locale.US, "/api/v1/message/%d/un-feature/", messageId);
        JSONObject responseObject = new JSONObject();

        Log.d(TAG, "unfeatureMessage :: url = " + url);
        try {
            responseObject.put("conversation_id", message.getConversationId());
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, responseObject,
                    null, new FeatureCallback(listener, this, false, broadcastEvent), null);
            queue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the report from the cached MessageData for messageId, sending its conversation id and
     * the current user's id as "reported_user_id". Any exception while building or queueing is
     * printed, and no request is sent.
     */
    public void reportMessage(long messageId) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            MessageData nodeData = CachedEntityGetter.getInstance().getMessageData(messageId);
            JSONObject reportMessage = new JSONObject();
            reportMessage.put("message_id", messageId);
            reportMessage.put("reported_user_id", AppGlobals.currentUser.getUserId());
            reportMessage.put("conversation_id", nodeData.getConversationId());
            ApiJsonRequest reportUserRequest = new ApiJsonRequest(Request.Method.POST,
                    "api/v1/report-abuse/message", reportMessage, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (!response.getBoolean("success")) {
                            response.getJSONObject("err");
                        } else {
                            JSONObject dataObject = response.getJSONObject("data");
                            String status = dataObject.getString("status");
                            // Shows the same thank-you toast for "unhandled" and "auto_approved",
                            // compared case-insensitively. Other statuses show nothing.
                            if (status.equalsIgnoreCase("unhandled")) {
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", Toast.LENGTH_SHORT);
                            } else if (status.equalsIgnoreCase("auto_approved")) {
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", Toast.LENGTH_SHORT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            queue.add(reportUserRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MessageHideListener {
        void onHideChanged(String type, long id, boolean hide);
    }

    /**
     * Replaced on each hideMessage call, so a pending reply to an earlier call reports to the
     * latest listener.
     */
    private WeakReference<MessageHideListener> hideListener;

    /**
     * Posts {"message_id": id, "preference": "hide" or "unhide"} to the message feed-settings
     * endpoint and needs a non-null message. The listener receives the target state: hide on
     * success, and !hide on an unsuccessful reply, a network error or a JSON build failure. For
     * example, hide=false followed by a network error calls onHideChanged(type, messageId, true).
     */
    public void hideMessage(final String type, final boolean hide, MessageHideListener hideListener) {
        this.hideListener = new WeakReference<MessageHideListener>(hideListener);
        final MessageData message = (MessageData) getMessage();
        RequestQueue queue = VolleyManager.getRequestQueue();
        JSONObject massageTypes = new JSONObject();
        final long messageId = message.getMessageId();
        try {
            massageTypes.put("message_id", messageId);
            if (hide) {
                massageTypes.put("preference", "hide");
            } else {
                massageTypes.put("preference", "unhide");
            }
            Log.d(TAG, "Message hide :" + hide + " :: url = api/v1/user/personalized-feed-settings/update/message");
            ApiJsonRequest verificationRequest = new ApiJsonRequest(Request.Method.POST,
                    "api/v1/user/personalized-feed-settings/update/message",
                    massageTypes, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A missing or non-boolean "success" counts as failure.
                            if (!response.optBoolean("success")) {
                                MessageHideListener current = MessageApi.this.hideListener.get();
                                if (current != null) {
                                    current.onHideChanged(type, messageId, !hide);
                                }
                            } else {
                                MessageHideListener current = MessageApi.this.hideListener.get();
                                if (current != null) {
                                    current.onHideChanged(type, messageId, hide);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MessageHideListener current = MessageApi.this.hideListener.get();
                    if (current != null) {
                        current.onHideChanged(type, messageId, !hide);
                    }
                }
            });
            queue.add(verificationRequest);
        } catch (JSONException e) {
            MessageHideListener current = MessageApi.this.hideListener.get();
            if (current != null) {
                current.onHideChanged(type, messageId, !hide);
            }
            e.printStackTrace();
        }
    }

    // "Share on Facebook" feature
    public void shareOnFacebook() {
        if(debugEnabled){
            Log.d(TAG, "shareOnFaceBook called!");
        }
        // A new publisher is made for each call. Only this method refers to it, which is why the
        // fetch path asks ShareInfoCallback to retain it strongly.
        ShareInfoListener shareListener = new FbAutoPublisher();
        // The message's action id is the share-info key, used both for the cache lookup and in the
        // fetch URL.
        String shareInfoId = ((MessageData)getMessage()).getActionId();
        BaseData shareInfoObj = MessageShareInfoModel.getInstance().selectById(shareInfoId);
        if(shareInfoObj != null){
            shareListener.onShareInfoLoaded((ShareInfo)shareInfoObj);
        }else {
            // retain=true keeps a strong reference to the publisher until the response arrives.
            // With only the weak reference, it could be collected first and the share would not
            // happen.
            ShareInfoCallback callback = new ShareInfoCallback(shareListener, shareInfoId, true);
            fetchShareInfo(callback);
        }
    }

    /**
     * GETs api/v1/message/{actionId}/fetch-share-info. The same callback handles both the success
     * and the error response.
     */
    protected void fetchShareInfo(ShareInfoCallback callback) {
        String url = "api/v1/message/"
                + ((MessageData)getMessage()).getActionId()
                + "/fetch-share-info";
        ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET, url, new JSONObject(), null,
                callback, callback);
        request.setTag("message_share");
        VolleyManager.getRequestQueue().add(request);
    }

    public interface ShareInfoListener {
        void onShareInfoLoaded(ShareInfo shareInfo);
        void onShareInfoFailure();
    }


    /**
     * Handles the share-info fetch. It holds the listener weakly and, only when asked to retain
     * it, also strongly. That way a listener nobody else holds still gets the result.
     */
    private static class ShareInfoCallback
            implements Response.ErrorListener, Response.Listener {

        private WeakReference<ShareInfoListener> listenerRef = new WeakReference<ShareInfoListener>(null);
        private ShareInfoListener listener = null;
        /**
         * Holds the key passed in; shareOnFacebook passes the message's action id.
         */
        private String messageId = null;

        @Override
        public void onResponse(Object response) {
            onSuccess((JSONObject)response);
        }

        public ShareInfoCallback(ShareInfoListener listener, String messageId, boolean retain) {
            super();
            if (retain) {
                this.listener = listener;
            }
            this.listenerRef = new WeakReference<ShareInfoListener>(listener);
            this.messageId = messageId;
        }

        /**
         * Ignores the response body and reads the share info again from MessageShareInfoModel by
         * the stored key. If nothing is found there, it reports a failure.
         */
        public void onSuccess(JSONObject jsonResponse) {
            final ShareInfoListener listener = listenerRef.get();
            if (listener != null) {
                BaseData shareInfoObje = MessageShareInfoModel.getInstance().selectById(messageId);
                if (shareInfoObje != null) {
                    listener.onShareInfoLoaded((ShareInfo)shareInfoObje);
                } else {
                    listener.onShareInfoFailure();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final ShareInfoListener listener = listenerRef.get();
            if (listener != null) {
                listener.onShareInfoFailure();
            }
        }
    }


    /**
     * Posts the share URL and text to the Facebook feed. It returns without posting when the share
     * info is null, the backend marks it as not shareable, it has no share tray, or publish
     * permission is missing.
     */
    private static class FbAutoPublisher implements ShareInfoListener {
        private FacebookConnectHelper publisher = null;

        @Override
        public void onShareInfoLoaded(ShareInfo shareInfo) {
            if(shareInfo != null) {
                if(!shareInfo.isCanShare()) {
                    if(debugEnabled){
                        Log.w(TAG, " :: FbAutoPublisher :: CAN NOT SHARE :: backend says we are not allowed to share");
                    }
                    return;
                }
                ShareInfo.ShareTray shareData = shareInfo.getShareTray();
                if(shareData == null) {
                    if(debugEnabled){
                        Log.w(TAG, " :: FbAutoPublisher :: CAN NOT SHARE :: as shareData is null.");
                    }
                    return;
                }
                initPublisher();
                if(publisher.hasPublishPermissions() == false) {
                    if(debugEnabled){
                        Log.w(TAG, " :: FbAutoPublisher :: CAN NOT SHARE ::We do not have permissions to share.");
                    }
                    return;
                }
                if(debugEnabled){
                    Log.d(TAG, " :: FbAutoPublisher :: sharing url = " + shareData.getShareUrl());
                }
                publisher.postToFeed(shareData.getShareUrl(), shareData.getShareText());
            }
        }

        @Override
        public void onShareInfoFailure() {
            if(debugEnabled){
                Log.e(TAG, " :: FbAutoPublisher :: onShareInfoFailure :: we encountered an error.");
            }
        }

        /**
         * Makes a new helper on every share. It sets the publish permission set as the permissions
         * to request and turns off profile fetching on login and the read login.
         */
        private void initPublisher() {
            publisher = new FacebookConnectHelper();
            publisher.setReadPermissions(FacebookConnectHelper.PUBLISH_PERMISSIONS);
            publisher.setFetchProfileOnLogin(false);
            publisher.setReadLogin(false);
        }
    }

    public interface FeatureStateListener {
        void onUnfeatured(MessageData messageData);

        void onFeatured(MessageData messageData);
    }


    /**
     * Handles the feature and unfeature replies. It holds the MessageApi strongly, which keeps the
     * message reachable until the reply arrives, and holds the caller's listener weakly.
     */
    private static class FeatureCallback implements Response.Listener {

        MessageApi messageApi = null;
        WeakReference<FeatureStateListener> listenerRef = null;
        boolean featuring;
        boolean broadcastEvent;

        @Override
        public void onResponse(Object response) {
            onSuccess((JSONObject) response);
        }

        public FeatureCallback(FeatureStateListener listener, MessageApi messageApi, boolean featuring, boolean broadcastEvent) {
            super();
            this.listenerRef = new WeakReference<FeatureStateListener>(listener);
            this.messageApi = messageApi;
            this.featuring = featuring;
            this.broadcastEvent = broadcastEvent;

        }

        private FeatureStateListener getListener() {
            return listenerRef == null ? null : listenerRef.get();
        }

        /**
         * On a successful reply it sets the message's featured flag to the requested state and
         * tells the listener which change happened. It then broadcasts if asked to or if the
         * listener is gone, so the change still reaches the app. For example, an unfeature with
         * broadcastEvent=false and a collected listener still broadcasts is_featured 0.
         * Unsuccessful replies and parse errors change nothing.
         */
        public void onSuccess(JSONObject jsonResponse) {
            try {
                if (jsonResponse.getBoolean("success")) {
                    MessageData messageData = (MessageData) messageApi.getMessage();
                    if (messageData != null) {
                        messageData.setFeatured(featuring);
                        FeatureStateListener listener = getListener();
                        if (listener != null) {
                            if (featuring) {
                                listener.onFeatured(messageData);
                            } else {
                                listener.onUnfeatured(messageData);
                            }
                        }
                        if (broadcastEvent || listener == null) {
                            messageApi.broadcastMessageFeaturedUpdated();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
