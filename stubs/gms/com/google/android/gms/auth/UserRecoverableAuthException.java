/*
 * Stand-in for Google Play services (a sign-in service that can't be had here): the members that
 * GoogleLoginActivity calls, so that its code runs. Not Google's code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen on which the user grants access. */
    public Intent getIntent() {
        return mIntent;
    }
}
