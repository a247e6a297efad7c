/*
 * Holds one entry of the list of devices with alarms: parse rejects entries without an id and
 * copies the remaining keys as text, and the object only exposes getters afterwards.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/** A device that has alarm messages: device_id, device_name, pic and last_time (epoch ms). */
public class EventDeviceList implements Serializable {
	private static final long serialVersionUID = 1L;

	private String device_id;
	private String device_name;
	private String pic;
	private String last_time;

	/** Null for a missing entry or one without device_id. */
	public static EventDeviceList parse(JSONObject json) {
		// optString gives "" for a missing key, so isEmpty covers both an absent and an empty
		// device_id; the other missing keys become empty strings.
		if (json == null || json.optString("device_id").isEmpty()) {
			return null;
		}
		EventDeviceList item = new EventDeviceList();
		item.device_id = json.optString("device_id");
		item.device_name = json.optString("device_name");
		item.pic = json.optString("pic");
		item.last_time = json.optString("last_time");
		return item;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getDevice_name() {
		return device_name;
	}

	public String getPic() {
		return pic;
	}

	public String getLast_time() {
		return last_time;
	}

	@Override
	public String toString() {
		return "EventDeviceList{device_id='" + device_id + "', device_name='" + device_name + "', pic='" + pic
				+ "', last_time='" + last_time + "'}";
	}
}
