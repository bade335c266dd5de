/*
 * Loads the chats of one named feed view from the "api/v1/activity/feed" endpoint and from the
 * local database, turns each result into a FeedData, and hands the lists to a
 * ConversationModelListener through appendChatAdapter. A fetch goes through
 * processFetchConversationReq, which sets up nearby location data, queues the network request
 * whose listener runs processChatResponse, and, for cacheable views, also starts
 * FetchConversations on AppGlobals.taskExecutor to read cached rows. processChatResponse fills the
 * shared fields conversationArray, chatTimestamp, notificationCount and userStatistics, which its
 * callers read right after it returns. For API results it also starts InsertConversation to store
 * them. Broadcast intents with the action "view" go through the same parsing with the node source.
 * setViewName must be called before any fetch or broadcast, because viewName is dereferenced on
 * those paths.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationAssociationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationExtendedDetailsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationHostsInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationRelationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationShareInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.HostInboxStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.ConversationAssociation;
import com.talronix.pepoandroid.pojos.FeedResponse;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.SpotlightReadCount;
import com.talronix.pepoandroid.pojos.chat.MessageItem;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.pojos.conversation.ConversationResponse;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the feed state for a single view, gets location results through UserLocation callbacks,
 * and gets live chat pushes through PepoBroadcastReceiver.
 */
public class Conversation implements UserLocation.userLocationRequestListener, PepoBroadcastReceiver.Callback {
    // Sources the feed data may come from
    public static final String SOURCE_NODE = "node";
    /**
     * Only API results can persist the unread count and be written to the database; node results
     * instead trigger CommonUtils.broadcastChatUpdate for each conversation they touch.
     */
    public static final String SOURCE_API = "api";
    /**
     * Set from err.msg when a response reports failure, or to a fixed text when the network
     * listener catches an exception; nothing here clears it.
     */
    public String conversationError;
    /**
     * Rebuilt by every processChatResponse call. The same list instance is passed to
     * appendChatAdapter and is cleared at the start of the next parse.
     */
    public ArrayList<FeedData> conversationArray = new ArrayList< >();
    /**
     * Location used by the nearby view; it comes from the saved "selected_location", from
     * locationFetched, or from the caller of the three-argument fetch.
     */
    public Place mPlaceData;
    /**
     * The data.user_statistics object of the last parsed response; it is passed along with
     * network, broadcast and cached results alike.
     */
    private JSONObject userStatistics;
    /**
     * When true, a cacheable fetch also reads the database page; locationFetched sets it to false
     * before it refetches.
     */
    private boolean loadFromDb = true;
    /**
     * Recomputed on every fetch: false for the nearby and discover views, which are neither read
     * from nor written to the database.
     */
    private boolean addToCache;
    /**
     * Sorting-key value of the last result in the latest parsed response that had no views list; 0
     * otherwise. Sent to appendChatAdapter as the pagination point.
     */
    private double chatTimestamp;
    /**
     * One-shot flag: forwarded with the next successful network delivery and then reset to false.
     */
    private boolean flushAdapter = false;
    private int notificationCount = 0;
    /**
     * True while a nearby fetch waits for a location; the first of locationFetched or
     * askLocationPermissions clears it.
     */
    private boolean waitingForLocation;
    private String viewName;
    /**
     * May be null; every call through it is guarded.
     */
    private ConversationModelListener modelListener;

    /**
     * Unlike the listener constructor, this one creates no broadcast receiver, so live pushes are
     * not handled until initBroadcastReceiver is called.
     */
    public Conversation() {
        this.waitingForLocation = false;
        this.addToCache = true;
    }

    /**
     * Also creates the broadcast receiver, so each instance built this way needs clearReceivers
     * when its view goes away.
     */
    public Conversation(ConversationModelListener conversationModelListener) {
        this.addToCache = true;
        this.waitingForLocation = false;
        this.modelListener = conversationModelListener;
        initBroadcastReceiver();
    }

    /**
     * Created once by initBroadcastReceiver and dropped by clearReceivers.
     */
    private PepoBroadcastReceiver mMessageReceiver;

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    /**
     * Uses the saved selected place when there is one. Otherwise it marks the model as waiting and
     * starts a location lookup whose result arrives later in locationFetched or
     * askLocationPermissions.
     */
    public void setNearByPlace() {
        this.mPlaceData = UserLocation.getSavedLocation("selected_location");
        if (this.mPlaceData.isEmpty()) {
            this.waitingForLocation = true;
            new UserLocation(this, true).fetchCurrentLocation();
        }
    }

    public void setModelListener(ConversationModelListener conversationModelListener) {
        this.modelListener = conversationModelListener;
    }

    /**
     * Unregisters from LocalBroadcastManager and nulls the field, so a later initBroadcastReceiver
     * builds a new receiver.
     */
    public void clearReceivers() {
        LocalBroadcastManager.getInstance(AppGlobals.application).unregisterReceiver(this.mMessageReceiver);
        this.mMessageReceiver = null;
    }

