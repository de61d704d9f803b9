/*
 * Listing screen set up for white pages: white search type and the white detail analytics page.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import com.dalnerel.yellowandwhitepages.Constants;

public class WhiteListingActivity extends ListingActivity {
	@Override
	protected int getSearchType() {
		return Constants.SEARCHTYPE_WHITE;
	}

	@Override
	protected String getWebtrendsPage() {
		return "White_Detail_Page";
	}

}
