/*
 * Shows toasts, short ones by default.
 */
package com.xc.hdscreen.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class ToastUtils {

	public static void ToastMessage(Context ctx, String msg) {
		showToast(ctx, msg, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context ctx, String msg, int duration) {
		// A null context or message shows nothing instead of failing.
		if (ctx == null || msg == null) {
			return;
		}
		Toast.makeText(ctx, msg, duration).show();
	}
}
