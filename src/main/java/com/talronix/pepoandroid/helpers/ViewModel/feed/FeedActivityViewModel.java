/*
 * Supplies the main feed's endpoint and content store to the shared logic in FeedViewModel, and
 * turns on the merging of locally pending chat messages into pages that replace the list. It also
 * queues a separate GET request for the unread-post delta.
 */
package com.talronix.pepoandroid.helpers.ViewModel.feed;

import android.util.Log;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedContentEM;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;

import org.json.JSONObject;

public class FeedActivityViewModel extends FeedViewModel {

    private static String logTag = "FeedActivityVM";
    private static boolean debug = false;

    @Override
    protected String getApiPath() {
        return "api/v1/feed/";
    }

    @Override
    protected BaseContentEM getContentEM() {
        return FeedContentEM.getInstance();
    }

    /**
     * Queues a GET to the unread-delta endpoint with an empty parameter object, passing no
     * response listener and no error listener.
     */
    public void fetchNewPostCount(){
        RequestQueue requestQueue = VolleyManager.getRequestQueue();
        JSONObject params = new JSONObject();
        ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET, "api/v1/feed/unread-delta", params, null, null, null);
        requestQueue.add(request);
        if (debug) {
            Log.d(logTag, "fetchNewPostCount done");
        }
    }

    /**
     * Returning true makes FeedViewModel load pending messages during construction and splice
     * their content ids into every page that replaces the list.
     */
    @Override
    protected boolean supportsPending() {
        return true;
    }
}
