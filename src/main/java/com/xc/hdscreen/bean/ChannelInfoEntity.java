/*
 * Carries one channel between the server's JSON and the screens; parse and toJson do the
 * conversion, and both are visible only in this package.
 */
package com.xc.hdscreen.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One channel of a recorder: its 1-based number, name and order in the device. JSON keys
 * device_id, channel, channel_name, order_num.
 */
public class ChannelInfoEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String device_id;
	private int channel;
	private String channel_name;
	private String order_num;
	/** Motion alarm of the channel, known only after the device answers. */
	private boolean alarm_open;

	static ChannelInfoEntity parse(JSONObject json) {
		ChannelInfoEntity entity = new ChannelInfoEntity();
		// Missing keys give empty strings and channel 0; order_num defaults to "0" instead.
		entity.device_id = json.optString("device_id");
		entity.channel = json.optInt("channel");
		entity.channel_name = json.optString("channel_name");
		entity.order_num = json.optString("order_num", "0");
		return entity;
	}

	/**
	 * alarm_open is neither read nor written by the JSON methods, so a round trip leaves it false.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value removes the key, so a null id or name is left out
		// rather than written as null.
		json.put("device_id", device_id);
		json.put("channel", channel);
		json.put("channel_name", channel_name);
		json.put("order_num", order_num);
		return json;
	}

	public String getDevice_id() {
		return device_id;
	}

	public int getChannel() {
		return channel;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getOrder_num() {
		return order_num;
	}

	public boolean getAlarm_open() {
		return alarm_open;
	}

	public void setAlarm_open(boolean alarm_open) {
		this.alarm_open = alarm_open;
	}

	@Override
	public String toString() {
		return "ChannelInfoEntity{device_id='" + device_id + "', channel=" + channel + ", channel_name='"
				+ channel_name + "', order_num='" + order_num + "', alarm_open=" + alarm_open + "}";
	}
}
