/*
 * Splash fragment that asks the user for analytics consent. It inflates the consent layout,
 * arranges the welcome images for the current orientation, sends all three button clicks to its
 * own onClick, and shows the message with the app's privacy link as clickable HTML. A click stores
 * a consent value through the application object, refreshes tracking, and then dismisses the
 * fragment. The app field is set in onViewCreated, and saveConsent reads it later.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R

class ConsentFragment : BaseSplashFragment(), View.OnClickListener {

    companion object {
        @JvmStatic
        fun newInstance(eventListener: SplashListener): ConsentFragment = ConsentFragment().apply {
            listener = eventListener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.consent_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.let {
            it.attributes?.windowAnimations = R.style.FadeExitAnimation
        }
        // Stored in the inherited app field, which the message text and saveConsent read through
        // safe calls.
        app = (activity?.application as MainApplication)

        // Only on API 22 and below is the translucent status bar flag cleared from the host
        // activity's window.
        if (Build.VERSION.SDK_INT <= 22) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        view.apply {
            applyOrientationLayout(
                findViewById<ImageView>(R.id.welcome_image),
                findViewById<ImageView>(R.id.welcome_logo)
            )
            findViewById<Button>(R.id.consent_scr_OK_btn).setOnClickListener(this@ConsentFragment)
            findViewById<Button>(R.id.consent_scr_later_btn).setOnClickListener(this@ConsentFragment)
            findViewById<Button>(R.id.consent_scr_no_btn).setOnClickListener(this@ConsentFragment)
            findViewById<TextView>(R.id.consent_screen_msg).apply {
                // The text is the message resource, a space, then the app's privacy link HTML.
                // Flag 0 is legacy HTML mode.
                text = HtmlCompat.fromHtml(
                    getString(R.string.consent_screen_msg) + " " + app?.privacyLinkHtml,
                    0
                )
                // Without LinkMovementMethod, links in the HTML would show but not respond to
                // taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
            activity?.let {
                // The logo holder is looked up as nullable, so a layout without it skips immersive
                // mode even on large screens.
                if (isLargeScreen(it)) findViewById<RelativeLayout?>(R.id.welcome_logo_holder)?.let { holder -> applyImmersiveMode(holder) }
            }
        }
    }

    override fun onClick(v: View) {
        // The clicked view is compared with each button found again: OK stores 1, later stores -1,
        // no stores 0. Any other view stores nothing, but the fragment is still dismissed.
        when (v) {
            view?.findViewById<View>(R.id.consent_scr_OK_btn) -> saveConsent(1)
            view?.findViewById<View>(R.id.consent_scr_later_btn) -> saveConsent(-1)
            view?.findViewById<View>(R.id.consent_scr_no_btn) -> saveConsent(0)
        }
        dismiss()
    }

    private fun saveConsent(value: Int) {
        // The mode is stored before tracking is updated. Both calls are skipped when app is null.
        app?.setAnalyticsMode(value)
        app?.updateAnalyticsTracking()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView throws if there is no view. On rotation, only the two images are laid out
        // again.
        requireView().let {
            applyOrientationLayout(
                it.findViewById<ImageView>(R.id.welcome_image),
                it.findViewById<ImageView>(R.id.welcome_logo)
            )
        }
    }

}
