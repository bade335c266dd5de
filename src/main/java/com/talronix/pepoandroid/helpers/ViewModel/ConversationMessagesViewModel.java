/*
 * Loads one conversation's messages from a paged HTTP API and, when db fetching is enabled, from a
 * background database task, then reports results to a weakly held listener. Each load method picks
 * a payload (the previous page, the next page, or only the extra params). fetchIfIdle then sends a
 * GET, and fetchFromDb starts a FetchMessagesFromDb task; each is guarded by its own flag,
 * requestInFlight or dbFetchInProgress. Responses are written into the entity cache models and
 * read back as MessageData through CachedEntityGetter, and a widget system message is sometimes
 * put at the front of the first page. The response also moves the stored page payloads forward. A
 * broadcast receiver on the "chatId_<id>" action sends pushed messages and replies through the
 * same cache, and unregisterReceiver must only follow registerReceiver because it dereferences the
 * receiver field.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.fragments.BaseChatFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.FetchMessagesFromDb;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.VisualFeed;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.ReplyEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.SimpleMessageData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessagesViewModel implements FetchMessagesFromDb.FetchMessagesFromDbInterface,
        PepoBroadcastReceiver.Callback {
    /**
     * Held weakly so this object does not keep the listener alive; getListener returns null once
     * it is collected, and every callback site checks for that.
     */
    protected WeakReference<ConversationMessagesListener> listener;
    protected long conversationId;

    /**
     * Built as "chatId_" plus the id, e.g. conversation 42 gives "chatId_42"; it is both the
     * intent-filter action and the value incoming intents are matched against.
     */
    private String         broadcastAction;
    private PepoBroadcastReceiver broadcastReceiver;

    /**
     * Cursors returned by the server; null or empty means there is no further page in that
     * direction, and the merge methods then return null so no network request is made.
     */
    protected JSONObject nextPagePayload;
    protected JSONObject previousPagePayload;

    /**
     * Fixed at construction from isDbFetchEnabled; dbFetchInProgress is cleared only by the
     * noDataInDb and appendMessages callbacks.
     */
    private boolean dbFetchEnabled = false;
    private boolean dbFetchInProgress = false;

    /**
     * Set just before a request is queued and cleared by the success path, the failure path, the
     * response listener's finally block and the error listener.
     */
    private boolean    requestInFlight = false;
    /**
     * widgetAdded limits widget insertion to one per instance; widgetDisabled comes from
     * isFilteredView, so filtered views never get the widget.
     */
    private boolean    widgetAdded     = false;
    private boolean    widgetDisabled  = false;
    private boolean    notifyEnabled   = true;

    public ConversationMessagesViewModel(long conversationId) {
        this.conversationId = conversationId;
        this.broadcastAction = "chatId_" + conversationId;

        // These hooks run from the superclass constructor before any subclass field is assigned,
        // so overrides must not depend on subclass state; the ones shown return constants.
        this.dbFetchEnabled = isDbFetchEnabled();
        this.widgetDisabled = isFilteredView();
    }

    public void setListener(ConversationMessagesListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    private ConversationMessagesListener getListener() {
        ConversationMessagesListener listenerRef = null;
        if ( this.listener != null ) {
            listenerRef = this.listener.get();
        }

        return listenerRef;
    }

    // Extra request params, overridden by filtered views
    protected JSONObject createExtraParams() {
        return new JSONObject();
    }

    /**
     * Returns null unless the previous payload has keys; otherwise it puts every extra param into
     * the stored payload object itself and returns it. For a filtered view, a payload with a
     * cursor key then also carries "filter".
     */
    private JSONObject mergePreviousPayload() {
        JSONObject payload = null;
        try {
            if (previousPagePayload != null && previousPagePayload.length() != 0) {
                payload = previousPagePayload;
                JSONObject extraParams = createExtraParams();
                Iterator<String> iterator = extraParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    payload.put(key, extraParams.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * Same merge for the next payload, but on a JSONException it falls back to the stored next
     * payload as it stands, which may itself be null.
     */
    private JSONObject mergeNextPayload() {
        JSONObject payload = null;
        try {
            JSONObject extraParams = createExtraParams();
            if ( nextPagePayload != null && nextPagePayload.length() != 0 ) {
                payload = nextPagePayload;
                Iterator<String> iterator = extraParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    payload.put(key, extraParams.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            payload = nextPagePayload;
        }

        return payload;
    }

    protected boolean isDbFetchEnabled() {
        return false;
    }

    protected boolean isFilteredView() {
        return false;
    }

    // Methods for pulling data from server and from db
    public void loadMessages(
            long lastMessageId, long maxMessageId,
            String scrollingPosition, String pollingReason, int messagePosition, String polledMessageData,
            boolean isPolling)
    {
        // The network request goes first and the db fetch second, each gated on its own; one call
        // can start both, either or neither. The second merge writes the same keys again with the
        // same values.
        fetchIfIdle(maxMessageId, scrollingPosition, messagePosition, pollingReason, mergePreviousPayload(), polledMessageData, isPolling);
        fetchFromDb(lastMessageId, maxMessageId, scrollingPosition, pollingReason, messagePosition, polledMessageData, isPolling, mergePreviousPayload());
    }

    public void loadMessagesFromOffset(
            long lastMessageId, long maxMessageId,
            String pollingReason, int messagePosition, boolean isPolling)
    {
        // createExtraParams never returns null, so unlike the other two load methods this one
        // sends a request whenever none is in flight, even after clearPayloads; it sends an empty
        // scrolling position and no polled data.
        fetchIfIdle(maxMessageId, "", messagePosition, pollingReason, createExtraParams(), null, isPolling);
        fetchFromDb(lastMessageId, maxMessageId, "", pollingReason, messagePosition, null, isPolling, createExtraParams());
    }

    public void loadMessagesWithNextPayload(
            long lastMessageId, long maxMessageId,
            String scrollingPosition, String pollingReason, int messagePosition, String polledMessageData,
            boolean isPolling)
    {
        fetchIfIdle(maxMessageId, scrollingPosition, messagePosition, pollingReason, mergeNextPayload(), polledMessageData, isPolling);
        fetchFromDb(lastMessageId, maxMessageId, scrollingPosition, pollingReason, messagePosition, polledMessageData, isPolling, mergeNextPayload());
    }

    public void notifyPendingMessages(ArrayList<Long> pendingTempMessageIds) {
        ConversationMessagesListener listener = getListener();
        if ( listener != null ) {
            listener.onPendingLoaded(pendingTempMessageIds);
        }
    }

    // Broadcast receiver methods
    public void registerReceiver() {
        // This object is passed as the receiver's Callback, which supplies the chat action through
        // setBroadcastReceiverIntentFilterActions and receives matching intents in
        // onBroadcastReceive.
        this.broadcastReceiver = new PepoBroadcastReceiver(this, MyApplication.getInstance());
    }

    private void handleSourceNodeIntent(Intent intent) {
        try {
            // The intent's "data" extra is parsed as JSON, and the reason is fixed to
            // "source_node" whatever the action was.
            JSONObject data = new JSONObject(intent.getStringExtra("data"));
            String responseString = "source_node";
            handleSourceNodeResponse(responseString, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * result_type names the array key, e.g. {"result_type":"replies","replies":[...]}. Replies are
     * stored through ReplyEntityModel and re-broadcast one intent each, and no onMessagesLoaded
     * call is made for them. Messages are stored through MessageEntityModel and then read back for
     * onMessagesLoaded. Any other type stores nothing but is still looked up in the cache.
     * onLoadStarted fires before parsing, so it is not paired with a completion callback if
     * parsing throws.
     */
    private void handleSourceNodeResponse(String pollingReason, JSONObject data) {
        ArrayList<MessageData> messageDataList = new ArrayList<>();
        try {
            ConversationMessagesListener listener = getListener();
            if ( listener != null ) {
                listener.onLoadStarted();
            }

            String resultType = data.getString("result_type");
            JSONArray resultArray = data.getJSONArray(resultType);

            int length = resultArray.length();
            boolean isPostReply = false;
            JSONArray cachedFeedArray = new JSONArray();
            if (length > 0) {
                if (resultType.equalsIgnoreCase("replies")) {
                    ReplyEntityModel.getInstance()
                            .insertOrUpdateEntitiesArray(resultArray);
                    isPostReply = true;
                } else if (resultType.equalsIgnoreCase("messages")) {
                    MessageEntityModel.getInstance()
                            .insertOrUpdateEntitiesArray(resultArray);
                }

                for (int index = 0; index < length; index++) {
                    JSONObject cachedObj = resultArray.getJSONObject(index);
                    if ( isPostReply ) {
                        JSONObject replyEvent = new JSONObject();
                        replyEvent.put("data", cachedObj);
                        // Each reply is routed to its parent's channel, e.g. parent 77 gives
                        // "replyOnMessageId_77"; a missing parent gives optLong's default of 0.
                        replyEvent.put("intent-name", "replyOnMessageId_" + cachedObj.optLong("parent_message_id"));
                        cachedFeedArray.put(replyEvent);
                    }

                    MessageData cachedEntity = findMessageData(cachedObj);

                    // Only non-reply entities that are already in the cache are collected; an
                    // empty array still produces an onMessagesLoaded call with an empty list.
                    if ( isPostReply == false && cachedEntity != null ) {
                        messageDataList.add(cachedEntity);
                    }
                }
            }

            if ( isPostReply ) {
                CommonUtils.broadcastIntents(cachedFeedArray);
            } else {
                listener = getListener();
                if ( listener != null ) {
                    listener.onMessagesLoaded(messageDataList, "source_node");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the parent message when parent_message_id is positive and the entity's own "id"
     * otherwise, e.g. {"id":5,"parent_message_id":3} looks up 3; a missing "id" with no parent
     * throws and gives null.
     */
    private MessageData findMessageData(JSONObject cachedObj) {
        MessageData cachedEntity = null;
        try {
            long entityId = cachedObj.optInt("parent_message_id") > 0 ? cachedObj.getLong("parent_message_id") : cachedObj.getLong("id");
            cachedEntity = CachedEntityGetter.getInstance()
                    .getMessageData(entityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cachedEntity;
    }

    public void unregisterReceiver() {
        this.broadcastReceiver.unregister(MyApplication.getInstance());
        this.broadcastReceiver = null;
    }

    /**
     * After this, loadMessages and loadMessagesWithNextPayload send no network request until a
     * later initial_data or get_data_before_posting_temp response stores new payloads.
     */
    public void clearPayloads() {
        nextPagePayload = null;
        previousPagePayload = null;
    }

    // Private
    private void fetchIfIdle(long maxMessageId, String scrollingPosition, int messagePosition, String pollingReason, JSONObject nextPayload, String polledMessageData, boolean isPolling) {
        // A null payload means there is no page to fetch. The flag is set before the request, so
        // calls made from listener callbacks while it is pending are skipped.
        if ( !requestInFlight ) {
            if ( nextPayload != null ) {
                requestInFlight = true;
                requestMessages(maxMessageId, scrollingPosition,
                        messagePosition, pollingReason, polledMessageData, isPolling, nextPayload);
            }
        }
    }

    private void fetchFromDb(long lastMessageId, long maxMessageId, String scrollingPosition, String pollingReason,
                             final int messagePosition, final String polledMessageData, final boolean isPolling, JSONObject nextPayload) {
        if ( dbFetchEnabled && !dbFetchInProgress ) {
            dbFetchInProgress = true;

            // Runs on AppGlobals.taskExecutor, and its result comes back through noDataInDb or
            // appendMessages.
            new FetchMessagesFromDb(lastMessageId, maxMessageId,
                    scrollingPosition, pollingReason, messagePosition,
                    polledMessageData, isPolling, nextPayload,
                    conversationId, this)
                    .executeOnExecutor(AppGlobals.taskExecutor, new String[0]);
        }
    }

    private void requestMessages(long maxMessageId, String scrollingPosition, int messagePosition, String pollingReason,
                                 String polledMessageData, boolean isPolling, JSONObject nextPayload) {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();
            params.put("suppress_error", true);

            String api = "api/v1/conversation/" + conversationId + "/get-messages";
            // Polling uses the poll-messages endpoint with the newest message id, the position and
            // the read data. pollingReason must not be null, since it is dereferenced here.
            if (pollingReason.equalsIgnoreCase("poll_for_data")) {
                api = "api/v1/conversation/" + conversationId + "/poll-messages";
                params.put("polling", "1");
                params.put("message_id", maxMessageId);
                params.put("position", messagePosition);
                params.put("message_read_data", polledMessageData);
            } else {
                // last_message_id is sent only when positive, so 0 means no anchor.
                if (maxMessageId > 0) {
                    params.put("last_message_id", maxMessageId);
                }

                // Page number derived from the message position
                if (messagePosition > 0) {
                    // Float division keeps the fraction so ceil rounds up; with a page size of 20,
                    // position 45 gives ceil(2.25)=3 and position 40 gives exactly 2.
                    params.put("page", (int) Math.ceil(messagePosition / (float) AppGlobals.messageListPageSize));
                }
            }

            // Payload keys are copied last, so they replace same-named keys set above, such as a
            // computed "page".
            copyMissingFields(params, nextPayload);

            ApiJsonRequest jsonObjectRequest = ApiJsonRequest.create(com.android.volley.Request.Method.GET, api,
                    params, null,
                    createResponseListener(pollingReason, scrollingPosition, isPolling),
                    errorListener);
            jsonObjectRequest.setTag("chat");
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, every payload key is written into params, overwriting any existing value.
     */
    private void copyMissingFields(JSONObject params, JSONObject nextPayload) {
        try {
            if ( nextPayload != null ) {
                Iterator<String> iterator = nextPayload.keys();
                while ( iterator.hasNext() ) {
                    String key = iterator.next();
                    params.put(key, nextPayload.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createResponseListener(final String pollingReason, final String scrollingPosition, final boolean isPolling) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleMessagesResponse(response, pollingReason, scrollingPosition, isPolling);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The flag is cleared in finally, so even a throwing handler cannot block
                    // later requests.
                    requestInFlight = false;
                }
            }
        };
    }

    /**
     * Both "success" and "data" are required; if either is missing, getBoolean or getJSONObject
     * throws, the exception is caught, and nothing is dispatched.
     */
    public void handleMessagesResponse(JSONObject response, String pollingReason, String scrollingPosition, boolean isPolling) {
        try {
            boolean apiFlag = response.getBoolean("success");
            JSONObject dataObj = response.getJSONObject("data");

            if ( !apiFlag ) {
                requestInFlight = false;

                // err.action selects the callback: "secret_chat_no_access" calls
                // onSecretChatNoAccess and stops there, "request_access" passes
                // data.request_button_state, and anything else passes display_text, or an empty
                // string when it is absent.
                JSONObject errObject = response.getJSONObject("err");
                Log.d(this.getClass().getName(), errObject.getString("msg"));
                String errorText = errObject.optString("display_text");
                String errAction =  errObject.optString("action");
                if ( errAction != null && errAction.equalsIgnoreCase("secret_chat_no_access") ) {
                    ConversationMessagesListener listener = getListener();
                    if ( listener != null ) {
                        listener.onSecretChatNoAccess(errObject);
                    }
                } else {
                    if ( errAction != null && errAction.equalsIgnoreCase("request_access") ) {
                        ConversationMessagesListener listener = getListener();
                        String accessButtonState = dataObj.optString("request_button_state");
                        if ( listener != null ) {
                            listener.onRequestAccessState(accessButtonState);
                        }
                    } else {
                        ConversationMessagesListener listener = getListener();
                        if ( listener != null ) {
                            listener.onErrorText(errorText);
                        }
                    }

                    JSONArray viewsToRemove = dataObj.optJSONArray("views_to_remove_from");
                    if ( viewsToRemove != null ) {
                        for ( int index = 0; index < viewsToRemove.length(); index++ ) {
                            // activity_id is read on every iteration; if it is missing, the first
                            // read throws and no view is cleaned up.
                            String activityId = dataObj.getString("activity_id");
                            String viewName = viewsToRemove.getString(index);
                            VisualFeed.deleteFeedFromView(activityId, conversationId, viewName);
                        }
                    }
                }
            } else {
                JSONObject meta = dataObj.optJSONObject("meta");

                // Spotlight metadata reaches the listener before the messages are dispatched.
                updateSpotlightMeta(dataObj, pollingReason, isPolling);

                // A missing meta object or is_first_page of 0 counts as not the first page, which
                // rules out the widget.
                boolean isFirstPage = (meta != null) ? meta.optInt("is_first_page") != 0 : false;
                JSONArray jsonArray = dataObj.getJSONArray("messages");
                int responseCount = jsonArray.length();

                // Entities are stored first so the cache lookups below can find them; ids absent
                // from the cache are skipped, and activeMessagesCount is later passed as
                // dispatchMessages' position argument.
                MessageEntityModel.getInstance().insertOrUpdateEntitiesArray(jsonArray);

                ArrayList<MessageData> messages = new ArrayList<>();

                int activeMessagesCount = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject messageObject = jsonArray.getJSONObject(i);

                    long messageId = messageObject.optLong("message_id");
                    MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
                    if ( messageData != null ) {
                        messages.add(messageData);
                        if ( messageData.isActive() ) {
                            activeMessagesCount ++;
                        }
                    }
                }

                ArrayList<MessageData> finalMessages;
                // With messages, the widget goes on the first page unless the conversation kind is
                // "secret_messaging". With an empty response, it goes on only for an initial_data
                // first page, whatever the kind.
                if ( responseCount > 0 ) {

                    boolean showWidgetMessage = !CachedEntityGetter.getInstance().getConversationData(conversationId).getKind().equalsIgnoreCase("secret_messaging");
                    if (showWidgetMessage && isFirstPage) {
                        finalMessages = insertWidgetMessage(messages);
                    } else {
                        finalMessages = messages;
                    }
                } else {
                    if ("initial_data".equalsIgnoreCase(pollingReason) && isFirstPage) {
                        finalMessages = insertWidgetMessage(messages);
                    } else {
                        finalMessages = messages;
                    }
                }

                if ( dataObj != null ) {
                    // Initial and pre-post loads replace both cursors. Otherwise scrolling up
                    // moves only the previous cursor and scrolling down only the next one. A key
                    // absent from data becomes null, which ends paging in that direction.
                    if ( pollingReason.equalsIgnoreCase("initial_data") || pollingReason.equalsIgnoreCase("get_data_before_posting_temp")) {
                        nextPagePayload = dataObj.optJSONObject("next_page_payload");
                        previousPagePayload = dataObj.optJSONObject("previous_page_payload");
                    } else {
                        if ( BaseChatFragment.isScrollingUp(scrollingPosition) ) {
                            previousPagePayload = dataObj.optJSONObject("previous_page_payload");
                        } else if ( BaseChatFragment.isScrollingDown(scrollingPosition)) {
                            nextPagePayload = dataObj.optJSONObject("next_page_payload");
                        }
                    }
                }

                // Cleared before dispatching so the follow-up loadMessages that dispatchMessages
                // may issue is not skipped by fetchIfIdle.
                requestInFlight = false;
                dispatchMessages(finalMessages, pollingReason, notifyEnabled, false, scrollingPosition, activeMessagesCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSpotlightMeta(JSONObject dataObj, String pollingReason, boolean isPolling) {
        // Each of these may be null when the response omits the key, and they are passed on as
        // they are.
        JSONObject liveSpotlightObject = dataObj.optJSONObject("live_spotlight_display_meta");
        JSONArray allowedFilters = dataObj.optJSONArray("allowed_filters");
        JSONObject channelDetailsObject = dataObj.optJSONObject("channel_details");
        JSONObject messageLastActivities = dataObj.optJSONObject("message_last_activities");

        ConversationMessagesListener listener = getListener();
        if ( listener != null ) {
            listener.onSpotlightMetaUpdated(allowedFilters, messageLastActivities, channelDetailsObject, liveSpotlightObject, pollingReason, isPolling);
        }
    }

    /**
     * Notifies the listener first, then may chain an upward load, then reports pending messages
     * when the batch reaches the conversation's newest message.
     */
    private void dispatchMessages(ArrayList<MessageData> finalMessages, String pollingReason, boolean notifyEnabled, boolean append, String scrollingPosition, int position) {
        ConversationMessagesListener listener = getListener();
        if ( listener != null ) {
            listener.onMessagesDispatched(finalMessages, pollingReason, notifyEnabled, append, scrollingPosition, position);
        }

        int count = finalMessages.size();
        boolean followUp = false;
        MessageData messageData;
        if ( count > 0 ) {
            messageData = finalMessages.get(0);
            // A short initial page triggers another load: fewer than a third of a page (integer
            // division, e.g. 30 gives 10) while the first message's position is above 1, meaning
            // older messages exist.
            if ( pollingReason.equalsIgnoreCase("initial_data") && count < AppGlobals.messageListPageSize / 3 && messageData.getPosition() > 1 ) {
                followUp = true;
            }
        }

        // For filtered views don't pull messages above
        if ( followUp && !append && !isFilteredView() ) {
            MessageData finalMessageData = finalMessages.get(0);
            loadMessages(0, finalMessageData.getMessageId(), "up", "more_data", finalMessageData.getPosition(), "", false);
        }

        boolean containsLastMessage = false;
        // Pending temp messages are looked up only when this batch contains the conversation's
        // last message id.
        long lastMessageId = CachedEntityGetter.getInstance()
                .getConversationData(conversationId).getLastMessageId();

        for ( int i = 0; i < finalMessages.size(); i++) {
            MessageData entityMessageData = finalMessages.get(i);
            long messageId = entityMessageData.getMessageId();
            if ( lastMessageId == messageId ) {
                containsLastMessage = true;
                break;
            }
        }

        if ( containsLastMessage ) {
            ArrayList<Long> pendingTempMessageIds = PendingMessageEntityModel.getInstance()
                    .fetchChatPendingMessages(conversationId, 0);

            if ( pendingTempMessageIds.size() > 0 ) {
                notifyPendingMessages(pendingTempMessageIds);
            }
        }
    }

    /**
     * Returns the input unchanged when the widget is disabled or already added. Otherwise it
     * builds a widget system message and inserts it before the first non-system message, using
     * that message's position and its timestamp minus 1. For example [system(pos 1, ts 100),
     * text(pos 2, ts 105)] becomes [system, widget(pos 2, ts 104), text]. If every message is a
     * system message, the widget goes last, taking the last message's values. An empty list gets
     * the current time in seconds and position 0. On any exception the original list is returned
     * and widgetAdded stays false.
     */
    private ArrayList<MessageData> insertWidgetMessage(ArrayList<MessageData> messages) {

        final ArrayList<MessageData> newMessages = new ArrayList<>();
        try {
            if (widgetDisabled || widgetAdded) {
                return messages;
            }

            JSONObject systemObject = new JSONObject();
            // Two separate nanoTime calls, so id and message_id can differ.
            systemObject.put("id", System.nanoTime());
            systemObject.put("message_id", System.nanoTime());
            systemObject.put("conversation_id", conversationId);
            systemObject.put("user_id", AppGlobals.currentUser.getUserId());
            systemObject.put("kind", "system_message");
            systemObject.put("sub_kind", "widget");
            systemObject.put("status", "active");

            JSONObject content = new JSONObject();
            content.put("text", "");

            systemObject.put("content", content);

            MessageData systemData = new SimpleMessageData(systemObject);

            boolean widgetMessageAdded = false;
            int correctPosition = 0;
            for (int index = 0; index < messages.size(); index++) {
                MessageData messageData = messages.get(index);
                if (!widgetMessageAdded) {
                    correctPosition = messageData.getPosition();
                    systemData.setTimestamp(messageData.getTimestamp() - 1);
                    systemData.setPosition(correctPosition);

                    if (!messageData.getKind().isSystemMessage()) {
                        newMessages.add(systemData);
                        widgetMessageAdded = true;
                    }
                }

                newMessages.add(messageData);
            }

            if (!widgetMessageAdded) {
                if (messages.size() <= 0) {
                    systemData.setTimestamp(System.currentTimeMillis()/1000);
                    systemData.setPosition(correctPosition);
                }
                newMessages.add(systemData);
            }
            widgetAdded = true;
            messages = newMessages;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messages;
    }

    @Override
    public void noDataInDb() {
        // Ends the db fetch without dispatching, so the next load may start another.
        dbFetchInProgress = false;
    }

    @Override
    public void appendMessages(String pollingReason, boolean followUp, ArrayList<MessageData> messages, boolean triggerFollowup, String scrollingPosition, int position) {
        // Db results get the widget only when triggerFollowup is set, and because they are
        // dispatched with append true, they never chain a follow-up load.
        final ArrayList<MessageData> finalMessages = triggerFollowup ? insertWidgetMessage(messages) : messages;

        dbFetchInProgress = false;
        dispatchMessages(finalMessages, pollingReason, notifyEnabled, true, scrollingPosition, position);
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction(this.broadcastAction);
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String pollingAction   = intent.getAction();

        // Only the chat's own action is handled, compared case-insensitively.
        if ( this.broadcastAction.equalsIgnoreCase(pollingAction)) {
            handleSourceNodeIntent(intent);
        }
    }

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Clears the flag before notifying, so the listener can start a new load from onError.
            requestInFlight = false;

            ConversationMessagesListener listenerRef = getListener();
            if (listenerRef != null) {
                listenerRef.onError(error);
            }
        }
    };


    // Listener interface
    public interface ConversationMessagesListener {
        void onError(VolleyError error);
        void onMessagesLoaded(ArrayList<MessageData> messageDataList, String pollingReason);
        void onMessagesDispatched(ArrayList<MessageData> finalMessages, String pollingReason, boolean notifyEnabled, boolean fromAppend, String scrollingPosition, int position);
        void onSpotlightMetaUpdated(JSONArray allowedFilters, JSONObject messageLastActivities, JSONObject channelDetailsObject, JSONObject liveSpotlightObject, String pollingReason, boolean isPolling);
        void onLoadStarted();

        void onPendingLoaded(ArrayList<Long> pendingTempMessageIds);
        void onSecretChatNoAccess(JSONObject errObject);
        void onRequestAccessState(String accessButtonState);
        void onErrorText(String errorText);
    }
}
