package com.dalnerel.yellowandwhitepages.ui.phone;

/**
 * White-pages search start screen; it opens on the "search_white" tab with search type 1.
 */
public abstract class WhiteSearchActivity extends SearchActivity {

	@Override
	protected String getStartupTagForTab() {
		return "search_white";
	}

	@Override
	protected int getSearchType() {
		return 1;
	}

	@Override
	protected String getWebtrendsPage() {
		return "White_Homepage";
	}

}
