/*
 * Process-wide store for the result of the sync deprecation ping, kept in private shared
 * preferences so it survives restarts. check() starts SyncStatusService while no deprecated result
 * is stored and the last successful ping is over a day old. That service writes back through
 * setPingResult or setPingFailure, and setPingResult notifies registered listeners. Callers get
 * the single instance through get().
 */
package com.ixvelix.android.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public final class SyncDeprecationStatus {
    private static final String DEPRECATED = "deprecated";
    private static final String DEPRECATION_MESSAGE = "deprecation_message";
    private static final String DEPRECATION_TIME = "deprecation_time";
    private static final String LAST_PING = "last_ping";
    private static final String LAST_PING_FAILURE = "last_ping_fail";

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long PING_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private final Application app;
    private final SharedPreferences preferences;
    /**
     * A copy-on-write set lets listeners be added or removed while setPingResult iterates, and
     * registering the same listener twice keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Holds only the Application that get() passes in, so the static reference keeps no activity
     * alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static SyncDeprecationStatus instance;

    public interface Listener {
        void onSyncDeprecationStatus(boolean is_deprecated);
    }

    public SyncDeprecationStatus(Application app) {
        this.app = app;
        preferences = app.getSharedPreferences("SyncPhaseout", Context.MODE_PRIVATE);
    }

    public boolean isDeprecated() {
        return preferences.getBoolean(DEPRECATED, false);
    }

    public String deprecationMessage() {
        return preferences.getString(DEPRECATION_MESSAGE, null);
    }

    public long deprecationTime() {
        // With Long.MAX_VALUE as the default, isDeprecatedAndShutdown() stays false until a time
        // is stored.
        return preferences.getLong(DEPRECATION_TIME, Long.MAX_VALUE);
    }

    public long lastPing() {
        // -1 means never pinged; shouldPing() then compares -1 plus a day, which is long past, so
        // the first check pings.
        return preferences.getLong(LAST_PING, -1);
    }

    public long lastFailedPing() {
        return preferences.getLong(LAST_PING_FAILURE, -1);
    }

    public boolean isDeprecatedAndShutdown() {
        // Example: deprecated with a stored time one hour ago gives true; deprecated with a time
        // tomorrow gives false.
        return isDeprecated() && deprecationTime() < System.currentTimeMillis();
    }

    public void setPingResult(boolean deprecated, String message, long deprecation_time) {
        // apply() updates the in-memory values at once and writes to disk later, so the listeners
        // notified below already read the new state.
        preferences.edit()
                .putBoolean(DEPRECATED, deprecated)
                .putString(DEPRECATION_MESSAGE, message)
                .putLong(DEPRECATION_TIME, deprecation_time)
                .putLong(LAST_PING, System.currentTimeMillis())
                .apply();

        // Listeners run on the calling thread; SyncStatusService posts this call to the main
        // thread.
        for (Listener listener : listeners) {
            listener.onSyncDeprecationStatus(deprecated);
        }
    }

    /**
     * Only the failure time is stored and lastPing stays as it was, so the next check() pings
     * again.
     */
    public void setPingFailure() {
        preferences.edit()
                .putLong(LAST_PING_FAILURE, System.currentTimeMillis())
                .apply();
    }

    public void check() {
        if (shouldPing()) {
            app.startService(new Intent(app, SyncStatusService.class));
        }
    }

    private boolean shouldPing() {
        // Example: not deprecated, last ping at T and now T plus 25 hours gives true. While
        // deprecated is stored, no ping starts at all.
        return !isDeprecated() && lastPing() + PING_INTERVAL < System.currentTimeMillis();
    }

    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    public static SyncDeprecationStatus get(Context context) {
        // The instance is created lazily from the application context, so any Context may be
        // passed.
        if (instance == null) {
            instance = new SyncDeprecationStatus((Application) context.getApplicationContext());
        }
        return instance;
    }
}
