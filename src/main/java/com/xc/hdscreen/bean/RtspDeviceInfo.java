package com.xc.hdscreen.bean;

import java.io.Serializable;
import java.util.Locale;

/**
 * A direct (RTSP) device the user entered, a row of the device table. Type "IPC", "DVR" or "NVR";
 * playChannel is the 0-based channel to play, -1 for the device itself.
 */
public class RtspDeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uuid;
	private String deviceName;
	private String deviceType;
	private String deviceIp;
	private int devicePort;
	private String userName;
	private String userPwd;
	private int deviceChannels;
	private String url;
	public int playChannel = -1;

	/**
	 * The connection for playChannel. The RTSP URL ends in two characters that encode the
	 * channel, e.g. rtsp://admin:pwd@192.168.1.10:554/ch03 for channel 3.
	 */
	public ConnctInfo toConnetcinfo() {
		ConnctInfo info = new ConnctInfo();
		info.setTypeString(deviceType);
		info.setUrlString(String.format(Locale.US, "rtsp://%s:%s@%s:%d/ch%02d", userName, userPwd, deviceIp,
				devicePort, playChannel));
		info.setpIpString(deviceIp);
		info.setPort(devicePort);
		info.setUser(userName);
		info.setPassword(userPwd);
		info.setPlayChann(playChannel);
		info.setDeviceName(deviceName);
		info.setDeviceChannels(deviceChannels);
		info.setUuidString(uuid);
		info.setRtspUrl(url);
		return info;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public int getDevicePort() {
		return devicePort;
	}

	public void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public int getDeviceChannels() {
		return deviceChannels;
	}

	public void setDeviceChannels(int deviceChannels) {
		this.deviceChannels = deviceChannels;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "RtspDeviceInfo{uuid='" + uuid + "', deviceName='" + deviceName + "', deviceType='" + deviceType
				+ "', deviceIp='" + deviceIp + "', devicePort=" + devicePort + ", deviceChannels=" + deviceChannels
				+ ", playChannel=" + playChannel + "}";
	}
}
