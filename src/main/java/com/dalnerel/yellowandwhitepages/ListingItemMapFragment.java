/*
 * Shows one listing as a pin on a map, with menu entries for directions and for switching to
 * satellite view. onCreate reads the listing id, table, search type and an optional back intent
 * from the arguments. onActivityCreated then loads coordinates and a name, either from the content
 * provider row for the listing or, for My Site, straight from the arguments, and places the pin.
 * The first time locationSet runs with the listing's coordinates present, it recenters and zooms
 * so both the user and the listing fit. Back starts the pending intent in place of the normal back
 * step when one was given.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.DalnerelMapView;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.util.map.MyOverlay;

/**
 * This class represents the fragment for showing a single listing in a map.
 * 
 */
public abstract class ListingItemMapFragment extends MapFragment implements ItemizedOverlay.OnFocusChangeListener {
	/**
	 * Listing id
	 */
	public static final String EXTRA_LISTINGID = "com.dalnerel.extra.listingid";
	/**
	 * Table being used
	 */
	public static final String EXTRA_TABLE = "com.dalnerel.extra.table";
	/**
	 * Type of search in use
	 */
	public static final String EXTRA_SEARCHTYPE = "com.dalnerel.extra.searchtype";
	/**
	 * Coordinates and name given directly in the arguments; they are read only for the My Site
	 * search type.
	 */
	public static final String EXTRA_LATITUDE = "com.dalnerel.extra.latitude";
	public static final String EXTRA_LONGITUDE = "com.dalnerel.extra.longitude";
	public static final String EXTRA_NAME = "com.dalnerel.extra.name";
	public static final String EXTRA_ADDRESS = "com.dalnerel.extra.address";
	/**
	 * Intent to start when going back
	 */
	public static final String EXTRA_PENDINGINTENT = "com.dalnerel.extra.pendingintent";
	
	/**
	 * Search type of the My Site activity
	 */
	public static final int TYPE_MYSITE = 5;

	protected String listingId = null;
	protected String table = null;
	/**
	 * Defaults to the yellow search type when the argument is absent, and is compared against
	 * TYPE_MYSITE to choose where the details come from.
	 */
	private Integer searchType = null;
	/**
	 * Coordinates are kept as decimal-degree strings and parsed only when the map is built or
	 * fitted.
	 */
	private String latitude = null;
	private String longitude = null;
	private String name = null;
	private Intent pendingIntent = null;

	protected DalnerelMapView mv = null;

	/**
	 * Becomes true after the first fit of user and listing, so later position updates no longer
	 * move the view.
	 */
	private boolean isSetFirstTime = false;

	@Override
	public boolean displayLocationMessage() {
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With no pending intent the key is left unhandled and false is returned, so the
			// activity's normal back handling runs.
			if (pendingIntent != null) {
				// Starts the stored intent and finishes the host activity, so back leads to that
				// screen.
				startActivity(pendingIntent);
				getActivity().finish();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Extras must be read here, before onActivityCreated needs searchType and table.
		loadIntentExtras();
		Analytics.getInstance().trackPageView(
				"Map");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Data loading must come before initMapData, which reads the fields it fills.
		loadData();
		initMapData(latitude,
				longitude);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activitymapsingleitem, null);

		mv = (DalnerelMapView) rootView.findViewById(R.id.mapview);
		return rootView;
	}

	/**
	 * Loads information from intent extra
	 */
	protected void loadIntentExtras() {
		Log.v(this.getClass().getName(), "Loading intent extras");
		Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		listingId = intent.getStringExtra(EXTRA_LISTINGID);
		table = intent.getStringExtra(EXTRA_TABLE);
		searchType = intent.getIntExtra(EXTRA_SEARCHTYPE, Constants.SEARCHTYPE_YELLOW);
		pendingIntent = (Intent) intent.getParcelableExtra(EXTRA_PENDINGINTENT);
		if (pendingIntent != null)
			Log.v(this.getClass().getName(),
					"Pending intent : " + pendingIntent);
	}

	/**
	 * Loads the map data
	 */
	protected void loadData() {
		loadDataFromCursor();
	}

	/**
	 * Loads details from the database, or from the intent extras for My Site
	 */
	protected void loadDataFromCursor() {
		Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());

