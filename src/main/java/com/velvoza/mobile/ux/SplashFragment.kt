/*
 * Shows the splash layout and runs a two-step timeline on a Handler. At 1500 ms it reports one of
 * two options to the listener, chosen from the app's build and analytics setting. At 2000 ms it
 * dismisses itself, leaving the last 500 ms for the fade. Both pending steps are cancelled when
 * the view is destroyed, and the listener is supplied through newInstance.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R

class SplashFragment : BaseSplashFragment() {
    private val totalDuration = 2000L
    private val fadeDuration = 500L
    private var splashHandler: Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.velvoza.mobile.R.layout.splash_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.dialog?.window?.attributes?.windowAnimations = R.style.FadeExitAnimation

        app = this.activity?.application as MainApplication
        val welcomeImage = requireView().findViewById<ImageView>(R.id.welcome_image)
        val welcomeLogo = requireView().findViewById<ImageView>(R.id.welcome_logo)
        applyOrientationLayout(welcomeImage, welcomeLogo)
        // The no-argument Handler posts to the creating thread's looper, which here is the main
        // thread where onViewCreated runs.
        val handler = Handler()
        splashHandler = handler
        handler.postDelayed({
            // Pick the next option for the listener from the app's analytics setting
            app?.let {
                // Only a standard build whose analyticsMode is -1 or -2 gets option 20; every
                // other case gets 3. If app is null, no option is reported, but dismissal is still
                // scheduled.
                if (it.isStandardBuild && (it.analyticsMode == -1 || it.analyticsMode == -2)) {
                    listener.onOptionSelected(20)
                } else {
                    listener.onOptionSelected(3)
                }
            }
            // Nesting puts the dismissal fadeDuration after the option is reported, which is 2000
            // ms after view creation.
            handler.postDelayed({
                dismiss()
            }, fadeDuration)
        }, totalDuration - fadeDuration)
        val welcomeLogoHolder = requireView().findViewById<RelativeLayout>(R.id.welcome_logo_holder)
        applyImmersiveMode(welcomeLogoHolder)
    }


    override fun onStop() {
        super.onStop()
        // Marks the hosting activity as current once the splash stops.
        app?.currentActivity = this.activity
    }


    companion object {
        @JvmStatic
        fun newInstance(eventListener: BaseSplashFragment.SplashListener): SplashFragment {
            val splashFragment = SplashFragment()
            splashFragment.listener = eventListener
            return splashFragment
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView throws when there is no view, so this expects the view to exist at the time
        // of the change.
        val welcomeImage = requireView().findViewById<ImageView>(R.id.welcome_image)
        val welcomeLogo = requireView().findViewById<ImageView>(R.id.welcome_logo)
        applyOrientationLayout(welcomeImage, welcomeLogo)
    }

    override fun onDestroyView() {
        // Passing null removes both pending steps, so neither runs after the view is gone.
        splashHandler?.removeCallbacksAndMessages(null)
        splashHandler = null
        super.onDestroyView()
    }
}
