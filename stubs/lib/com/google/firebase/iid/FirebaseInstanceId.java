// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which is not on Maven
// Central and needs Google's servers: the instance id and token are made locally, once per
// install, and kept in the app's preferences; a new token goes to the app's messaging service
// (action com.google.firebase.MESSAGING_EVENT) as the real library hands it to onNewToken.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The real library finds the default FirebaseApp; the stand-in uses the running application. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            Context app = null;
            try {
                app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            String token = "local:" + UUID.randomUUID();
            prefs.edit().putString("id", id).putString("token", token).apply();
            context.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()).putExtra("token", token));
        }
        // The returned task is already complete, unlike Firebase's, which completes
        // asynchronously.
        return Task.forResult(new InstanceIdResult(prefs.getString("token", null)));
    }
}
