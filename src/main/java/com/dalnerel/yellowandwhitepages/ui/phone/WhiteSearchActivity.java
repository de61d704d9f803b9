/*
 * Abstract search screen set up for white pages: start tab tag, search type and analytics page
 * name.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import com.dalnerel.yellowandwhitepages.Constants;

public abstract class WhiteSearchActivity extends SearchActivity {

	@Override
	protected String getStartupTagForTab() {
		return "search_white";
	}

	@Override
	protected int getSearchType() {
		return Constants.SEARCHTYPE_WHITE;
	}

	@Override
	protected String getWebtrendsPage() {
		return "White_Homepage";
	}

}
