// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which is
// not on Maven Central and needs Google's servers: a message arrives when a caller hands a
// RemoteMessage to onMessageReceived, or starts the service with the message's extras (a "token"
// extra instead delivers a new registration token, as FirebaseInstanceId's stand-in does).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both hooks run on the main thread here, as onStartCommand does; Firebase calls them on a
        // background thread.
        if (intent != null && intent.hasExtra("token")) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
