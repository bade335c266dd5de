/*
 * Posts a reaction to one chat message, checks text against a server stop-word check, and keeps
 * the conversation read count in step. postReaction sends a POST. On a success reply it broadcasts
 * a local reaction intent, on a failed reply it notifies the ReactionListener, and in both cases
 * it then runs updateReadCount. updateReadCount emits the new count over the socket and saves it
 * only if the emit succeeds. validateStopWords sends a GET and reports the result through
 * ValidationCallback. The listener and callback are held weakly, so once they are collected their
 * notifications are skipped.
 */
package com.talronix.pepoandroid.helpers.chat;

import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.MessageReadState;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one message, and every request uses that message's id or conversation id.
 */
public class ReactionPoster {

    private BaseMessageData message;

    /**
     * Null until setListener is called; getListener returns null both before that and after the
     * referent has been collected.
     */
    private WeakReference<ReactionListener> listener = null;

    private WeakReference<ValidationCallback> callback = null;

    public ReactionPoster(BaseMessageData pMessage) {
        message = pMessage;
    }

    public BaseMessageData getMessage() {
        return message;
    }

    public void setListener(ReactionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setCallback(ValidationCallback pCallback) {
        callback = new WeakReference<>(pCallback);
    }

    public ReactionListener getListener() {
        return listener != null ? listener.get() : null;
    }

    public ValidationCallback getCallback() {
        return callback != null ? callback.get() : null;
    }

    public void postReaction(boolean pStatus, String pDisplayText, String pSource) {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject requestParams = new JSONObject();
            requestParams.put("conversation_id", message.getConversationId());
            requestParams.put("display_text", pDisplayText);
            // status is sent as the string "1" or "0", while is_light_activity is sent as the
            // integer 1.
            requestParams.put("status", pStatus ? "1" : "0");
            requestParams.put("is_light_activity", 1);

            // Locale.US keeps %d as ASCII digits on any device locale; message id 512 gives
            // "api/v1/message/512/post-reaction".
            String endPoint = String.format(Locale.US, "api/v1/message/%d/post-reaction", message.getMessageId());

            ApiJsonRequest reactionRequest = new ApiJsonRequest(Request.Method.POST,
                    endPoint, requestParams, null, createReactionResponseListener(pDisplayText, pSource), null);
            reactionRequest.setTag("chat");
            requestQueue.add(reactionRequest);

            ReactionListener listener = getListener();

            // onReactionQueued fires as soon as the request is queued, before any reply arrives.
            if (null != listener) {
                listener.onReactionQueued();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createReactionResponseListener(final String pDisplayText, final String pSource) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleReactionResponse(response);
            }

            public void handleReactionResponse(JSONObject pResponse) {
                try {
                    Log.d(getClass().getName(), "postReactionResponse: " + pResponse.toString());
                    ReactionListener listener = getListener();
                    // getBoolean throws if "success" is missing or not a boolean; the catch below
                    // then skips both the broadcast and the read-count update.
                    if (pResponse.getBoolean("success")) {
                        sendLocalReaction(pDisplayText, pSource);
                    } else {
                        if (null != listener) {
                            listener.onReactionFailed();
                        }
                    }
                    // Runs after both success and failure replies.
                    updateReadCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * This also calls onReactionQueued on the reaction listener, so listeners get the same queued
     * signal for a validation as for a post.
     */
    public void validateStopWords(String pDisplayText) {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject requestParams = new JSONObject();
            requestParams.put("text", pDisplayText);
            requestParams.put("suppress_error", true);

            String endPoint = String.format(Locale.US, "api/v1/config/validate-stop-words", message.getMessageId());

            ApiJsonRequest reactionRequest = ApiJsonRequest.create(Request.Method.GET, endPoint, requestParams, null, createValidateResponseListener(), null);
            reactionRequest.setTag("chat");
            requestQueue.add(reactionRequest);

            ReactionListener listener = getListener();

            if (null != listener) {
                listener.onReactionQueued();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createValidateResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleValidateResponse(response);
            }

            public void handleValidateResponse(JSONObject pResponse) {
                try {
                    ValidationCallback callback = getCallback();
                    // A failed reply must carry an "err" object; if it does not, getJSONObject
                    // throws and the callback is not called.
                    if (pResponse.getBoolean("success")) {
                        if (null != callback) {
                            callback.onValidationPassed();
                        }
                    } else {
                        JSONObject errorObj = pResponse.getJSONObject("err");
                        if (null != callback) {
                            callback.onValidationFailed(errorObj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends a local broadcast rather than a network message. The intent name carries the message
     * id, for example "chatIdLocalReaction_512", so receivers can match it to that message.
     */
    private void sendLocalReaction(String pDisplayText, String pSource) {
        try {
            JSONArray eventArray = new JSONArray();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reaction", pDisplayText);
            jsonObject.put("message_id", message.getMessageId());
            jsonObject.put("source", pSource);

            JSONObject messageObj = new JSONObject();
            messageObj.put("data", jsonObject);
            messageObj.put("intent-name", "chatIdLocalReaction" + "_" + message.getMessageId());
            eventArray.put(messageObj);
            CommonUtils.broadcastIntents(eventArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //update read count
    public void updateReadCount() {
        try {
            ConversationData conversationDetail = CachedEntityGetter.getInstance().getConversationData(message.getConversationId());
            //send read_count.
            MessageReadState readCount = CachedEntityGetter.getInstance().getConversationReadCount(message.getConversationId());

            // The read state's own JSON is edited in place with the new values and then emitted.
            JSONObject data = readCount.getJson();
            boolean isReadCountSent = false;

            // Nothing is sent when the conversation details are not cached.
            if (null != conversationDetail) {
                int readCountFromResponse = conversationDetail.getTotalMessages();

                // An update is sent only if the stored count differs from the conversation total
                // and this message lies past the stored read position. For example, stored count
                // 10 at position 9, a total of 12 and message position 11 sends count 12 with the
                // last message id and position.
                if (readCount.getCount() != readCountFromResponse) {
                    if (message.getPosition() > readCount.getPosition()) {
                        data.put("id", message.getConversationId());
                        data.put("message_id", conversationDetail.getLastMessageId());
                        data.put("position", conversationDetail.getLastMessagePosition());
                        data.put("count", conversationDetail.getTotalMessages());

                        // navigationController serves as the socket helper, and the emit is
                        // skipped when it or its socket is null.
                        SocketHelper socketHelper = AppGlobals.navigationController;
                        if (null != socketHelper && null != socketHelper.getSocket()) {
                            isReadCountSent = socketHelper.emit("updateConversationReadCount", data);
                        }

                        // The in-memory state and the database row change only when the emit
                        // reports success, so after a failed emit the old count stays and the next
                        // call tries again.
                        if (isReadCountSent) {
                            readCount.setMessageId(conversationDetail.getLastMessageId());
                            readCount.setPosition(conversationDetail.getLastMessagePosition());
                            readCount.setCount(conversationDetail.getTotalMessages());

                            ConversationReadCountsEntityModel.getInstance().forceInsertOrUpdateEntity(readCount);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onReactionQueued fires after queueing in both request methods; onReactionFailed fires only
     * on a reaction reply whose success is false.
     */
    public interface ReactionListener {
        void onReactionQueued();

        void onReactionFailed();
    }

    /**
     * onValidationFailed receives the "err" object from the stop-word reply.
     */
    public interface ValidationCallback {
        void onValidationPassed();

        void onValidationFailed(JSONObject pError);
    }
}
