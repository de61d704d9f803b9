/*
 * Shows the bundled legal notice HTML in a single pane, tracks it under the page name "Legal" and
 * reports yellow as its search type.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;

/**
 * Activity for legal notices
 * 
 */
public class LegalActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new HtmlFragment(R.raw.legal, getWebtrendsPage());
	}

	@Override
	protected String getWebtrendsPage() {
		return "Legal";
	}

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}
}
