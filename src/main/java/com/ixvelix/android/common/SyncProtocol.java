/*
 * Constants and intent builders for talking to the separate sync plugin app. The authentication,
 * status and debug intents name explicit components inside the plugin package. The service intent
 * uses an action limited to that package, which makes it explicit enough for bindService.
 * pluginIsAvailable reports whether that package is installed.
 */
package com.ixvelix.android.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SyncProtocol {
    public static final String PLUGIN_PACKAGE_NAME = "com.ixvelix.android.plugin";

    /**
     * Apart from ACTION_SERVICE, these values are used as component class names, not as intent
     * actions.
     */
    public static final String ACTION_DEBUG = "com.ixvelix.android.plugin.activity.DebugActivity";
    public static final String ACTION_SERVICE = "com.ixvelix.android.plugin.ipc.SyncService";
    public static final String ACTION_AUTHENTICATION = "com.ixvelix.android.plugin.activity.AuthenticationActivity";
    public static final String ACTION_STATUS = "com.ixvelix.android.plugin.activity.StatusActivity";

    public static final int PROTOCOL_VERSION = 2;

    /**
     * An upper bound in bytes: 128,000, which is less than 128 KiB (131,072).
     */
    public static final int MAX_CLIPPING_BYTES = 128000;

    public static final int OBJECT_TYPE_LIST = 0;
    public static final int OBJECT_TYPE_CLIPPING = 1;

    public static final int RESULT_SYNC_ADDED = 1000;
    public static final int RESULT_SYNC_DETACHED = 1001;

    public static Intent getAuthenticationIntent() {
        Intent intent = new Intent();
        ComponentName name = new ComponentName(SyncProtocol.PLUGIN_PACKAGE_NAME, ACTION_AUTHENTICATION);
        intent.setComponent(name);
        return intent;
    }

    public static Intent getStatusIntent() {
        Intent intent = new Intent();
        ComponentName name = new ComponentName(SyncProtocol.PLUGIN_PACKAGE_NAME, ACTION_STATUS);
        intent.setComponent(name);
        return intent;
    }

    public static Intent getServiceIntent() {
        Intent intent = new Intent();
        // SyncStatusService binds with this intent, and the package set alongside the action makes
        // it resolve only inside the plugin.
        intent.setAction(SyncProtocol.ACTION_SERVICE);
        intent.setPackage(SyncProtocol.PLUGIN_PACKAGE_NAME);
        return intent;
    }

    public static Intent getDebugIntent() {
        Intent intent = new Intent();
        ComponentName name = new ComponentName(SyncProtocol.PLUGIN_PACKAGE_NAME, ACTION_DEBUG);
        intent.setComponent(name);
        return intent;
    }

    public static boolean pluginIsAvailable(Context context) {
        boolean available = false;
        PackageManager manager = context.getPackageManager();
        try {
            // Flags 0 asks for basic package info only; the result is unused, and the call only
            // shows whether NameNotFoundException is thrown.
            manager.getPackageInfo(PLUGIN_PACKAGE_NAME, 0);
            available = true;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return available;
    }
}
