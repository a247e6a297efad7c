/*
 * Pairs a player id with a current-time value kept as a string; plain getters and setters only.
 */
package com.xc.hdscreen.bean;

public class PostCurrTime {
	private int playerId;
	private String currentTime;

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public int getPlayerId() {
		return playerId;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

}
