package com.xc.hdscreen.bean;

import java.util.Calendar;

/** A recorded segment on the playback time ruler. */
public class TVideoFile {

	public Calendar startTime;
	public Calendar endTime;
	private int fileType;

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
}
