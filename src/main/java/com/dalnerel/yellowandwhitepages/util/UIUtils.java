/*
 * Turns raw values into display strings for the screens: dates and times in the device's locale
 * settings, distances, and how long ago something happened, all through string and plural
 * resources. It also opens the market page for this package.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;

import com.dalnerel.yellowandwhitepages.all.R;

import java.util.Date;

/**
 * Formatting and navigation helpers for the screens.
 */
public class UIUtils {
    /**
     * MINUTE is long through 1000L, so HOUR, DAY and products such as 365 * DAY are all computed
     * in long without int overflow.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Opens this app's page in the market.
     */
    public static void goToMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        // If no app handles market: URIs, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        context.startActivity(intent);
    }

    /** The date of the time in ms, in the user's date format. */
    public static String formatDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    /** The time of day of the time in ms, in the user's 12/24-hour format. */
    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    /**
     * Meters below 1 km, kilometers with one decimal below 100 km, whole kilometers above.
     */
    public static String formatDistance(Context context, long meters) {
        // Examples: 950 gives the meters string with 950; 12345 passes the float 12.345 to the
        // one-decimal string; 123456 passes 123, since long division drops the remainder.
        if (meters < 1000) {
            return context.getString(R.string.distance_meters, meters);
        } else if (meters < 100000) {
            return context.getString(R.string.distance_lower_than_100_kilometers, meters / 1000f);
        } else {
            return context.getString(R.string.distance_greater_than_100_kilometers, meters / 1000);
        }
    }

    /**
     * How long ago a review was posted (time in ms): "now" under a minute, then minutes, hours,
     * days, weeks (under 30 days), months (30 days each) and years (365 days each).
     */
    public static String formatReviewDate(Context context, long time) {
        Resources res = context.getResources();
        // A time in the future gives a negative ago, which falls into the first branch as "now".
        long ago = System.currentTimeMillis() - time;
        if (ago < MINUTE) {
            return res.getString(R.string.reviews_posted_now);
        } else if (ago < HOUR) {
            return quantity(res, R.plurals.reviews_posted_minutes, ago / MINUTE);
        } else if (ago < DAY) {
            return quantity(res, R.plurals.reviews_posted_hours, ago / HOUR);
        } else if (ago < 7 * DAY) {
            return quantity(res, R.plurals.reviews_posted_days, ago / DAY);
        } else if (ago < 30 * DAY) {
            // Example: 10 days ago is 864000000 ms, which is past 7 * DAY but under 30 * DAY, so
            // this branch gives 864000000 / 604800000 = 1 week; every count is truncated.
            return quantity(res, R.plurals.reviews_posted_weeks, ago / (7 * DAY));
        } else if (ago < 365 * DAY) {
            // 45 days lands here as 45 / 30 = 1 month, and 400 days reaches the years branch as 1
            // year.
            return quantity(res, R.plurals.reviews_posted_months, ago / (30 * DAY));
        } else {
            return quantity(res, R.plurals.reviews_posted_years, ago / (365 * DAY));
        }
    }

    private static String quantity(Resources res, int id, long count) {
        // The same count both picks the plural form and fills the format argument.
        return res.getQuantityString(id, (int) count, (int) count);
    }
}
