/*
 * Keeps the unread-notification count in three places at once: the static AppGlobals.unreadCount,
 * the stored preference, and a broadcast event. Callers either pass a response's data object to
 * updateFromJson or set a count directly, and both paths end in setUnreadCount. That method writes
 * the global, commits the preference, then broadcasts, so listeners that read the global or the
 * preference see the new value.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The count of unread notifications (AppGlobals.unreadCount, kept in preferences). A response whose
 * data carries "notification_unread" sets it; every change is broadcast as
 * "notificationCountUpdate", as the socket's count events are.
 */
public class NotificationCountHolder {

    private static NotificationCountHolder instance;

    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public static synchronized NotificationCountHolder getInstance() {
        if (instance == null) {
            instance = new NotificationCountHolder();
        }
        return instance;
    }

    private NotificationCountHolder() {
    }

    public void updateFromJson(JSONObject data) {
        // An absent key leaves the count untouched; a value that optInt cannot read as a number
        // becomes 0.
        if (data.has("notification_unread")) {
            setUnreadCount(data.optInt("notification_unread"));
        }
    }

    public void setUnreadCount(int count) {
        // Negative counts clamp to zero: -3 is stored and broadcast as 0.
        if (count < 0) {
            count = 0;
        }
        AppGlobals.unreadCount = count;
        UserPreferences.getInstance().setNotificationCounts(count);
        UserPreferences.getInstance().commit();
        // Sends a one-element array holding
        // {"data":{"notification_counts":count},"intent-name":"notificationCountUpdate"}; a
        // failure here is only printed, after the global and preference are already written.
        try {
            JSONObject payload = new JSONObject();
            payload.put("notification_counts", count);
            JSONObject event = new JSONObject();
            event.put("data", payload);
            event.put("intent-name", "notificationCountUpdate");
            CommonUtils.broadcastIntents(new JSONArray().put(event));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
