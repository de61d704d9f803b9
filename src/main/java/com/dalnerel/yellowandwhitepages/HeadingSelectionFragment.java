/*
 * Lists the headings found in a site XML document kept in a temporary file, and when one is tapped
 * returns its id to the host activity as a result and closes it. onActivityCreated reads the file
 * name from the fragment arguments, parses the XML into a ViewSite, turns each available listing
 * into a Heading of id, zip and location, and sorts them by zip. The same headings array backs
 * both the adapter and the click handler, so a list position maps straight to its Heading.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.ViewSite;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.util.TmpFileUtils;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class HeadingSelectionFragment extends ListFragment {
	/**
	 * Result extra carrying the tapped heading's id.
	 */
	public static final String EXTRA_STTEC3 = "com.dalnerel.extra.sttec3";
	/**
	 * Argument extra naming the temporary file that holds the site XML, not the XML text itself.
	 */
	public static final String EXTRA_SITE_CONTENT = "com.dalnerel.extrasitecontent";

	protected ViewSite viewSite = null;
	/**
	 * Filled and sorted in onActivityCreated, and list positions index straight into it.
	 */
	protected Heading[] headings = null;

	/** Builds list of headings (heading code & ZIP Code) */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		String fileName = intent.getStringExtra(EXTRA_SITE_CONTENT);
		String siteContentStr = TmpFileUtils.readTemporaryFile(fileName, false);
		viewSite = new ViewSite(null);
		try {
			viewSite.getMessageFromXMLString(siteContentStr);

			headings = new Heading[viewSite.availableListings.size()];
			for (int i = 0; i < viewSite.availableListings.size(); i++) {
				headings[i] = new Heading(viewSite.availableListings.get(i)
						.getCv().getAsString("sttec3"), viewSite.availableListings
						.get(i).getCv().getAsString("zip"),
						viewSite.availableListings.get(i).getCv()
								.getAsString("location"));
			}
			// Sort list by ZIP code
			Arrays.sort(headings);
			ArrayAdapter<Heading> adapter = new ArrayAdapter<Heading>(
					getActivity(), R.layout.dropdownitem, headings);
			setListAdapter(adapter);
			setListShown(true);
		} catch (IOException e) {
			// A parse failure only prints the stack trace, so no adapter is set, headings stays
			// null and the list is never shown.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		i.putExtra(EXTRA_STTEC3, headings[position].getId());
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	private class Heading implements Comparable<Heading> {
		String id;
		String zip;
		String location;

		public Heading(String id, String zip, String location) {
			this.id = id;
			this.zip = zip;
			this.location = location;
		}

		public String getId() {
			return id;
		}

		public String getZip() {
			return zip == null ? "" : zip;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			// Skips both real nulls and the text "null", so zip 1000 with location Gent shows as
			// "1000 Gent".
			if (zip != null && !"null".equals(zip)) {
				sb.append(zip);
				sb.append(' ');
			}
			if (location != null && !"null".equals(location)) {
				sb.append(location);
			}
			return sb.toString();
		}

		@Override
		public int compareTo(Heading another) {
			// Zip codes compare as strings, so "1000" sorts before "900"; a missing zip sorts first.
			return getZip().compareTo(another.getZip());
		}
	}
}
