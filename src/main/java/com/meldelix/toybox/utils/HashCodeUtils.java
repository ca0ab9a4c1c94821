package com.meldelix.toybox.utils;

/**
 * Folds field values into a running hash code, for hashCode() implementations that start from a
 * seed such as 23 (the economy's HashCodeUtils serves both layers).
 */
public final class HashCodeUtils {

    private HashCodeUtils() {
    }

    /**
     * Pass each result back in as the seed for the next field.
     */
    public static int hash(int seed, int value) {
        return com.meldelix.sdk.economy.util.HashCodeUtils.hash(seed, value);
    }

    /**
     * A null value folds in as 0.
     */
    public static int hash(int seed, String value) {
        // Same as the int overload, but for a string field.
        return com.meldelix.sdk.economy.util.HashCodeUtils.hash(seed, value);
    }
}
