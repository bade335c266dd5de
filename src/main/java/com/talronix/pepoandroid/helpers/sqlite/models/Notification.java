/*
 * Fetches the notification feed from the server page by page, turns each entry into a
 * Notification2 and passes the list to a NotificationModelInterface listener, while also keeping a
 * local SQLite table of notifications. getNotifications runs FetchNotifications on
 * AppGlobals.taskExecutor. That task records the filter, page timestamp and clear flag in fields
 * and enqueues a GET request. responseListener snapshots those fields, so processResponse and
 * processNotifications see the values of the request that produced the response. A first page with
 * no filter, or the filter "all", empties the table, and a short first page triggers one follow-up
 * request; addUpdateNotificationToCache and markNotificationRead write single rows keyed by
 * notification_id.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.pojos.notifications.ConversationUpdate;
import com.talronix.pepoandroid.pojos.notifications.Notification2;
import com.talronix.pepoandroid.pojos.notifications.ReactionNotification;
import com.talronix.pepoandroid.pojos.notifications.ReplyNotification;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the notification feed from the server, parses each entry into a Notification2 and hands
 * the list to the listener. It also keeps the local "notifications" table, which holds one row per
 * notification_id.
 */
public class Notification {

    /**
     * Results of the current fetch. The list is cleared at the start of each FetchNotifications
     * run and appended to by processNotifications, including by the follow-up page request.
     */
    private ArrayList<Notification2> mNotificationsArray = new ArrayList<>();
    private HashMap<Long, Object> jsonConversationDatas = new HashMap<>();
    private String mError;
    /**
     * Network failures are forwarded to the listener's onError; with no listener set they are
     * dropped.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }
    };
    private HashMap<Long, MessageItem> jsonMessagesDatas = new HashMap<>();
    private Activity mActivity;
    private NotificationModelInterface mListener;
    private String mFilter;
    /**
     * True when the current fetch is the first page (pagination timestamp 0). It tells the adapter
     * to replace rather than append, and it allows the table wipe in processNotifications.
     */
    private boolean bClearAdapter = false;
    /**
     * Opened when the object is built, so AppGlobals.databaseHelper must already be initialised
     * before either constructor runs.
     */
    SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
    private int mPageSize = 50;
    /**
     * These hold parts of the last parsed response and are overwritten by each
     * processNotifications call.
     */
    JSONArray results;
    JSONObject messages;
    JSONObject replies;
    JSONObject users;
    JSONObject userProfiles;
    /**
     * 0 means the first page. processNotifications replaces it with the last item's timestamp when
     * it requests a follow-up page.
     */
    private double mPaginationTimestamp;
    private Resources mResources;

    /**
     * Leaves activity, resources and listener null. Every listener call is guarded by a null
     * check, and setmListener can attach one later.
     */
    public Notification(){

    }

    /**
     * activity must not be null, since its resources are read here.
     */
    public Notification(Activity activity, NotificationModelInterface listener) {
        mActivity = activity;
        mResources = mActivity.getResources();
        this.mListener = listener;
    }

    /**
     * Both map getters return the maps held by this object, not copies.
     */
    public HashMap<Long, Object> getConversationsMap() {
        return this.jsonConversationDatas;
    }

    public HashMap<Long, MessageItem> getMessagesMap() {
        return this.jsonMessagesDatas;
    }

    /**
     * Returns at once; the request is enqueued from a background task and results reach the
     * listener asynchronously. A pagination_timestamp of 0 asks for the first page.
     */
    public void getNotifications(String filter, double pagination_timestamp, boolean getCachedData) {
        new FetchNotifications(filter, pagination_timestamp, getCachedData).executeOnExecutor(AppGlobals.taskExecutor);

    }

    /**
     * The background work only resets the result list, copies the arguments into the shared fields
     * and enqueues the network request; parsing happens later in the response listener.
     */
    private class FetchNotifications extends AsyncTask<String, Void, String> {

        private String filter;
        private double paginationTimestamp;
        private boolean getCachedData;

        FetchNotifications(String filter, double paginationTimestamp, boolean getCachedData) {
            this.filter = filter;
            this.paginationTimestamp = paginationTimestamp;
            this.getCachedData = getCachedData;
        }

        @Override
        protected String doInBackground(String... params) {
            loadNotifications();
            return "Fetching Notifications";
        }

        private void loadNotifications() {
            mNotificationsArray.clear();
            // Example: a call with timestamp 0 sets bClearAdapter true, so the adapter is told to
            // clear; a later page such as 1700.5 appends instead.
            bClearAdapter = paginationTimestamp == 0;
            mPaginationTimestamp = paginationTimestamp;
            mFilter = filter;
            getNotificationsFromServer(paginationTimestamp);
        }
    }

