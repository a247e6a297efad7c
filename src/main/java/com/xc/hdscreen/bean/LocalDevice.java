/*
 * Carries a device found by the LAN search from the search reply to the players. parse reads the
 * reply entry, the Parcelable members let the object travel between Android components, and
 * item2EqupInfo turns it into the EqupInfo the players take. Login and model keep their defaults
 * when the reply leaves them out, and the same defaults hold for an object built with the
 * no-argument constructor.
 */
package com.xc.hdscreen.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A device found on the LAN by the native search: device_id, dev_local_ip, dev_local_port, and
 * optionally dev_username/dev_passwd (the device login, "admin"/"admin" when not given, as the
 * Wi-Fi set-up uses) and dev_model (the numeric model code, "1000" = one camera when not given).
 */
public class LocalDevice implements Parcelable {

	private String deviceId;
	private String deviceIp;
	private int devicePort;
	private String deviceAccount = "admin";
	private String devicePwd = "admin";
	private String deviceModel = "1000";

	/**
	 * Used by parse and by the parcel creator, which then fill the fields directly; only the login
	 * and the model start with values.
	 */
	public LocalDevice() {
	}

	/** Null for a missing entry or one without device_id. */
	public static LocalDevice parse(JSONObject json) {
		if (json == null || json.optString("device_id").isEmpty()) {
			return null;
		}
		LocalDevice device = new LocalDevice();
		device.deviceId = json.optString("device_id");
		device.deviceIp = json.optString("dev_local_ip");
		device.devicePort = json.optInt("dev_local_port");
		// The current field value serves as the fallback, so a missing key keeps the default set
		// at the field.
		device.deviceAccount = json.optString("dev_username", device.deviceAccount);
		device.devicePwd = json.optString("dev_passwd", device.devicePwd);
		device.deviceModel = json.optString("dev_model", device.deviceModel);
		return device;
	}

	/** The device as the players take it: a LAN device reached by its address. */
	public EqupInfo item2EqupInfo() {
		EqupInfo info = new EqupInfo();
		info.setEqupId(deviceId);
		// The search gives no name, so the id doubles as the device name.
		info.setDeviceName(deviceId);
		info.setEquoModle(deviceModel);
		info.setLocalUser(deviceAccount);
		info.setLocalPwd(devicePwd);
		// Always marked online and played on the LAN, with the search address and port; the cloud
		// and group fields keep EqupInfo's defaults.
		info.setIfOnLine("1");
		info.setLocalePlayer(true);
		info.setLocaleDeviceIp(deviceIp);
		info.setLocaleDevicePort(devicePort);
		return info;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public String getDeviceAccount() {
		return deviceAccount;
	}

	public String getDevicePwd() {
		return devicePwd;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order, and createFromParcel reads them back in that same
		// order. Adding a field means changing both, or every later value is read into the wrong
		// field.
		dest.writeString(deviceId);
		dest.writeString(deviceIp);
		dest.writeInt(devicePort);
		dest.writeString(deviceAccount);
		dest.writeString(devicePwd);
		dest.writeString(deviceModel);
	}

	public static final Creator<LocalDevice> CREATOR = new Creator<LocalDevice>() {
		@Override
		public LocalDevice createFromParcel(Parcel in) {
			// Built through the no-argument constructor; every field, the defaults included, is
			// then overwritten from the parcel.
			LocalDevice device = new LocalDevice();
			device.deviceId = in.readString();
			device.deviceIp = in.readString();
			device.devicePort = in.readInt();
			device.deviceAccount = in.readString();
			device.devicePwd = in.readString();
			device.deviceModel = in.readString();
			return device;
		}

		@Override
		public LocalDevice[] newArray(int size) {
			return new LocalDevice[size];
		}
	};

	@Override
	public String toString() {
		return "LocalDevice{deviceId='" + deviceId + "', deviceIp='" + deviceIp + "', devicePort=" + devicePort
				+ ", deviceModel='" + deviceModel + "'}";
	}
}
