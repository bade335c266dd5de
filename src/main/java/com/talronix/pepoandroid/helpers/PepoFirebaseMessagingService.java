/*
 * Turns each incoming push message's data map into a local notification, then offers the same data
 * to Facebook's notification handler. showNotification builds a notification only when the app
 * allows notifications and the message has a non-empty text field. The Facebook path copies every
 * data pair into a Bundle and presents a card only when that library accepts the bundle.
 */
package com.talronix.pepoandroid.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.notifications.NotificationsManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talronix.pepoandroid.InitActivity;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class to control FCM behavior in all states of the app.
 */
public class PepoFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * Read once when the class is loaded, so AppGlobals.application must already be set; used when
   * the message has no title_text.
   */
  private static String defaultTitle = AppGlobals.application.getResources().getString(R.string.notification_title);

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
    Log.d("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getData());

    showNotification(remoteMessage.getData());

    // Integrating Facebook notifications
    final Intent intent = new Intent(getApplicationContext(), InitActivity.class);
    Bundle bundle = new Bundle();
    // Each data pair is copied as a string extra, so the Facebook library sees the same keys as
    // the payload.
    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
      String k = entry.getKey();
      String v = entry.getValue();
      bundle.putString(k, v);
    }

    if(NotificationsManager.canPresentCard(bundle))
      NotificationsManager.presentNotification(this, bundle, intent);
  }

  private void showNotification(Map data) {
    try {
      if(CommonUtils.canShowNotifications()) {
        Intent intent = new Intent(this, InitActivity.class);
        JSONObject msg = new JSONObject(data);
        String text = msg.optString("text");
        String title = msg.optString("title_text");

        // Messages without text produce no notification from this method.
        if(!TextUtils.isEmpty(text)) {
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          intent.putExtra("data", msg.toString());
          long gcmDataTime = new Date().getTime();
          // The action includes the current time, so each notification's intent differs.
          // PendingIntent.getActivity with request code 0 therefore creates a new PendingIntent
          // instead of reusing an earlier one with old data.
          intent.setAction(AppGlobals.application.getPackageName() + gcmDataTime);
          Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                  PendingIntent.FLAG_ONE_SHOT);

          NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                  .setSmallIcon(R.drawable.pepo_small_logo)
                  .setContentTitle(TextUtils.isEmpty(title) ? defaultTitle: title)
                  .setContentText(text)
                  .setAutoCancel(true)
                  .setSound(defaultSoundUri)
                  .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                  .setContentIntent(pendingIntent);

          NotificationManager notificationManager =
                  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

          // The millisecond time, cast to int, is the notification id, so notifications posted at
          // different moments do not replace each other.
          notificationManager.notify((int) gcmDataTime, notificationBuilder.build());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
