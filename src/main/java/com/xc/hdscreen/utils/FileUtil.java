/*
 * Helpers for directories and their files, and for turning times into display text.
 */
package com.xc.hdscreen.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Files and times shown with them.
 */
public class FileUtil {

	/** Makes the directory when it is missing, and returns it. */
	public static File getDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Whether the directory holds a file of that name. */
	public static boolean checkLinkedFiles(String dir, String fileName) {
		return new File(dir, fileName).isFile();
	}

	/** The files in the directory; empty when it has none. */
	public static List<File> getLinkedFiles(String dir) {
		List<File> files = new ArrayList<>();
		// listFiles gives null when the path is not a readable directory, which yields the empty
		// list.
		File[] list = new File(dir).listFiles();
		if (list != null) {
			for (File f : list) {
				// Subdirectories are skipped, not searched.
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		return files;
	}

	/** Seconds since the epoch as a local date and time. */
	public static String timedate(String seconds) {
		try {
			long s = Long.parseLong(seconds.trim());
			// Date takes milliseconds, so the seconds are scaled by 1000; "0" gives the epoch in
			// the local time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(s * 1000L));
		} catch (NumberFormatException | NullPointerException e) {
			// Text that is not a number, or null, comes back unchanged.
			return seconds;
		}
	}

	/** A duration in milliseconds as HH:mm:ss. */
	public static String formatTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		// UTC keeps the zone offset out of the duration: 3723000 ms gives 01:02:03, and 25 hours
		// wraps to 01:00:00.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
