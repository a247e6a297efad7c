/*
 * Describes what one player slot shows: an equipment record, a channel mode, a player id and a
 * stream count, plus direct-connection settings. toJson writes six keys, three from the slot and
 * three from the equipment record. parse reads back only mode, playerId and deviceStreams, so a
 * round trip through these two methods drops the equipment record and the connection settings.
 * getBackUp makes a second item from the four playback fields.
 */
package com.xc.hdscreen.bean;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChooseItem implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;

	public EqupInfo info;
	public int mode = 0;
	/**
	 * Starts at -1, but parse sets 0 when the playerId key is absent, because optInt falls back to
	 * 0.
	 */
	public int playerId = -1;
	public int deviceStreams = 0;

	private boolean isNULLChoose = false;

	private Calendar calendar;

	private boolean isDirect = false;
	private String privateName = "privateName";
	private String privatePwd = "privatePwd";
	private String privateServer = "privateServer";

	private boolean isLocalePlayer = false;

	public boolean isLocalePlayer() {
		return isLocalePlayer;
	}

	public void setLocalePlayer(boolean localePlayer) {
		isLocalePlayer = localePlayer;
	}

	private int port;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPrivateName() {
		return privateName;
	}

	public void setPrivateName(String privateName) {
		this.privateName = privateName;
	}

	public String getPrivatePwd() {
		return privatePwd;
	}

	public void setPrivatePwd(String privatePwd) {
		this.privatePwd = privatePwd;
	}

	public String getPrivateServer() {
		return privateServer;
	}

	public void setPrivateServer(String privateServer) {
		this.privateServer = privateServer;
	}

	public boolean isDirect() {
		return isDirect;
	}

	public void setDirect(boolean direct) {
		isDirect = direct;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public boolean isNULLChoose() {
		return isNULLChoose;
	}

	public void setNULLChoose(boolean isNULLChoose) {
		this.isNULLChoose = isNULLChoose;
	}

	public EqupInfo getInfo() {
		return info;
	}

	public void setInfo(EqupInfo info) {
		this.info = info;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getPlayerId() {
		return playerId;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	public int getDeviceStreams() {
		return deviceStreams;
	}

	public void setDeviceStreams(int deviceStreams) {
		this.deviceStreams = deviceStreams;
	}

	/**
	 * Every put sits in one try block, so a failure part way leaves only the keys already written.
	 * For example, a null info record raises an exception at deviceId, and the text then holds
	 * only mode, playerId and deviceStreams.
	 */
	public String toJson() {
		JSONObject jsobject = new JSONObject();
		try {
			jsobject.put("mode", this.mode);
			jsobject.put("playerId", this.playerId);
			jsobject.put("deviceStreams", this.deviceStreams);
			jsobject.put("deviceId", this.info.getEqupId());
			jsobject.put("deviceModle", this.info.getEquoModle());
			jsobject.put("deviceName", this.info.getDeviceName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsobject.toString();
	}

	/**
	 * Returns null for null or empty text and for malformed JSON; otherwise it delegates to the
	 * JSONObject overload.
	 */
	public static ChooseItem parse(String jsonString) {
		ChooseItem result = null;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject object = new JSONObject(jsonString);
				if (object != null) {
					result = parse(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static ChooseItem parse(JSONObject json) {
		ChooseItem result = null;
		if (json == null) {
			result = null;
		} else {
			result = new ChooseItem();
			result.setMode(json.optInt("mode"));
			result.setPlayerId(json.optInt("playerId"));
			result.setDeviceStreams(json.optInt("deviceStreams"));
		}
		return result;
	}

	/**
	 * Copies the mode, player id, stream count and info reference, so the copy shares the same
	 * EqupInfo object. The direct flag, port, calendar and private settings fall back to their
	 * defaults.
	 */
	public ChooseItem getBackUp(){
		ChooseItem chooseItem = new ChooseItem();
		chooseItem.setPlayerId(this.playerId);
		chooseItem.setDeviceStreams(this.deviceStreams);
		chooseItem.setInfo(this.info);
		chooseItem.setMode(this.mode);
		return chooseItem;
	}
	@Override
	public String toString() {
		return "ChooseItem{" +
				"id=" + id +
				", info=" + info +
				", mode=" + mode +
				", playerId=" + playerId +
				", deviceStreams=" + deviceStreams +
				", isNULLChoose=" + isNULLChoose +
				", calendar=" + calendar +
				", isDirect=" + isDirect +
				", privateName='" + privateName + '\'' +
				", privatePwd='" + privatePwd + '\'' +
				", privateServer='" + privateServer + '\'' +
				", isLocalePlayer=" + isLocalePlayer +
				", port=" + port +
				'}';
	}
}
