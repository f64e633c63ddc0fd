/*
 * Checks how the sync deprecation status is learned and then enforced. A deprecated answer fetched
 * by SyncStatusService makes StatusActivity show a dialog that cannot be cancelled. Its button
 * shows a toast when no store activity resolves, and otherwise opens a market: link. The ping
 * schedule is checked too: it retries until there is an answer, then pings daily, and stops once
 * the service is deprecated. The status service must stop itself when its bind fails. pingStarted
 * finds pings by draining the shadow application's queue of started services.
 */
package com.ixvelix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ixvelix.android.plugin.TestHost;
import com.ixvelix.android.plugin.activity.StatusActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncDeprecationTest {
    /**
     * Runs both before and after each test, so a cached status that belongs to another test's
     * application is never reused.
     */
    @Before
    @After
    public void forgetStatus() throws Exception {
        // The status is a process-wide singleton; each test runs in a new application.
        java.lang.reflect.Field instance = SyncDeprecationStatus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void deprecatedAnswerShowsTheForcedDialogWithItsStoreLink() throws Exception {
        // The server answers deprecated, with a deprecation time that the assertions below treat
        // as already past.
        SyncServer server = TestHost.startServer(true, "Move to the new cloud.", 1000);
        TestHost.bindSyncService();
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class).setup();
        StatusActivity activity = controller.get();

        // Nothing is known yet, so building the activity must request a ping; the call also
        // empties the queue, so the later check sees only new starts.
        assertTrue(pingStarted());
        // Robolectric does not run services that were started, so the test creates
        // SyncStatusService and delivers the start command itself.
        Robolectric.buildService(SyncStatusService.class).create().startCommand(0, 1);
        // The ping runs in the background against the server, and the dialog appears only once the
        // answer has been stored.
        TestHost.await(() -> activity.getSupportFragmentManager().findFragmentByTag("deprecation_dialog") != null);
        // The server is stopped here, so everything after this comes from the stored status and
        // not from the network.
        server.stop();

        SyncDeprecationStatus status = SyncDeprecationStatus.get(activity);
        assertTrue(status.isDeprecatedAndShutdown());
        assertEquals("Move to the new cloud.", status.deprecationMessage());
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deprecation_dialog");
        assertFalse(fragment.isCancelable());
        Dialog dialog = fragment.getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Only the prefix is compared, because the shutdown date follows it.
        assertTrue(message, message.startsWith("Move to the new cloud.\n\nThe old service was shut down on "));

        // A pause and resume must keep the existing forced dialog rather than add a second one,
        // and must not ping again now that deprecation is known.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ForcedSyncDeprecationDialogFragment).count());
        assertFalse(pingStarted());

        // With activity checking on, a start that nothing resolves throws, and the activity turns
        // that into the toast asserted below.
        shadowOf(TestHost.app()).checkActivities(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play Store not installed.", ShadowToast.getTextOfLatestToast());

        // With checking off the start is only recorded, so the new activity's intent can be read;
        // the fresh StatusActivity shows the dialog again from the stored status alone.
        shadowOf(TestHost.app()).checkActivities(false);
        StatusActivity next = Robolectric.buildActivity(StatusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment again = (DialogFragment) next.getSupportFragmentManager().findFragmentByTag("deprecation_dialog");
        ((AlertDialog) again.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.pasteapp", shadowOf(next).getNextStartedActivity().getDataString());
    }

    @Test
    public void pingsUntilAnAnswerThenOnceADayAndNeverOnceDeprecated() {
        SyncDeprecationStatus status = SyncDeprecationStatus.get(TestHost.app());

        // With no stored answer, check starts a ping.
        assertTrue(checkStartsPing(status));
        // A failed ping stores no answer, so the next check pings again.
        status.setPingFailure();
        assertTrue(checkStartsPing(status));

        // A non-deprecated answer records the ping time, so an immediate check does not ping.
        status.setPingResult(false, null, Long.MAX_VALUE);
        assertFalse(checkStartsPing(status));
        // Once the last answer is more than a day old, a ping is due again.
        pingedDaysAgo(1);
        assertTrue(checkStartsPing(status));

        // Deprecated with a Long.MAX_VALUE time means deprecated but not yet shut down; even so,
        // pings stop for good, as the two-day gap shows.
        status.setPingResult(true, null, Long.MAX_VALUE);
        assertFalse(status.isDeprecatedAndShutdown());
        pingedDaysAgo(2);
        assertFalse(checkStartsPing(status));
    }

    @Test
    public void failedBindStopsTheStatusService() {
        // Makes binds to the service action fail, so SyncStatusService has to stop itself during
        // create.
        shadowOf(TestHost.app()).declareActionUnbindable(SyncProtocol.getServiceIntent().getAction());

        assertTrue(shadowOf(Robolectric.buildService(SyncStatusService.class).create().get()).isStoppedBySelf());
    }

    private static boolean checkStartsPing(SyncDeprecationStatus status) {
        status.check();
        return pingStarted();
    }

    /** Whether SyncStatusService was started since the last look. */
    private static boolean pingStarted() {
        boolean started = false;
        // Uses |= instead of returning early so every queued intent is taken off the queue.
        for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
            started |= intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(SyncStatusService.class.getName());
        }
        return started;
    }

    /** Moves the last answer's time back, as if it came that many days and a moment ago. */
    private static void pingedDaysAgo(int days) {
        // Writes the same preferences file and key the status uses; subtracting 1 ms makes the gap
        // strictly longer than the given days.
        TestHost.app().getSharedPreferences("SyncPhaseout", 0).edit()
                .putLong("last_ping", System.currentTimeMillis() - Duration.ofDays(days).toMillis() - 1).commit();
    }
}
