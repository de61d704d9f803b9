/*
 * Lets the user ask a listing to call them back, now or after one, three or five minutes, by
 * typing a number and pressing send. The listing id comes from the fragment arguments. The number,
 * listing id and chosen delay go to DalnerelService, which is bound in onResume and unbound in
 * onPause. Results arrive as broadcasts: the request-counter broadcast drives the refresh
 * indicator, and the callback result opens a success or error dialog whose OK button closes the
 * activity.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class CallMeBackFragment extends Fragment implements View.OnClickListener, TextWatcher {

	/**
	 * Extra key, read from the fragment arguments in onCreate, that carries the id of the listing
	 * asked to call back.
	 */
	public static final String EXTRA_LISTINGID = "com.dalnerel.extra.listingitem";
	
	/**
	 * Delays indexed by selectedIndex, matching the Now, 1, 3 and 5 minute buttons: 0, 60, 180 and
	 * 300, that is minutes times 60.
	 */
	protected static final int[] delay = { 0, 60, 3 * 60, 5 * 60 };
	protected Button buttonNow = null;
	protected Button button1min = null;
	protected Button button3min = null;
	protected Button button5min = null;
	protected Button buttonCallMeBack = null;
	protected EditText editTextCallMeBack = null;
	/**
	 * Index into delay for the chosen button; it stays 0 (Now) until the user taps another.
	 */
	protected int selectedIndex = 0;
	protected String listingId = null;
	
	/**
	 * Set by serviceConnection when the binding connects and reset to null when it disconnects.
	 */
	public DalnerelService dalnerelService = null;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			dalnerelService = ((DalnerelService.DalnerelBinder) binder).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			dalnerelService = null;
		}
	};
	
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// One receiver is registered for both actions, so the action decides the branch.
        	if (intent.getAction().equals("com.dalnerel.requestcounterchanged")) {
            	// A missing counter extra reads as -1 and counts as pending work, so the refresh
            	// indicator stays on; only a count of exactly 0 turns it off.
            	if (intent.getIntExtra("com.dalnerel.extra.requestcounter", -1) == 0) {
            		((BaseActivity)getActivity()).getActivityHelper().setRefreshActionButtonCompatState(false);
            	} else {
            		((BaseActivity)getActivity()).getActivityHelper().setRefreshActionButtonCompatState(true);
            	}
        	} else
        	if (intent.getAction().equals("com.dalnerel.action.callmeback")) {
        		// A missing success flag counts as failure and shows the error dialog.
        		if (intent.getExtras().getBoolean("com.dalnerel.extra.success", false)) {
 			    	DialogFragment newFragment = OkDialogFragment.newInstance();
        	        newFragment.show(getFragmentManager(), "okDialog");
        		} else {
        			DialogFragment newFragment = ErrorDialogFragment.newInstance();
        	        newFragment.show(getFragmentManager(), "errorDialog");
        		}
        	}
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are turned into an Intent so the listing id can be read as a string extra.
		this.listingId = BaseActivity.fragmentArgumentsToIntent(getArguments()).getStringExtra(EXTRA_LISTINGID);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered with two separate filters; the single unregisterReceiver in
		// onPause removes both registrations.
		getActivity().registerReceiver(receiver, new IntentFilter("com.dalnerel.requestcounterchanged"));		
		getActivity().registerReceiver(receiver, new IntentFilter("com.dalnerel.action.callmeback"));
		Intent dalnerelServiceIntent = new Intent(getActivity(), DalnerelService.class);
		// Binding here pairs with unbinding in onPause, so the service is held only while the
		// fragment is resumed; BIND_AUTO_CREATE creates it if it is not already running.
		getActivity().bindService(dalnerelServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unbindService(serviceConnection);
		getActivity().unregisterReceiver(receiver);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The page-view map starts from Util's fields for this listing item, then gets the page,
		// site and language keys added.
		Map<String, String> map = Util.getNecessaryFields(getActivity(), "listingitem", listingId);
		map.put("_mainreq", "1");
		map.put("site_type", "ANDROID YELLOW");
		map.put("site_language",Util.getLocale(getActivity()));
		map.put("page", "Callback");
		Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Callback", map);

		Analytics.getInstance().trackPageView("Callback");
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activitycallmeback, null);
		
		buttonNow = (Button) rootView.findViewById(R.id.buttonNow);
		button1min = (Button) rootView.findViewById(R.id.button1min);
		button3min = (Button) rootView.findViewById(R.id.button3min);
		button5min = (Button) rootView.findViewById(R.id.button5min);
		buttonCallMeBack = (Button) rootView.findViewById(R.id.buttonCallMeBack);
		editTextCallMeBack = (EditText) rootView.findViewById(R.id.editTextYourNumber);
		
		editTextCallMeBack.addTextChangedListener(this);

		buttonNow.setOnClickListener(this);
		button1min.setOnClickListener(this);
		button3min.setOnClickListener(this);
		button5min.setOnClickListener(this);
		buttonCallMeBack.setOnClickListener(this);

		setBackgrounds();
		// Passing null works because afterTextChanged reads the field, not its argument; while the
		// field is empty, send starts disabled.
		this.afterTextChanged(null);  // this sets the button disable for the first time
		
		TextView textViewPrefix = (TextView) rootView.findViewById(R.id.textViewPrefix);
		// Puts '+' and DalnerelService's COUNTRY_PREFIX entry for the application country in front
		// of the number field.
		textViewPrefix.setText("+" + DalnerelService.COUNTRY_PREFIX.get(Util.getApplicationCountry()));
		
		return rootView;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each delay button only records its index for send to use. The setBackgrounds call
			// after the switch redraws the highlight on every click, send included.
			case R.id.buttonNow: { selectedIndex = 0; break; }
			case R.id.button1min: {	selectedIndex = 1; break; }
			case R.id.button3min: { selectedIndex = 2; break; }
			case R.id.button5min: { selectedIndex = 3; break; }
			case R.id.buttonCallMeBack: {
				doCallMeBack();
				break;
			}
		}
		setBackgrounds();
	}
	
	protected void doCallMeBack() {
		// Sends the typed text untrimmed with the chosen delay; for example, index 2 sends 180.
		// The result arrives later as the callmeback broadcast handled by receiver, and the same
		// text is logged as the link value of the analytics event.
		dalnerelService.callMeBackASync(listingId, editTextCallMeBack.getText().toString(), delay[selectedIndex]);
		Map<String, String> map = Util.getNecessaryFields(getActivity(), "listingitem", listingId);
		map.put("linktype", "free call form send");
		map.put("site_type", "ANDROID YELLOW");
		map.put("site_language", Util.getLocale(getActivity()));
		map.put("page", "Callback");
		map.put("linkvalue", editTextCallMeBack.getText().toString());
		Analytics.getInstance().trackEventWT("ANDROID YELLOW/Callback", map);
	}
	
	/**
	 * Only the selected button gets its pressed drawable and white text; the other three get
	 * normal drawables and black text. Left, center and right drawables keep the group's shape.
	 */
	protected void setBackgrounds() {
		buttonNow.setBackgroundResource(selectedIndex == 0 ? R.drawable.gg_search_time_tab_left_pressed : R.drawable.gg_search_time_tab_left);
		buttonNow.setTextColor(selectedIndex == 0 ? Color.WHITE : Color.BLACK);
		button1min.setBackgroundResource(selectedIndex == 1 ? R.drawable.gg_search_time_tab_center_pressed : R.drawable.gg_search_time_tab_center);
		button1min.setTextColor(selectedIndex == 1 ? Color.WHITE : Color.BLACK);
		button3min.setBackgroundResource(selectedIndex == 2 ? R.drawable.gg_search_time_tab_center_pressed : R.drawable.gg_search_time_tab_center);
		button3min.setTextColor(selectedIndex == 2 ? Color.WHITE : Color.BLACK);
		button5min.setBackgroundResource(selectedIndex == 3 ? R.drawable.gg_search_time_tab_right_pressed : R.drawable.gg_search_time_tab_right);
		button5min.setTextColor(selectedIndex == 3 ? Color.WHITE : Color.BLACK);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Send is enabled only when the number has a non-whitespace character, so a field of only
		// spaces keeps it disabled.
		buttonCallMeBack.setEnabled(editTextCallMeBack.getText().toString().trim().length() != 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Shown when the callback broadcast reports failure; pressing OK dismisses it and finishes the
	 * hosting activity.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
	    
		public static ErrorDialogFragment newInstance() {
			return new ErrorDialogFragment();
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	    	super.onCreate(savedInstanceState);

	        return new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.error)
	        .setMessage(R.string.errorcallmeback)
	        .setNeutralButton(	R.string.ok, new DialogInterface.OnClickListener() { 
	        						public void onClick(DialogInterface dialog, int which) {
	        			        		dialog.dismiss();
	        							ErrorDialogFragment.this.getActivity().finish();
	        						} } )
	        .create();
	    }
	}

	/**
	 * Shown on a successful callback; like the error dialog, pressing OK also finishes the hosting
	 * activity.
	 */
	public static class OkDialogFragment extends DialogFragment {
		
	    public static OkDialogFragment newInstance() {
	        return new OkDialogFragment();
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	    	super.onCreate(savedInstanceState);

	    	return new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.callmebackdialogoktitle)
	        .setMessage(R.string.callmebackdialogokcontent)
	        .setNeutralButton(	R.string.ok, new DialogInterface.OnClickListener() {
	        						public void onClick(DialogInterface dialog, int which) {
	        							dialog.dismiss();
	        							OkDialogFragment.this.getActivity().finish();
	        						} } )
        	.create();
	    }
	}
}
