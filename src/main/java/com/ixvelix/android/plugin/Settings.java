/*
 * Stores the plugin's endpoint URL and service-trust flag in private shared preferences. Each
 * getter falls back to the matching Defaults value when its key has never been written, and each
 * setter writes synchronously with commit().
 */
package com.ixvelix.android.plugin;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private SharedPreferences mSharedPreferences;

    public Settings(Context context) {
        mSharedPreferences = context.getSharedPreferences("SyncPlugin", Context.MODE_PRIVATE);
    }

    public void setEndpoint(String endpointUrl) {
        // Passing null removes the key, so getEndpoint() falls back to the default afterwards.
        mSharedPreferences.edit().putString(Keys.Endpoint, endpointUrl).commit();
    }

    public String getEndpoint() {
        // Returns Defaults.Endpoint when no endpoint has been stored.
        return mSharedPreferences.getString(Keys.Endpoint, Defaults.Endpoint);
    }

    public void setServiceTrust(boolean trust) {
        mSharedPreferences.edit().putBoolean(Keys.ServiceTrust, trust).commit();
    }

    public boolean serviceTrustEnabled() {
        // Returns true when the flag has never been set.
        return mSharedPreferences.getBoolean(Keys.ServiceTrust, Defaults.ServiceTrust);
    }

    public static final class Keys {
        public static final String Endpoint = "endpoint";
        public static final String ServiceTrust = "service_trust";
    }

    public static final class Defaults {
        public static final String Endpoint = "https://api.sync-service.example/v2/";
        public static final boolean ServiceTrust = true;
    }
}
