/*
 * Carries a device model string with a player id and a stream id; the class has no logic beyond
 * its getters and setters.
 */
package com.xc.hdscreen.bean;

import java.io.Serializable;

public class ChangeStreamBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String deviceModle;
	/**
	 * Both ints stay 0 until set.
	 */
	private int playerId;
	private int streamId;

	public String getDeviceModle() {
		return deviceModle;
	}

	public void setDeviceModle(String deviceModle) {
		this.deviceModle = deviceModle;
	}

	public int getPlayerId() {
		return playerId;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

}
