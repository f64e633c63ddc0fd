package com.ixvelix.android.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.api.SyncClient;
import com.ixvelix.android.plugin.ipc.ISyncService;
import com.ixvelix.android.plugin.ipc.SyncService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SyncServer;

/**
 * The host app's and Android's part for the tests: the host package installed, the server
 * stand-in on a free loopback port as the endpoint, and SyncService bound as Android would.
 */
public final class TestHost {
    /** The host app's package, as SyncClient and SyncService name it. */
    public static final String HOST_PACKAGE = "fi.rojekti.clipper";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installHostApp() {
        PackageInfo host = new PackageInfo();
        host.packageName = HOST_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(host);
    }

    public static SyncServer startServer(boolean deprecated, String message, long deprecationTime) throws IOException {
        installHostApp();
        SyncServer server = new SyncServer(0, deprecated, message, deprecationTime);
        new Settings(app()).setEndpoint("http://127.0.0.1:" + server.port() + "/v2/");
        return server;
    }

    public static SyncServer startServer() throws IOException {
        return startServer(false, null, 0);
    }

    /** Makes a password account on the server, returning its first client's token. */
    public static String registerUser(String email, String password) throws Exception {
        Bundle form = new Bundle();
        form.putString("email", email);
        form.putString("password", password);
        return new SyncClient(app()).send("POST", "users", form).toJsonObject()
                .getJSONObject("client").getString("authentication_token");
    }

    public static ISyncService bindSyncService() {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        IBinder binder = service.onBind(SyncProtocol.getServiceIntent());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(SyncProtocol.getServiceIntent(),
                new ComponentName(app(), SyncService.class), binder);
        return ISyncService.Stub.asInterface(binder);
    }

    /** Waits for a message dialog, past any progress dialog, and returns its message, dismissing it. */
    public static String awaitMessage() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the main looper until done holds, while background tasks and the server work. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
