/*
 * Density conversion, recursive deletion, and resolving a URI to a file path.
 */
package com.xc.hdscreen.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Small helpers for sizes and files.
 */
public class MyUtils {

	public static float dp2px(Context context, float dp) {
		// Unlike DensityUtils.dp2px, the result is not rounded.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** Deletes the file, or the directory with everything in it. */
	public static void delFileOrDirectory(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// A plain file gives null here, which ends the recursion; children go first because a
		// non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFileOrDirectory(child);
			}
		}
		file.delete();
	}

	/** The file path behind a content or file URI; the URI's own path when the store has none. */
	public static String getRealPathFromURI(Context context, Uri uri) {
		String path = null;
		// Asks the content provider for the DATA column, which holds a file path.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// getColumnIndex gives -1 when the provider lacks the column.
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
			cursor.close();
		}
		return path != null ? path : uri.getPath();
	}
}
