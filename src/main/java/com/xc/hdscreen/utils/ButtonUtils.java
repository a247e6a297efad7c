/*
 * Rejects a repeat tap on one view id within 1000 ms, from static state shared by all buttons.
 */
package com.xc.hdscreen.utils;

/**
 * Guards buttons against a double tap.
 */
public class ButtonUtils {

	private static final long INTERVAL = 1000;
	private static int lastId;
	private static long lastTime;

	/** True when the same button was tapped less than a second ago; the tap is to be ignored. */
	public static synchronized boolean isFastDoubleClick(int viewId) {
		long now = System.currentTimeMillis();
		boolean fast = viewId == lastId && now - lastTime < INTERVAL;
		lastId = viewId;
		// Updated even on a rejected tap, so taps every 900 ms on one button keep returning true.
		lastTime = now;
		return fast;
	}
}
