/*
 * Pages through listing rows with a ViewPager: onCreate reads the content uri and selection from
 * the intent and starts an async query, and onListingsQueryComplete hands the cursor to
 * ListingAdapter. The adapter builds a MySiteFragment when the row has a MySite id, and otherwise
 * a white- or yellow-pages listing fragment chosen by search type. When the user reaches the last
 * loaded row, more results are requested from the bound DalnerelService, or deferred until
 * onServiceConnected. A "com.dalnerel.results" broadcast requeries the cursor. The service binding
 * and the receiver exist only between onResume and onPause.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.MySiteFragment;
import com.dalnerel.yellowandwhitepages.WhitePagesListingItemFragment;
import com.dalnerel.yellowandwhitepages.YellowPagesListingItemFragment;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.AbstractListingFragment;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.DalnerelFragmentStatePagerAdapter;

/**
 * BusinessListing / Mysite detailed view.
 * Pages through the search results, showing each one as a business listing fragment
 * or a my site fragment.
 *
 */
public abstract class ListingActivity extends BaseActivity implements
		NotifyingAsyncQueryHandler.AsyncQueryListener {
	protected static String TAG = "ListingActivity";


	/**
	 * Intent extra keys; EXTRA_URI is required, the rest fall back to 0, null or false.
	 */
	public static String EXTRA_POSITION = "extra_position";
	public static String EXTRA_URI = "extra_uri";
	public static String EXTRA_SELECTION = "extra_selection";
	public static String EXTRA_AUTO_SEARCH_MORE = "extra_auto_search_more";
	
    private static final String POSITION = "POSITION";
    

	/**
	 * Turns on the paging request in ListingAdapter.getItem; read from EXTRA_AUTO_SEARCH_MORE.
	 */
	private boolean autoSearchMore = false;
	/**
	 * The offset to search more from once the service is bound; 0 when nothing waits.
	 */
	private int mSearchMoreFrom = 0;
	private Bundle extras;
	private ViewPager mViewPager;
	private ListingAdapter mListingAdapter;
	private Cursor mCursor;
	/**
	 * Requeries the current cursor when new results are broadcast, so pages for rows added by
	 * searchMore appear.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalnerel.results")) {
				mCursor.requery();

			}
			
		}
	};
	public DalnerelService dalnerelService =  null ;
		
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			dalnerelService = ((DalnerelService.DalnerelBinder) binder).getService();
			Log.v(getClass().getName(),dalnerelService == null ? "Binded to null":"Binded to not null");
			// Runs a searchMore that getItem deferred because no service was bound yet, then
			// clears it so it is sent once.
			if (mSearchMoreFrom > 0) {
				dalnerelService.searchMore(mSearchMoreFrom);
				mSearchMoreFrom = 0;
			}
			sendBroadcast(new Intent("com.dalnerel.truvoserviceboundtoresultactivity"));
			
		}

		public void onServiceDisconnected(ComponentName className) {
			dalnerelService = null;
		}
	};
	private NotifyingAsyncQueryHandler mHandler;
	private Uri uri;
	private String selection;
	/**
	 * Page index shown; taken from the intent, overridden by saved state, and applied once the
	 * query returns.
	 */
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_listing);
		
		// set up action bar
	    SimpleMenu actionBarMenu = new SimpleMenu(this);
	    getMenuInflater().inflate(R.menu.actionbar_activity_result, actionBarMenu);
	    getActivityHelper().setupActionBar(actionBarMenu, 0, getSearchType());
	    extras = getIntent().getExtras();
	    mPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
		uri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
		selection = getIntent().getStringExtra(EXTRA_SELECTION);
		autoSearchMore = getIntent().getBooleanExtra(EXTRA_AUTO_SEARCH_MORE, false);
		
		if (uri == null) {
			Log.e(TAG, "Query uri was empty");
			finish();
		}
		if(savedInstanceState!=null ){
			mPosition = savedInstanceState.getInt(POSITION,0);
		}
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		
		mViewPager = (ViewPager) findViewById(R.id.listing_view_pager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	          	
            	// Only records the selection; the switch is acted on once scrolling settles.
            	newpos =position;
            }
            
            int newpos=0;
			@Override
			public void onPageScrollStateChanged(int state) {
				// Waiting for the idle state means the shown fragment is told it is visible once
				// per settled page change, not at each intermediate selection.
				if (state == ViewPager.SCROLL_STATE_IDLE &&  newpos!= mPosition)
				{
					mPosition = newpos;
					AbstractListingFragment alf = (AbstractListingFragment)mListingAdapter.getFragment(mPosition);
					if (alf != null)
						alf.onVisible();
				}			
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			
			}
        });
		mListingAdapter = new ListingAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mListingAdapter);
		// Runs off the main thread; the result arrives in onQueryComplete with the _TOKEN token.
		mHandler.startQuery(ListingsQuery._TOKEN, null, uri, ListingsQuery.PROJECTION, selection,
				null, null);
		
		prepareQuickActions(actionBarMenu, getSearchType());	
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// A counter in default preferences makes the swipe hint show only on the first listing
    	// view: it is 0 then, and is written as 1 before the toast is shown.
    	int swipe_splash_count = prefs.getInt("swipe_listings_splash", 0);
    	if (swipe_splash_count == 0)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
			swipe_splash_count++;
    		editor.putInt("swipe_listings_splash", swipe_splash_count).commit();
    		
    		LayoutInflater inflater = getLayoutInflater();
    		View layout = inflater.inflate(R.layout.toast_swipe,(ViewGroup) findViewById(R.id.toast_root));

    		ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
    		image.setImageResource(R.drawable.swipe_hand);
    		TextView text = (TextView) layout.findViewById(R.id.text);
    		text.setText(R.string.swipe_listings_splash);

    		Toast toast = new Toast(getApplicationContext());
    		toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.FILL_HORIZONTAL, 0, 0);
    		toast.setDuration(Toast.LENGTH_LONG);
    		toast.setView(layout);
    		toast.show();
    	}
	}

	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (token == ListingsQuery._TOKEN) { // Listings Query Complete
			onListingsQueryComplete(cursor);
		} else {
			// Cursors from other tokens have no owner here, so they are closed at once.
			cursor.close();
		}
	}

	public void onUpdateComplete(int token, Object cookie, int result) {

	}

	public void onDeleteComplete(int token, Object cookie, int result) {

	}

	private void onListingsQueryComplete(Cursor cursor) {
		if (mCursor != null) {
			// The old cursor stops being managed before the new one is managed, so the activity
			// lifecycle deactivates only the cursor in use.
			stopManagingCursor(mCursor);
			mCursor = null;
		}

		mCursor = cursor;
		startManagingCursor(mCursor);
		// setCurrentItem comes after notifyDataSetChanged because with no rows the pager has
		// nothing to move to; the restored position needs the new count.
		mListingAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mPosition);
	}

	private class ListingAdapter extends DalnerelFragmentStatePagerAdapter {
		FragmentManager mFragmentManager;
		public ListingAdapter(FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;
		}
		@Override
		public Fragment getItem(int position) {
			// Column reads below use ListingsQuery indices, which match the PROJECTION order.
			mCursor.moveToPosition(position);
			// get the business listing 
			String listingId = mCursor.getString(ListingsQuery.LISTING_ID);
			//get the MySite id for a mysite
			String mySiteId = mCursor.getString(ListingsQuery.MYSITE_ID);
			//if autosearch is true , we do pagination 
			if (autoSearchMore && position == mCursor.getCount() - 1 && position % 20 == 19 && position < 99)
			{
				// Asks for more when the last loaded row is shown, in steps of 20 and below 100:
				// with 20 rows, page 19 requests more from offset 20; page 99 never does. Before
				// the service is bound, onServiceConnected asks.
				if (dalnerelService != null) {
					dalnerelService.searchMore(mCursor.getCount());
				} else {
					mSearchMoreFrom = mCursor.getCount();
				}
			}
			// Each page gets a copy of the activity's intent extras plus the row's ids, so
			// fragments also see the original intent data.
			Bundle args = new Bundle(extras);
			//check if  we are showing a mySite or a regular listing
			AbstractListingFragment fragment;
			// A null or empty MySite id means a plain listing.
			if (mySiteId != null && mySiteId.length() > 0){
				
				args.putString("com.dalnerel.extra.listingId", listingId);
				args.putString("com.dalnerel.extra.mySiteId", mySiteId);
				args.putString("com.dalnerel.extra.listingId", listingId);
				args.putString("com.dalnerel.extra.shortPageId",mCursor.getString(ListingsQuery.SHORTPAGE_ID));
				args.putString("com.dalnerel.extra.customerId",mCursor.getString(ListingsQuery.CUSTOMER_ID));
				args.putString("com.dalnerel.hasdeal",mCursor.getString(ListingsQuery.HAS_DEALS));
				fragment = MySiteFragment.newInstance(args);
				
			}else{
				// We get here if the result is a pure search scenario 
				args.putString("com.dalnerel.extra.listingId", listingId);
				// search type 1 is the white pages
				if (getSearchType() == Constants.SEARCHTYPE_WHITE) {
					fragment = WhitePagesListingItemFragment.newInstance(args);
				} else {
					fragment = YellowPagesListingItemFragment.newInstance(args);
				}
			}
	
			return fragment;
		}

		@Override
		public int getCount() {
			// Zero pages until the query completes, so the pager stays empty rather than reading a
			// missing cursor.
			return mCursor != null ? mCursor.getCount() : 0;
		}

	}
	
	/**
	 * PROJECTION lists the columns; the index constants are their positions in that array. _TOKEN
	 * identifies the listing query to onQueryComplete and is unrelated to the column indices
	 * despite sharing the value 1.
	 */
	public interface ListingsQuery {
		String[] PROJECTION = { "_id", "listingId",
				"mySiteId", "shortPageId", "customerId", "hasDeals" };

		int _ID = 0;
		
		int _TOKEN = 1;
		
		int LISTING_ID = 1;
		
		int MYSITE_ID = 2;
		
		int SHORTPAGE_ID = 3;
		
		int CUSTOMER_ID = 4;
		
		int HAS_DEALS = 5;
	}
	
	@Override
	protected int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected String getWebtrendsPage() {
		return null;
	}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saved so a recreated activity reopens on the same page once the query completes.
    	outState.putInt(POSITION, mPosition);
    }
    
	/**
	 * The shown page handles the key first: Back goes to the intent it was opened with, if any.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AbstractListingFragment page = (AbstractListingFragment) mListingAdapter.getFragment(mViewPager.getCurrentItem());
		return (page != null && page.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent i = new Intent(this, DalnerelService.class);
		// Paired with unbindService in onPause; binding on each resume keeps deferred searchMore
		// calls and the bound broadcast tied to the visible activity.
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);		
		registerReceiver(receiver, new IntentFilter("com.dalnerel.results"));
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here matches the registration in onResume, so no results broadcast reaches
		// a paused activity.
		unregisterReceiver(receiver);

		unbindService(serviceConnection);
	}
		
}
