/*
 * Saved-items list for favorites, read from the listingitemfavorite table with its own no-results
 * text.
 */
package com.dalnerel.yellowandwhitepages;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class FavoritesFragment extends SavedItemsFragment {

	@Override
	protected String getTable() {
		return "listingitemfavorite";
	}

	@Override
	protected void deleteAll() {
	}

	@Override
	protected String getNoResultText() {
		return getString(R.string.nofavorites);
	}

	/**
	 * Looks up the listing's fields in the favorites table and sends a call event to analytics
	 * before the base class handles the call.
	 */
	@Override
	public void logCall(String number, String listingId) {
		Map<String, String> map = Util.getNecessaryFields(getActivity(),
				"listingitemfavorite", listingId);
		Analytics.getInstance().trackEventWT("ANDROID YELLOW",
				Util.getLocale(getActivity()), "Favorites", null, map,
				"ANDROID YELLOW/Favorites", "linktype", "call",
				new String[] { "linkvalue", Analytics.formatNumber(number) });
		super.logCall(number, listingId);
	}
}
