/*
 * Map activity for yellow-pages listings: it supplies a YellowPagesMapFragment and reports the
 * yellow search type.
 */
package com.dalnerel.yellowandwhitepages;

public class YellowPagesMapActivity extends ListingItemMapActivity {

	@Override
	protected ListingItemMapFragment getListingItemMapFragment() {
		return new YellowPagesMapFragment();
	}

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

}
