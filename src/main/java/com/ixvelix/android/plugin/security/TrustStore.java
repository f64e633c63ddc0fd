package com.ixvelix.android.plugin.security;

import com.ixvelix.android.plugin.util.CertificateUtils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The TrustStore contains SHA-1 hashes of certificates that are authorized
 * to interact with us.
 */
public class TrustStore {

    /**
     * Each entry is a SHA-1 fingerprint written as HexUtils.bytesToHex formats it, ignoring letter
     * case; an empty array makes every certificate untrusted.
     */
    public static final String[] TRUSTED_REMOTE_CALLER_KEYS = {
        "660AB3039CDF335014D23B904374B874E9469EB8",
    };

    /**
     * Returns true when the given {@link X509Certificate} is trusted.
     * @param cert The certificate to verify
     * @return true when the given {@link X509Certificate} is trusted
     */
    public static boolean isRemoteCallerCertificateTrusted(X509Certificate cert) {
        try {
            String hash = CertificateUtils.getSHA1Fingerprint(cert).toLowerCase();
            for (int i = 0; i < TRUSTED_REMOTE_CALLER_KEYS.length; i++) {
                // Both sides are lowercased, so table entries may use either hex case.
                if (hash.equals(TRUSTED_REMOTE_CALLER_KEYS[i].toLowerCase())) {
                    return true;
                }
            }
        }
        catch(CertificateEncodingException ce) {
            // A certificate that cannot be encoded is treated as untrusted.
        }
        // Reached when no entry matches or the certificate could not be encoded.
        return false;
    }
}
