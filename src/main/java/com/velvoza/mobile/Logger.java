/*
 * Static wrappers that pass the tag, message and optional throwable unchanged to the matching
 * android.util.Log level.
 */
package com.velvoza.mobile;

import android.util.Log;

public class Logger {

	public static final void error(String tag, String message)
	{
		Log.e(tag, message);
	}
	
	public static final void error(String tag, String message, Throwable tr)
	{
		Log.e(tag, message, tr);
	}
	
	public static final void warn(String tag, String message)
	{
		Log.w(tag, message);
	}
	
	public static final void warn(String tag, String message, Throwable tr)
	{
		Log.w(tag, message, tr);
	}
	
	public static final void info(String tag, String message)
	{
		Log.i(tag, message);
	}
	
	public static final void debug(String tag, String message)
	{
		Log.d(tag, message);
	}
	
	public static final void verbose(String tag, String message)
	{
		Log.v(tag, message);
	}
	
	public static final void verbose(String tag, String message, Throwable tr)
	{
		Log.v(tag, message, tr);
	}
	
	public static final boolean isEnabled()
	{
		// Fixed to true, so any logging gated on this check always runs.
		return true;
	}
}
