/*
 * Hosts PhotoGalleryFragment as the single pane of a BaseSinglePaneActivity screen. It reports the
 * yellow search type and inflates the result-screen action bar menu.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

public class PhotoGalleryActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected Fragment onCreatePane() {
		return new PhotoGalleryFragment();
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
		SimpleMenu ret = new SimpleMenu(this);
		getMenuInflater().inflate(R.menu.actionbar_activity_result, ret);
		return ret;
	}

	@Override
	protected String getWebtrendsPage() {
		// No Webtrends page name is reported for this screen.
		return null;
	}

}
