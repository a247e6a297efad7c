// Stand-in for Google Play services: why a GoogleApiClient could not connect. The sign-in
// stand-in always connects, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
