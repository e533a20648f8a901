/*
 * Passes each message straight to android.util.Log: info and i log at info level, error and e at
 * error level, and d at debug level.
 */
package com.philips.simplyshare.util;

import android.util.Log;

/**
 * The app's log calls, written to Android's log.
 */
public class OurLog {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
