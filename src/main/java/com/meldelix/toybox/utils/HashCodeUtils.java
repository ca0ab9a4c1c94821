package com.meldelix.toybox.utils;

/**
 * Folds field values into a running hash code, for hashCode() implementations that start from a
 * seed such as 23.
 */
public final class HashCodeUtils {

    private static final int PRIME = 37;

    private HashCodeUtils() {
    }

    public static int hash(int seed, int value) {
        return PRIME * seed + value;
    }

    /**
     * A null value folds in as 0.
     */
    public static int hash(int seed, String value) {
        return hash(seed, value == null ? 0 : value.hashCode());
    }
}
