package com.meldelix.toybox.utils;

/**
 * Null-safe equality helpers (the economy's EqualsUtils serves both layers).
 */
public final class EqualsUtils {

    private EqualsUtils() {
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean areEqual(String first, String second) {
        // Delegates, so string equality means the same thing in both layers.
        return com.meldelix.sdk.economy.util.EqualsUtils.areEqual(first, second);
    }
}
