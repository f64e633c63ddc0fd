package com.ixvelix.android.plugin.util;

/**
 * Simple utility methods for hexadecimal strings
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the bytes as upper-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
