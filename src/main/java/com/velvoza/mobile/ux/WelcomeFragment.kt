/*
 * Shows the welcome dialog: it inflates the welcome layout, fills in a partly bold welcome message
 * and wires two option buttons to the inherited SplashListener. Resource flags decide whether the
 * demo button is shown and whether the setup button is enabled. Orientation handling mirrors the
 * base layout helper but also changes the demo button text and the message's line count, and it
 * runs again on configuration change. Each button press reports a code to the listener and then
 * dismisses the dialog; the first creation also reports one code at startup.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvoza.mobile.R
import com.velvoza.mobile.R.id as ViewIds

class WelcomeFragment : BaseSplashFragment(), View.OnClickListener {
    /**
     * This is the number of characters before the end of the raw message template where bold
     * styling starts.
     */
    private val boldSuffixLength = 5

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.welcome_screen, container, false)
    }

    private fun setWelcomeMessage(view: TextView) {
        val welcomeMessage = resources.getString(R.string.welcome_welcome_msg, resources.getString(R.string.app_name_full))
        val span = SpannableString(welcomeMessage)
        // The start index comes from the unformatted template, while the end is the formatted
        // message's length. For a 30-character template, the bold span begins at index 25 of the
        // formatted text and runs to its end, so an inserted app name shifts which characters are
        // bold.
        span.setSpan(StyleSpan(Typeface.BOLD), getString(R.string.welcome_welcome_msg).length - boldSuffixLength, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val builder = SpannableStringBuilder()
        builder.append(span)
        view.text = builder
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val welcomeScrBtn = requireView().findViewById<TextView>(ViewIds.welcome_scr_welcome_msg)
        setWelcomeMessage(welcomeScrBtn)
        // When the flag is off, the demo button is hidden and gets no click listener; when it is
        // on, this fragment handles its clicks.
        if(!resources.getBoolean(R.bool.oem_enable_demo_server)) {
            val btn = requireView().findViewById<Button>(ViewIds.btn_open_demo_server)
            btn.visibility = View.GONE
        } else {
            requireView().findViewById<Button>(ViewIds.btn_open_demo_server).setOnClickListener(this)
        }

        requireView().findViewById<Button>(ViewIds.welcome_setup_server).setOnClickListener(this)
        if(resources.getBoolean(R.bool.oem_enable_add_server)) {
            requireView().findViewById<Button>(ViewIds.welcome_setup_server).isEnabled = true
        }
        val welcomeImage = requireView().findViewById<ImageView>(ViewIds.welcome_image)
        val welcomeMessage = requireView().findViewById<TextView>(ViewIds.welcome_scr_welcome_msg)
        val welcomeLogo =requireView().findViewById<ImageView>(ViewIds.welcome_logo)
        val demoBtn= requireView().findViewById<Button>(ViewIds.btn_open_demo_server)
        applyOrientation(welcomeImage, welcomeMessage, welcomeLogo, demoBtn)

        // The startup code is sent only on first creation, so restoring from saved state does not
        // report it again.
        if (savedInstanceState == null)
        {
            listener.onOptionSelected(10)
        }
        val holder = requireView().findViewById<RelativeLayout>(ViewIds.welcome_logo_holder)
        applyImmersiveMode(holder)
    }

    override fun onClick(v: View) {
        if (v == requireView().findViewById<Button>(ViewIds.btn_open_demo_server)) {
            listener.onOptionSelected( 1)
        } else if (v == requireView().findViewById<Button>(ViewIds.welcome_setup_server)) {
            listener.onOptionSelected( 2)
        }
        // Dismissal follows any click routed here, even one matching neither button.
        dismiss()
    }

    /**
     * This re-applies the orientation layout when the configuration changes without the view being
     * recreated, since onViewCreated does not run again then.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        val welcomeImage = requireView().findViewById<ImageView>(ViewIds.welcome_image)
        val welcomeMessage = requireView().findViewById<TextView>(ViewIds.welcome_scr_welcome_msg)
        val welcomeLogo =requireView().findViewById<ImageView>(ViewIds.welcome_logo)
        val demoBtn= requireView().findViewById<Button>(ViewIds.btn_open_demo_server)
        applyOrientation(welcomeImage, welcomeMessage, welcomeLogo, demoBtn)
    }

    /**
     * On screens below the large size class, landscape forces a single line and a fixed 400 dp
     * logo width, while portrait allows two lines and a full-width logo. The message is rebuilt
     * after each line change so the bold span is kept. Large screens only get the drawable and
     * button text swapped.
     */
    private fun applyOrientation(welcomeImage: ImageView, welcomeMessage: TextView, welcomeLogo: ImageView, demoBtn: Button) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            context?.let {
                welcomeImage.setImageDrawable(it.getDrawable(R.drawable.splash_landscape))
                demoBtn.text = getString(R.string.demoServer)
                if (!isLargeScreen(it)) {
                    welcomeMessage.maxLines = 1
                    welcomeMessage.setSingleLine(true)
                    setWelcomeMessage(welcomeMessage)
                    var params = welcomeLogo.layoutParams as RelativeLayout.LayoutParams
                    params.setMargins(DialogUtils.dpToPixels(10), 0, DialogUtils.dpToPixels(10), 0)
                    params.width = DialogUtils.dpToPixels(400)
                    welcomeLogo.layoutParams = params
                }
            }
        } else {
            context?.let {
                welcomeImage.setImageDrawable(it.getDrawable(R.drawable.splashscreen))
                demoBtn.text =  getString(R.string.viewDemo)
                if (!isLargeScreen(it)){
                    welcomeMessage.maxLines = 2
                    welcomeMessage.setSingleLine(false)
                    setWelcomeMessage(welcomeMessage)
                    var params = welcomeLogo.layoutParams as RelativeLayout.LayoutParams
                    params.setMargins(DialogUtils.dpToPixels(10), DialogUtils.dpToPixels(12), DialogUtils.dpToPixels(10), DialogUtils.dpToPixels(2))
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    welcomeLogo.layoutParams = params
                }
            }
        }
        scaleToScreen(welcomeImage)
    }

    companion object{
        @JvmStatic
        fun newInstance(eventListener: SplashListener): WelcomeFragment {
            val fragment = WelcomeFragment()
            fragment.listener = eventListener

            return fragment
        }
    }

}
