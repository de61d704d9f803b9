/*
 * Shows a dialog that cannot be cancelled and offers three choices: rate now, remind later or
 * never. Each button first dismisses the dialog, then calls the matching method on the listener if
 * one is set. Rate now also opens the store for the app. The listener is held only in a field, so
 * a recreated dialog has none until setRateAppListener is called again, and its buttons just
 * dismiss.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.UIUtils;

/**
 * Dialog asking the user to rate the app now, later or never.
 */
public class RateAppReminderFragment extends DialogFragment {
	
	public static final String TAG = RateAppReminderFragment.class.getName();

	private RateAppListener mRateAppListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back presses and outside touches do not close the dialog, so one of the three buttons is
		// the only way out.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_rate_app, null);
		
		Button btnRateNow = (Button) rootView.findViewById(R.id.btn_rate_now);
		Button btnLater   = (Button) rootView.findViewById(R.id.btn_rate_later);
		Button btnNo      = (Button) rootView.findViewById(R.id.btn_rate_no);
		
		btnRateNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (mRateAppListener != null) {
					mRateAppListener.onRateNowClicked();
				}
				
				// Runs even when no listener is set, so choosing rate now always leads to the
				// store.
				UIUtils.goToMarket(getActivity());
			}
		});
		
		btnLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (mRateAppListener != null) {
					mRateAppListener.onRemindLaterClicked();
				}
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (mRateAppListener != null) {
					mRateAppListener.onNoThanksClicked();
				}
			}
		});
	
		return rootView;
	}

	public void setRateAppListener(RateAppListener rateAppListener) {
		mRateAppListener = rateAppListener;
	}

	public interface RateAppListener {
		void onRateNowClicked();
		
		void onRemindLaterClicked();
		
		void onNoThanksClicked();
	}
}
