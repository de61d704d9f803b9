package com.dalnerel.yellowandwhitepages.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.DealsAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.NearbyDealsService;

/**
 * The "Deals around me" tab: asks the server for the deals around the last known position and
 * lists the stored deals, nearest first. A tap opens the deal.
 */
public class NearbyDealsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private DealsAdapter mAdapter;

    /**
     * The provider sets no notification URI on its cursors, so the deals that NearbyDealsService
     * stores reach the list from here.
     */
    private final ContentObserver mDealsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                getLoaderManager().restartLoader(0, null, NearbyDealsFragment.this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, container, false);
        ((TextView) root.findViewById(android.R.id.empty)).setText(R.string.empty_deals_around_me);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new DealsAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, this);
        queryDealsFromServer();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(DalnerelContract.Deals.CONTENT_URI, true,
                mDealsObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mDealsObserver);
    }

    /**
     * Uses the same last known position as the distances the rows show. Without one, only the
     * deals already stored are listed.
     */
    private void queryDealsFromServer() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        final String provider = manager.getBestProvider(new Criteria(), true);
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
        return new CursorLoader(getActivity(), DalnerelContract.Deals.CONTENT_URI, null, null, null,
                DalnerelContract.Deals.DEFAULT_SORT);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * The same intent as the other deal lists send; it opens the deal screen.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Cursor c = (Cursor) mAdapter.getItem(position);
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                DalnerelContract.Deals.buildDealUri(c.getString(c.getColumnIndex("deal_id"))));
        intent.addCategory(getActivity().getPackageName());
        startActivity(intent);
    }
}
