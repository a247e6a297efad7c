/*
 * Runs before any screen. onCreate hands the application context to each manager singleton, then
 * records every activity as it is created and removes it when it is destroyed. exit and
 * exitOtherActivity finish the activities in that list, and BaseActivity.exitApp calls exit.
 */
package com.xc.hdscreen.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.bumptech.glide.request.target.ViewTarget;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.db.DBUtils;
import com.xc.hdscreen.jpush.JPushHelper;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.manage.AppCacheManager;
import com.xc.hdscreen.manage.ChatManager;
import com.xc.hdscreen.manage.DeviceCateManager;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.manage.DeviceNativeManager;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.manage.LocaleFileManager;
import com.xc.hdscreen.manage.PlatformManager;
import com.xc.hdscreen.manage.SendSuggManager;
import com.xc.hdscreen.manage.TestDeviceControllerManager;
import com.xc.hdscreen.manage.UserControllerManager;
import com.xc.hdscreen.utils.StringCache;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The application: gives the managers their context before the first screen starts, and keeps
 * the live activities so that they can be closed together.
 */
public class MyApplication extends Application {

	static {
		// Views that carry their own tag (device images in the lists) are loaded into by Glide.
		// Glide takes the tag id once per process.
		ViewTarget.setTagId(R.id.glide_tag);
	}

	/**
	 * Holds strong references to live activities until onActivityDestroyed removes them.
	 */
	private final List<Activity> activities = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context outlives every activity, so managers that hold it keep no screen
		// alive.
		Context ctx = getApplicationContext();
		StringCache.init(ctx);
		AccountManager.getInstance().init(ctx);
		UserControllerManager.getInstance().init(ctx);
		TestDeviceControllerManager.getInstance().init(ctx);
		DeviceControllerManager.getInstance().init(ctx);
		DeviceCateManager.getInstance().init(ctx);
		DeviceNativeManager.getInstance().init(ctx);
		ChatManager.getInstace().init(ctx);
		AppCacheManager.getInstance().init(ctx);
		LocaleFileManager.getInstance().init(ctx);
		GroupManager.getInstance().init(ctx);
		SendSuggManager.getinstance().init(ctx);
		DBUtils.getInstance().init(ctx);
		JPushHelper.getInstance().init(ctx);
		PlatformManager.setContext(ctx);
		// Registered at the end of onCreate, yet still before any activity is created, so no
		// screen is missed.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Removal matches by identity, since Activity does not override equals.
				activities.remove(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/** Finishes every live activity but the one given. */
	public void exitOtherActivity(Activity keep) {
		// Loops over a copy, so removals by onActivityDestroyed cannot break the iteration; finish
		// only requests the close, so activities leave the list later.
		for (Activity a : new ArrayList<>(activities)) {
			if (a != keep) {
				a.finish();
			}
		}
	}

	/** Finishes every live activity. */
	public void exit() {
		// No activity equals null, so every one is finished.
		exitOtherActivity(null);
	}

	/** The phone's time zone as minutes east of UTC, for the device requests. */
	public int getLocalZoom() {
		// Uses the offset in force right now, daylight saving included, in milliseconds: UTC+8
		// gives 28800000 / 60000 = 480, and UTC-3:30 gives -210.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}
}
