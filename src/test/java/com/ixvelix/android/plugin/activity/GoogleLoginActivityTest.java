/*
 * Tests the Google sign-in screen, which starts an account picker as soon as it is created. A
 * picked account is signed in on the server, and the screen returns OK with the email and a
 * 40-character token. An account already registered with a password gets a message dialog instead,
 * and the screen finishes only after that dialog is dismissed. A cancelled picker or consent
 * finishes without OK, and an unreachable server shows a failure toast. setUp keeps the picker
 * intent so that pick can answer it.
 */
package com.ixvelix.android.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.AccountPicker;
import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {
    private SyncServer server;
    private Activity activity;
    private Intent picker;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        activity = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        // The picker has to be the first activity the screen starts, since its intent is taken
        // from the front of the queue.
        picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, picker.getAction());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickedAccountSignsInAndReturnsEmailAndToken() {
        pick("gina@example.com");
        TestHost.await(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("gina@example.com", result.getStringExtra(RegistrationActivity.RESULT_USER_EMAIL));
        // Only the length is checked, because the server makes up the token.
        assertEquals(40, result.getStringExtra(RegistrationActivity.RESULT_USER_TOKEN).length());
    }

    @Test
    public void passwordAccountShowsExistingAccountMessage() throws Exception {
        TestHost.registerUser("ann@example.com", "secret123");

        pick("ann@example.com");

        assertEquals(activity.getString(R.string.google_existing_account), TestHost.awaitMessage());
        // awaitMessage dismissed the dialog, but the activity finishes only once the main looper
        // has run the work that follows the dismissal.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickerOrConsentFinishesAndUnreachableServerToasts() {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        ((GoogleLoginActivity) activity).onActivityResult(1 /* consent */, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        // The new activity started its own picker, and pick must answer that intent, not the one
        // from setUp.
        picker = shadowOf(activity).getNextStartedActivity();
        // The server is stopped before the pick, so the sign-in request cannot connect.
        server.stop();
        pick("gina@example.com");
        TestHost.await(activity::isFinishing);

        // Formatting google_failure with an empty argument gives the fixed text that comes before
        // the error detail.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.google_failure, "")));
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private void pick(String account) {
        // "authAccount" is the extra under which an account picker returns the chosen account
        // name.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
    }
}
