/*
 * Plain static fields with no synchronization; their values last only as long as the process.
 */
package com.xc.hdscreen.base;

/**
 * Values shared across managers for the process.
 */
public class AppContext {
	/** Host of the user's platform server, from common/account/getUserServerIP. */
	public static String reginPlatform;
	public static String setDeviceParamsTag;
	public static boolean getDeviceInfo;
}
