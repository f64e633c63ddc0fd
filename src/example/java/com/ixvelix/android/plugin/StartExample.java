/*
 * Runs the whole host-app flow by hand and prints what each screen shows, with no assertions. It
 * opens the authentication splash and follows its new-account button into registration. It fills
 * and submits the form, waits for registration to finish and hands its result back to the splash.
 * It then opens the status and debug screens and binds the sync service to read its version and
 * account status. Each screen is launched through open, which builds the activity that the
 * explicit intent names.
 */
package com.ixvelix.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.ipc.ISyncService;
import com.ixvelix.android.plugin.ipc.SyncStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host app's part with Robolectric as Android, against a running sync server
 * given by -Dendpoint (see README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // The endpoint is saved before any screen or the service reads Settings; if -Dendpoint is
        // not given, getProperty returns null and that is what gets stored.
        new Settings(TestHost.app()).setEndpoint(System.getProperty("endpoint"));
        // Adds the host package to the shadow package manager, just as TestHost does before it
        // starts its server.
        TestHost.installHostApp();

        Activity splash = open(SyncProtocol.getAuthenticationIntent());
        for (int id : new int[] {R.id.google_signin, R.id.new_account, R.id.sign_in}) {
            System.out.println("Splash button: " + ((Button) splash.findViewById(id)).getText());
        }

        splash.findViewById(R.id.new_account).performClick();
        // The click only records the started intent, so the test opens that screen itself and
        // keeps the same intent to route the result back later.
        Intent request = shadowOf(splash).getNextStartedActivity();
        Activity registration = open(request);
        // The timestamp gives every run a new address, so the server does not refuse it as an
        // email that is already registered.
        String email = "user" + System.currentTimeMillis() + "@example.com";
        ((EditText) registration.findViewById(R.id.email)).setText(email);
        ((EditText) registration.findViewById(R.id.password)).setText("correct horse");
        ((EditText) registration.findViewById(R.id.password_confirmation)).setText("correct horse");
        System.out.println("Registering " + email);
        registration.findViewById(R.id.register).performClick();
        // Registration runs in the background; await keeps running the main looper until the
        // screen finishes.
        TestHost.await(registration::isFinishing);
        // Robolectric does not pass a child's result back by itself; passing the original request
        // intent matches the result to the splash's pending request.
        shadowOf(splash).receiveResult(request, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        System.out.println("Splash finished with " + shadowOf(splash).getResultCode());

        Activity status = open(SyncProtocol.getStatusIntent());
        System.out.println("Status screen: " + ((TextView) status.findViewById(R.id.status)).getText());
        Activity debug = open(SyncProtocol.getDebugIntent());
        System.out.println("Debug screen token: " + ((TextView) debug.findViewById(R.id.token)).getText());

        ISyncService service = TestHost.bindSyncService();
        SyncStatus account = service.getStatus();
        System.out.println("Service version: " + service.serviceVersion());
        System.out.println("Service status: authenticated=" + account.isAuthenticated()
                + " account=" + account.getAccountName() + " token=" + account.getAuthenticationToken());
    }

    /** Opens the screen that an explicit intent names, as Android would. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, or getComponent returns null; asSubclass throws if the
        // named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
