/*
 * Shows search results in two tabs: an information tab and a location tab. Each tab hosts a
 * ResultListFragment whose arguments are built from the launch intent's extras. onCreate reads
 * those extras through loadExtras, decides which tab queries first, builds both tabs and restores
 * the query and loaded flags after recreation. The fragments and onTabChanged share those flags,
 * so a tab that has not loaded yet queries the first time it is selected. While resumed, the
 * activity binds DalnerelService and listens for broadcasts that toggle the refresh indicator or
 * open an error dialog. onPause undoes both.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.ResultListFragment;
import com.dalnerel.yellowandwhitepages.WhitePagesResultListFragment;
import com.dalnerel.yellowandwhitepages.YellowPagesResultListFragment;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.BaseMultiPaneActivity;
import com.dalnerel.yellowandwhitepages.util.BackwardsCompatibilityWrapper;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.Util;

/**
 * Generic result list activity
 *
 */
public abstract class ResultActivity extends BaseMultiPaneActivity implements TabHost.OnTabChangeListener {
	/**
	 * Tab ids: passed to addTab and compared in onTabChanged.
	 */
	public static final String TAB_INFO = "info_tab";
	public static final String TAB_GEO = "geo_tab";
	public static final String EXTRA_URI = "com.dalnerel.uri";
	public static final String EXTRA_TYPE = "com.dalnerel.extra.searchtype";
	public static final String EXTRA_WHOWHAT = "com.dalnerel.extra.whowhat";
	public static final String EXTRA_WHERE = "com.dalnerel.extra.where";
	public static final String EXTRA_LATITUDE = "com.dalnerel.extra.latitude";
	public static final String EXTRA_LONGITUDE = "com.dalnerel.extra.longitude";
	public static final String EXTRA_INFOORGEO = "com.dalnerel.extra.infoorgeo";
	public static final String EXTRA_QUERYDONE = "com.dalnerel.querydone";
	/**
	 * These four keys also serve as Bundle keys for the flags saved in onSaveInstanceState and
	 * restored in onCreate.
	 */
	public static final String EXTRA_QUERYDONE_INFO = "com.dalnerel.extra.querydone.info";
	public static final String EXTRA_QUERYDONE_GEO = "com.dalnerel.extra.querydone.geo";
	public static final String EXTRA_IS_GEO_LOADED = "com.dalnerel.extra.querydone.isgeoloaded";
	public static final String EXTRA_IS_INFO_LOADED = "com.dalnerel.extra.querydone.isinfoloaded";
	public static final String EXTRA_FROM_GEOLOC = "com.dalnerel.extra.fromgeoloc";
	public static final String EXTRA_CITYFROMGEOLOC = "com.dalnerel.cityfromgeoloc";
	/**
	 * Sent to each fragment as EXTRA_INFOORGEO. setQueryDone treats any value other than TYPE_INFO
	 * as the geo tab.
	 */
	public static final int TYPE_INFO = 0;
	public static final int TYPE_GEO = 1;

	/**
	 * Read by loadExtras only when the activity is not started with ACTION_SEARCH.
	 */
	public static final String EXTRA_QUERYWHO = "com.dalnerel.querywhatwhere";
	public static final String EXTRA_QUERYWHERE = "com.dalnerel.querywhatwho";
	public static final String EXTRA_SEARCHTYPE = "com.dalnerel.searchtype";

	/**
	 * Replaced in loadExtras: by getSearchType() for a search action, or by the EXTRA_SEARCHTYPE
	 * extra otherwise.
	 */
	private int searchType = Constants.SEARCHTYPE_YELLOW;

	protected String queryWhatWho = null;
	protected String queryWhere = null;
	protected boolean showDistanceTab = false;

	/**
	 * Boxed, and null until loadExtras stores the extras, or -1 when an extra is absent.
	 * setupInfoTab unboxes them, so loadExtras must run before the tabs are built.
	 */
	private Double latitude = null;
	private Double longitude = null;
	protected String cityFromGeoloc = null;

	private TabHost mTabHost;
	private TabWidget mTabWidget;
    
	/**
	 * Per tab, sent to its fragment as EXTRA_QUERYDONE, updated through setQueryDone and kept
	 * across recreation.
	 */
	public boolean queryInfoDone=false;
	public boolean queryGeoDone=false;
	
	/**
	 * True once a tab's fragment has been started or forced to query. onTabChanged forces a query
	 * only while the flag is false, so each tab is forced at most once.
	 */
	protected boolean isInfoLoaded = false;
	protected boolean isGeoLoaded = false;
	
