package com.meldelix.sdk.economy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates as the economy server sends and reads them. Dates are written in UTC with a 'Z';
 * reading accepts 'Z', +hh:mm, +hhmm or +hh offsets and optional fractional seconds.
 */
public class DateUtils {
    private static final String LOG_TAG = DateUtils.class.getSimpleName();

    /**
     * Accepts e.g. "2014-03-05T10:20:30.5+01:00" or "2014-03-05 10:20:30,123Z": a space may
     * replace T, and a comma may replace the decimal point.
     */
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:[.,](\\d+))?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    public static String dateToISO8601(Date date) {
        if (date == null) {
            return null;
        }
        // A new format each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Returns null for null or text that is not an ISO 8601 date and time. A date without an
     * offset is read as UTC.
     */
    public static Date dateFromISO8601(String iso) {
        if (iso == null) {
            return null;
        }
        Matcher m = ISO8601.matcher(iso.trim());
        if (!m.matches()) {
            EconomyLog.w(LOG_TAG, "Not an ISO 8601 date: " + iso);
            return null;
        }
        String zone = m.group(4);
        String offset;
        // No offset and 'Z' both mean UTC.
        if (zone == null || zone.equals("Z")) {
            offset = "+0000";
        } else {
            String digits = zone.substring(1).replace(":", "");
            // Normalised to the form ±hhmm: "+05" becomes "+0500", "+05:30" becomes "+0530",
            // "-0800" stays.
            offset = zone.charAt(0) + (digits.length() == 2 ? digits + "00" : digits);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            Date date = format.parse(m.group(1) + "T" + m.group(2) + offset);
            String fraction = m.group(3);
            if (fraction != null) {
                // milliseconds are the first three digits of the fraction
                String millis = (fraction + "00").substring(0, 3);
                // ".5" is padded to "500" and adds 500 ms. ".123456" adds 123 ms; the further
                // digits are dropped, not rounded.
                date = new Date(date.getTime() + Integer.parseInt(millis));
            }
            return date;
        } catch (ParseException e) {
            EconomyLog.w(LOG_TAG, "Not an ISO 8601 date: " + iso);
            return null;
        }
    }
}
