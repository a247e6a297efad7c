/*
 * Immutable album entry: the constructor sets all five values once, in the order path, day, tag,
 * device name, time of day, and they are only read afterwards, so a changed item must be built
 * anew.
 */
package com.xc.hdscreen.bean;

/**
 * One picture or video of the album: its file path, day (yyyy-MM-dd), tag, device name and time
 * of day.
 */
public class GridItem {

	private final String path;
	private final String time;
	private final String tag;
	private final String dName;
	private final String detailTime;

	/**
	 * All the arguments share one type, so swapping two of them compiles but mislabels the item.
	 */
	public GridItem(String path, String time, String tag, String dName, String detailTime) {
		this.path = path;
		this.time = time;
		this.tag = tag;
		this.dName = dName;
		this.detailTime = detailTime;
	}

	public String getPath() {
		return path;
	}

	public String getTime() {
		return time;
	}

	public String getTag() {
		return tag;
	}

	public String getdName() {
		return dName;
	}

	public String getDetailTime() {
		return detailTime;
	}

	@Override
	public String toString() {
		return "GridItem{path='" + path + "', time='" + time + "', tag='" + tag + "', dName='" + dName
				+ "', detailTime='" + detailTime + "'}";
	}
}
