/*
 * Short-lived started service that asks the sync plugin once for the deprecation status and stores
 * the answer. onCreate binds to the plugin's service. When the connection arrives, the request
 * runs on a new thread. A parsed result is posted back to the main thread and written through
 * SyncDeprecationStatus, which notifies listeners. The service stops when binding fails or after
 * the one check, and onDestroy unbinds.
 */
package com.ixvelix.android.common;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixvelix.android.plugin.ipc.ISyncService;
import com.ixvelix.android.plugin.ipc.Request;
import com.ixvelix.android.plugin.ipc.RequestResult;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncStatusService extends Service {
    /**
     * Set true in onCreate even when binding failed, and false in onDestroy.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);

    protected SyncDeprecationStatus status;
    /**
     * Written by the connection callbacks on the main thread and read from the check thread, hence
     * volatile.
     */
    private volatile ISyncService syncService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            syncService = ISyncService.Stub.asInterface(service);
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            syncService = null;
        }
    };

    /**
     * Created in a field initializer while the service is built on the main thread, so posted
     * runnables run there.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound to.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        status = SyncDeprecationStatus.get(this);

        // check() stops the service once the plugin connects; without the plugin it stops now.
        if (!bindService(SyncProtocol.getServiceIntent(), serviceConnection, BIND_AUTO_CREATE)) {
            stopSelf();
        }
        running.set(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate before the running flag is cleared.
        unbindService(serviceConnection);
        running.set(false);
    }

    private void onServiceReady() {
        // run the blocking status request on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, "Sync Service Check").start();
    }

    private void check() {
        try {
            // Without a binding or connectivity, the service stops and records neither success nor
            // failure, so the next check pings again.
            // Read once, as the main thread clears the field when the plugin disconnects.
            ISyncService service = syncService;
            if (service != null && service.hasConnectivity()) {
                // Asks the plugin for the service_status resource with GET through its blocking
                // sendRequest.
                Request request = new Request("service_status", "GET");
                RequestResult result = service.sendRequest(request);
                // A null result or body stores nothing, the same as having no connectivity.
                if (result != null && result.getResultBody() != null) {
                    JSONObject json = new JSONObject(result.getResultBody());
                    // Missing fields fall back to not deprecated, a null message and
                    // Long.MAX_VALUE, the same defaults SyncDeprecationStatus reads.
                    final boolean deprecated = json.optBoolean("deprecated", false);
                    final String message = json.optString("message", null);
                    final long deprecation_time = json.optLong("deprecation_time", Long.MAX_VALUE);
                    // Posted to the main thread because listeners such as DeprecationAwareActivity
                    // commit fragment transactions.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            status.setPingResult(deprecated, message, deprecation_time);
                        }
                    });
                }
            }
        } catch (JSONException | RemoteException e) {
            // A malformed body or a failed binder call records a failure time and leaves lastPing
            // as it was.
            status.setPingFailure();
        } finally {
            // The posted result stays queued on the main looper, so it is still delivered after
            // this stops the service.
            stopSelf();
        }
    }
}
