/*
 * Holds a serial-number string with an owner and a password for a device; the owner and password
 * fields are declared after their accessors.
 */
package com.xc.hdscreen.bean;

public class SnDevice {
	private String snString;

	public String getSnString() {
		return snString;
	}

	public void setSnString(String snString) {
		this.snString = snString;
	}

	public String getDeviceOwner() {
		return deviceOwner;
	}

	public void setDeviceOwner(String deviceOwner) {
		this.deviceOwner = deviceOwner;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private String deviceOwner;
	private String password;

}
