/*
 * Hosts the photo gallery fragment in a single pane, with the result-activity action bar menu, no
 * tracked page and the yellow search type.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

public class ImageViewActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new ImageViewFragment();
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
		SimpleMenu menu = new SimpleMenu(this);
		// A new menu is built from the result-activity resource on every call.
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
