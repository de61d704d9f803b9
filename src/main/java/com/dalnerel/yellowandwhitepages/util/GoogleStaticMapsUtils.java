/*
 * Builds Google Static Maps image URLs over http for one coordinate. Each builder starts from
 * baseUriBuilder, which sets the scheme, the host and the path, then appends query parameters.
 * buildImageUri uses the caller's size with a marker at zoom 15. buildSmallImageUri uses 70x70
 * with no marker at zoom 15, and buildBigImageUri uses 200x200 with a marker at zoom 16.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.net.Uri;

public class GoogleStaticMapsUtils {
    private static final String GOOGLE_STATIC_MAPS_SCHEME = "http";
    private static final String GOOGLE_STATIC_MAPS_HOST = "maps.googleapis.com";

    private static final String GOOGLE_STATIC_MAPS_BASE_URI = "maps/api/staticmap";

    private GoogleStaticMapsUtils() {
    }

    public static String buildImageUri(float latitude, float longitude, int width, int height) {
        return baseUriBuilder()
                .appendQueryParameter("center", latitude + "," + longitude)
                .appendQueryParameter("zoom", "15")
                .appendQueryParameter("size", width + "x" + height)
                .appendQueryParameter("markers", latitude + "," + longitude)
                .appendQueryParameter("sensor", "false")
                .build().toString();
    }

    public static String buildSmallImageUri(float latitude, float longitude) {
        return baseUriBuilder()
                .appendQueryParameter("center", latitude + "," + longitude)
                .appendQueryParameter("zoom", "15")
                .appendQueryParameter("size", "70x70")
                .appendQueryParameter("sensor", "false")
                .build().toString();
    }

    public static String buildBigImageUri(float latitude, float longitude) {
        return baseUriBuilder()
                .appendQueryParameter("center", latitude + "," + longitude)
                .appendQueryParameter("zoom", "16")
                .appendQueryParameter("size", "200x200")
                .appendQueryParameter("markers", latitude + "," + longitude)
                .appendQueryParameter("sensor", "false")
                .build().toString();
    }

    private static Uri.Builder baseUriBuilder() {
        // appendEncodedPath adds the path as already encoded, so its slashes stay as separators
        // instead of being escaped.
        return new Uri.Builder()
                .scheme(GOOGLE_STATIC_MAPS_SCHEME)
                .authority(GOOGLE_STATIC_MAPS_HOST)
                .appendEncodedPath(GOOGLE_STATIC_MAPS_BASE_URI);
    }

}
