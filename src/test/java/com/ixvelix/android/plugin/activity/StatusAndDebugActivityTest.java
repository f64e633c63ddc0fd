package com.ixvelix.android.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.Settings;
import com.ixvelix.android.plugin.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class StatusAndDebugActivityTest {
    private AccountStore account;

    @Before
    public void setUp() {
        account = new AccountStore(TestHost.app());
        account.setAuthenticated(true);
        account.setUserEmail("ann@example.com");
        account.setDeviceToken("t0k3n");
    }

    @Test
    public void statusShowsTheAccountAndDetachConfirmsClearsAndFinishes() {
        Activity status = Robolectric.buildActivity(StatusActivity.class, SyncProtocol.getStatusIntent()).setup().get();
        assertEquals(status.getString(R.string.sync_activity_signed, "ann@example.com"),
                ((TextView) status.findViewById(R.id.status)).getText().toString());

        status.findViewById(R.id.detach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.isAuthenticated());
        assertFalse(status.isFinishing());

        status.findViewById(R.id.detach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(account.isAuthenticated());
        assertNull(account.getUserEmail());
        assertEquals(SyncProtocol.RESULT_SYNC_DETACHED, shadowOf(status).getResultCode());
        assertTrue(status.isFinishing());
    }

    @Test
    public void debugShowsTokenDetachesAndStoresItsSettings() throws Exception {
        Activity debug = Robolectric.buildActivity(DebugActivity.class, SyncProtocol.getDebugIntent()).setup().get();
        TextView token = debug.findViewById(R.id.token);
        assertEquals("t0k3n", token.getText().toString());

        debug.findViewById(R.id.detach).performClick();
        assertFalse(account.isAuthenticated());
        assertEquals(debug.getString(R.string.debug_activity_no_token), token.getText().toString());

        SyncServer server = TestHost.startServer();
        String endpoint = "http://127.0.0.1:" + server.port() + "/v2/";
        Settings settings = new Settings(debug);
        settings.setEndpoint(null);
        EditText edit = debug.findViewById(R.id.endpoint);
        edit.setText("");
        edit.append(endpoint);
        assertEquals(endpoint, settings.getEndpoint());
        assertEquals(40, TestHost.registerUser("ann@example.com", "secret123").length());
        server.stop();

        CheckBox trust = debug.findViewById(R.id.service_trust);
        assertTrue(trust.isChecked());
        trust.performClick();
        assertFalse(settings.serviceTrustEnabled());
    }
}
