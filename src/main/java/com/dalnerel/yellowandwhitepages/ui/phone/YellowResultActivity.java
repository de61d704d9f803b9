/*
 * Yellow-pages result screen: records a page view when created, and on results sends an analytics
 * event built from the what query, where, sort state and quick-search origin.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.os.Bundle;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashMap;
import java.util.Map;

public class YellowResultActivity extends ResultActivity {
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.getInstance().trackPageView("Yellow_Search_Results");
    }
	
	
	
	@Override
	public void signalHasResults(String infoMessage) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("_mainreq", "1");
		map.put("site_type", "ANDROID YELLOW");
		map.put("site_language", Util.getLocale(this));
		map.put("page", "Search Results");
		map.put("search_what", queryWhatWho);
		
		if(infoMessage != null){
			map.put("message_info", infoMessage);
		}
		
		// A null where sends an empty search_where and overrides message_info with "mylocation",
		// even when infoMessage was not null.
		if (queryWhere==null) {
			map.put("search_where", "");
			map.put("message_info", "mylocation");
		} else
			map.put("search_where", queryWhere);
		
		// Only launches through the device search action (ACTION_SEARCH) add this campaign marker.
		if(fromQuickSearch){
			map.put("WT.mc_id", "devicesearch");
		}
		
		map.put("WT.oss_r", "1");
		// "relevance" once the info tab has loaded at least once, otherwise "distance".
		map.put("refinement_sortBy", isInfoLoaded ? "relevance" : "distance");
		
		Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Search Results", map);
	}
	
	@Override
	protected int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}
	

	@Override
	protected String getWebtrendsPage() {
		return "Search Results";
	}


}
