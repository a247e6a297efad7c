// Stands in for the native P2P/device library: the P2P platform and simulated devices, in memory.
package com.xc.p2pVideo;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.android.opengles.GLFrameSurface;
import com.xc.hdscreen.bean.FrameSize;
import com.xc.hdscreen.bean.JniResponseBean;
import com.xc.hdscreen.bean.PostCurrTime;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.view.GLPlayView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every reply goes, asynchronously, to the Handler of the latest instance as a Message: 7827 a
 * JniResponseBean, 7650 first frame (Integer player id), 7651 connection failed, 4616 open failed,
 * 4615 playback time (PostCurrTime), 7826 frame size (FrameSize). Players draw generated NV21
 * frames into their view with renderFrame(byte[], int, int).
 */
public class NativeMediaPlayer {

	private static final int JSON_REPLY = 7827, DECODE_OK = 7650, CONN_FAILED = 7651,
			OPEN_FAILED = 4616, CURRENT_TIME = 4615, FRAME_SIZE = 7826;
	static final int OK = 0, BAD_LOGIN = 6, REJECTED = 1, UNREACHABLE = 200;
	private static final int CONN_LOCAL = 1, CONN_P2P = 4;
	private static final long REPLY_MS = 60, FRAME_MS = 250;
	/** Frame size of streams 0 (HD), 1 (BD) and 2 (fluent). */
	private static final int[][] STREAMS = {{320, 240}, {240, 180}, {160, 120}};
	/** Digits 0-9 as 3x5 blocks, top row in the high bits. */
	private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

