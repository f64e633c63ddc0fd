package com.ixvelix.android.plugin.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;

import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.Settings;
import com.ixvelix.android.plugin.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /** A self-signed certificate whose SHA-1 is not in TrustStore. */
    private static final String UNTRUSTED_CERTIFICATE = "MIIBQjCB6KADAgECAgkAlUaCOaQIzS0wCgYIKoZIzj0EAwIwFDESMBAGA1UEAxMJdW50cnVzdGVkMCAXDTI2MTIxNjE5NDAzMFoYDzIxMjYxMTIyMTk0MDMwWjAUMRIwEAYDVQQDEwl1bnRydXN0ZWQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAStmSgcMRYToK74lZEANOrThKH5SHsQq7ycX91vdqTYowKLd2hUdivVkUCYGYP0F7yuYnYBW9B1wIIrfwLcZMbaoyEwHzAdBgNVHQ4EFgQUJ1FiesaOfcRtY8orYA9AQT0Jdn0wCgYIKoZIzj0EAwIDSQAwRgIhALffyosEaKrE2zJsHaQGi6A7MybEWo6al/YaeCucZDzjAiEAh7mZahviIAI0bziTggm9lgGVctSmLDegvD+TQZAZQYI=";

    @Test
    public void serviceAnswersVersionConnectivityStatusAndRequests() throws Exception {
        SyncServer server = TestHost.startServer();
        ISyncService service = TestHost.bindSyncService();

        assertEquals(2, service.serviceVersion());
        assertTrue(service.hasConnectivity());
        assertFalse(service.getStatus().isAuthenticated());

        AccountStore account = new AccountStore(TestHost.app());
        account.setAuthenticated(true);
        account.setUserEmail("ann@example.com");
        account.setDeviceToken("t0k3n");
        SyncStatus status = service.getStatus();
        assertTrue(status.isAuthenticated());
        assertEquals("ann@example.com", status.getAccountName());
        assertEquals("t0k3n", status.getAuthenticationToken());

        RequestResult result = service.sendRequest(new Request("service_status", "GET"));
        assertEquals(RequestResult.NO_ERROR, result.getErrorCode());
        assertFalse(new JSONObject(result.getResultBody()).getBoolean("deprecated"));
        server.stop();
    }

    @Test
    public void statusesAndHeadersMapToResultCodes() throws Exception {
        HttpServer server = startReplyServer();
        new AccountStore(TestHost.app()).setDeviceToken("t0k3n");
        ISyncService service = TestHost.bindSyncService();

        RequestResult echo = service.sendRequest(new Request("/echo", "GET"));
        assertEquals(RequestResult.NO_ERROR, echo.getErrorCode());
        assertEquals("t0k3n\n", echo.getResultBody());
        assertEquals(42, echo.getLastSequence());

        assertEquals(RequestResult.REQUEST_ERROR, service.sendRequest(new Request("status/400", "GET")).getErrorCode());
        assertEquals(RequestResult.REQUEST_ERROR, service.sendRequest(new Request("status/404", "GET")).getErrorCode());
        assertEquals(RequestResult.REQUEST_ERROR, service.sendRequest(new Request("status/404", "HEAD")).getErrorCode());
        assertEquals(RequestResult.AUTH_ERROR, service.sendRequest(new Request("status/401", "GET")).getErrorCode());
        assertEquals(RequestResult.CONNECTION_ERROR, service.sendRequest(new Request("status/500", "GET")).getErrorCode());
        assertEquals(RequestResult.RESYNC_WANTED, service.sendRequest(new Request("status/401/resync", "GET")).getErrorCode());

        server.stop(0);
        assertEquals(RequestResult.CONNECTION_ERROR, service.sendRequest(new Request("echo", "GET")).getErrorCode());
    }

    @Test
    public void repliesOf128000BytesOrMoreComeInChunks() throws Exception {
        HttpServer server = startReplyServer();
        ISyncService service = TestHost.bindSyncService();

        RequestResult small = service.sendRequest(new Request("big/127999", "GET"));
        assertFalse(small.isChunkedResponse());
        assertEquals(127999, small.getResultBody().length());

        RequestResult one = service.sendRequest(new Request("big/128000", "GET"));
        assertEquals(1, one.getTotalChunks());
        assertEquals(128000, service.getChunk(one.getTransactionId(), 0).getContent().length);

        RequestResult big = service.sendRequest(new Request("big/300000", "GET"));
        assertEquals("", big.getResultBody());
        assertEquals(3, big.getTotalChunks());
        assertNull(service.getChunk(big.getTransactionId() + 1, 0));
        assertNull(service.getChunk(big.getTransactionId(), 3));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            body.write(service.getChunk(big.getTransactionId(), i).getContent());
        }
        assertEquals("x".repeat(299999) + "\n", body.toString("UTF-8"));
        assertNull(service.getChunk(big.getTransactionId(), 0));
        server.stop(0);
    }

    @Test
    public void callerCheckRefusesOtherPackagesAndUntrustedCertificatesUnlessTrustIsOff() {
        IBinder binder = TestHost.bindSyncService().asBinder();
        ShadowBinder.setCallingUid(12345);

        shadowOf(TestHost.app().getPackageManager()).setPackagesForUid(12345, "com.example.other");
        assertFalse(transactServiceVersion(binder, Parcel.obtain()));

        PackageInfo host = new PackageInfo();
        host.packageName = TestHost.HOST_PACKAGE;
        host.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(UNTRUSTED_CERTIFICATE))};
        shadowOf(TestHost.app().getPackageManager()).installPackage(host);
        shadowOf(TestHost.app().getPackageManager()).setPackagesForUid(12345, TestHost.HOST_PACKAGE);
        assertFalse(transactServiceVersion(binder, Parcel.obtain()));

        new Settings(TestHost.app()).setServiceTrust(false);
        shadowOf(TestHost.app().getPackageManager()).setPackagesForUid(12345, "com.example.other");
        Parcel reply = Parcel.obtain();
        assertTrue(transactServiceVersion(binder, reply));
        reply.readException();
        assertEquals(2, reply.readInt());
    }

    private static boolean transactServiceVersion(IBinder binder, Parcel reply) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(ISyncService.class.getName());
        try {
            return binder.transact(ISyncService.Stub.TRANSACTION_serviceVersion, data, reply, 0);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers /v2/echo with the token header, /v2/status/N[/resync] with status N, and /v2/big/N
     * with N bytes once SyncClient adds its newline.
     */
    private static HttpServer startReplyServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            byte[] body = "{}".getBytes();
            int status = 200;
            if (path[2].equals("echo")) {
                body = exchange.getRequestHeaders().getFirst("Clipper-Authentication-Token").getBytes();
                exchange.getResponseHeaders().set("Last-Sequence", "42");
            } else if (path[2].equals("status")) {
                status = Integer.parseInt(path[3]);
                if (path.length > 4) {
                    exchange.getResponseHeaders().set("Please-Resync", "1");
                }
            } else {
                body = "x".repeat(Integer.parseInt(path[3]) - 1).getBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TestHost.installHostApp();
        new Settings(TestHost.app()).setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/v2/");
        return server;
    }
}
