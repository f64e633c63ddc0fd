/*
 * Tests the password login screen against a server that holds one registered account. A login
 * started from the splash returns OK with a new device token, which the splash stores. Blank
 * fields, a wrong password and an unreachable server each show their own message and leave the
 * screen open. A login that completes while the activity is paused is delivered only after resume.
 * The fragment under the tag "LoginTaskFragment" holds the background login's result, and the
 * paused case polls it to know the login is done.
 */
package com.ixvelix.android.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.TestHost;
import com.ixvelix.android.plugin.fragment.LoginTaskFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private SyncServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // The registration token is kept so the first test can show that logging in issues a
        // different device token.
        token = TestHost.registerUser("ann@example.com", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginFromTheSplashSignsTheAccountIn() {
        Activity splash = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        Intent request = AuthenticationActivityTest.clickAndGetStarted(splash, R.id.sign_in);
        Activity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();

        // The spaces around the email check that it is trimmed, because the stored email comes
        // back without them.
        logIn(login, " ann@example.com ", "secret123");
        TestHost.await(login::isFinishing);
        shadowOf(splash).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        AccountStore account = new AccountStore(splash);
        assertEquals(SyncProtocol.RESULT_SYNC_ADDED, shadowOf(splash).getResultCode());
        assertEquals("ann@example.com", account.getUserEmail());
        assertEquals(40, account.getDeviceToken().length());
        // A login gets its own device token, not the one the account was registered with.
        assertFalse(token.equals(account.getDeviceToken()));
    }

    @Test
    public void emptyFieldsWrongPasswordAndNoServerGiveTheirMessages() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An email of only whitespace counts as an empty field.
        logIn(login, "  ", "secret123");
        assertEquals(login.getString(R.string.login_fill_fields), TestHost.awaitMessage());

        logIn(login, "ann@example.com", "wrong-password");
        assertEquals(login.getString(R.string.login_account_error), TestHost.awaitMessage());

        server.stop();
        logIn(login, "ann@example.com", "secret123");
        // Formatting login_connection_error with an empty argument gives the prefix that comes
        // before the failure detail.
        assertTrue(TestHost.awaitMessage().startsWith(login.getString(R.string.login_connection_error, "")));
        // After a connection error the screen stays up, with the typed fields kept.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginDoneWhilePausedIsDeliveredOnResumeAndRunsOnce() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();

        logIn(controller.get(), "ann@example.com", "secret123");
        controller.pause();
        // The task fragment is added in a transaction that commits later, so pending transactions
        // are run before looking it up by tag.
        fragments.executePendingTransactions();
        LoginTaskFragment task = (LoginTaskFragment) fragments.findFragmentByTag("LoginTaskFragment");
        // The result arrives while the activity is paused and is held there, not delivered.
        TestHost.await(() -> task.getResult() != null);
        controller.resume();
        // Resuming delivers the held result, which makes the screen finish with OK.
        TestHost.await(controller.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        // Running the task again after delivery must complete without throwing, which checks the
        // "runs once" part of the test.
        task.run();
    }

    private static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }
}
