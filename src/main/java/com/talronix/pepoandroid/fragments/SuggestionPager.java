/*
 * Fetches pages of message-post channel suggestions for a query, tags, message type and location.
 * It sends one request at a time and gives each response to a callback along with the page it
 * asked for. The loading flag blocks new requests until the current one answers or fails.
 */
package com.talronix.pepoandroid.fragments;

import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SuggestionPager {

    /**
     * Holds the last page asked for; loadNextPage advances it and a failed request moves it back.
     */
    int page;
    private String location, messageType;
    private JSONArray tags;
    private String query;
    private boolean loading;
    private int requestedPage;

    private final SuggestionCallback callback;

    SuggestionPager(SuggestionCallback callback) {
        this.callback = callback;
        this.page = 1;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    /**
     * A new search restarts at page 1. If a request is still in flight, the query and page are
     * reset but nothing is sent.
     */
    public void search(String query) {
        this.query = query;
        page = 1;
        requestPage(query, page);
    }

    public void loadNextPage() {
        if (loading) return;
        // The page advances only when a request can start. For example, page 2 becomes 3 and page
        // 3 is requested.
        requestPage(query, ++page);
    }

    private void requestPage(String query, final int targetPage) {
        if (loading) return;
        loading = true;
        requestedPage = targetPage;

        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();

            // setTags must have been called with a non-null array before the first request.
            if (tags.length() > 0) {
                params.put("tags", tags);
            }

            params.put("message_type", messageType);

            if (!TextUtils.isEmpty(location)) {
                // The location is kept as a JSON string and parsed into an object here.
                params.put("location", new JSONObject(location));
            }

            params.put("page", targetPage);

            if (!TextUtils.isEmpty(query)) params.put("q", query);

            // Method 0 is Volley's GET.
            ApiJsonRequest apiJsonRequest = ApiJsonRequest.create(0, "api/v1/conversation/message-post-suggestion-v2", params, null, responseListener, errorListener);
            apiJsonRequest.setTag("ChannelSuggestion");
            requestQueue.add(apiJsonRequest);

        } catch (JSONException je) {
            // Only a JSON error clears loading here.
            je.printStackTrace();
            loading = false;
        }
    }

    Response.ResponseListener<JSONObject> responseListener = new Response.ResponseListener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // loading is cleared after the callback runs, so a loadNextPage call made from inside
            // onResult is ignored.
            callback.onResult(response, requestedPage);
            loading = false;
        }
    };

    // A failed request frees the pager and gives its page back, so the next scroll asks for that
    // page again; the callback gets a null response, as for a failed answer.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            page = requestedPage - 1;
            loading = false;
            callback.onResult(null, requestedPage);
            ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
        }
    };

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    interface SuggestionCallback {
        void onResult(JSONObject data, int page);
    }
}
