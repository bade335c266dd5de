/*
 * Caches the chat messages of one conversation in the local SQLite messages table and pages them
 * from the server. A caller builds an instance with a listener and a conversation id, then calls
 * fetchMessagesReq. FetchMessagesAsync then works out the anchor, message index and page on the
 * background executor, may deliver a cached page, and may send a GET through fetchMessagesPage.
 * Replies go through processMessagesResponse, which hands the data to the listener via
 * sendMessageDataToViewModel and then stores each message through InsertMessages and
 * addUpdateMessage. The apiRequestInProgress flag is set before a request and cleared by the
 * response, the error, or a failed send; the static helpers read and patch rows by message id
 * without an instance.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.fragments.BaseChatFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the paging state for one conversation, while the static methods work on the
 * shared database helper from AppGlobals.
 */
public class Message {

    /**
     * Conversation whose messages this instance loads; it goes into request URLs, the reference
     * tag, SQL filters and the invite widget, and stays 0 with the no-argument constructor.
     */
    private long conversationId;
    /**
     * Held weakly so a pending background task or network callback does not keep the listener
     * alive; every callback goes through getmListener and is skipped once the referent is gone.
     */
    private WeakReference<MessageModelInterface> mListener;

    /**
     * Set once appendInviteWidget has inserted the widget, so an instance adds it at most once
     * across all pages and polls.
     */
    private boolean inviteWidgetAdded = false;
    /**
     * Passed unchanged to appendMessagesData with every delivery, for the listener to act on.
     */
    private boolean showDeleteMessageDialog = true;
    /**
     * When true, FetchMessagesAsync builds a cached page through fetchCachedMessages before
     * deciding on the network request.
     */
    private boolean fetchFromDb = false;
    /**
     * When true, appendInviteWidget returns the list without a widget.
     */
    private boolean isChannelFilterRequest = false;
    /**
     * While set, FetchMessagesAsync sends no new request and reports noDataInDb instead.
     */
    private boolean apiRequestInProgress = false;

    public Message() {}

    /**
     * The listener has to be given here, because fetchMessagesReq does nothing while mListener is
     * null.
     */
    public Message(MessageModelInterface listener, long conversationID) {
        this.mListener = new WeakReference(listener);
        this.conversationId = conversationID;
    }

    /*Public setters*/
    public void  setShowDeleteMessageDialog(boolean shouldShowDialog) {

        showDeleteMessageDialog = shouldShowDialog;
    }

    /*Private getters*/
    private MessageModelInterface getmListener() {

        // Returns null both when no listener was set and when the referent has been collected, so
        // every caller null-checks the result.
        return (null != mListener) ? mListener.get() : null;
    }

    /**
     * Read inside FetchMessagesAsync, so set it before calling fetchMessagesReq.
     */
    public void setFetchFromDb(boolean fetch) {
        fetchFromDb = fetch;
    }

    public void setChannelFilterRequest(boolean isChannelFilterRequest) {
        this.isChannelFilterRequest = isChannelFilterRequest;
    }

