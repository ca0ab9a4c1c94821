package com.meldelix.sdk.economy.util;

/**
 * Hash code and hex helpers for the model classes and the transaction receipt.
 */
public class HashCodeUtils {
    private static final int PRIME = 37;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Folds the object's hash into the seed; a null object adds 0.
     */
    public static int hash(int seed, Object o) {
        // Each call multiplies the running seed by 37, so the same fields hashed in a different
        // order give a different result.
        return PRIME * seed + (o == null ? 0 : o.hashCode());
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Mask to 0..255 so a negative byte cannot index outside the table; the byte 0xAB
            // gives 171, that is "a" then "b".
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }
}
