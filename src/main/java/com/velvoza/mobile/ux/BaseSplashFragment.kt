/*
 * Provides shared behaviour for full-screen splash dialogs: a frameless transparent style, a
 * SplashListener through which subclasses report choices, and layout helpers. After inflation,
 * applyOrientationLayout swaps the background drawable for the current orientation and resizes the
 * logo on screens below the large size class. It then hands the background to scaleToScreen, which
 * fills the display with it. applyImmersiveMode acts only below API 23, where it makes the dialog
 * window lay out fullscreen and pushes the given root down. The listener is lateinit and must be
 * assigned before any subclass reports an option.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R

open class BaseSplashFragment : DialogFragment() {
    lateinit var listener: SplashListener

    var app: MainApplication? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps fields such as the listener across configuration changes,
        // so they do not need to be set again after rotation.
        retainInstance = true
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Milestone_Theme_Transparent_StatusBar)
    }

    interface SplashListener {
        fun onOptionSelected(option: Int)
    }

    private fun setMarginsDp(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // Margins are given in dp and converted with the display density, so on a 2.0 density
        // screen a 25 dp top margin becomes 50 px; views whose params carry no margins are left
        // untouched.
        val scale = view.resources.displayMetrics.density
        val layoutParams = view.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.setMargins(
                (left * scale).toInt(),
                (top * scale).toInt(),
                (right * scale).toInt(),
                (bottom * scale).toInt()
            )
            view.requestLayout()
        }
    }

    protected fun scaleToScreen(welcomeImage: ImageView) {
        val metrics = DisplayMetrics()
        activity?.let {
            it.windowManager?.let {
                it.defaultDisplay?.let {
                    it.getMetrics(metrics)
                }
            }
        }
        // The image is scaled uniformly by the larger of the two ratios so it covers the whole
        // display and overflows on one axis. For example, a 1080x1920 display and a 720x1080
        // drawable give 1.5 and about 1.78, so 1.78 is used.
        val scaleX = metrics.widthPixels.toFloat() / welcomeImage.drawable.intrinsicWidth
        val scaleY = metrics.heightPixels.toFloat() / welcomeImage.drawable.intrinsicHeight
        val finalScale = maxOf(scaleX, scaleY)
        val matrix = Matrix()
        matrix.setScale(finalScale, finalScale)
        welcomeImage.imageMatrix = matrix
    }

    fun applyImmersiveMode(root: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dialog?.apply {
                window?.apply {
                    // LAYOUT_FULLSCREEN lets content draw behind the status bar, and the 25 dp top
                    // margin below moves the root back under it.
                    decorView?.apply { systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN }
                }
            }
            setMarginsDp(root, 0, 25, 0, 0)
        }
    }
    fun isLargeScreen(ctx: Context):Boolean{
        // The masked size class is compared by value, so LARGE and XLARGE both count as large,
        // while SMALL, NORMAL and UNDEFINED do not.
        val screenLayout = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)

    }
    protected fun applyOrientationLayout(welcomeImage: ImageView, welcomeLogo: ImageView) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            context?.let {
                welcomeImage.setImageDrawable(it.getDrawable(R.drawable.splash_landscape))
                if (!isLargeScreen(it)) {
                    val params = welcomeLogo.layoutParams as RelativeLayout.LayoutParams
                    params.setMargins(DialogUtils.dpToPixels(10), 0, DialogUtils.dpToPixels(10), 0)
                    params.width = DialogUtils.dpToPixels(400)
                    welcomeLogo.layoutParams = params
                }
            }
        } else {
            context?.let {
                welcomeImage.setImageDrawable(it.getDrawable(R.drawable.splashscreen))
                if (!isLargeScreen(it)) {
                        val params = welcomeLogo.layoutParams as RelativeLayout.LayoutParams
                        params.setMargins(
                            DialogUtils.dpToPixels(10),
                            DialogUtils.dpToPixels(12),
                            DialogUtils.dpToPixels(10),
                            DialogUtils.dpToPixels(2)
                        )
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        welcomeLogo.layoutParams = params
                }
            }
        }
        scaleToScreen(welcomeImage)
    }
    companion object
}
