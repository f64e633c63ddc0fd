package com.ixvelix.android.plugin.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Simple utility methods for operating on X509Certificate
 */
public class CertificateUtils {

    /**
     * Returns the given certificates' SHA-1 fingerprint.
     * @return the given certificates' SHA-1 fingerprint.
     */
    public static String getSHA1Fingerprint(X509Certificate cert)
            throws CertificateEncodingException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The digest covers the certificate's full encoded form, so any change to the
            // certificate gives a different fingerprint.
            md.update(cert.getEncoded());
            return HexUtils.bytesToHex(md.digest());
        }
        catch(NoSuchAlgorithmException ne) {
            // Java platforms must provide SHA-1, so this is not expected; rethrowing unchecked
            // leaves callers handling only encoding failures.
            throw new RuntimeException(ne);
        }
    }
}
