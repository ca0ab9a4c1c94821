/*
 * Turns text into a lower-case hex SHA-1 string.
 */
package com.meldelix.toybox.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String sha1HexHash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask gives 0..255, so each byte yields exactly two digits: byte -1 becomes 255,
            // written ff, and 5 becomes 05, so a 20-byte digest gives 40 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
