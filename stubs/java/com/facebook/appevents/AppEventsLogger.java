// Stand-in for the Facebook Android SDK's AppEventsLogger (com.facebook.android:facebook-core).
// Events are written to the log only; the user id is kept in memory; user properties go through
// a GraphRequest, which answers with an error (no Facebook session here).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static String userId;

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "logEvent " + eventName + " " + parameters);
    }

    public static String getUserID() {
        return userId;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void clearUserID() {
        userId = null;
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        Log.d(TAG, "setPushNotificationsRegistrationId " + registrationId);
    }

    public static void updateUserProperties(Bundle properties, GraphRequest.Callback callback) {
        new GraphRequest(null, "app/user_properties", properties, HttpMethod.POST, callback).executeAsync();
    }
}
