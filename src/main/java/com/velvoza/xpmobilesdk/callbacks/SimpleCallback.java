/*
 * Listener told only that an operation has completed, with no data.
 */
package com.velvoza.xpmobilesdk.callbacks;

/**
 * This API sends notification about completion of the operation performed
 * @param N/A simple notification without any parameters
 */
public interface SimpleCallback {
    public void onComplete();
}
