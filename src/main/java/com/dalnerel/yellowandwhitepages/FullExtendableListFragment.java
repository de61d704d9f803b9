/*
 * Base list fragment that loads more data as the user scrolls to the end. Subclasses name a
 * broadcast action in getAction and fetch a page in loadPage. resultListReceiver is registered for
 * that action between onResume and onPause and records the total item count. onScroll compares
 * that count with page to decide when to call loadPage. loadingRestOfList blocks a second request
 * until a subclass clears it, and all three values are saved and restored across recreation.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.AbsListView;

import com.dalnerel.yellowandwhitepages.util.Log;

public abstract class FullExtendableListFragment extends ListFragment implements AbsListView.OnScrollListener {
    protected boolean loadingRestOfList = false;
    /**
     * itemCount -1 means no total is known yet; page counts from 0 for the first page.
     */
    protected int itemCount = -1, page = 0;

    protected static final String LOADINGRESTOFLIST = "loadingrestoflist";
    protected static final String PAGE = "page";
    protected static final String ITEMCOUNT = "itemcount";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnScrollListener(this);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(LOADINGRESTOFLIST, loadingRestOfList);
        outState.putInt(ITEMCOUNT, itemCount);
        outState.putInt(PAGE, page);
        super.onSaveInstanceState(outState);
    }

    protected BroadcastReceiver resultListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int iCount = intent.getIntExtra("com.dalnerel.extra.itemcount", -1);
            // A broadcast without a count keeps the previous total.
            if (iCount != -1) {
                itemCount = iCount;
                Log.v(getClass().getName(), "Itemcount set to " + itemCount + " for list with type " + getClass().getName());
                if (itemCount == 0) {
                    replaceEmptyView();
                }
            }
        }
    };

    public abstract String getAction();

    protected void init(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            loadingRestOfList = savedInstanceState.getBoolean(LOADINGRESTOFLIST);
            page = savedInstanceState.getInt(PAGE);
            itemCount = savedInstanceState.getInt(ITEMCOUNT);
        }
    }

    public void onResume() {
        super.onResume();

        // A null action registers nothing, and onPause then skips unregistering.
        if (getAction() != null) {
            getActivity().registerReceiver(resultListReceiver, new IntentFilter(getAction()));
        }
    }

    public void onPause() {
        super.onPause();

        if (getAction() != null) {
            getActivity().unregisterReceiver(resultListReceiver);
        }
    }

    /**
     * Empty hook, called when a broadcast reports zero items.
     */
    public void replaceEmptyView() {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.v(getClass().getName(), "onScroll: " + firstVisibleItem + " " + visibleItemCount + " " + totalItemCount + " " + itemCount + " " + page);

        if (isListExtendable()) {
            // Fires when the last row is visible, the list is not empty and fewer rows are shown
            // than the total. While itemCount is -1 the total check always fails, so nothing loads
            // until a count arrives.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount < itemCount && totalItemCount != 0) {
                // pages hold 20 items; stop once the next page would start past the known item count
                if (itemCount != -1) {
                    // With itemCount 45 at page 1, 40 < 45, so page 2 (offset 40) loads. At page
                    // 2, 60 >= 45, so scrolling loads nothing more.
                    if ((page + 1) * 20 >= itemCount) {
                        return;
                    }
                }

                Log.v(getClass().getName(), "onScroll: requesting");
                // Stays true until a subclass resets it, so repeated scroll events while a page is
                // loading do nothing.
                if (!loadingRestOfList) {
                    loadingRestOfList = true;
                    Log.v(getClass().getName(), "onScroll: loading");
                    page++;
                    Log.v(getClass().getName(), "Incrementing page to " + page);
                    loadPage(page);
                } else {
                    Log.v(getClass().getName(), "onScroll: not loading");
                }
            }
        }
    }

    /**
     * Subclasses return true to allow paging.
     */
    protected boolean isListExtendable() {
        return false;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    protected abstract void loadPage(int pageNumber);
}
