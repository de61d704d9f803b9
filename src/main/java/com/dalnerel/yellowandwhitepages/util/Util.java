/*
 * Static helpers that work out which country the app serves and which language to show, and derive
 * app names, locale strings and feature flags from that. The country is cached in the static field
 * country, first filled from Global.guessCountry and otherwise read from the "country" key in
 * default SharedPreferences, which setApplicationCountry writes. Most country-dependent methods go
 * through getApplicationCountry. A few read the raw field directly, so they see only what
 * country(...) or setApplicationCountry has already stored. Cursor, array, string, location and
 * camera-orientation helpers share no state with that logic.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.all.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Util {
    /**
     * Captured once when the class loads, so a later Locale.setDefault in correctLocale does not
     * change the base language getLanguage starts from.
     */
    public static final String defaultLocale = Locale.getDefault().getLanguage();
    /**
     * Sentinel for the "locale" preference meaning no user choice, so the device language is kept.
     */
    private static final String LANGUAGE_DEFAULT = "zz";
    private static final String LANGUAGE_FRENCH = "fr";
    private static final String LANGUAGE_ENGLISH = "en";
    private static final String LANGUAGE_PORTUGUESE = "pt";
    private static final String LANGUAGE_DUTCH = "nl";
    private static final String COUNTRY_IRELAND = "IE";
    private static final String COUNTRY_BELGIUM = "BE";
    private static final String COUNTRY_PORTUGAL = "PT";
    private static final int KM_IN_M = 1000;

    /**
     * Shared mutable cache for the country code; null until a guess succeeds or
     * setApplicationCountry is called.
     */
    public static String country = null;

    /**
     * Starts from the device language, clamps it and the stored preference to the languages
     * allowed for BE, PT or IE, and lets any non-default preference win. Example: country BE,
     * device "de", preference "zz" gives "en"; preference "nl_BE" gives "nl".
     */
    public static final String getLanguage(Context context) {
        String lang = defaultLocale;
        // guess the country so we can default to English if necessary
        String cc = getApplicationCountry(context);
        String localeSetting = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "locale", LANGUAGE_DEFAULT);
        // The preference may hold a full locale such as "pt_PT"; only the part before the first
        // underscore is used as a language.
        String[] parts = localeSetting.split("_");
        String preferenceLanguage = parts[0];

        // For any other country neither value is clamped, so the device or preferred language
        // passes through unchanged.
        if (cc.equals(COUNTRY_BELGIUM)) {
            // French, Dutch, or English
            if (!lang.equals(LANGUAGE_FRENCH) && !lang.equals(LANGUAGE_ENGLISH)
                    && !lang.equals(LANGUAGE_DUTCH)) {
                lang = LANGUAGE_ENGLISH;
            }
            if (!preferenceLanguage.equals(LANGUAGE_DEFAULT)
                    && !preferenceLanguage.equals(LANGUAGE_FRENCH)
                    && !preferenceLanguage.equals(LANGUAGE_ENGLISH)
                    && !preferenceLanguage.equals(LANGUAGE_DUTCH)) {
                preferenceLanguage = LANGUAGE_ENGLISH;
            }
        } else if (cc.equals(COUNTRY_PORTUGAL)) {
            // Portuguese or English
            if (!lang.equals(LANGUAGE_PORTUGUESE) && !lang.equals(LANGUAGE_ENGLISH)) {
                lang = LANGUAGE_ENGLISH;
            }
            if (!preferenceLanguage.equals(LANGUAGE_DEFAULT)
                    && !preferenceLanguage.equals(LANGUAGE_PORTUGUESE)
                    && !preferenceLanguage.equals(LANGUAGE_ENGLISH)) {
                preferenceLanguage = LANGUAGE_ENGLISH;
            }
        } else if (cc.equals(COUNTRY_IRELAND)) {
            // English
            if (!lang.equals(LANGUAGE_ENGLISH)) {
                lang = LANGUAGE_ENGLISH;
            }
            if (!preferenceLanguage.equals(LANGUAGE_DEFAULT)
                    && !preferenceLanguage.equals(LANGUAGE_ENGLISH)) {
                preferenceLanguage = LANGUAGE_ENGLISH;
            }
        }
        // Applied after clamping, so a disallowed preference such as "pt" in Belgium has already
        // become "en" and overrides the device language.
        if (!preferenceLanguage.equals(LANGUAGE_DEFAULT)) {
            lang = preferenceLanguage;
        }
        return lang;
    }

    /**
     * Picks the country-specific app name string; codes other than BE, PT and IE get the generic
     * name.
     */
    public static String getApplicationName(Context context) {
        String cc = getApplicationCountry(context);
        if (cc.equals(COUNTRY_BELGIUM)) {
            return context.getString(R.string.app_name_be);
        } else if (cc.equals(COUNTRY_PORTUGAL)) {
            return context.getString(R.string.app_name_pt);
        } else if (cc.equals(COUNTRY_IRELAND)) {
            return context.getString(R.string.app_name_ie);
        } else {
            return context.getString(R.string.app_name_all);
        }
    }

    /** Check to see if we are a belgium application */
    public static boolean isBelgium(Context context) {
        return COUNTRY_BELGIUM.equals(getApplicationCountry(context));
    }

    /** Check to see if we are an irish application */
    public static boolean isIreland(Context context) {
        return COUNTRY_IRELAND.equals(getApplicationCountry(context));
    }

    /** Check to see if we are a portugal application */
    public static boolean isPortugal(Context context) {
        return COUNTRY_PORTUGAL.equals(getApplicationCountry(context));
    }

    public static String getCountryName(Context context) {
        String cc = getApplicationCountry(context);
        if (cc.equals(COUNTRY_BELGIUM)) {
            return context.getString(R.string.belgium);
        } else if (cc.equals(COUNTRY_PORTUGAL)) {
            return context.getString(R.string.portugal);
        } else if (cc.equals(COUNTRY_IRELAND)) {
            return context.getString(R.string.ireland);
        } else {
            return context.getString(R.string.belgium);
        }
    }

    /**
     * generalized checking if an object is valid (not null, proper length).
     *
     * @param obj the object to check, might be a String or .. anything else
     * @return true if the object passed the checks, false otherwise (for example a String with
     *         length 0 is invalid if the parameter must be of some minimal length)
     */
    public static boolean isValid(Object obj) {
        // Strings also need at least one character, so "" counts as invalid just like null.
        if (obj instanceof String) {
            return obj != null && ((String) obj).length() > 0;
        } else {
            return obj != null;
        }
    }

    /**
     * Get the static value of the application country, if not set retrieve it from
     * SharedPreferences. Note we don't do any tests on country codes here.
     *
     * @return a string representing a country (preferably using standard country codes) or null
     */
    public static final String getApplicationCountry() {
        // With a null context, the SharedPreferences fallback below is skipped and only the cached
        // or guessed value can be returned.
        return getApplicationCountry(null);
    }

    /**
     * Get the static value of the application country, if not set retrieve it from
     * SharedPreferences. Note we don't do any tests on country codes here.
     */
    public static final String getApplicationCountry(Context context) {
        // The cached or guessed country is tried first, so a successful guess takes precedence
        // over the value stored in preferences.
        String countryTemp = country(context);
        // The preference value is returned but not written into the static field, so later calls
        // guess again and re-read preferences.
        if (!isValid(countryTemp) && context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                String result = prefs.getString("country", "");
                if (isValid(result)) {
                    countryTemp = result;
                }
            }
        }

        return countryTemp;
    }

    public static void setApplicationCountry(Context context, String country) {
        if (isValid(country)) {
            // Null or empty codes are ignored completely, leaving both the cache and the stored
            // preference untouched.
            Util.country = country;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                String pref = prefs.getString("country", "");
                // Writes only when the stored value is missing or different, which avoids a
                // needless synchronous commit on every call.
                if (!isValid(pref) || !pref.equals(country)) {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("country", country);
                    e.commit();
                }
            }
        }
    }

    /**
     * Return the known country, guessing it if it is not known yet.
     *
     * @return the guessed country of this user, null if we can't guess
     */
    public static String country(Context context) {
        // Returns the cached code if set; otherwise asks Global.guessCountry and caches the result
        // only when it is non-empty.
        String cc = country;
        if (!isValid(cc)) {
            // Try and detect the country
            String countryTemp = Global.guessCountry(context);
            // record that for this run of the application
            if (isValid(countryTemp)) {
                country = countryTemp;
            }
            // A failed guess is still returned as it came back, which may be null or empty, and
            // the next call will guess again.
            cc = countryTemp;
        }
        return cc;
    }

    /**
     * Case-sensitive index mapping: "BE" gives 0, "PT" gives 1, "IE" gives 2, and null, empty or
     * any other code, including "be", gives -1.
     */
    public static int getCountry(String country) {
        if (country == null || country.length() == 0) {
            return -1;
        } else if (country.equals(COUNTRY_BELGIUM)) {
            return 0;
        } else if (country.equals(COUNTRY_PORTUGAL)) {
            return 1;
        } else if (country.equals(COUNTRY_IRELAND)) {
            return 2;
        } else {
            return -1;
        }
    }

    public static String getLocale(Context context) {
        // Joins language and upper-cased country, for example "fr" and "be" give "fr_BE".
        return getLanguage(context) + "_" + getApplicationCountry(context).toUpperCase();
    }

    public static String getStringFromCursor(Cursor cursor, String columnName) {

        // Reads the current row, so the caller must already have positioned the cursor; empty,
        // closed or null cursors give null.
        if ((cursor == null) || (cursor.isClosed()) || (cursor.getCount() == 0)) {
            return null;
        }

        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex == -1) {
            return null;
        }

        return cursor.getString(columnIndex);
    }

    public static String[] getExplodedStringFromCursor(Cursor cursor, String columnName,
            String split) {
        String columnValue = getStringFromCursor(cursor, columnName);
        // Blank or whitespace-only values give null rather than an array; split is a regular
        // expression, as with String.split.
        if (columnValue == null || columnValue.trim().length() == 0) {
            return null;
        }

        return columnValue.split(split);
    }

    /**
     * Applies the resolved language and country as the JVM default locale and as the resources
     * configuration of applicationContext, so later string lookups use it.
     */
    public static void correctLocale(Context targetContext, Context applicationContext) {
        Log.v(Util.class.getName(), "Country: " + country);
        String language = getLanguage(targetContext);
        Log.v(Util.class.getName(), "Language: " + language);
        // Repeats the per-country clamping from getLanguage on its result, so the language is
        // always one the country allows.
        if (country(targetContext).equals(COUNTRY_BELGIUM)) {
            // French, Dutch, or English
            if (!language.equals(LANGUAGE_FRENCH) && !language.equals(LANGUAGE_ENGLISH)
                    && !language.equals(LANGUAGE_DUTCH)) {
                language = LANGUAGE_ENGLISH;
            }
        } else if (country(targetContext).equals(COUNTRY_PORTUGAL)) {
            // Portuguese or English
            if (!language.equals(LANGUAGE_PORTUGUESE) && !language.equals(LANGUAGE_ENGLISH)) {
                language = LANGUAGE_ENGLISH;
            }
        } else if (country(targetContext).equals(COUNTRY_IRELAND)) {
            // English
            if (!language.equals(LANGUAGE_ENGLISH)) {
                language = LANGUAGE_ENGLISH;
            }
        }
        Log.v(Util.class.getName(), "Correcting to " + language + " " + country);
        // The locale's country is taken from country(targetContext), while the log lines print the
        // raw static field, which may still be null.
        Locale locale = new Locale(language, country(targetContext));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        applicationContext.getResources().updateConfiguration(config, null);
    }

    public static final String[] mergeStringArrays(String[] a1, String[] a2) {

        String[] retArr = null;

        // A null array counts as length 0, so the result is never null; two nulls give an empty
        // array.
        int totalSize = (a1 == null ? 0 : a1.length) + (a2 == null ? 0 : a2.length);
        if (totalSize == 0) {
            retArr = new String[0];
        } else {
            retArr = new String[totalSize];
            int i = 0;

            if (a1 != null) {
                for (String element : a1) {
                    // The index i continues across both loops, so a2's elements follow a1's; null
                    // elements are copied as they are. Example: {"a","b"} and {"c"} give
                    // {"a","b","c"}.
                    retArr[i++] = element;
                }
            }

            if (a2 != null) {
                for (String element : a2) {
                    retArr[i++] = element;
                }
            }
        }
        return retArr;
    }

    public static Map<String, String> getNecessaryFields(Context currentContext,
            String tableToLookAt, String listingId) {
        return getNecessaryFields(currentContext, tableToLookAt, listingId, false);
    }

    /**
     * Looks up one listing by id in the given table of the legacy content provider and maps the
     * first matching row to "show_" keys; no row gives an empty map.
     */
    public static Map<String, String> getNecessaryFields(Context currentContext,
            String tableToLookAt, String listingId, boolean addMySite) {

        Cursor cursor;
        HashMap<String, String> results = new HashMap<String, String>();

        cursor = currentContext.getContentResolver().query(
                Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + tableToLookAt),
                null, "listingId=?", new String[] { listingId }, null);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            String reportListingId = cursor.getString(cursor.getColumnIndex("reportingId"));
            // Removes every "y:" and "w:" occurrence, not just a prefix; for example "y:123"
            // becomes "123".
            reportListingId = reportListingId.replace("y:", "");
            reportListingId = reportListingId.replace("w:", "");

            // Additional Product Columns
            String additional;
            // Portugal reports its pack code under show_itemCode; other countries use
            // additionalItems for the same key. This uses the context-free lookup, so only the
            // cached or guessed country counts here.
            if (getApplicationCountry().equals(COUNTRY_PORTUGAL)) {
                additional = cursor.getString(cursor.getColumnIndex("reportingPackCode"));
            } else {
                additional = cursor.getString(cursor.getColumnIndex("additionalItems"));
            }

            results.put("show_listingId", reportListingId);
            results.put("show_name",
                    cursor.getString(cursor.getColumnIndex("businessName")));
            results.put("show_productId",
                    cursor.getString(cursor.getColumnIndex("itemCode")));
            results.put("show_subscriberId",
                    cursor.getString(cursor.getColumnIndex("customerId")));
            if (addMySite) {
                results.put("show_mySiteID",
                        cursor.getString(cursor.getColumnIndex("mySiteId")));
            }
            results.put("show_itemCode", additional);
            // The heading column is optional: it is checked for -1 and skipped if absent.
            int categoryField = cursor.getColumnIndex("headingId");
            if (categoryField != -1) {
                results.put("show_heading",
                        cursor.getString(categoryField));
            }
        }
        // Closed here on every path, so callers receive only the map and never the cursor.
        cursor.close();

        return results;
    }

    public static final boolean areValidGeoCoords(String lat, String lng) {
        // Only the exact string "0" is rejected; values such as "0.0" or "" pass.
        return lat != null && lng != null && !"0".equals(lat) && !"0".equals(lng);
    }

    public static String getPlatformBasedOnDpi(Context context) {
        String platform = "Android-";
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager mWm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWm.getDefaultDisplay().getMetrics( outMetrics );
        // Only exact matches for low, medium and extra-high density get their own suffix; every
        // other density, including higher ones such as 480, falls through to "Android-hdpi".
        if(outMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            platform += "ldpi";
        } else if(outMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            platform += "mdpi";
        } else if(outMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            platform += "xhdpi";
        } else {
            platform += "hdpi";
        }

        return platform;
    }

    public static String cleanStringForWebView(String notCleanInput) {
        // "#" is replaced first because every later replacement inserts "&#x", which would
        // otherwise be escaped again. The U+2028 line separator becomes a plain space.
        return notCleanInput.replace("#", "&#x23;").replace("%", "&#x25;").replace("\\", "&#x5c;")
                .replace("?", "&#x3f;").replace((char)0x2028, ' ');
    }

    /**
     * Return the distance from the current location (if available) to the specified location, or
     * null if no current location is known.
     */
    public static Long calculateDistance(Context context, double targetLatitude,
            double targetLongitude) {

        // A target of exactly 0,0 is treated as having no coordinates, so no distance is computed.
        if (targetLatitude == 0 && targetLongitude == 0) {
            return null;
        }

        LocationManager manager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria puts no requirements on the provider, and true limits the choice to
        // enabled providers; no provider or no last fix yields null.
        String bestProvider = manager.getBestProvider(criteria, true);
        if (bestProvider != null && bestProvider.length() > 0) {
            Location location = manager.getLastKnownLocation(bestProvider);
            if (location != null) {
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        targetLatitude, targetLongitude, results);
                // Location.distanceBetween puts the distance in meters into results[0]; the
                // fraction is truncated by the cast.
                return (long)results[0];
            }
        }
        return null;
    }

    public static boolean isDealsEnabled(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A stored server flag overrides the default; the default depends only on the cached
        // country.
        return sharedPreferences.getBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS,
                isDealsEnabledByDefault());
    }

    public static boolean isDealsEnabledByDefault() {
        // Reads the static field without guessing, so it is false while the country has not been
        // resolved.
        return COUNTRY_IRELAND.equals(country);
    }

    public static boolean isAugmentedRealityEnabled() {
        // Like isDealsEnabledByDefault, this uses only the cached field and is false when it is
        // still null.
        return COUNTRY_BELGIUM.equals(country) || COUNTRY_IRELAND.equals(country);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Rotates the camera preview to match the current screen rotation, combining the sensor mount
     * angle from CameraInfo with getDisplayRotation's degrees.
     */
    @SuppressWarnings("deprecation")
    public static void setCameraDisplayOrientation(Activity activity, int cameraId,
            android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getDisplayRotation(activity);
        int degrees = rotation;
        int result;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: orientation 270, rotation 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0; the second step reverses direction because the front preview is
            // mirrored.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Back camera example: orientation 90, rotation 270 gives (90-270+360)%360 = 180;
            // adding 360 keeps the operand non-negative, since Java's % can return negative
            // values.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

    }

    public static int getDisplayRotation(Activity activity) {
        // Surface rotation constants are indexes, not angles, so they are mapped to 0, 90, 180 or
        // 270 degrees.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Any value outside the four known constants is treated as no rotation.
        return 0;
    }

    /** Just throw an assert even if asserts has been disabled on Android **/
    public static void Assert(boolean mustBeTrue) {
        // Thrown with an explicit throw rather than the assert keyword, so it fires regardless of
        // whether assertions are enabled.
        if (!mustBeTrue)
            throw new AssertionError();
    }
    
    /**
     * Test if the GPS coords for the current location lie within a country-specific radius of the
     * central geo coords of the application country (Belgium, Ireland or Portugal only).
     */
    public static boolean isInCountry(Context context, Location location) {
        // Each branch calls getApplicationCountry again; the first matching country decides, and a
        // country other than these three returns false.
        if (location == null) {
            return false;
        }
        if (isBelgium(context)) {
            float[] results = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), 50.84, 4.37,
                    results);
            // results[0] is a distance in meters, so this compares against a 200 km radius around
            // the Belgian center point.
            return results[0] < 200 * KM_IN_M;
        } else if (isIreland(context)) {
            float[] results = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), 53.43, -7.94,
                    results);
            return results[0] < 400 * KM_IN_M;
        } else if (isPortugal(context)) {
            float[] mainland = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), 39.74, -8.13,
                    mainland);
            float[] azores = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), 38.77, -28.34,
                    azores);
            float[] madeira = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), 32.69, -16.83,
                    madeira);
            // Portugal counts as a match if the location is within 300 km of the mainland point,
            // 500 km of the Azores point or 50 km of the Madeira point.
            return mainland[0] < 300 * KM_IN_M || azores[0] < 500 * KM_IN_M
                    || madeira[0] < 50 * KM_IN_M;
        }

        return false;
    }
}
