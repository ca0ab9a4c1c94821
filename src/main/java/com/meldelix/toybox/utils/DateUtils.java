package com.meldelix.toybox.utils;

import java.util.Date;

/**
 * ISO-8601 date conversions for server and database values: the economy's own
 * (com.meldelix.sdk.economy.util.DateUtils) serve both layers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date of an ISO-8601 string; null for null or unreadable input.
     */
    public static Date dateFromISO8601(String iso) {
        // Delegates, so both layers parse the same way.
        return com.meldelix.sdk.economy.util.DateUtils.dateFromISO8601(iso);
    }

    /**
     * The date in UTC ISO-8601 to the second; null for a null date.
     */
    public static String dateToISO8601(Date date) {
        return com.meldelix.sdk.economy.util.DateUtils.dateToISO8601(date);
    }

    /**
     * The date of a time in milliseconds since the epoch.
     */
    public static Date dateFromLong(long millis) {
        // Any long is accepted: 0 gives the epoch, and negative values give dates before it.
        return new Date(millis);
    }
}
