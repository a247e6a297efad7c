package com.xc.hdscreen.manage;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.utils.LogUtil;

import java.util.List;

/**
 * Makes the phone join a Wi-Fi network and reports the outcome as
 * "longse.action.trywifiConnectAction": 200 when joined, else 209 (Wi-Fi off), 210 (the join
 * failed or timed out) or 211 (no such network in range).
 */
public class WiFiHelper {

	private static final String ACTION = "longse.action.trywifiConnectAction";
	private static final int WIFI_OFF = 209;
	private static final int CONNECT_ERROR = 210;
	private static final int NOT_FOUND = 211;
	private static final long POLL_MS = 1000;
	private static final int MAX_POLLS = 30;

	private final Context ctx;
	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public WiFiHelper(Context context) {
		ctx = context.getApplicationContext();
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	}

	/** Joins the network; the security type is taken from the scan results. */
	public void conn(String ssid, String pwd) {
		if (!wifiManager.isWifiEnabled()) {
			Action.actionBroadcast(ctx, WIFI_OFF, ACTION);
			return;
		}
		if (isConnectedTo(ssid)) {
			Action.actionBroadcast(ctx, 200, ACTION);
			return;
		}
		ScanResult found = null;
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				if (ssid.equals(r.SSID)) {
					found = r;
					break;
				}
			}
		}
		if (found == null) {
			Action.actionBroadcast(ctx, NOT_FOUND, ACTION);
			return;
		}
		WifiConfiguration config = createConfig(ssid, pwd, found.capabilities);
		int netId = -1;
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured != null) {
			for (WifiConfiguration c : configured) {
				if (config.SSID.equals(c.SSID)) {
					config.networkId = c.networkId;
					netId = wifiManager.updateNetwork(config);
					break;
				}
			}
		}
		if (netId == -1) {
			netId = wifiManager.addNetwork(config);
		}
		if (netId == -1 || !wifiManager.enableNetwork(netId, true)) {
			LogUtil.e("WiFiHelper", "cannot join " + ssid);
			Action.actionBroadcast(ctx, CONNECT_ERROR, ACTION);
			return;
		}
		wifiManager.reconnect();
		waitFor(ssid, 0);
	}

	private void waitFor(final String ssid, final int polls) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isConnectedTo(ssid)) {
					Action.actionBroadcast(ctx, 200, ACTION);
				} else if (polls + 1 >= MAX_POLLS) {
					Action.actionBroadcast(ctx, CONNECT_ERROR, ACTION);
				} else {
					waitFor(ssid, polls + 1);
				}
			}
		}, POLL_MS);
	}

	private boolean isConnectedTo(String ssid) {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
				&& ("\"" + ssid + "\"").equals(info.getSSID());
	}

	private static WifiConfiguration createConfig(String ssid, String pwd, String capabilities) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		String caps = capabilities == null ? "" : capabilities;
		if (caps.contains("WPA") || caps.contains("PSK")) {
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (caps.contains("WEP")) {
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}
}
