/*
 * Public fields with no checks; showUrl sends each one except appSecret as a query parameter of
 * the same name.
 */
package com.xc.hdscreen.base;

/**
 * What the statistics page is asked for: the app's key and secret, the group id, and the device
 * serials and names it covers.
 */
public class ExDeviceInfo {
	public String appKey;
	public String appSecret;
	public String gid;
	public String org_serials;
	public String dv_names;
}
