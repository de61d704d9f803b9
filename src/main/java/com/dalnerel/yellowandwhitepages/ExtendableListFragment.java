/*
 * Grows a result list page by page as the user scrolls to its end. Subclasses name a broadcast
 * action and implement loadPage. While the fragment is resumed it listens for that action, whose
 * intent carries the total number of results. onScroll compares the rows on screen with that total
 * to request the next page, up to MAX_NUM_PAGES. The loading flag, page number and total survive
 * recreation through the saved instance state, along with whether the loading footer was attached.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Log;

public abstract class ExtendableListFragment extends ListFragment implements AbsListView.OnScrollListener {

	private static String EXTRA_LOADING_VISIBLE = "com.dalnerel.extra.loading.visible";
	protected static final String LOADINGRESTOFLIST = "loadingrestoflist";
	protected static final String PAGE = "page";
	protected static final String ITEMCOUNT = "itemcount";

	protected boolean loadingRestOfList = false;
	/**
	 * Total result count from the last broadcast, where -1 means not yet known. While it is -1
	 * onScroll never requests a page, because no row count is below it.
	 */
	protected int itemCount = -1;

	private static final int ITEMS_PER_PAGE = 20;
	private static final int MAX_NUM_PAGES = 4;
	/**
	 * Cap on rows across all pages: 20 * 4 = 80.
	 */
	private static final int MAX_NUM_ITEMS = ITEMS_PER_PAGE * MAX_NUM_PAGES;

	// field to keep track of which page of results we're on
	private int page = 0;

	private View mLoadingView;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		init( savedInstanceState );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// Set up scroll listener for infinite scrolling
		getListView().setOnScrollListener( this );
		// The footer is inflated against the list for its layout params but not attached here. It
		// starts invisible, so it takes space without showing until replaceEmptyView makes it
		// visible.
		mLoadingView = getActivity().getLayoutInflater()
				.inflate( R.layout.loading, getListView(), false );
        mLoadingView.setVisibility( View.INVISIBLE );

		// The footer is attached on a fresh start, or after recreation only if it was attached
		// when state was saved, so a footer that was removed stays removed.
		if ( ( savedInstanceState == null
				|| savedInstanceState.getBoolean( EXTRA_LOADING_VISIBLE ) ) )
			getListView().addFooterView( mLoadingView );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		outState.putBoolean( LOADINGRESTOFLIST, loadingRestOfList );
		outState.putInt( ITEMCOUNT, itemCount );
		outState.putInt( PAGE, page );
		outState.putBoolean( EXTRA_LOADING_VISIBLE,
				getListView().getFooterViewsCount() > 0 );

		super.onSaveInstanceState( outState );
	}

	/**
	 * Restores the values written by onSaveInstanceState; it is called from onCreate, so they are
	 * in place before the list view exists.
	 */
	protected void init( Bundle savedInstanceState )
	{
		if ( savedInstanceState != null )
		{
			loadingRestOfList = savedInstanceState.getBoolean( LOADINGRESTOFLIST );
			page = savedInstanceState.getInt( PAGE );
			itemCount = savedInstanceState.getInt( ITEMCOUNT );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration and unregistration use the same null check, since unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if ( getAction() != null )
			getActivity().registerReceiver( resultListReceiver,
				new IntentFilter( getAction() ) );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if ( getAction() != null )
			getActivity().unregisterReceiver( resultListReceiver );
	}

	/**
	 * Each Activity implementing this class is expected to define the Action
	 * that it will respond to for expanding the result list.
	 */
	public abstract String getAction();

	/**
	 * Returns false, so infinite scrolling stays off unless a subclass overrides this.
	 */
	protected boolean isListExtendable()
	{
		return false;
	}

	protected int getPage()
	{
		return page;
	}

	protected abstract void loadPage( int pageNo );

	/**
	 * Takes the total result count from the broadcast; a missing extra yields -1 and leaves
	 * itemCount unchanged.
	 */
	protected BroadcastReceiver resultListReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			Log.d( "ExtendableListFragment", "itemCount = "
					+ intent.getIntExtra(
							"com.dalnerel.extra.itemcount", -1 ) );
			int count = intent.getIntExtra( "com.dalnerel.extra.itemcount", -1 );
			if ( count != -1 )
			{
				itemCount = count;
				Log.v( getClass().getName(), "Itemcount set to " + itemCount
						+ " for list with type " + getClass().getName() );
				// if this is 0 then there are no results, so we should show the
				// "NO results" message
				if ( itemCount == 0 )
					replaceEmptyView();
			}
		}
	};

	public void replaceEmptyView()
	{
		// With a footer attached the adapter count includes it, so 21 means the first page of 20
		// plus the footer. For example, itemCount 57 with 21 rows shows the footer, while
		// itemCount 57 with 58 rows, or any count above 81 rows, removes it.
		int totalCount = getListView().getAdapter().getCount();
		if ( itemCount > ITEMS_PER_PAGE && totalCount == ITEMS_PER_PAGE + 1 )
		{
			// more results than the first page: show the loading footer
			mLoadingView.setVisibility( View.VISIBLE );
		}
		else if ( getListView().getFooterViewsCount() > 0
				&& ( totalCount > MAX_NUM_ITEMS + 1
						|| itemCount == totalCount - 1 ) )
			getListView().removeFooterView( mLoadingView );
		// Whatever the footer branch did, the progress bar is hidden and the no-results text shown
		// whenever the fragment has a view.
		if ( getView() != null )
		{
			View progressBar = getView().findViewById( R.id.progressBar );
			progressBar.setVisibility( View.GONE );
			getView().findViewById( R.id.textViewNoResults )
					.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void onScrollStateChanged( AbsListView view, int scrollState )
	{
	}

	protected int totalItemCount = 0;

	@Override
	public void onScroll( AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount )
	{
		this.totalItemCount = totalItemCount;
		// Example: 20 rows plus the footer give totalItemCount 21. With itemCount 57, first
		// visible 15 and 6 visible, 15 + 6 == 21 and 21 < 57, so page goes from 0 to 1 and
		// loadPage(1) runs. No request is made once page reaches 4.
		if ( isListExtendable() )
			// the footerview is always counted as an item
			if ( ( firstVisibleItem != 0 || totalItemCount != 0 )
					&& firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount < itemCount && totalItemCount != 0
					&& page < MAX_NUM_PAGES )
			{
				Log.v( getClass().getName(), "onScroll: requesting" );
				if ( !loadingRestOfList )
				{
					// The flag is set before loadPage so repeated scroll callbacks at the list end
					// start no second load while it is true; nothing in this class clears it.
					loadingRestOfList = true;
					Log.v( getClass().getName(), "onScroll: loading" );
					Log.v( getClass().getName(), "Incrementing page to "
							+ ( ++page ) );
					loadPage( page );
				}
				else
					Log.v( getClass().getName(), "onScroll: not loading" );
			}
	}
}