	private static volatile Handler target;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "p2p-native");
		t.setDaemon(true);
		return t;
	});
	private static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private static final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	/** LAN discovery list: the devices that answered the latest search. */
	static final Map<String, Device> found = new LinkedHashMap<String, Device>();
	private static String linkSsid, linkPwd, linkType;

	/** Makes handler the one target of every native message; the latest instance wins. */
	public NativeMediaPlayer(Handler handler) {
		target = handler;
	}

	/**
	 * Puts a device on the P2P platform (or updates its account and channel count). A null user or
	 * password means the factory account admin/admin. The phone reaches it on its LAN once both are
	 * on one Wi-Fi network: after joinWifi, or after resetDevice and the Wi-Fi settings (Wi-Fi link,
	 * or a local cmd_set_param with staWifiInfo on its hotspot).
	 */
	public static synchronized void addDevice(String deviceId, String user, String pwd, int channels) {
		Device d = devices.get(deviceId);
		if (d == null) {
			d = new Device(deviceId);
			devices.put(deviceId, d);
		}
		d.user = user == null ? "admin" : user;
		d.pwd = pwd == null ? "admin" : pwd;
		d.setChannels(Math.max(1, channels));
	}

	/**
	 * The device drops off the network for a moment: each of its running streams ends with a
	 * connection error (code 500 on the stream's progress reply); it answers again right after.
	 */
	public static synchronized void dropDevice(String deviceId) {
		for (Player p : players.values()) {
			if (p.task != null && p.type == 2 && deviceId.equals(p.deviceId)) {
				stop(p);
				answer(reply(p.playback ? "record_playing_percent" : "live_playing_percent", 500, p.deviceId, p.channel), REPLY_MS);
			}
		}
	}

	// ---- platform ----

	public static synchronized int JniAppInit(String platformIp, String userName) {
		if (platformIp == null || platformIp.isEmpty()) {
			return -1;
		}
		for (int percent = 20; percent <= 100; percent += 40) {
			JSONObject r = reply("login", OK, null, 0);
			put(r, "percent", percent);
			answer(r, REPLY_MS * percent / 20);
		}
		return 0;
	}

	public static synchronized void JniAppExit() {
		for (Player p : players.values()) {
			stop(p);
			p.closeRecord();
		}
		JniWifiLinkSendClose();
		found.clear();
	}

	public static synchronized void JniAppClassExist() {
		JniAppExit();
		players.clear();
	}

	public static void JniSendJsonReqToPlatformV2(String deviceId, String json) {
		paramRequest(deviceId, json, false);
	}

	public static void JniSendLocalJsonReqToPlatformV2(String deviceId, String json) {
		paramRequest(deviceId, json, true);
	}

	/**
	 * cmd_get_param answers get_param with the settings; cmd_set_param applies them and answers
	 * set_param with the values set. A device reached on the LAN answers both with get_param and
	 * its settings after the change. The payload is also left in JniResponseBean.jsonData.
	 */
	private static synchronized void paramRequest(String deviceId, String json, boolean local) {
		JSONObject q = request(json);
		int channel = q.optInt("channel_id");
		Device d = reach(deviceId, q, local);
		if (d == null) {
			answer(reply("session_status", UNREACHABLE, deviceId, channel), REPLY_MS);
			return;
		}
		if (!d.accepts(q)) {
			answer(reply("session_status", BAD_LOGIN, deviceId, channel), REPLY_MS);
			return;
		}
		String cmd = q.optString("cmd");
		JSONObject r;
		if ("cmd_get_param".equals(cmd)) {
			r = d.settingsReply("get_param", OK, channel);
		} else if ("cmd_set_param".equals(cmd)) {
			JSONObject changed = new JSONObject();
			int code = d.applySettings(q, changed);
			if (local) {
				r = d.settingsReply("get_param", code, channel);
			} else {
				r = reply("set_param", code, deviceId, channel);
				for (Iterator<String> it = changed.keys(); it.hasNext(); ) {
					String k = it.next();
					put(r, k, changed.opt(k));
				}
			}
		} else {
			r = reply(cmd.replace("cmd_", ""), REJECTED, deviceId, channel);
		}
		final String payload = r.toString();
		worker.schedule(() -> {
			JniResponseBean.jsonData = payload;
			deliver(JSON_REPLY, JniResponseBean.parse(payload));
		}, REPLY_MS, TimeUnit.MILLISECONDS);
	}

	// ---- LAN search and Wi-Fi link ----

	/**
	 * The device's reset button: it takes the factory account admin/admin, leaves its network and
	 * waits for Wi-Fi settings, through the Wi-Fi link or on its own hotspot (hotspot(deviceId)).
	 */
	public static synchronized void resetDevice(String deviceId) {
		Device d = devices.get(deviceId);
		d.user = "admin";
		d.pwd = "admin";
		d.wifi = null;
		d.waiting = true;
		d.settings.remove("staWifiInfo");
		found.remove(deviceId);
	}

	/** Puts the device on that Wi-Fi network, as a set-up done there before would have. */
	public static synchronized void joinWifi(String deviceId, String ssid) {
		devices.get(deviceId).joinWifi(ssid, "WPA2-PSK");
	}

	/** The hotspot a waiting device opens: HSIPC (HSNVR for a recorder) and its id. */
	public static synchronized String hotspot(String deviceId) {
		Device d = devices.get(deviceId);
		return (d != null && d.channels > 1 ? "HSNVR" : "HSIPC") + deviceId;
	}

	public static synchronized void JniDeleteAllLocalDevices() {
		found.clear();
	}

	/** Searches the phone's LAN and returns {"devices":[...]} of the devices that answer. */
	public static synchronized String JniGetLocalDevices() {
		searchLan();
		JSONArray list = new JSONArray();
		for (Device d : found.values()) {
			JSONObject o = new JSONObject();
			put(o, "device_id", d.id);
			put(o, "dev_local_ip", d.ip);
			put(o, "dev_local_port", Device.PORT);
			put(o, "channel_num", d.channels);
			list.put(o);
		}
		JSONObject o = new JSONObject();
		put(o, "devices", list);
		return o.toString();
	}

	/** Devices on the phone's LAN answer a search; the others drop off the list. */
	private static void searchLan() {
		for (Device d : devices.values()) {
			if (onPhoneLan(d)) {
				found.put(d.id, d);
			} else {
				found.remove(d.id);
			}
		}
	}

	/** The phone's Wi-Fi is on the network the device joined, or on its hotspot while it waits. */
	private static boolean onPhoneLan(Device d) {
		String ssid = phoneWifi();
		return ssid != null && (ssid.equals(d.wifi) || d.waiting && ssid.equals(hotspot(d.id)));
	}

	/** The network the phone's Wi-Fi is connected to (the host's Wi-Fi manager), or null. */
	private static String phoneWifi() {
		Application app = ActivityThread.currentApplication();
		WifiInfo info = app == null ? null : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
			return null;
		}
		String ssid = info.getSSID();
		return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
	}

	public static synchronized void JniWifiLinkSendOpen(String ssid, String pwd, String type) {
		linkSsid = ssid;
		linkPwd = pwd;
		linkType = type;
	}

	/** Every device waiting for Wi-Fi settings joins that network, if it can use them. */
	public static synchronized void JniWifiLinkSendStart() {
		if (!wifiUsable(linkSsid, linkPwd, linkType)) {
			return;
		}
		for (Device d : devices.values()) {
			if (d.waiting) {
				d.joinWifi(linkSsid, linkType);
			}
		}
	}

	public static synchronized void JniWifiLinkSendStop() {
		linkType = null;
	}

	public static synchronized void JniWifiLinkSendClose() {
		linkSsid = null;
		linkPwd = null;
		linkType = null;
	}

	/** WPA needs 8 to 63 characters, WEP a 5/13 character or 10/26 digit key, OPEN nothing. */
	static boolean wifiUsable(String ssid, String pwd, String type) {
		if (ssid == null || ssid.isEmpty() || type == null) {
			return false;
		}
		int n = pwd == null ? 0 : pwd.length();
		if (type.startsWith("WPA")) {
			return n >= 8 && n <= 63;
		}
		if ("WEP".equals(type)) {
			return n == 5 || n == 13 || n == 10 || n == 26;
		}
		return "OPEN".equals(type);
	}

	// ---- players ----

	/**
	 * Binds playerId to view: type 1 plays url, 2 a device over P2P or the LAN, 3 a private DVR
	 * server. renderMode 0 draws into a GLPlayView, 1 into a GLFrameSurface.
	 */
	public void NativeCreateMediaPlayer(Object view, int type, String url, String deviceId, int channel, int maxChannel,
			int playerId, int stream, String userName, String privateName, String privatePwd, String privateServer,
			int privatePort, int renderMode) {
		synchronized (NativeMediaPlayer.class) {
			Player old = players.get(playerId);
			if (old != null) {
				stop(old);
				old.closeRecord();
			}
			Player p = new Player(playerId, view, renderMode, type);
			p.source = type == 3 ? privateServer : url;
			p.deviceId = deviceId;
			p.channel = channel;
			p.stream = validStream(stream) ? stream : 0;
			if (type == 1 && demoStream(url) >= 0) {
				p.stream = demoStream(url);
			}
			players.put(playerId, p);
		}
	}

	/** Starts a URL (type 1) or private server (type 3) player. */
	public void JniStartDirectVideo(int playerId) {
		synchronized (NativeMediaPlayer.class) {
			Player p = players.get(playerId);
			if (p != null && p.type != 2 && p.source != null && !p.source.trim().isEmpty()) {
				p.playback = false;
				start(p);
				return;
			}
		}
		post(CONN_FAILED, playerId);
	}

	/** The private server sends its channel data with the stream; there is nothing to fetch first. */
	public void JniGetPrivateData(int playerId) {
		LogUtil.debugLog("native##private data player = %d", playerId);
	}

	public static int JniGetDeviceStreamStates(String deviceId, String json) {
		return streamStates(deviceId, json, false);
	}

	public static void JniGetLocalDeviceStreamStates(String deviceId, String json) {
		streamStates(deviceId, json, true);
	}

	private static synchronized int streamStates(String deviceId, String json, boolean local) {
		if (deviceId == null || deviceId.isEmpty()) {
			return -1;
		}
		JSONObject q = request(json);
		int channel = q.optInt("channel_id");
		Device d = reach(deviceId, q, local);
		if (d == null) {
			answer(reply("session_status", UNREACHABLE, deviceId, channel), REPLY_MS);
		} else if (!d.accepts(q)) {
			answer(reply("stream_info", BAD_LOGIN, deviceId, channel), REPLY_MS);
		} else if (!d.hasChannel(channel)) {
			answer(reply("stream_info", UNREACHABLE, deviceId, channel), REPLY_MS);
		} else {
			JSONObject r = reply("stream_info", OK, deviceId, channel);
			put(r, "HD", STREAMS.length > 0 ? 1 : 0);
			put(r, "BD", STREAMS.length > 1 ? 1 : 0);
			put(r, "Fluent", STREAMS.length > 2 ? 1 : 0);
			answer(r, REPLY_MS);
		}
		return 0;
	}

	public static void JniVideoPlay(int playerId, String json) {
		livePlay(playerId, json, false);
	}

	public static void JniLocalVideoPlay(int playerId, String json) {
		livePlay(playerId, json, true);
	}

	private static synchronized void livePlay(int playerId, String json, boolean local) {
		JSONObject q = request(json);
		Player p = players.get(playerId);
		String deviceId = q.optString("device_id", p == null ? null : p.deviceId);
		int channel = q.optInt("channel_id");
		int stream = q.optInt("stream_id");
		Device d = reach(deviceId, q, local);
		if (p == null || d == null || !d.accepts(q) || !d.hasChannel(channel) || !validStream(stream)) {
			post(CONN_FAILED, playerId);
			return;
		}
		p.deviceId = deviceId;
		p.channel = channel;
		p.stream = stream;
		p.local = local;
		p.playback = false;
		start(p);
		answer(percentReply("live_playing_percent", p), REPLY_MS);
	}

	public static void JniCloseVideoPlay(int playerId, String json) {
		close(playerId);
	}

	public static void JniCloseLocalVideoPlayer(int playerId, String json) {
		close(playerId);
	}

	private static synchronized void close(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			stop(p);
			p.audio = false;
			p.talk = false;
		}
	}

	public static int JniVideoStreamExchange(int playerId, String closeJson, String openJson) {
		return exchange(playerId, openJson, false);
	}

	public static int JniLocalVideoStreamExchange(int playerId, String closeJson, String openJson) {
		return exchange(playerId, openJson, true);
	}

	/** Switches a running player to the stream of openJson (live or record); negative if it cannot. */
	private static synchronized int exchange(int playerId, String openJson, boolean local) {
		Player p = players.get(playerId);
		JSONObject q = request(openJson);
		String deviceId = q.optString("device_id", p == null ? null : p.deviceId);
		int channel = q.optInt("channel_id");
		Device d = reach(deviceId, q, local);
		if (p == null || d == null || !d.hasChannel(channel)) {
			return -1;
		}
		if ("cmd_play_record_stream".equals(q.optString("cmd"))) {
			p.channel = channel;
			p.playback = true;
			return seek(p, d, q) ? 0 : -1;
		}
		int stream = q.optInt("stream_id", p.stream);
		if (!d.accepts(q) || !validStream(stream)) {
			return -1;
		}
		p.channel = channel;
		p.stream = stream;
		p.playback = false;
		if (p.task == null) {
			run(p);
		}
		return 0;
	}

	// ---- recordings and playback ----

	public static void JniGetRecordSearchReq(String deviceId, String json) {
		recordSearch(deviceId, json, false);
	}

	public static void JniGetLocalRecordSearchReq(String deviceId, String json) {
		recordSearch(deviceId, json, true);
	}

	/** Answers record_search with the recordings of the channel in [start_time, end_time]. */
	private static synchronized void recordSearch(String deviceId, String json, boolean local) {
		JSONObject q = request(json);
		int channel = q.optInt("channel_id");
		Device d = reach(deviceId, q, local);
		if (d == null) {
			answer(reply("session_status", UNREACHABLE, deviceId, channel), REPLY_MS);
			return;
		}
		if (!d.accepts(q) || !d.hasChannel(channel)) {
			answer(reply("record_search", d.accepts(q) ? UNREACHABLE : BAD_LOGIN, deviceId, channel), REPLY_MS);
			return;
		}
		int fileType = q.optInt("file_type", 4);
		JSONArray times = new JSONArray();
		for (long[] rec : d.recordings(channel, q.optLong("start_time", 0), q.optLong("end_time", Long.MAX_VALUE))) {
			if (fileType != 1 && fileType != 2 || rec[2] == fileType) {
				JSONObject t = new JSONObject();
				put(t, "start_time", rec[0]);
				put(t, "end_time", rec[1]);
				put(t, "file_type", rec[2]);
				times.put(t);
			}
		}
		JSONObject r = reply("record_search", OK, deviceId, channel);
		put(r, "record_times", times);
		answer(r, REPLY_MS);
	}

	public static void JniPlayRecordStream(int playerId, String json) {
		playRecord(playerId, json, false);
	}

	public static void JniLocalPlayRecordStream(int playerId, String json) {
		playRecord(playerId, json, true);
	}

	private static synchronized void playRecord(int playerId, String json, boolean local) {
		JSONObject q = request(json);
		Player p = players.get(playerId);
		String deviceId = q.optString("device_id", p == null ? null : p.deviceId);
		int channel = q.optInt("channel_id");
		Device d = reach(deviceId, q, local);
		if (p == null || d == null || !d.hasChannel(channel)) {
			post(OPEN_FAILED, playerId);
			return;
		}
		p.deviceId = deviceId;
		p.channel = channel;
		p.local = local;
		p.playback = true;
		if (!seek(p, d, q)) {
			post(OPEN_FAILED, playerId);
			return;
		}
		p.started = false;
		answer(percentReply("record_playing_percent", p), REPLY_MS);
	}

	public static void JniSkipRecordStream(int playerId, String json) {
		skip(playerId, json, false);
	}

	public static void JniSkipLocalRecordStream(int playerId, String json) {
		skip(playerId, json, true);
	}

	/** Moves the playback clock to start_time, or to the next recording; file_end if there is none. */
	private static synchronized void skip(int playerId, String json, boolean local) {
		JSONObject q = request(json);
		Player p = players.get(playerId);
		if (p == null || !p.playback) {
			return;
		}
		Device d = reach(p.deviceId, q, local);
		if (d == null || !seek(p, d, q)) {
			stop(p);
			answer(reply("file_end", OK, p.deviceId, p.channel), REPLY_MS);
		}
	}

	/** Points p at the recording that holds start_time (or the next one before end_time) and runs it. */
	private static boolean seek(Player p, Device d, JSONObject q) {
		long start = q.optLong("start_time");
		long end = q.optLong("end_time", 0);
		if (end <= start) {
			end = Long.MAX_VALUE;
		}
		for (long[] rec : d.recordings(p.channel, start, end)) {
			p.clock = Math.max(start, rec[0]);
			p.end = Math.min(end, rec[1]);
			p.wall = System.currentTimeMillis();
			if (p.task == null) {
				run(p);
			}
			return true;
		}
		return false;
	}

	// ---- audio, talk, PTZ ----

	public static void JniOpenAudio(int playerId, String json) {
		audio(playerId, true);
	}

	public static void JniLocalOpenAudio(int playerId, String json) {
		audio(playerId, true);
	}

	public static void JniCloseAudio(int playerId, String json) {
		audio(playerId, false);
	}

	private static synchronized void audio(int playerId, boolean on) {
		Player p = players.get(playerId);
		if (p != null) {
			p.audio = on && p.task != null;
		}
	}

	public static int JniOpenVoiceTalk(int playerId, String json) {
		return talk(playerId, true);
	}

	public static int JniOpenLocalVoiceTalk(int playerId, String json) {
		return talk(playerId, true);
	}

	public static int JniCloseVoiceTalk(int playerId, String json) {
		return talk(playerId, false);
	}

	public static int JniCloseLocalVoiceTalk(int playerId, String json) {
		return talk(playerId, false);
	}

	private static synchronized int talk(int playerId, boolean on) {
		Player p = players.get(playerId);
		if (p == null || on && p.task == null) {
			return -1;
		}
		p.talk = on;
		return 0;
	}

	/** Whether player playerId plays the device's sound on the phone. */
	public static synchronized boolean hearing(int playerId) {
		Player p = players.get(playerId);
		return p != null && p.audio;
	}

	/** Whether the device takes the phone's voice through player playerId (a talk is open). */
	public static synchronized boolean talking(int playerId) {
		Player p = players.get(playerId);
		return p != null && p.talk;
	}

	public static synchronized void JniPTZCmdControl(String deviceId, String json) {
		Device d = devices.get(deviceId);
		if (d != null) {
			d.ptzCmd = request(json).optInt("ptz_cmd");
		}
	}

	/** The PTZ command the device got last (ptz_cmd: odd starts a turn or zoom, even stops it), 0 before any. */
	public static synchronized int ptzCommand(String deviceId) {
		Device d = devices.get(deviceId);
		return d == null ? 0 : d.ptzCmd;
	}

	// ---- local recording ----

	/** Writes the frames the player receives to h264Path until JniVideoPlayerStopRecord. */
	public static synchronized void JniVideoPlayerStartRecord(int playerId, String h264Path) {
		Player p = players.get(playerId);
		if (p == null) {
			return;
		}
		p.closeRecord();
		try {
			File f = new File(h264Path);
			f.getParentFile().mkdirs();
			p.record = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			if (p.last != null) {
				p.writeFrame(p.last, p.lastW, p.lastH, System.currentTimeMillis());
			}
		} catch (IOException e) {
			LogUtil.e("native##record " + h264Path + ": " + e);
		}
	}

	public static synchronized void JniVideoPlayerStopRecord(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			p.closeRecord();
		}
	}

	/**
	 * Writes the recorded frames into mp4Path behind an ftyp box, as one mdat box. Returns 0, -1 if
	 * the recording is missing, -2 if it holds no frame, -3 on a write error.
	 */
	public static int JniToMp4File(String h264Path, String mp4Path, int playerId) {
		File in = new File(h264Path);
		if (!in.isFile()) {
			return -1;
		}
		if (in.length() == 0) {
			return -2;
		}
		File out = new File(mp4Path);
		out.getParentFile().mkdirs();
		try (DataInputStream src = new DataInputStream(new FileInputStream(in));
				DataOutputStream dst = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
			dst.writeInt(24);
			dst.writeBytes("ftypisom");
			dst.writeInt(0x200);
			dst.writeBytes("isommp41");
			dst.writeInt((int) (8 + in.length()));
			dst.writeBytes("mdat");
			byte[] buf = new byte[8192];
			for (int n; (n = src.read(buf)) > 0; ) {
				dst.write(buf, 0, n);
			}
			return 0;
		} catch (IOException e) {
			LogUtil.e("native##mp4 " + mp4Path + ": " + e);
			return -3;
		}
	}

	/** Has the view draw its last frame again (new viewport, pending snapshot). */
	public static void drawFrame(GLPlayView view) {
		if (view != null) {
			view.requestRender();
		}
	}

	// ---- frame source ----

	private static void start(Player p) {
		stop(p);
		p.started = false;
		p.wall = System.currentTimeMillis();
		run(p);
	}

	private static void run(final Player p) {
		p.task = worker.scheduleAtFixedRate(() -> {
			try {
				tick(p);
			} catch (RuntimeException e) {
				LogUtil.e("native##frame " + e);
			}
		}, REPLY_MS, FRAME_MS, TimeUnit.MILLISECONDS);
	}

	private static void stop(Player p) {
		if (p.task != null) {
			p.task.cancel(false);
			p.task = null;
		}
	}

	/** Makes and hands over one frame; for record playback also the time and the end of the recording. */
	private static void tick(Player p) {
		byte[] frame;
		int w, h;
		boolean first;
		PostCurrTime time = null;
		synchronized (NativeMediaPlayer.class) {
			if (p.task == null || players.get(p.id) != p) {
				return;
			}
			long now = System.currentTimeMillis();
			long t = p.playback ? p.clock + now - p.wall : now;
			if (p.playback && t >= p.end) {
				stop(p);
				answer(reply("file_end", OK, p.deviceId, p.channel), 0);
				return;
			}
			w = STREAMS[p.stream][0];
			h = STREAMS[p.stream][1];
			frame = draw(p, t, w, h);
			p.last = frame;
			p.lastW = w;
			p.lastH = h;
			if (p.record != null) {
				p.writeFrame(frame, w, h, t);
			}
			if (p.renderMode == 1 && (w != p.sentW || h != p.sentH)) {
				p.sentW = w;
				p.sentH = h;
				deliver(FRAME_SIZE, new FrameSize(w, h));
			}
			first = !p.started;
			p.started = true;
			if (p.playback && (first || t / 1000 != p.shownSecond)) {
				p.shownSecond = t / 1000;
				time = new PostCurrTime();
				time.setPlayerId(p.id);
				time.setCurrentTime(String.valueOf(t));
			}
		}
		if (p.view instanceof GLPlayView) {
			((GLPlayView) p.view).renderFrame(frame, w, h);
		} else if (p.view instanceof GLFrameSurface) {
			((GLFrameSurface) p.view).renderFrame(frame, w, h);
		}
		if (first && p.renderMode == 0) {
			deliver(DECODE_OK, p.id);
		}
		if (time != null) {
			deliver(CURRENT_TIME, time);
		}
	}

	/**
	 * An NV21 picture of time t: a grey background that differs per source, a bright bar moving
	 * across, and the time as HHMMSS in blocks. Record playback is tinted.
	 */
	private static byte[] draw(Player p, long t, int w, int h) {
		byte[] f = new byte[w * h * 3 / 2];
		String src = p.type == 2 ? p.deviceId + "/" + p.channel : p.source;
		Arrays.fill(f, 0, w * h, (byte) (40 + (src.hashCode() & 63)));
		Arrays.fill(f, w * h, f.length, (byte) 128);
		if (p.playback) {
			for (int i = w * h; i < f.length; i += 2) {
				f[i] = (byte) 150;
				f[i + 1] = (byte) 100;
			}
		}
		int bar = (int) (t / 40 % w);
		for (int y = 0; y < h; y++) {
			for (int x = bar; x < Math.min(w, bar + w / 20); x++) {
				f[y * w + x] = (byte) 235;
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		int[] digits = {c.get(Calendar.HOUR_OF_DAY) / 10, c.get(Calendar.HOUR_OF_DAY) % 10, c.get(Calendar.MINUTE) / 10,
				c.get(Calendar.MINUTE) % 10, c.get(Calendar.SECOND) / 10, c.get(Calendar.SECOND) % 10};
		int s = Math.max(2, w / 64);
		for (int i = 0; i < digits.length; i++) {
			int x0 = s * (2 + i * 4 + i / 2 * 2);
			for (int b = 0; b < 15; b++) {
				if ((DIGITS[digits[i]] >> (14 - b) & 1) != 0) {
					for (int y = 0; y < s; y++) {
						Arrays.fill(f, (2 * s + b / 3 * s + y) * w + x0 + b % 3 * s,
								(2 * s + b / 3 * s + y) * w + x0 + b % 3 * s + s, (byte) 250);
					}
				}
			}
		}
		return f;
	}

	// ---- replies ----

	static JSONObject reply(String type, int code, String deviceId, int channel) {
		JSONObject r = new JSONObject();
		put(r, "type", type);
		put(r, "responseCode", code);
		put(r, "device_id", deviceId);
		put(r, "channel_id", channel);
		return r;
	}

	private static JSONObject percentReply(String type, Player p) {
		JSONObject r = reply(type, OK, p.deviceId, p.channel);
		put(r, "percent", 100);
		put(r, "conn_type", p.local ? CONN_LOCAL : CONN_P2P);
		return r;
	}

	private static void answer(JSONObject r, long delayMs) {
		final String json = r.toString();
		worker.schedule(() -> deliver(JSON_REPLY, JniResponseBean.parse(json)), delayMs, TimeUnit.MILLISECONDS);
	}

	private static void post(final int what, final Object obj) {
		worker.schedule(() -> deliver(what, obj), REPLY_MS, TimeUnit.MILLISECONDS);
	}

	private static void deliver(int what, Object obj) {
		Handler h = target;
		if (h != null) {
			h.sendMessage(h.obtainMessage(what, obj));
		}
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	private static JSONObject request(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** The device that a request reaches: any registered one over P2P, on the LAN only one at that address. */
	private static Device reach(String deviceId, JSONObject q, boolean local) {
		Device d = deviceId == null ? null : devices.get(deviceId);
		if (d != null && local && (!onPhoneLan(d) || q.has("dev_local_ip") && !d.ip.equals(q.optString("dev_local_ip")))) {
			return null;
		}
		return d;
	}

	/** A demo stream, rtsp://host/demo/<device>/<main|sub>, plays HD (0) or BD (1); -1 for other URLs. */
	private static int demoStream(String url) {
		String[] path;
		try {
			path = new URI(url).getPath().split("/");
		} catch (Exception e) {
			return -1;
		}
		if (path.length != 4 || !"demo".equals(path[1])) {
			return -1;
		}
		return "main".equals(path[3]) ? 0 : "sub".equals(path[3]) ? 1 : -1;
	}

	private static boolean validStream(int stream) {
		return stream >= 0 && stream < STREAMS.length;
	}
}
