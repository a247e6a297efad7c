/*
 * Converts between dp and pixels by the display density; for density 2.625, 10 dp rounds from
 * 26.25 to 26 px.
 */
package com.xc.hdscreen.utils;

import android.content.Context;

/**
 * Conversions between dp and pixels.
 */
public class DensityUtils {

	public static int dp2px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float px2dp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
}
