/*
 * Specializes `SearchFragment` for yellow pages: it uses the "what" label and suggestion type,
 * shows results in `YellowResultActivity`, picks its default location from the "location"
 * preference, and returns true from `setSyncWhereToPrefs`.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowResultActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

public class YellowPagesSearchFragment extends SearchFragment {

    @Override
    public String getWhatWhoLabel() {
        return getString(R.string.what);
    }

    @Override
    public String getWhatWhoSuggestionType() {
        return "what";
    }

    @Override
    public Class getResultActivityClass() {
        return YellowResultActivity.class;
    }

    @Override
    protected void setDefaultWhere() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The preference defaults to "my" when unset, which passes a null location. "previous" and
        // "specific" read their stored strings and fall back to the country name when those are
        // missing. Any other value leaves the location button unchanged.
        String locPref = prefs.getString("location", "my");
        if (locPref.equalsIgnoreCase("my")) {
            buttonLocation.setLocation(null);
        } else if (locPref.equalsIgnoreCase("previous")) {
            buttonLocation.setLocation(prefs.getString(
                    "location_previous",
                    Util.getCountryName(getActivity())));
        } else if (locPref.equalsIgnoreCase("specific")) {
            buttonLocation.setLocation(prefs.getString(
                    "location_specific",
                    Util.getCountryName(getActivity())));
        }
    }

    @Override
    protected boolean setSyncWhereToPrefs() {
        return true;
    }
}
