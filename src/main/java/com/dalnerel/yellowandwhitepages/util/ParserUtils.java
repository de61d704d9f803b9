/*
 * Converts raw attribute strings from the XML handlers into ids, numbers and epoch times. Each
 * method takes one string and returns the converted value.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.text.TextUtils;

import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Conversions of attribute values read by the XML handlers.
 */
public class ParserUtils {

    /**
     * Runs of anything other than lower-case letters and digits.
     */
    private static final Pattern SANITIZE_PATTERN = Pattern.compile("[^a-z0-9]+");

    private ParserUtils() {
    }

    /**
     * Lower-cases and turns other characters into '-', so the id is safe in a URI path. For
     * example "en_BE" gives "en-be" and "Hotels & Bars" gives "hotels-bars".
     */
    public static String sanitizeId(String input) {
        // Lower-casing with Locale.US keeps the result independent of the device language. Leading
        // or trailing symbols stay as '-', so "(a)" gives "-a-".
        return SANITIZE_PATTERN.matcher(input.toLowerCase(Locale.US)).replaceAll("-");
    }

    /**
     * An absent or empty value gives 0.
     */
    public static long parseLong(String value) {
        // A value of only spaces is not empty, so trim leaves "" and Long.parseLong throws
        // NumberFormatException. Any non-numeric text throws as well.
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
    }

    /**
     * An absent or empty value gives 0.
     */
    public static float parseFloat(String value) {
        // The same rules as parseLong apply: blanks or non-numeric text throw
        // NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Float.parseFloat(value.trim());
    }

    /**
     * Parses an RFC 3339 time, e.g. "2012-06-30T23:59:59+02:00" or "2012-06-30T21:59:59Z", into
     * milliseconds since the epoch.
     */
    public static long parseTime(String time) {
        // A time without an offset, or a null time, throws instead of returning a value.
        return OffsetDateTime.parse(time.trim()).toInstant().toEpochMilli();
    }
}
