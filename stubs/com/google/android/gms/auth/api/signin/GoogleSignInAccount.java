// Stand-in for Google Play services: the signed-in account, as far as the app reads it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /**
     * Always the token it was made with; Play services gives null here unless the sign-in options
     * requested an ID token.
     */
    public String getIdToken() {
        return idToken;
    }
}
