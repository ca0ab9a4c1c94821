package com.meldelix.toybox.utils;

/**
 * Null-safe equality helpers.
 */
public final class EqualsUtils {

    private EqualsUtils() {
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean areEqual(String first, String second) {
        return StringUtils.equals(first, second);
    }
}
