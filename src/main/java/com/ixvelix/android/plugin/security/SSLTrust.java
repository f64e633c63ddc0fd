package com.ixvelix.android.plugin.security;

import android.content.Context;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates that SyncClient trusts for https endpoints: the platform's trusted CAs.
 */
public class SSLTrust {

    public SSLTrust(Context context) {
    }

    /**
     * Returns a TrustManagerFactory initialized with the platform's trusted CA store.
     */
    public TrustManagerFactory getTrustedTrustManagerFactory() throws NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
        return factory;
    }
}
