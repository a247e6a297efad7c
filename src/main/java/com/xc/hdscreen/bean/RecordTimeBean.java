/*
 * Immutable record of one recording, built by JniResponseBean.parse from each record_times entry
 * and read through getters; toString prints the span as start-end, e.g. RecordTimeBean{1000-2000,
 * type=0}.
 */
package com.xc.hdscreen.bean;

/**
 * One recording found on a device by a record search: start and end in epoch milliseconds, and
 * the file type the device gave it.
 */
public class RecordTimeBean {

	private final long startTime;
	private final long endTime;
	private final int fileType;

	public RecordTimeBean(long startTime, long endTime, int fileType) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.fileType = fileType;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getFileType() {
		return fileType;
	}

	@Override
	public String toString() {
		return "RecordTimeBean{" + startTime + "-" + endTime + ", type=" + fileType + "}";
	}
}
