package com.dalnerel.yellowandwhitepages.ui.phone;

/**
 * Listing detail for the white pages; search type 1.
 */
public class WhiteListingActivity extends ListingActivity {
	@Override
	protected int getSearchType() {
		return 1;
	}

	@Override
	protected String getWebtrendsPage() {
		return "White_Detail_Page";
	}

}
