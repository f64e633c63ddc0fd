/*
 * Stand-in for Google Play services (a sign-in service that can't be had here): the members that
 * GoogleLoginActivity calls, so that its code runs. Not Google's code.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
