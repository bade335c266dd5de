/*
 * Loads a conversation host's inbox from the server and turns each tab's JSON into objects handed
 * to a HostInboxListener. getInbox fetches the landing tab, records the allowed tabs, warning,
 * filter and stats, signals onGetInboxResponse, then routes the same response to processPosts,
 * processCohosts or processJoins according to meta.current_tab. Posts are paged in both
 * directions: processPosts widens a window of page numbers and keeps the server's up and down
 * payloads, which getPosts merges into later requests, and a short page triggers one extra fetch
 * per open direction. declinePost sends an ignore call and reports the returned post, and every
 * result reaches the caller only through listener callbacks.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.pojos.ConversationMessage;
import com.talronix.pepoandroid.pojos.ProfileSummary;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts are built with this object as their ConversationMessageListener, so their browser and
 * profile requests come back here and are forwarded to mListener.
 */
public class HostInbox implements ConversationMessage.ConversationMessageListener {

    /**
     * Tab identifiers sent as supported_tabs on every inbox request; the same three names are
     * matched against current_tab when the response arrives.
     */
    private final JSONArray SUPPORTED_TABS = new JSONArray();
    private HostInboxListener mListener;
    private long mChatId;
    /**
     * Tabs reported by the server in inbox_tabs; stays an empty array until a successful response
     * carries that key.
     */
    private JSONArray allowedTabs = new JSONArray();
    private String currentTabName;
    private JSONObject warning;
    private JSONObject hostInboxStats;
    private boolean postsHasUpPage = false;
    private boolean postsHasDownPage = false;
    /**
     * postsFirstPage and postsLastPage hold the lowest and highest post page seen so far. Starting
     * at Integer.MAX_VALUE and 0 makes the first page pass both the <= and >= tests in
     * processPosts, so it sets both ends: a first response with page 3 gives first 3 and last 3,
     * and a later page 4 moves only the last end.
     */
    private int postsFirstPage = Integer.MAX_VALUE;
    private int postsLastPage = 0;
    /**
     * Key/value sets from the server that are copied into the params of the next request in that
     * direction; null when the server reports no page there.
     */
    private JSONObject upPagePayload = null;
    private JSONObject downPagePayload = null;
    /**
     * Holds the last "err" object from an unsuccessful inbox response; an empty object until one
     * arrives.
     */
    private JSONObject error = new JSONObject();
    /**
     * Limits the automatic follow-up fetch in processPosts to the first short page handled by this
     * instance; it is never set back to false here.
     */
    private boolean continousReqSent = false;
    /**
     * Filter reported by the server for the posts tab, taken from the inbox response or from the
     * first posts response that carries one while this is still empty.
     */
    private String initialFilter = null;

    /**
     * The listener may be null; every callback below checks it before calling.
     */
    public HostInbox(HostInboxListener listener, long chatId) {
        mListener = listener;
        mChatId = chatId;
        SUPPORTED_TABS.put("ama_post_requests");
        SUPPORTED_TABS.put("co_host_requests");
        SUPPORTED_TABS.put("participation_requests");
    }

    public void setListener(HostInboxListener listener) {
        mListener = listener;
    }

