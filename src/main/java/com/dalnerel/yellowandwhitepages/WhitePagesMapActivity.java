/*
 * Map activity for white-pages listings: it supplies a WhitePagesMapFragment and reports the white
 * search type.
 */
package com.dalnerel.yellowandwhitepages;

public class WhitePagesMapActivity extends ListingItemMapActivity {
	
	@Override
	protected ListingItemMapFragment getListingItemMapFragment() {
		return new WhitePagesMapFragment();
	}

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_WHITE;
	}
}
