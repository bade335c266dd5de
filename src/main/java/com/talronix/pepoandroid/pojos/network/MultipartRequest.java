/*
 * Volley multipart request that sends each top-level field of a JSON object as a text part with
 * gzip enabled, and reports success as the HTTP status code instead of a parsed body. Parts are
 * added once, in the constructor. When the caller passes no error listener, a default one shows
 * timeout or connection toasts.
 */
package com.talronix.pepoandroid.pojos.network;

import android.util.Log;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talronix.pepoandroid.volley.Response;

import java.util.Iterator;

import org.json.JSONObject;

public class MultipartRequest extends com.talronix.pepoandroid.volley.requests.MultipartRequest<Integer> {

    /**
     * Source of the text parts, read only while the constructor runs.
     */
    private final JSONObject params;
    /**
     * Unlike ApiJsonRequest's default, this does not act on 401. It only shows toasts, and only
     * while AppGlobals.isOnline is set.
     */
    private static final Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError != null && volleyError.getCause() != null) {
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

    public MultipartRequest(int method, String urlEndPoint, JSONObject jsonRequest, Response.Listener intResponseListener, Response.ErrorListener errorListener) {
        super(method,urlEndPoint,intResponseListener,errorListener != null ? errorListener : defaultErrorListener);
        this.params = jsonRequest;
        // params must be assigned before this call, and jsonRequest must be non-null, because the
        // parts are read from it here.
        addMultipartParams();
        setGzipEnabled(true);
    }

    private void addMultipartParams() {
        Iterator<String> keys = params.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                // getString also returns non-string values as text; if one key fails, its
                // exception is printed and that key is skipped while the rest are still added.
                String value = params.getString(key);
                // Every key and value goes to the debug log.
                Log.d("Multipart Params Added:","key:"+key + ":value"+value);
                addTextPart(key,value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected com.android.volley.Response<Integer> parseNetworkResponse(NetworkResponse networkResponse) {
        Log.d(this.getClass().getName(),"network response:"+networkResponse);
        com.android.volley.Response<Integer> response;
        try {
            // The body is not parsed: the result is the status code alone, e.g. 200, with cache
            // headers from the response, and any exception here becomes a ParseError.
            response = com.android.volley.Response.success(
                    Integer.valueOf(networkResponse.statusCode),
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (Exception e) {
            response = com.android.volley.Response.error(new ParseError(e));
        }
        return response;
    }

}
