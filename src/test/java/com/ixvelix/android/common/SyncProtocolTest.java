/*
 * Checks the app's manifest through the package manager: each SyncProtocol activity intent
 * resolves to the exported class it names, and the service intent resolves to an exported
 * SyncService. It also checks that pluginIsAvailable goes from true to false once the plugin
 * package is removed from the shadow package manager.
 */
package com.ixvelix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ixvelix.android.plugin.TestHost;
import com.ixvelix.android.plugin.ipc.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncProtocolTest {
    @Test
    public void intentsReachDeclaredComponentsAndAvailabilityFollowsTheInstall() {
        PackageManager manager = TestHost.app().getPackageManager();
        for (Intent intent : new Intent[] {SyncProtocol.getAuthenticationIntent(), SyncProtocol.getStatusIntent(),
                SyncProtocol.getDebugIntent()}) {
            ResolveInfo activity = manager.resolveActivity(intent, 0);
            assertEquals(intent.getComponent().getClassName(), activity.activityInfo.name);
            // The component has to be exported, because these intents are sent from another
            // package, the host app.
            assertTrue(activity.activityInfo.exported);
        }
        ResolveInfo service = manager.resolveService(SyncProtocol.getServiceIntent(), 0);
        assertEquals(SyncService.class.getName(), service.serviceInfo.name);
        assertTrue(service.serviceInfo.exported);

        assertTrue(SyncProtocol.pluginIsAvailable(TestHost.app()));
        // After removal, resolution treats the plugin package as not installed.
        shadowOf(manager).removePackage(SyncProtocol.PLUGIN_PACKAGE_NAME);
        assertFalse(SyncProtocol.pluginIsAvailable(TestHost.app()));
    }
}
