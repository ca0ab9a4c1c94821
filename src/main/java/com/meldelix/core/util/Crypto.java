package com.meldelix.core.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    /**
     * Helper method to compute the HMAC hash (SHA1) of the plaintext input given the key, returning the Base64 String
     *
     * @param plaintext the text to encode
     * @param key the key to use to encode with
     * @return the HMAC-SHA1 Base-64 encoded String of plaintext encoded with key
     *
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hash_hmac_sha1(String plaintext, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
    {
        return hash_hmac("HmacSHA1", plaintext, key);
    }

    /**
     * Helper method to compute the HMAC hash (SHA-256) of the plaintext input given the key, returning the Base64 String
     *
     * @param plaintext the text to encode
     * @param key the key to use to encode with
     * @return the HMAC-SHA-256 Base-64 encoded String of plaintext encoded with key
     *
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hash_hmac_sha256(String plaintext, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
    {
        return hash_hmac("HmacSHA256", plaintext, key);
    }

    /**
     * Helper method to compute the HMAC hash (MD5) of the plaintext input given the key, returning the Base64 String
     *
     * @param plaintext the text to encode
     * @param key the key to use to encode with
     * @return the HMAC-MD5 Base-64 encoded String of plaintext encoded with key
     *
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String hash_hmac_shaMD5(String plaintext, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
    {
        return hash_hmac("HmacMD5", plaintext, key);
    }

    /**
     * Shared by the three wrappers. cypher is a JCA Mac name that is used both as the key
     * algorithm and for the Mac lookup, so the two always match. A null key or plaintext throws
     * NullPointerException, and an empty key makes SecretKeySpec throw IllegalArgumentException.
     */
    private static String hash_hmac(String cypher, String plaintext, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
    {
        // Both key and message are taken as UTF-8, so any other side checking this MAC must encode
        // them the same way.
        byte[] keyBytes = key.getBytes("UTF-8");
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, cypher);
        Mac mac = Mac.getInstance(cypher);
        mac.init(keySpec);
        byte[] mBytes = plaintext.getBytes("UTF-8");
        byte[] rawHmac = mac.doFinal(mBytes);

        // NO_WRAP drops the line breaks and trailing newline that Base64.DEFAULT adds. A 20-byte
        // SHA-1 MAC gives 28 characters, 32-byte SHA-256 gives 44, and 16-byte MD5 gives 24.
        String base64String =  Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        return base64String;
    }
}
