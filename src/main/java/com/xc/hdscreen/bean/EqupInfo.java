/*
 * Carries one device, or a group or LAN entry, through the app. parse builds it from a server list
 * entry, and parseLocaleSharedData rebuilds it from the JSON that toJson wrote; both share fill
 * for the server keys, so a key added to toJson must also be read in parseLocaleSharedData or it
 * is lost on the round trip. Values stay as the server's text. getEquoModleStr and getChannelSum
 * derive the device kind and the channel count from the model code, and the channel lookups search
 * the channel list by channel number.
 */
package com.xc.hdscreen.bean;

import android.text.TextUtils;

import com.xc.hdscreen.manage.DeviceControllerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device of the account (also the carrier of a group's id, name and order, and of a direct or
 * LAN device). The server sends it with the keys device_id, device_name, device_model (numeric
 * model code), device_type, device_detail_type, cate_id, cate_name, order_num, if_online,
 * if_bind, version, check_str, sys_version, local_user, local_pwd, use_cloud_storage,
 * can_use_cloud_storage and channels (see ChannelInfoEntity).
 */
public class EqupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String equpId;
	private String deviceName;
	private String equoModle;
	private String deviceType;
	private String deviceDetatilType;
	/**
	 * Empty rather than null by default, matching what fill stores for a missing cate_id.
	 */
	private String cateId = "";
	private String cateName;
	/**
	 * Counters and flags default to the text "0", so a device built by hand reads the same as one
	 * whose reply lacked the key.
	 */
	private String order_num = "0";
	private String groupOrderNum = "0";
	private String ifOnLine = "0";
	private String ifBind;
	private String version;
	private String checkStr;
	private String sysVersion;
	private String localUser;
	private String localPwd;
	private String useCloudStorage = "0";
	private String canUseCloudStorage = "0";
	/**
	 * Channels in server order. fill appends to this list, so it always runs on a new instance,
	 * and getInfoEntitys hands out the live list.
	 */
	private ArrayList<ChannelInfoEntity> infoEntitys = new ArrayList<ChannelInfoEntity>();
	// Direct (RTSP/private server) and LAN devices.
	private String deviceConnectServer;
	private String privateServer;
	private int port;
	private boolean direct;
	private boolean remotePlay;
	private boolean localePlayer;
	private String localeDeviceIp;
	private int localeDevicePort;
	private int mode;
	private int deviceStreams;

	/** One device of a server list; null when the entry has no device id. */
	public static EqupInfo parse(JSONObject json) {
		// TextUtils.isEmpty covers both a missing and an empty device_id, so such entries are
		// dropped by returning null.
		if (json == null || TextUtils.isEmpty(json.optString("device_id"))) {
			return null;
		}
		return fill(new EqupInfo(), json);
	}

	/** Reads back what toJson wrote; null gives an empty device. */
	public static EqupInfo parseLocaleSharedData(JSONObject json) {
		EqupInfo info = new EqupInfo();
		// Unlike parse, this path requires no device_id, so a stored entry without one still comes
		// back.
		if (json == null) {
			return info;
		}
		fill(info, json);
		// These keys exist only in JSON written by toJson. Missing ones fall back to 0, false or
		// null, and group_order_num falls back to "0".
		info.groupOrderNum = json.optString("group_order_num", "0");
		info.deviceConnectServer = opt(json, "device_connect_server");
		info.privateServer = opt(json, "private_server");
		info.port = json.optInt("port");
		info.direct = json.optBoolean("direct");
		info.remotePlay = json.optBoolean("remote_play");
		info.localePlayer = json.optBoolean("locale_player");
		info.localeDeviceIp = opt(json, "locale_device_ip");
		info.localeDevicePort = json.optInt("locale_device_port");
		info.mode = json.optInt("mode");
		info.deviceStreams = json.optInt("device_streams");
		return info;
	}

	/**
	 * Copies the server keys shared by both parse paths. Text keys go through opt, so a missing or
	 * JSON-null value stays null instead of becoming text.
	 */
	private static EqupInfo fill(EqupInfo info, JSONObject json) {
		info.equpId = opt(json, "device_id");
		info.deviceName = opt(json, "device_name");
		info.equoModle = opt(json, "device_model");
		info.deviceType = opt(json, "device_type");
		info.deviceDetatilType = opt(json, "device_detail_type");
		// cate_id and the counters use optString with a default instead, so they are never null: a
		// missing cate_id gives "" and a missing order_num gives "0".
		info.cateId = json.optString("cate_id");
		info.cateName = opt(json, "cate_name");
		info.order_num = json.optString("order_num", "0");
		info.ifOnLine = json.optString("if_online", "0");
		info.ifBind = opt(json, "if_bind");
		info.version = opt(json, "version");
		info.checkStr = opt(json, "check_str");
		info.sysVersion = opt(json, "sys_version");
		info.localUser = opt(json, "local_user");
		info.localPwd = opt(json, "local_pwd");
		info.useCloudStorage = json.optString("use_cloud_storage", "0");
		info.canUseCloudStorage = json.optString("can_use_cloud_storage", "0");
		// Entries that are not JSON objects are skipped; every other entry goes to
		// ChannelInfoEntity.parse in array order.
		JSONArray channels = json.optJSONArray("channels");
		if (channels != null) {
			for (int i = 0; i < channels.length(); i++) {
				JSONObject ch = channels.optJSONObject(i);
				if (ch != null) {
					info.infoEntitys.add(ChannelInfoEntity.parse(ch));
				}
			}
		}
		return info;
	}

	/**
	 * isNull is true both for an absent key and for JSON null, so both give null here, whereas
	 * optString alone would give an empty string for an absent key.
	 */
	private static String opt(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/** Everything parseLocaleSharedData reads back. */
	public JSONObject toJson() {
		// A null field leaves its key out, because JSONObject.put with a null value removes the
		// key; opt then reads the absent key back as null, so nulls survive the round trip.
		JSONObject json = new JSONObject();
		try {
			json.put("device_id", equpId);
			json.put("device_name", deviceName);
			json.put("device_model", equoModle);
			json.put("device_type", deviceType);
			json.put("device_detail_type", deviceDetatilType);
			json.put("cate_id", cateId);
			json.put("cate_name", cateName);
			json.put("order_num", order_num);
			json.put("group_order_num", groupOrderNum);
			json.put("if_online", ifOnLine);
			json.put("if_bind", ifBind);
			json.put("version", version);
			json.put("check_str", checkStr);
			json.put("sys_version", sysVersion);
			json.put("local_user", localUser);
			json.put("local_pwd", localPwd);
			json.put("use_cloud_storage", useCloudStorage);
			json.put("can_use_cloud_storage", canUseCloudStorage);
			JSONArray channels = new JSONArray();
			for (ChannelInfoEntity ch : infoEntitys) {
				// Each channel is written with its own toJson so that fill can read it back
				// through ChannelInfoEntity.parse.
				channels.put(ch.toJson());
			}
			json.put("channels", channels);
			json.put("device_connect_server", deviceConnectServer);
			json.put("private_server", privateServer);
			json.put("port", port);
			json.put("direct", direct);
			json.put("remote_play", remotePlay);
			json.put("locale_player", localePlayer);
			json.put("locale_device_ip", localeDeviceIp);
			json.put("locale_device_port", localeDevicePort);
			json.put("mode", mode);
			json.put("device_streams", deviceStreams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * "IPC" for single-channel models (codes up to 2000), "DVR" for 2001-3999, "NVR" above. A
	 * text model such as "IPC_5" gives its part before '_'. Null when the model is unknown.
	 */
	public String getEquoModleStr() {
		if (TextUtils.isEmpty(equoModle)) {
			return null;
		}
		try {
			int code = Integer.parseInt(equoModle);
			// For example, "2500" is not below 2001 but is below 4000, so it gives "DVR"; "1000"
			// gives "IPC" and "4001" gives "NVR".
			return code < 2001 ? "IPC" : code < 4000 ? "DVR" : "NVR";
		} catch (NumberFormatException e) {
			// A model such as "IPC_5" has '_' at index 3 and gives "IPC". A model that starts with
			// '_' or has no '_' is returned whole.
			int i = equoModle.indexOf('_');
			return i > 0 ? equoModle.substring(0, i) : equoModle;
		}
	}

	/** The number of channels: 1 for an IPC, else as the model code gives. */
	public int getChannelSum() {
		// Checking the kind first keeps single-channel models at 1, whatever createTotalChannel
		// would give.
		if ("IPC".equals(getEquoModleStr())) {
			return 1;
		}
		try {
			// If createTotalChannel throws NumberFormatException, the count falls back to the
			// number of channels the server listed.
			return DeviceControllerManager.getInstance().createTotalChannel(equoModle);
		} catch (NumberFormatException e) {
			return infoEntitys.size();
		}
	}

	/**
	 * Searches linearly by the channel number ChannelInfoEntity reports, not by list position, and
	 * returns the first match or null.
	 */
	private ChannelInfoEntity channel(int channel) {
		for (ChannelInfoEntity ch : infoEntitys) {
			if (ch.getChannel() == channel) {
				return ch;
			}
		}
		return null;
	}

	/** The name of the 1-based channel, or "CH<n>" when the server gave none. */
	public String getChannelOrderName(int channel) {
		ChannelInfoEntity ch = channel(channel);
		// A missing channel or an empty name gives the fallback; for example, channel 3 without a
		// name gives "CH3".
		return ch == null || TextUtils.isEmpty(ch.getChannel_name()) ? "CH" + channel : ch.getChannel_name();
	}

	/**
	 * Gives exactly what getChannelOrderName gives.
	 */
	public String getChannelOrderNamePlay(int channel) {
		return getChannelOrderName(channel);
	}

	/** The order of the 1-based channel in the device, "0" when unknown. */
	public String getChannelOrderNum(int channel) {
		ChannelInfoEntity ch = channel(channel);
		return ch == null ? "0" : ch.getOrder_num();
	}

	public List<ChannelInfoEntity> getInfoEntitys() {
		return infoEntitys;
	}

	public void setInfoEntitys(List<ChannelInfoEntity> infoEntitys) {
		// Stores a copy, so later changes to the caller's list do not reach this device, while
		// getInfoEntitys returns the stored list itself.
		this.infoEntitys = new ArrayList<ChannelInfoEntity>(infoEntitys);
	}

	public String getEqupId() {
		return equpId;
	}

	public void setEqupId(String equpId) {
		this.equpId = equpId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getEquoModle() {
		return equoModle;
	}

	public void setEquoModle(String equoModle) {
		this.equoModle = equoModle;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/** The detail type ("IPC_5" is a fisheye); a text model stands in when none was given. */
	public String getDeviceDetatilType() {
		// Only a model with a non-digit character stands in. For example, with no detail type,
		// model "IPC_5" gives "IPC_5", while model "2500" leaves the result null.
		if (deviceDetatilType == null && equoModle != null && !TextUtils.isDigitsOnly(equoModle)) {
			return equoModle;
		}
		return deviceDetatilType;
	}

	public void setDeviceDetatilType(String deviceDetatilType) {
		this.deviceDetatilType = deviceDetatilType;
	}

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public String getOrder_num() {
		return order_num;
	}

	public String getGroupOrderNum() {
		return groupOrderNum;
	}

	public void setGroupOrderNum(String groupOrderNum) {
		this.groupOrderNum = groupOrderNum;
	}

	public String getIfOnLine() {
		return ifOnLine;
	}

	public void setIfOnLine(String ifOnLine) {
		this.ifOnLine = ifOnLine;
	}

	public void setIfBind(String ifBind) {
		this.ifBind = ifBind;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setCheckStr(String checkStr) {
		this.checkStr = checkStr;
	}

	public String getSysVersion() {
		return sysVersion;
	}

	public void setSysVersion(String sysVersion) {
		this.sysVersion = sysVersion;
	}

	public String getLocalUser() {
		return localUser;
	}

	public void setLocalUser(String localUser) {
		this.localUser = localUser;
	}

	public String getLocalPwd() {
		return localPwd;
	}

	public void setLocalPwd(String localPwd) {
		this.localPwd = localPwd;
	}

	public String getUseCloudStorage() {
		return useCloudStorage;
	}

	public void setUseCloudStorage(String useCloudStorage) {
		this.useCloudStorage = useCloudStorage;
	}

	public String getCanUseCloudStorage() {
		return canUseCloudStorage;
	}

	public String getDeviceConnectServer() {
		return deviceConnectServer;
	}

	public void setDeviceConnectServer(String deviceConnectServer) {
		this.deviceConnectServer = deviceConnectServer;
	}

	public String getPrivateServer() {
		return privateServer;
	}

	public void setPrivateServer(String privateServer) {
		this.privateServer = privateServer;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public boolean isRemotePlay() {
		return remotePlay;
	}

	public void setRemotePlay(boolean remotePlay) {
		this.remotePlay = remotePlay;
	}

	public boolean isLocalePlayer() {
		return localePlayer;
	}

	/**
	 * Package-private, like the other locale setters, so only code of this package, such as
	 * LocalDevice.item2EqupInfo, can mark a device as played on the LAN.
	 */
	void setLocalePlayer(boolean localePlayer) {
		this.localePlayer = localePlayer;
	}

	public String getLocaleDeviceIp() {
		return localeDeviceIp;
	}

	void setLocaleDeviceIp(String localeDeviceIp) {
		this.localeDeviceIp = localeDeviceIp;
	}

	public int getLocaleDevicePort() {
		return localeDevicePort;
	}

	void setLocaleDevicePort(int localeDevicePort) {
		this.localeDevicePort = localeDevicePort;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getDeviceStreams() {
		return deviceStreams;
	}

	public void setDeviceStreams(int deviceStreams) {
		this.deviceStreams = deviceStreams;
	}

	@Override
	public String toString() {
		// Leaves out the login fields localUser and localPwd.
		return "EqupInfo{equpId='" + equpId + "', deviceName='" + deviceName + "', equoModle='" + equoModle
				+ "', deviceDetatilType='" + deviceDetatilType + "', cateId='" + cateId + "', ifOnLine='" + ifOnLine
				+ "', direct=" + direct + ", localePlayer=" + localePlayer + ", mode=" + mode + "}";
	}
}