    /**
     * Captures the clear flag, filter and pagination timestamp when the request is built and
     * writes them back before parsing. The shared fields may have been changed by another fetch
     * started while this request was in flight.
     */
    private Response.Listener<JSONObject> responseListener() {
        final boolean clearAdapter = bClearAdapter;
        final String filter = mFilter;
        final double paginationTimestamp = mPaginationTimestamp;
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    bClearAdapter = clearAdapter;
                    mFilter = filter;
                    mPaginationTimestamp = paginationTimestamp;
                    processResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * When "success" is false, the listener gets onError with the "err" object. A missing "success" or "data" key
     * throws a JSONException, which is caught and only printed.
     */
    private void processResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if(!success){
                JSONObject error = response.getJSONObject("err");
                if (mListener != null) {
                    mListener.onError(new VolleyError(error.toString()));
                }
            }else{
                processNotifications(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The filter is sent under the key "filters[]". The timestamp is sent only when it is
     * positive, as the text form of the double, so a first-page request carries no timestamp.
     */
    private void getNotificationsFromServer(double pagination_timestamp) {
        try {
            RequestQueue request = VolleyManager.getRequestQueue();
            JSONObject jsonBody = new JSONObject();
            if(mFilter != null) {
                jsonBody.put("filters[]", mFilter);
            }
            if(pagination_timestamp > 0){
                jsonBody.put("pagination_timestamp", String.valueOf(pagination_timestamp));
            }
            ApiJsonRequest executeRequest = ApiJsonRequest.create(com.android.volley.Request.Method.GET, "api/v1/notification/feed",
                    jsonBody, null, responseListener(), errorListener);
            executeRequest.setTag("NC");
            request.add(executeRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processNotifications(JSONObject response) throws JSONException {
        Log.d(this.getClass().getName(), "Notifications Response: "+response.toString());
        JSONObject dataJson = response.getJSONObject("data");
        // result_type names the key that holds the results array: if it is "x", the entries are
        // read from data["x"].
        results = dataJson.getJSONArray(dataJson.getString("result_type"));
        users = new JSONObject();
        messages = new JSONObject();
        replies = new JSONObject();

        // Missing users, messages or replies sections stay as the empty objects made above, so the
        // parsers get an empty object for them.
        if(dataJson.has("users")){
            users = dataJson.getJSONObject("users");
        }if(dataJson.has("messages")){
            messages = dataJson.getJSONObject("messages");
        }if(dataJson.has("replies")){
            replies = dataJson.getJSONObject("replies");
        }if(dataJson.has("user_profiles")){
            userProfiles = dataJson.getJSONObject("user_profiles");
        }
        try{
            // The table is emptied only for a first page with no filter, or for the filter "all"
            // on any page. No rows are written back here; that is done through
            // addUpdateNotificationToCache. A failed delete is printed and parsing continues.
            if((bClearAdapter && (mFilter == null || TextUtils.isEmpty(mFilter))) || "all".equalsIgnoreCase(mFilter)){
                db.delete(NotificationTable.TABLE_NAME, null, null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        for(int i = 0;i<results.length();i++){
            Notification2 notification = Notification2.parse(results.getJSONObject(i), messages, replies, userProfiles);
            // Entries that fail to parse (null) or are flagged deleted are left out of the list.
            if(notification != null && !notification.isDeleted()) {
                mNotificationsArray.add(notification);
            }
        }

        if (mListener != null) {
            // A true bClearAdapter tells the listener to replace its contents with this list.
            mListener.addNotificationsToAdapter(mNotificationsArray,bClearAdapter);
        }

        // A first page holding 1 to 14 items triggers one more request starting at the last item's
        // timestamp. Example: 10 items on page 0 set mPaginationTimestamp to item 9's timestamp.
        // The list is not cleared, so the follow-up response appends to those 10. Since
        // bClearAdapter is still true when its listener is built, the listener receives the
        // combined list with clear set. The timestamp is then non-zero, so no third request
        // follows.
        if (mNotificationsArray.size() > 0 && mNotificationsArray.size() < 15 && mPaginationTimestamp ==0){
            mPaginationTimestamp =mNotificationsArray.get(mNotificationsArray.size() - 1).getPaginationTimestamp();
            getNotificationsFromServer(mPaginationTimestamp);
        }
    }

    /**
     * Returns true for any non-null notification with a non-empty id, whatever the database
     * outcome. An existing row is deleted when the notification is flagged deleted and is
     * otherwise left unchanged. When no row exists, one is inserted with kind, read state,
     * pagination timestamp and the full JSON as text.
     */
    public boolean addUpdateNotificationToCache(Notification2 notification) {

        boolean result = false;
        if(notification != null && !TextUtils.isEmpty(notification.getId())){
            result = true;
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
            String[] projection = {
                    BaseColumns._ID,
                    NotificationTable.COLUMN_NOTIFICATION_ID
            };
            String where = NotificationTable.COLUMN_NOTIFICATION_ID + " = ?";
            String[] args = { String.valueOf(notification.getId()) };
            Cursor cursor = db.query(
                    NotificationTable.TABLE_NAME,
                    projection,
                    where,
                    args,
                    null,
                    null,
                    null
            );

            if(cursor != null && cursor.moveToFirst()){
                cursor.close();
                if(notification.isDeleted()){
                    db.delete(NotificationTable.TABLE_NAME,
                            where,
                            args);
                }
            }else {
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put(NotificationTable.COLUMN_NOTIFICATION_ID, notification.getId());
                values.put(NotificationTable.COLUMN_KIND, notification.getKind());
                values.put(NotificationTable.COLUMN_READ, notification.getReadState());
                values.put(NotificationTable.COLUMN_PAGINATION_TIMESTAMP, notification.getPaginationTimestamp());
                values.put(NotificationTable.COLUMN_DATA, notification.getJson().toString());
                db.insert(NotificationTable.TABLE_NAME, null, values);
            }
        }

        return result;
    }

    /**
     * Sets read to 1 on the row with this notification_id. Returns true only when exactly one row
     * was updated; an empty or null id, an absent row, or two rows sharing the id all give false.
     */
    public static boolean markNotificationRead(String id) {
        boolean result = false;
        if(TextUtils.isEmpty(id)){
            result = false;
        }else {
            SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
            String[] projection = {
                    BaseColumns._ID,
                    NotificationTable.COLUMN_NOTIFICATION_ID
            };
            String where = NotificationTable.COLUMN_NOTIFICATION_ID + " = ?";
            String[] args = {String.valueOf(id)};
            Cursor cursor = db.query(
                    NotificationTable.TABLE_NAME,
                    projection,
                    where,
                    args,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                ContentValues values = new ContentValues();
                values.put(NotificationTable.COLUMN_READ, 1);
                int rows = db.update(NotificationTable.TABLE_NAME,
                        values, where, args);
                if (rows == 1)
                    result = true;
            } else if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Maps "kind" to a Notification2 subtype. Conversation updates get a fixed title key. An
     * unknown kind or any parse exception yields null.
     */
    private Notification2 parseNotification(JSONObject notification){
        Notification2 notif = null;
        try {
            String kind = notification.getString("kind");
            switch (kind) {
                case "reactions":
                case "at_mention":
                    notif = ReactionNotification.parseReaction(notification);
                    break;
                case "replies":
                    notif = ReplyNotification.parseReply(notification);
                    break;
                case "messages":
                    // optLong gives 0 when message_id is missing or not numeric, so only a real
                    // message id routes to the reaction parser; otherwise the entry becomes a
                    // conversation update titled "messages_added".
                    long messageId = notification.optLong("message_id");
                    if(messageId != 0){
                        notif = ReactionNotification.parseReaction(notification);
                    }else{
                        notif = ConversationUpdate.parseConversationUpdate(notification);
                        ((ConversationUpdate)notif).setTitle("messages_added");
                    }
                    break;
                case "invites":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("invited");
                    break;
                case "conversation_create":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("created");
                    break;
                case "conversation_title_update":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("title_updated");
                    break;
                case "conversation_bg_update":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("bg_updated");
                    break;
                case "conversation_archived":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("archived");
                    break;
                case "conversation_deleted":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("deleted");
                    break;
                case "conversation_reopened":
                    notif = ConversationUpdate.parseConversationUpdate(notification);
                    ((ConversationUpdate)notif).setTitle("reopened");
                    break;
                default:
                    notif = null;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  notif;
    }

    /**
     * The new listener is used by every later response, including responses to requests already in
     * flight.
     */
    public void setmListener(NotificationModelInterface mListener) {
        this.mListener = mListener;
    }

    /**
     * addNotificationsToAdapter receives the clear flag taken from bClearAdapter. onError receives
     * either the network error or a VolleyError wrapping the text of the server's "err" object.
     */
    public interface NotificationModelInterface {
        void addNotificationsToAdapter(ArrayList<Notification2> notifications, boolean clear);

        void onError(VolleyError error);
    }

    /**
     * Column names used by the insert, update and delete calls above; data stores the text of
     * notification.getJson().
     */
    public abstract static class NotificationTable implements BaseColumns {
        public static final String TABLE_NAME = "notifications";
        public static final String COLUMN_NOTIFICATION_ID = "notification_id";
        public static final String COLUMN_KIND = "kind";
        public static final String COLUMN_READ = "read";
        public static final String COLUMN_PAGINATION_TIMESTAMP = "pagination_timestamp";
        public static final String COLUMN_DATA = "data";
    }
}
