package com.meldelix.toybox.utils;

import java.io.IOException;

/**
 * Standard Base64 on top of android.util.Base64, without line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        // NO_WRAP leaves out the line break after every 76 characters, so the output fits on one
        // line.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * @throws IOException when the input is not Base64
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // The unchecked IllegalArgumentException is turned into a checked IOException for
            // callers.
            throw new IOException("Bad Base64 input", e);
        }
    }
}
