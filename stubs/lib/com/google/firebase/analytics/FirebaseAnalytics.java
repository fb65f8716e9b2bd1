// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not on Maven
// Central and only talks to Google's servers: it records the events it is given and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Recorded only while collection is enabled, as the real library drops events then. */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) events.add(new Pair<>(name, params));
    }
}