    /**
     * Parses one feed response into conversationArray. For "activity_updates" it updates existing
     * entries through the listener; for anything else it builds new FeedData and may queue a
     * database insert. A missing "success" key throws JSONException to the caller.
     */
    public void processChatResponse(
            JSONObject response,
            String source,
            boolean insertIttoDB
    ) throws JSONException {
        // Becomes true when the response carries a views list; such responses never move
        // chatTimestamp, so pushed items don't change the pagination point.
        boolean allow_broadcasted_feed = false;
        // Reset before parsing, so a failed response leaves an empty list and a zero timestamp for
        // the caller to read.
        this.conversationArray.clear();
        this.chatTimestamp = 0;
        boolean success = response.getBoolean("success");
        if (success) {
            JSONObject conversationObj;
            conversationObj = response.getJSONObject("data");
            this.userStatistics = conversationObj.optJSONObject("user_statistics");
            // Only a fresh API load (insertIttoDB true, meaning no scroll direction) updates the
            // global unread count and the stored preference; paging and node pushes reuse the
            // global value.
            if ((source.equals(SOURCE_API)) && insertIttoDB) {
                notificationCount = conversationObj.optInt("notification_unread");
                AppGlobals.unreadCount = notificationCount;
                AppGlobals.preferencesEditor.putInt("notification_counts", notificationCount);
                AppGlobals.preferencesEditor.commit();
            } else {
                notificationCount = AppGlobals.unreadCount;
            }
            FeedResponse feedResponse = new FeedResponse(conversationObj);
            int feedCount = feedResponse.getResultCount();

            // allowCallBack ends true if any entry of the views list matches viewName, ignoring
            // case, or if the list is empty or absent. Example: views ["friends","popular"] with
            // viewName "popular" gives false at index 0, then true at index 1 and the loop breaks.
            boolean allowCallBack = true;
            try {
                JSONArray allowedViews = feedResponse.getViews();
                if (allowedViews != null) {
                    allow_broadcasted_feed = true;
                    for (int index = 0; index < allowedViews.length(); index++) {
                        if (allowedViews.getString(index).equalsIgnoreCase(viewName)) {
                            allowCallBack = true;
                            break;
                        } else {
                            allowCallBack = false;
                        }
                    }
                } else {
                    allowCallBack = true;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (allowCallBack) {
                JSONObject conversationRelations = feedResponse.getConversationRelations();
                // Relations are passed on for storage only when the view is "friends".
                if (!viewName.equalsIgnoreCase("friends")) {
                    conversationRelations = null;
                }

                // Activity updates only point at entries the listener already holds, by
                // activity_id. The listener's FeedData is updated in place, so conversationArray
                // stays empty in this branch.
                if (feedResponse.getResultType().equalsIgnoreCase("activity_updates")) {
                    // process the activities;
                    for (int index = 0; index < feedCount; index++) {
                        JSONObject conversationObjData = feedResponse.getResultAt(index);
                        if (conversationObjData != null) {
                            String activity_id = conversationObjData.optString("activity_id");
                            if (this.modelListener != null) {
                                FeedData feedData = this.modelListener.getFeedData(activity_id);
                                if (feedData != null) {
                                    // Live pushes also announce the conversation change through a
                                    // broadcast before the listener updates the entry.
                                    if (source.equalsIgnoreCase(SOURCE_NODE)) {
                                        CommonUtils.broadcastChatUpdate(feedData.getConversationData().getConversationId());
                                    }
                                    if (this.modelListener != null) {
                                        this.modelListener.updateFeed(feedData);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // process the chats
                    JSONObject sortingKeyMap = feedResponse.getFeedsMeta();
                    // The sort field comes from feeds_meta keyed by the view name; when it is
                    // absent or empty, "pagination_timestamp" is used.
                    String sortingKey = "";
                    if (sortingKeyMap != null) {
                        JSONObject sortingMapObject = sortingKeyMap.optJSONObject(
                                this.viewName
                        );
                        if (sortingMapObject != null) {
                            sortingKey = sortingMapObject.optString("sorting_key");
                        }
                    }

                    // Logs the view, the sort field and the first result for debugging.
                    Log.d(getClass().getName(),
                            "ApplyingData::node::" + this.viewName + ":::" + sortingKey + "::" + feedResponse.getResultAt(
                                    0
                            ));

                    if (sortingKey.equalsIgnoreCase("")) {
                        sortingKey = "pagination_timestamp";
                    }
                    for (int index = 0; index < feedCount; index++) {
                        JSONObject conversationObjData = feedResponse.getResultAt(index);
                        if (conversationObjData != null) {
                            // Each FeedData gets the shared message and reply maps, the node flag,
                            // the sort field and this result's recent activity stats looked up by
                            // its "id". When stats exist, a result without an "id" throws and ends
                            // the parse.
                            FeedData feedData = new FeedData(conversationObjData,
                                    feedResponse.getMessages(),
                                    feedResponse.getReplies(),
                                    source.equalsIgnoreCase(SOURCE_NODE),
                                    sortingKey,
                                    feedResponse.getRecentActivityStats() == null ? null : feedResponse.getRecentActivityStats().optJSONObject(
                                            conversationObjData.getString("id")
                                    )
                            );
                            // The token tags each entry with the view it was loaded for.
                            feedData.setToken(this.viewName);
                            if (source.equalsIgnoreCase(SOURCE_NODE)) {
                                CommonUtils.broadcastChatUpdate(feedData.getConversationData().getConversationId());
                            }
                            // Only the last result sets the pagination point. Example: three
                            // results whose sort values are 300, 200 and 100 leave chatTimestamp
                            // at 100.
                            if (!allow_broadcasted_feed && (index == feedCount - 1)  ) {
                                this.chatTimestamp = conversationObjData.getDouble(sortingKey);
                            }
                            conversationArray.add(feedData);
                        }
                    }

                    // API data for cacheable views is stored in the background. insertIttoDB
                    // becomes flushData, so a fresh load replaces the view's stored rows, while a
                    // scroll page adds to them.
                    if (source.equalsIgnoreCase(SOURCE_API) && addToCache) {
                        InsertConversation insertConversation = new InsertConversation(viewName,
                                feedResponse.getResultItems(),
                                feedResponse.getConversations(),
                                feedResponse.getMessages(),
                                feedResponse.getConversationStats(),
                                feedResponse.getConversationReadCounts(),
                                feedResponse.getConversationExtendedDetails(),
                                feedResponse.getConversationAssociations(),
                                feedResponse.getConversationPermissions(),
                                conversationRelations,
                                insertIttoDB,
                                sortingKey,
                                feedResponse.getRecentActivityStats()
                        );
                        insertConversation.executeOnExecutor(AppGlobals.taskExecutor);
                    }
                }
            }
        } else {
            // On failure the error message is kept and the list stays empty.
            JSONObject errorObj;
            errorObj = response.getJSONObject("err");
            this.conversationError = errorObj.getString("msg");
        }
    }

    /*
    this method requests the chats from the service and, when enabled, also
    loads the cached chats from the database and displays them on the screen
    */
    public void processFetchConversationReq(
            final String scrollDir,
            double pTimestamp
    ) {
        // nearby and discover views skip the database both ways; every other view uses it.
        this.addToCache = !this.viewName.toLowerCase().equalsIgnoreCase(
                "nearby"
        ) && !this.viewName.toLowerCase().equalsIgnoreCase("discover");
        // Runs before the request is built, because createJsonRequest reads mPlaceData for the
        // nearby view.
        setNearbyLocationData(this.viewName);

        // The network request is queued first and the database read runs on the executor. Both
        // report through appendChatAdapter, with the loadFromDb argument telling them apart, and
        // their order of arrival is not fixed.
        fetchChats(viewName, scrollDir, pTimestamp);
        if (this.loadFromDb && this.addToCache) {
            FetchConversations fetchConversationsPageTask = new FetchConversations(viewName, scrollDir, pTimestamp);
            fetchConversationsPageTask.executeOnExecutor(AppGlobals.taskExecutor);
        }
    }

    /**
     * Same as the two-argument form, but the caller's place replaces mPlaceData first, so
     * setNearbyLocationData only looks the location up again if that place is empty.
     */
    public void processFetchConversationReq(
            final String scrollDir,
            double pTimestamp,
            Place invokePlaceData
    ) {
        this.mPlaceData = invokePlaceData;
        this.addToCache = !this.viewName.equalsIgnoreCase(
                "nearby"
        ) && !this.viewName.equalsIgnoreCase("discover");
        setNearbyLocationData(this.viewName);

        fetchChats(viewName, scrollDir, pTimestamp);
        if (this.loadFromDb && this.addToCache) {
            FetchConversations fetchConversationsPageTask = new FetchConversations(viewName, scrollDir, pTimestamp);
            fetchConversationsPageTask.executeOnExecutor(AppGlobals.taskExecutor);
        }
    }

    /**
     * True only when the cached unread count is 0 and the spotlight position is 0 or there is no
     * spotlight entry. Example: count 0 with no spotlight gives true; count 0 with position 3
     * gives false.
     */
    public static boolean areConversationReadCountsZero(long conversationId) {
        int currentConversationReadCount = CachedEntityGetter
                .getInstance()
                .getConversationReadCount(
                        conversationId).getCount(); // number of unread chats

        SpotlightReadCount spotlightReadCount = CachedEntityGetter.getInstance().getSpotlightReadCount(
                conversationId);
        long currentSpotlightReadCount = 0;
        if(spotlightReadCount!=null){
            currentSpotlightReadCount = spotlightReadCount.getPosition();
        }
        if (currentConversationReadCount == 0 && currentSpotlightReadCount == 0) {
            return true;
        }

        return false;
    }

    /**
     * Changes the fave flag on the association object returned by CachedEntityGetter; no network
     * request is made here.
     */
    public static void updateFaveStatus(long conversationId, boolean isFaved) {
        ConversationAssociation conversationAssociation = CachedEntityGetter.getInstance().getConversationAssociation(conversationId);
        Log.d("Conversation", "updateFaveStatus :: trying...");
        conversationAssociation.setFaved(isFaved);
        Log.d("Conversation", "updateFaveStatus :: should be done now...");

    }

    /**
     * Requests co-host or participation access for the given conversation.
     * */
    public static void makeAccessRequest(long conversationId, String requestStatus){
        try {
            RequestQueue volleyRequests = VolleyManager.getRequestQueue();

            JSONObject requestData = new JSONObject();
            String apiRoute;
            // "co_host_request_status" (any case) selects the co-host route, and any other value
            // selects the participate route. Locale.US keeps the id in ASCII digits, e.g. id 42
            // gives "api/v1/conversation/42/request-to-co-host".
            if(requestStatus.equalsIgnoreCase("co_host_request_status")) {
                apiRoute = String.format(Locale.US, "api/v1/conversation/%d/request-to-co-host", conversationId);
            } else {
                apiRoute = String.format(Locale.US, "api/v1/conversation/%d/request-to-participate", conversationId);
            }
            // POSTs an empty JSON body. No error listener is given, so only server replies reach
            // accessRequestListener; network failures are not reported here.
            ApiJsonRequest request =
                    new ApiJsonRequest(
                            com.android.volley.Request.Method.POST,
                            apiRoute,
                            requestData,
                            null,
                            accessRequestListener(conversationId, requestStatus),
                            null
                    );
            // Tagged "Update chat" in the shared queue.
            request.setTag("Update chat");
            volleyRequests.add(request);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On a reply with success false, logs the err object and shows its raw JSON in a short toast;
     * a successful reply does nothing.
     */
    private static Response.Listener<JSONObject> accessRequestListener(
            final long convId,
            final String requestStatus){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if(!success) {
                        JSONObject errorObject = response.getJSONObject("err");
                        Log.d("Update Broadcast mode", errorObject.toString());
                        Toast.makeText(AppGlobals.application, errorObject.toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Acts only for the nearby view. It looks the place up if it is missing, then titles the app
     * bar "Selected" when the place is the saved "selected_location", or "Nearby" otherwise. It is
     * also called from FetchConversations.doInBackground.
     */
    private void setNearbyLocationData(String viewName) {
        if (viewName.toLowerCase().equalsIgnoreCase("Nearby".toLowerCase())) {
            if (this.mPlaceData == null || this.mPlaceData.isEmpty()) {
                setNearByPlace();
            }
            if (this.mPlaceData.isEmpty() ||
                    this.mPlaceData.getName() == null ||
                    !this.mPlaceData.getName().equalsIgnoreCase("selected_location")) {
                if (this.modelListener != null) {
                    this.modelListener.setAppBarTitle("Nearby", this.mPlaceData.getName());
                }
            } else {
                if (this.modelListener != null) {
                    this.modelListener.setAppBarTitle("Selected", this.mPlaceData.getName());
                }
            }
        }
    }

    /*
       * This method will fetch single page or series of pages from network with
       * following parameters
       * @param view The category/view whose data to be fetched
       * @param scrollDir The direction of scrolling the UI
       * @param pTimestamp The pagination timestamp to fetch from
       * */
    private void fetchChats(final String view, final String scrollDir, double pTimestamp) {

        // Requests share the app-wide queue from VolleyManager.
        RequestQueue requestQueue = VolleyManager.getRequestQueue();
        JSONObject jsonObject = createJsonRequest(view, scrollDir, pTimestamp);
        Log.d(getClass().getName(), "Fetching feed for view:: " + view);
        // A GET carrying the parameters from createJsonRequest. Successes go to chatsListener with
        // this scroll direction and view, and failures go to the shared errorListener.
        ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET,
                "api/v1/activity/feed",
                jsonObject,
                null,
                chatsListener(
                        scrollDir,
                        view
                ),
                errorListener
        );
        // Tagged with the view name so that the view's requests can be told apart in the queue.
        request.setTag(view);
        requestQueue.add(request);
    }

    /**
     * Builds the request parameters. The nearby check reads the viewName field, while the view
     * argument is sent for every other view. Example: view "friends", scrollDir "down", timestamp
     * 1500.0 gives view "friends", suppress_error true, pagination_timestamp "1500.0" and
     * scroll_direction "down".
     */
    protected JSONObject createJsonRequest(String view, String scrollDir, double pTimestamp) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (viewName.toLowerCase().equalsIgnoreCase("nearby")) {
                // The server name for the nearby view is "near_by".
                jsonObject.put("view", "near_by");

                // With no usable place the object holds only the view, with no location,
                // suppress_error or pagination fields.
                if (this.mPlaceData == null || this.mPlaceData.isEmpty()) {
                    return jsonObject;
                }
                // A saved selected place is sent by its Google place id; any other place is sent
                // by latitude and longitude.
                if (mPlaceData.getName() != null &&
                        mPlaceData.getName().equalsIgnoreCase("selected_location")) {
                    jsonObject.put("search_location[google_place_id]", mPlaceData.getGooglePlaceId());
                } else {
                    jsonObject.put("search_location[latitude]", mPlaceData.getLatitude());
                    jsonObject.put("search_location[longitude]", mPlaceData.getLongitude());
                }
                jsonObject.put("search_radius", 50);
            } else {
                jsonObject.put("view", "" + view);
            }
            jsonObject.put("suppress_error", true);

            // A null scroll direction means a first page, so no pagination fields are sent.
            if (scrollDir != null) {
                jsonObject.put("pagination_timestamp", "" + pTimestamp);
                jsonObject.put("scroll_direction", scrollDir);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /*
       * Listener for handling the response coming from the server; the data
       * is processed to populate the UI and cached in the DB
       * */
    private Response.Listener<JSONObject> chatsListener(
            final String scrollDir,
            final String view
    ) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // A non-empty scroll direction means paging, so the parse neither flushes
                        // stored rows nor updates the unread count. A null or empty direction is a
                        // fresh load.
                        if ((scrollDir != null) && !scrollDir.equalsIgnoreCase("")) {
                            processChatResponse(response, SOURCE_API, false);
                        } else {
                            processChatResponse(response, SOURCE_API, true);
                            // An empty first page shows the same "nearby" message for every view.
                            if (conversationArray.size() <= 0) {
                                if (modelListener != null) {
                                    modelListener.showFeedError("my radar couldn\u2019t find any Pepo chats nearby...",
                                            "Select Popular Location",
                                            view
                                    );
                                }
                            }
                        }
                        // Network results are delivered with loadFromDb false, together with the
                        // pending flush flag and the latest parsed counts and statistics.
                        if (Conversation.this.modelListener != null) {
                            Conversation.this.modelListener.appendChatAdapter(conversationArray,
                                    chatTimestamp,
                                    viewName,
                                    false,
                                    flushAdapter,
                                    notificationCount,
                                    userStatistics
                            );
                        }
                        // The flush request is used up by one successful delivery.
                        Conversation.this.flushAdapter = false;
                    } else {
                        if (modelListener != null) {
                            // A failed response never reaches processChatResponse; the listener
                            // gets the "suppress_error" marker instead of a message.
                            modelListener.showFeedError("suppress_error",
                                    "", viewName
                            );
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown inside processChatResponse, is reported
                    // as onError(null), unlike network failures, which carry a VolleyError.
                    conversationError = "Something went wrong while fetching Conversations";
                    e.printStackTrace();
                    if (modelListener != null) {
                        modelListener.onError(null);
                    }
                }
            }
        };
    }

    /**
     * Affects only the next successful network delivery, after which chatsListener resets it.
     */
    public void setFlushAdapter(boolean flushAdapter) {
        this.flushAdapter = flushAdapter;
    }

    public void setLoadFromDb(boolean loadFromDb) {
        this.loadFromDb = loadFromDb;
    }

    /**
     * Always stores the new place. Only if a fetch was waiting and a listener exists does it
     * retitle the bar and refetch the first page without the database. Without a listener the wait
     * is cleared and no fetch happens.
     */
    @Override
    public void locationFetched(Place location) {
        this.mPlaceData = location;
        if (this.waitingForLocation) {
            this.waitingForLocation = false;
            if (this.modelListener != null) {
                this.modelListener.setAppBarTitle("Nearby", this.mPlaceData.getName());
                setLoadFromDb(false);
                this.processFetchConversationReq(null,
                        0,
                        this.mPlaceData
                );
            }
        }
    }

    /**
     * Ignores requestType and status. If a fetch was waiting, it shows a retry message and then
     * opens the location screen.
     */
    @Override
    public void askLocationPermissions(int requestType, Status status) {
        if (this.waitingForLocation) {
            this.waitingForLocation = false;
            if (this.modelListener != null) {
                this.modelListener.showFeedError("there was an error loading your location.",
                        "Try again",
                        viewName
                );
            }
            if (this.modelListener != null) {
                this.modelListener.openLocationFragment();
            }
        }
    }


    /**
     * Callbacks from this model to the screen; all are called only when a listener is set.
     */
    public static interface ConversationModelListener {
        /**
         * loadFromDb is true for cached pages and false for network and pushed results; pushed
         * results always carry timestamp 0 and no flush.
         */
        public void appendChatAdapter(
                ArrayList<FeedData> feedDataList,
                double timestamp,
                String viewName,
                boolean loadFromDb,
                boolean flushAdapter,
                int notificationCount,
                JSONObject userStats
        );

        /**
         * Gets null when the failure came from parsing rather than from the network.
         */
        public void onError(VolleyError error) ;

        public void setAppBarTitle(
                String title,
                String subtitle
        );

        /**
         * errorMsg "suppress_error" is passed as a marker when the server reports failure.
         */
        public void showFeedError(
                String errorMsg,
                String error_action,
                String viewName
        );

        public void openLocationFragment();

        /**
         * Looked up by activity_id when an "activity_updates" response arrives; a null result
         * skips that activity.
         */
        public FeedData getFeedData(String activityId);

        public void updateFeed(FeedData feedData);
    }

    /**
     * Reads the stored page for a view and timestamp, preloads the related entities, and delivers
     * the page with loadFromDb true. The JSON fields start empty, and among them only
     * conversationRelations is changed later.
     */
    private class FetchConversations extends AsyncTask< String, Void, String > {
        private double pTimestamp;
        private String view;
        private String scrollDir;
        private JSONObject chats;
        private JSONObject conversationAssociations;
        private JSONObject conversationPermission;
        private JSONObject conversationReadCounts;
        private JSONObject conversationStats;
        private JSONObject conversationRelations;
        private JSONObject conversationExtra;
        private JSONObject accessRequestStatuses;
        private JSONObject conversationCoHostIds;

        FetchConversations(String view, String scrollDir, double pTimestamp) {
            this.view = view;
            this.scrollDir = scrollDir;
            this.pTimestamp = pTimestamp;

            conversationStats = new JSONObject();
            conversationReadCounts = new JSONObject();
            conversationExtra = new JSONObject();
            conversationPermission = new JSONObject();
            chats = new JSONObject();
            conversationAssociations = new JSONObject();
            conversationRelations = new JSONObject();
            accessRequestStatuses = new JSONObject();
            conversationCoHostIds = new JSONObject();

            Log.d(getClass().getName(), "Fetching feed from database");
        }

        @Override
        protected String doInBackground(String... params) {
            // Repeats the nearby title and location step, then loads the page; the returned string
            // is not read by anything here.
            setNearbyLocationData(view);
            loadConversations();
            return "Fetching Conversations";
        }

        /**
         * Makes two passes over the stored rows: the first collects conversation and message ids
         * and the sort data, and the second builds FeedData and collects user and include ids for
         * batched loads.
         */
        public void loadConversations() {
            ArrayList<FeedData> cachedArray = new ArrayList<>();
            double cachedTimestamp = 0;
            JSONArray feedObjects = VisualFeed.getFeeds(this.view, this.pTimestamp);
            // An empty page returns without any callback, so the screen gets only the network
            // result.
            if (feedObjects.length() <= 0) return;
            try {
                ArrayList<Long> conv_array = new ArrayList<>();
                ArrayList<Long> msg_array = new ArrayList<>();
                ArrayList<Long> second_reply_ids = new ArrayList<>();

                String sortingKey = "";
                // Each row overwrites sortingKey and cachedTimestamp. The last row's key is applied
                // to every FeedData below, and its value becomes the next-page timestamp.
                for(int index = 0; index < feedObjects.length(); index++){
                    JSONObject feedObject = feedObjects.getJSONObject(index);
                    String entityType = feedObject.getString("entity_type");
                    sortingKey = feedObject.getString("sorting_key");

                    long msgId=0;
                    JSONObject payload = feedObject.getJSONObject("payload");
                    // message and reaction rows point at a message through payload.message_id, and
                    // reply rows through parent_message_id. conversation and any other kind leave
                    // msgId at 0.
                    switch (feedObject.getString("kind")){
                        case "message":
                            msgId = payload.optLong("message_id");
                            break;
                        case "conversation":
                            break;
                        case "reaction":
                            msgId = payload.optLong("message_id");
                            break;
                        case "reply":
                            long replyId = payload.optLong("reply_id");
                            msgId = payload.optLong("parent_message_id");
                            second_reply_ids.add(replyId);
                            break;
                    }

                    if(entityType.equalsIgnoreCase("conversation")) {
                        conv_array.add(feedObject.getLong("entity_id"));
                    }
                    // A row whose entity type is message always uses its own entity_id. Example: a
                    // reply row with parent_message_id 77 and a different entity type adds 77.
                    if(entityType.equalsIgnoreCase("message") || msgId > 0){
                        if(entityType.equalsIgnoreCase("message")) {
                            msgId = feedObject.getLong("entity_id");
                        }
                        msg_array.add(msgId);
                    }
                    cachedTimestamp = feedObject.getDouble(sortingKey);
                }
                // Loads all conversations and their creators in one batch before the FeedData
                // objects are built.
                fetchCachedConversations(conv_array, sortingKey);

                // All referenced messages are fetched in a single call; replies are passed as an
                // empty map.
                JSONObject messages = Message.fetchMessages(msg_array);
                JSONObject replies = new JSONObject();
                if (!view.equalsIgnoreCase("Friends")) {
                    this.conversationRelations = null;
                }

                ArrayList<String> allFeedIncludeIds = new ArrayList<>();
                // Filled once per row, so it matches the row count exactly.
                int[] userIds = new int[feedObjects.length()];
                for(int index = 0; index < feedObjects.length(); index ++) {
                    JSONObject feedObject = feedObjects.getJSONObject(index);
                    FeedData feedData = new FeedData(feedObject,
                        messages,
                        replies,
                        false,
                        sortingKey,
                        feedObject.optJSONObject("recent_activity_stats")
                    );
                    feedData.setToken(this.view);
                    cachedArray.add(feedData);
                    // Attachment and include ids of both the parent and the reply message are
                    // gathered so that they can be loaded in one call after the loop.
                    MessageItem messageItem = feedData.getParentMessage();
                    if(messageItem != null) {
                        ArrayList<String> attachments = messageItem.getAttachments();
                        if(attachments != null){
                            allFeedIncludeIds.addAll(attachments);
                        }
                        ArrayList<String> includes = messageItem.getIncludes();
                        if(includes != null) {
                            allFeedIncludeIds.addAll(includes);
                        }
                    }
                    MessageItem secondMessageItem = feedData.getReplyMessage();
                    if(secondMessageItem != null) {
                        ArrayList<String> attachments = secondMessageItem.getAttachments();
                        if(attachments != null){
                            allFeedIncludeIds.addAll(attachments);
                        }
                        ArrayList<String> includes = secondMessageItem.getIncludes();
                        if(includes != null) {
                            allFeedIncludeIds.addAll(includes);
                        }
                    }

                    userIds[index] = feedData.getUserId();
                }
                // Users and included entities are selected once for the whole page instead of once
                // per row.
                UserEntityModel.getInstance().selectEntitiesByIds(userIds);
                IncludedEntityModel.getInstance().selectEntitiesByStringId(allFeedIncludeIds);


                if (Conversation.this.modelListener != null) {
                    // The cached page is delivered with loadFromDb true and no flush; its
                    // timestamp is the sort value of the last row.
                    Conversation.this.modelListener.appendChatAdapter(cachedArray,
                            cachedTimestamp,
                            view,
                            true,
                            false,
                            notificationCount,
                            userStatistics
                    );
                }
            } catch (Exception ex) {
                // Any failure is logged and nothing is delivered for this page.
                ex.printStackTrace();
            }

        }

        /**
         * Narrows each conversation id to int with intValue and looks up each creator through
         * CachedEntityGetter. Creators are loaded, then the same ids are passed to ten
         * conversation entity models.
         */
        private void fetchCachedConversations(ArrayList<Long> conv_array, String sortingKey) {
            int[] conv_id_array = new int[conv_array.size()];
            int[] creator_id_array = new int[conv_array.size()];
            for(int pos = 0; pos < conv_id_array.length; pos++) {
                conv_id_array[pos] = conv_array.get(pos).intValue();
                // Reads the creator from the cached conversation data, one lookup per id.
                creator_id_array[pos] = CachedEntityGetter.getInstance()
                        .getConversationData(conv_id_array[pos]).getStartedBy();
            }
            UserEntityModel.getInstance().selectEntitiesByIds(creator_id_array);

            Log.d("Conversation",
                    "fetchCachedConversations ----> BEGIN"
            );
            ConversationEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationExtendedDetailsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationPermissionsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationRelationsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationReadCountsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationAssociationsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationStatsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationShareInfoEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            ConversationHostsInfoEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            HostInboxStatsEntityModel.getInstance().selectEntitiesByIds(conv_id_array);
            Log.d("Conversation",
                    "fetchCachedConversations ----> END"
            );
        }
    }

    /**
     * Writes one API page into the database off the main thread: each referenced message first,
     * then the feed row itself.
     */
    private class InsertConversation extends AsyncTask< String, Void, String > {
        String viewName;
        JSONObject messages;
        JSONArray feedObjects;
        JSONObject conversations;
        JSONObject conversationStats;
        JSONObject conversationPermission;
        JSONObject conversationReadCounts;
        JSONObject conversationAssociations;
        JSONObject recentActivityStats;
        JSONObject conversationExtra;
        JSONObject conversationRelations;
        private String sortingKey;
        boolean flushData;

        InsertConversation(
                final String viewName,
                JSONArray feedObjects,
                JSONObject conversations,
                JSONObject messages,
                JSONObject conversationStats,
                JSONObject conversationReadCounts,
                JSONObject conversationExtra,
                JSONObject conversationAssociations,
                JSONObject conversationPermission,
                JSONObject conversationRelations,
                boolean flushData,
                String sortingKey,
                JSONObject recentActivityStats
        ) {
            this.viewName = viewName;
            this.conversations = conversations;
            this.feedObjects = feedObjects;
            this.messages = messages;
            this.conversationStats = conversationStats;
            this.conversationReadCounts = conversationReadCounts;
            this.conversationExtra = conversationExtra;
            this.conversationAssociations = conversationAssociations;
            this.conversationPermission = conversationPermission;
            this.conversationRelations = conversationRelations;
            this.flushData = flushData;
            this.sortingKey = sortingKey;
            this.recentActivityStats = recentActivityStats;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A fresh load deletes the view's stored rows first, so the stored page matches
                // the new first page.
                if (this.flushData) {
                    VisualFeed.deleteAllFeeds(viewName);
                }
                for(int index = 0; index < this.feedObjects.length(); index++) {
                    JSONObject feedObj = this.feedObjects.getJSONObject(index);
                    long msgId = 0;
                    String entityType = feedObj.getString("entity_type");
                    JSONObject payload = feedObj.getJSONObject("payload");
                    // Uses the same id rules as loadConversations: message and reaction use
                    // message_id, reply uses parent_message_id, and other kinds store no message.
                    switch (feedObj.getString("kind")){
                        case "message":
                            msgId = payload.optLong("message_id");
                            break;
                        case "conversation":
                            break;
                        case "reaction":
                            msgId = payload.optLong("message_id");
                            break;
                        case "reply":
                            msgId = payload.optLong("parent_message_id");
                            break;
                    }
                    if(entityType.equalsIgnoreCase("message") || msgId > 0){
                        if(entityType.equalsIgnoreCase("message")) {
                            msgId = feedObj.getLong("entity_id");
                        }
                        // The message is looked up by its id as a string; a missing key throws and
                        // the remaining rows are not written.
                        JSONObject messageObj = this.messages.getJSONObject(String.valueOf(msgId));
                        Message.addUpdateMessage(messageObj,
                                messageObj.getLong("conversation_id"),
                                true,
                                null,
                                null
                        );
                    }

                    // Stores the row under this view and sort field, with recent activity stats
                    // for its result id when the response has them.
                    VisualFeed.addUpdateVisualFeed(feedObj,
                            this.viewName,
                            this.sortingKey,
                            this.recentActivityStats == null ? null: this.recentActivityStats.optJSONObject(feedObj.getString("id"))
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Conversation Block Executed";
        }
    }

    /**
     * The null check keeps repeated calls from building a second receiver.
     */
    protected void initBroadcastReceiver() {

        if (null == mMessageReceiver) {
            mMessageReceiver = new PepoBroadcastReceiver(this, AppGlobals.application);
        }
    }

    @Override
    public void setBroadcastReceiverIntentFilterActions(final IntentFilter intentFilter) {
        intentFilter.addAction("view");
    }

    @Override
    public void onBroadcastReceive(final Context context, final Intent intent) {
        if ("view".equalsIgnoreCase(intent.getAction())) {
            onMessageReceived(intent);
        }
    }

    /**
     * Parses the intent's "data" extra and ignores pushes not meant for this view. Matching pushes
     * are parsed as node results without database writes, and appended only when they produce at
     * least one new entry.
     */
    protected void onMessageReceived(Intent intent) {
        try {
            JSONObject chatObj = new JSONObject(intent.getStringExtra("data"));
            Log.d("receiver", "Got message: " + chatObj.toString());
            ConversationResponse conversationResponse = new ConversationResponse(chatObj);
            if (conversationResponse.hasView(this.viewName)) {
                JSONObject chatDataObj = conversationResponse.getData();
                String resultType = chatDataObj.optString("result_type");
                // processChatResponse expects a success flag on the object
                try {
                    // processChatResponse requires a "success" flag, and the pushed data object
                    // has none, so it is added as true.
                    chatDataObj.put("success", true);
                    processChatResponse(chatDataObj, SOURCE_NODE, false);
                    // Activity updates leave the list empty, so they update entries through
                    // updateFeed without calling appendChatAdapter here.
                    if (conversationArray.size() > 0) {
                        if (Conversation.this.modelListener != null) {
                            Conversation.this.modelListener.appendChatAdapter(conversationArray,
                                    0,
                                    viewName,
                                    false,
                                    false,
                                    notificationCount,
                                    userStatistics
                            );
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared by every fetchChats request; it forwards the VolleyError unchanged.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (Conversation.this.modelListener != null) {
                Conversation.this.modelListener.onError(error);
            }
        }
    };

}