	/**
	 * Set by loadExtras: true when no non-blank where was given.
	 */
	protected boolean showDistanceTabFirst = false;
	/**
	 * Computed in onCreate and recomputed on every onResume through checkLocationAvailable(true).
	 */
	protected boolean myPosEnabled= true;
	
	/**
	 * Assigned in setupInfoTab and setupGeoTab: either the fragment found by tag after recreation
	 * or a new one.
	 */
	public ResultListFragment mInfoFragment = null;
	public ResultListFragment mGeoFragment = null;
	public ProgressBar progressBar = null;
	
	/**
	 * Set only for ACTION_SEARCH launches.
	 */
	protected boolean fromQuickSearch = false;
	
	/**
	 * Keeps the message in its arguments, so a recreated dialog still has its text. Pressing OK
	 * closes the dialog and also finishes the hosting activity.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
	    public static ErrorDialogFragment newInstance(String errorMessage) {
	    	ErrorDialogFragment frag = new ErrorDialogFragment();
	        Bundle args = new Bundle();
	        args.putString("errorMessage", errorMessage);
	        frag.setArguments(args);
	        return frag;
	    }
	    

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        String errorMessage = getArguments().getString("errorMessage");
	        return new AlertDialog.Builder(getActivity())
	            .setTitle(R.string.error)
	            .setMessage(errorMessage)
	            .setNeutralButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
	                    	ErrorDialogFragment.this.getActivity().finish();
	                    }
	                }
	            )
	            .create();
	    }
	}
	
	protected String errorMessage = null;
	
	/**
	 * Registered in onResume for two actions and removed in onPause, so broadcasts sent while the
	 * activity is paused are not seen.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalnerel.requestcounterchanged")) {
                // A counter of exactly 0 turns the refresh indicator off. Any other value,
                // including -1 when the extra is missing, turns it on.
                if (intent.getIntExtra("com.dalnerel.extra.requestcounter", -1) == 0) {
                    getActivityHelper().setRefreshActionButtonCompatState(false);
                } else {
                    getActivityHelper().setRefreshActionButtonCompatState(true);
                }
            }
            else if (intent.getAction().equals("com.dalnerel.results")){
            	showDistanceTab = intent.getBooleanExtra("com.dalnerel.extra.showdistancetab", false);
            	errorMessage = intent.getStringExtra("com.dalnerel.errordescription");
            	// Only a non-empty error description opens the dialog. A null or "" description
            	// leaves the screen as it is.
            	if (errorMessage != null && errorMessage.length()>0) {
            		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	        // Removing a dialog that already has the same tag keeps two error dialogs from
        	        // stacking. addToBackStack lets Back pop the transaction.
        	        Fragment prev = getSupportFragmentManager().findFragmentByTag("errorDialog");
        	        if (prev != null) {
        	            ft.remove(prev);
        	        }
        	        ft.addToBackStack(null);
            		ErrorDialogFragment.newInstance(errorMessage).show(ft, "errorDialog");
            	}
            }
        }
    };
    
    public DalnerelService dalnerelService = null;
	
    /**
     * dalnerelService stays null until the connection is made, and goes back to null on disconnect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
        	// The cast expects the binder to be a DalnerelService.DalnerelBinder, which holds for
        	// a service bound inside this process.
        	dalnerelService = ((DalnerelService.DalnerelBinder) service).getService();
        	Log.v(getClass().getName(), dalnerelService==null ? "Binded to null" : "Binded to not null");
        	
        	// Tells listeners the service is now reachable through dalnerelService.
        	sendBroadcast(new Intent("com.dalnerel.truvoserviceboundtoresultactivity"));
        }

        public void onServiceDisconnected(ComponentName name) {
        	dalnerelService = null;
        }

    };

    protected boolean hasBeenSent = false;

	/**
	 * Order matters: the layout must be set before the tab views are looked up, and loadExtras
	 * must run before the flags and the tabs use its fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // clear the stored listing items on a fresh start
        if (savedInstanceState==null)
        	getContentResolver().delete(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem"), null, null);
                
        setContentView(R.layout.activity_tabs);
        
        // The menu is inflated into a SimpleMenu only to configure the action bar helper and the
        // quick actions. The categories item is removed when deals are enabled.
        SimpleMenu menu=new SimpleMenu(this);
        getMenuInflater().inflate(R.menu.actionbar_activity_result, menu);
        
        if (Util.isDealsEnabled(this))
			menu.removeItem(R.id.itemCategories);
        
        getActivityHelper().setupActionBar(menu, 0, getSearchType());
        prepareQuickActions(menu, getSearchType());
        
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // A TabHost that is not inside a TabActivity needs setup() before tabs can be added.
        mTabHost.setup();

        myPosEnabled = Global.isLocationAvailable(this, null);
        
        loadExtras();
        
        // On a fresh start, the tab shown first gets queryDone=false and loaded=true. The other
        // tab gets queryDone=true and loaded=false, so it is forced only on its first selection.
        // Example: an empty where with location available marks geo loaded and not done, and info
        // done but not loaded.
        if (savedInstanceState ==null) {
        	if (showDistanceTabFirst && myPosEnabled) {
        		queryInfoDone = true;
        		queryGeoDone = false;
        		isGeoLoaded = true;
        		isInfoLoaded = false;
        	} else {
        		queryInfoDone = false;
        		queryGeoDone = true;
        		isGeoLoaded = false;
        		isInfoLoaded = true;
        	}
        }
        else {
        	queryInfoDone = savedInstanceState.getBoolean(EXTRA_QUERYDONE_INFO);
        	queryGeoDone = savedInstanceState.getBoolean(EXTRA_QUERYDONE_GEO);
        	isGeoLoaded = savedInstanceState.getBoolean(EXTRA_IS_GEO_LOADED);
        	isInfoLoaded = savedInstanceState.getBoolean(EXTRA_IS_INFO_LOADED);
        }
        
        Log.v(getClass().getName(), "onCreate "+(queryGeoDone?"true":"false")+"/"+(queryInfoDone?"true":"false"));

        
        // Valid only if position is enabled and neither coordinate equals the -1 default. For
        // example, 53.3/-1 is invalid.
        boolean validLocation = myPosEnabled;
        if (validLocation)
        	if (latitude==-1 || longitude==-1)
        		validLocation = false;
        
        Global.d("location: "+latitude+"/"+longitude+" ("+validLocation+")");
        
		// The info tab is added first, so it is index 0 and geo is index 1. The setCurrentTab(1)
		// below and the setCurrentTab(0) in checkLocationAvailable rely on this order.
		setupInfoTab(validLocation);
		setupGeoTab();
		checkLocationAvailable(false);
        
        // Geo is selected first only when both tabs exist, no where was given and position is
        // enabled.
        if (mTabWidget.getChildCount() > 1)
            if (showDistanceTabFirst && myPosEnabled)
            	mTabHost.setCurrentTab(1);
        
        // The listener is attached after the initial tab selection, so that selection does not
        // call onTabChanged and force a query.
        mTabHost.setOnTabChangedListener(this);
    }
    
    
	@Override
	public void onResume() {
		super.onResume();
	    // Binding happens on every resume and is matched by unbindService in onPause.
	    // dalnerelService stays null until onServiceConnected runs.
	    Intent bindIntent = new Intent(this, DalnerelService.class);
	    bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	    checkLocationAvailable(true);
	    registerReceiver(receiver, new IntentFilter("com.dalnerel.requestcounterchanged"));
        registerReceiver(receiver, new IntentFilter("com.dalnerel.results"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// One unregisterReceiver call removes both filter registrations made in onResume.
		unregisterReceiver(receiver);
	    unbindService(serviceConnection);
	}
	
	
	private void setupInfoTab(boolean validLocation) {
		// The container gets the fragment_info id so that both the fragment transaction and the
		// tab's setContent can find it inside tabcontent.
		FrameLayout fragmentContainer = new FrameLayout(this);
	    fragmentContainer.setId(R.id.fragment_info);
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT);
	    fragmentContainer.setLayoutParams(lp);
	      
	    ViewGroup vp = (ViewGroup) findViewById(android.R.id.tabcontent);
	   	vp.addView(fragmentContainer);
	   	
        Intent informationIntent = new Intent();
        informationIntent.putExtra(ResultActivity.EXTRA_SEARCHTYPE, searchType);
        // The info tab's listing URI ends in /0, while the geo tab's ends in /1.
        informationIntent.putExtra(ResultActivity.EXTRA_URI, "content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem/0");

        // The info fragment gets coordinates only when they are valid. The geo tab always receives
        // them, even when they are -1.
        if (validLocation) {
        	informationIntent.putExtra(EXTRA_LATITUDE, latitude);
        	informationIntent.putExtra(EXTRA_LONGITUDE, longitude);
        }
        
        informationIntent.putExtra(EXTRA_TYPE, searchType);
        informationIntent.putExtra(EXTRA_WHOWHAT, queryWhatWho);
        informationIntent.putExtra(EXTRA_WHERE, queryWhere);
        informationIntent.putExtra(EXTRA_INFOORGEO, TYPE_INFO);
        informationIntent.putExtra(EXTRA_QUERYDONE, queryInfoDone);
        informationIntent.putExtra(EXTRA_CITYFROMGEOLOC, cityFromGeoloc);
        
        FragmentManager fm = this.getSupportFragmentManager();
        // After recreation the fragment manager already holds the tagged fragment, so the
        // arguments built above are not applied to it again.
        mInfoFragment = (ResultListFragment) fm.findFragmentByTag("info");
        if (mInfoFragment==null) {
        	// Search type SEARCHTYPE_WHITE selects the white-pages list; anything else selects
        	// yellow pages.
        	if (searchType ==Constants.SEARCHTYPE_WHITE)
        		mInfoFragment = new WhitePagesResultListFragment();
        	else
        		mInfoFragment = new YellowPagesResultListFragment();
        		
        	mInfoFragment.setArguments(intentToFragmentArguments(informationIntent));
        	fm.beginTransaction().add(R.id.fragment_info, mInfoFragment, "info").commit();
        }
        
        mTabHost.addTab(mTabHost.newTabSpec(TAB_INFO).setIndicator(buildIndicator(R.string.title_tab_by_info)).setContent(R.id.fragment_info));
        Log.v(getClass().getName(), "Tab creation: "+"latitude: "+latitude+" longitude: "+longitude);
        Log.v( getClass().getName() , "Evaluation: "+( ( (latitude.doubleValue()==-1 && longitude.doubleValue()==-1)) ? "true" : "false"));
	}
	
	private void setupGeoTab() {
		FrameLayout fragmentContainer = new FrameLayout(this);
	    fragmentContainer.setId(R.id.fragment_geo);
	
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    fragmentContainer.setLayoutParams(lp);
	
	    ViewGroup vp = (ViewGroup) findViewById(android.R.id.tabcontent);
	    vp.addView(fragmentContainer);
	
        Intent proximityIntent = new Intent();
        proximityIntent.putExtra(EXTRA_SEARCHTYPE, searchType);
        proximityIntent.putExtra(ResultActivity.EXTRA_URI, "content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem/1");
        proximityIntent.putExtra(EXTRA_LATITUDE, latitude);
        proximityIntent.putExtra(EXTRA_LONGITUDE, longitude);
        proximityIntent.putExtra(EXTRA_TYPE, searchType);
        proximityIntent.putExtra(EXTRA_WHOWHAT, queryWhatWho);
        proximityIntent.putExtra(EXTRA_WHERE, queryWhere);
        proximityIntent.putExtra(EXTRA_INFOORGEO, TYPE_GEO);
        proximityIntent.putExtra(EXTRA_QUERYDONE, queryGeoDone);
        proximityIntent.putExtra(EXTRA_CITYFROMGEOLOC, cityFromGeoloc);
        
        FragmentManager fm = this.getSupportFragmentManager();
        mGeoFragment = (ResultListFragment) fm.findFragmentByTag("geo");
        // Same choice as the info tab: white search type gives a white-pages list, anything else
        // gives yellow pages.
        if (mGeoFragment==null) {
        	if (searchType ==Constants.SEARCHTYPE_WHITE)
        		mGeoFragment = new WhitePagesResultListFragment();
        	else
        		mGeoFragment = new YellowPagesResultListFragment();
        		
        	mGeoFragment.setArguments(intentToFragmentArguments(proximityIntent));
        	fm.beginTransaction().add(R.id.fragment_geo, mGeoFragment, "geo").commit();
        }
        
        mTabHost.addTab(mTabHost.newTabSpec(TAB_GEO).setIndicator(buildIndicator(R.string.title_tab_by_geo)).setContent(R.id.fragment_geo));
	}
	
	/**
	 * With update=true, location availability is queried again before the position tab is enabled
	 * or disabled.
	 */
	private void checkLocationAvailable(boolean update) {
		if (update)
			myPosEnabled= Global.isLocationAvailable(this, null);
		
        // Build.VERSION.SDK is a String, so it is parsed to an int before the comparison.
        if (new Integer(Build.VERSION.SDK)>=Build.VERSION_CODES.DONUT)
        	BackwardsCompatibilityWrapper.enablePositionTab(mTabHost.getTabWidget(), null, myPosEnabled);
        
        // Ugly hack: if position is disabled and, for some reason,
        // the tab position selected is 1, set it to 0
        if (!myPosEnabled)
        	mTabHost.setCurrentTab(0);
	}
	
