/*
 * Holds the state of one message's replies screen and reports to a weakly held listener.
 * loadReplies sends a get-replies request; handleRepliesResponse caches the replies, keeps the
 * paging payloads and notifies the listener. Later pages and live reply broadcasts go back through
 * loadReplies, which requestInFlight keeps to one request at a time. subscribe registers a
 * PepoBroadcastReceiver for this message's reply, reaction, join and status actions, and
 * setListener(null) ends it together with the first-reply receiver. Each remaining method posts
 * one API call and reports the result to the same listener.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.ReplyEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message and its replies: loads the replies page by page ("new" after the loaded ones, "old"
 * before them) with the server's next/previous page payloads, shows pending local replies, follows
 * live replies, reactions and joins of the conversation once subscribed, and sends the delete,
 * report, view-count and location actions for the message or one of its replies.
 */
public class MessageRepliesViewModel implements PepoBroadcastReceiver.Callback {

    /**
     * Set once in the constructor; together with conversationId, these ids build the API paths and
     * the broadcast action names.
     */
    private long messageId;
    private long conversationId;

    /**
     * Held weakly; every callback site handles a null listener.
     */
    private WeakReference<MessageRepliesListener> listener;

    /**
     * Server-supplied paging payloads. Once the first page is loaded, a null or empty payload means
     * that direction is exhausted.
     */
    private JSONObject nextPagePayload;
    private JSONObject previousPagePayload;
    /**
     * Stays false until a successful replies response has been handled; until then loadReplies
     * sends no payload and may add an anchor, and that first response sets both payloads.
     */
    private boolean firstPageLoaded = false;
    /**
     * Stops loadReplies from starting a second request while one is pending; it is cleared on
     * every response, every error and every failure to build the request.
     */
    private boolean requestInFlight = false;

    /**
     * Non-null only while subscribed; subscribe and unsubscribe both check it, so calling either
     * one twice has no effect.
     */
    private PepoBroadcastReceiver broadcastReceiver;
    /**
     * Non-null while the first-reply popup receiver is registered with LocalBroadcastManager.
     */
    private BroadcastReceiver firstReplyReceiver;

    private String replyAction;
    private String reactionAction;
    private String joinedAction;
    /**
     * The same for every instance, unlike the other actions, so onBroadcastReceive checks its
     * extras for the parent message.
     */
    private static final String STATUS_ACTION = "message_status_changed_";

