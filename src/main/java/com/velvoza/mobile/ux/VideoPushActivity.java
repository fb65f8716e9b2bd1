package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

public class VideoPushActivity extends BaseActivity {
	/** the fragment that will be used for video push */
	private VideoPushFragment videoFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Screen content is kept out of screenshots and non-secure displays unless the app reports
	    // an emulator network.
	    if(!getMainApp().isEmulator()) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}	    
		// The fragment is kept in a field so that menu items and the start button can be forwarded
		// to it.
		videoFragment = new VideoPushFragment();
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, videoFragment).commit();		
	}
	
    protected void clearCurrentActivity() {  
		getConnectionWatcher().resume(this);
    }  
	
    protected void startVideo() {  
		getConnectionWatcher().pause();
    }  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookmark_menu, menu);
		return true;
	}

	/**
	 * Called when an item inside options menu is selected.
	 * @param item - which item was selected.
	 * @return true or false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {		
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.item_milestone:
				((MainApplication)getApplication()).openHelp();
				break;
			default:
				// Any item not handled here is passed on to the current video fragment.
				if (videoFragment != null) {
					videoFragment.onOptionsItemSelected(item);
				}
				break;
		}
		// Returns true for every item, so no selection falls through to default handling.
		return true;
	}
	
	public void startButtonClicked(View view) {
		videoFragment.toggleVideoPush();
	}
	
	/**
	 * Swaps in a fresh fragment and updates the field, so later forwarding reaches the new
	 * instance rather than the replaced one.
	 */
	public void replaceVideoFragment() {
		// The old views go first: the new fragment looks its views up in the activity.
		getSupportFragmentManager().beginTransaction().remove(videoFragment).commitNow();
		videoFragment = new VideoPushFragment();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, videoFragment).commit();
	}
}
