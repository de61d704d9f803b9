/*
 * Shows the deals stored under the around-me category and, whenever the activity is created,
 * starts NearbyDealsService with the device's last known coordinates. The fragment never waits for
 * that service: the loader reads the provider URI, so the rows show whatever is stored there until
 * newer rows arrive.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.NearbyDealsService;

/**
 * The "Deals around me" tab: asks the server for the deals around the last known position and
 * lists those it answers, nearest first. A tap opens the deal.
 */
public class NearbyDealsFragment extends DealListFragment {

    @Override
    protected int getEmptyText() {
        return R.string.empty_deals_around_me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs on every activity creation, including after a rotation, so each creation sends
        // a new request when a position is known.
        queryDealsFromServer();
    }

    /**
     * Uses the same last known position as the distances the rows show. Without one, the deals
     * around the last position asked stay listed.
     */
    private void queryDealsFromServer() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With true, getBestProvider returns only an enabled provider, or null when none is
        // enabled. An empty Criteria sets no accuracy or power requirement.
        final String provider = manager.getBestProvider(new Criteria(), true);
        // getLastKnownLocation returns a cached fix and never waits for a new one, so it may be
        // null even when a provider exists.
        final Location location = provider == null ? null : manager.getLastKnownLocation(provider);
        if (location != null) {
            final Intent intent = new Intent(getActivity(), NearbyDealsService.class);
            intent.putExtra("com.dalnerel.yellowandwhitepages.extra.LATITUDE", location.getLatitude());
            intent.putExtra("com.dalnerel.yellowandwhitepages.extra.LONGITUDE", location.getLongitude());
            getActivity().startService(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is passed, so every stored row under the around-me URI is listed, in
        // DEFAULT_SORT order.
        return new CursorLoader(getActivity(), DalnerelContract.Deals.buildNearbyCategoryDealsUri(
                NearbyDealsService.AROUND_ME), null, null, null,
                DalnerelContract.Deals.DEFAULT_SORT);
    }
}
