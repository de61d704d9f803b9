/*
 * Hosts the heading list in a single pane so that the picked heading can be returned to the
 * calling screen as an activity result.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

/**
 * This class represents the activity for a list of heading to choose from.
 * 
 */
public class HeadingSelectionActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new HeadingSelectionFragment();
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
		SimpleMenu menu = new SimpleMenu(this);
		// Builds a fresh SimpleMenu from the result-activity menu resource on every call.
		getMenuInflater().inflate(R.menu.actionbar_activity_result, menu);
		return menu;
	}

	@Override
	protected String getWebtrendsPage() {
		// No tracking
		return null;
	}

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

}
