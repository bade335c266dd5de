/*
 * Keeps one socket.io connection to a server whose address and query come from an HTTP call, and
 * turns messages from that socket into local broadcast intents. connect() starts a background loop
 * that, while no socket is connected and no attempt is in flight, sends a ConnectionParamsTask and
 * then sleeps, doubling the delay up to 16 seconds. The task's Volley response gives the host,
 * port, protocol and a payload: storeEndPoint stores them and builds the query, openSocket creates
 * the socket, and connectNode adds listeners and connects. The reconnecting flag is shared by the
 * loop, the task and the socket listeners: it is set before each attempt and cleared when that
 * attempt succeeds or fails, so the loop can try again. Messages on userQueue and chatQueue go to
 * DataProcessor, then dispatchResult routes them by result_type into intent-name/data pairs for
 * CommonUtils.broadcastIntents.
 */
package com.talronix.pepoandroid.helpers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.talronix.pepoandroid.helpers.sqlite.models.AlertsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.HostInboxStatsEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketHelper {

    /**
     * Gates verbose logging only; some Log calls below run whatever its value.
     */
    private static boolean DEBUG = false;

    private static String TAG = "SocketHelper";
    private Socket socket;
    private static SocketHelper instance;


    /**
     * Read from AppGlobals once, when the singleton is built, so these hold whatever AppGlobals
     * had at that moment.
     */
    private SharedPreferences.Editor prefsEditor = AppGlobals.preferencesEditor;
    private SharedPreferences prefs = AppGlobals.preferences;
    /**
     * True while a params request or socket attempt is in flight; the connect loop starts a new
     * task only while this is false, so at most one attempt runs at a time from the loop.
     */
    public boolean reconnecting = false;

    private static int MAX_RETRY_COUNT = 10;
    private int attemptCount = 0;

    /**
     * Delay in ms between passes of the connect loop; reset to 1000 by each connect() that starts
     * a loop and grown by increaseSleepTime after every pass.
     */
    private long sleepTime = 1000;

    /**
     * True from the start of a connect loop until that loop sees a live socket; it keeps connect()
     * from starting a second loop.
     */
    private volatile boolean fetchingParams = false;

    Thread reconnectThread = null;

    /**
     * False whenever no socket object exists, which is the case before the first connect, after
     * disconnect() and after an error or disconnect listener has torn the socket down.
     */
    public boolean isConnected() {
        if (null == socket) {
            return false;

        }
        return socket.connected();
    }


    /**
     * Creates the shared instance on first call; every caller then works on the same socket and
     * flags.
     */
    public static SocketHelper getInstance() {
        if (null == instance) {
            instance = new SocketHelper();
            if (DEBUG) {
                Log.d(TAG, "creating new SocketHelper");
            }
        }
        return instance;
    }

    /**
     * Returns at once if the socket is live; otherwise starts the retry loop unless one is already
     * running.
     */
    public void connect() {
        if (null != socket && socket.connected()) {
            if (DEBUG) {
                Log.d(TAG, "getSocketConfigurationAndConnect :: scoket already connected");
            }
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "getSocketConfigurationAndConnect :: thread:" + Thread.currentThread().getId());
        }
        if (!fetchingParams) {
            if (DEBUG) {
                Log.d(TAG, "getSocketConfigurationAndConnect :: Trying to get connection Params");
            }
            sleepTime = 1000;
            fetchingParams = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Each pass starts a new attempt only if none is in flight, waits if one is,
                    // and exits once connected. Sleeps go 1 s, 2 s, 4 s, 8 s, 16 s, then stay at
                    // 16 s.
                    while (true) {
                        boolean connected = isConnected();
                        if (!connected && !reconnecting) {
                            Log.d("Trying to Reconnect", "In while");
                            reconnecting = true;
                            // runTask only queues the Volley request and returns, so reconnecting
                            // stays true until the response, the error listener or a socket
                            // listener clears it.
                            new ConnectionParamsTask(ConnectionParamsTask.GET_CONNECTION_PARAM).runTask();
                        } else if (connected) {
                            Log.d("Exiting while", "Socket Connected");
                            fetchingParams = false;
                            return;
                        }
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            increaseSleepTime();
                        }
                    }
                }
            };
            // The thread object is not kept; the loop ends on its own once a socket connects.
            new Thread(r).start();
        } else {
            if (DEBUG) {
                Log.d(TAG, "getSocketConfigurationAndConnect :: Already fetching connection Params.");
            }
        }
    }

    /**
     * Clears the field and removes all listeners before disconnecting. Because off() runs first,
     * the disconnect listener in connectNode does not fire here, so this does not publish a state
     * or start a reconnect.
     */
    public void disconnect() {
        if (DEBUG) {
            Log.d(TAG, "Disconnecting Node...");
        }
        if (null != socket) {
            Socket tempSocket = socket;
            socket = null;
            tempSocket.off();
            if (tempSocket.connected()) {
                tempSocket.disconnect();
            }
        }

    }

    /**
     * Doubles below the cap and pins at the cap: 8000 becomes 16000, and 16000 stays 16000.
     */
    private void increaseSleepTime() {
        if (sleepTime < 16000) {
            sleepTime = sleepTime * 2;
        } else {
            sleepTime = 16000;
        }
        if (DEBUG) {
            Log.d(TAG, "changeSleepTime :: Sleeping for::" + sleepTime);
        }
    }


    /**
     * Inner (non-static) class, so it reads and writes the outer socket, endpoint fields and
     * reconnecting flag.
     */
    public class ConnectionParamsTask {

        private int mode;

        public ConnectionParamsTask(int _mode) {
            mode = _mode;
        }

        /**
         * Only GET_CONNECTION_PARAM does any work; other modes and any exception just return null.
         */
        protected Void runTask() {
            try {
                switch (mode) {
                    case ConnectionParamsTask.GET_CONNECTION_PARAM:
                        return fetchConnectionParams();
                    default:
                        return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public final static int GET_CONNECTION_PARAM = 0;

        /**
         * Any exception while parsing the response or opening the socket lands here and clears
         * reconnecting, so the loop can start a new attempt.
         */
        private Response.Listener<JSONObject> createResponseListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        processResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reconnecting = false;
                    }
                }
            };
        }


        /**
         * Error listener for the connection param request
         */
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "defaultErrorListener :: FAILED to get connection params");
                // Only a 401 wrapped in a ClientError cause logs the user out, and only if one is
                // logged in; every other failure just clears reconnecting so the loop retries.
                if (null != error && error.getCause() != null && error.getCause() instanceof ClientError &&
                        ((ClientError) error.getCause()).networkResponse != null &&
                        ((ClientError) error.getCause()).networkResponse.statusCode == 401) {
                    if (CommonUtils.isUserLoggedIn()) {
                        CommonUtils.clearLocalDatabase();
                        ProfileEditor profileEditor = new ProfileEditor();
                        profileEditor.logout();
                    }
                }
                reconnecting = false;
            }
        };

        /**
         * Sends a GET with a suppress_error body and returns before the reply; the result is
         * handled by createResponseListener or errorListener on Volley's callback.
         */
        private Void fetchConnectionParams() {
            if (DEBUG) {
                Log.d(TAG, "getConnectionParams called!");
            }
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject postData = new JSONObject();
                postData.put("suppress_error", true);
                ApiJsonRequest socketConfigurationRequest = ApiJsonRequest.create(Request.Method.GET,
                        "api/v1/user/get-socket-connection-params",
                        postData,
                        null,
                        createResponseListener(),
                        errorListener);
                queue.add(socketConfigurationRequest);
            } catch (Exception ex) {
                Log.e(TAG, "getConnectionParams threw an exception");
                ex.printStackTrace();
                reconnecting = false;
            }
            return null;
        }

        /**
         * A missing "success" key throws out to the response listener, which clears reconnecting.
         * When success is false and there is no "err" object, getJSONObject throws before this
         * line's own clear, and the listener's catch clears the flag instead.
         */
        private void processResponse(JSONObject response) throws JSONException {
            if (DEBUG) {
                Log.d(TAG, "processSocketConnectionResponse ::response" + response.toString());
            }
            boolean success = response.getBoolean("success");
            if (!success) {
                response.getJSONObject("err");
                reconnecting = false;
            } else {
                storeEndPoint(response);
            }
        }

        /**
         * Needs data.socket_end_point with host, port and protocol, and data.connection_payload;
         * any missing key throws JSONException back to the response listener. The endpoint fields
         * are overwritten on each successful fetch.
         */
        private void storeEndPoint(JSONObject response) throws JSONException {
            JSONObject dataJson = response.getJSONObject("data");
            JSONObject socketEndPoint = dataJson.getJSONObject("socket_end_point");
            host = socketEndPoint.getString("host");
            port = socketEndPoint.getString("port");
            protocol = socketEndPoint.getString("protocol");
            connectionPayload = dataJson.getJSONObject("connection_payload");
            buildQueryString();
            if (DEBUG) {
                Log.d(TAG, "processResponse :: Socket End Point: " + getUrl());
            }

            // Listeners are added only to a socket that was created; otherwise the attempt ends
            // here.
            if (openSocket()) {
                connectNode();
            } else {
                reconnecting = false;
            }
        }

        /**
         * Only URISyntaxException from IO.socket is handled here; other exceptions go up to the
         * response listener.
         */
        private boolean openSocket() {
            boolean socketCreated = false;
            try {
                String url = getUrl();
                // storeEndPoint has already built the query, so this only matters if the method is
                // reached another way.
                if (queryString == null) {
                    buildQueryString();
                }

                IO.Options options = new IO.Options();
                options.query = queryString;
                // The library's own reconnection is off; retries come from this class, through
                // publishConnectionState calling connect().
                options.reconnection = false;
                if (DEBUG) Log.d(TAG, "creating new socket...");
                socket = IO.socket(url, options);
                socketCreated = true;
            } catch (URISyntaxException e) {
                socketCreated = false;
                Log.e(TAG, "openSocketConnection failed with exception.");
                e.printStackTrace();
                reconnecting = false;
            }
            return socketCreated;
        }

    }

    private String host;

    private String port;

    private String protocol;

    private JSONObject connectionPayload;

    public String getUrl(){
        return this.protocol + "://" + this.host +":"+this.port;
    }

    private String queryString;

    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Needs connectionPayload set first, as storeEndPoint does. Pairs are joined as key=value with
     * '&' and no encoding, in keys() order: {"a":"1","b":"2"} gives "a=1&b=2". If getString
     * throws, the pairs built so far are kept.
     */
    public void buildQueryString(){
        StringBuilder queryString = new StringBuilder();
        Iterator<String> jsonIterator = connectionPayload.keys();
        int index = 0 ;
        try {
            while (jsonIterator.hasNext()){
                String key = jsonIterator.next();
                String value = connectionPayload.getString(key);
                // index only decides whether a leading '&' is needed.
                if (index == 0){
                    queryString.append( key+"="+value);
                }else{
                    queryString.append( "&"+key+"="+value);
                }
                ++index;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.queryString = queryString.toString();
    }

    /**
     * Needs a socket from openSocket. It adds listeners, then connects; connect clears
     * reconnecting, and disconnect, error and timeout tear the socket down, publish the state and
     * may call connect() again.
     */
    public void connectNode() {
        if (DEBUG) {
            Log.d(TAG, "connectNode called!");
        }
        Emitter.Listener eventConnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (DEBUG) {
                    Log.d(TAG, "EVENT_CONNECT received");
                }

                publishConnectionState("socket_connected", false);
                reconnecting = false;
                AppGlobals.isSocketConnected = true;
            }
        };
        Emitter.Listener eventDisconnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (DEBUG) {
                    Log.d(TAG, "EVENT_DISCONNECT received. Socket disconnect.");
                }
                if (null != socket) {
                    socket.off();
                    socket.close();
                    socket = null;
                }
                AppGlobals.isSocketConnected = false;
                // After a disconnect a reconnect starts only while a user is logged in; error and
                // timeout always request one.
                publishConnectionState("socket_disconnected", ( AppGlobals.currentUser != null ));
                reconnecting = false;
            }
        };
        Emitter.Listener eventConnectError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (DEBUG) {
                    Log.d(TAG, "EVENT_CONNECT_ERROR received. Socket error");
                }
                if (null != socket) {
                    socket.off();
                    socket.close();
                    socket = null;
                }
                AppGlobals.isSocketConnected = false;
                publishConnectionState("socket_error_connected", true);
                reconnecting = false;
            }
        };
        Emitter.Listener eventConnectTimeout = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (DEBUG) {
                    Log.d(TAG, "EVENT_CONNECT_TIMEOUT received. Socket timeout");
                }
                if (null != socket) {
                    socket.off();
                    socket.close();
                    socket = null;
                }
                AppGlobals.isSocketConnected = false;
                publishConnectionState("socket_error_timeout", true);
                reconnecting = false;
            }
        };

        // Both queue events share dispatch; the four lifecycle listeners are made fresh on each
        // call, while the two queue listeners are fields.
        socket.on("connect", eventConnect)
                .on("disconnect", eventDisconnect)
                .on("connect_error", eventConnectError)
                .on("connect_timeout", eventConnectTimeout)
                .on("userQueue", userQueueListener)
                .on("chatQueue", chatQueueListener);

        // Connecting is asynchronous; the outcome arrives only through the listeners above.
        socket.connect();


    } //connectNode ENDS


    /**
     * super.call first hands the payload to DataProcessor and adds data_source_node to that same
     * object, so dispatchResult below sees that key too. args[0] is cast to JSONObject without a
     * check.
     */
    private Emitter.Listener userQueueListener = new NodeDataListener() {
        @Override
        public void call(Object... args) {
            if (DEBUG) {
                Log.d(TAG, "messageOnUserQueue triggered");
            }

            super.call(args);
            JSONObject jsonObject = (JSONObject) args[0];
            if (DEBUG) {
                Log.d(TAG, "messageOnUserQueue :: jsonObject = " + jsonObject.toString());
            }
            dispatchResult(jsonObject);
            Log.d("messageOnUserQueue", "call: ENDS");
        }
    };

    private Emitter.Listener chatQueueListener = new NodeDataListener() {
        @Override
        public void call(Object... args) {
            if (DEBUG) {
                Log.d(TAG, "messageOnChatQueue triggered. Received message from Node");
            }

            super.call(args);
            JSONObject jsonObject = (JSONObject) args[0];
            if (DEBUG) {
                Log.d(TAG, "messageOnChatQueue :: jsonObject = " + jsonObject.toString());
            }
            dispatchResult(jsonObject);
            if (DEBUG) {
                Log.d(TAG, "messageOnChatQueue ENDS");
            }
        }
    };

    /**
     * result_type picks a builder; "alerts" is handled directly and leaves arr empty, as does any
     * unknown type, so an empty array is broadcast. Any exception is swallowed, so a malformed
     * message yields no intents.
     */
    private void dispatchResult(JSONObject json) {

        try {
            String resultType = json.getString("result_type");
            JSONArray arr = new JSONArray();

            if (resultType.equalsIgnoreCase("activities") || resultType.equalsIgnoreCase("activity_updates")) {
                arr = buildActivityEvents(json);

            } else if (resultType.equalsIgnoreCase("messages") || resultType.equalsIgnoreCase("replies")) {
                arr = buildConversationEvent(json);

            } else if (resultType.equalsIgnoreCase("notification_counts")) { //Update notification count
                arr = buildNotificationCountEvent(json);
            } else if (resultType.equalsIgnoreCase("alerts")) {
                handleAlerts(json);
            } else if (resultType.equalsIgnoreCase("counts")) {
                arr = buildCountsEvents(json);
            }
            if (null != arr) {
                dispatchIntents(arr);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * For each inbox_stats entry it stores the top-level "inbox_stats" object, not the entry, and
     * emits an empty-data event, e.g. entity_id "42" gives "chat_inbox_counts_42". If "counts" is
     * absent, optJSONArray gives null, the loop throws, and an empty array is returned; a bad
     * entry stops the loop but keeps the events already built.
     */
    private JSONArray buildCountsEvents(JSONObject json) {
        JSONArray arr = new JSONArray();
        try {
            JSONArray countArr = json.optJSONArray("counts");

            for (int i = 0; i < countArr.length(); i++) {
                JSONObject namedCountsJson = countArr.getJSONObject(i);
                String entityId = namedCountsJson.getString("entity_id");
                String entityType = namedCountsJson.getString("entity_type");
                switch (entityType) {
                    case "inbox_stats":
                        JSONObject inboxStats = json.getJSONObject(entityType);
                        JSONObject rawEvent = new JSONObject();
                        HostInboxStatsEntityModel.getInstance().insertOrUpdateEntitiesMap(inboxStats);
                        rawEvent.put("data", new JSONObject());
                        rawEvent.put("intent-name", "chat_inbox_counts_" + entityId);
                        arr.put(rawEvent);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }


    /**
     * Broadcasts one connection_state event holding the given state, then calls connect() if
     * asked; connect() returns at once if a socket is already live.
     */
    public void publishConnectionState(String socketConnectionState, boolean reconnect) {
        if (DEBUG) {
            Log.d(TAG, "publishConnectionState :: Publishing Socket = " + socketConnectionState);
        }
        try {
            JSONArray eventJsonArr = new JSONArray();

            JSONObject jsonData = new JSONObject();
            jsonData.put("state", socketConnectionState);

            JSONObject eventJson = new JSONObject();
            eventJson.put("data", jsonData);
            eventJson.put("intent-name", "connection_state");

            eventJsonArr.put(eventJson);
            dispatchIntents(eventJsonArr);
            if (reconnect) {
                connect();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Always starts with a "view" event carrying the whole payload; activity_updates gets only
     * that event. For activities of type message, reaction or reply, each entry of the "messages"
     * object adds one event: conversation_id 7 gives "chatId_7", a reply to message 9 gives
     * "replyOnMessageId_9" with empty data, and a reaction adds "chatIdReaction_<id>" only when
     * message_reactions is present, with the payload of the first activity. A bad entry is skipped
     * without stopping the others.
     */
    private JSONArray buildActivityEvents(JSONObject json) throws JSONException {
        JSONArray resultJSONArray = new JSONArray();
        String resultType;

        // Event carrying the whole payload to the view channel
        JSONObject allEventJson = new JSONObject();
        allEventJson.put("data", json);
        allEventJson.put("intent-name", "view");
        resultJSONArray.put(allEventJson);

        resultType = json.getString("result_type");
        if (resultType.equalsIgnoreCase("activities")) {
            String activityType = json.getString("activity_type");
            if (activityType.equalsIgnoreCase("message") || activityType.equalsIgnoreCase("reaction") || activityType.equalsIgnoreCase("reply")) {
                JSONObject messages = json.getJSONObject("messages");
                Iterator<String> iter = messages.keys();
                while (iter.hasNext()) {
                    try {
                        JSONObject messageObject = messages.getJSONObject(iter.next());
                        long conversationId = messageObject.getLong("conversation_id");
                        long messageId = messageObject.getLong("message_id");
                        JSONArray messageArray = new JSONArray();
                        messageArray.put(messageObject);
                        JSONObject resultData = new JSONObject();
                        resultData.put("result_type", "messages");
                        resultData.put("messages", messageArray);
                        if (activityType.equalsIgnoreCase("reaction")) {
                            if (json.has("message_reactions")) {
                                resultData.put("message_reactions", json.getJSONObject("message_reactions"));
                                resultData.put("message_stats", json.optJSONObject("message_stats"));
                                resultData.put("payload", json.getJSONArray("activities").getJSONObject(0).getJSONObject("payload"));
                                JSONObject reactionNamedEventJson = new JSONObject();
                                reactionNamedEventJson.put("data", resultData);
                                reactionNamedEventJson.put("intent-name", "chatIdReaction_" + messageId);
                                resultJSONArray.put(reactionNamedEventJson);
                            }
                        } else if (activityType.equalsIgnoreCase("message")) {
                            JSONObject defaultNamedEventJson = new JSONObject();
                            defaultNamedEventJson.put("data", resultData);
                            defaultNamedEventJson.put("intent-name", "chatId_" + conversationId);
                            resultJSONArray.put(defaultNamedEventJson);
                        } else if (activityType.equalsIgnoreCase("reply")) {
                            JSONObject replyEventJson = new JSONObject();
                            JSONObject resultObject = new JSONObject();
                            replyEventJson.put("data", resultObject);
                            replyEventJson.put("intent-name", "replyOnMessageId_" + messageId);
                            resultJSONArray.put(replyEventJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (activityType.equalsIgnoreCase("conversation")) {
                try {

                    // resultType is "activities" here, so this reads the activities array and
                    // emits one empty conversation event per conversation entry.
                    JSONArray dataJSONArray = json.getJSONArray(resultType);
                    for (int index = 0; index < dataJSONArray.length(); index++) {
                        JSONObject jsonObject = dataJSONArray.getJSONObject(index);
                        String entityType = jsonObject.getString("entity_type");
                        String entityId = jsonObject.getString("entity_id");

                        switch (entityType) {
                            case "conversation":
                                JSONObject rawEvent = new JSONObject();
                                JSONObject resultData = new JSONObject();
                                resultData.put("result_type", "conversation");
                                resultData.put("conversation", new JSONArray());
                                rawEvent.put("data", resultData);
                                rawEvent.put("intent-name", "chatId_" + entityId);
                                resultJSONArray.put(rawEvent);
                                break;

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resultJSONArray;
    }

    /**
     * Only the first item's conversation_id is used; the whole payload becomes the data.
     * result_type "messages" with messages[0].conversation_id 12 gives "chatId_12". An empty array
     * throws, and dispatchResult then sends nothing.
     */
    private JSONArray buildConversationEvent(JSONObject jsonObject) throws JSONException {

        JSONArray jsonArray = new JSONArray();
        String resultType = jsonObject.getString("result_type");
        JSONArray conversationArray = jsonObject.getJSONArray(resultType);
        int conversationId = conversationArray.getJSONObject(0).getInt("conversation_id");

        JSONObject messageItem = new JSONObject();
        messageItem.put("data", jsonObject);
        messageItem.put("intent-name", "chatId_" + conversationId);
        jsonArray.put(messageItem);
        return jsonArray;
    }

    /**
     * Adds the first entry's delta to the global unread count and clamps at zero: 3 with delta -5
     * gives 0, 3 with +2 gives 5. The result is written with commit(), which blocks until saved,
     * before the event is built.
     */
    private JSONArray buildNotificationCountEvent(JSONObject json) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONArray dataArray = json.getJSONArray("notification_counts");
        int notificationDelta = (dataArray.getJSONObject(0).getInt("notification_unread_delta"));
        int finalCount = AppGlobals.unreadCount + notificationDelta;
        if (finalCount > 0) {
            AppGlobals.unreadCount = finalCount;
        } else {
            AppGlobals.unreadCount = 0;
        }
        prefsEditor.putInt("notification_counts", AppGlobals.unreadCount);
        prefsEditor.commit();

        JSONObject rawEvent = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("notification_counts", AppGlobals.unreadCount);
        rawEvent.put("data", data);
        rawEvent.put("intent-name", "notificationCountUpdate");
        jsonArray.put(rawEvent);
        return jsonArray;
    }

    /**
     * Only conversation alerts for a cached, unmuted conversation are stored, stamped with id and
     * the current time in ms, and broadcast as "event_local_alert_<id>". Each entry has its own
     * try, so one bad alert does not stop the rest.
     */
    private void handleAlerts(JSONObject json) throws JSONException {
        JSONArray alerts = json.getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alertJsonObject = alerts.getJSONObject(i);
            try {
                String entityType = alertJsonObject.getString("entity_type");
                switch (entityType) {
                    case "conversation":
                        long conversationId = alertJsonObject.getLong("entity_id");
                        ConversationData conv = CachedEntityGetter.getInstance().getConversationData(conversationId);
                        if (conv!=null && ! conv.getAssociation().isMuted()) {
                            alertJsonObject.put("id",conversationId);
                            alertJsonObject.put("uts",System.currentTimeMillis());
                            AlertsEntityModel.getInstance().insertOrUpdateEntityJson(alertJsonObject);
                            Bundle bundle = new Bundle();
                            bundle.putLong("conversation_id",conversationId);
                            CommonUtils.broadcastIntent("event_local_alert_"+conversationId,bundle);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When not connected, the event is dropped rather than queued: a connect is started and false
     * is returned, so callers must resend.
     */
    public boolean emitEvent(String eventName, JSONObject object) {
        if (isConnected()) {
            if (DEBUG) {
                Log.d(TAG, "emitEvent :: Trying to emit message:" + eventName + "::" + object.toString());
            }
            socket.emit(eventName, object);
            return true;
        } else {
            connect(); // connect if not connected.
            if (DEBUG) {
                Log.d(TAG, "emitEvent :: Socket not set");
            }

            return false;

        }
    }

    public boolean emit(String eventName, JSONObject object) {
        return emitEvent(eventName, object);
    }

    /**
     * Closes the socket when the user logs out.
     */
    public void onLogout() {
        disconnect();
    }

    private void dispatchIntents(JSONArray arr) throws JSONException {
        CommonUtils.broadcastIntents(arr);
    }

    /**
     * Marks the incoming object with data_source_node, changing the very object that later
     * listeners see, and wraps it as {"data": ...} unless it already has "data":
     * {"result_type":"messages"} becomes
     * {"data":{"result_type":"messages","data_source_node":true}}. A first argument that is not a
     * JSONObject is ignored.
     */
    public static class NodeDataListener implements Emitter.Listener {

        @Override
        public void call(Object... args) {
            Object dataObj = args[0];
            if (dataObj instanceof JSONObject) {
                try {
                    JSONObject dataJson = (JSONObject) dataObj;
                    dataJson.put("data_source_node", true); // Background network data source added.
                    JSONObject root = new JSONObject();
                    if (!dataJson.has("data")) {
                        root.put("data", dataJson);
                        dataJson = root;
                    }
                    com.talronix.pepoandroid.helpers.response.DataProcessor.getInstance().processResponse(dataJson);
                } catch (Exception e) {
                    if (DEBUG)
                        Log.d(TAG, "PepoSocketListener.call :: Failed to process node data " + dataObj.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
