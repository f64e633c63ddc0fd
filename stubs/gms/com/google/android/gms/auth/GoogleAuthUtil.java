/*
 * Stand-in for Google Play services (a sign-in service that can't be had here): the members that
 * GoogleLoginActivity calls, so that its code runs. Not Google's code.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** Every token this stand-in hands out starts with this, followed by the account's email. */
    public static final String TOKEN_PREFIX = "google-account:";

    private GoogleAuthUtil() {
    }

    /**
     * Returns a token that names the account, so that the sync server's stand-in can tell who
     * signed in. No account name is an error, as with the real service.
     */
    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        return TOKEN_PREFIX + accountName;
    }
}
