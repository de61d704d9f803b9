/*
 * Detail-page fragment for white-pages listings. trackPage sends a page view tagged ANDROID WHITE
 * that carries the listing's fields from getNecessaryFields, the locale and the page name, and
 * then a second, named page view. newInstance attaches the given arguments bundle.
 */
package com.dalnerel.yellowandwhitepages;

import android.os.Bundle;

import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class WhitePagesListingItemFragment extends ListingItemFragment {

	@Override
	protected void trackPage() {
		Map<String, String> map = Util.getNecessaryFields(getActivity(), table, listingId);
		map.put("_mainreq", "1");
		map.put("site_type", "ANDROID WHITE");
		map.put("site_language", Util.getLocale(getActivity()));
		map.put("page", "Detail Page");
		Analytics.getInstance()
				.trackPageViewWT("ANDROID WHITE/Detail Page", map);
		Analytics.getInstance().trackPageView("White_Detail_Page");
	}
	
	public static WhitePagesListingItemFragment newInstance(Bundle args) {
		WhitePagesListingItemFragment f = new WhitePagesListingItemFragment();
		f.setArguments(args);
		return f;
	}
}
