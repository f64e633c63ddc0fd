/*
 * Keeps the plugin's account state, an authenticated flag, the user email and the device token, in
 * private shared preferences named account. Each setter writes synchronously with commit(), and
 * clear() removes every key in that file.
 */
package com.ixvelix.android.plugin;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountStore {

    private Context mContext;
    private SharedPreferences mData;
    private static final String SHARED_PREFERENCES_NAME = "account";

    private static final class Keys {
        public static final String IsAuthenticated = "authenticated";
        public static final String UserEmail = "email";
        public static final String DeviceToken = "token";
    }

    public AccountStore(Context context) {
        mContext = context;
        mData = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setAuthenticated(boolean authenticated) {
        // commit() writes to disk before it returns, unlike apply().
        mData.edit().putBoolean(Keys.IsAuthenticated, authenticated).commit();
    }

    public boolean isAuthenticated() {
        return mData.getBoolean(Keys.IsAuthenticated, false);
    }

    public void setUserEmail(String newEmail) {
        mData.edit().putString(Keys.UserEmail, newEmail).commit();
    }

    public String getUserEmail() {
        // Returns null when no email has been stored or after clear().
        return mData.getString(Keys.UserEmail, null);
    }

    public void setDeviceToken(String newToken) {
        mData.edit().putString(Keys.DeviceToken, newToken).commit();
    }

    public String getDeviceToken() {
        // Returns null when no token has been stored or after clear().
        return mData.getString(Keys.DeviceToken, null);
    }

    public void clear() {
        mData.edit().clear().commit();
    }
}
