// Stand-in for Facebook In-App Notifications (com.facebook.android:notifications); the app's
// obfuscated name for it was com.facebook.notifications.a. Push cards are not rendered here:
// a card payload is recognised by its key, then only logged.
package com.facebook.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class NotificationsManager {
    private static final String CARD_PAYLOAD_KEY = "fb_push_card";

    private NotificationsManager() {
    }

    public static boolean canPresentCard(Bundle notificationBundle) {
        return notificationBundle.containsKey(CARD_PAYLOAD_KEY);
    }

    public static void presentNotification(Context context, Bundle notificationBundle, Intent launcherIntent) {
        Log.d("NotificationsManager", "push card not shown: " + notificationBundle.getString(CARD_PAYLOAD_KEY));
    }

    public static boolean presentCardFromNotification(Activity activity) {
        return false;
    }
}
