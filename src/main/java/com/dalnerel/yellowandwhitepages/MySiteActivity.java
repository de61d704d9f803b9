package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

/**
 * Single-pane host for MySiteFragment, reusing the result screen's action bar menu.
 */
public class MySiteActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		// There is never any search on My Site
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected Fragment onCreatePane() {
		return new MySiteFragment();
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
		SimpleMenu ret = new SimpleMenu(this);
		getMenuInflater().inflate(R.menu.actionbar_activity_result, ret);
		return ret;
	}

	/**
	 * The site page handles the key first: Back goes to the intent it was opened with, if any.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MySiteFragment page = (MySiteFragment) getSupportFragmentManager().findFragmentByTag(TAG_SINGLE_PANE_FRAGMENT);
		return (page != null && page.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getWebtrendsPage() {
		return "Mysite Page";
	}
}
