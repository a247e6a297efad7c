// Part of the stand-in for the native P2P/device library: one simulated device.
package com.xc.p2pVideo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import static com.xc.p2pVideo.NativeMediaPlayer.OK;
import static com.xc.p2pVideo.NativeMediaPlayer.REJECTED;
import static com.xc.p2pVideo.NativeMediaPlayer.put;
import static com.xc.p2pVideo.NativeMediaPlayer.reply;
import static com.xc.p2pVideo.NativeMediaPlayer.wifiUsable;

/** A simulated device: local account, channels, settings, Wi-Fi, and its recording schedule. */
final class Device {
	static final int PORT = 34567;
	/** A device keeps this many days of recordings from before it was added. */
	static final int HISTORY_DAYS = 7;
	static final long MINUTE = 60000L, HOUR = 60 * MINUTE;
	final String id;
	final String ip;
	final long since;
	String user, pwd;
	int channels;
	/** The Wi-Fi network the device is on (null: none the phone can reach), and whether it waits for Wi-Fi settings. */
	String wifi;
	boolean waiting;
	int ptzCmd;
	final JSONObject settings = new JSONObject();

	Device(String id) {
		this.id = id;
		ip = "192.168.1." + (2 + (id.hashCode() & 0x7fffffff) % 250);
		Calendar c = midnight(System.currentTimeMillis());
		c.add(Calendar.DAY_OF_MONTH, -HISTORY_DAYS);
		since = c.getTimeInMillis();
	}

	void setChannels(int n) {
		if (n == channels) {
			return;
		}
		channels = n;
		JSONArray each = new JSONArray();
		for (int i = 0; i < n; i++) {
			each.put(false);
		}
		put(settings, "motDetOn", n == 1 ? (Object) false : each);
	}

	boolean accepts(JSONObject q) {
		return user.equals(q.optString("dev_username")) && pwd.equals(q.optString("dev_passwd"));
	}

	boolean hasChannel(int channel) {
		return channel >= 0 && channel <= channels;
	}

	void joinWifi(String ssid, String type) {
		JSONObject info = new JSONObject();
		put(info, "ssid", ssid);
		put(info, "encodeType", type);
		put(settings, "staWifiInfo", info);
		wifi = ssid;
		waiting = false;
	}

	JSONObject settingsReply(String type, int code, int channel) {
		JSONObject r = reply(type, code, id, channel);
		put(r, "channel_num", channels);
		for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
			String k = it.next();
			put(r, k, settings.opt(k));
		}
		return r;
	}

	/** Applies motDetOn and staWifiInfo from a set request; any other or malformed setting rejects it all. */
	int applySettings(JSONObject q, JSONObject changed) {
		Object mot = null;
		JSONObject wifi = null;
		for (Iterator<String> it = q.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = parsed(q.opt(k));
			if ("motDetOn".equals(k)) {
				boolean ok = channels == 1 ? v instanceof Boolean : v instanceof JSONArray && ((JSONArray) v).length() == channels;
				for (int i = 0; ok && v instanceof JSONArray && i < channels; i++) {
					ok = ((JSONArray) v).opt(i) instanceof Boolean;
				}
				if (!ok) {
					return REJECTED;
				}
				mot = v;
			} else if ("staWifiInfo".equals(k)) {
				wifi = v instanceof JSONObject ? (JSONObject) v : null;
				if (wifi == null || !wifiUsable(wifi.optString("ssid"), wifi.optString("password"), wifi.optString("encodeType"))) {
					return REJECTED;
				}
			} else if (!k.startsWith("dev_") && !k.startsWith("channel") && !"cmd".equals(k) && !"device_id".equals(k)) {
				return REJECTED;
			}
		}
		if (mot != null) {
			put(settings, "motDetOn", mot);
			put(changed, "motDetOn", mot);
		}
		if (wifi != null) {
			joinWifi(wifi.optString("ssid"), wifi.optString("encodeType"));
			put(changed, "staWifiInfo", settings.opt("staWifiInfo"));
		}
		return OK;
	}

	/** A value as sent, or the JSON it holds when it was sent as a string. */
	private static Object parsed(Object v) {
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				if (s.startsWith("{")) {
					return new JSONObject(s);
				}
				if (s.startsWith("[")) {
					return new JSONArray(s);
				}
			} catch (Exception e) {
				return v;
			}
		}
		return v;
	}

	/**
	 * Recordings of a channel overlapping [from, to] as {start, end, fileType}: up to eight a day,
	 * one starting every three hours (the first at midnight), 20 to 59 minutes long, type 1
	 * (schedule) or 2 (motion), all fixed by device, channel and date. None before the device's
	 * history starts, none in the future.
	 */
	List<long[]> recordings(int channel, long from, long to) {
		List<long[]> out = new ArrayList<long[]>();
		long now = System.currentTimeMillis();
		for (Calendar day = midnight(Math.max(from, since)); day.getTimeInMillis() <= Math.min(to, now);
				day.add(Calendar.DAY_OF_MONTH, 1)) {
			long midnight = day.getTimeInMillis();
			int date = day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
			Random r = new Random((id + "/" + channel + "/" + date).hashCode());
			for (int k = 0; k < 8; k++) {
				long start = midnight + k * 3 * HOUR + (k == 0 ? 0 : r.nextInt(60) * MINUTE);
				long end = Math.min(now, start + (20 + r.nextInt(40)) * MINUTE);
				int type = r.nextInt(4) == 0 ? 2 : 1;
				boolean recorded = k == 0 || r.nextInt(5) != 0;
				if (recorded && start >= since && start < end && end > from && start < to) {
					out.add(new long[]{start, end, type});
				}
			}
		}
		return out;
	}

	private static Calendar midnight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
