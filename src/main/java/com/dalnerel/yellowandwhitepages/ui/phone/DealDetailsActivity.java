/*
 * Hosts a DealDetailsFragment as the single pane inside the activity_deal_detail layout, reporting
 * "Deal Page" as its Webtrends page name and the yellow search type through the hooks
 * BaseSinglePaneActivity calls.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.ui.DealDetailsFragment;

/**
 * Basic activity for a single pane on multi-pane layout.
 */
public class DealDetailsActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new DealDetailsFragment();
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_deal_detail;
	}

	@Override
	protected String getWebtrendsPage() {
		return "Deal Page";
	}

    @Override
    protected int getSearchType() {
        return Constants.SEARCHTYPE_YELLOW;
    }
}