    public MessageRepliesViewModel(long messageId, long conversationId) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        // The action names carry the ids, so each instance hears only broadcasts for its own
        // message and conversation, e.g. message 42 listens for replyOnMessageId_42.
        this.replyAction = "replyOnMessageId_" + messageId;
        this.reactionAction = "chatIdReaction_" + messageId;
        this.joinedAction = "joined_chat_" + conversationId;
    }

    /**
     * A null listener also ends the subscriptions, so a detached screen receives nothing.
     */
    public void setListener(MessageRepliesListener listener) {
        // A WeakReference to null is stored as well, so getListener returns null from now on.
        this.listener = new WeakReference<>(listener);
        if (listener == null) {
            unsubscribe();
            toggleFirstReplyReceiver(false);
        }
    }

    private MessageRepliesListener getListener() {
        return listener == null ? null : listener.get();
    }

    // Replies

    /**
     * The first call loads the page around anchorReplyId (or the first page when it is 0 or less);
     * later calls page in the given direction. A call made while a request is in flight is dropped.
     */
    public void loadReplies(final String direction, final long anchorReplyId) {
        // Dropped without telling the listener; this call produces no onRepliesLoaded.
        if (requestInFlight) {
            return;
        }

        JSONObject payload = null;
        if (firstPageLoaded) {
            // Any direction other than "old" pages forward using the next payload.
            payload = "old".equalsIgnoreCase(direction) ? previousPagePayload : nextPagePayload;
            if (payload == null || payload.length() == 0) {
                // Nothing more in that direction: an empty page tells the screen so.
                MessageRepliesListener listener = getListener();
                if (listener != null) {
                    listener.onRepliesLoaded(new ArrayList<ReplyData>(), false, false, direction, false);
                }
                return;
            }
        }

        try {
            JSONObject params = new JSONObject();
            params.put("suppress_error", true);
            params.put("scroll_direction", direction);
            // The anchor is sent only with the first request; later pages are located by the
            // payload instead.
            if (!firstPageLoaded && anchorReplyId > 0) {
                params.put("anchoring_reply_id", anchorReplyId);
            }
            if (payload != null) {
                // Payload keys are copied as they are into the request parameters and replace any
                // parameter of the same name, so the server decides what the cursor contains.
                for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, payload.get(key));
                }
            }

            // Set only after the parameters are built; the catch below clears it if creating or
            // queuing the request throws.
            requestInFlight = true;
            String api = String.format(Locale.US, "api/v1/conversation/%d/message/%d/get-replies", conversationId, messageId);
            ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET, api, params, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        handleRepliesResponse(response, direction, anchorReplyId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so a malformed response cannot leave loading blocked for
                        // good.
                        requestInFlight = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // Cleared before the listener runs, so the listener can start another load
                    // from this callback.
                    requestInFlight = false;
                    MessageRepliesListener listener = getListener();
                    if (listener != null) {
                        listener.onRepliesLoaded(new ArrayList<ReplyData>(), false, false, direction, false);
                    }
                }
            });
            // The tag lets callers cancel pending replies requests on the queue.
            request.setTag("replies");
            VolleyManager.getRequestQueue().add(request);
        } catch (Exception e) {
            requestInFlight = false;
            e.printStackTrace();
        }
    }

    /**
     * Expects {"success", "data": {"result_type": "replies", "replies": [...], "next_page_payload",
     * "previous_page_payload", tables}}. The tables, the parent message among them, are already
     * cached by the response processing that runs before this listener.
     */
    private void handleRepliesResponse(JSONObject response, String direction, long anchorReplyId) throws JSONException {
        MessageRepliesListener listener = getListener();
        boolean success = response.optBoolean("success");
        JSONObject data = response.optJSONObject("data");

        // A failed or data-less response leaves the payloads and firstPageLoaded unchanged, so the
        // same load can be retried.
        if (!success || data == null) {
            JSONObject err = response.optJSONObject("err");
            String action = err == null ? "" : err.optString("action");
            if (listener != null) {
                // Only the message_not_found action is handled separately; every other failure
                // reaches the screen as an empty page.
                if ("message_not_found".equalsIgnoreCase(action)) {
                    listener.onMessageNotFound();
                } else {
                    listener.onRepliesLoaded(new ArrayList<ReplyData>(), false, false, direction, false);
                }
            }
            return;
        }

        // The array is read from the key named by result_type, "replies" by default; a missing
        // array gives an empty page instead of an error.
        JSONArray items = data.optJSONArray(data.optString("result_type", "replies"));
        if (items == null) {
            items = new JSONArray();
        }
        // Stored before the loop so that getReplyData can build each ReplyData from the cache;
        // replies the cache cannot return are skipped.
        ReplyEntityModel.getInstance().insertOrUpdateEntitiesArray(items);

        ArrayList<ReplyData> replies = new ArrayList<>();
        boolean anchorFound = false;
        for (int i = 0; i < items.length(); i++) {
            long replyId = items.getJSONObject(i).optLong("id");
            ReplyData reply = CachedEntityGetter.getInstance().getReplyData(replyId);
            if (reply != null) {
                replies.add(reply);
                // Checks each reply's getMessageId against anchorReplyId; the result is used only
                // when the first page was anchored.
                anchorFound |= reply.getMessageId() == anchorReplyId;
            }
        }

        // Read before firstPageLoaded is set, so it is true for exactly one successful response
        // per model.
        boolean firstPage = !firstPageLoaded;
        // The first page sets both cursors; after that, a "new" or "old" page moves only the
        // cursor for its own direction, so the other end stays where earlier pages left it.
        if (firstPage || "new".equalsIgnoreCase(direction)) {
            nextPagePayload = data.optJSONObject("next_page_payload");
        }
        if (firstPage || "old".equalsIgnoreCase(direction)) {
            previousPagePayload = data.optJSONObject("previous_page_payload");
        }
        // Set before the listener check, so the paging state moves forward even if the screen has
        // been collected.
        firstPageLoaded = true;

        if (listener == null) {
            return;
        }
        if (firstPage) {
            MessageData message = CachedEntityGetter.getInstance().getMessageData(messageId);
            // The parent message comes from the tables cached with this response; a missing or
            // inactive message ends the first load with onMessageNotFound and sends no replies.
            if (message == null || !message.isActive()) {
                listener.onMessageNotFound();
                return;
            }
            listener.onMessageLoaded(message);
        }
        // isFirstPage and firstLoad both equal firstPage; anchorMissing is true only for an
        // anchored first page in which no reply has the anchor's id, e.g. anchor 77 with returned
        // replies 80 and 81.
        listener.onRepliesLoaded(replies, firstPage, firstPage, direction, firstPage && anchorReplyId > 0 && !anchorFound);
    }

    /**
     * Local replies to this message that are not posted yet.
     */
    public void loadPendingMessages() {
        // Returns the pending ids for this conversation and message; each id is resolved through
        // the cache and kept only if its entity is a ReplyData.
        ArrayList<Long> pendingIds = PendingMessageEntityModel.getInstance().fetchChatPendingMessages(conversationId, messageId);
        ArrayList<ReplyData> pendingReplies = new ArrayList<>();
        for (Long pendingId : pendingIds) {
            PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(pendingId);
            if (pendingMessage != null) {
                BaseMessageData entity = pendingMessage.getEntity();
                if (entity instanceof ReplyData) {
                    pendingReplies.add((ReplyData) entity);
                }
            }
        }
        MessageRepliesListener listener = getListener();
        if (listener != null && pendingReplies.size() > 0) {
            // Nothing is sent when there are no pending replies, so the screen never gets an empty
            // insert.
            listener.onRepliesAdded(0, pendingReplies);
        }
    }

    /**
     * The message from the cache. Until the first page of replies has cached it, nothing is sent.
     */
    public void loadMessage() {
        MessageData message = CachedEntityGetter.getInstance().getMessageData(messageId);
        MessageRepliesListener listener = getListener();
        if (message != null && listener != null) {
            // An inactive message is reported as not found, as handleRepliesResponse does for the
            // first page.
            if (message.isActive()) {
                listener.onMessageLoaded(message);
            } else {
                listener.onMessageNotFound();
            }
        }
    }

    // Live updates

    public void subscribe() {
        // Only one receiver per model; calling subscribe again while subscribed does nothing.
        if (broadcastReceiver == null) {
            broadcastReceiver = new PepoBroadcastReceiver(this, MyApplication.getInstance());
        }
    }

    private void unsubscribe() {
        if (broadcastReceiver != null) {
            // Unregistered from the same application instance it was created with.
            broadcastReceiver.unregister(MyApplication.getInstance());
            broadcastReceiver = null;
        }
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction(replyAction);
        intentFilter.addAction(reactionAction);
        intentFilter.addAction(joinedAction);
        intentFilter.addAction(STATUS_ACTION);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MessageRepliesListener listener = getListener();
        // With no listener, nothing happens, not even the reply fetch.
        if (action == null || listener == null) {
            return;
        }
        // A missing or malformed data extra makes new JSONObject throw; the catch below drops that
        // one broadcast.
        try {
            if (action.equals(replyAction)) {
                // A reply was posted to this message elsewhere: fetch what follows the loaded ones.
                loadReplies("new", 0);
            } else if (action.equals(reactionAction)) {
                JSONObject data = new JSONObject(intent.getStringExtra("data"));
                MessageData message = CachedEntityGetter.getInstance().getMessageData(messageId);
                if (message != null) {
                    // The message is read again from the cache and passed on whole, no matter who
                    // reacted.
                    listener.onMessageChanged(message);
                }
                // Reactions of the current user are already shown.
                JSONObject payload = data.optJSONObject("payload");
                if (payload != null && payload.optInt("user_id") != AppGlobals.currentUser.getUserId()) {
                    listener.onReactionChanged(payload.optString("display_text"), true);
                }
            } else if (action.equals(joinedAction)) {
                listener.onJoinedChat();
            } else if (action.equals(STATUS_ACTION)) {
                // Status 5: a reply to this message was posted; its server copy replaces the
                // pending row.
                if (intent.getIntExtra("status", 0) == 5 && intent.getLongExtra("parent_message_id", 0) == messageId) {
                    // The post_message_response extra holds the posted reply's id; if that reply
                    // is not in the cache, only onMessageSent is called.
                    ReplyData reply = CachedEntityGetter.getInstance().getReplyData(intent.getLongExtra("post_message_response", 0));
                    if (reply != null) {
                        ArrayList<ReplyData> replies = new ArrayList<>();
                        replies.add(reply);
                        listener.onRepliesAdded(1, replies);
                    }
                    listener.onMessageSent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While on, the popup shown after a first reply to a conversation that needs joining reaches
     * the listener.
     */
    public void toggleFirstReplyReceiver(boolean enabled) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext());
        // Registered at most once; enabling it twice, or disabling it while it is off, does
        // nothing.
        if (enabled && firstReplyReceiver == null) {
            firstReplyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MessageRepliesListener listener = getListener();
                    // The popup broadcast is shared by all conversations, so its chat_id is
                    // compared with this conversation; a missing extra reads as 0.
                    if (listener != null && intent.getLongExtra("chat_id", 0) == conversationId) {
                        listener.onFirstReplyPopup();
                    }
                }
            };
            manager.registerReceiver(firstReplyReceiver, new IntentFilter("show_first_reply_popup"));
        } else if (!enabled && firstReplyReceiver != null) {
            manager.unregisterReceiver(firstReplyReceiver);
            firstReplyReceiver = null;
        }
    }

    // Actions on the message or one of its replies

    public void deleteMessage(final long id, String targetType) {
        try {
            String endpoint = String.format(Locale.US, "api/v1/message/%d/delete", id);
            // Posts an empty body; only a successful response calls onReplyDeleted, with the id
            // that was passed in, whether that id is the message or a reply; there is no error
            // listener.
            VolleyManager.getRequestQueue().add(new ApiJsonRequest(com.android.volley.Request.Method.POST, endpoint, new JSONObject(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            MessageRepliesListener listener = getListener();
                            if (response.optBoolean("success") && listener != null) {
                                listener.onReplyDeleted(id);
                            }
                        }
                    }, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteItem(long id, String targetType) {
        deleteMessage(id, targetType);
    }

    public void reportMessage(long id, String targetType) {
        try {
            JSONObject params = new JSONObject();
            params.put("message_id", id);
            params.put("reported_user_id", AppGlobals.currentUser.getUserId());
            params.put("conversation_id", conversationId);
            VolleyManager.getRequestQueue().add(new ApiJsonRequest(com.android.volley.Request.Method.POST, "api/v1/report-abuse/message", params, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Only a successful response shows a toast; failures show nothing.
                            if (response.optBoolean("success")) {
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", Toast.LENGTH_SHORT);
                            }
                        }
                    }, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportAbuse(long id, String targetType) {
        reportMessage(id, targetType);
    }

    public void increaseViewCount() {
        try {
            String endpoint = String.format(Locale.US, "api/v1/message/%d/increase-view-count", messageId);
            // The request is sent with no listener for success or error.
            VolleyManager.getRequestQueue().add(new ApiJsonRequest(com.android.volley.Request.Method.POST, endpoint, new JSONObject(), null, null, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags the place on the message, or on the reply the place names when targetType is "reply".
     * The updated entity comes back under data.messages.
     */
    public void updateLocation(Place place, final String targetType) {
        // The target id comes from the place itself, so the same call works for the message and
        // for its replies.
        final long targetId = place.getMessageId();
        try {
            JSONObject payload = new JSONObject();
            payload.put("google_place_id", place.getGooglePlaceId());
            payload.put("display_text", place.getDisplayText());
            payload.put("vicinity", place.getVicinity());
            JSONObject entity = new JSONObject();
            entity.put("content_type", "place");
            entity.put("payload", payload);
            // A negative key based on the current time names the place entity in
            // included_entities, and content.tagged_place points back to it.
            String tempKey = String.valueOf(System.currentTimeMillis() * -1);
            JSONObject params = new JSONObject();
            params.put("included_entities", new JSONObject().put(tempKey, entity));
            params.put("content", new JSONObject().put("tagged_place", tempKey));
            params.put("conversation_id", conversationId);
            params.put("message_id", targetId);
            String endpoint = String.format(Locale.US, "/api/v1/message/%d/update-message-location", targetId);
            VolleyManager.getRequestQueue().add(new ApiJsonRequest(com.android.volley.Request.Method.POST, endpoint, params, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (!response.optBoolean("success")) {
                                    return;
                                }
                                // A response without data.messages throws here, and the catch
                                // below only logs it.
                                JSONArray messages = response.getJSONObject("data").getJSONArray("messages");
                                MessageRepliesListener listener = getListener();
                                // targetType decides which entity table gets the update and which
                                // callback runs; any value other than "reply" is treated as the
                                // message.
                                if ("reply".equalsIgnoreCase(targetType)) {
                                    ReplyEntityModel.getInstance().insertOrUpdateEntitiesArray(messages);
                                    ReplyData reply = CachedEntityGetter.getInstance().getReplyData(targetId);
                                    if (reply != null && listener != null) {
                                        listener.onReplyUpdated(reply);
                                    }
                                } else {
                                    MessageEntityModel.getInstance().insertOrUpdateEntitiesArray(messages);
                                    MessageData message = CachedEntityGetter.getInstance().getMessageData(targetId);
                                    if (message != null && listener != null) {
                                        listener.onMessageChanged(message);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MessageRepliesListener {
        void onMessageLoaded(MessageData message);

        /**
         * isFirstPage: the page replaces whatever was shown. firstLoad: the first page of this
         * model, once. anchorMissing: the reply the first page was anchored on is gone.
         */
        void onRepliesLoaded(ArrayList<ReplyData> replies, boolean isFirstPage, boolean firstLoad, String direction, boolean anchorMissing);

        void onMessageNotFound();

        /**
         * Receives the id that was passed to deleteMessage, which can be the parent message or a
         * reply.
         */
        void onReplyDeleted(long messageId);

        void onMessageChanged(MessageData message);

        void onReplyUpdated(ReplyData reply);

        /**
         * mode 1 replaces the row of the same reply (its pending copy included); 0 inserts.
         */
        void onRepliesAdded(int mode, ArrayList<ReplyData> replies);

        /**
         * From live reaction broadcasts; the only caller passes true for animate.
         */
        void onReactionChanged(String reaction, boolean animate);

        void onJoinedChat();

        void onFirstReplyPopup();

        /**
         * Called after the status-5 broadcast for this message.
         */
        void onMessageSent();
    }
}
