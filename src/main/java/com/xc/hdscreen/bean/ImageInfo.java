/*
 * Mutable holder for one saved image's row: callers fill it field by field through the setters and
 * read it back through the getters. No value is checked or derived, so any field left unset stays
 * null.
 */
package com.xc.hdscreen.bean;

/**
 * A saved snapshot or recording thumbnail (a row of the image table): tag ("thum" for a
 * thumbnail), user, device id, time (the file's base name) and device name; the renderer also
 * names the player that took it.
 */
public class ImageInfo {

	private String tag;
	private String currUser;
	private String dId;
	private String time;
	private String dName;
	private String playerId;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCurrUser() {
		return currUser;
	}

	public void setCurrUser(String currUser) {
		this.currUser = currUser;
	}

	public String getdId() {
		return dId;
	}

	public void setdId(String dId) {
		this.dId = dId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getdName() {
		return dName;
	}

	public void setdName(String dName) {
		this.dName = dName;
	}

	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	@Override
	public String toString() {
		return "ImageInfo{tag='" + tag + "', currUser='" + currUser + "', dId='" + dId + "', time='" + time
				+ "', dName='" + dName + "', playerId='" + playerId + "'}";
	}
}
