/*
 * Carries one pending chat message from local storage to the server and reports each step as a
 * "message_status_changed_" broadcast carrying message_id, chat_id and a numeric status. The
 * constructor loads the pending message and its local media from the cache. It reuses or creates a
 * MediaPostProcessor, which it shares through AppGlobals.messageHandlers under the media id.
 * send() marks the stored row as processing, then posts at once or starts media processing, whose
 * callbacks (onStart, onSuccess, onTaskRemoved, onError) move the state on; onTaskRemoved triggers
 * the post. postMessage picks an endpoint by message kind and queues a Volley POST, and both
 * response paths update the local tables and drop this sender from MessageSenderProvider and the
 * shared handler map.
 */
package com.talronix.pepoandroid.helpers.postmessage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.chat.MessageApi;
import com.talronix.pepoandroid.helpers.chat.ReactionPoster;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.ReplyEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.CircularProgressBar;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.MediaItem2;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender implements View.OnClickListener, MediaPostProcessor.ProcessingCallback {
    private static boolean DEBUG = false;
    private static String TAG = "MsgSender";

    //start (state = 1) -> onStart (state = 7) -> onSuccess (state = 8) -> onTaskRemoved (state = 9) -> dispatch message (state = 5)
    private int state;

    /**
     * Key of this sender in MessageSenderProvider and the message_id put in every status bundle.
     */
    private long messageId;
    /**
     * Read once from the cache in the constructor; every later step reads conversation id, type
     * and source from it.
     */
    private PendingMessage pendingMessage;
    private MediaItem2 localMediaInfo;
    /**
     * Stays null when the media type is neither IMAGE_MEDIA_TYPE nor VIDEO_MEDIA_TYPE;
     * getStatusMessage then labels the message "Message" and cancel() does nothing.
     */
    private MediaPostProcessor uploader;

    private CircularProgressBar progressBar = null;
    /**
     * Set only by cancel(); postMessage refuses to post once it is true, and markFailed uses it to
     * store CANCELLED_STATUS instead of FAILED_STATUS.
     */
    private boolean cancelled = false;
    private boolean retryMode = false;
    /**
     * Held weakly so this sender does not keep the listening view alive; it is replaced by
     * setProgressListener and read inside a runnable posted to the main looper.
     */
    private volatile WeakReference<ProgressListener> listener = new WeakReference<>(null);
    /**
     * Last value seen by onProgress, returned by getProgress so a newly bound view can show the
     * current progress.
     */
    private int progress = 0;
    private String senderSrc = null;
    private String createSrc = null;
    /**
     * Pipe-separated logs of the sources of repeated create and send calls, added to the POST body
     * as fe_info fields only when not null.
     */
    private String invalidCreateSources = null;
    private String invalidSendSources = null;

    /**
     * Both cache lookups are dereferenced right away, so the pending message and its local media
     * info must already be cached for this id.
     */
    MessageSender(long messageid) {
        messageId = messageid;
        pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
        localMediaInfo = CachedEntityGetter.getInstance().getLocalMediaInfo(pendingMessage.getLocalMediaId());

        // Reusing the processor registered for the same media id lets a new sender attach to an
        // upload already in progress instead of starting a second one.
        uploader = AppGlobals.messageHandlers.get(localMediaInfo.getMediaId());
        if (uploader == null) {
            // 1: image, 2: video
            if (localMediaInfo.getMediaType() == MediaLocalEntityModel.IMAGE_MEDIA_TYPE) {
                // Images are processed by media id alone, with 0 as the second id.
                uploader = new MediaPostProcessor(localMediaInfo.getMediaType(), localMediaInfo.getMediaId(), 0);
            } else if (localMediaInfo.getMediaType() == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
                int thumbnailId = localMediaInfo.getThumbnailMediaId();
                // Videos pass the thumbnail id first and the video id second.
                uploader = new MediaPostProcessor(localMediaInfo.getMediaType(), thumbnailId, localMediaInfo.getMediaId());
            }
        }
        if(uploader != null) {
            AppGlobals.messageHandlers.put(localMediaInfo.getMediaId(), uploader);

            uploader.loadMediaInfo();
            uploader.setListener(this);
            // The filter is turned on only when the message source equals "spotlight", ignoring
            // case.
            uploader.setFilterEnabled("spotlight".equalsIgnoreCase(pendingMessage.getMessageSource()));
        }
        progressBar = createProgressBar();

        try {
            // State 0 means created but not sent; isStarted() stays false until send() sets state
            // 1.
            state = 0;
            Bundle bundle = new Bundle();
            bundle.putLong("message_id", messageId);
            bundle.putLong("chat_id", pendingMessage.getConversationId());
            bundle.putInt("status", state);
            CommonUtils.broadcastEvent("message_status_changed_", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRetryMode(boolean value) {
        retryMode = value;
    }

    public CircularProgressBar getProgressBar() {
        return progressBar;
    }

    //STATE 1 - Start
    public void send(String src) {
        // Checking and setting state under the lock makes a second send() while state is 1 only
        // record its source in invalidSendSources. Other states, such as 6 after a failure, let
        // send() run again.
        synchronized (this) {
            if (state == 1) {
                addInvalidSendSource(src);
                return;
            }
            if(pendingMessage == null)
                return;

            //STATE 1
            state = 1;
            setSenderSrc(src);
        }

        try {

            // stored status 2: processing
            if(retryMode) {
                // A retry adds one to the stored retry count, so a count of 2 is stored as 3, and
                // sets the status to processing in the same update.
                PendingMessageEntityModel.getInstance().updateRetryCountAndStatus(pendingMessage.getMessageId(), pendingMessage.getRetrialCount() + 1, PendingMessageEntityModel.PROCESSING_STATUS);
            } else {
                PendingMessageEntityModel.getInstance().updateStatus(pendingMessage.getMessageId(), PendingMessageEntityModel.PROCESSING_STATUS);
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putLong("message_id", messageId);
                bundle.putLong("chat_id", pendingMessage.getConversationId());
                bundle.putInt("status", 1);
                CommonUtils.broadcastEvent("message_status_changed_", bundle);
                // Status 1 is broadcast right after the stored row becomes PROCESSING_STATUS, so
                // listeners see the same state as the table.
                CommonUtils.showFirstReplyPopupIfNeeded(pendingMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A non-zero local media id means the media must be processed first. If it is already
            // finished the message is posted now; if processing is running nothing new starts, and
            // onTaskRemoved posts when it ends.
            if (pendingMessage.getLocalMediaId() != 0) {
                if (uploader.isFinished()) {
                    postMessage();
                } else if(!uploader.isProcessing()) {
                    uploader.processMedia();
                }
            } else {
                //STATE 5
                postMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSenderSrc(String src) {
        senderSrc = src;
    }
    public void setCreateSrc(String src) {
        createSrc = src;
    }

    public void addInvalidCreateSource(String src) {
        // Null sources are ignored; each other call appends "|" plus the source, so "a" then "b"
        // gives "|a|b".
        if(src != null) {
            if(invalidCreateSources == null) {
                invalidCreateSources = "";
            }
            invalidCreateSources += "|" + src;
            if(DEBUG)
                Log.d(TAG, "invalidCreateSrc added. senderSrc = " + src);
        }
    }

    public void addInvalidSendSource(String src) {
        if(src != null) {
            if(invalidSendSources == null) {
                invalidSendSources = "";
            }
            invalidSendSources += "|" + src;
            if(DEBUG)
                Log.d(TAG, "invalidSendSrc added. senderSrc = " + src);
        }
    }

    private void postMessage() {
        // Skips posting when the message is already ready, was cancelled, or this sender has
        // reached failed state 6.
        if (pendingMessage != null && !pendingMessage.isReady() && !cancelled && state != 6) {

            // The message JSON is the base body; the fe_info fields below are added to it before
            // any branch wraps it.
            JSONObject requestParams = pendingMessage.toJson();
            try {
                if(createSrc != null)
                    requestParams.put("fe_info_create_src", createSrc);

                if(senderSrc != null)
                    requestParams.put("fe_info_sender_src", senderSrc);

                if(invalidCreateSources != null) {
                    requestParams.put("fe_info_invalid_create_sources", invalidCreateSources);
                }

                if(invalidSendSources != null) {
                    requestParams.put("fe_info_invalid_send_sources", invalidSendSources);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            String postUrl = null;

            // Set only in the reply branch; the success listener then refreshes the parent
            // message's read count.
            boolean isAmaReply = false;
            if(pendingMessage.isEditMessage()) {
                // Edits post to the parent message's edit endpoint and must name the conversation
                // in the body, since the URL does not.
                postUrl = "api/v1/message/" + pendingMessage.getParentMessageId() + "/edit";
                try {
                    requestParams.put("conversation_id", pendingMessage.getConversationId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(pendingMessage.getMessageType().isReply()) {
                try {
                    requestParams.put("is_light_activity", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isAmaReply = true;
                // For example conversation 12 and parent 34 give
                // "api/v1/conversation/12/message/34/post-reply".
                postUrl = String.format(Locale.US, "api/v1/conversation/%d/message/%d/post-reply", pendingMessage.getConversationId(), pendingMessage.getParentMessageId());
            } else if(pendingMessage.getMessageType().isAcceptAmaPage()) {
                postUrl = String.format(Locale.US, "api/v1/ama-post/%d/accept", pendingMessage.getParentMessageId());
                try {
                    JSONObject object = new JSONObject();
                    object.put("conversation_id", pendingMessage.getConversationId());
                    if(pendingMessage.hasTextOrMedia()) {
                        object.put("reply", requestParams);
                    }
                    // For accepting an AMA, the body becomes a wrapper holding conversation_id,
                    // with the message body under "reply" only when there is text or media.
                    requestParams = object;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only plain messages reach this point with no URL. A conversation whose permission
            // forbids posting gets post-ama, and a missing permission counts as allowed.
            if(TextUtils.isEmpty(postUrl)) {
                //check if the conversation is readonly
                ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(this.pendingMessage.getConversationId());
                if(permission != null && !permission.canPostMessage()) {
                    postUrl = String.format(Locale.US, "api/v1/conversation/%d/post-ama", this.pendingMessage.getConversationId());
                } else {
                    postUrl = String.format(Locale.US, "api/v1/conversation/%d/post-message", this.pendingMessage.getConversationId());
                }
            }

            // 1: POST
            ApiJsonRequest apiJsonRequest = new ApiJsonRequest(Request.Method.POST, postUrl, requestParams, null, createSuccessListener(isAmaReply), createErrorListener());
            // The request runs on the shared Volley queue; the listeners below finish the flow
            // later.
            requestQueue.add(apiJsonRequest);
            Log.d(TAG, "postProcessedMessage:: messageId: " + this.messageId);
        }
    }

    private Response.Listener<JSONObject> createSuccessListener(final boolean isAmaReply) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A false "success" flag is handled like a network error through markFailed.
                    if(response.getBoolean("success")) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putLong("message_id", messageId);
                            bundle.putLong("chat_id", pendingMessage.getConversationId());
                            JSONObject data = response.getJSONObject("data");
                            if(data.has("result_type")) {
                                // "result_type" names the key of the array that holds the posted
                                // message, for example data.messages, and its first element is the
                                // message just posted.
                                JSONArray messageArray = data.getJSONArray(data.getString("result_type"));
                                JSONObject postedMessageJson = messageArray.getJSONObject(0);
                                long posted_message_id = postedMessageJson.optLong("message_id");

                                if(pendingMessage.getMessageType().isReply()) {
                                    // Replies are stored in the reply table; other messages go to
                                    // the message table only when posting is allowed, so a
                                    // post-ama result is not stored there.
                                    ReplyEntityModel.getInstance().insertOrUpdateEntitiesArray(messageArray);
                                } else {
                                    ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(pendingMessage.getConversationId());
                                    if(permission == null || permission.canPostMessage()) {
                                        MessageEntityModel.getInstance().insertOrUpdateEntitiesArray(messageArray);
                                    }

                                    if (pendingMessage.isFacebook()) {
                                        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(posted_message_id);
                                        if (messageData != null) {
                                            MessageApi messageApi = new MessageApi(messageData);
                                            messageApi.shareOnFacebook();
                                        }
                                    }
                                }

                                // optLong gives 0 for any id missing from the posted message JSON.
                                bundle.putLong("post_message_response", posted_message_id);
                                bundle.putLong("anchoring_message_id", postedMessageJson.optLong("id"));
                                bundle.putLong("parent_message_id", postedMessageJson.optLong("parent_message_id"));
                            }
                            if (pendingMessage.getMessageType().isAcceptAmaPage()) {
                                JSONObject ammaReplyJs = data.getJSONObject("ama_posts");
                                // Only the first entry of the ama_posts object is passed on, as a
                                // JSON string.
                                bundle.putString("ama_posts", ammaReplyJs.getJSONObject(ammaReplyJs.keys().next()).toString());
                            }

                            // State 5 is broadcast with a readable label, such as "Image posted
                            // successfully in Team".
                            state = 5;
                            bundle.putInt("status", state);
                            bundle.putString("status_message", getStatusMessage(state));
                            CommonUtils.broadcastEvent("message_status_changed_", bundle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 4: posted
                        pendingMessage.setStatus(PendingMessageEntityModel.POST_SUCCESSFUL_STATUS);

                        pendingMessage.refreshConversation();
                        if(pendingMessage.getMessageType().isAcceptAmaPage()) {
                            // Accepting an AMA removes every pending AMA row for this chat, parent
                            // and source; other messages remove only their own row.
                            PendingMessageEntityModel.getInstance().deleteAllAmaForChat(pendingMessage.getConversationId(), pendingMessage.getParentMessageId(), pendingMessage.getMessageSource());
                        } else {
                            PendingMessageEntityModel.getInstance().deleteMessage(messageId, false);
                        }
                    } else {
                        markFailed();
                    }
                    // Runs after failed responses as well as successful ones.
                    if(isAmaReply) {
                        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(pendingMessage.getParentMessageId());
                        if(messageData != null) {
                            ReactionPoster poster = new ReactionPoster(messageData);
                            poster.updateReadCount();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whatever happened above, so a sender that reaches a response is always
                    // unregistered. After markFailed has already removed it, removeSender only
                    // logs a warning.
                    MessageSenderProvider.getInstance().removeSender(messageId);
                    AppGlobals.messageHandlers.remove(localMediaInfo.getMediaId());
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, network or HTTP, ends in the same failed state as a false
                // success flag.
                error.printStackTrace();
                markFailed();
            }
        };
    }

    private void markFailed() {
        // Unregistering first means a later createSender for this id builds a fresh sender for the
        // retry.
        MessageSenderProvider.getInstance().removeSender(messageId);
        AppGlobals.messageHandlers.remove(localMediaInfo.getMediaId());
        //STATE 6
        try {
            state = 6;
            Bundle bundle = new Bundle();
            // stored status 3: manually cancelled, 5: failed
            int status = cancelled ? PendingMessageEntityModel.CANCELLED_STATUS : PendingMessageEntityModel.FAILED_STATUS;
            // The stored status records whether the user cancelled, and the broadcast repeats it
            // as is_manually_cancelled.
            PendingMessageEntityModel.getInstance().updateStatus(messageId, status);
            bundle.putLong("message_id", messageId);
            bundle.putLong("chat_id", pendingMessage.getConversationId());
            bundle.putInt("status", state);
            bundle.putBoolean("is_manually_cancelled", cancelled);
            bundle.putString("status_message", getStatusMessage(state));
            CommonUtils.broadcastEvent("message_status_changed_", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public CircularProgressBar createProgressBar() {
        // The spinner is a 50dp square centred in a RelativeLayout parent; clicking it cancels the
        // send through onClick.
        CircularProgressBar spinner = new CircularProgressBar(AppGlobals.application, null, R.style.Widget_ProgressBar_Holo_CircularProgressBar);
        spinner.setId(R.id.circular_progress_bar);
        spinner.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_50),
                (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_50));

        // -1 is RelativeLayout.TRUE, which turns the centring rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        spinner.setLayoutParams(layoutParams);
        spinner.setOnClickListener(this);

        return spinner;
    }

    //STATE 7
    @Override
    public void onStart() {
        try {
            // State 7 means media processing has begun.
            state = 7;
            Bundle bundle = new Bundle();
            bundle.putLong("message_id", messageId);
            bundle.putLong("chat_id", pendingMessage.getConversationId());
            bundle.putInt("status", state);
            CommonUtils.broadcastEvent("message_status_changed_", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //STATE 8
    @Override
    public void onSuccess() {
        try {
            // State 8 means media processing succeeded but the message is not posted yet.
            state = 8;
            Bundle bundle = new Bundle();
            bundle.putLong("message_id", messageId);
            bundle.putLong("chat_id", pendingMessage.getConversationId());
            bundle.putInt("status", state);
            CommonUtils.broadcastEvent("message_status_changed_", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //STATE 9
    @Override
    public void onTaskRemoved() {
        try {
            // State 9 is broadcast first, then the message is posted; postMessage's guard still
            // skips it if cancelled or failed.
            state = 9;
            Bundle bundle = new Bundle();
            bundle.putLong("message_id", messageId);
            bundle.putLong("chat_id", pendingMessage.getConversationId());
            bundle.putInt("status", state);
            CommonUtils.broadcastEvent("message_status_changed_", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //STATE 5
        postMessage();
    }

    @Override
    public void onError() {
        //STATE 6
        markFailed();
    }

    @Override
    public void onProgress(final int newProgress) {
        // The bar update is queued on the bar's own view, and the listener is called on the main
        // looper, so both UI calls run off the caller's thread.
        if (progressBar != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(newProgress);
                }
            });
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProgressListener current = listener != null ? listener.get() : null;
                if (current != null) {
                    current.onProgress(newProgress);
                }
            }
        });
        progress = newProgress;
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the progress bar's id cancel the send.
        switch (v.getId()) {
            case R.id.circular_progress_bar: {
                cancel();
            }
        }
    }

    public void cancel() {
        // With no processor there is nothing to cancel, so neither the flag nor the stored status
        // changes.
        if (uploader != null) {
            cancelled = true;
            uploader.cancel();
            // 3: manually cancelled
            PendingMessageEntityModel.getInstance().updateStatus(messageId, PendingMessageEntityModel.CANCELLED_STATUS);
        }
    }

    public synchronized boolean isStarted() {
        // True for every state from 1 up, so finished (5) and failed (6) senders also count as
        // started; only state 0 is false.
        return (state >= 1);
    }

    private String getStatusMessage(int state) {
        // The label starts as "Video", "Image" or "Message" by processor media type, then gets the
        // outcome for states 5 and 6 and the conversation title if it has one. Conversation data
        // must be cached for the chat.
        String statusMessage = "Message";
        // 2: video, 1: image
        if (uploader != null && uploader.getMediaType() == MediaLocalEntityModel.VIDEO_MEDIA_TYPE)
            statusMessage = "Video";
        else if (uploader != null && uploader.getMediaType() == MediaLocalEntityModel.IMAGE_MEDIA_TYPE)
            statusMessage = "Image";

        long chatId = pendingMessage.getConversationId();
        ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(chatId);

        if (state == 5)
            statusMessage += " posted successfully";
        else if (state == 6)
            statusMessage += " posting failed";

        if (!TextUtils.isEmpty(conversationData.getTitle()))
            statusMessage += " in " + conversationData.getTitle();

        return statusMessage;
    }

    public MediaPostProcessor getUploader() {
        return uploader;
    }

    public void setProgressListener(ProgressListener messageListDelegate) {
        listener = new WeakReference<>(messageListDelegate);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Receives upload progress on the main thread, through the weak reference set by
     * setProgressListener.
     */
    public static interface ProgressListener {
        public void onProgress(int progress);
    }


    /**
     * Broadcasts status 10 for any pending message without creating a sender or changing the
     * stored row.
     */
    public static void broadcastStatus(PendingMessage pm) {
        long messageId = pm.getMessageId();
        Bundle bundle = new Bundle();
        bundle.putLong("message_id", messageId);
        bundle.putLong("chat_id", pm.getConversationId());
        bundle.putInt("status", 10);
        try {
            CommonUtils.broadcastEvent("message_status_changed_", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
