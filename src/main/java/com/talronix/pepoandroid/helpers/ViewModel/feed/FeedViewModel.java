/*
 * Drives a paged content feed: it requests pages from an endpoint chosen by the subclass, stores
 * the returned items in a content store chosen by the subclass, and reports their ids to a weakly
 * held FeedListener. A request starts only while no other is running; the loading flag is cleared
 * by the response handler or by errorListener. The first page can also be read from the database
 * on a background task, whose result arrives through onFirstPage. When a subclass enables it, chat
 * messages not yet sent are written into the store as pending content, their ids are spliced into
 * pages that replace the list, and status broadcasts keep those items updated.
 */
package com.talronix.pepoandroid.helpers.ViewModel.feed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedViewModel implements FirstPageLoadTask.FirstPageCallback, PepoBroadcastReceiver.Callback {

    private static boolean debug = false;
    /**
     * Shared by every instance, and getSupportedKinds returns this same array, so a change to it
     * reaches every feed's requests.
     */
    private static String[] supportedKinds = new String[] {"engagement_card", "message_activity", "conversations_widget", "users_widget"};
    /**
     * Next-page payload from the last successful network reply, and the exact object that
     * fetchFeed sends; it is null until such a reply arrives.
     */
    private JSONObject previousPagePayload;
    /**
     * True from startFetch until the response handler's finally block or errorListener runs; while
     * it is set, further startFetch calls are dropped.
     */
    private boolean loading;
    /**
     * Weak, so the view model does not keep the listener alive; getFeedListener returns null once
     * the listener has been collected.
     */
    private WeakReference<FeedListener> listenerRef;
    /**
     * Content ids of valid pending messages, the most recently restored first; loadPendingMessages
     * replaces this list instead of clearing it.
     */
    private List<String> pendingIds = new ArrayList<String>();
    private PepoBroadcastReceiver broadcastReceiver;

    public FeedViewModel() {
        broadcastReceiver = new PepoBroadcastReceiver(this, MyApplication.getInstance().getApplicationContext());
        // supportsPending is an overridable call made from the constructor, so an override runs
        // before subclass fields are initialised and must not depend on them.
        loadPendingMessages();
    }

    /**
     * Sends the next page using previousPagePayload; before any successful reply, or while that
     * payload is empty, the parameters are null and startFetch does nothing.
     */
    public void fetchFeed(boolean fetchFirstPage, boolean clearFirst){
        startFetch(fetchFirstPage, mergePreviousPageParams(), clearFirst);
    }

    /**
     * Always produces a body, so unlike fetchFeed it works before any page has loaded; the body
     * carries the supported kinds and the pull-to-refresh flag, not the previous-page payload.
     */
    public void fetchFeedPaged(boolean fetchFirstPage, boolean clearFirst, boolean isPullToRefresh){
        startFetch(fetchFirstPage, buildRequestBody(isPullToRefresh), clearFirst);
    }

    /**
     * Sends the feed request unless one is already running, and optionally
     * loads the first page from the DB.
     */
    protected void startFetch(boolean fetchFirstPage, JSONObject prevParams, boolean clearFirst) {
        // Null parameters mean there is no page to ask for, so the call ends without setting
        // loading.
        if (loading || prevParams == null) {
            return;
        }

        loading = true;
        // The network request is queued before the database read starts; both results reach
        // notifyFeedLoaded, and the database path always passes clearFirst as true.
        sendFeedRequest(prevParams, clearFirst);
        if (fetchFirstPage){
            executeFetchTask();
        }
    }

    /**
     * UserProfileViewModel overrides this with an empty body, so profile feeds never show a first
     * page from the database.
     */
    protected void executeFetchTask() {
        FirstPageLoadTask task = new FirstPageLoadTask(getContentEM(), this);
        task.executeOnExecutor(AppGlobals.taskExecutor);
    }

    public void setListener(FeedListener listener) {
        listenerRef = new WeakReference<FeedListener>(listener);
    }

    /**
     * extraParams is copied into a fresh object through mergeParams, which subclasses may extend;
     * an exception while building or queueing the request is printed and swallowed.
     */
    protected void sendFeedRequest(JSONObject extraParams, final boolean clearFirst) {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();
            String path = getApiPath();

            mergeParams(params, extraParams);
            requestQueue.add(ApiJsonRequest.create(com.android.volley.Request.Method.GET, path, params, null,
                    buildResponseHandler(clearFirst), errorListener));
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * clearFirst is captured for each request, so every reply is handled with the value its
     * request was sent with.
     */
    private Response.Listener<JSONObject> buildResponseHandler(final boolean clearFirst) {
        return new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }
            public void handleResponse(JSONObject responseData) {
                try {
                    handleFeedResponse(responseData, clearFirst);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs even when handling throws, so a malformed reply does not block later
                    // fetches.
                    loading = false;
                }
            }
        };
    }

    /**
     * data.result_type names the key inside data that holds the item array; for example, a
     * result_type of "feeds" selects data.feeds. Items are stored before their ids are reported,
     * and the ids keep the server's order.
     */
    protected void handleFeedResponse(JSONObject responseData, boolean clearFirst){
        BaseContentEM itemsEM = getContentEM();
        List<String> feedIds = new ArrayList<>();

        try{
            boolean success = responseData.getBoolean("success");
            // This is read before success is checked, so a reply without a data object goes to the
            // catch block and shows an error even when success is false.
            JSONObject feedResponseData = responseData.getJSONObject("data");
            if (!success) {
                // An unsuccessful reply is reported as an empty page, and previousPagePayload
                // keeps its old value.
                notifyFeedLoaded(new ArrayList<String>(), false, clearFirst);
                return;
            }

            // Replaced on every successful reply; when the key is absent it becomes null and
            // fetchFeed stops sending.
            previousPagePayload = feedResponseData.optJSONObject("previous_page_payload");

            JSONArray feeds = feedResponseData.getJSONArray(feedResponseData.optString("result_type"));

            if (clearFirst){
                // Clearing happens only after the item array has been found, so a reply whose
                // array cannot be read leaves the stored content in place.
                clearFeeds();
            }

            itemsEM.insertOrUpdateEntitiesArray(feeds);

            for (int itr = 0; itr < feeds.length(); itr++) {
                JSONObject baseContent = feeds.getJSONObject(itr);
                // An item without an id contributes an empty string instead of throwing.
                String baseContentId = baseContent.optString("id");
                feedIds.add(baseContentId);
            }

            notifyFeedLoaded(feedIds, false, clearFirst);

        } catch (Exception ex) {
            // Every parse or storage failure in this method ends here, with a retry prompt in
            // place of a page notification.
            FeedListener listener = getFeedListener();
            if (listener != null) {
                listener.showError("Faced Error While Fetching", "Retry");
            }
            ex.printStackTrace();
        }
    }

    protected void clearFeeds() {
        getContentEM().clearAllFeeds();
    }

    /**
     * clearFirst picks the callback: false passes ids unchanged to onFeedLoaded, while true first
     * splices pending ids into ids, modifying that list in place, and then calls onFeedPageLoaded.
     */
    protected void notifyFeedLoaded(List<String> ids, boolean fromDb, boolean clearFirst) {
        FeedListener feedListener = getFeedListener();
        if (feedListener != null) {
            if (!clearFirst){
                feedListener.onFeedLoaded(ids);
            } else {
                insertPendingIds(ids);
                feedListener.onFeedPageLoaded(ids, fromDb);
            }
        }
    }

    /**
     * Shallow copy of every key, so a key already present in dest is overwritten by the one in
     * src; UserProfileViewModel extends this to add its user id.
     */
    protected void mergeParams(JSONObject dest, JSONObject src) {
        if (src != null) {
            try {
                for (Iterator it = src.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    dest.put(key, src.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty here; mergePreviousPageParams writes whatever an override returns into the next-page
     * payload.
     */
    protected JSONObject createBaseParams() {
        JSONObject params = new JSONObject();
        return params;
    }

    /**
     * Returns previousPagePayload itself with the base params written into it, not a copy, so the
     * same object is sent again if fetchFeed runs before a newer reply replaces it.
     */
    public JSONObject mergePreviousPageParams() {
        JSONObject params = null;
        try {
            if (previousPagePayload == null || previousPagePayload.length() == 0) {
                return params;
            }

            JSONObject baseParams = createBaseParams();

            for (Iterator<String> it = baseParams.keys(); it.hasNext(); ) {
                String key = it.next();
                previousPagePayload.put(key, baseParams.get(key));
            }
            params = previousPagePayload;

        } catch (JSONException e) {
            e.printStackTrace();
            // If a put fails, the partly updated payload is still returned and the request goes
            // out anyway.
            params = this.previousPagePayload;
        }

        return params;
    }

    /**
     * Clears loading so the next fetch can start, tells the listener, and then also passes the
     * error to the shared default error listener.
     */
    protected final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            loading = false;
            FeedListener listener = getFeedListener();
            if (listener != null){
                listener.onError(e);
            }
            ApiJsonRequest.getDefaultErrorListener().onErrorResponse(e);
        }
    };

    @Override
    public void onNoData() {
        if (debug) {
            Log.d("BaseFeedVM", "No data in DB");
        }
    }

    @Override
    public void onFirstPage(List<String> baseContentIds) {
        notifyFeedLoaded(baseContentIds, true, true);
    }

    /**
     * Example: with the default kinds and isPullToRefresh set to true, the body is
     * {"supported_kinds": [the four kinds], "is_pull_to_refresh": 1}.
     */
    private JSONObject buildRequestBody(boolean isPullToRefresh){
        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();
        String[] kinds = getSupportedKinds();
        for (String kind: kinds){
            array.put(kind);
        }
        try {
            body.put("supported_kinds", array);
            body.put("is_pull_to_refresh", isPullToRefresh == true ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    public String[] getSupportedKinds(){
        return supportedKinds;
    }

    /**
     * The default of false turns insertPendingIds and loadPendingMessages into no-ops.
     */
    protected boolean supportsPending() {
        return false;
    }

    /**
     * Reloads the pending messages and inserts their content ids into the given list.
     */
    protected void insertPendingIds(List<String> ids) {
        if (!supportsPending()) {
            return;
        }

        // If the first id is header content, the pending ids go after it at index 1; otherwise
        // they go at index 0. For example, ids [h, a] with h a header and pending ids [p2, p1]
        // give [h, p2, p1, a].
        boolean isFront = false;
        if (ids.size() > 0) {
            String lastContentId = ids.get(0);
            BaseData data = getContentEM().selectById(lastContentId);
            if (data != null && data instanceof BaseContentData) {
                BaseContentData lastContent = (BaseContentData) data;
                isFront = lastContent.getKind().isHeader();
            }
        }

        // Reloaded for every page that replaces the list, so messages queued since construction
        // are included.
        loadPendingMessages();
        ids.addAll(isFront ? 1 : 0, getPendingIds());
    }

    protected List<String> getPendingIds() {
        return pendingIds;
    }

    /**
     * Loads the pending chat messages and collects the content ids of those valid for this feed.
     */
    protected void loadPendingMessages() {
        if (!supportsPending()) {
            return;
        }

        PendingMessageEntityModel pendingMessageModel = PendingMessageEntityModel.getInstance();
        ArrayList<Long> pendingMessageIds = pendingMessageModel.fetchChatPendingMessages(0, 0);
        // A new list, so a list obtained earlier from getPendingIds keeps its old contents and
        // messages that are no longer pending drop out.
        pendingIds = new ArrayList<>();

        if (debug){
            Log.d("BaseFeedVM", "size of pendingMessageIds = " + pendingMessageIds.size());
        }

        for (Long pendingMessageId : pendingMessageIds){
            // Each message is checked and stored by restorePendingMessage; because ids are added
            // at index 0, messages fetched in the order m1, m2 leave m2's id first.
            PendingMessage pendingMessage = (PendingMessage) pendingMessageModel.selectById(pendingMessageId);
            restorePendingMessage(pendingMessage);
        }
    }

    /**
     * Inserts the content of a valid pending message and remembers its content id.
     */
    protected void restorePendingMessage(PendingMessage pendingMessageObject) {
        if (!isPendingMessageValid(pendingMessageObject)) {
            return;
        }

        // Set uts as minus of current time.
        pendingMessageObject.setUts(-System.currentTimeMillis());

        String pendingContentId = pendingMessageObject.getPendingContentId();

        // Create pending json and insert it as content.
        BaseContentData baseContentDataObject = insertPendingContent(pendingMessageObject);

        // The id is recorded only when the store returns content, and never twice, so a message
        // restored again after a status change keeps its position.
        if (baseContentDataObject != null && baseContentDataObject instanceof BaseContentData){
            if (debug){
                Log.d("BaseFeedVM", "pendingMessageContentIds now has contentId = " + pendingContentId);
            }
            if (!pendingIds.contains(pendingContentId)){
                pendingIds.add(0, pendingContentId);
            }
        }

        pendingMessageObject.getMessageEntity();
        pendingMessageObject.getFeedItem();
    }

    /**
     * Check if this pending_message is valid for this flow
     */
    protected boolean isPendingMessageValid(PendingMessage pendingMessage) {
        // The checks stop at the first failure, so a null message never reaches getConversationId.
        // A valid message is not a reply, not an edit and not isAcceptAmaPage, and it belongs to a
        // cached conversation whose permission allows posting.
        boolean isValid = true;
        if (pendingMessage == null
                || pendingMessage.getMessageType().isReply()
                || pendingMessage.isEditMessage()
                || pendingMessage.isAcceptAmaPage()) {
            isValid = false;
        }

        long conversationId = 0L;
        if (isValid) {
            conversationId = pendingMessage.getConversationId();
            ConversationPermission conversationPermission = CachedEntityGetter.getInstance()
                    .getConversationPermission(conversationId);
            // A missing cached permission counts as not allowed.
            if (conversationPermission == null || !conversationPermission.canPostMessage()) {
                isValid = false;
            }
        }

        if (isValid) {
            // Secret conversations are not shown in the feed.
            ConversationData conversationData = CachedEntityGetter.getInstance()
                    .getNullableConversationData(conversationId);
            // Missing cached conversation data also rejects the message, and the visibility
            // comparison ignores case.
            if (conversationData == null ||
                    conversationData.getVisibility().equalsIgnoreCase("secretly")) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Inserts the content of a pending message into the content EM.
     * @return the inserted content.
     */
    protected BaseContentData insertPendingContent(PendingMessage pendingMessageObject){
        // The content is stored under the message's pending content id, which is the id that later
        // status broadcasts look up.
        JSONObject feedData = pendingMessageObject.buildPendingJson();
        String pendingContentId = pendingMessageObject.getPendingContentId();

        return getContentEM().insertUpdatePendingMessageContent(pendingContentId, feedData);
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter filter) {
        // Must match the action string compared in onBroadcastReceive.
        filter.addAction("message_status_changed_");
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        if ("message_status_changed_".equalsIgnoreCase(intent.getAction())) {
            handleMessageStatus(intent);
        }
    }

    private void handleMessageStatus(Intent intent) {
        // A missing message_id extra reads as 0 and ends handling here; a missing status extra
        // reads as 0.
        Long pendingMessageId = intent.getLongExtra("message_id", 0L);
        int messageStatus = intent.getIntExtra("status", 0);

        if (debug){
            Log.d("BaseFeedVM", "onTempMessageStatusChanged called for pendingMessageId = " + pendingMessageId);
        }

        if (pendingMessageId == 0) {
            return;
        }

        PendingMessage pendingMessageObject = null;

        PendingMessageEntityModel pendingMsgEModel = PendingMessageEntityModel.getInstance();
        pendingMessageObject = (PendingMessage) pendingMsgEModel.selectById(pendingMessageId);

        if (!isPendingMessageValid(pendingMessageObject)) {
            if(debug){
                Log.d("BaseFeedVM", "pendingMessageObject is not valid for feed. pendingMessageId = " + pendingMessageId);
            }
            return;
        }

        String pendingContentId = pendingMessageObject.getPendingContentId();

        boolean isFailedMessage = false;
        boolean isHandledByPending = false;

        // This is decided before restorePendingMessage runs, because that call adds the id to
        // pendingIds and would make every message look already listed.
        if (pendingIds.contains(pendingContentId)) {
            isHandledByPending = true;

            // Status 10: the content is removed from the feed.
            if (10 == messageStatus) {
                isFailedMessage = true;
            }
        }

        BaseData baseDataObject;
        // Content that is already stored gets its uts refreshed before the pending content is
        // written again.
        baseDataObject = getContentEM().selectById(pendingContentId);
        if (baseDataObject != null) {
            baseDataObject.refreshUts();
        }

        // Rewrites the content from the message's current state and, for a message not yet listed,
        // adds its id to the front of pendingIds.
        restorePendingMessage(pendingMessageObject);

        FeedListener listener = getFeedListener();
        if (listener != null){
            // Status 10 for a listed id deletes the item, any other status for a listed id
            // refreshes it, and any status for an unlisted id prepends it. With no listener, the
            // store and pendingIds are still updated.
            if (isFailedMessage) {
                if (debug){
                    Log.d("BaseFeedVM", "triggering deleteFeed for contentId = " + pendingContentId);
                }

                listener.deleteFeed(pendingContentId);
            } else if (isHandledByPending) {
                if (debug){
                    Log.d("BaseFeedVM", "triggering refreshFeed for contentId = " + pendingContentId);
                }
                listener.refreshFeed(pendingContentId);
            } else {
                if (debug){
                    Log.d("BaseFeedVM", "triggering prependFeed for contentId = " + pendingContentId);
                }
                listener.prependFeed(pendingContentId);
            }
        }
    }

    protected abstract String getApiPath();

    protected abstract BaseContentEM getContentEM();

    /**
     * Null both before setListener is called and after the listener has been collected; every
     * caller here checks for null.
     */
    protected FeedListener getFeedListener(){
        return listenerRef != null ? listenerRef.get() : null;
    }
    /**
     * The second argument of onFeedPageLoaded is the fromDb flag: true for the database first page
     * and false for network pages loaded with clearFirst.
     */
    public interface FeedListener {
        public void onError(VolleyError e);
        public void showError(String msg, String btnText);
        public void onFeedLoaded(List<String> feedIds);
        public void onFeedPageLoaded(List<String> feedIds, boolean isInitialLoad);
        public void prependFeed(String feedId);
        public void refreshFeed(String feedId);
        public void deleteFeed(String feedId);
    }
}
