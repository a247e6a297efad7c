package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The app's latest release as version/app reports it: data.version_name, data.update_log,
 * data.download_link and data.update_strategy ("1" forces the update).
 */
public class VersionBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String versionName;
	private String updateLog;
	private String downloadLink;
	private String updateStrategy;

	public static VersionBean paseVersion(JSONObject data) {
		VersionBean bean = new VersionBean();
		bean.versionName = data.optString("version_name");
		bean.updateLog = data.optString("update_log");
		bean.downloadLink = data.optString("download_link");
		bean.updateStrategy = data.optString("update_strategy");
		return bean;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public String getUpdateStrategy() {
		return updateStrategy;
	}

	@Override
	public String toString() {
		return "VersionBean{versionName='" + versionName + "', updateLog='" + updateLog + "', downloadLink='"
				+ downloadLink + "', updateStrategy='" + updateStrategy + "'}";
	}
}
