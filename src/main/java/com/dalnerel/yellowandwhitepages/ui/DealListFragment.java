/*
 * Shows deals from a cursor loader through DealsAdapter; subclasses choose the query in
 * onCreateLoader and supply the empty text. The loader uses id 0. It is started in
 * onActivityCreated and restarted by a content observer on the deals URI while the fragment is
 * resumed. The loader callbacks swap the adapter's cursor. A tap, or a subclass menu, turns a list
 * position into a deal id and opens the deal with an ACTION_VIEW intent.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.DealsAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;

/**
 * A list of the stored deals, shown with DealsAdapter, that follows changes to the deals. A tap
 * opens the deal. Subclasses give the empty text and the loader.
 */
public abstract class DealListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onActivityCreated with no cursor. getDealId reads rows through it, so it must
     * exist before any tap arrives.
     */
    protected DealsAdapter mAdapter;

    /**
     * Changes to the deals (fetched, saved, redeemed or deleted) restart the list's loader from
     * here.
     */
    private final ContentObserver mDealsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Skips the restart when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                // Restarting with id 0 replaces the loader that initLoader made, so the subclass
                // query runs again.
                getLoaderManager().restartLoader(0, null, DealListFragment.this);
            }
        }
    };

    protected abstract int getEmptyText();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a TextView with the id android.R.id.empty; ListFragment shows it
        // while the list is empty.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, container, false);
        ((TextView) root.findViewById(android.R.id.empty)).setText(getEmptyText());
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new DealsAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        // initLoader reuses an existing loader with id 0 rather than creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true also matches descendant URIs, such as a single deal's URI, so a change to
        // one deal refreshes the list.
        getActivity().getContentResolver().registerContentObserver(DalnerelContract.Deals.CONTENT_URI, true,
                mDealsObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the observer restarts nothing while the
        // fragment is paused.
        getActivity().getContentResolver().unregisterContentObserver(mDealsObserver);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showDetails(position);
    }

    protected String getDealId(int position) {
        final Cursor c = (Cursor) mAdapter.getItem(position);
        // The rows must include deal_id; without it getColumnIndex returns -1.
        return c.getString(c.getColumnIndex("deal_id"));
    }

    /**
     * The same intent as the other deal lists send; it opens the deal screen.
     */
    protected void showDetails(int position) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, DalnerelContract.Deals.buildDealUri(getDealId(position)));
        intent.addCategory(getActivity().getPackageName());
        startActivity(intent);
    }
}
