/*
 * Collects the app-wide broadcast helper and one starter per screen. Managers report results with
 * actionBroadcast, and receivers set up by BaseActivity and BaseFragment pick them up by action.
 * Each start method builds an explicit Intent, attaches extras under fixed names and goes through
 * the private start, which adds the new-task flag when the caller is not an Activity.
 */
package com.xc.hdscreen.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.ui.activity.ChangePswActivity;
import com.xc.hdscreen.ui.activity.CheckVersionActivity;
import com.xc.hdscreen.ui.activity.CloudDeviceActivity;
import com.xc.hdscreen.ui.activity.CloudVideoActivity;
import com.xc.hdscreen.ui.activity.DemostrationActivity;
import com.xc.hdscreen.ui.activity.DirectAddDeviceActivity;
import com.xc.hdscreen.ui.activity.DownLoadActivity;
import com.xc.hdscreen.ui.activity.EventDeviceActivity;
import com.xc.hdscreen.ui.activity.FindPswLastActivity;
import com.xc.hdscreen.ui.activity.ForgetPswActivity;
import com.xc.hdscreen.ui.activity.ImageBrowseActivity;
import com.xc.hdscreen.ui.activity.LoginActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.MineActivity;
import com.xc.hdscreen.ui.activity.RegisterActivity;
import com.xc.hdscreen.ui.activity.ServiceActivity;
import com.xc.hdscreen.ui.activity.SettingActivity;
import com.xc.hdscreen.ui.activity.ShakeActivity;
import com.xc.hdscreen.ui.activity.SuggestionActivity;
import com.xc.hdscreen.ui.activity.UserMessageActivity;
import com.xc.hdscreen.ui.activity.UserMsg_SettingActivity;
import com.xc.hdscreen.ui.activity.WebviewActivity;

import java.util.ArrayList;

/**
 * Result broadcasts of the managers, and the screen starters.
 */
public final class Action {

	/**
	 * Every result broadcast carries its int code under this key, so one receiver can read the
	 * code the same way for any action.
	 */
	public static final String RESULT_KEY = "com.longse.freeipresultKey";
	/**
	 * Extra name of the optional Bundle payload; the extra is absent when no Bundle is given.
	 */
	public static final String DATA_KEY = "responseDatakey";

	/** Appends the connection type to the player tile's title when true. */
	public static boolean isShowConnType = false;
	/** NAT type reported with the traffic record. */
	public static String NatType = "";

	/**
	 * Only static members; no instances.
	 */
	private Action() {
	}

	/**
	 * Sends the broadcast with the code only; no DATA_KEY extra is added.
	 */
	public static void actionBroadcast(Context ctx, int code, String action) {
		actionBroadcast(ctx, code, action, null);
	}

	/**
	 * Sends a global broadcast: the code under {@link #RESULT_KEY} and under the action itself,
	 * the bundle under {@link #DATA_KEY}.
	 */
	public static void actionBroadcast(Context ctx, int code, String action, Bundle data) {
		Intent i = new Intent(action);
		// Limits delivery to this app's receivers, which is how the not-exported receivers from
		// registerActions still get it.
		i.setPackage(ctx.getPackageName());
		i.putExtra(RESULT_KEY, code);
		// The code is also stored under the action string itself, so a receiver can read it with
		// the action's name as the key.
		i.putExtra(action, code);
		if (data != null) {
			i.putExtra(DATA_KEY, data);
		}
		ctx.sendBroadcast(i);
	}

