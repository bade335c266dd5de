/*
 * Sends an optional JSONObject body as text and parses the whole reply body as a JSONObject, with
 * any headers supplied by a subclass through getExtraHeaders.
 */
package com.talronix.pepoandroid.volley.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talronix.pepoandroid.volley.Response;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonBodyRequest that sends a JSONObject and parses the answer as one.
 */
public class JsonObjectRequest extends JsonBodyRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body object is passed on as null rather than as the string "null".
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    /**
     * The headers a subclass sends; none here.
     */
    protected Map<String, String> getExtraHeaders() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = getExtraHeaders();
        // A subclass that returns null still yields an empty map, so the request always gets a
        // non-null header map.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to utf-8; any decoding
            // or JSON error becomes a ParseError for the error listener.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return com.android.volley.Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return com.android.volley.Response.error(new ParseError(e));
        }
    }
}
