/*
 * List-screen counterpart of LocalizedActivity that adds FLAG_SECURE outside emulators, reapplies
 * the locale on configuration changes and gives subclasses access to the android.R.id.list view
 * and its adapter.
 */
package com.velvoza.mobile.ux;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvoza.mobile.MainApplication;

import java.util.Locale;

public class LocalizedListActivity extends BaseActivity {
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE is applied unless isEmulator() is true, as in LocalizedActivity.
		if (!getMainApp().isEmulator()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);	
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		MainApplication mia = getMainApp();
		mia.applyLocale((Locale) null);
		super.onConfigurationChanged(config);
	}
	
	protected ListView getListView() {
    	// The list view is looked up lazily and cached, so the content view containing
    	// android.R.id.list must be set before the first call.
    	if (listView == null) {
    		listView = (ListView) findViewById(android.R.id.list);
    	}
    	return listView;
	}
    
    protected void setListAdapter(ListAdapter adapter) {
        // Goes through getListView, so this also depends on the layout already being set.
        getListView().setAdapter(adapter);
    }
}
