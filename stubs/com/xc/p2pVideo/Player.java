// Part of the stand-in for the native P2P/device library: one player window.
package com.xc.p2pVideo;

import com.xc.hdscreen.utils.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

/** A player window: its view, what it plays and its state. */
final class Player {
	final int id;
	final Object view;
	final int renderMode;
	final int type;
	String source;
	String deviceId;
	int channel, stream;
	boolean local, playback, audio, talk, started;
	/** Record playback: recorded time shown at wall-clock time wall, end of the recording. */
	long clock, wall, end, shownSecond;
	int sentW, sentH, lastW, lastH;
	byte[] last;
	ScheduledFuture<?> task;
	DataOutputStream record;

	Player(int id, Object view, int renderMode, int type) {
		this.id = id;
		this.view = view;
		this.renderMode = renderMode;
		this.type = type;
	}

	/** Each recorded frame: width, height, time (ms) and the NV21 bytes. */
	void writeFrame(byte[] frame, int w, int h, long t) {
		try {
			record.writeInt(w);
			record.writeInt(h);
			record.writeLong(t);
			record.write(frame);
		} catch (IOException e) {
			LogUtil.e("native##record " + e);
			closeRecord();
		}
	}

	void closeRecord() {
		if (record != null) {
			try {
				record.close();
			} catch (IOException e) {
				LogUtil.e("native##record " + e);
			}
			record = null;
		}
	}
}
