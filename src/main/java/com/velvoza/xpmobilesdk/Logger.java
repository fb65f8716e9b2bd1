/*
 * Thin static wrappers that send debug-level messages, with or without a throwable, to Android's
 * Log.
 */
package com.velvoza.xpmobilesdk;

import android.util.Log;

public class Logger {

	public static final void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static final void debug(String tag, String message, Throwable throwable) {
		Log.d(tag, message, throwable);
	}

}
