package com.velvoza.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocaleChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// compareTo returns 0 only for an equal string; a null action would throw here.
		if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
			
			// Locale has changed
			
			//update login screen if the locale is changed	
			//check if we are in the foreground!
			MainApplication app = (MainApplication) context.getApplicationContext();
			// With an activity on screen the app restarts at once; otherwise only a "NeedsReset"
			// flag is stored in the private preferences.
			if(app != null && app.getCurrentActivity() != null)
			{
				app.restartApp(context);
			}
			else
			{
				// Set flag in preferences
				SharedPreferences sharedPref = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("NeedsReset", true);
				editor.apply();
			}
		}
	}
}
