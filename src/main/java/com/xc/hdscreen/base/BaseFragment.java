/*
 * Gives each fragment its own broadcast receiver, registered on the host activity while the
 * fragment has a view, and forwards dialog and fragment switching to a BaseActivity host.
 * BaseActivity.showFragment calls onShow and onHide; the other hooks are empty defaults.
 */
package com.xc.hdscreen.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

/**
 * Base of the content fragments. Each one listens to its own {@link #getActions()} from the time
 * its view exists, also while hidden.
 */
public class BaseFragment extends Fragment {

	private BroadcastReceiver receiver;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Guards against a second registration while one is still live.
		if (receiver == null) {
			receiver = BaseActivity.registerActions(getActivity(), getActions(), new BaseActivity.Receiver() {
				@Override
				public void onReceive(String action, Intent intent, BroadcastReceiver r) {
					// Drops broadcasts that arrive after the fragment is detached from its
					// activity.
					if (isAdded()) {
						BaseFragment.this.action(action, intent, r);
					}
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		if (receiver != null) {
			// Unregisters on the same activity it was registered on; the end of the view stops
			// delivery, while hiding the fragment does not.
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	public List<String> getActions() {
		return null;
	}

	public void action(String action, Intent intent, BroadcastReceiver receiver) {
	}

	public void showProgressDialog() {
		// Does nothing with a host that is not a BaseActivity, or when the fragment is detached
		// and getActivity returns null.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showProgressDialog();
		}
	}

	public void dismissProgressDialog() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	public void showFragment(String tag) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showFragment(tag);
		}
	}

	/** Called when the host shows this fragment again. */
	public void onShow() {
	}

	/** Called when the host hides this fragment for another. */
	public void onHide() {
	}

	/** Whether this fragment follows the screen orientation listener. */
	public boolean shouldScreenChangeListener() {
		return true;
	}

	/** The drawer opened over this fragment. */
	public void disableScreenChangListener() {
	}

	/** The drawer closed again. */
	public void enableScreenChangListener() {
	}

	public void onDrawerOpened() {
	}

	public void onDrawerClosed() {
	}
}
