package com.meldelix.sdk.economy.util;

/**
 * Null-safe equality for the model classes' equals methods.
 */
public class EqualsUtils {

    /**
     * Two nulls are equal; a null and a non-null never are.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
