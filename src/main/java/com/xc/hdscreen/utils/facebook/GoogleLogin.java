/*
 * Wraps Google sign-in for one activity: the constructor builds an auto-managed API client, signIn
 * opens the sign-in screen, and the activity's result comes back through handleSignInResult to
 * whichever listener is set at that moment.
 */
package com.xc.hdscreen.utils.facebook;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in: hands the account's ID token to the listener, for the app's server. The
 * activity routes the result of request 21 to handleSignInResult.
 */
public class GoogleLogin {

	private static final int RC_SIGN_IN = 21;

	private final FragmentActivity activity;
	private final GoogleApiClient client;
	private GoogleSignListener listener;

	/** Whether Google sign-in can run: the sign-in API of Play services is linked in. */
	public static boolean isGooglePlayServiceAvailable(Context context) {
		return context != null && Auth.GoogleSignInApi != null;
	}

	public GoogleLogin(FragmentActivity activity, GoogleApiClient.OnConnectionFailedListener listener) {
		this.activity = activity;
		// enableAutoManage connects and disconnects the client with the activity's lifecycle and
		// reports connection failures to the given listener.
		client = new GoogleApiClient.Builder(activity).enableAutoManage(activity, listener).build();
	}

	public void setGoogleSignListener(GoogleSignListener listener) {
		this.listener = listener;
	}

	public void signIn() {
		// Sign-in runs in another screen; its result reaches the activity's onActivityResult, not
		// this class.
		activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), RC_SIGN_IN);
	}

	/** Ends this sign-in: a result that still comes back for it is ignored. */
	public void signOut() {
		listener = null;
	}

	public void handleSignInResult(GoogleSignInResult result) {
		// With no listener, as after signOut, the result is dropped.
		if (listener == null) {
			return;
		}
		// Failure covers a null result, an unsuccessful one, and a success without an account.
		if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
			listener.googleLoginSuccess(result.getSignInAccount().getIdToken());
		} else {
			listener.googleLoginFail();
		}
	}

	public interface GoogleSignListener {
		void googleLoginSuccess(String idToken);

		void googleLoginFail();
	}
}
