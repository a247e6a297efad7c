/*
 * Keeps a device's motion-detection switches: parse builds a new object from a get_param reply,
 * parseParam overlays a set_param reply on that same object, and both go through read, which keeps
 * the per-channel list and the single switch in agreement.
 */
package com.xc.hdscreen.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A device's settings from its get_param reply. motDetOn is one switch on a camera and one switch
 * per channel (a JSON array) on a recorder.
 */
public class DeviceNativeInfo {

	private boolean motDetOn;
	private List<Boolean> motNVRDetOn = new ArrayList<Boolean>();

	/** Null when the reply is no JSON object. */
	public static DeviceNativeInfo parse(String json) {
		try {
			return new DeviceNativeInfo().read(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Takes over the values a set_param reply carries; returns this. */
	public DeviceNativeInfo parseParam(String setJson) {
		try {
			// Bad JSON leaves the earlier values in place and still returns this.
			read(new JSONObject(setJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	private DeviceNativeInfo read(JSONObject json) {
		Object value = json.opt("motDetOn");
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			motNVRDetOn = new ArrayList<Boolean>();
			for (int i = 0; i < array.length(); i++) {
				motNVRDetOn.add(array.optBoolean(i));
			}
			// For example, [true,false] gives motDetOn true, taken from the first channel, while
			// an empty array gives false.
			motDetOn = !motNVRDetOn.isEmpty() && motNVRDetOn.get(0);
		} else if (value != null) {
			// A scalar becomes a one-entry list. A missing key skips both branches, so the values
			// read earlier stay.
			motDetOn = json.optBoolean("motDetOn");
			motNVRDetOn = new ArrayList<Boolean>();
			motNVRDetOn.add(motDetOn);
		}
		return this;
	}

	public boolean isMotDetOn() {
		return motDetOn;
	}

	public List<Boolean> getMotNVRDetOn() {
		return motNVRDetOn;
	}

	@Override
	public String toString() {
		return "DeviceNativeInfo{motDetOn=" + motDetOn + ", motNVRDetOn=" + motNVRDetOn + "}";
	}
}
