package com.velvoza.mobile.ux

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velvoza.mobile.MainApplication

/**
 * Base for app activities: tracks which activity is current in MainApplication and registers with
 * the shared ConnectionBannerManager.
 */
open class BaseActivity : AppCompatActivity(), Refreshable {
    protected lateinit var mainApp: MainApplication
    protected lateinit var connectionWatcher: ConnectionBannerManager
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainApp = application as MainApplication
        connectionWatcher = ConnectionBannerManager.getInstance(this)
        connectionWatcher.setListener(this)
    }

    override fun onResume() {
        super.onResume()
        connectionWatcher.resume(this)
        mainApp.currentActivity = this
    }

    override fun onPause() {
        super.onPause()
        connectionWatcher.pause()
        clearCurrentActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearCurrentActivity()
    }

    override fun refresh() {
        mainApp.getCameraViews()
    }

    private fun clearCurrentActivity() {
        // Clears only when this activity is still the current one, so a late onPause or onDestroy
        // does not wipe an activity that has already set itself in onResume.
        if (this == mainApp.currentActivity) mainApp.currentActivity = null
    }

    /**
     * Helps to avoid unnecessary calls to Activity.findViewById(int id)
     * If the View has been found previously, it will return the cached reference to it
     *
     * @param id
     * @return a View reference with the given id
     */
    open fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        val map = viewCache!!
        val cachedView = map[id]
        // A missing id is not remembered: a null result is looked up again on the next call.
        if (cachedView == null) {
            val view = findViewById<View>(id)
            map[id] = view
            return view
        }
        return cachedView
    }
}
