// Stand-in for Twitter Kit: the outcome of TwitterAuthClient.authorize.
package com.twitter.sdk.android.core.identity;

public interface TwitterCallback {
    void success(String token, String secret);

    void failure(Exception e);
}