	private static void start(Context ctx, Intent i) {
		// Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK fails at
		// runtime, so application or service contexts get a new task.
		if (!(ctx instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(i);
	}

	private static void start(Context ctx, Class<?> cls) {
		// Explicit Intent for the class, with no extras.
		start(ctx, new Intent(ctx, cls));
	}

	public static void startMainActivity(Context ctx) {
		start(ctx, MainActivity.class);
	}

	public static void startLoginActivity(Context ctx) {
		start(ctx, LoginActivity.class);
	}

	public static void startRegisterActivity(Context ctx) {
		start(ctx, RegisterActivity.class);
	}

	public static void startForgetPswActivity(Context ctx) {
		start(ctx, ForgetPswActivity.class);
	}

	public static void startFindPswLastActivity(Context ctx, String email) {
		Intent i = new Intent(ctx, FindPswLastActivity.class);
		i.putExtra("email", email);
		start(ctx, i);
	}

	public static void startChangePswActivity(Context ctx) {
		start(ctx, ChangePswActivity.class);
	}

	public static void startUserMessageActivity(Context ctx, String usermail) {
		start(ctx, UserMessageActivity.class);
	}

	/**
	 * Opens the editor of the user's nickname (type 0) or real name (type 1).
	 */
	public static void startUserMsg_SettingActivity(Context ctx, int type, String current) {
		Intent i = new Intent(ctx, UserMsg_SettingActivity.class);
		i.putExtra("type", type);
		i.putExtra("current", current);
		start(ctx, i);
	}

	public static void startMineActivity(Context ctx, String usermail) {
		start(ctx, MineActivity.class);
	}

	public static void startSettingActivity(Context ctx) {
		start(ctx, SettingActivity.class);
	}

	public static void startSuggestionActivity(Context ctx) {
		start(ctx, SuggestionActivity.class);
	}

	public static void startCheckVersionActivity(Context ctx) {
		start(ctx, CheckVersionActivity.class);
	}

	public static void startDownLoadActivity(Context ctx) {
		start(ctx, DownLoadActivity.class);
	}

	public static void startCloudDeviceActivity(Context ctx) {
		start(ctx, CloudDeviceActivity.class);
	}

	public static void startEventDeviceActivity(Context ctx) {
		start(ctx, EventDeviceActivity.class);
	}

	public static void startShakeActivity(Context ctx) {
		start(ctx, ShakeActivity.class);
	}

	/** The cloud service terms page, ServiceActivity's link. */
	public static void startWebActivity(Context ctx) {
		Intent i = new Intent(ctx, WebviewActivity.class);
		// The page address travels under the url extra.
		i.putExtra("url", "http://as.camportal.example/order/serviceTerms");
		start(ctx, i);
	}

	public static void startServiceActivity(Context ctx, EqupInfo info) {
		Intent i = new Intent(ctx, ServiceActivity.class);
		// The device is passed whole under equpInfo.
		i.putExtra("equpInfo", info);
		start(ctx, i);
	}

	public static void startCloudVideoActivity(Context ctx, String deviceId) {
		Intent i = new Intent(ctx, CloudVideoActivity.class);
		// Only the device id travels, under deviceId.
		i.putExtra("deviceId", deviceId);
		start(ctx, i);
	}

	/**
	 * Takes an Activity, so the screen joins the caller's task without the new-task flag.
	 */
	public static void startImageBrowseActivity(Activity ctx, ArrayList<String> images, int position) {
		Intent i = new Intent(ctx, ImageBrowseActivity.class);
		i.putStringArrayListExtra("images", images);
		i.putExtra("position", position);
		start(ctx, i);
	}

	public static void startDemostrationActivity(Context ctx, String deviceName, boolean isVr) {
		Intent i = new Intent(ctx, DemostrationActivity.class);
		// The extra names differ from the parameter names: deviceString and isVR, with the case as
		// written.
		i.putExtra("deviceString", deviceName);
		i.putExtra("isVR", isVr);
		start(ctx, i);
	}

	public static void startDirectAddDeviceActivity(Context ctx, int type, RtspDeviceInfo info) {
		Intent i = new Intent(ctx, DirectAddDeviceActivity.class);
		i.putExtra("type", type);
		i.putExtra("content", info);
		// The device goes under content and the type under type, the same extra name the name
		// editor uses.
		start(ctx, i);
	}
}
