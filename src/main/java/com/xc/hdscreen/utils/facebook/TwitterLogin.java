/*
 * Wraps the Twitter auth client for one activity: login starts authorization, and the callback
 * forwards the token and secret, or a failure, to the listener set at the time it fires.
 */
package com.xc.hdscreen.utils.facebook;

import android.app.Activity;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterCallback;

/**
 * Twitter sign-in: hands the user's token and secret to the listener, for the app's server.
 */
public class TwitterLogin {

	private final Activity activity;
	/**
	 * There is one client per instance, so the activity must hand its result to this same object's
	 * client.
	 */
	private final TwitterAuthClient authClient = new TwitterAuthClient();
	private TwitterListener listener;

	public TwitterLogin(Activity activity) {
		this.activity = activity;
	}

	/** Starts the sign-in; the outcome arrives later, so the listener may be set after this. */
	public void login() {
		authClient.authorize(activity, new TwitterCallback() {
			@Override
			public void success(String token, String secret) {
				// With no listener set, the outcome is dropped.
				if (listener != null) {
					listener.onSuccess(token, secret);
				}
			}

			@Override
			public void failure(Exception e) {
				if (listener != null) {
					listener.onFailure();
				}
			}
		});
	}

	public void setTwitterListener(TwitterListener listener) {
		this.listener = listener;
	}

	/** The client the activity hands its sign-in result (request code 140) to. */
	public TwitterAuthClient getTwitterAuthClient() {
		return authClient;
	}

	/**
	 * onFailure gets no detail; the exception stays inside the callback.
	 */
	public interface TwitterListener {
		void onSuccess(String token, String tokenSecret);

		void onFailure();
	}
}
