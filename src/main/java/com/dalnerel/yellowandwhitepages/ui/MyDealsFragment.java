/*
 * Lists the deals with saved=1, sorted by saved_timestamp in descending order, using the loader
 * and observer of DealListFragment. Deletes made through the context menu or the options menu go
 * to the provider. The observer on the deals URI then restarts the loader, so the list updates
 * without any further code here.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;

/**
 * The "My deals" tab: the saved deals, newest first. A tap opens the deal; a long press offers
 * details and delete, and the menu deletes them all.
 */
public class MyDealsFragment extends DealListFragment {

    @Override
    protected int getEmptyText() {
        return R.string.empty_deals_my_deals;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After this, a long press on a list row calls onCreateContextMenu.
        registerForContextMenu(getListView());
        // Without this call, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection selects every column, so deal_id, which getDealId reads, is included.
        return new CursorLoader(getActivity(), DalnerelContract.Deals.CONTENT_URI, null, "saved=?",
                new String[] { "1" }, "saved_timestamp DESC");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.menu_context_mydeals, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter position of the long-pressed row, read from the menu info that the ListView
        // attached.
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
        // Items this fragment does not handle fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mydeals, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.deleteAll) {
            // Deletes only the rows with saved=1, matching what the list shows; deals that are not
            // saved stay in the table.
            getActivity().getContentResolver().delete(DalnerelContract.Deals.CONTENT_URI, "saved=?",
                    new String[] { "1" });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
