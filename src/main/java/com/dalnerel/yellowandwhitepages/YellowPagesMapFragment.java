/*
 * Map fragment for a yellow-pages listing. Once created, it sends an ANDROID YELLOW/Map page view
 * with the listing's fields, the locale and the page name.
 */
package com.dalnerel.yellowandwhitepages;

import android.os.Bundle;

import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class YellowPagesMapFragment extends ListingItemMapFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map returned by getNecessaryFields is added to in place, so it must be mutable.
		Map<String, String> map = Util.getNecessaryFields(getActivity(),
				table, listingId);
		map.put("_mainreq", "1");
		map.put("site_type", "ANDROID YELLOW");
		map.put("site_language", Util.getLocale(getActivity()));
		map.put("page", "Map");
		Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Map", map);
	}
}
