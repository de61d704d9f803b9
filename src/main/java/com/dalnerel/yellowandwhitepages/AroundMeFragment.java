/*
 * Shows a grid of category shortcuts for the user's locale and opens AroundMeMapActivity for the
 * tapped category, near either the device's last known position or a place chosen in the
 * WhereView. Loader 0 supplies the cursor ordered by the user's own positions; when it finds no
 * rows, loader 1 supplies one ordered by server positions instead. The WhereView text is read from
 * preferences or saved state and goes out to the suggestions picker, whose choice comes back
 * through onActivityResult. A splash hint is made visible on the first three creations and slides
 * away after three seconds unless tapped first.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalnerel.yellowandwhitepages.adapter.CategoriesAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.CategoryBlockFragment;
import com.dalnerel.yellowandwhitepages.ui.SuggestionsFragment;
import com.dalnerel.yellowandwhitepages.ui.widget.WhereView;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Util;

public class AroundMeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private CategoriesAdapter adapter;
	private GridView gridView;
	private LocationManager locationManager;
	private View mSplashView;

	/**
	 * Request code that onActivityResult matches to tell a location pick from other results.
	 */
	static final int PICK_LOCATION_REQUEST = 0;
	/**
	 * Bundle key under which onSaveInstanceState stores the WhereView text and onCreateView
	 * restores it.
	 */
	public static final String STATE_LOCATION = "state_location";
	
	protected WhereView buttonLocation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.getInstance().trackPageViewWT(
				"ANDROID YELLOW/Category Page", "_mainreq", "1",
				"site_type", "ANDROID YELLOW", "site_language",
				Util.getLocale(getActivity()), "page", "Category Page");

		Analytics.getInstance().trackPageView("Categories");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_aroundme, null);
		this.gridView = (GridView) rootView.findViewById(R.id.aroundmeGrid);
		this.mSplashView = rootView.findViewById(R.id.aroundMeSplash);
		buttonLocation = (WhereView) rootView.findViewById(R.id.buttonLocation);

		buttonLocation.setSyncToPrefs(true);
		
		buttonLocation.setOnLocationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the suggestions picker for the where field in the current locale, with the
				// package-name category and the current label attached; startActivityForResult
				// makes the pick arrive in onActivityResult.
				final Intent intent = new Intent(Intent.ACTION_VIEW,
						DalnerelContract.Suggestions.buildSuggestionsUri(
								"where",
								Util.getLocale(getActivity())));
				intent.addCategory(getActivity().getPackageName());
				intent.putExtra("com.dalnerel.extra.current_location",
				buttonLocation.getCurrentLocationLabel());
				startActivityForResult(intent, PICK_LOCATION_REQUEST);
			}
		});
		
		// Positioning is on unless the enablepositioning preference has been turned off; a missing
		// key counts as true.
		boolean myPosEnabled = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("enablepositioning", true);
		
		if (myPosEnabled) {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			Criteria c = new Criteria();
			// With empty criteria and enabledOnly true, getBestProvider returns null when no
			// provider is enabled, and then no user location is set.
			String providerName = locationManager.getBestProvider(c, true);
			if (providerName != null) {
				// getLastKnownLocation can return null when the provider has no fix yet; that null
				// is passed to the WhereView as is.
				Location loc= locationManager.getLastKnownLocation(providerName);				
				buttonLocation.setUserLocation(loc);
			}
		}
		// A fresh start reads the where value from preferences; a recreated fragment restores the
		// text that onSaveInstanceState stored under STATE_LOCATION.
		if (savedInstanceState == null) {
			buttonLocation.syncFromPrefs();
		} else {
			buttonLocation.setLocation(savedInstanceState.getString(STATE_LOCATION));
		}
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Deals support is decided once here and fixed into the adapter, which starts without a
		// cursor until onLoadFinished swaps one in.
		boolean isDealsEnabled = Util.isDealsEnabled(getActivity());
		adapter = new CategoriesAdapter(getActivity(), null, false, isDealsEnabled);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				Location location = buttonLocation.getUserLocation();
				String where = buttonLocation.getLocation();
				// A search needs either a device location or non-empty where text. With neither,
				// for example no fix and an empty field, the no-where dialog appears and nothing
				// opens.
				if (location == null && (where == null || where.length() == 0)) {
					DialogFragment newFragment = CategoryBlockFragment.NoWhereDialogFragment.newInstance();
			        newFragment.show(AroundMeFragment.this.getFragmentManager(), "noWhereDialog");
				} else {
					// The adapter item at this position is its cursor moved to that row, so the
					// column reads below come from the tapped category.
					Cursor cursor = (Cursor) adapter.getItem(position);
					String searchTerm = cursor.getString(cursor.getColumnIndex("search_term"));
					Intent intent = new Intent(AroundMeFragment.this.getActivity(), AroundMeMapActivity.class);
					intent.putExtra("category", searchTerm);
					intent.putExtra("category_id", cursor.getString(cursor.getColumnIndex("category_id")));
					intent.putExtra("category_server_id", cursor.getString(cursor.getColumnIndex("server_category_id")));
	
					// Coordinates are added only when there is a device fix; the search query
					// extra below is added either way.
					if (location != null) {
						intent.putExtra("latitude", buttonLocation.getUserLocation().getLatitude());
						intent.putExtra("longitude", buttonLocation.getUserLocation().getLongitude());	
					}
					intent.putExtra("com.dalnerel.querywhatwho", buttonLocation.getSearchQuery());
					AroundMeFragment.this.startActivity(intent);
				}
			}
		});
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int splashCount = prefs.getInt("edit_categories_splash", 0);
        // The hint is shown while the stored count is below 3, and the count is then stored plus
        // one. A stored 0, 1 or 2 shows it; for example, a stored 2 shows it and writes 3, after
        // which it is no longer made visible here.
        if (splashCount < 3) {
       		mSplashView.setVisibility(View.VISIBLE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("edit_categories_splash", ++splashCount).commit();
        }
        // The tap-to-dismiss listener is attached only when the splash is visible, whatever made
        // it so.
        if (mSplashView.getVisibility() == View.VISIBLE) {
	        mSplashView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored once the timed slide-out has signalled that it is running.
					// Otherwise the pending timed dismissal is cancelled so it cannot start over
					// the fade.
					if (!mDismissRunning) {
						mHandler.removeCallbacks(mDismissSplashRunnable);
						
						Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
						// The tapped view is the splash itself; this final copy lets the listener
						// hide it when the fade ends.
						final View mSplashView = v;
						v.clearAnimation();
						animation.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {
							}
							public void onAnimationRepeat(Animation animation) {
							}
							public void onAnimationEnd(Animation animation) {
								mSplashView.setVisibility(View.GONE);
							}
						});
						v.startAnimation(animation);
					}
				}
			});
        }
	}

	/**
	 * True while the timed slide-out runs: message 1 sets it when the slide-out starts and message
	 * 0 clears it when it ends. Both go through mHandler's queue, so the flag changes when the
	 * message is handled, not when it is sent.
	 */
	private boolean mDismissRunning = false;
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDismissRunning = msg.what==1;
		}
	};
	
	/**
	 * Timed dismissal posted by onStart. It flags itself as running, removes the tap listener so a
	 * tap cannot start a second animation, slides the splash down, then hides it and clears the
	 * flag.
	 */
	private final Runnable mDismissSplashRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(1);
			mSplashView.setOnClickListener(null);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
			mSplashView.clearAnimation();
	        animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					mSplashView.setVisibility(View.GONE);
					mHandler.sendEmptyMessage(0);
				}
			});
	        mSplashView.startAnimation(animation);
		}
	};
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Schedules the slide-out 3000 ms after start, only while the splash is showing; a tap can
		// cancel it before then.
		if (mSplashView.getVisibility() == View.VISIBLE) {
			mHandler.postDelayed(mDismissSplashRunnable, 3000);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Drops any pending dismissal so it cannot run while the fragment is stopped; onStart
		// schedules it again if the splash is still visible.
		mHandler.removeCallbacks(mDismissSplashRunnable);
	}
	@Override
	public void onResume() {
		super.onResume();
		// restartLoader, rather than initLoader, re-runs the user-ordered query on each resume, so
		// category changes made elsewhere are picked up and the fallback check in onLoadFinished
		// runs again.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Id 0 selects the user's categories for this locale that have a position of 0 or more,
		// sorted by position; negative positions are left out.
		if (id == 0) {
			return new CursorLoader(getActivity(),
					DalnerelContract.Categories.CONTENT_URI,
					null,
					"position>=0 AND locale=?",
					new String[] {Util.getLocale(getActivity())},
					"position ASC");
		} else {
			// Any other id (only 1 is requested here) selects the default set by serverposition,
			// with the same locale and non-negative rule.
			return new CursorLoader(getActivity(),
					DalnerelContract.Categories.CONTENT_URI,
					null,
					"serverposition>=0 AND locale=?",
					new String[] {Util.getLocale(getActivity())},
					"serverposition ASC");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only an empty result from loader 0 triggers the fallback; an empty result from loader 1
		// is swapped in like any other.
		if (data.getCount() == 0 && loader.getId() == 0) {
			//If the user has no categories, use the defaults; no defaults leave the grid empty
			getLoaderManager().restartLoader(1, null, this);
		} else {
			adapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from the suggestions picker changes the where text; a cancelled
        // pick leaves it as it was.
        if (requestCode == PICK_LOCATION_REQUEST && resultCode == Activity.RESULT_OK) {
           buttonLocation.setLocation(data.getStringExtra(SuggestionsFragment.RESULT_SUGGESTION));
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the where text so onCreateView can restore it instead of reading preferences
        // again.
        outState.putString(STATE_LOCATION, buttonLocation.getLocation());
    }
	
}
