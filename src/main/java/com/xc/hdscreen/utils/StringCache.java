/*
 * A lazily made singleton reads and writes one private preferences file through the static
 * context, so init must run before the first preference call or that call fails with a
 * NullPointerException; the in-memory map needs no context.
 */
package com.xc.hdscreen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's key-value store: strings and booleans that persist in SharedPreferences, and
 * "business" objects kept in memory for the process.
 */
public class StringCache {

	private static final String PREFS = "string_cache";
	private static StringCache instance;
	/**
	 * The application context is kept, so no activity is held past its life.
	 */
	private static Context context;

	/**
	 * Synchronized so threads other than the UI thread may read and write it.
	 */
	private final Map<String, Object> business = Collections.synchronizedMap(new HashMap<String, Object>());

	/** Gives the store its context; MyApplication calls it before any screen starts. */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static StringCache getInstance() {
		synchronized (StringCache.class) {
			if (instance == null) {
				instance = new StringCache();
			}
			return instance;
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean addCache(String key, String value) {
		// commit writes before returning and reports success; the boolean setter uses apply, which
		// writes later and reports nothing.
		return prefs().edit().putString(key, value).commit();
	}

	public String queryCache(String key, String def) {
		return prefs().getString(key, def);
	}

	public void saveBooleanPreference(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public boolean getBooleanPreference(String key) {
		return prefs().getBoolean(key, false);
	}

	/** Keeps an object for the process; null removes the key. */
	public void saveBusinessDate(String key, Object value) {
		// Removing on null means a stored null and a missing key read back the same.
		if (value == null) {
			business.remove(key);
		} else {
			business.put(key, value);
		}
	}

	public Object getBusinessDate(String key) {
		return business.get(key);
	}
}
