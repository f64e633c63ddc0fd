/*
 * A bound service answers IPC calls: it reports protocol version, connectivity and account status,
 * and forwards requests to the server through SyncClient. When service trust is enabled in
 * settings, each transaction first passes a check on the calling package and its signing
 * certificate. Response bodies of MAX_CHUNK bytes or more are split and kept in mChunks under a
 * transaction id. The caller then pulls them piece by piece with getChunk.
 */
package com.ixvelix.android.plugin.ipc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.Settings;
import com.ixvelix.android.plugin.api.SyncClient;
import com.ixvelix.android.plugin.security.TrustStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

public class SyncService extends Service {
	/**
	 * This is the size limit in bytes for a body kept inline; bodies this size or larger are
	 * chunked.
	 */
	private static final int MAX_CHUNK = 128000;
	
	private Settings mSettings;
	private AccountStore mAccount;
	private final Object mTransactionIdLock = new Object();
	/**
	 * It is guarded by mTransactionIdLock, and ids start at 1 because it is incremented before
	 * use.
	 */
	private long mCurrentTransactionId = 0;
	/**
	 * Maps transaction id to stored chunks; it is concurrent because binder calls can arrive on
	 * several threads.
	 */
	private ConcurrentHashMap<Long,  Chunks> mChunks = new ConcurrentHashMap<Long, Chunks>();
	
	private static class Chunks {
		public byte[][] chunks;
		public int length;
	}
	
	public SyncService() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = new Settings(this);
		mAccount = new AccountStore(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mService;
	}
	
