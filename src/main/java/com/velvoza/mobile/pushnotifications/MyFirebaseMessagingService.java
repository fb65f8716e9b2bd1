/*
 * Receives Firebase Cloud Messaging messages: a non-empty data payload becomes a
 * MilestonePushMessage handed to NotificationSender, while a notification payload is only logged.
 * New registration tokens are written to shared preferences, where RegistrationThread reads them.
 */
package com.velvoza.mobile.pushnotifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            MilestonePushMessage message = new MilestonePushMessage(remoteMessage.getData());
            NotificationSender.getInstance().sendNotification(message, this);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message MilestoneNotification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    // Stores the new registration token
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // commit writes synchronously, so the token is stored before this callback returns;
        // RegistrationThread reads this same key.
        getApplication().getSharedPreferences("XProtectMobile_Preferences", 0).edit().putString("PushNotifications_RegistrationId", s).commit();
    }
}