		// searchType is an Integer, compared to the int constant by unboxing.
		if (searchType != TYPE_MYSITE) {
			// Queries the listing's row by listingId in the given table, and only the first row is
			// read.
			Cursor c =getActivity()
					.getContentResolver()
					.query(Uri.parse("content://"
							+ "com.dalnerel.yellowandwhitepages.ie.legacy" + "/" + table),
							null, "listingId" + "=?",
							new String[] { String.valueOf(listingId) }, null);

			c.moveToFirst();

			latitude = Util.getStringFromCursor(c, "latitude");
			longitude = Util.getStringFromCursor(c, "longitude");
			name = Util.getStringFromCursor(c,
					"businessName");
			c.close();
		} else {
			// My Site details come from the arguments instead of the database.
			latitude = intent.getStringExtra(EXTRA_LATITUDE);
			longitude = intent.getStringExtra(EXTRA_LONGITUDE);
			name = intent.getStringExtra(EXTRA_NAME);
		}
	}


	protected void initMapData(String latitude, String longitude) {
		// Without the item's coordinates (no stored row, or none given) there is no pin to show.
		if (latitude == null || longitude == null || latitude.equals("") || longitude.equals("")) {
			return;
		}
		MapController mc = mv.getController();
		// GeoPoint takes microdegrees, so 50.8503 becomes 50850300.
		GeoPoint geopoint = new GeoPoint(
				(int) Math.round(Double.parseDouble(latitude) * 1e6),
				(int) Math.round(Double.parseDouble(longitude) * 1e6));
		mc.setCenter(geopoint);
		// A fixed zoom of 14 holds until locationSet fits the user and the listing together.
		mc.setZoom(14);
		mv.setBuiltInZoomControls(true);

		MyOverlay myOverlay = new MyOverlay(
				getActivity().getResources().getDrawable(R.drawable.pin), getActivity());
		myOverlay.addOverlay(new OverlayItem(geopoint, "", ""));
		// Focus changes come back to onFocusChanged, which clears the focus at once.
		myOverlay.setOnFocusChangeListener(this);
		mv.getOverlays().add(myOverlay);
	}

	public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
		// Clearing focus keeps the single pin from staying focused after a tap.
		overlay.setFocus(null);
	}

	@Override
	protected DalnerelMapView getMapView() {
		return mv;
	}

	@Override
	protected void locationSet() {
		super.locationSet();
		// The fit runs only once, and only when the listing has coordinates.
		if (!isSetFirstTime && latitude != null && longitude != null
				&& !latitude.equals("") && !longitude.equals("")) {
			// Set span and center
			Double itemLatitude = Double.parseDouble(latitude);
			Double itemLongitude = Double.parseDouble(longitude);

			// Some space outside pins
			int latitudeSpan = Math.abs((int) Math
					.round((itemLatitude * 1E6 - currentLatitude * 1E6) * 1.05));
			// Each span is the absolute coordinate gap in microdegrees, enlarged by 5% so both
			// pins sit inside the edges; a gap of 0.02 degrees gives 20000 * 1.05 = 21000.
			int longitudeSpan = Math
					.abs((int) Math
							.round((itemLongitude * 1E6 - currentLongitude * 1E6) * 1.05));

			// The center is the midpoint, so listing 50.85 and user 50.83 give 50.84.
			Double centerLatitude = (itemLatitude + currentLatitude) / 2;
			Double centerLongitude = (itemLongitude + currentLongitude) / 2;
			Log.v(this.getClass().getName(), "Item lat/long: " + itemLatitude + "/" + itemLongitude);
			mv.getController().setCenter(
					new GeoPoint(
							(int) Math.round(centerLatitude * 1E6),
							(int) Math.round(centerLongitude * 1E6)));
			Log.v(this.getClass().getName(), "Center latitude/longitude: " + centerLatitude + "/" + centerLongitude);

			// Asks the map to zoom so that these spans fit around the new center.
			mv.getController().zoomToSpan(latitudeSpan, longitudeSpan);

			// Set this as true so that this is not
			// updated with your location
			isSetFirstTime = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Directions and map mode are handled here and consume the event; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.itemDirections:
			openDirections();
			break;

		case R.id.itemMapMode:
			toggleMapMode();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void openDirections() {
		Analytics.getInstance().trackEvent("Google_Maps");
		// Fills the mapsurl string format with name, latitude and longitude, in that order, and
		// opens the result with a view intent.
		String url = String.format(getString(R.string.mapsurl), name, latitude,
				longitude);
		Intent i = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(url));
		startActivity(i);
	}

	private void toggleMapMode() {
		// Flips between satellite and map view on each press.
		mv.setSatellite(!mv.isSatellite());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_activity_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
