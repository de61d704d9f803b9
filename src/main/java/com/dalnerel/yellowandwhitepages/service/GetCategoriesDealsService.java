/*
 * Builds a query from the app locale, the latitude and longitude extras, and the deals radius
 * setting. It fetches the result and has CategoriesDealsHandler write the deal counts for that
 * locale. The CATEGORIES_CHANGED broadcast to YellowWidgetProvider goes out only after a
 * successful load, so the widget refreshes only when new counts are stored.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.CategoriesDealsHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.widget.YellowWidgetProvider;

/**
 * Loads the number of deals per category around the given position into the categories of the
 * current locale.
 */
public class GetCategoriesDealsService extends IntentService {
    private static final String TAG = "GetCategoriesDealsService";

    private static final String URL_CATEGORIES_DEALS = "http://proxy.listings.example/deals/categories";

    public GetCategoriesDealsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same locale string goes into both the query and the handler, so the counts land on
        // the categories of the locale they were asked for.
        final String locale = Util.getLocale(this);
        // Missing extras fall back to 0, which means a query at latitude 0, longitude 0.
        final double latitude = intent.getDoubleExtra("com.dalnerel.yellowandwhitepages.extra.LATITUDE", 0);
        final double longitude = intent.getDoubleExtra("com.dalnerel.yellowandwhitepages.extra.LONGITUDE", 0);
        // The same radius as the deals lists, so the counts match them.
        final String url = Uri.parse(URL_CATEGORIES_DEALS).buildUpon()
                .appendQueryParameter("locale", locale)
                .appendQueryParameter("lat", String.valueOf(latitude))
                .appendQueryParameter("lng", String.valueOf(longitude))
                .appendQueryParameter("radius", PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(PreferencesActivity.SETTINGS_DEALS_RADIUS_KEY, NearbyDealsService.DEFAULT_RADIUS))
                .build().toString();
        try {
            new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                    .executeGet(url, new CategoriesDealsHandler(locale));
        } catch (BaseHandler.HandlerException e) {
            Log.e(TAG, "Problem loading category deals: " + e);
            // Returning here skips the widget broadcast, since nothing was stored.
            return;
        }

        // The widget shows the deal counts.
        Intent i = new Intent(this, YellowWidgetProvider.class);
        i.setAction(YellowWidgetProvider.CATEGORIES_CHANGED);
        // The intent is explicit, naming the provider class, so only the app's own widget receiver
        // gets it.
        sendBroadcast(i);
    }
}
