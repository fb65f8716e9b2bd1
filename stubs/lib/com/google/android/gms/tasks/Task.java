// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks, not on Maven
// Central), as far as the Firebase stand-ins use it: a task that is already complete.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    /** The task is complete, so the listener runs on the activity's UI thread at once. */
    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        // Called on the UI thread, this runs the listener before returning; Play services' Task
        // posts it to the main thread instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
