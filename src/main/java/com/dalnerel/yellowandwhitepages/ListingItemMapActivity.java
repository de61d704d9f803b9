package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

/**
 * Represents the activity for showing a single listing in a map.
 * 
 */
public abstract class ListingItemMapActivity extends BaseSinglePaneActivity {

	/**
	 * Holds the fragment created in onCreatePane.
	 */
	private ListingItemMapFragment fragment;

	@Override
	protected Fragment onCreatePane() {
		// ListingItemMapFragment is abstract, so each subclass supplies the concrete fragment.
		fragment = getListingItemMapFragment();
		return fragment;
	}

	/**
	 * Back goes to the fragment first, which returns to its pending intent when it has one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (fragment != null && fragment.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
		SimpleMenu menu = new SimpleMenu(this);
		getMenuInflater().inflate(R.menu.actionbar_activity_listingitem_map, menu);
		return menu;
	}

	@Override
	protected String getWebtrendsPage() {
		return "Map";
	}

	/**
	 * Returns a new {@link ListingItemMapFragment} to use in the activity.
	 * 
	 * @return a new {@link ListingItemMapFragment} to use in the activity
	 */
	protected abstract ListingItemMapFragment getListingItemMapFragment();
}
