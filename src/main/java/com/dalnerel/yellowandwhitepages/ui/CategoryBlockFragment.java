/*
 * Shows a horizontal gallery of categories for the current locale, loaded from the categories
 * content provider. It also tracks the device location. Loader 0 selects rows by position; if it
 * returns nothing, loader 1 reloads by serverposition. While the fragment is resumed, a content
 * observer restarts loading on any change under the categories URI. Tapping a category opens the
 * map activity with the category, the typed location text and the coordinates. If there is neither
 * a fix nor typed text, a dialog is shown instead. The host activity must be a SearchActivity.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.dalnerel.yellowandwhitepages.AroundMeMapActivity;
import com.dalnerel.yellowandwhitepages.adapter.CategoriesAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.phone.SearchActivity;
import com.dalnerel.yellowandwhitepages.util.Util;

public class CategoryBlockFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener {

	public static final String TAG = CategoryBlockFragment.class.getName();
	
	private CategoriesAdapter adapter;
	private Gallery gallery;
	/**
	 * Latitude and longitude stay null until the first fix, and they are passed to the map
	 * activity as possibly-null Double extras.
	 */
	protected Double latitude;
	protected Double longitude;
	protected Handler handler = new Handler();
	/**
	 * Set by the first fix and never cleared.
	 */
	private boolean mHasLocation = false;
	private LocationManager locationManager;
	
	/**
	 * The getActivity check skips restarts when a change arrives while the fragment is detached.
	 */
	private final ContentObserver mCategoriesChangesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() != null) {
				getLoaderManager().restartLoader(0, null, CategoryBlockFragment.this);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_category_block, null);

		gallery = (Gallery)rootView.findViewById(R.id.categories);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Network updates at most every 10000 ms or 100 m are delivered to onLocationChanged; the
		// matching removeUpdates is in onDestroyView.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 100, this);
		
		// The best enabled provider's last known fix seeds the location at once, so a tap can
		// succeed before any update arrives.
		String locationProvider = locationManager.getBestProvider(new Criteria(), true);
		
		if (locationProvider != null) {
			Location loc = locationManager.getLastKnownLocation(locationProvider);
			if (loc != null) {
				setLocationFromPosition(loc.getLatitude(), loc.getLongitude());
			}
		}
		
		// The deals setting decides the adapter's final constructor flag.
		boolean aroundMeEnabled = Util.isDealsEnabled(getActivity());
		
		// Starts with no cursor; onLoadFinished swaps one in.
		adapter = new CategoriesAdapter(getActivity(), null, false, aroundMeEnabled);
		gallery.setAdapter(adapter);
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Cast needs a SearchActivity host; getLocation supplies the typed location text.
				String where = ((SearchActivity)getActivity()).getLocation();
				
				// The dialog appears only with no fix and blank text; for example, "  " with no
				// fix trims to length 0 and shows it.
				if (!mHasLocation && (where == null || where.trim().length() == 0)) {
					DialogFragment newFragment = NoWhereDialogFragment.newInstance();
				    newFragment.show(getFragmentManager(), "noWhereDialog");
				} else {
					// The adapter item is the cursor, already moved to this row; its columns are
					// read by name.
					Cursor cursor = ((Cursor) adapter.getItem(position));
					String category = cursor.getString(cursor.getColumnIndex("search_term"));
					Intent intent = new Intent(getActivity(), AroundMeMapActivity.class);
					
					intent.putExtra("category", category);
					intent.putExtra("category_id", (cursor.getString(cursor.getColumnIndex("category_id"))));
					intent.putExtra("category_server_id", (cursor.getString(cursor.getColumnIndex("server_category_id"))));
					intent.putExtra("com.dalnerel.querywhatwho", where);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
			        startActivity(intent);		
				}
			}
	    });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts loader 0 on each resume, so the empty-to-server fallback is evaluated again
		// every time.
		getLoaderManager().restartLoader(0, null, this);

		// With notifyForDescendants set to true, a change to any URI below the categories URI also
		// triggers a reload.
		getActivity().getContentResolver().registerContentObserver(DalnerelContract.Categories.CONTENT_URI, true,
				mCategoriesChangesObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters here, pairing with the registration in onResume.
		getActivity().getContentResolver().unregisterContentObserver(mCategoriesChangesObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with the request in onActivityCreated, which runs again for a new view.
		locationManager.removeUpdates(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Both queries filter by the current locale, passed as a selection argument. Id 0 keeps
		// rows with position >= 0, sorted by position; any other id uses serverposition.
		return id == 0 ? new CursorLoader(getActivity(), DalnerelContract.Categories.CONTENT_URI, null, "position"
				+ ">=0 AND " + "locale" + "=?", new String[] { Util.getLocale(getActivity()) }, "position"
				+ " ASC")
				: new CursorLoader(getActivity(), DalnerelContract.Categories.CONTENT_URI, null, "serverposition" + ">=0 AND "
						+ "locale" + "=?", new String[] { Util.getLocale(getActivity()) }, "serverposition"
						+ " ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// If the database has been loaded for the first time and the default
		// categories have not been loaded yet switch to use the server_categories
		if (cursor.getCount() == 0 && loader.getId() == 0) {
			// Only an empty result from loader 0 falls back; loader 1 results are always shown,
			// even when empty, so the fallback cannot repeat.
			getLoaderManager().restartLoader(1, null, this);
		} else {
			adapter.swapCursor(cursor);
			// Selects index 1, the second category, after each load.
			gallery.setSelection(1);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is releasing.
		adapter.swapCursor(null);
	}
	
	/**
	 * Dialog with a single OK button asking the user to enter a location.
	 */
	public static class NoWhereDialogFragment extends DialogFragment {
        public static NoWhereDialogFragment newInstance() {
            return new NoWhereDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            return new AlertDialog.Builder(getActivity())
            		.setMessage(R.string.error_enter_location)
                    .setNeutralButton(R.string.ok,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							dialog.dismiss();
						}
                    })
                    .create();
        }

    }
	
	/**
	 * Records the coordinates and marks a fix as available for the click check.
	 */
	public void setLocationFromPosition(Double latitude, Double longitude) {
		mHasLocation = true;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		setLocationFromPosition(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