    /**
     * Requests the inbox for mChatId. landing_tab is sent only for a non-empty tabName, and
     * landing_entity_id only together with a tab and a positive id; otherwise the server chooses
     * the tab. If building the request throws, the exception is printed, nothing is queued and the
     * listener gets no callback.
     */
    public void getInbox(String tabName, long entityId) {
        try {
            RequestQueue mRequestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            String url = String.format(Locale.US, "api/v1/conversation/%d/inbox", mChatId);
            params.put("supported_tabs", SUPPORTED_TABS);
            if(!TextUtils.isEmpty(tabName)){
                params.put("landing_tab", tabName);
                if(entityId > 0){
                    params.put("landing_entity_id", entityId);
                }
            }
			ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET, url, params, null, getInboxListener(),getInboxErrorListener());
			request.setTag("getInbox");
			mRequestQueue.add(request);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getInboxListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // State fields are set before onGetInboxResponse is called, so the callback
                    // can already read getAllowedTabs, getCurrentTabName, getInitialFilter and
                    // getHostInboxStats. The tab's items follow through the matching add callback;
                    // a current_tab outside the three supported names produces only
                    // onGetInboxResponse.
                    if(response.optBoolean("success")){
                        JSONObject data = response.getJSONObject("data");
                        // optJSONObject yields null when the response has no warning, so an
                        // earlier warning is cleared.
                        warning = response.optJSONObject("warning");
                        if(data.has("inbox_tabs")){
                            allowedTabs = data.getJSONArray("inbox_tabs");
                        }
                        JSONObject meta = data.getJSONObject("meta");
                        currentTabName = meta.getString("current_tab");
                        // Only the posts tab takes its filter from meta here; the other tabs leave
                        // initialFilter untouched.
                        if(currentTabName.equalsIgnoreCase("ama_post_requests") && meta.has("filter")){
                            initialFilter = meta.getString("filter");
                        }
                        if(data.has("inbox_stats")) {
                            JSONObject inboxStats = data.getJSONObject("inbox_stats");
                            // inbox_stats is keyed by the conversation id as a string;
                            // hostInboxStats becomes null when there is no entry for mChatId.
                            hostInboxStats = inboxStats.optJSONObject(String.valueOf(mChatId));
                        }
                        if(mListener != null){
                            mListener.onGetInboxResponse(response.optBoolean("success"));
                        }

                        if(currentTabName.equalsIgnoreCase("ama_post_requests")) {
                            processPosts(response);
                        }
                        else if(currentTabName.equalsIgnoreCase("co_host_requests")){
                            processCohosts(response);
                        }
                        else if(currentTabName.equalsIgnoreCase("participation_requests")){
                            processJoins(response);
                        }

                    }else{
                        // The error is stored before the listener is told, so
                        // onGetInboxResponse(false) can read it through getError.
                        error = response.getJSONObject("err");
                        if(mListener != null){
                            mListener.onGetInboxResponse(response.optBoolean("success"));
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getInboxErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures report false but leave error holding whatever it held before.
                try {
                    if(mListener != null){
                        mListener.onGetInboxResponse(false);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    public JSONArray getAllowedTabs() {
        return allowedTabs;
    }

    public JSONObject getError() {
        return error;
    }

    /**
     * Fetches one page of posts. reload clears the page window and both payloads and always sends
     * a request carrying only the filter. Otherwise a request goes out only for direction "up" or
     * "down" when that side has a stored payload; with no request, the listener receives an empty
     * list so the caller stops waiting. Example: reload false, direction "up", postsHasUpPage
     * false, so addPostsToAdapter gets an empty list and no network call is made.
     */
    public void getPosts(String filter, String direction, boolean reload) {
        try {
            boolean proceedWithRequest = false;
            RequestQueue mRequestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            String url = String.format(Locale.US, "api/v1/conversation/%d/inbox/ama-posts", mChatId);
            if(!TextUtils.isEmpty(filter)){
                // The filter is lowercased before sending, whatever case the caller used.
                params.put("filter", filter.toLowerCase());
            }
            if(reload) {
                postsFirstPage = Integer.MAX_VALUE;
                postsHasUpPage = false;
                upPagePayload = null;
                postsLastPage = 0;
                postsHasDownPage = false;
                downPagePayload = null;
                proceedWithRequest = true;
            }else if(direction != null){
                if(direction.equalsIgnoreCase("down") && postsHasDownPage && downPagePayload != null) {
                    // Each payload entry overwrites the same key in params, so a payload "filter"
                    // wins over the caller's. getString turns numeric payload values into their
                    // text form.
                    Iterator<String> iter = downPagePayload.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        params.remove(key);
                        params.put(key, downPagePayload.getString(key));
                    }
                    proceedWithRequest = true;
                }else if(direction.equalsIgnoreCase("up") && postsHasUpPage && upPagePayload != null){
                    Iterator<String> iter = upPagePayload.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        params.remove(key);
                        params.put(key, upPagePayload.getString(key));
                    }
                    proceedWithRequest = true;
                }
            }
            if(proceedWithRequest) {
                ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET, url, params, null, getPostsListener(), getPostsErrorListener());
                request.setTag("getPosts");
                mRequestQueue.add(request);
            }else{
                if(mListener != null){
                    mListener.addPostsToAdapter(new ArrayList<ConversationMessage>());
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getPostsListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    processPosts(response);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getPostsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if(mListener != null){
                        mListener.addPostsToAdapter(new ArrayList<ConversationMessage>());
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Shared by the inbox response and getPosts responses: it moves the page window, builds one
     * ConversationMessage per post that is not deleted, and delivers the list. When success is
     * false an empty list is delivered. A JSONException anywhere, such as a post whose user has no
     * user_profiles entry, ends the method before any delivery for that page.
     */
    private void processPosts(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            ArrayList<ConversationMessage> posts = new ArrayList<>();
            if(success) {
                JSONObject data = response.getJSONObject("data");
                JSONObject metaData = data.getJSONObject("meta");
                // The down payload follows the lowest page seen and the up payload the highest, so
                // each edge moves only outward. Example: window 3..4 and a response for page 2
                // gives first 2 with page 2's down payload, while last stays 4 because 2 < 4.
                if(metaData.getInt("page") <= postsFirstPage) {
                    postsFirstPage = metaData.getInt("page");
                    postsHasDownPage = metaData.getInt("has_down_page") == 1 ? true : false;
                    if (postsHasDownPage) {
                        downPagePayload = metaData.getJSONObject("down_page_payload");
                    } else {
                        downPagePayload = null;
                    }
                }
                if(metaData.getInt("page") >= postsLastPage) {
                    postsLastPage = metaData.getInt("page");
                    postsHasUpPage = metaData.getInt("has_up_page") == 1 ? true : false;
                    if (postsHasUpPage) {
                        upPagePayload = metaData.getJSONObject("up_page_payload");
                    } else {
                        upPagePayload = null;
                    }
                }
                if(metaData.has("filter")){
                    if(TextUtils.isEmpty(initialFilter)) {
                        initialFilter = metaData.getString("filter");
                    }
                }

                // result_type names the key of the array that holds the posts.
                JSONArray posts_array = data.getJSONArray(data.getString("result_type"));
                int size = posts_array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject post = posts_array.getJSONObject(i);
                    // deleted posts are skipped
                    if(post.has("status") && "deleted".equalsIgnoreCase(post.getString("status"))){
                        continue;
                    }
                    long userId = post.getLong("user_id");
                    JSONObject userProfiles = data.getJSONObject("user_profiles");
                    // Fields of the matching users entry, except id, are copied as strings into
                    // the user_profiles entry; that object belongs to the response data, so the
                    // merge changes it in place.
                    JSONObject userProfile = userProfiles.getJSONObject(String.valueOf(userId));
                    JSONObject userMap = data.getJSONObject("users");
                    JSONObject resolvedUser = userMap.getJSONObject(String.valueOf(userId));
                    if(resolvedUser != null){
                        Iterator<String> iter = resolvedUser.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if(!key.equalsIgnoreCase("id")) {
                                userProfile.put(key, resolvedUser.getString(key));
                            }
                        }
                    }
                    String currentCityId = userProfile.optString("current_city_id");
                    if(!TextUtils.isEmpty(currentCityId)){
                        JSONObject ieList = data.optJSONObject("included_entities");
                        if(ieList != null) {
                            JSONObject ieData = ieList.optJSONObject(currentCityId);
                            if (ieData != null) {
                                ieData.optJSONObject("payload");
                            }
                        }
                    }

                    // For an accepted post, the message named by content.accepted_message_id is
                    // stored through Message.addUpdateMessage before the post is wrapped; this
                    // runs only when the response includes messages.
                    if(post.has("status") && "Accepted".equalsIgnoreCase(post.getString("status")) && data.has("messages")){
                        JSONObject postContent = post.getJSONObject("content");
                        String acceptedMessageId = postContent.getString("accepted_message_id");
                        JSONObject messages = data.getJSONObject("messages");
                        JSONObject acceptedMessage = messages.getJSONObject(acceptedMessageId);
                        Message.addUpdateMessage(acceptedMessage, mChatId, true, null,null);
                    }
                    ConversationMessage conversationMessage = new ConversationMessage(post, userId, this);
                    posts.add(conversationMessage);
                }
                if(mListener != null){
                    mListener.addPostsToAdapter(posts);
                }
                // When fewer than 10 posts survive, one follow-up request per direction with a
                // stored payload is sent, the first time only. Example: 4 posts with both sides
                // open gives two getPosts calls; their replies come back through this method,
                // where continousReqSent stops further chaining.
                if(posts.size() < 10 && !continousReqSent){
                    continousReqSent = true;
                    if(postsHasUpPage && upPagePayload != null){
                        getPosts(metaData.getString("filter"), "up", false);
                    }
                    if(postsHasDownPage && downPagePayload != null){
                        getPosts(metaData.getString("filter"), "down", false);
                    }
                }
            }else{
                if(mListener != null){
                    mListener.addPostsToAdapter(posts);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the returned user objects through UserEntityModel, then builds one ProfileSummary per
     * item id from the shared profile and common-friends maps, either of which may be null. When
     * success is false nothing is delivered.
     */
    private void processCohosts(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if(success) {
                ArrayList<ProfileSummary> cohosts = new ArrayList<>();
                JSONObject data = response.getJSONObject("data");
                String dataType = data.getString("result_type");
                JSONObject userProfiles = data.optJSONObject("user_profiles");
                JSONObject userCommonFriends = data.optJSONObject("user_common_friends");

                JSONArray cohosts_array = data.getJSONArray(dataType);
                UserEntityModel.getInstance().insertOrUpdateEntitiesArray(cohosts_array);
                int size = cohosts_array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject cohostObj = cohosts_array.getJSONObject(i);
                    long userId = cohostObj.getLong("id");
                    ProfileSummary cohost = new ProfileSummary(userId, userProfiles, userCommonFriends);
                    cohosts.add(cohost);
                }

                if(mListener != null){
                    mListener.addCohostsToAdapter(cohosts);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same flow as processCohosts for participation requests, delivered through addJoinsToAdapter.
     */
    private void processJoins(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if(success) {
                ArrayList<ProfileSummary> joins = new ArrayList<>();
                JSONObject data = response.getJSONObject("data");
                String dataType = data.getString("result_type");
                JSONArray joins_array = data.getJSONArray(dataType);
                JSONObject userProfiles = data.optJSONObject("user_profiles");
                JSONObject userCommonFriends = data.optJSONObject("user_common_friends");
                UserEntityModel.getInstance().insertOrUpdateEntitiesArray(joins_array);
                int size = joins_array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject joinObj = joins_array.getJSONObject(i);
                    long userId = joinObj.getLong("id");
                    ProfileSummary join = new ProfileSummary(userId, userProfiles, userCommonFriends);
                    joins.add(join);
                }

                if(mListener != null){
                    mListener.addJoinsToAdapter(joins);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a map of included entities through IncludedEntityModel.
     */
    private void processEntities(JSONObject entities) {
        IncludedEntityModel.getInstance().insertOrUpdateEntitiesMap(entities);
    }

    /**
     * Sends an ignore request for one post, naming this conversation in conversation_id; the
     * outcome arrives as declinePostSuccess or declinePostFailure.
     */
    public void declinePost(long postId) {
        try{
            RequestQueue mRequestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            String url = String.format(Locale.US, "api/v1/ama-post/%d/ignore", postId);
            try {
                params.put("conversation_id", mChatId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiJsonRequest request = new ApiJsonRequest(com.android.volley.Request.Method.POST, url, params, null, declinePostListener(), declinePostErrorListener());
            request.setTag("declinePost");
            mRequestQueue.add(request);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> declinePostListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        JSONObject data = response.getJSONObject("data");
                        JSONObject amaPosts = data.getJSONObject("ama_posts");
                        if(mListener != null){
                            // ama_posts is a map keyed by post id; only its first entry is passed
                            // to the listener.
                            String firstKey = amaPosts.keys().next();
                            mListener.declinePostSuccess(amaPosts.getJSONObject(firstKey));
                        }
                    }else{
                        if(mListener != null){
                            mListener.declinePostFailure();
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener declinePostErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if(mListener != null){
                        mListener.declinePostFailure();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * launchBrowser and loadProfile come from the ConversationMessage objects built in
     * processPosts and are passed straight to mListener when one is set.
     */
    @Override
    public void launchBrowser(String url, String webTitle, String openAction) {
        if(mListener != null){
            mListener.launchBrowser(url, webTitle, openAction);
        }
    }

    @Override
    public void loadProfile(long userId) {
        if(mListener != null){
            mListener.loadProfile(userId);
        }
    }

    public String getCurrentTabName() {
        return currentTabName;
    }

    /**
     * Lets the caller replace or clear the warning that each successful inbox response otherwise
     * sets.
     */
    public void setWarning(JSONObject warning) {
        this.warning = warning;
    }

    public JSONObject getWarning() {
        return warning;
    }

    public String getInitialFilter() {
        return initialFilter;
    }

    public JSONObject getHostInboxStats() {
        return hostInboxStats;
    }

    /**
     * Each request path ends in these callbacks: getInbox in onGetInboxResponse plus one add call
     * for the current tab, getPosts in addPostsToAdapter even with an empty list, and declinePost
     * in the success or failure callback.
     */
    public interface HostInboxListener{
        void onGetInboxResponse(boolean success);
        void declinePostSuccess(JSONObject post);
        void declinePostFailure();
        void addPostsToAdapter(ArrayList<ConversationMessage> posts);
        void addCohostsToAdapter(ArrayList<ProfileSummary> cohosts);
        void addJoinsToAdapter(ArrayList<ProfileSummary> joins);
        void launchBrowser(String url, String webTitle, String openAction);
        void loadProfile(long userId);
    }
}
