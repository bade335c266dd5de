/*
 * Builds Volley JSON requests against a base URL taken from the api.base system property, with a
 * fixed fallback. create() flattens the JSON body into a query string, then the constructor
 * prefixes the base URL, chooses an error listener and sets the retry policy. getHeaders adds
 * Basic authorization, a JSON content type, and device and app identification headers to each
 * request. The shared default error listener shows toasts for failures and, on a 401 while logged
 * in, restarts the app and logs out.
 */
package com.talronix.pepoandroid.pojos.network;

import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonRequest extends com.talronix.pepoandroid.volley.requests.JsonObjectRequest {
    /**
     * Handed to the superclass through getExtraHeaders; it is whatever the caller passed, null
     * included.
     */
    private final Map<String,String> extraHeaders;
    /**
     * Reference captured when the request object is created; getHeaders reads the device id from
     * it.
     */
    SharedPreferences preferences = AppGlobals.preferences;
    /**
     * Flag 2 is Base64.NO_WRAP, so the encoded value carries no line break that would break the
     * Authorization header.
     */
    String basicCredentials = Base64.encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes(), 2);
    /**
     * A 401 while a user is logged in restarts the app and logs out. A 401 with no logged-in user
     * falls through to the connect toast below. Toasts only appear while AppGlobals.isOnline
     * is set, and errors with no cause are ignored.
     */
    private static final Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Only errors that carry a cause are handled, and that cause, not the VolleyError
            // itself, picks the branch.
            if (volleyError != null && volleyError.getCause() != null) {
                if (volleyError.getCause() instanceof ClientError) {
                    ClientError clientError = (ClientError) volleyError.getCause();
                    // The 401 check also needs a network response; logout runs after the restart
                    // call, and returning skips the toasts.
                    if (clientError.networkResponse != null && clientError.networkResponse.statusCode == 401 && CommonUtils.isUserLoggedIn()) {
                        CommonUtils.restartApp();
                        new ProfileEditor().logout();
                        return;
                    }
                }
                if (volleyError.getCause() instanceof TimeoutError) {
                    if (AppGlobals.isOnline) {
                        CommonUtils.showErrorToast("Oops! Request Timeout.", Toast.LENGTH_SHORT);
                    }
                } else {
                    if(AppGlobals.isOnline) {
                        CommonUtils.showErrorToast("Oops! Unable to Connect", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    };

    public static Response.ErrorListener getDefaultErrorListener() {
        return defaultErrorListener;
    }

    /**
     * If building the query string throws, including on a null body, the request goes out to the
     * endpoint without query parameters.
     */
    public static ApiJsonRequest create(int method, String urlEndPoint, JSONObject jsonRequest, Map<String, String> extraHeaders, Response.Listener<JSONObject> jsonRequestResponseListener, Response.ErrorListener errorListener) {
        String url = urlEndPoint;
        try {
            url = appendQueryParams(urlEndPoint, jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiJsonRequest(method, url, jsonRequest, extraHeaders, jsonRequestResponseListener, errorListener);
    }

    /**
     * Appends each top-level key as a query parameter: array elements as key[]=value, nested
     * object members as key[member]=value, anything else as key=value. Only values are
     * URL-encoded, and the count of parameters already written chooses '?' for the first and '&'
     * after. E.g. {"ids":[1,2],"q":"a b"}, iterated ids then q, gives url?ids[]=1&ids[]=2&q=a+b;
     * an empty array adds nothing.
     */
    public static String appendQueryParams(String url, JSONObject jsonRequest) throws JSONException {
        StringBuilder urlBuilder = new StringBuilder(url);
        int i = 0;
        for(Iterator<String> iter = jsonRequest.keys(); iter.hasNext();) {
            String key = iter.next();
            Object value = jsonRequest.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int j = 0; j < array.length(); j++) {
                    String urlEncodedValue = urlEncode(array.get(j));
                    if (i == 0) {
                        urlBuilder.append("?");
                    } else {
                        urlBuilder.append("&");
                    }
                    urlBuilder.append(key).append("[]").append("=").append(urlEncodedValue);
                    i++;
                }
            } else if (value instanceof JSONObject) {
                JSONObject obj = ((JSONObject) value);
                for (Iterator<String> iterator = obj.keys(); iterator.hasNext();) {
                    String objKey = iterator.next();
                    if (i == 0) {
                        urlBuilder.append("?");
                    } else {
                        urlBuilder.append("&");
                    }
                    // Objects are flattened one level only; a deeper object or array is sent as
                    // its encoded JSON text.
                    urlBuilder.append(key).append("[" + objKey +"]").append("=").append(urlEncode(obj.get(objKey)));
                    i++;
                }
            } else {
                if(i == 0) {
                    urlBuilder.append("?");
                } else {
                    urlBuilder.append("&");
                }
                urlBuilder.append(key).append("=").append(urlEncode(value));
                i++;
            }
        }

        return urlBuilder.toString();
    }

    private static String urlEncode(Object obj) {
        // String.valueOf turns null into "null" and a JSONObject or JSONArray into its JSON text
        // before encoding.
        String urlEncodedValue = String.valueOf(obj);
        try {
            return URLEncoder.encode(urlEncodedValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is unsupported; the value then goes out unencoded.
        return urlEncodedValue;
    }

    @Override
    protected Map<String, String> getExtraHeaders() {
        return this.extraHeaders;
    }

    public ApiJsonRequest(int method, String urlEndPoint, JSONObject jsonRequest, Map<String, String> extraHeaders, Response.Listener<JSONObject> jsonRequestResponseListener, Response.ErrorListener errorListener) {
        // A listener passed by the caller wins; otherwise a body with suppress_error set to true
        // gets no listener, and every other request gets the default one. The endpoint is appended
        // to the base URL as given.
        super(method, System.getProperty("api.base", "https://api.example/") + urlEndPoint, jsonRequest, jsonRequestResponseListener, errorListener != null ? errorListener : jsonRequest != null && jsonRequest.optBoolean("suppress_error") ? null : getDefaultErrorListener());
        this.extraHeaders = extraHeaders;
        // Volley's DefaultRetryPolicy adds timeout × multiplier on each retry, so with 1.0 the
        // timeout doubles each time, e.g. 10000 ms, then 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(AppGlobals.connectTimeoutMs, AppGlobals.maxRetries, 1.0F));
    }

    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }

        @Override
        public Map<String, String> getHeaders() {
            Map<String,String> headerMap = super.getHeaders();
            // An empty map, such as the immutable Collections.emptyMap(), is replaced so the puts
            // below cannot throw; a non-empty map from the superclass is extended in place.
            if(headerMap == null || headerMap.equals(Collections.emptyMap())){
                headerMap = new HashMap<>();
            }
            // Falls back to an empty string when no device id has been stored.
            String deviceID = preferences.getString("device_id","");
            String deviceModel = android.os.Build.MODEL;
            String deviceName = android.os.Build.DEVICE;
            // Each put overwrites any header of the same name that came from the superclass.
            headerMap.put("Authorization", "Basic " + basicCredentials);
            headerMap.put("Content-Type", "application/json");
            headerMap.put("P-DEVICE-ID", deviceID);
            headerMap.put("P-OS-NAME", "android");
            headerMap.put("P-APP-VERSION", AppGlobals.appVersion);
            headerMap.put("P-BUNDLE-VERSION", AppGlobals.bundleVersion);
            headerMap.put("P-MODEL", deviceModel);
            headerMap.put("P-OS-VERSION", android.os.Build.VERSION.INCREMENTAL);
            headerMap.put("P-BUNDLE-ID", AppGlobals.bundleId);
            headerMap.put("P-HARDWARE-TYPE", deviceName);
            headerMap.put("P-API-VERSION", AppGlobals.apiVersion);
            return headerMap;
        };
}
