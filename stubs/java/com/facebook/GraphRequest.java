// Stand-in for the Facebook Android SDK's GraphRequest (com.facebook.android:facebook-core).
// No Graph server is reached: executeAsync answers on the main thread. Without a valid access token
// it is an error response (no Facebook session), as the SDK does for a request that fails on the
// client; with one, a success whose object holds only the user id for "me" and is empty otherwise.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final GraphResponse response = accessToken == null || accessToken.isExpired()
                ? new GraphResponse(null, new FacebookRequestError(FacebookRequestError.INVALID_ERROR_CODE, "No Facebook session for " + graphPath))
                : new GraphResponse("me".equals(graphPath) ? new JSONObject(Collections.singletonMap("id", accessToken.getUserId())) : new JSONObject(), null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
