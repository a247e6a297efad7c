/*
 * Holds the settings for a direct connection to a recorder (type, server address, private IP,
 * port, login, channel to play, name, channel count) and converts them into a ChooseItem for
 * playback. toChooseItem builds an EqupInfo from these fields and derives its model code and
 * device type from typeString and deviceChannels. It then wraps that record in a ChooseItem
 * flagged as direct, with stream count 0.
 */
package com.xc.hdscreen.bean;

import java.io.Serializable;

public class ConnctInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String typeString;
	private String urlString;
	private String pIpString;
	private int port;
	private String user;
	private String password;
	private int playChann;
	private String deviceName;
	private int deviceChannels;

	public int getDeviceChannels() {
		return deviceChannels;
	}

	public void setDeviceChannels(int deviceChannels) {
		this.deviceChannels = deviceChannels;
	}

	private String uuidString;
	private String rtspUrl;

	public String getRtspUrl() {
		return rtspUrl;
	}

	public void setRtspUrl(String rtspUrl) {
		this.rtspUrl = rtspUrl;
	}
	public String getUuidString() {
		return uuidString;
	}

	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}

	public String getTypeString() {
		return typeString;
	}

	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getpIpString() {
		return pIpString;
	}

	public void setpIpString(String pIpString) {
		this.pIpString = pIpString;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPlayChann() {
		return playChann;
	}

	public void setPlayChann(int playChann) {
		this.playChann = playChann;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * playChann becomes the mode and port the port on both the EqupInfo and the ChooseItem.
	 * pIpString is the private server on both, while urlString goes only to the EqupInfo's connect
	 * server.
	 */
	public ChooseItem toChooseItem(){
		EqupInfo equpInfo = new EqupInfo();
		equpInfo.setEqupId("deviceId");
		equpInfo.setIfOnLine("1");
		equpInfo.setIfBind("1");
		equpInfo.setVersion("");
		equpInfo.setCheckStr("");
		equpInfo.setDeviceName(this.deviceName);
		equpInfo.setDeviceType(this.typeString);
		equpInfo.setSysVersion("");
		equpInfo.setDeviceDetatilType("");
		equpInfo.setDeviceConnectServer(this.urlString);
		equpInfo.setLocalUser(this.user);
		equpInfo.setLocalPwd(this.password);
		equpInfo.setDirect(true);
		equpInfo.setPrivateServer(this.pIpString);
		equpInfo.setMode(playChann);
		equpInfo.setDeviceStreams(0);
		equpInfo.setPort(port);
		// The device model code is chosen by device type and channel count
		if ("DVR".equals(typeString)) {
			// DVR bands use inclusive upper bounds: 1 to 4, 5 to 8, 9 to 16, 17 to 25 and 26 to 32
			// channels each map to one code. For example, 12 channels falls in the 9 to 16 band
			// and gets "2201".
			if (deviceChannels <= 4 ){
				equpInfo.setEquoModle("2001");
			} else if (deviceChannels > 4 && deviceChannels <= 8) {
				equpInfo.setEquoModle("2101");
			} else if (deviceChannels > 8 && deviceChannels <= 16) {
				equpInfo.setEquoModle("2201");
			} else if (deviceChannels > 16 && deviceChannels <= 25) {
				equpInfo.setEquoModle("2301");
			} else if (deviceChannels > 25 && deviceChannels <= 32) {
				equpInfo.setEquoModle("2401");
			}
			// The channel count is appended to the type, so a DVR with 8 channels becomes "DVR_8".
			equpInfo.setDeviceType( typeString + "_" + deviceChannels );
		} else if ("NVR".equals(typeString)) {
			if (deviceChannels <= 4) {
				equpInfo.setEquoModle("4001");
			} else if (deviceChannels > 4 && deviceChannels <= 8) {
				equpInfo.setEquoModle("4101");
			} else if (deviceChannels == 9) {
				equpInfo.setEquoModle("4610");
			} else if (deviceChannels > 9 && deviceChannels <= 16) {
				equpInfo.setEquoModle("4201");
			} else if (deviceChannels > 16 && deviceChannels <= 25) {
				equpInfo.setEquoModle("4301");
			} else if (deviceChannels > 25 && deviceChannels <= 32) {
				equpInfo.setEquoModle("4401");
			} else if (deviceChannels > 32 && deviceChannels <= 36) {
				equpInfo.setEquoModle("4701");
			} else if (deviceChannels > 36 && deviceChannels <= 64) {
				equpInfo.setEquoModle("4801");
			}
			equpInfo.setDeviceType( typeString + "_" + deviceChannels );
		} else {
			// Types other than DVR and NVR keep typeString unchanged as the device type and get
			// the fixed model "2000".
			equpInfo.setEquoModle("2000");
		}

		// Runs after the branch so the detail type matches the final device type, for example
		// "NVR_16" rather than the empty string set earlier.
		equpInfo.setDeviceDetatilType(equpInfo.getDeviceType());

		ChooseItem chooseItem = new ChooseItem();
		chooseItem.setPrivateServer(this.pIpString);
		chooseItem.setDirect(true);
		chooseItem.setInfo(equpInfo);
		chooseItem.setMode(this.playChann);
		chooseItem.setDeviceStreams(0);
		chooseItem.setPort(this.port);
		System.out.println("direct 111 playchannel is "+this.playChann);
		return chooseItem;
	}

	@Override
	public String toString() {
		return "ConnctInfo{" +
				"typeString='" + typeString + '\'' +
				", urlString='" + urlString + '\'' +
				", pIpString='" + pIpString + '\'' +
				", port=" + port +
				", user='" + user + '\'' +
				", password='" + password + '\'' +
				", playChann=" + playChann +
				", deviceName='" + deviceName + '\'' +
				", uuidString='" + uuidString + '\'' +
				", rtspUrl='" + rtspUrl + '\'' +
				'}';
	}
}
