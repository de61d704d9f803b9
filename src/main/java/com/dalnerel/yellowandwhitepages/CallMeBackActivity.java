/*
 * Single-pane host for CallMeBackFragment under the yellow search type, reported to analytics as
 * Callback.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;

public class CallMeBackActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}
	
	@Override
	protected Fragment onCreatePane() {
		return new CallMeBackFragment();
	}
	
	@Override
	protected String getWebtrendsPage() {
		return "Callback";
	}
}
