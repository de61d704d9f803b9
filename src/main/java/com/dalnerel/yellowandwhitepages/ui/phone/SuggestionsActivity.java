/*
 * Single-pane screen that hosts a SuggestionsFragment and reports the yellow search type.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.ui.SuggestionsFragment;

public class SuggestionsActivity extends BaseSinglePaneActivity {

	/**
	 * A new SuggestionsFragment is returned for the single pane each time onCreatePane is called.
	 */
	@Override
	protected Fragment onCreatePane() {
		return new SuggestionsFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected String getWebtrendsPage() {
		return "fixme";
	}

}
