/*
 * Assembles the mobile proxy's request URIs from one fixed scheme and host. Each builder starts
 * from baseUriBuilder with its own path and appends its own query parameters, most of them with
 * the device locale from Util.getLocale. Only URIs are built here; nothing is fetched.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Context;
import android.net.Uri;
import com.dalnerel.yellowandwhitepages.Constants;

/**
 * Builds the URLs of the mobile proxy: server configuration, ads, location updates and deals.
 */
public class MobileProxyUrlUtils {
    private static final String PROXY_SCHEME = "http";
    private static final String PROXY_HOST = "proxy.listings.example";

    private static final String PATH_CONFIGURATION = "config";
    private static final String PATH_MAIN_AD = "ads/main";
    private static final String PATH_AD_CLICK = "ads/click";
    private static final String PATH_UPDATE_LOCATION = "location/update";
    private static final String PATH_SAVE_DEAL = "deals/save";
    private static final String PATH_DEAL_IMAGE = "deals/image";

    private MobileProxyUrlUtils() {
    }

    /**
     * For example config?locale=en_BE&version=1.2.
     */
    public static Uri buildConfigurationUri(Context context, String appVersionName) {
        return baseUriBuilder(PATH_CONFIGURATION)
                .appendQueryParameter("locale", Util.getLocale(context))
                .appendQueryParameter("version", appVersionName)
                .build();
    }

    /**
     * Type 0 asks for the yellow-pages ad, 1 for the white-pages ad.
     */
    public static Uri buildMainAdUri(Context context, int type) {
        // Any value other than SEARCHTYPE_YELLOW asks for the white ad, not only 1.
        return baseUriBuilder(PATH_MAIN_AD)
                .appendQueryParameter("locale", Util.getLocale(context))
                .appendQueryParameter("type", type == Constants.SEARCHTYPE_YELLOW ? "yellow" : "white")
                .build();
    }

    /**
     * The ad id goes into the query as given; appendQueryParameter encodes it.
     */
    public static Uri buildAdClickUri(String adId) {
        return baseUriBuilder(PATH_AD_CLICK)
                .appendQueryParameter("adId", adId)
                .build();
    }

    /**
     * The reply gives the next distance and time thresholds and any deals to push.
     */
    public static Uri buildUpdateLocationUri(Context context, double latitude, double longitude) {
        // The coordinates are written with String.valueOf, so 50.85 becomes "50.85" and the full
        // double value is sent.
        return baseUriBuilder(PATH_UPDATE_LOCATION)
                .appendQueryParameter("locale", Util.getLocale(context))
                .appendQueryParameter("lat", String.valueOf(latitude))
                .appendQueryParameter("lng", String.valueOf(longitude))
                .build();
    }

    public static Uri buildSaveDealUri(Context context, String dealId) {
        return baseUriBuilder(PATH_SAVE_DEAL)
                .appendQueryParameter("locale", Util.getLocale(context))
                .appendQueryParameter("dealId", dealId)
                .build();
    }

    /**
     * Width and height are in pixels.
     */
    public static Uri buildDealImageUri(String dealId, int width, int height) {
        // Unlike most of the builders here, this one sends no locale.
        return baseUriBuilder(PATH_DEAL_IMAGE)
                .appendQueryParameter("dealId", dealId)
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    /**
     * appendEncodedPath keeps the slashes of paths such as "ads/main" as separators, while
     * Uri.Builder encodes the query values that the callers append.
     */
    private static Uri.Builder baseUriBuilder(String path) {
        return new Uri.Builder()
                .scheme(PROXY_SCHEME)
                .authority(PROXY_HOST)
                .appendEncodedPath(path);
    }
}
