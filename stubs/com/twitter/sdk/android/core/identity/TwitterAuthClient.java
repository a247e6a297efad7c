// Stand-in for Twitter Kit sign-in: authorize completes the sign-in at once with a generated token
// and secret (accepted by the app's own server), answered on the main looper. No activity is
// started, so no result comes back through onActivityResult.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TwitterAuthClient {

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, final TwitterCallback callback) {
        final String token = "tw-" + UUID.randomUUID();
        final String secret = "tw-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(() -> callback.success(token, secret));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