	private ISyncService.Stub mService = new ISyncService.Stub() {
		@Override
		public int serviceVersion() throws RemoteException {
			return SyncProtocol.PROTOCOL_VERSION;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (mSettings.serviceTrustEnabled() == false) {
				return super.onTransact(code, data, reply, flags);
			}
			
			boolean hasSignature = true;
			// Verify identity
			final int remoteCallerId = getCallingUid();
			final PackageManager packageManager = SyncService.this.getPackageManager();
			// Only the first package sharing the caller's UID is compared with the allowed name;
			// returning false refuses the transaction.
			final String packageName = packageManager.getPackagesForUid(remoteCallerId)[0];
			if (!"fi.rojekti.clipper".equals(packageName)) {
				return false;
			}
			
			try {
				final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				final Signature signature = packageInfo.signatures[0];
				final CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
				// The first signature is parsed as an X.509 certificate and checked against
				// TrustStore; lookup or parse failures refuse the call.
				final X509Certificate x509 = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
				hasSignature = TrustStore.isRemoteCallerCertificateTrusted(x509);
			} catch (PackageManager.NameNotFoundException |CertificateException ex) {
				return false;
			}
			
			if (!hasSignature) {
				return false;
			}
			
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override
		public boolean hasConnectivity() throws RemoteException {
			// Clearing the caller identity makes the system service call run as this app; the
			// identity is restored before returning.
			final long token = Binder.clearCallingIdentity();
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
			boolean isConnected = connMgr.getActiveNetworkInfo() != null &&
                   connMgr.getActiveNetworkInfo().isConnectedOrConnecting();
			Binder.restoreCallingIdentity(token);
			
			return isConnected;
		}
		
		@Override
		public SyncStatus getStatus() throws RemoteException {
			final SyncStatus status = new SyncStatus();
			
			final long token = Binder.clearCallingIdentity();
			
			status.setAuthenticated(mAccount.isAuthenticated());
			if (status.isAuthenticated()) {
				status.setAccountName(mAccount.getUserEmail());
				status.setAuthenticationToken(mAccount.getDeviceToken());
			}
			
			Binder.restoreCallingIdentity(token);
			
			return status;
		}
		
		@Override
		public RequestResult sendRequest(Request request) throws RemoteException {
			RequestResult result = new RequestResult();
			// Each result gets a fresh transaction id even when it will not be chunked; the id
			// only matters for chunked bodies.
			result.setTransactionId(getNewTransaction());

			final long token = Binder.clearCallingIdentity();
			
			final SyncClient client = new SyncClient(getApplicationContext());
			client.setToken(mAccount.getDeviceToken());

			SyncClient.Response response;
			try {
				// A missing form is replaced by an empty Bundle so send always receives a bundle.
				Bundle bundle = new Bundle();
				if (request.getForm() != null) {
					bundle = request.getForm();
				}
				
				response = client.send(request.getMethod(), request.getPath(), bundle);
				
				// For example, 404 becomes REQUEST_ERROR, 500 CONNECTION_ERROR and 401 AUTH_ERROR,
				// while any other status, such as 403 or 503, counts as NO_ERROR.
				switch (response.status) {
					case HttpURLConnection.HTTP_BAD_REQUEST:
					case HttpURLConnection.HTTP_NOT_FOUND:
						result.setErrorCode(RequestResult.REQUEST_ERROR);
						break;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						result.setErrorCode(RequestResult.CONNECTION_ERROR);
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						result.setErrorCode(RequestResult.AUTH_ERROR);
						break;
					case HttpURLConnection.HTTP_OK:
					default:
						result.setErrorCode(RequestResult.NO_ERROR);
						break;
				}
				
				if (response.want_resync) {
					result.setErrorCode(RequestResult.RESYNC_WANTED);
				}
				
				result.setLastSequence(response.last_sequence);
				result.setResultBody(response.body);
				
				chunkBodyIfNeeded(result);
			} catch (IOException e) {
				// An I/O failure leaves the result with no body and is marked CONNECTION_ERROR.
				result.setErrorCode(RequestResult.CONNECTION_ERROR);
			}
			
			Binder.restoreCallingIdentity(token);

			return result;
		}
		
		@Override
		public ResultChunk getChunk(long identifier, int chunk) throws RemoteException {
			ResultChunk res = new ResultChunk();

			if (!mChunks.containsKey(identifier)) {
				return null; // invalid request
			}
			
			Chunks container = mChunks.get(identifier);
			// For example, with 3 chunks the valid indexes are 0 to 2, and asking for 3 returns
			// null.
			if (container.chunks.length-1 < chunk) {
				return null; // invalid chunk request
			}
			
			final byte[] data = container.chunks[chunk];
			// free memory of previously sent chunks
			for (int i=0; i < chunk; ++i) {
				container.chunks[i] = null;
			}
			
			// remove the transaction once its last chunk was requested
			if (chunk >= container.chunks.length-1) {
				mChunks.remove(identifier);
			}
			
			res.setContent(data);
			
			return res;
		}
	};
	
	private long getNewTransaction() {
		synchronized (mTransactionIdLock) {
			// Incrementing before returning, under the lock, gives each caller a distinct id: 1,
			// 2, 3 and so on.
			++mCurrentTransactionId;
			return mCurrentTransactionId;
		}
	}
	
	private void chunkBodyIfNeeded(RequestResult result) {
		final byte[] bytes;
		try {
			bytes = result.getResultBody().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		final long bytesLength = bytes.length;
		
		// Bodies shorter than MAX_CHUNK bytes stay inline; a body of exactly 128000 bytes is
		// already chunked, as one chunk.
		if (bytesLength < MAX_CHUNK) {
			return;
		}
		
		result.setResultBody("");
		
		chunkBody(result, bytesLength, bytes);
	}
	
	// Splits the body into MAX_CHUNK sized parts kept for later getChunk calls
	private void chunkBody(RequestResult result, long bytesLength, byte[] bytes) {
		// For example, 300000 bytes / 128000 = 2.34, rounded up to 3 chunks of 128000, 128000 and
		// 44000 bytes.
		int chunks = (int)Math.ceil(bytesLength / (double)MAX_CHUNK);

		Chunks container = new Chunks();
		container.chunks = new byte[chunks][];
		
		for (int i=0; i < chunks; ++i) {
			int first = i * MAX_CHUNK;
			int last  = first + MAX_CHUNK;
			
			// Clamps the final slice to the array end so the last chunk holds only the remaining
			// bytes.
			if (last >= bytes.length) {
				last = bytes.length;
			}
			
			byte[] chunk = new byte[last - first];
			System.arraycopy(bytes, first, chunk, 0, chunk.length);
			container.chunks[i] = chunk;
		}
		
		// The chunks are stored under the result's transaction id, which the caller passes to
		// getChunk.
		mChunks.put(result.getTransactionId(), container);
		
		result.setChunkedResponse(true);
		result.setTotalChunks(chunks);
		result.setResultBody("");
	}
}
