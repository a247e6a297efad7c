/*
 * Turns a demo-device list reply into DemoInfo values: parse checks the reply's code, walks its
 * data array and copies each entry's keys into a fresh object, which only exposes getters
 * afterwards.
 */
package com.xc.hdscreen.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A demo device of testDevice/getDeviceList: device_name, device_type, num (times watched) and
 * is_vr (1 for a panoramic camera).
 */
public class DemoInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String device_name;
	private String deviceType;
	private String num;
	private boolean vr;

	/** The devices in the reply's data array; empty when the reply is no success. */
	public static List<DemoInfo> parse(String response) {
		List<DemoInfo> list = new ArrayList<DemoInfo>();
		try {
			JSONObject json = new JSONObject(response);
			JSONArray data = json.optJSONArray("data");
			// A code other than 0, a missing code (read as -1) or a missing data array ends the
			// parse with the empty list, so callers cannot tell a failed reply from one with no
			// devices.
			if (json.optInt("code", -1) != 0 || data == null) {
				return list;
			}
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.optJSONObject(i);
				if (o != null) {
					DemoInfo info = new DemoInfo();
					info.device_name = o.optString("device_name");
					info.deviceType = o.optString("device_type");
					info.num = o.optString("num", "0");
					// Any is_vr value other than 1, including a missing key, gives false.
					info.vr = o.optInt("is_vr") == 1;
					list.add(info);
				}
			}
		} catch (JSONException e) {
			// Only the constructor can throw here, so a reply that is no JSON object also yields
			// the empty list.
			e.printStackTrace();
		}
		return list;
	}

	public String getDevice_name() {
		return device_name;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getNum() {
		return num;
	}

	public boolean isVr() {
		return vr;
	}

	@Override
	public String toString() {
		return "DemoInfo{device_name='" + device_name + "', deviceType='" + deviceType + "', num='" + num + "', vr="
				+ vr + "}";
	}
}
