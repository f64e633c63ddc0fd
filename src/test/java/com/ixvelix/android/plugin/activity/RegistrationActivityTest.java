/*
 * Tests the registration screen against a fresh server. A valid form returns OK with the email and
 * a 40-character token. A result that finishes while paused is delivered on resume, and the saved
 * state can rebuild the screen. Field checks run email first, then password match, then password
 * length, and show only the first failure inline with no dialog. When the server rejects an email
 * that is already used, that becomes its message inside registration_data_errors. Tapping the
 * terms text opens the terms dialog. register rewrites all three fields on every call, so each
 * call replaces the last form.
 */
package com.ixvelix.android.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.TestHost;
import com.ixvelix.android.plugin.fragment.RegistrationTaskFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    private SyncServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // A new activity for each test; the paused-state test replaces it with its own
        // controller's activity.
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registrationReturnsEmailAndToken() {
        register("ann@example.com", "secret123", "secret123");
        TestHost.await(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ann@example.com", result.getStringExtra(RegistrationActivity.RESULT_USER_EMAIL));
        assertEquals(40, result.getStringExtra(RegistrationActivity.RESULT_USER_TOKEN).length());
    }

    @Test
    public void registrationDoneWhilePausedIsDeliveredOnResumeAndSurvivesRestore() {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // Reassigned so that register types into this controller's activity.
        activity = controller.get();
        FragmentManager fragments = controller.get().getSupportFragmentManager();

        register("ann@example.com", "secret123", "secret123");
        controller.pause();
        // The task fragment's transaction commits later, so it is run now to make the tag lookup
        // work.
        fragments.executePendingTransactions();
        RegistrationTaskFragment task = (RegistrationTaskFragment) fragments.findFragmentByTag("RegistrationTaskFragment");
        TestHost.await(() -> task.getResult() != null);
        // The success flag is already set when the result appears, before the paused activity gets
        // it.
        assertTrue(task.wasSuccessful());
        Bundle state = new Bundle();
        // The state is saved after the task finished but before resume, so the bundle includes a
        // completed task fragment.
        controller.saveInstanceState(state);
        controller.resume();
        TestHost.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // As after the process died: the task fragment is made again from the saved state.
        Robolectric.buildActivity(RegistrationActivity.class).setup(state);
    }

    @Test
    public void fieldChecksRunInOrderAndStopAtTheFirstFailure() {
        TextView emailError = activity.findViewById(R.id.email_error);
        TextView passwordError = activity.findViewById(R.id.password_error);

        // The email check fails first, so the password error stays hidden even though the
        // passwords are also wrong.
        register("ann@example", "short", "other");
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals(activity.getString(R.string.registration_invalid_email), emailError.getText().toString());
        assertEquals(View.GONE, passwordError.getVisibility());

        // A valid email clears its error; the mismatch is reported before length, although "short"
        // is also too short.
        register("ann@example.com", "short", "other");
        assertEquals(View.GONE, emailError.getVisibility());
        assertEquals(activity.getString(R.string.registration_password_no_match), passwordError.getText().toString());

        // With matching passwords, the length check is the one that fails.
        register("ann@example.com", "short", "short");
        assertEquals(activity.getString(R.string.registration_password_too_short), passwordError.getText().toString());
        // None of the inline failures brought up an alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverErrorTagsBecomeTheirMessages() throws Exception {
        // The email is registered beforehand, so the server rejects the second registration.
        TestHost.registerUser("ann@example.com", "secret123");

        register("ann@example.com", "secret123", "secret123");

        // The server's error for the taken email becomes registration_used_email, which is put
        // into the registration_data_errors text.
        assertEquals(activity.getString(R.string.registration_data_errors, activity.getString(R.string.registration_used_email)),
                TestHost.awaitMessage());
    }

    @Test
    public void termsTextOpensTheTermsDialog() {
        activity.findViewById(R.id.tos).performClick();
        // Showing the dialog fragment commits later; running the main looper adds it so the tag
        // lookup finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(((RegistrationActivity) activity).getSupportFragmentManager().findFragmentByTag("TermsDialogFragment"));
    }

    private void register(String email, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.password_confirmation)).setText(confirmation);
        activity.findViewById(R.id.register).performClick();
    }
}