	/**
	 * Fills the query, search type, where, coordinates and city from the launch intent, and
	 * decides showDistanceTabFirst. Example: a where of "  " trims to empty, becomes null and puts
	 * the distance tab first.
	 */
	protected void loadExtras() {
        Intent i = getIntent();
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
        	queryWhatWho = i.getStringExtra(SearchManager.QUERY);
        	searchType = getSearchType();
        	fromQuickSearch = true;
        } else {
        	queryWhatWho = i.getStringExtra(EXTRA_QUERYWHO);
        	searchType = i.getIntExtra(EXTRA_SEARCHTYPE, Constants.SEARCHTYPE_YELLOW);
        }
        
        queryWhere = i.getStringExtra(EXTRA_QUERYWHERE);
        
        if (queryWhere!=null)
        	if (queryWhere.trim().length()==0)
        		queryWhere = null;
		
		if (queryWhere==null)
			showDistanceTabFirst = true;
		else
			showDistanceTabFirst  = false;
		
		Log.v(getClass().getName(), "Where: "+queryWhere);
		
        latitude = i.getDoubleExtra(EXTRA_LATITUDE, -1);
        longitude = i.getDoubleExtra(EXTRA_LONGITUDE, -1); 

        // Read under EXTRA_FROM_GEOLOC and passed on to both fragments under EXTRA_CITYFROMGEOLOC.
        cityFromGeoloc = i.getStringExtra(EXTRA_FROM_GEOLOC);
        
