package com.meldelix.toybox.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helper functions
 */
public final class StringUtils {

    /**
     * Produces URL-safe MD5 hex digest of byte string
     *
     * @param text String to hash
     * @return MD5 of text in hex string
     */
    public static String md5HexDigest(final String text) {
        // Uses the platform default charset, so non-ASCII text may hash differently across
        // devices.
        return md5HexDigest(text.getBytes());
    }

    /**
     * Produces URL-safe MD5 hex digest of byte string
     *
     * @param inputBytes byte[] to hash
     * @return MD5 of text in hex string
     */
    public static String md5HexDigest(final byte[] inputBytes) {
        String hashtext = "";

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(inputBytes);
            byte[] digest = m.digest();
            StringBuffer bigInt = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking makes bytes positive and %02x keeps leading zeros, so the output is
                // always 32 hex characters.
                int b = digest[i] & 0xFF;
                bigInt.append(String.format("%02x", b));
            }
            hashtext = bigInt.toString();
        } catch (NoSuchAlgorithmException nsae) {
            //Never going to happen
        }

        // The empty string is returned only if MD5 is unavailable.
        return hashtext;
    }

    /**
     * Produces a string comparison of OBJECTS - if they have a null value, they will be converted accordingly.
     */
    @Deprecated
    public static boolean equals(final String xiStringOne, final String xiStringTwo) {
        boolean result = false;
        if (xiStringOne == null && xiStringTwo == null) {
            result = true;
        } else if (xiStringOne != null) {
            // A null first argument with a non-null second one gives false.
            result = xiStringOne.equals(xiStringTwo);
        }

        return result;
    }

    /**
     * Returns a hostname extracted from a url string
     */
    public static String getHostnameFromUrl(String xiUrlString) {
        // Unparseable URLs give "unknown" rather than null or an exception.
        String result = "unknown";

        try {
            URL url = new URL(xiUrlString);
            result = url.getHost();
        } catch (MalformedURLException e) {
        }

        return result;
    }
}
