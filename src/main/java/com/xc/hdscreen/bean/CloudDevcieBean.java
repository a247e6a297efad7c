/*
 * Reads one cloud-enabled device from server JSON and exposes it through getters only, apart from
 * the public device_model field.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A device with cloud storage on: device_id, device_name, device_model (text such as "IPC_5")
 * and end_time (epoch seconds the plan ends).
 */
public class CloudDevcieBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String device_model;
	private String device_id;
	private String device_name;
	private String end_time;

	/** Null for a missing entry or one without device_id. */
	public static CloudDevcieBean parse(JSONObject json) {
		// optString gives an empty string for a missing key, so this check catches both missing
		// and empty ids; callers get null and must skip it.
		if (json == null || json.optString("device_id").isEmpty()) {
			return null;
		}
		CloudDevcieBean bean = new CloudDevcieBean();
		bean.device_id = json.optString("device_id");
		bean.device_name = json.optString("device_name");
		bean.device_model = json.optString("device_model");
		// end_time stays text; turning it into a date is up to the reader.
		bean.end_time = json.optString("end_time");
		return bean;
	}

	public String getDevice_model() {
		return device_model;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getDevice_name() {
		return device_name;
	}

	public String getEnd_time() {
		return end_time;
	}

	@Override
	public String toString() {
		return "CloudDevcieBean{device_id='" + device_id + "', device_name='" + device_name + "', device_model='"
				+ device_model + "', end_time='" + end_time + "'}";
	}
}
