/*
 * Rounds the corners of a bitmap for display through the support library's RoundedBitmapDrawable.
 */
package com.xc.hdscreen.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

	/** The bitmap as a drawable with rounded corners of that radius in pixels. */
	public static Drawable getRounddedCornerBitmap(Bitmap bitmap, int radius) {
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(null, bitmap);
		// The radius is in pixels; 0 leaves the corners square.
		drawable.setCornerRadius(radius);
		return drawable;
	}
}
