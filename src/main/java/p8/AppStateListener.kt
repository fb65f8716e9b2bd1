/*
 * Lets objects react when the whole app moves between background and foreground.
 */
package p8

/** Told when the whole app goes to the background or comes back (see AppLifecycleObserver). */
interface AppStateListener {
    fun onAppBackground()
    fun onAppForeground()
}
