/*
 * Every screen extends this class and overrides hooks rather than lifecycle code: getActions and
 * action for result broadcasts, and hasFragment, addFragment and getFramentLayoutID for hosted
 * fragments. onCreate applies the status colour, registers the fragment classes and then the
 * receiver; onDestroy closes the dialog and unregisters the receiver. Fragments are switched
 * through showFragment, which keeps contentFragment as the one on screen.
 */
package com.xc.hdscreen.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.xc.hdscreen.ui.dialog.ProcessDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every screen: result broadcasts for {@link #getActions()}, the progress dialog, the
 * status bar colour and the fragment host used by MainActivity, SNLoginActivity and
 * LocalePlayerActivity.
 */
public class BaseActivity extends FragmentActivity {

	private static final int NO_STATUS_COLOR = -1;

	/**
	 * -1 means the window's status bar is left as the theme sets it.
	 */
	private int statusColor = NO_STATUS_COLOR;
	private ProcessDialog progressDialog;
	private BroadcastReceiver receiver;

	private final Map<String, Class<? extends BaseFragment>> fragmentClasses = new HashMap<>();
	/**
	 * Cached instances for mode 0, keyed by tag; mode 1 never fills this map.
	 */
	private final Map<String, Fragment> fragments = new HashMap<>();
	private Fragment contentFragment;
	/** 0: keep one instance per tag and hide/show; 1: replace with a new instance each time. */
	private int switchMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs once, here; calling setStatusColor after onCreate has no effect.
		applyStatusColor();
		if (hasFragment()) {
			addFragment();
		}
		// Null when getActions returns null or an empty list, which is why onDestroy checks it
		// before unregistering.
		receiver = registerActions(this, getActions(), new Receiver() {
			@Override
			public void onReceive(String action, Intent intent, BroadcastReceiver r) {
				BaseActivity.this.action(action, intent, r);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its screen is destroyed leaks its window, so it is closed
		// first.
		dismissProgressDialog();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	interface Receiver {
		void onReceive(String action, Intent intent, BroadcastReceiver r);
	}

	/** Registers a receiver for the actions, or returns null when there are none. */
	static BroadcastReceiver registerActions(Context ctx, List<String> actions, final Receiver target) {
		if (actions == null || actions.isEmpty()) {
			return null;
		}
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			if (a != null) {
				filter.addAction(a);
			}
		}
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				target.onReceive(intent.getAction(), intent, this);
			}
		};
		// System broadcasts (Wi-Fi scan, close dialogs) still reach a receiver that is not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(r, filter);
		}
		return r;
	}

	/** The result actions this screen listens to. */
	public List<String> getActions() {
		return null;
	}

	public void action(String action, Intent intent, BroadcastReceiver receiver) {
	}

	/**
	 * A colour resource for the status bar, or 0 for a transparent bar with the layout beneath it.
	 * Call before super.onCreate.
	 */
	public void setStatusColor(int color) {
		statusColor = color;
	}

	private void applyStatusColor() {
		if (statusColor == NO_STATUS_COLOR) {
			return;
		}
		if (statusColor == 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			getWindow().setStatusBarColor(getResources().getColor(statusColor));
		}
	}

	public int getStatusHeight() {
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	public void showProgressDialog() {
		// Showing a dialog for a finishing screen can fail on a dead window token.
		if (isFinishing()) {
			return;
		}
		// One dialog per screen, made on first use and reused; repeated calls while it shows do
		// nothing.
		if (progressDialog == null) {
			progressDialog = new ProcessDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** Closes every screen of the app. */
	public void exitApp() {
		((MyApplication) getApplication()).exit();
	}

	// ---- fragment host ----

	public boolean hasFragment() {
		return false;
	}

	/** Registers the fragments with {@link #addFragment(String, Class)}; runs in onCreate. */
	public void addFragment() {
	}

	public void addFragment(String tag, Class<? extends BaseFragment> cls) {
		fragmentClasses.put(tag, cls);
	}

	/** The container of a tag's fragment; 0 when the layout places it itself. */
	public int getFramentLayoutID(String tag) {
		return 0;
	}

	public void setFragmentSwitchMode(int mode) {
		switchMode = mode;
	}

	public boolean requestAction2Fragment(String action) {
		return false;
	}

	public Fragment getContentFragment() {
		return contentFragment;
	}

	public void showFragment(String tag) {
		showFragment(tag, null);
	}

	public void showFragment(String tag, Bundle args) {
		Class<? extends BaseFragment> cls = fragmentClasses.get(tag);
		int container = getFramentLayoutID(tag);
		if (cls == null || container == 0) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Example in mode 0: show a, then b, then a. Both a and b are added only once; a is hidden
		// when b appears, then shown again with onShow, while b is hidden with onHide.
		Fragment old = contentFragment;
		// args reach only a new instance; a cached fragment shown again keeps its first arguments.
		Fragment fg = switchMode == 1 ? null : fragments.get(tag);
		// Mode 0 with the same tag already on screen: nothing to do, and the transaction just
		// begun is dropped without a commit.
		if (fg != null && fg == old) {
			return;
		}
		if (fg == null) {
			fg = Fragment.instantiate(this, cls.getName(), args);
			if (switchMode == 1) {
				// Replace removes the old fragment, so in mode 1 no hide or onHide follows and the
				// new fragment gets no onShow.
				ft.replace(container, fg, tag);
			} else {
				fragments.put(tag, fg);
				ft.add(container, fg, tag);
			}
		} else {
			ft.show(fg);
			((BaseFragment) fg).onShow();
		}
		if (old != null && switchMode != 1) {
			ft.hide(old);
			((BaseFragment) old).onHide();
		}
		contentFragment = fg;
		// Allows the switch after state has been saved, at the cost that it may be lost if the
		// screen is restored.
		ft.commitAllowingStateLoss();
	}
}
