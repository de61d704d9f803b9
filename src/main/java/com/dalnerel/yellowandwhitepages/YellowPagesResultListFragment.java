/*
 * Result list for yellow-pages searches. When the list is redrawn with no items, in any country,
 * the handler shows a no-results dialog, whose creation records a no-result page view with the
 * what and where terms. Otherwise the parent's signalHasResults gets infoMessage. Dismissing the
 * dialog finishes the hosting activity. logCall records a call made from the results as an
 * analytics event.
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
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class YellowPagesResultListFragment extends ResultListFragment {
	
	/**
	 * replaceEmptyView calls handleMessage directly. An IllegalStateException, which a
	 * FragmentManager raises when a fragment is shown after state has been saved, is printed, and
	 * no dialog appears.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!getActivity().isFinishing()) {
					DialogFragment newFragment = NoResultsDialogFragment
							.newInstance(getActivity(), whowhat, where);
					newFragment.show(getFragmentManager(), "noResultsDialog");
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		};
	};
	
	@Override
	public void replaceEmptyView() {
		// Unlike the white-pages list, any empty result shows the dialog.
		if (itemCount == 0) {
			handler.handleMessage(handler.obtainMessage());
		} else {
			getParent().signalHasResults(infoMessage);
		}

		super.replaceEmptyView();
	}
	
	@Override
	public void logCall(String number, String listingId, String position) {
		Map<String, String> map = Util.getNecessaryFields(getActivity(),
				"listingitem", listingId);
		Analytics.getInstance()
				.trackEventWT(
						"ANDROID YELLOW",
						Util.getLocale(getActivity()),
						"Search Results",
						null,
						map,
						"ANDROID YELLOW/Search Results",
						"linktype",
						"call",
						new String[] { "show_resultNumber", position,
								"linkvalue", Analytics.formatNumber(number) });
	}
	
	public static class NoResultsDialogFragment extends DialogFragment {
		public static NoResultsDialogFragment newInstance(Activity outer,
				String whowhat, String where) {
			// The page view is sent as soon as newInstance runs, before the dialog is shown, with
			// the what term under search_what.
			Analytics
					.getInstance()
					.trackPageViewWT(
							"ANDROID YELLOW/No Result Page",
							"_mainreq",
							"1",
							"site_type",
							"ANDROID YELLOW",
							"site_language",
							Util.getLocale(outer),
							"page",
							"No Result Page",
							"search_what",
							whowhat,
							"search_where",
							where,
							"WT.oss_r",
							"0");
			Analytics.getInstance().trackPageView("Yellow_No_Results_Page");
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
