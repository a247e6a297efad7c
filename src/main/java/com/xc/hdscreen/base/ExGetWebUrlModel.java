/*
 * Builds a signed address for the statistics page from an ExDeviceInfo; nothing is kept between
 * calls.
 */
package com.xc.hdscreen.base;

import android.content.Context;
import android.net.Uri;

import com.xc.hdscreen.utils.MD5Util;

/**
 * Makes the address of the statistics web page for a set of devices. The secret never travels:
 * the page gets a signature of key, secret and time instead.
 */
public class ExGetWebUrlModel {

	private static final String PAGE = "http://server.example/statistics/index";

	/** The page address, or null when the key or secret is missing. */
	public String showUrl(Context appContext, ExDeviceInfo info) {
		if (info == null || info.appKey == null || info.appSecret == null) {
			return null;
		}
		// Seconds since the epoch; the same string goes into both the time parameter and the
		// signed text, so the two always carry the same value.
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		// Uri.Builder percent-encodes each name and value, so spaces or commas in dv_names are
		// encoded.
		return Uri.parse(PAGE).buildUpon()
				.appendQueryParameter("appKey", info.appKey)
				.appendQueryParameter("gid", info.gid)
				.appendQueryParameter("org_serials", info.org_serials)
				.appendQueryParameter("dv_names", info.dv_names)
				.appendQueryParameter("time", time)
				.appendQueryParameter("sign", MD5Util.getMD5Encoding(info.appKey + info.appSecret + time))
				.build().toString();
	}
}
