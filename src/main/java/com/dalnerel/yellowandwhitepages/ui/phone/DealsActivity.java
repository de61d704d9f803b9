/*
 * Shows two deal lists under a TabHost, each held by a fragment in its own FrameLayout inside the
 * tab content area. onCreate restores the saved tab index, builds the action bar and adds the
 * nearby tab before the my-deals tab, so index 0 means nearby and 1 means my deals. Tab changes go
 * through the listener into updateFragmentVisibility, which shows one fragment, hides the other,
 * logs a page view and records the index. onResume reapplies that index, and onSaveInstanceState
 * stores it for recreation.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseMultiPaneActivity;
import com.dalnerel.yellowandwhitepages.ui.MyDealsFragment;
import com.dalnerel.yellowandwhitepages.ui.NearbyDealsFragment;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.Util;

/**
* Multi-pane activity for My Deals and Nearby Deals
*/
public class DealsActivity extends BaseMultiPaneActivity {
	/**
	 * Tab tags passed to newTabSpec; updateFragmentVisibility compares only against
	 * TAB_NEARBY_DEALS and treats any other tag as the my-deals tab.
	 */
	public static final String TAB_MY_DEALS = "tabMyDeals";
	public static final String TAB_NEARBY_DEALS = "tabNearbyDeals";
	
	private static final String STATE_CURRENT_TAB = "current";
	private TabHost mTabHost;
	private TabWidget mTabWidget;
	private MyDealsFragment mMyDealsFragment;
	private NearbyDealsFragment mNearbyDealsFragment;
	/**
	 * Index of the selected tab, kept across stop and recreation and applied in onResume; it
	 * starts at 0, the nearby tab, because that tab is added first.
	 */
	private int mCurrentTab = 0;
	
    @Override
    protected int getSearchType() {
        return Constants.SEARCHTYPE_YELLOW;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state exists only when the activity is recreated, so a fresh start keeps the
        // default index 0.
        if (savedInstanceState!=null) {
        	mCurrentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, 0);
        }

        setContentView(R.layout.activity_deals);
        
        // set up actionbar
        SimpleMenu actionBarMenu = new SimpleMenu(this);
        getMenuInflater().inflate(R.menu.actionbar_activity_deals, actionBarMenu);
        getActivityHelper().setupActionBar(actionBarMenu, 0, getSearchType());
        prepareQuickActions(actionBarMenu, getSearchType());

        // set up tab host and indicator
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        // A TabHost looked up by id must have setup() called before any addTab call.
        mTabHost.setup();

        // add tabs
        setupNearbyDealsTab();
        setupMyDealsTab();
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	@Override
        	public void onTabChanged(String tabId) {
        		updateFragmentVisibility(tabId);
        	}
        });

    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Falls back to 0, the nearby tab, if the TabHost was never set up.
		outState.putInt(STATE_CURRENT_TAB, mTabHost != null ?mTabHost.getCurrentTab() : 0);
	}
    
    private void updateFragmentVisibility(String tabId) {
        // Both fragments are created in onCreate; until then there is nothing to show or hide.
        if (mNearbyDealsFragment == null || mMyDealsFragment == null) {
      	  return;
        }
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
       
        // Any tag other than the nearby tag, null included, selects the my-deals fragment.
        if ((TAB_NEARBY_DEALS.equals(tabId))) {
      	  // show tab fragment 1 
      	  ft.show(mNearbyDealsFragment);
      	  ft.hide(mMyDealsFragment);
      	 Analytics.getInstance().trackPageViewWT( "ANDROID YELLOW/Deals Around Me", "_mainreq", "1",
							"site_type", "ANDROID YELLOW", "site_language", Util.getLocale(this), "page", "Deals Around Me");
        	} else { 
      	  // show tab fragment 2 
      	  ft.show(mMyDealsFragment);
      	  ft.hide(mNearbyDealsFragment);
      	  Analytics.getInstance().trackPageViewWT( "ANDROID YELLOW/My Deals", "_mainreq", "1", "site_type", 
      			  						"ANDROID YELLOW", "site_language",Util.getLocale(this), "page" ,"My Deals");
        }
        ft.commit();
        //save this value if activity is stopped and the restarted 
        mCurrentTab=mTabHost.getCurrentTab();
	}    

    private void setupNearbyDealsTab() {
    	// setup the frame layout where fragment must be located
        FrameLayout frameLayout = new FrameLayout(DealsActivity.this);
        // The frame gets the same id that the fragment transaction adds into and that setContent
        // names, so the tab and the fragment share one view.
        frameLayout.setId(R.id.fragment_nearby_deals);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(android.R.id.tabcontent)).addView(frameLayout);
    	final FragmentManager fm = getSupportFragmentManager();
    	// After recreation the FragmentManager restores the fragment under its tag; reusing it
    	// instead of always creating one avoids a second copy in the same frame.
    	mNearbyDealsFragment = (NearbyDealsFragment) fm.findFragmentByTag("nearby_deals");
    	if(mNearbyDealsFragment==null){
    		mNearbyDealsFragment  = new NearbyDealsFragment();
    		fm.beginTransaction().add(R.id.fragment_nearby_deals, 
				mNearbyDealsFragment, "nearby_deals").commit();
    	}

        mTabHost.addTab(mTabHost.newTabSpec(TAB_NEARBY_DEALS)
        		.setIndicator(buildIndicator(R.string.tab_deals_around_me))
        		.setContent(R.id.fragment_nearby_deals));
    }

    private void setupMyDealsTab() {
    	// setup the frame layout where fragment must be located
        FrameLayout frameLayout = new FrameLayout(DealsActivity.this);
        frameLayout.setId(R.id.fragment_my_deals);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(android.R.id.tabcontent)).addView(frameLayout);
        final FragmentManager fm = getSupportFragmentManager();
        // Same reuse by tag as for the nearby tab, under the "my_deals" tag.
        mMyDealsFragment = (MyDealsFragment) fm.findFragmentByTag("my_deals");
        if(mMyDealsFragment == null){
        	mMyDealsFragment  = new MyDealsFragment();
        	fm.beginTransaction().add(R.id.fragment_my_deals, mMyDealsFragment, 
        			"my_deals").commit();

        }

        mTabHost.addTab(mTabHost.newTabSpec(TAB_MY_DEALS)
        		.setIndicator(buildIndicator(R.string.tab_deals_my_deals))
        		.setContent(R.id.fragment_my_deals));
    }

    private View buildIndicator(int textRes) {
    	  // The TabWidget is passed only so the inflated view gets matching layout params;
    	  // attachToRoot is false because addTab attaches the indicator itself.
    	  final TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab,
    	 	  mTabWidget, false);
    	  indicator.setText(textRes);
    	  return indicator;
    }
    
    @Override
    protected String getWebtrendsPage() {
      return "Deals Around Me";
    }
    
    @Override
    protected void onResume() {
      	super.onResume();
      	// TabHost does not call the listener when the index is unchanged, so visibility and page
      	// tracking are applied here directly, and only then.
      	boolean unchanged = mTabHost.getCurrentTab() == mCurrentTab;
      	mTabHost.setCurrentTab(mCurrentTab);
      	// Maps the stored index back to a tag: 0 gives the nearby tab, any other value gives my
      	// deals.
      	String tabId=TAB_NEARBY_DEALS;
   
      	if(mCurrentTab!=0)
      		tabId=TAB_MY_DEALS;
      		
   	  	if (unchanged)
   	  		updateFragmentVisibility(tabId);
    	
    }
    

}
