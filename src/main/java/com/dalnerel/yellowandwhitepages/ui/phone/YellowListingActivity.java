/*
 * Listing screen set up for yellow pages: yellow search type and the yellow detail analytics page.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import com.dalnerel.yellowandwhitepages.Constants;

public class YellowListingActivity extends ListingActivity {
	@Override
	protected int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}
	@Override
	protected String getWebtrendsPage() {
		return "Yellow_Detail_Page";
	}

}
