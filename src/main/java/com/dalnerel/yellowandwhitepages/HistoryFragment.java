/*
 * Shows saved items from the listingitemhistory table, and records each call placed from that
 * history as an analytics event before the shared call handling runs.
 */
package com.dalnerel.yellowandwhitepages;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

/**
 * This class represents the fragment for history.
 * 
 */
public class HistoryFragment extends SavedItemsFragment {

	@Override
	protected String getTable() {
		return "listingitemhistory";
	}

	@Override
	protected String getNoResultText() {
		return getString(R.string.nohistory);
	}

	@Override
	protected void deleteAll() {
		// This doesn't do anything
	}

	@Override
	public void logCall(String number, String listingId) {
		// Looks up the listing's tracking fields in the same history table, then sends a call
		// event with the formatted number as link value; super.logCall only runs after the event
		// is sent.
		Map<String,String> necessaryFields = Util.getNecessaryFields(this.getActivity(), "listingitemhistory", listingId);
		Analytics.getInstance().trackEventWT("ANDROID YELLOW",
				Util.getLocale(this.getActivity()), 
				"History",
				null, 
				necessaryFields, 
				"ANDROID YELLOW/History",
				"linktype",
				"call",
				new String[] { "linkvalue", Analytics.formatNumber(number) });
		super.logCall(number, listingId);
	}

}
