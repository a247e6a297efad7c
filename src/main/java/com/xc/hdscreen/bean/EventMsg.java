/*
 * Holds one alarm message that parse reads from a message-list entry. All values, the numeric id
 * and the time included, are kept as the reply's text, and only getters expose them.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An alarm message of a device: am_id (numeric id), create_time (epoch ms), pic (picture URL),
 * device_name, device_id.
 */
public class EventMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String am_id;
	private String create_time;
	private String pic;
	private String device_name;
	private String device_id;

	/** Null for a missing entry or one without am_id. */
	public static EventMsg parse(JSONObject json) {
		// An absent or an empty am_id both give "" from optString and drop the entry; any other
		// missing key becomes an empty string, never null.
		if (json == null || json.optString("am_id").isEmpty()) {
			return null;
		}
		EventMsg msg = new EventMsg();
		msg.am_id = json.optString("am_id");
		msg.create_time = json.optString("create_time");
		msg.pic = json.optString("pic");
		msg.device_name = json.optString("device_name");
		msg.device_id = json.optString("device_id");
		return msg;
	}

	public String getAm_id() {
		return am_id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getPic() {
		return pic;
	}

	public String getDevice_name() {
		return device_name;
	}

	public String getDevice_id() {
		return device_id;
	}

	@Override
	public String toString() {
		return "EventMsg{am_id='" + am_id + "', create_time='" + create_time + "', pic='" + pic + "', device_name='"
				+ device_name + "', device_id='" + device_id + "'}";
	}
}
