/*
 * Builds a nearby-deals query from the position extras, the app locale, the radius setting and,
 * when given, a server category id, then stores the reply through DealsHandler. Every row from one
 * request is tagged with a single category_id: the local category id, or AROUND_ME when none is
 * given. Before an around-me load, the rows tagged AROUND_ME are untagged, so the tab shows only
 * the new result.
 */
package com.dalnerel.yellowandwhitepages.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.io.BaseHandler;
import com.dalnerel.yellowandwhitepages.io.DealsHandler;
import com.dalnerel.yellowandwhitepages.io.RemoteExecutor;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

/**
 * Loads the deals around the given position, of one category when one is given. Readers see them
 * through their observers on the deals URI.
 */
public class NearbyDealsService extends IntentService {
    private static final String TAG = "NearbyDealsService";

    private static final String URL_NEARBY_DEALS = "http://proxy.listings.example/deals/nearby";

    /**
     * Meters, used until the deals radius is set in the settings.
     */
    static final String DEFAULT_RADIUS = "25000";

    /**
     * The category_id of the deals around the user, asked without a category: the "Deals around
     * me" tab lists them.
     */
    public static final String AROUND_ME = "around-me";

    public NearbyDealsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras give 0, so the query is for latitude 0, longitude 0.
        final double latitude = intent.getDoubleExtra("com.dalnerel.yellowandwhitepages.extra.LATITUDE", 0);
        final double longitude = intent.getDoubleExtra("com.dalnerel.yellowandwhitepages.extra.LONGITUDE", 0);
        // Both are null for deals of every category.
        final String categoryId = intent.getStringExtra("com.dalnerel.yellowandwhitepages.extra.CATEGORY_ID");
        final String categoryServerId = intent.getStringExtra("com.dalnerel.yellowandwhitepages.extra.CATEGORY_SERVER_ID");

        final Uri.Builder builder = Uri.parse(URL_NEARBY_DEALS).buildUpon()
                .appendQueryParameter("locale", Util.getLocale(this))
                .appendQueryParameter("lat", String.valueOf(latitude))
                .appendQueryParameter("lng", String.valueOf(longitude))
                .appendQueryParameter("radius", PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(PreferencesActivity.SETTINGS_DEALS_RADIUS_KEY, DEFAULT_RADIUS));
        // Without a server id the query has no category parameter.
        if (categoryServerId != null) {
            builder.appendQueryParameter("category", categoryServerId);
        }
        // The check uses the local id, so a request that has a categoryServerId but no categoryId
        // is still handled as around-me.
        if (categoryId == null) {
            // The deals of the last position leave the tab; the saved ones stay in My deals.
            final ContentValues values = new ContentValues();
            // This is an update, not a delete, so each row keeps its other columns, such as saved.
            values.putNull("category_id");
            getContentResolver().update(DalnerelContract.Deals.CONTENT_URI, values, "category_id=?",
                    new String[] { AROUND_ME });
        }
        try {
            // The rows are keyed by the local category id, which the category map reads them by,
            // or else by AROUND_ME.
            new RemoteExecutor(DalnerelParser.getHttpClient(this), getContentResolver())
                    .executeGet(builder.build().toString(), new DealsHandler(categoryId == null ? AROUND_ME : categoryId));
        } catch (BaseHandler.HandlerException e) {
            // For an around-me load the old rows are already untagged at this point, so after a
            // failure the tab stays empty until a later load succeeds.
            Log.e(TAG, "Problem loading nearby deals: " + e);
        }
    }
}