        Log.v(getClass().getName(), "Latitude: "+latitude+" Longitude: "+longitude);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the four flags that onCreate reads back. The "loaded" key is not read in this
		// class.
		outState.putBoolean("loaded", true);
		outState.putBoolean(EXTRA_QUERYDONE_GEO, queryGeoDone);
		outState.putBoolean(EXTRA_QUERYDONE_INFO, queryInfoDone);
		outState.putBoolean(EXTRA_IS_GEO_LOADED, isGeoLoaded);
		outState.putBoolean(EXTRA_IS_INFO_LOADED, isInfoLoaded);
		Log.v(getClass().getName(), "Saving "+(queryGeoDone?"true":"false")+"/"+(queryInfoDone?"true":"false"));
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only the first selection of a tab that has not loaded clears its done flags and forces its
	 * fragment to query. Later selections change nothing. Because onCreate marks the first-shown
	 * tab as loaded, this in practice fires for the other tab.
	 */
	public void onTabChanged(String tabId) {
		if (tabId.equals(TAB_INFO)) {
			if (!isInfoLoaded) {
				queryInfoDone = false;
				mInfoFragment.queryDone = false;
				mInfoFragment.forceQuery();
				isInfoLoaded = true;
			}
		}
		
		if (tabId.equals(TAB_GEO)) {
			if (!isGeoLoaded) {
				queryGeoDone = false;
					mGeoFragment.queryDone = false;
					mGeoFragment.forceQuery();
				isGeoLoaded = true;
			}
		}
	}
	
