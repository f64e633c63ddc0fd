/*
 * Checks the splash screen's buttons and how it handles a child's result. Each button starts its
 * own screen. A cancelled result leaves the splash open. An OK result that carries an email and
 * token under RegistrationActivity's keys is saved to AccountStore, and the splash then finishes
 * with SyncProtocol.RESULT_SYNC_ADDED. clickAndGetStarted is also used by LoginActivityTest.
 */
package com.ixvelix.android.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    @Test
    public void buttonsOpenRegistrationLoginAndGoogleSignIn() {
        Activity splash = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();

        assertEquals(RegistrationActivity.class.getName(), clickAndGetStarted(splash, R.id.new_account).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), clickAndGetStarted(splash, R.id.sign_in).getComponent().getClassName());
        assertEquals(GoogleLoginActivity.class.getName(), clickAndGetStarted(splash, R.id.google_signin).getComponent().getClassName());
    }

    @Test
    public void childResultOkStoresTheAccountAndFinishesWithSyncAdded() {
        Activity splash = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        Intent login = clickAndGetStarted(splash, R.id.sign_in);

        // A cancel with no data intent must leave the splash running.
        shadowOf(splash).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(splash.isFinishing());

        // The result goes to the same intent the click started, so it matches the pending request.
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra(RegistrationActivity.RESULT_USER_EMAIL, "ann@example.com")
                .putExtra(RegistrationActivity.RESULT_USER_TOKEN, "t0k3n"));

        // A new AccountStore on the same context reads back what the splash saved.
        AccountStore account = new AccountStore(splash);
        assertTrue(account.isAuthenticated());
        assertEquals("ann@example.com", account.getUserEmail());
        assertEquals("t0k3n", account.getDeviceToken());
        assertEquals(SyncProtocol.RESULT_SYNC_ADDED, shadowOf(splash).getResultCode());
        assertTrue(splash.isFinishing());
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so calls in a row each see
     * the start from their own click, or null if the click started nothing.
     */
    static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
