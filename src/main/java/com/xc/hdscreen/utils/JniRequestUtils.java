/*
 * Turns parameter maps into the JSON text the native library is given; nested maps from
 * getPostJSONParma go in as objects.
 */
package com.xc.hdscreen.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * JSON requests for the native device library. Lists become JSON arrays and maps JSON objects.
 */
public class JniRequestUtils {

	/** The request as one JSON object of the map's entries. */
	public static String getRequestToJni(Map<String, Object> params) {
		return new JSONObject(params).toString();
	}

	/** A recorder's settings request; per-channel values are lists, sent as JSON arrays. */
	public static String getPostNVRNameParma(Map<String, Object> params) {
		// Serializes exactly as getRequestToJni does.
		return getRequestToJni(params);
	}

	/** A nested parameter block (such as staWifiInfo) as a JSON object to put in a request. */
	public static Object getPostJSONParma(Map<String, Object> params) {
		// Returned as a JSONObject, not text, so that when put in an outer map it nests as an
		// object rather than a quoted string.
		return new JSONObject(params);
	}
}
