/*
 * Stand-in for Google Play services (a sign-in service that can't be had here): the members that
 * GoogleLoginActivity calls, so that its code runs. Not Google's code.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
