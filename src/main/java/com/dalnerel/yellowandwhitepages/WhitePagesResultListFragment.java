/*
 * Result list for white-pages searches. When the list is redrawn with no items and the application
 * country is not COUNTRY_IRELAND, the handler shows a no-results dialog; creating that dialog
 * records a no-result page view with the who and where terms. Otherwise, including an empty list
 * for that country, the parent's signalHasResults gets infoMessage. Dismissing the dialog finishes
 * the hosting activity. logCall records a call made from the results as an analytics event.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class WhitePagesResultListFragment extends ResultListFragment {
	
	/**
	 * replaceEmptyView calls handleMessage directly, so this runs at once on the calling thread.
	 * The isFinishing check skips the dialog when the activity is closing.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!getActivity().isFinishing()) {
				DialogFragment newFragment = NoResultsDialogFragment
						.newInstance(getActivity(), whowhat, where);
				newFragment.show(getFragmentManager(), "noResultsDialog");
			}
		};
	};
	
	@Override
	public void replaceEmptyView() {
		// Zero results for Ireland skip the dialog and take the else branch.
		if (itemCount == 0 && Util.getCountry(Util.getApplicationCountry()) != DalnerelService.COUNTRY_IRELAND) {
			handler.handleMessage(handler.obtainMessage());
		} else {
			getParent().signalHasResults(infoMessage);
		}

		// Runs in both branches, after the dialog or the parent signal.
		super.replaceEmptyView();
	}
	
	@Override
	public void logCall(String number, String listingId, String position) {
		Log.v(getClass().getName(), "ListingId in logCall: " + listingId);
		Map<String, String> map = Util.getNecessaryFields(
				getActivity(), "listingitem", listingId);
		Analytics.getInstance()
				.trackEventWT(
						"ANDROID WHITE",
						Util.getLocale(getActivity()),
						"Search Results",
						null,
						map,
						"ANDROID WHITE/Search Results",
						"linktype",
						"call",
						new String[] { "show_resultNumber", position,
								"linkvalue", Analytics.formatNumber(number) });
	}

	public static class NoResultsDialogFragment extends DialogFragment {
		public static NoResultsDialogFragment newInstance(Activity outer,
				String whowhat, String where) {
			// The page view is sent as soon as newInstance runs, before the dialog is shown, with
			// the who term under search_who.
			Analytics
					.getInstance()
					.trackPageViewWT(
							"ANDROID WHITE/No Result Page",
							"_mainreq",
							"1",
							"site_type",
							"ANDROID WHITE",
							"site_language",
							Util.getLocale(outer),
							"page",
							"No Result Page",
							"search_who",
							whowhat,
							"search_where",
							where,
							"WT.oss_r",
							"0");
			Analytics.getInstance().trackPageView("White_No_Results_Page");


			// Has no arguments: the dialog's title, message and button are fixed.
			return new NoResultsDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.error)
					.setMessage(R.string.no_results)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// OK closes both the dialog and the hosting activity.
									getActivity().finish();
								}
							}).create();
		}
	}

}
