/*
 * When the app's task is swiped away from recents, asks MainApplication to restart the app, but
 * only if its channel reports connected and the removed task's root intent has the ACTION_MAIN
 * action.
 */
package com.velvoza.mobile.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.velvoza.mobile.MainApplication

/**
 * Reacts to the app's task being removed from the recents list.
 */
class SwipedFromRecentService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val isLoggedIn = (application as MainApplication).isChannelConnected()
        if (isLoggedIn && rootIntent != null && Intent.ACTION_MAIN == rootIntent.action){
            (application as MainApplication).restartApp(baseContext)
        }
    }
}