	/**
	 * Records whether a tab's query has finished. The value is saved across recreation and handed
	 * to a new fragment as EXTRA_QUERYDONE.
	 */
	public void setQueryDone(int infoOrGeo, boolean queryDone) {
		Global.d(null,  "setQueryDone: "+infoOrGeo+"/"+queryDone);
		if (infoOrGeo == TYPE_INFO)
			queryInfoDone = queryDone;
		else
			queryGeoDone = queryDone;
	}
	
    private View buildIndicator(int textRes) {
        // The tab widget is passed as the parent only for layout parameters. attach=false because
        // addTab attaches the indicator itself.
        final TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab, mTabWidget, false);
        indicator.setText(textRes);
        return indicator;
    }

	@Override
	public boolean onSearchRequested() {
		// do not turn on search for these activities!
		return false;
	}
	
	/**
	 * Subclasses report a results page view to analytics, using the fields filled by loadExtras.
	 */
	public abstract void signalHasResults(String infoMessage);

	/**
	 * The view must be a TextView whose text is the number and whose tag is the listing id. Its
	 * parent's tag is passed on as the third logCall argument. The dialer always opens, but the
	 * call is logged only if one of the two fragments is visible.
	 */
	public void numberClicked(View v) {
		String number = ((TextView)v).getText().toString();
		String listingId = ((TextView)v).getTag().toString();

        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
        startActivity(i);
        
        if (mInfoFragment.isVisible())
        	mInfoFragment.logCall(number, listingId, (String) ((View)v.getParent()).getTag()); 
        else
        	if (mGeoFragment.isVisible())
        		mGeoFragment.logCall(number, listingId, (String) ((View)v.getParent()).getTag()); 
	}
}
