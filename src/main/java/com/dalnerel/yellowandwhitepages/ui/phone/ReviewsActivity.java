/*
 * Single-pane screen that hosts a ReviewsFragment, reports the yellow search type and names the
 * reviews analytics page.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.ui.ReviewsFragment;

public class ReviewsActivity extends BaseSinglePaneActivity {

	/**
	 * A new ReviewsFragment is returned for the single pane each time onCreatePane is called.
	 */
	@Override
	protected Fragment onCreatePane() {
		return new ReviewsFragment();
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
		return "Reviews and Ratings";
	}
	

}
