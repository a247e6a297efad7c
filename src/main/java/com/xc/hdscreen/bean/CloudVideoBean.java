/*
 * Reads one cloud video entry from server JSON into fields that only parse sets.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A video kept in the cloud: vl_id (paging cursor), device_id, create_time (epoch seconds) and
 * video_url.
 */
public class CloudVideoBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String vl_id;
	private String device_id;
	private String create_time;
	private String video_url;

	/** Null for a missing entry or one without video_url. */
	public static CloudVideoBean parse(JSONObject json) {
		// An entry is kept only when video_url is non-empty; the other keys may still be empty.
		if (json == null || json.optString("video_url").isEmpty()) {
			return null;
		}
		CloudVideoBean bean = new CloudVideoBean();
		// Missing keys become empty strings, not null, so the getters never return null for a
		// parsed bean.
		bean.vl_id = json.optString("vl_id");
		bean.device_id = json.optString("device_id");
		bean.create_time = json.optString("create_time");
		bean.video_url = json.optString("video_url");
		return bean;
	}

	public String getVl_id() {
		return vl_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getVideo_url() {
		return video_url;
	}

	@Override
	public String toString() {
		return "CloudVideoBean{vl_id='" + vl_id + "', device_id='" + device_id + "', create_time='" + create_time
				+ "', video_url='" + video_url + "'}";
	}
}
