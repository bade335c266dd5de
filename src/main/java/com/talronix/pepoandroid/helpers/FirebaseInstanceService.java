package com.talronix.pepoandroid.helpers;

import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;

import org.json.JSONObject;

/**
 * GCM Service for device registration
 */
public class FirebaseInstanceService extends FirebaseInstanceIdService {
    /**
     * Order matters: the token is stored before the server sync reads it, and the SDK is
     * initialized before the logger calls that follow.
     */
    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.d(getClass().getName(), "Refreshed token: " + refreshedToken);

        // Runs first so that manageNotifications, called from inside it, reads this new token from
        // preferences.
        registerToken(refreshedToken);

        Log.d(getClass().getName(), "Trying FacebookSdk Initialization");
        // SDK setup runs at most once per process; the two logger calls below run in either
        // branch.
        if(!FacebookSdk.isInitialized()) {
            Log.d(getClass().getName(), "FacebookSdk Initializing");
            FacebookSdk.sdkInitialize(this);
            AppEventsLogger.activateApp(this);
        }
        else {
            Log.d(getClass().getName(), "FacebookSdk Already Initialized");
        }
        AppEventsLogger.setPushNotificationsRegistrationId(refreshedToken);
        AppEventsLogger.newLogger(this).logEvent("fb_mobile_activate_app");
    }

    private void registerToken(String token) {
        //If device_id is not present create one.
        saveAndroidIdIfMissing();

        // Save the regID - No need to register again.
        UserPreferences.getInstance().setGcmRegistrationId(token);

        Log.d(getClass().getName(), "Successfully registered with GCM. RegID: " + token);
        // Clearing the sent token makes the token comparison in manageNotifications fail for any
        // non-empty token, so a new token is always sent to the server.
        UserPreferences.getInstance().setNotificationStatus(0L, "");
        // Committed before manageNotifications reads these values back.
        UserPreferences.getInstance().commit();

        manageNotifications();
    }

    private void saveAndroidIdIfMissing() {
        // ANDROID_ID is read only when no device id is stored, so an existing id is never
        // replaced. getDeviceId must not return null here.
        if(UserPreferences.getInstance().getDeviceId().equals("")) {
            String device_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            UserPreferences.getInstance().setDeviceId(device_id);
            UserPreferences.getInstance().commit();
        }
    }

    //Sends the device token and notification setting to the server when they are stale or have changed
    public void manageNotifications() {
        try {
            // Next due sync time in seconds: last send time plus AppGlobals.notificationStatusUpdateInterval, which
            // must also be in seconds. Example: sent at 1000 with an interval of 3600, so a resync
            // is due from 4600.
            long nextSyncTime = UserPreferences.getInstance().getNotificationStatusSentTime() + AppGlobals.notificationStatusUpdateInterval;
            // Seconds, matching the send time stored by the callback.
            long curTimeStamp = System.currentTimeMillis() / 1000;
            String token = UserPreferences.getInstance().getGcmRegistrationId();
            // Holds 1 when the app may post notifications and 0 when it may not.
            int deviceNotificationSetting = 0;

            if(NotificationManagerCompat.from(AppGlobals.application).areNotificationsEnabled()) {
                deviceNotificationSetting = 1;
            }

            //Manage Notifications API is not called if last sync time is not expired and neither the notification setting nor the token has changed.
            if (curTimeStamp >= nextSyncTime || UserPreferences.getInstance().getNotificationEnabled() != deviceNotificationSetting
                    || !token.equalsIgnoreCase(UserPreferences.getInstance().getNotificationTokenSent())) {
                //If device_id is not present create one.
                saveAndroidIdIfMissing();

                String device_id = UserPreferences.getInstance().getDeviceId();
                // The token must not be null. An empty token is still sent in the request below.
                if (token.equals("")) {
                    Log.d(getClass().getName(), "IMP:: FCM RegID not present: " + token);
                } else {
                    // This will take care of the case of already a GCM id is present.
                    AppEventsLogger.setPushNotificationsRegistrationId(token);
                    Log.d(getClass().getName(), "Already present FCM RegID [" + token + "].");
                }

                // This check only ever sets notificationsSetting to "on", never back. Its result
                // is not part of the request body.
                String notifications = Settings.Secure.getString(AppGlobals.application.getContentResolver(), "enabled_notification_listeners");
                String packageName = AppGlobals.application.getPackageName();
                Log.d(getClass().getName(), "Notification listeners: " + notifications);
                // check to see if the enabledNotificationListeners String contains our package name
                if (notifications == null || !notifications.contains(packageName)) {
                    Log.d(getClass().getName(), "Notifications are NOT allowed!");
                } else {
                    AppGlobals.notificationsSetting = "on";
                    Log.d(getClass().getName(), "Notifications are allowed!");
                }

                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("device_id", device_id);
                jsonObj.put("device_token", token);
                jsonObj.put("os_type", "android");
                jsonObj.put("device_notification_setting", deviceNotificationSetting);
                // The callback captures the timestamp and setting used for this request, so the
                // stored baseline matches what was sent, not the state when the reply arrives.
                ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, "api/v1/user/manage-notifications", jsonObj, null, manageNotificationsCallback(curTimeStamp, deviceNotificationSetting), null);
                request.setTag("gcm");
                queue.add(request);
                Log.d("_CHECK_" + getClass().getName(), "MANAGE NOTIFICATIONS : " + jsonObj);
            }
        } catch (Exception e) {
            // Nothing is persisted on failure, so the next call sees the same stale state and
            // tries again.
            e.printStackTrace();
        }
    }

    private Response.ResponseListener<JSONObject> manageNotificationsCallback(final long curTimeStamp, final int deviceNotificationSetting) {
        // Read when the request is built, so the stored token is the one that was sent.
        final String sentToken = UserPreferences.getInstance().getGcmRegistrationId();
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
            public void handleResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if(success) {
                        // Stored only when the server reports success; these become the baseline
                        // for the next staleness and change check.
                        UserPreferences.getInstance().setNotificationStatus(curTimeStamp, sentToken);
                        UserPreferences.getInstance().setNotificationEnabled(deviceNotificationSetting);
                        UserPreferences.getInstance().commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
