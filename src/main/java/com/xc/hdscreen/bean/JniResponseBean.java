/*
 * Decodes one JSON reply of the native player into a plain object: parse reads the header fields,
 * the stream counts and the list of recordings, and the getters hand them back. parse never
 * touches the static jsonData, which the native side fills and every reader shares, so jsonData
 * holds whichever reply came last.
 */
package com.xc.hdscreen.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON reply of the native player (message 7827). The native side writes the raw payload of its
 * last parameter reply to {@link #jsonData}.
 */
public class JniResponseBean {

	/** Raw JSON of the last get_param / set_param reply. */
	public static String jsonData;

	private String type;
	private int responseCode;
	private String deviceId;
	private int channelId;
	private int percent;
	private int connType;
	private int HD;
	private int BD;
	private int Fluent;
	private List<RecordTimeBean> recordTimes = new ArrayList<RecordTimeBean>();

	/** Reads a reply; fields missing from the JSON keep their defaults, bad JSON gives a bean with no type. */
	public static JniResponseBean parse(String json) {
		JniResponseBean bean = new JniResponseBean();
		try {
			JSONObject o = new JSONObject(json);
			// optString with a null fallback keeps a missing type or device_id null instead of "",
			// so callers can tell a reply that lacks them; missing numbers read as 0.
			bean.type = o.optString("type", null);
			bean.responseCode = o.optInt("responseCode");
			bean.deviceId = o.optString("device_id", null);
			bean.channelId = o.optInt("channel_id");
			bean.percent = o.optInt("percent");
			bean.connType = o.optInt("conn_type");
			bean.HD = o.optInt("HD");
			bean.BD = o.optInt("BD");
			bean.Fluent = o.optInt("Fluent");
			JSONArray times = o.optJSONArray("record_times");
			// Each recording needs start_time and end_time. getLong throws on a missing one, the
			// catch then ends the loop, and the recordings read before it stay in the list;
			// file_type defaults to 0.
			for (int i = 0; times != null && i < times.length(); i++) {
				JSONObject t = times.getJSONObject(i);
				bean.recordTimes.add(new RecordTimeBean(t.getLong("start_time"), t.getLong("end_time"), t.optInt("file_type")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

	public String getType() {
		return type;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getPercent() {
		return percent;
	}

	public int getConnType() {
		return connType;
	}

	public int getHD() {
		return HD;
	}

	public int getBD() {
		return BD;
	}

	public int getFluent() {
		return Fluent;
	}

	public List<RecordTimeBean> getRecordTimes() {
		return recordTimes;
	}

	@Override
	public String toString() {
		return "JniResponseBean{type=" + type + ", responseCode=" + responseCode + ", deviceId=" + deviceId
				+ ", channelId=" + channelId + ", percent=" + percent + ", connType=" + connType
				+ ", HD=" + HD + ", BD=" + BD + ", Fluent=" + Fluent + ", recordTimes=" + recordTimes + "}";
	}
}
