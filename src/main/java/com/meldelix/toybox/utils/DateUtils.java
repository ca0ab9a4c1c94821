package com.meldelix.toybox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO-8601 date conversions for server and database values. Dates are written in UTC with a "Z"
 * (2012-05-01T12:30:00Z); reading also takes fractional seconds and "+hh:mm", "+hhmm" or "+hh" offsets.
 */
public final class DateUtils {

    private static final String WRITE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String READ_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private DateUtils() {
    }

    /**
     * The date of an ISO-8601 string; null for null, empty or unreadable input. A string without a
     * zone is read as UTC.
     */
    public static Date dateFromISO8601(String iso) {
        if (iso == null) {
            return null;
        }
        Matcher m = ISO8601.matcher(iso.trim());
        if (!m.matches()) {
            return null;
        }
        String zone = m.group(3);
        if (zone == null || "Z".equals(zone)) {
            zone = "+0000";
        } else {
            zone = zone.replace(":", "");
            if (zone.length() == 3) {
                zone = zone + "00";
            }
        }
        SimpleDateFormat format = new SimpleDateFormat(READ_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(m.group(1) + "T" + m.group(2) + zone);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date in UTC ISO-8601 to the second; null for a null date.
     */
    public static String dateToISO8601(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(WRITE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The date of a time in milliseconds since the epoch.
     */
    public static Date dateFromLong(long millis) {
        return new Date(millis);
    }
}
