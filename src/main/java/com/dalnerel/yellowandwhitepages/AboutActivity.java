/*
 * Single-pane about screen: its pane is an HtmlFragment that renders the raw about resource under
 * the about title and reports the page as About.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;

public class AboutActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected Fragment onCreatePane() {
		return new HtmlFragment(R.raw.about, getWebtrendsPage(), R.string.about);
	}
	
	@Override
	protected String getWebtrendsPage() {
		return "About";
	}

}
