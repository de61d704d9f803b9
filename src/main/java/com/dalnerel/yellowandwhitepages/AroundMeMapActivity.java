/*
 * Hosts AroundMeMapFragment as a yellow-search page reported as Category Map, and turns phone
 * number taps into a dialer launch plus a call log entry in the fragment.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

public class AroundMeMapActivity extends BaseSinglePaneActivity {
	
	private AroundMeMapFragment mFragment;
	
	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected Fragment onCreatePane() {
		mFragment = new AroundMeMapFragment(); 
		return mFragment;
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
    	SimpleMenu menu = new SimpleMenu(this);
    	this.getMenuInflater().inflate(R.menu.actionbar_activity_categories, menu);
    	return menu;
	}

	@Override
	protected String getWebtrendsPage() {
		return "Category Map";
	}

	/**
	 * The tapped TextView holds the number as its text and the listing id as its tag, and its
	 * parent's String tag becomes logCall's third argument. ACTION_DIAL only opens the dialer with
	 * the number filled in.
	 */
	public void numberClicked(View v) {
		String number = ((TextView) v).getText().toString();
		String listingId = ((TextView) v).getTag().toString();
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
		startActivity(i);
		if (mFragment != null) {
			mFragment.logCall(number, listingId, (String) ((View) v.getParent()).getTag());
		}
		
	}
}
