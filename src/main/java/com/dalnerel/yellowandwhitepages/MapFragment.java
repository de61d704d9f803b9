/*
 * Tracks the device position for a map screen and draws it as one blue-dot overlay.
 * onActivityCreated reads the "enablepositioning" preference, which defaults to true. When it is
 * on, onResume seeds the position from the last known fix of the best enabled provider, then
 * subscribes to updates from the best enabled fine-accuracy provider, and onPause unsubscribes.
 * The seed and every onLocationChanged store the coordinates and call locationSet, which swaps the
 * overlay on the map view that the subclass returns from getMapView.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.DalnerelMapView;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.util.map.MyOverlay;

public abstract class MapFragment extends Fragment implements LocationListener {

	public static final String EXTRA_COUNTRY = "com.dalnerel.country";
	private static final String TAG = "MapFragment";
	/**
	 * Read once when the activity is created; onResume and onPause both branch on it, so
	 * subscribing and unsubscribing stay paired as long as it does not change between them.
	 */
	private boolean myPosEnabled = true;
	/**
	 * Assigned in onResume only when positioning is enabled; onPause relies on it being non-null
	 * in that same case.
	 */
	private LocationManager lm = null;
	/**
	 * Boxed so that null means no fix yet; it stays null until a last known location or an update
	 * arrives.
	 */
	protected Double currentLatitude = null;
	protected Double currentLongitude = null;
	/**
	 * Turns true on the first locationSet that runs while the fragment is added; this class never
	 * resets it.
	 */
	protected boolean isLocationSet = false;
	/**
	 * Kept so the next fix can remove exactly this overlay before adding a new one.
	 */
	protected MyOverlay blueDotOverlay = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// See if we are using location or not
		myPosEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("enablepositioning", true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start with the last known location of the best enabled provider
		if (myPosEnabled) {
			lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			// An empty Criteria with enabledOnly set to true accepts any enabled provider; the
			// result is null when none is enabled.
			String provider = lm.getBestProvider(new Criteria(), true);
			if (provider != null) {
				Location lastKnownLocation = lm.getLastKnownLocation(provider);
				if (lastKnownLocation != null) {
					currentLatitude = lastKnownLocation.getLatitude();
					currentLongitude = lastKnownLocation.getLongitude();
					locationSet();
					Log.v(getClass().getName(), "Last known location is " + currentLatitude + ":"
							+ currentLongitude);
				}
			}

			// Request updates from the best fine provider the device has enabled
			if (lm != null) {
				try {
					Criteria crit = new Criteria();
					crit.setCostAllowed(true);
					crit.setAccuracy(Criteria.ACCURACY_FINE);
					String locationProvider = lm.getBestProvider(crit, true);
					// When no enabled provider meets fine accuracy, the subclass decides whether
					// the user sees a toast.
					if (Util.isValid(locationProvider)) {
						// Updates come at most every 30000 ms (30 s) and only after a move of 500
						// m, and they are delivered to onLocationChanged.
						lm.requestLocationUpdates(locationProvider, 30000, 500, this);
					} else if (displayLocationMessage()) {
						// If we are configured to display a Toast message we do display one
						Toast.makeText(getActivity(), R.string.nolocationmessage, Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable e) {
					// A failure while subscribing is logged and swallowed, so onResume still
					// completes without location updates.
					Log.e(TAG, "failed activating location provider", e);
				}
			}
		}
	}

	/**
	 * Subclass hook: returning true makes onResume show the no-location toast when no fine
	 * provider is enabled.
	 */
	public abstract boolean displayLocationMessage();

	@Override
	public void onPause() {
		super.onPause();
		if (myPosEnabled) {
			// Stops callbacks to this fragment; without this step, updates keep arriving after the
			// screen leaves the foreground.
			lm.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		currentLatitude = location.getLatitude();
		currentLongitude = location.getLongitude();
		Log.v(getClass().getName(), "Location set to " + currentLatitude + ":" + currentLongitude);
		locationSet();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// We are ignoring this
	}

	/**
	 * Called if the location of the user is set; shows it as a blue dot on the map
	 */
	protected void locationSet() {
		// Skips all drawing while detached, because getResources and getActivity need an attached
		// activity; the caller has already stored the coordinates.
		if (isAdded()) {
			Log.v(getClass().getName(), "Location set");

			// GeoPoint takes integer microdegrees: a latitude of 50.85 becomes round(50850000.0),
			// which is 50850000.
			GeoPoint mygeopoint = new GeoPoint((int) Math.round(currentLatitude * 1E6),
					(int) Math.round(currentLongitude * 1E6));

			Log.v(getClass().getName(), "MyLatitude : " + currentLatitude + " MyLongitude : "
					+ currentLongitude);

			// Dig up our previous blue-dot overlay and remove it
			if (blueDotOverlay != null && getMapView() != null) {
				getMapView().getOverlays().remove(blueDotOverlay);
			}

			blueDotOverlay = new MyOverlay(getResources().getDrawable(R.drawable.blue_dot_circle),
					getActivity());
			blueDotOverlay.addOverlay(new OverlayItem(mygeopoint, "", "")); // Add location

			if (getMapView() != null) {
				getMapView().getOverlays().add(blueDotOverlay);
			}

			if (getMapView() != null) {
				getMapView().invalidate();
			}

			// Set even when getMapView returned null and no dot was actually added.
			isLocationSet = true;
		}
	}

	/**
	 * Returns the map view
	 */
	protected abstract DalnerelMapView getMapView();
}
