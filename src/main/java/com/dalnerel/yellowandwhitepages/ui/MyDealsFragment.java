package com.dalnerel.yellowandwhitepages.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.DealsAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;

/**
 * The "My deals" tab: the saved deals, newest first. A tap opens the deal; a long press offers
 * details and delete, and the menu deletes them all.
 */
public class MyDealsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private DealsAdapter mAdapter;

    /**
     * The provider sets no notification URI on its cursors, so changes to the deals (saved,
     * redeemed or deleted) reload the list from here.
     */
    private final ContentObserver mDealsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                getLoaderManager().restartLoader(0, null, MyDealsFragment.this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, container, false);
        ((TextView) root.findViewById(android.R.id.empty)).setText(R.string.empty_deals_my_deals);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new DealsAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        registerForContextMenu(getListView());
        setHasOptionsMenu(true);
        getLoaderManager().initLoader(0, null, this);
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DalnerelContract.Deals.CONTENT_URI, null, "saved=?",
                new String[] { "1" }, "saved_timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showDetails(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.menu_context_mydeals, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        switch (item.getItemId()) {
            case R.id.show_details:
                showDetails(position);
                return true;
            case R.id.delete:
                // As "Remove from my deals" on the deal screen: the deal is removed here only.
                getActivity().getContentResolver().delete(
                        DalnerelContract.Deals.buildDealUri(getDealId(position)), null, null);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mydeals, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.deleteAll) {
            getActivity().getContentResolver().delete(DalnerelContract.Deals.CONTENT_URI, "saved=?",
                    new String[] { "1" });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getDealId(int position) {
        final Cursor c = (Cursor) mAdapter.getItem(position);
        return c.getString(c.getColumnIndex("deal_id"));
    }

    /**
     * The same intent as the other deal lists send; it opens the deal screen.
     */
    private void showDetails(int position) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, DalnerelContract.Deals.buildDealUri(getDealId(position)));
        intent.addCategory(getActivity().getPackageName());
        startActivity(intent);
    }
}
