package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;

/**
 * Activity that displays the privacy policy.
 */
public class PrivacyActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		// There is never any search on Legal
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected Fragment onCreatePane() {
		// Shows the raw privacy resource as HTML, tracked under the name from getWebtrendsPage.
		return new HtmlFragment(R.raw.privacy, getWebtrendsPage());
	}

	@Override
	protected String getWebtrendsPage() {
		return "Privacy";
	}

}
