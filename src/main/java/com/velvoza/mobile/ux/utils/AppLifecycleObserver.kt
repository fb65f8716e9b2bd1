/*
 * Relays lifecycle start and stop events, from whichever owner this observer is added to, to one
 * replaceable listener as foreground and background calls.
 */
package com.velvoza.mobile.ux.utils

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import p8.AppStateListener

class AppLifecycleObserver : LifecycleObserver {

    /**
     * Stays null until setListener is called, and passing null detaches it; events that arrive
     * while it is null are only logged.
     */
    private var listener: AppStateListener? = null

    fun setListener(listener: AppStateListener?) {
        this.listener = listener
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        Log.d(TAG, "onEnterBackground: ")
        listener?.onAppBackground()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        Log.d(TAG, "onEnterForeground: ")
        listener?.onAppForeground()
    }

    companion object {
        private val TAG = AppLifecycleObserver::class.java.name
    }

}
