/*
 * Single-pane screen that shows the bundled apache.html page in an HtmlFragment, with a null
 * analytics page name and the yellow search type.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;

public class ThirdPartyLicensesActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new HtmlFragment("apache.html", getWebtrendsPage());
	}

	@Override
	protected String getWebtrendsPage() {
		return null;
	}

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}
}
