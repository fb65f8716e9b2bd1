/*
 * Base activity that protects window content outside emulators, restarts the app when it reports
 * needing a reset, and reapplies the locale before each configuration change is handled.
 */
package com.velvoza.mobile.ux;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.velvoza.mobile.MainApplication;

import java.util.Locale;

public class LocalizedActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and non-secure displays for every screen except when
		// isEmulator() is true.
		if (!getMainApp().isEmulator()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When a reset is pending, restartApp runs and this screen finishes, skipping any later
		// resume work.
		if(getMainApp() != null && getMainApp().needsReset()){
			getMainApp().restartApp(this);
			finish();
			return;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		((MainApplication) getApplication()).applyLocale((Locale) null);
		super.onConfigurationChanged(config);
	}
}
