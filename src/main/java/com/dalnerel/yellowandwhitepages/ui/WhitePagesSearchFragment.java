/*
 * Specializes `SearchFragment` for white pages: it uses the "who" label and suggestion type, shows
 * results in `WhiteResultActivity`, always defaults the location to the country name, and returns
 * false from `setSyncWhereToPrefs`.
 */
package com.dalnerel.yellowandwhitepages.ui;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.WhiteResultActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

public class WhitePagesSearchFragment extends SearchFragment {

	@Override
	public String getWhatWhoLabel() {
		return getString(R.string.who);
	}

	@Override
	public String getWhatWhoSuggestionType() {
		return "who";
	}

	@Override
	public Class getResultActivityClass() {
		return WhiteResultActivity.class;
	}

	@Override
	protected void setDefaultWhere() {
		buttonLocation.setLocation(Util.getCountryName(getActivity()));
	}

	@Override
	protected boolean setSyncWhereToPrefs() {
		return false;
	}
}
