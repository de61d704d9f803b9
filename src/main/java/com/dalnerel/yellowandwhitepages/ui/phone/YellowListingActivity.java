package com.dalnerel.yellowandwhitepages.ui.phone;

/**
 * Listing detail for the yellow pages; search type 0.
 */
public class YellowListingActivity extends ListingActivity {
	@Override
	protected int getSearchType() {
		return 0;
	}
	@Override
	protected String getWebtrendsPage() {
		return "Yellow_Detail_Page";
	}

}