    /**
     * Upserts one server message keyed by message_id. An existing row is rewritten (data, stats,
     * status and both timestamps) only when isUpdate is true, and with isUpdate false it is left
     * alone. A missing row is inserted with the conversation id and the position as message_index.
     * Any exception, such as a message without message_id, status, uts or position, or reactions
     * without uts, aborts the whole write and is only printed.
     */
    public static void addUpdateMessage(JSONObject messageData, long conversationId, boolean isUpdate, JSONObject reactions, JSONObject stats) {

        try {

            long messageId = messageData.getLong("message_id");
            String status = messageData.getString("status");

            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();

            String selection = Message.MessageTable.COLUMN_MESSAGE_ID + " = ?";
            String[] selectionArgs = { String.valueOf(messageId) };

            // Reads only the row id and the timestamps; the row id then targets the update at
            // exactly this row.
            Cursor cursor = db.query(
                    Message.MessageTable.TABLE_NAME,
                    new String[] { Message.MessageTable._ID, Message.MessageTable.COLUMN_LAST_UPDATED_TIMESTAMP, Message.MessageTable.COLUMN_REACTION_TIMESTAMP },           // The array of columns to return (pass null to get all)
                    selection,            // The columns for the WHERE clause
                    selectionArgs,        // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    null               // The sort order
            );

            if (cursor != null && cursor.moveToFirst()) {

                if(isUpdate) {

                    int rowId = cursor.getInt(cursor.getColumnIndex(MessageTable._ID));
                    double previousUpdatedTs = cursor.getDouble(cursor.getColumnIndex(MessageTable.COLUMN_LAST_UPDATED_TIMESTAMP));
                    double previousReactionTimestamp = cursor.getDouble(cursor.getColumnIndex(MessageTable.COLUMN_REACTION_TIMESTAMP));
                    cursor.close();

                    ContentValues values = new ContentValues();
                    values.put(MessageTable.COLUMN_DATA,  messageData.toString());
                    // The reaction timestamp defaults to 0, so an update without reactions writes
                    // 0 there while the stored reactions JSON stays as it was.
                    double currentUts =0, currentreactUts =0;
                    if (reactions != null) {
                        currentreactUts = reactions.getDouble("uts");
                        values.put(MessageTable.COLUMN_REACTIONS_DATA, reactions.toString());
                    }

                    if (stats != null) {
                        values.put(MessageTable.COLUMN_STATS, stats.toString());
                    }
                    currentUts = messageData.getDouble("uts");
                    values.put(MessageTable.COLUMN_LAST_UPDATED_TIMESTAMP, currentUts);
                    values.put(MessageTable.COLUMN_REACTION_TIMESTAMP, currentreactUts);
                    // A blank status leaves the stored status unchanged.
                    if (status != null && !status.equalsIgnoreCase("")){
                        values.put(MessageTable.COLUMN_STATUS,  status);
                    }
                    String whereClause = MessageTable._ID +" = ?";
                    String[] whereArgs = { String.valueOf(rowId) };
                    db.update(MessageTable.TABLE_NAME, values, whereClause, whereArgs);

                }

            } else {

                ContentValues values = new ContentValues();
                values.put(MessageTable.COLUMN_CONVERSATION_ID, conversationId);
                values.put(MessageTable.COLUMN_DATA, messageData.toString());
                double currentUts =0, currentreactUts =0;
                if (reactions != null) {
                    currentreactUts = reactions.getDouble("uts");
                    values.put(MessageTable.COLUMN_REACTIONS_DATA, reactions.toString());
                } else {
                    // New rows always get a non-null reactions and stats value; an empty string
                    // marks absence, and getMessage and fetchMessages turn an empty stats value
                    // into an empty object.
                    values.put(MessageTable.COLUMN_REACTIONS_DATA, "");
                }
                if (stats != null) {
                    values.put(MessageTable.COLUMN_STATS, stats.toString());
                } else {
                    values.put(MessageTable.COLUMN_STATS, "");
                }
                values.put(MessageTable.COLUMN_MESSAGE_ID, messageId);
                // The server's position becomes message_index, which fetchMessageIndex later reads
                // back to derive a page number.
                values.put(MessageTable.COLUMN_MESSAGE_INDEX, messageData.getInt("position"));
                currentUts = messageData.getDouble("uts");
                values.put(MessageTable.COLUMN_LAST_UPDATED_TIMESTAMP, currentUts);
                values.put(MessageTable.COLUMN_REACTION_TIMESTAMP,currentreactUts);
                values.put(MessageTable.COLUMN_STATUS,  status);

                long newRowId = db.insert(MessageTable.TABLE_NAME, null, values);

            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Starts the paging task on AppGlobals.backgroundExecutor, where every decision is made,
     * including whether a network request goes out. A null requestPayload means no request is sent
     * and noDataInDb is reported.
     */
    public void fetchMessagesReq(long maxMessageId, long lastMessageId, String scrollDirection, String inputTaskName, int messageIndex, String readMessagePayload, boolean isFromChatChange, JSONObject requestPayload) {

        if (null != mListener)
            new FetchMessagesAsync(maxMessageId, lastMessageId, scrollDirection, inputTaskName, messageIndex, readMessagePayload, isFromChatChange, requestPayload).executeOnExecutor(AppGlobals.backgroundExecutor);

    }

    /**
     * Returns the stored message_index of lastMessageId, or 0 when the id is not positive or no
     * row matches. Runs on the caller's thread; FetchMessagesAsync uses it to turn an anchor id
     * into a page.
     */
    public int fetchMessageIndex(long lastMessageId) {

        int messageIndex = 0;

        if(lastMessageId > 0) {

            SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();

            String[] projection = {
                    MessageTable._ID,
                    MessageTable.COLUMN_MESSAGE_INDEX,
                    MessageTable.COLUMN_MESSAGE_ID
            };

            String selection = MessageTable.COLUMN_CONVERSATION_ID + " = ? AND " + MessageTable.COLUMN_STATUS + " = 'active'";
            String[] selectionArgs = { String.valueOf(conversationId) };

            // How you want the results sorted in the resulting Cursor
            String sortOrder =
                    MessageTable.COLUMN_MESSAGE_ID + " DESC LIMIT 1";

            // This check always holds here, so the conversation and active filter above gives way
            // to a plain message id match whatever the row's status, and DESC LIMIT 1 keeps a
            // single row.
            if(lastMessageId > 0) {
                selection = MessageTable.COLUMN_MESSAGE_ID + " = ?";
                selectionArgs[0] = String.valueOf(lastMessageId);
            }

            Cursor cursor = db.query(
                    MessageTable.TABLE_NAME,   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    sortOrder               // The sort order
            );

            if (cursor != null && cursor.moveToFirst()) {

                messageIndex = cursor.getInt(cursor.getColumnIndex(MessageTable.COLUMN_MESSAGE_INDEX));

            }

            cursor.close();
        }

        return messageIndex;

    }

    /**
     * Handles a get-messages or poll-messages reply. The request's task name and direction are
     * copied into data first, and is_cached_data is set to false, so the listener can tell which
     * fetch the data answers and that it came from the server. Any JSON error, such as a reply
     * without a data object, is caught and printed, and then nothing reaches the listener.
     */
    public void processMessagesResponse(JSONObject response, String inputTaskName, String scrollDirection, long
            latestMessageId, boolean isFromChatChange) {

        try {

            boolean isFirstReqSuccess = response.getBoolean("success");
            JSONObject data = response.getJSONObject("data");
            data.put("input_task_name", inputTaskName);
            data.put("scroll_direction",scrollDirection);
            data.put("is_cached_data",false);

            if(!isFirstReqSuccess) {

                JSONObject errorObject = response.getJSONObject("err");

                Log.d(getClass().getName(), errorObject.getString("msg"));

                String action = errorObject.optString("action");
                String displayText = errorObject.optString("display_text");

                // secret_chat_no_access hands the whole error object to the listener and skips the
                // feed cleanup below.
                if (action != null && action.equalsIgnoreCase("secret_chat_no_access")) {

                    MessageModelInterface listener = getmListener();

                    if(listener != null) {
                        listener.showSecretChatNoAccess(errorObject);
                    }

                } else {

                    // request_access still delivers data, with this conversation's entry from
                    // data.conversations copied into data.conversation; any other action shows
                    // display_text in the delete dialog, which is empty when the key is missing.
                    if(action != null && action.equalsIgnoreCase("request_access")) {
                        data.put("conversation",data.getJSONObject("conversations").getJSONObject(String.valueOf(conversationId)));
                        sendMessageDataToViewModel(data,isFromChatChange,showDeleteMessageDialog);
                    } else {

                        MessageModelInterface listener = getmListener();

                        if(listener != null) {
                            listener.showChatDeleteDialog(displayText);
                        }
                    }

                    // For both of these failures, the activity named by data.activity_id is
                    // removed from each listed feed view. A missing list skips the loop, but a
                    // list without an activity_id throws and ends processing.
                    JSONArray viewsToRemoveFrom = data.optJSONArray("views_to_remove_from");
                    for(int i = 0; viewsToRemoveFrom != null && i < viewsToRemoveFrom.length(); i++) {
                        String activity_id = data.getString("activity_id");
                        String feedView = viewsToRemoveFrom.getString(i);
                        VisualFeed.deleteFeedFromView(activity_id,conversationId,feedView);
                    }

                }

            } else {

                JSONObject meta = data.optJSONObject("meta");
                boolean isFirstPage = false;
                // Any non-zero is_first_page counts as the first page; a missing meta object means
                // it is not the first page.
                if(meta != null && meta.optInt("is_first_page") != 0) {
                    isFirstPage = true;
                }

                JSONArray messagesArray = data.getJSONArray("messages");
                if (messagesArray.length() > 0) {
                    // Only the first page of a conversation whose kind is not secret_messaging
                    // gets the widget here.
                    if (!CachedEntityGetter.getInstance().getConversationData(conversationId).getKind().equalsIgnoreCase("secret_messaging") && isFirstPage) {
                        data.put("messages", appendInviteWidget(messagesArray));
                    }
                } else {
                    if (inputTaskName == "initial_data" && isFirstPage)
                        data.put("messages", appendInviteWidget(messagesArray));
                }

                // The listener gets the data before it is stored, so display does not wait on
                // database writes. The same object, including any widget, then goes to
                // InsertMessages, which skips widget entries.
                sendMessageDataToViewModel(data,isFromChatChange,showDeleteMessageDialog);

                new InsertMessages(data).executeOnExecutor(AppGlobals.backgroundExecutor);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Inserts a synthetic system message that marks the invite widget, at most once per instance
     * and never for channel-filter requests. It goes just before the first message whose kind is
     * not system_message, with that message's position and its timestamp minus 1. Example: [system
     * pos 5 ts 100, text pos 6 ts 200] becomes [system, invite pos 6 ts 199, text]. On an
     * exception, the input array is returned and the flag stays false.
     */
    private JSONArray appendInviteWidget(JSONArray messagesArray) {
        JSONArray messagesWithInvite = new JSONArray();
        try {
            if(!isChannelFilterRequest && !inviteWidgetAdded) {
                // creating invite widget
                JSONObject invite = new JSONObject();
                // Both ids come from separate System.nanoTime calls, not from the server, so they
                // can differ from each other.
                invite.put("id",System.nanoTime());
                invite.put("message_id",System.nanoTime());
                invite.put("conversation_id",conversationId);
                invite.put("user_id",AppGlobals.currentUser.getUserId());
                invite.put("kind","system_message");
                invite.put("sub_kind","info");
                invite.put("status","active");
                invite.put("invite_widget",true);
                invite.put("content",new JSONObject().put("text", ""));

                int position = 0;
                boolean alreadyAdded = false;
                // Position and timestamp follow each message until the widget is placed, so when
                // all messages are system messages the widget is appended last with the last one's
                // position and timestamp minus 1.
                for(int index = 0; index < messagesArray.length(); index++) {
                    JSONObject object = messagesArray.getJSONObject(index);
                    if(!alreadyAdded){
                        position = object.getInt("position");
                        invite.put("timestamp", object.getLong("timestamp") - 1);
                        invite.put("position", position);
                        if(!object.getString("kind").equalsIgnoreCase("system_message")) {
                            messagesWithInvite.put(invite);
                            alreadyAdded = true;
                        }
                    }
                    messagesWithInvite.put(object);
                }
                if (!alreadyAdded) {
                    // An empty array leaves position at 0, and the widget takes the current time
                    // in seconds as its timestamp.
                    if (messagesArray.length() <= 0) {
                        invite.put("timestamp", System.currentTimeMillis() / 1000);
                        invite.put("position", position);
                    }
                    messagesWithInvite.put(invite);
                }
                messagesArray = messagesWithInvite;
                inviteWidgetAdded = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return messagesArray;
    }

    /**
     * Builds and queues the GET for one page. poll_for_data goes to poll-messages with the latest
     * id, position and read payload. Every other task goes to get-messages with the ref tag and
     * only those anchors that are set. The result arrives through apiResponseListener or
     * errorListener.
     */
    private void fetchMessagesPage(long maxMessageId, long latestMessageId, String scrollDirection, int messageIndex, String inputTaskName, String readMessagesPayload, String reference, boolean isFromChatChange, JSONObject requestPayload) {

        try {

            RequestQueue queue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();
            params.put("suppress_error", true);
            String reqUrl = "api/v1/conversation/" + conversationId + "/get-messages";

            if(inputTaskName.equalsIgnoreCase("poll_for_data")) {
                reqUrl = "api/v1/conversation/" + conversationId + "/poll-messages";
                params.put("polling", "1");
                params.put("message_id", latestMessageId);
                params.put("position", messageIndex);
                params.put("message_read_data", readMessagesPayload);
            } else {
                params.put("ref", reference);
                if (maxMessageId > 0) {
                    params.put("anchoring_message_id", maxMessageId);
                }
                // scrollDirection must not be null here, or the NullPointerException is caught
                // below as a failed send.
                if (!scrollDirection.isEmpty()) {
                    params.put("scroll_direction", scrollDirection);
                }
                if (latestMessageId > 0) {
                    params.put("last_message_id", latestMessageId);
                }
                if (messageIndex > 0) {
                    // The page is ceil(index / pageSize): with a pageSize of 20, index 45 gives
                    // page 3 and index 40 gives page 2, and the float division keeps the remainder
                    // that integer division would drop.
                    params.put("page", (int) Math.ceil((float) messageIndex / AppGlobals.pageSize));
                }
            }

            // Keys of the caller's payload are copied last, so they replace any parameter with the
            // same name.
            processRequestPayload(params, requestPayload);

            ApiJsonRequest apiJsonRequest = ApiJsonRequest.create(com.android.volley.Request.Method.GET, reqUrl, params, null, apiResponseListener(inputTaskName, scrollDirection, latestMessageId, isFromChatChange), errorListener);
            apiJsonRequest.setTag("chat");

            queue.add(apiJsonRequest);

        } catch (Exception e) {

            // No callback will run when building or queuing fails, so the flag is cleared here;
            // otherwise every later fetch would be refused.
            apiRequestInProgress = false;
            e.printStackTrace();

        }

    }

    /**
     * Copies every top-level key of fromObject into toObject, replacing existing values. A null
     * fromObject leaves toObject unchanged, and a failure part-way keeps the keys copied so far.
     */
    private void processRequestPayload(JSONObject toObject, JSONObject fromObject) {
        if (fromObject != null) {
            try {
                Iterator<String> keysIterator = fromObject.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    toObject.put(key, fromObject.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the task name, direction, id and chat-change flag of this request into the listener,
     * so each reply is processed with the arguments it was requested with.
     */
    private Response.Listener<JSONObject> apiResponseListener(final String inputTaskName, final String scrollDirection, final long latestMessageId, final boolean isFromChatChange) {

        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    processMessagesResponse(response, inputTaskName, scrollDirection, latestMessageId, isFromChatChange);

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {
                    // Cleared in finally, so the flag resets even when processing throws.
                    apiRequestInProgress = false;
                }

            }

        };

    }

    /**
     * Clears the in-progress flag first so a later fetch can send again, then passes the Volley
     * error to the listener if it is still alive.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            apiRequestInProgress = false;

            MessageModelInterface listener = getmListener();

            if (null != listener) {

                listener.onError(error);

            }

        }

    };

    /**
     * Returns an object shaped like the server's data, with empty messages, replies, reactions,
     * stats, users and included_entities and total_messages 0.
     */
    private JSONObject fetchCachedMessages(int cachedPageNumber) {
        JSONObject resp = new JSONObject();
        JSONArray arrFinal = new JSONArray();
        JSONObject metaMsgReaction = new JSONObject();
        JSONObject metaMsgStats = new JSONObject();
        JSONObject metaUsers = new JSONObject();
        List<Long> messages = new ArrayList<Long>();
        List<Long> messageIdList = new ArrayList<Long>();
        JSONObject metaReplies= new JSONObject();
        JSONObject includedEntities = new JSONObject();
        try {
            resp.put("messages", arrFinal);
            resp.put("replies",metaReplies);
            resp.put("message_reactions", metaMsgReaction);
            resp.put("message_stats",metaMsgStats);
            resp.put("users", metaUsers);
            resp.put("included_entities", includedEntities);
            resp.put("total_messages",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Reads one stored message by message_id, whatever its status, and returns its data JSON with
     * message_stats and temp_message_params added, each an empty object when the column is null or
     * empty. Returns null when no row matches or when the stored data fails to parse.
     */
    public static JSONObject getMessage(long messageId) {

        JSONObject message = null;

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();

        // messageId is a long, so the concatenated SQL holds only digits.
        String query = "SELECT * FROM messages WHERE message_id = " + messageId;

        Cursor cursor = db.rawQuery(query, null);

        if(cursor != null && cursor.moveToFirst()) {

            String dataPayload = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_DATA));
            String stats = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_STATS));
            String tempParams = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_TEMP_PARAMS));
            try {

                message = new JSONObject(dataPayload);
                if (stats != null && !stats.equalsIgnoreCase(""))
                    message.put("message_stats", new JSONObject(stats));
                else
                    message.put("message_stats", new JSONObject());

                if (tempParams != null && !tempParams.equalsIgnoreCase("")) {
                    message.put("temp_message_params", new JSONObject(tempParams));
                } else {
                    message.put("temp_message_params", new JSONObject());
                }

                if (message.has("user_id")) {
                    int userId = message.getInt("user_id");
                    UserEntityModel.getInstance().selectById(userId);
                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        if(cursor != null) {
            cursor.close();
        }

        return message;

    }

    /**
     * Returns the active stored messages among the given ids as an object keyed by the message_id
     * string, each with message_stats added (an empty object when there are none). Ids that are
     * missing or not active are absent from the result, and a row whose data fails to parse is
     * skipped.
     */
    public static  JSONObject fetchMessages(ArrayList<Long> messageIds) {

        JSONObject messages = new JSONObject();

        SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();

        // The ids are Longs joined with commas, so the IN list holds only numbers.
        String query = "SELECT * FROM messages WHERE message_id IN ( "+ TextUtils.join(",", messageIds)+") AND "+ MessageTable.COLUMN_STATUS + " = 'active'";

        Cursor cursor = db.rawQuery(query, null);

        if(cursor != null && cursor.moveToFirst()){

            do {

                String currentMessageId = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_MESSAGE_ID));
                String dataPayload = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_DATA));
                String stats = cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_STATS));
                try {
                    JSONObject messageItem = new JSONObject(dataPayload);
                    if (stats != null && !stats.equalsIgnoreCase(""))
                        messageItem.put("message_stats", new JSONObject(stats));
                    else
                        messageItem.put("message_stats", new JSONObject());
                    messages.put(currentMessageId, messageItem);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return messages;

    }

    /**
     * Stores the reactions JSON and its uts as the reaction timestamp of the row for messageId.
     * With null reactions, only the timestamp is written, as 0, and the old reactions JSON stays.
     * A reactions object without uts throws before the update, so nothing is written.
     */
    public static void  updateMessageReactions(JSONObject reactionForMessage, long messageId) {
        try {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            double currentUts =0;
            String selection = Message.MessageTable.COLUMN_MESSAGE_ID
                    + " = ?";
            String[] selectionArgs = { String.valueOf(messageId) };
            if (reactionForMessage != null) {
                currentUts = reactionForMessage.getDouble("uts");
                values.put(MessageTable.COLUMN_REACTIONS_DATA, reactionForMessage.toString());
                Log.d("UpdateReactInDBMess:",messageId+"::"+reactionForMessage.toString());
            }
            values.put(MessageTable.COLUMN_REACTION_TIMESTAMP, currentUts);

            db.update(Message.MessageTable.TABLE_NAME, values, selection, selectionArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored stats JSON of the row for messageId; with null stats no column is
     * changed.
     */
    public static void  updateMessageStats(JSONObject messageStats, long messageId) {
        try {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            String selection = Message.MessageTable.COLUMN_MESSAGE_ID
                    + " = ?";
            String[] selectionArgs = { String.valueOf(messageId) };
            if (messageStats != null) {
                values.put(MessageTable.COLUMN_STATS, messageStats.toString());
                Log.d("UpdateReactInDBMess:",messageId+"::"+messageStats.toString());
            }

            db.update(Message.MessageTable.TABLE_NAME, values, selection, selectionArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands data to the listener, then caches its messages in MessageEntityModel. If the
     * conversation's cached last message id appears in this batch, the pending messages stored for
     * the conversation are fetched and sent through appendTemproaryMessages. It is called both
     * from network callbacks and from FetchMessagesAsync, so the listener runs on whichever thread
     * calls it.
     */
    private void sendMessageDataToViewModel(JSONObject data, boolean isFromChatChange, boolean showDeleteMessageDialog) {

        MessageModelInterface listener = getmListener();

        if (listener != null) {

            listener.appendMessagesData(data, isFromChatChange, showDeleteMessageDialog);

        }

        try {
            // A JSON error from here on, such as data without messages, is only printed, because
            // the listener already has the data.
            long lastSeenMessageId = CachedEntityGetter.getInstance().getConversationData(conversationId).getLastMessageId();

            JSONArray messagesArray = data.getJSONArray("messages");
            if(messagesArray != null && messagesArray.length() > 0) {
                MessageEntityModel.getInstance().insertOrUpdateEntitiesArray(messagesArray);
            }
            boolean isTemporaryVisible = false;
            // Stops at the first message whose message_id equals the last message id; an entry
            // without message_id throws and skips the pending step.
            for(int i=0; i<messagesArray.length(); i++){
                if (lastSeenMessageId == messagesArray.getJSONObject(i).getLong("message_id")) {
                    isTemporaryVisible = true;
                    break;
                }
            }
            if (isTemporaryVisible) {
                ArrayList<Long> pendingData = PendingMessageEntityModel.getInstance().fetchChatPendingMessages(conversationId, 0L);
                listener = getmListener();
                if (listener != null) {
                    if(pendingData.size() > 0)
                        listener.appendTemproaryMessages(pendingData);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    /**
     * Stores a reply-shaped object (messages, plus optional message_reactions and message_stats
     * keyed by message id) on the background executor without calling the listener.
     */
    public void insertMessages(JSONObject jsonObject) {
        new InsertMessages(jsonObject).executeOnExecutor(AppGlobals.backgroundExecutor);
    }

    /**
     * Callbacks from the model to its owner. Cached delivery and noDataInDb come from the
     * background executor thread inside FetchMessagesAsync, so implementations should not assume
     * the main thread.
     */
    public interface MessageModelInterface {

        public void appendMessagesData(JSONObject data, boolean isFromChatChange, boolean showDeleteMessageDialog);

        public void appendTemproaryMessages(ArrayList pendingMessages);

        /**
         * Called when a cached page is not delivered for a task other than initial_data or
         * get_data_before_posting_temp, and whenever no network request is sent.
         */
        public void noDataInDb();

        public void showSecretChatNoAccess(JSONObject errorObject);

        public void showChatDeleteDialog(String errorMessage);

        public void onError(VolleyError error);

    }

    /**
     * Decides on the background executor how to load the next page. It derives an anchor id, the
     * message index and the page number, may deliver a cached page, then sends one network request
     * or reports noDataInDb. reference starts as ch.<conversationId> and gets .up or .down added
     * for the scroll direction.
     */
    private class FetchMessagesAsync extends AsyncTask<String, Void, Void> {

        long maxMessageId;
        long latestMessageId;
        String scrollDirection;
        String inputTaskName;
        int messageIndex;
        String readMessagesPayload;
        /**
         * Built when the task is created, from the outer instance's conversationId.
         */
        String reference = String.format(Locale.US, "ch.%d", conversationId);
        boolean isFromChatChange;
        JSONObject requestPayload;

        FetchMessagesAsync(long maxMessageId, long latestMessageId, String scrollDirection, String inputTaskName, int messageIndex, String readMessagesPayload, boolean isFromChatChange, JSONObject requestPayload) {

            this.maxMessageId = maxMessageId;
            this.latestMessageId = latestMessageId;
            this.scrollDirection = scrollDirection;
            this.inputTaskName = inputTaskName;
            this.messageIndex = messageIndex;
            this.readMessagesPayload = readMessagesPayload;
            this.isFromChatChange = isFromChatChange;
            this.requestPayload = requestPayload;

        }

        @Override
        protected Void doInBackground(String... params) {

            boolean needToFetchFromAPI = false;
            boolean needToFetchCachedData;
            int pageNumber = 1;
            long maxId = 0L;
            int messageIndex = this.messageIndex;

            // Anchor order: maxMessageId first, else latestMessageId, else 0, in which case
            // fetchMessageIndex returns 0.
            if (maxId == 0L && maxMessageId > 0) {
                maxId = maxMessageId;
            }

            if (maxId == 0L && latestMessageId > 0) {
                maxId = latestMessageId;
            }

            // A non-positive index from the caller is replaced by the stored index of the anchor
            // message, and the field is updated too.
            if(this.messageIndex <= 0) {
                this.messageIndex = fetchMessageIndex(maxId);
                messageIndex = this.messageIndex;
            }

            // The local index moves one step past the anchor in the scroll direction while the
            // field keeps the stored index. Example: a stored index of 41 while scrolling up gives
            // 40; with a pageSize of 20 that is page 2, where 41 would have given page 3.
            if(this.messageIndex > 0 && BaseChatFragment.isScrollingUp(scrollDirection)) {
                messageIndex--;
                reference = reference + ".up";
            } else if (this.messageIndex > 0 && BaseChatFragment.isScrollingDown(scrollDirection)) {
                messageIndex++;
                reference = reference + ".down";
            }

            if (this.messageIndex > 0 && inputTaskName != "poll_for_data")
                pageNumber = (int) Math.ceil((float) messageIndex / AppGlobals.pageSize);

            // Scrolling up from index 1 gives index 0 and page 0, which blocks the request unless
            // the task is initial_data or get_data_before_posting_temp.
            needToFetchFromAPI = pageNumber > 0;

            if(pageNumber > 0 && fetchFromDb) {
                JSONObject fetchCachedMessages = fetchCachedMessages(pageNumber);

                if (fetchCachedMessages != null) {

                    try {

                        int totalMessages = fetchCachedMessages.optInt("total_messages", 0);
                        // initial_data and get_data_before_posting_temp always deliver the cached
                        // page. Other tasks deliver it only when total_messages equals pageSize,
                        // and otherwise report noDataInDb.
                        needToFetchCachedData = !inputTaskName.equalsIgnoreCase("initial_data") && !inputTaskName.equalsIgnoreCase("get_data_before_posting_temp") ? false : true;

                        if (inputTaskName.equalsIgnoreCase("initial_data") || inputTaskName.equalsIgnoreCase("get_data_before_posting_temp")) {
                            needToFetchCachedData = true;
                        } else {
                            Log.d(getClass().getName(), "FetchingMessageFromDB:: page::" + pageNumber + "::TotalMessages::" + totalMessages);
                            if (totalMessages != AppGlobals.pageSize) {
                                MessageModelInterface listener = getmListener();
                                if (null != listener) {
                                    listener.noDataInDb();
                                }
                            } else {
                                needToFetchCachedData = true;
                            }
                        }

                        if (needToFetchCachedData) {
                            // Marks the cached page with the same request fields the server path
                            // adds, with is_cached_data set to true.
                            fetchCachedMessages.put("input_task_name", inputTaskName);
                            fetchCachedMessages.put("scroll_direction", scrollDirection);
                            fetchCachedMessages.put("is_cached_data", true);

                            JSONArray messagesArray = fetchCachedMessages.optJSONArray("messages");

                            if ((messagesArray != null ? messagesArray.length() : 0) > 0) {
                                // Only page 1 of a task other than initial_data gets the widget
                                // here, and only for a known conversation whose kind is not
                                // secret_messaging.
                                if (pageNumber == 1 && !inputTaskName.equalsIgnoreCase("initial_data")) {
                                    ConversationData model = CachedEntityGetter.getInstance().getConversationData(conversationId);
                                    if(model != null) {
                                        if(!model.getKind().equalsIgnoreCase("secret_messaging")) {
                                            // insert invite widget for non-secret conversations
                                            if(pageNumber == 1) {
                                                fetchCachedMessages.put("messages", appendInviteWidget(messagesArray));
                                            }
                                        }
                                    }
                                }
                            }

                            sendMessageDataToViewModel(fetchCachedMessages, isFromChatChange, showDeleteMessageDialog);
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }
            } else {
                needToFetchFromAPI = pageNumber > 0;
            }

            // These two tasks always ask the network, even when the page is 0.
            if(!TextUtils.isEmpty(inputTaskName) && (inputTaskName.equalsIgnoreCase("initial_data") || inputTaskName.equalsIgnoreCase("get_data_before_posting_temp"))) {
                needToFetchFromAPI = true;
            }

            // A request goes out only when it is allowed, no request of this instance is pending,
            // and a payload was supplied. In any other case noDataInDb is reported, and this can
            // follow a cached delivery in the same run.
            if (needToFetchFromAPI && !apiRequestInProgress && requestPayload != null) {
                // Set on this thread before the call; the response callbacks or the send failure
                // clear it.
                apiRequestInProgress = true;
                fetchMessagesPage(maxMessageId, latestMessageId, scrollDirection, messageIndex, inputTaskName, readMessagesPayload, reference, isFromChatChange, requestPayload);
            } else {
                MessageModelInterface listener = getmListener();
                if (null != listener) {
                    listener.noDataInDb();
                }
            }

            return null;
        }
    }

    /**
     * Writes each message of a reply-shaped object through addUpdateMessage with isUpdate true, so
     * existing rows are refreshed and new ones inserted. Invite widget entries are skipped,
     * reactions and stats are looked up by the message_id string, and conversation_id comes from
     * each message, 0 when missing. An error on one message stops the ones after it.
     */
    private class InsertMessages extends AsyncTask<String, Void, String> {

        JSONObject messagesData;

        InsertMessages(JSONObject data) {

            messagesData = data;

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                JSONArray messagesArray = messagesData.getJSONArray("messages");
                JSONObject metaMsgReplies = messagesData.optJSONObject("replies");
                JSONObject metaMsgReaction = messagesData.optJSONObject("message_reactions");
                JSONObject metaMessageStats = messagesData.optJSONObject("message_stats");
                for (int i = 0; i < messagesArray.length(); i++) {

                    JSONObject message = messagesArray.getJSONObject(i);

                    if(!message.optBoolean("invite_widget")) {
                        String messageId = message.getString("message_id");
                        JSONObject messageReaction = null;
                        if (metaMsgReaction != null) {
                            messageReaction = metaMsgReaction.optJSONObject(messageId);
                        }
                        JSONObject messageStats = null;
                        if (metaMessageStats != null) {
                            messageStats = metaMessageStats.optJSONObject(messageId);
                        }
                        addUpdateMessage(message, message.optLong("conversation_id"), true, messageReaction, messageStats);
                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

            return "Messages Inserted";
        }

    }

    /**
     * Schema constants for the messages table. _ID comes from BaseColumns and is the row id that
     * addUpdateMessage updates by. Stats are kept in the all_counts column and temporary message
     * parameters in message_params.
     */
    public static abstract class MessageTable implements BaseColumns {

        public static final String TABLE_NAME = "messages";

        public static final String COLUMN_MESSAGE_ID = "message_id";

        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_REPLIES_DATA = "replies";
        public static final String COLUMN_REACTIONS_DATA = "reactions";
        public static final String COLUMN_STATS = "all_counts";

        public static final String COLUMN_LAST_UPDATED_TIMESTAMP = "last_updated_timestamp";
        public static final String COLUMN_REACTION_TIMESTAMP = "reactions_updated_timestamp";

        public static final String COLUMN_CONVERSATION_ID = "conversation_id";
        public static final String COLUMN_TEMP_PARAMS = "message_params";
        public static final String COLUMN_MESSAGE_INDEX = "message_index";
        public static final String COLUMN_STATUS = "status";

    }

}
