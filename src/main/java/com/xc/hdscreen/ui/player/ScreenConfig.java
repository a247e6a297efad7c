/*
 * Mutable holder for one view's recording flag, GLPlayView, title and integer player status, read
 * and written through plain getters and setters.
 */
package com.xc.hdscreen.ui.player;

import com.xc.hdscreen.view.GLPlayView;

public class ScreenConfig {
	private boolean isRecording;
	private GLPlayView resource;
	private String title;
	private int playerStatus;
	
	public static final int DEFAULT_STATUS = 0;
	public static final int LOADING_STATUS = 0;
	public static final int PLAYING_STATUS = 0;

	public ScreenConfig()
	{
		isRecording = false;
		// Status starts at 0, the value DEFAULT_STATUS holds; title and resource start null.
		playerStatus = 0;
	}
		
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isRecording() {
		return isRecording;
	}
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
	
	public int getPlayerStatus() {
		return playerStatus;
	}
	public void setPlayerStatus(int playerStatus) {
		this.playerStatus = playerStatus;
	}
	
	public GLPlayView getResource() {
		return resource;
	}
	public void setResource(GLPlayView resource) {
		this.resource = resource;
	}
}
