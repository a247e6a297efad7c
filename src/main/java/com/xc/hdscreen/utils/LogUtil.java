/*
 * Writes debug, verbose and error lines to the Android log, under a fixed tag unless one is given.
 */
package com.xc.hdscreen.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging of the app.
 */
public class LogUtil {

	private static final String TAG = "hdscreen";

	public static void debugLog(String msg) {
		// String.valueOf turns a null message into the text null before it reaches the log.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debugLog(String format, Object... args) {
		String msg;
		try {
			msg = String.format(format, args);
		} catch (IllegalFormatException | NullPointerException e) {
			// A bad pattern or a mismatched argument logs the raw pattern, so ("%d", "x") logs %d.
			msg = format;
		}
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
