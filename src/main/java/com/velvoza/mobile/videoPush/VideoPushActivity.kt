/*
 * Shows a VideoPushFragment as the whole screen and routes menu actions: the up arrow closes the
 * activity, the milestone item goes to the application and all other items go to the fragment. The
 * playback methods forward to the playback controller.
 */
package com.velvoza.mobile.videoPush

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import pages.VideoPushFragment
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.ux.BaseActivity

class VideoPushActivity : BaseActivity() {

    companion object

    private lateinit var videoPushPage: VideoPushFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onOptionsItemSelected uses this lateinit page, so onCreate must run before any menu item
        // arrives.
        videoPushPage = VideoPushFragment()

        supportFragmentManager.beginTransaction().b(android.R.id.content, videoPushPage).i()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bookmark_menu, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    fun startPlayback(){
        getPlaybackController().startPlayback()
    }

    fun stopPlayback(){
        getPlaybackController().stopPlayback()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {
                finish()
            }
            R.id.item_milestone -> {
                (application as MainApplication).handleMilestoneItem()
            }
            else -> {
                    // Remaining menu items are handled by the page
                    videoPushPage.handleOptionsItem(item)
            }
        }
        // Returns true for every item, so each event counts as handled even if the page ignores
        // it.
        return true
    }

}
