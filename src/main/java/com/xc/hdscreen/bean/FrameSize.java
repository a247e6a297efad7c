/*
 * Immutable pair of frame width and height, set once in the constructor and read through the
 * getters; toString prints them as width x height, e.g. FrameSize{1920x1080}.
 */
package com.xc.hdscreen.bean;

/**
 * Size of the decoded video frames, sent by the native player (message 7826) before it draws into
 * a GLFrameSurface.
 */
public class FrameSize {

	private final int frameWidth;
	private final int frameHeight;

	public FrameSize(int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	@Override
	public String toString() {
		return "FrameSize{" + frameWidth + "x" + frameHeight + "}";
	}
}
