/*
 * Finds businesses of one category around a point and shows them as pins on a map and as a list,
 * with a flipper to switch between the two, a drawer of categories to change the search and a box
 * that narrows the list to deals. A listings search goes through the bound service. Its rows are
 * read back from a fixed content URI by a loader, and that one cursor feeds both the list adapter
 * and the pins that loadDataFromCursor rebuilds. Deals come the same way, from a separately
 * started service and their own loader. The queryRunning and queryPending flags are shared by the
 * results broadcast, onPause and the service connection: they stop a new search from starting
 * while one runs and replay a request made in the meantime. Tapping a list row or a pin hands the
 * listing screen a URI, a selection and a position, so that screen can page through the same
 * listings without the ads.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.dalnerel.yellowandwhitepages.adapter.CategoriesAdapter;
import com.dalnerel.yellowandwhitepages.adapter.DealsAdapter;
import com.dalnerel.yellowandwhitepages.adapter.SingleResultAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.ListingItem;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.NearbyDealsService;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.DalnerelMapView;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.util.map.DealOverlayItem;
import com.dalnerel.yellowandwhitepages.util.map.ListingOverlayItem;
import com.dalnerel.yellowandwhitepages.util.map.MyOverlay;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own loader callback and its own click, drawer, pin-focus and check-box
 * listener, so all of these events act on the shared fields below. The async query callbacks at
 * the end are empty.
 */
public class AroundMeMapFragment extends MapFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerCloseListener, ItemizedOverlay.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener, NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Saved key for queryDone, so a recreated fragment does not repeat the first search when the
     * service binds again.
     */
    public static final String QUERYDONE = "com.dalnerel.querydone";
    public static final String EXTRA_PENDINGINTENT = "com.dalnerel.extra.pendingintent";
    public static final String EXTRA_SEARCHTYPE = "com.dalnerel.searchtype";
    public static final String EXTRA_QUERYWHERE = "com.dalnerel.querywhatwho";

    public static final int TYPE_GEO = 1;
    public static final int TYPE_INFO = 0;
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_CATEGORY_SERVER_ID = "category_server_id";
    public static final String EXTRA_FROMWIDGET = "fromWidget";

    public static final String SHOW_MAP = "com.dalnerel.showmap";
    /**
     * Loader ids. The server-position categories loader serves only as a fallback when the
     * locale's positioned categories come back empty.
     */
    private static final int LOADER_CATEGORIES = 0;
    private static final int LOADER_CATEGORIES_SERVER = 1;
    private static final int LOADER_DEALS_NEARBY = 2;
    private static final int LOADER_LISTINGS_NEARBY = 3;

    protected SlidingDrawer slidingDrawer = null;
    protected double mapLatitude;
    protected double mapLongitude;
    protected String category;
    protected String categoryId;
    protected String categoryServerId;
    protected String where;
    /**
     * Set by the first service connection that sends a search, and kept across recreation through
     * QUERYDONE.
     */
    protected boolean queryDone = false;
    protected GridView gridView = null;
    protected ListView listViewNearby = null;
    /**
     * False while the category drawer is open.
     */
    protected boolean listenForTouchEvents = true;
    protected boolean showingMap = true;
    /**
     * True only while the deals box is checked. It decides whether deals loads redraw the pins and
     * whether onResume restarts the listings loader.
     */
    protected boolean showingDealsOnly = false;
    protected ViewFlipper viewFlipper = null;
    protected CheckBox dealOnlyCheckBox = null;
    protected Intent toLaunchIntent = null;
    protected boolean autoZoomedFirstTime = false;
    protected Intent pendingIntent = null;
    protected boolean fromWidget = false;
    protected DalnerelMapView mv = null;
	/**
	 * Set when a listings search is sent. It is cleared by the results broadcast or by onPause.
	 */
	private boolean queryRunning = false;
	/** Set when a search is asked for while one runs; it runs when that one ends, or on resume after a pause. */
	private boolean queryPending = false;

    private CategoriesAdapter categoriesAdapter;
    private DealsAdapter dealsAdapter;
    private SingleResultAdapter listingsAdapter;

    @SuppressWarnings("rawtypes")
    protected MyOverlay customOverlays = null;

    protected String errorMessage = null;

    /**
     * Registered in onResume for two actions and unregistered in onPause, so nothing is received
     * while paused.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AroundMe", "receiving " + intent.getAction());
            if (intent.getAction().equals("com.dalnerel.requestcounterchanged")) {
                // A missing extra gives -1, which is not 0, so the refresh indicator is turned on.
                // For example, a counter of 3 turns it on and 0 turns it off.
                int requestCounter = intent.getIntExtra("com.dalnerel.extra.requestcounter", -1);
                if (requestCounter == 0) {
                    ((BaseActivity) getActivity()).getActivityHelper()
                            .setRefreshActionButtonCompatState(false);
                } else {
                    ((BaseActivity) getActivity()).getActivityHelper()
                            .setRefreshActionButtonCompatState(true);
                }
            } else if (intent.getAction().equals("com.dalnerel.results")) {
            	// Clears queryRunning, as onPause does. Until then queryListingsFromServer only
            	// marks a search as pending, which runs now with the current category and place.
            	queryRunning = false;
            	if (queryPending) {
            		queryPending = false;
            		queryListingsFromServer(category);
            	}
                // A non-empty error description opens a dialog whose OK button also finishes the
                // host activity.
                errorMessage = intent
                        .getStringExtra("com.dalnerel.errordescription");
                if (errorMessage != null && errorMessage.length() > 0) {
                    DialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
                    newFragment.show(getFragmentManager(), "errorDialog");
                }
            }
        }
    };

    public DalnerelService dalnerelService = null;
    /**
     * The service is bound in onResume and unbound in onPause, so onServiceConnected runs again
     * after each resume. Only the first connection sends the initial search; later ones only
     * replay a pending one. queryListingsFromServer calls through dalnerelService, so searches
     * need this binding in place.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            dalnerelService = ((DalnerelService.DalnerelBinder) service).getService();
            Log.v(getClass().getName(), dalnerelService == null ? "Binded to null"
                    : "Binded to not null");
            // Start a query
            if (!queryDone) {
                queryDone = true;
                queryListingsFromServer(category);
            } else if (queryPending) {
                // A search asked for before a pause runs once the screen is back.
                queryPending = false;
                queryListingsFromServer(category);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            dalnerelService = null;
        }
    };
    
    /**
     * Filled from the last focused listing pin in onFocusChanged and passed on to the item dialog.
     */
    protected String currentItemListingId = null;
    protected String currentItemTitle = null;
    protected String currentItemLatitude = null;
    protected String currentItemLongitude = null;
    protected String currentItemAddress = null;
    protected String currentItemMySiteId = null;
    protected String currentItemShortPageId = null;
    protected boolean currentItemHasDeal;
    
	/**
	 * Restarts the deals loader. onResume registers it on the deals URI with descendants, and
	 * queryDealsFromServer also registers it on the category's nearby-deals URI. The getActivity
	 * check skips the restart while detached.
	 */
	private final ContentObserver mDealsChangesObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() != null) {
				getLoaderManager().restartLoader(LOADER_DEALS_NEARBY, null,
						AroundMeMapFragment.this);
			}
		}
	};
	
	/**
	 * Restarts the listings loader when rows under the shared listings URI change, for example
	 * when a search writes its results.
	 */
	private final ContentObserver mListingsChangesObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() != null) {
				getLoaderManager().restartLoader(LOADER_LISTINGS_NEARBY, null,
						AroundMeMapFragment.this);
			}
		}
	};

    @Override
    public boolean displayLocationMessage() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(QUERYDONE)) {
                queryDone = true;
            }
        }
        loadIntentExtras();

        setHasOptionsMenu(true);

        dealsAdapter = new DealsAdapter(getActivity(), null);
        listingsAdapter = new SingleResultAdapter(getActivity(), null, 0);

        customOverlays = new MyOverlay(getResources().getDrawable(R.drawable.pin), getActivity());
        customOverlays.setOnFocusChangeListener(this);
        trackView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.itemToggle:
                menuToggle();
                break;
            case R.id.itemToggleMapMode:
                menuToggleMap();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The page name comes from the two view flags. For example, map shown with deals-only on gives
     * "Deals Only Map", and list shown with deals-only off gives "Category Search Results". Each
     * call sends two page views.
     */
    private void trackView() {
        String pageName = "";
        if (showingMap && showingDealsOnly) {
            pageName = "Deals Only Map";
        } else if (showingMap && !showingDealsOnly) {
            pageName = "Category Map";
        } else if (!showingMap && showingDealsOnly) {
            pageName = "Deals Only List";
        } else if (!showingMap && !showingDealsOnly) {
            pageName = "Category Search Results";
        }
        Map<String, String> page_data = new HashMap<String, String>();
        page_data.put("_mainreq", "1");
        page_data.put("WT.oss_r", "1");
        page_data.put("site_type", "ANDROID YELLOW");
        page_data.put("site_language", Util.getLocale(getActivity()));
        page_data.put("page", pageName);
        page_data.put("message_info", "mylocation");
        page_data.put("search_what", category);
        page_data.put("refinement_sortBy", "distance");
        // An extra key marks views opened from the widget.
        if (fromWidget) {
                page_data.put("WT.mc_id", "widget");
        }
        Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/" + pageName, page_data);
        Analytics.getInstance().trackPageView("Categories_Map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activitymap, null);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.frameLayout);
        listViewNearby = (ListView) rootView.findViewById(R.id.listViewNearby);
        dealOnlyCheckBox = (CheckBox) rootView.findViewById(R.id.dealsOnly);
        updateDealsOnlyCheckBox();
        mv = (DalnerelMapView) rootView.findViewById(R.id.mapview);
        // Degrees are scaled to integer microdegrees and truncated by the cast. For example,
        // 53.349805 becomes 53349805.
        mv.getController().setCenter(
                new GeoPoint((int) (mapLatitude * 1E6), (int) (mapLongitude * 1E6)));

        if (savedInstanceState != null) {
            boolean previousShowMap = savedInstanceState.getBoolean(SHOW_MAP);
            // A new instance starts with showingMap true, so if the saved state had the list
            // shown, one toggle brings the flag and the flipper back to it.
            if (showingMap != previousShowMap) {
                menuToggle();
            }
        }
        return rootView;
    }
    
    /**
     * Shows the deals-only box only when the category row reports num_deals above 0. An empty
     * cursor hides it. The list is always reset to the listings, and a shown box to unchecked.
     */
    void updateDealsOnlyCheckBox() {
    	boolean catHasDeals = false;

        String[] columns = new String[] {"num_deals"};
        Cursor cursor = getActivity().getContentResolver().query(
        		DalnerelContract.Categories.buildCategoryUri(categoryId), columns, null, null, null);
        // moveToFirst is false on an empty cursor, so a missing category row counts as having no
        // deals.
        if (cursor.moveToFirst() && (cursor.getInt(0) > 0)) {
        	catHasDeals = true;
        }
        cursor.close();
        
        if (catHasDeals) {
            dealOnlyCheckBox.setVisibility(View.VISIBLE);
            dealOnlyCheckBox.setChecked(false);
            listViewNearby.setAdapter(listingsAdapter);
            // The listener is attached after the reset, so on a box that had none, the reset fires
            // no callback.
            dealOnlyCheckBox.setOnCheckedChangeListener(this);
        } else {
            dealOnlyCheckBox.setVisibility(View.GONE);
            dealOnlyCheckBox.setOnCheckedChangeListener(null);
            listViewNearby.setAdapter(listingsAdapter);
        }
        showingDealsOnly = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		boolean isDealsEnabled = Util.isDealsEnabled(getActivity());

		View rootView = getView();

		gridView = (GridView) rootView.findViewById(R.id.listViewCategory);

		categoriesAdapter = new CategoriesAdapter(getActivity(), null, false,
				isDealsEnabled);
		gridView.setAdapter(categoriesAdapter);
		gridView.setOnItemClickListener(this);

		listViewNearby.setAdapter(listingsAdapter);
		listViewNearby.setOnItemClickListener(this);

        slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.drawer);
        slidingDrawer.setOnDrawerOpenListener(this);
        slidingDrawer.setOnDrawerCloseListener(this);

        // Opened from the widget, the point becomes the last known fix of the best enabled
        // provider. With no provider or no fix, the point from the arguments stays. The map was
        // already centred in onCreateView, and these coordinates reach the search that runs when
        // the service binds.
        if (fromWidget) {
            Log.v(getClass().getName(), "Started from widget, retrieving location");
            LocationManager lm = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);
            String provider = lm.getBestProvider(new Criteria(), true);
            if (provider != null) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null) {
                    mapLatitude = loc.getLatitude();
                    mapLongitude = loc.getLongitude();
                }
            }
        }
        // Each drag moves the search point to the new centre and drops the place text, so the next
        // search is sent with coordinates alone. The list currently showing decides which search
        // is repeated.
        mv.setOnMapDragListener(new DalnerelMapView.OnMapDragListener() {
            @Override
            public void drag(double lat, double lon) {
                Log.d("AroundMeMap", "dragging: lat = " + lat + ", lon = " + lon);
                mapLatitude = lat;
                mapLongitude = lon;
                where = null;
                if (listViewNearby.getAdapter() == dealsAdapter) {
                    queryDealsFromServer();
                } else {
                    queryListingsFromServer(category);
                }

            }
        });
        // Draws pins if the listings adapter already holds a cursor; with none, nothing is drawn.
        loadDataFromCursor(listingsAdapter);
    }
    
    /**
     * Single quotes are doubled to keep the SQL literal intact. For example, O'Hara becomes
     * aroundMeWhat='O''Hara'. The listing screen gets it without the ads, so it pages through the
     * listings only.
     */
    private String getSelection() {
    	return "aroundMeWhat='" + category.replaceAll("'", "''") + "'";
    }
    
    /**
     * This one URI is shared by the listings loader, the delete before each search, the listings
     * observer and the extras for the listing screen.
     */
    private Uri getUri() {
    	return Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem/3");
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case LOADER_CATEGORIES:
			loader = new CursorLoader(getActivity(),
					DalnerelContract.Categories.CONTENT_URI, null, "position>=0 AND locale=?", new String[]{Util.getLocale(getActivity())}, "position ASC");
			break;
        case LOADER_CATEGORIES_SERVER:
            loader = new CursorLoader(getActivity(), DalnerelContract.Categories.CONTENT_URI, null, "serverposition>=0 AND locale=?", new String[]{Util
                    .getLocale(getActivity())}, "serverposition ASC");
            break;
		case LOADER_DEALS_NEARBY:
			loader = new CursorLoader(getActivity(),
					DalnerelContract.Deals.buildNearbyCategoryDealsUri(categoryId), null, null, null, "distance ASC");
			break;
		case LOADER_LISTINGS_NEARBY:
			// The server's order (nearest first, ads among them), which the listing screen follows
			// without the ads.
			loader = new CursorLoader(getActivity(), getUri(), null, getSelection(), null, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_CATEGORIES:
		    // When no positioned categories exist for the locale, the grid keeps its old cursor
		    // until the server-position query loads.
		    if (data.getCount() == 0) {
		        getLoaderManager().restartLoader(LOADER_CATEGORIES_SERVER, null, this);
		    } else {
			   categoriesAdapter.swapCursor(data);
		    }
			break;
        case LOADER_CATEGORIES_SERVER:
            categoriesAdapter.swapCursor(data);
            break;
		// Each branch redraws all pins; the deals only while deals-only is shown, so the pins
		// follow the list.
		case LOADER_DEALS_NEARBY:
			dealsAdapter.swapCursor(data);
			if (showingDealsOnly) {
				loadDataFromCursor(dealsAdapter);
			}
			break;
		case LOADER_LISTINGS_NEARBY:
			listingsAdapter.swapCursor(data);
			loadDataFromCursor(listingsAdapter);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_CATEGORIES:
			categoriesAdapter.swapCursor(null);
			break;
        case LOADER_CATEGORIES_SERVER:
            categoriesAdapter.swapCursor(null);
            break;
		case LOADER_DEALS_NEARBY:
			dealsAdapter.swapCursor(null);
			break;
		case LOADER_LISTINGS_NEARBY:
			listingsAdapter.swapCursor(null);
			break;
		}
	}

    /**
     * showNext moves to the flipper's next child, so the flag and the visible view stay in step
     * only while every switch goes through here.
     */
    public void menuToggle() {
        showingMap = !showingMap;
        trackView();
        viewFlipper.showNext();

    }

    public void menuToggleMap() {
        mv.setSatellite(!mv.isSatellite());
    }

    /**
     * Arguments are read through an Intent. Missing coordinates default to 0.0, and missing
     * strings come back null.
     */
    protected void loadIntentExtras() {
        Intent i = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mapLatitude = i.getDoubleExtra(EXTRA_LATITUDE, 0.0);
        mapLongitude = i.getDoubleExtra(EXTRA_LONGITUDE, 0.0);
        category = i.getStringExtra(EXTRA_CATEGORY);
        categoryId = i.getStringExtra(EXTRA_CATEGORY_ID);
        categoryServerId = i.getStringExtra(EXTRA_CATEGORY_SERVER_ID);
        where = i.getStringExtra(EXTRA_QUERYWHERE);
        pendingIntent = (Intent) i.getParcelableExtra(EXTRA_PENDINGINTENT);
        fromWidget = i.getBooleanExtra(EXTRA_FROMWIDGET, false);
    }

    @SuppressWarnings("unchecked")
	protected void loadDataFromCursor(CursorAdapter adapter) {
        if (mv != null && mv.getController() != null) {
            Cursor c = adapter.getCursor();
            if (c != null) {
                System.out.println("c.isClosed()=" + c.isClosed());
                // Cleared first so the pins from earlier loads do not pile up.
                customOverlays.clear();
                // From the first row: the list moves the same cursor.
                c.moveToPosition(-1);
                // The listings before the row, pinned or not.
                int listings = 0;
                try {
                    while (c.moveToNext()) {
                        if (adapter == dealsAdapter) {
                            // An ItemizedOverlay draws each marker within its bounds, so each
                            // marker gets its intrinsic size at the origin.
                            Drawable marker = getResources().getDrawable(R.drawable.pin_deal);
                            marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
                                    .getIntrinsicHeight());
                            String slatitude = c.getString(c
    								.getColumnIndex("latitude"));
							String slongitude = c
									.getString(c
											.getColumnIndex("longitude"));
                            double latitude;
                            double longitude;
                            try {
                            	latitude = Double.parseDouble(slatitude);
                            	longitude = Double.parseDouble(slongitude);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // Only this row gets no pin; the loop goes on with the next one.
                                continue;
                            }

                            // The stored cursor row lets a tap on the pin find the same deal
                            // through dealsAdapter.getItem.
                            customOverlays
									.addOverlay(
											new DealOverlayItem(new GeoPoint(
													(int) (latitude * 1E6),
													(int) (longitude * 1E6)), c.getPosition()),
											marker);
                        } else {
							String type = c
									.getString(c
											.getColumnIndex("type"));
    						// Ad rows get no pin, and each pin stores its position among the
    						// listings, which is its page on the listing screen.
    						if (!"ad".equals(type)) {
    							// The index is taken before the coordinates are parsed. For
    							// example, rows listing, ad, listing with bad coordinates, listing
    							// give pins at positions 0 and 2.
    							int listingPosition = listings++;
								String slatitude = c
										.getString(c
												.getColumnIndex("latitude"));
								String slongitude = c.getString(c
										.getColumnIndex("longitude"));
								double latitude;
								double longitude;
								try {
									latitude = Double.parseDouble(slatitude);
									longitude = Double.parseDouble(slongitude);
								} catch (NumberFormatException e) {
									e.printStackTrace();
									continue;
								}
								String title = c
										.getString(c
												.getColumnIndex("businessName"));
								String listingId = c
										.getString(c
												.getColumnIndex("listingId"));
								String streetAddress = c
										.getString(c
												.getColumnIndex("streetAddress"));
								String locality = c
										.getString(c
												.getColumnIndex("city"));
								String zip = c
										.getString(c
												.getColumnIndex("zipCode"));
								String mySiteId = c
										.getString(c
												.getColumnIndex("mySiteId"));
                                // Blank ids become null, so they are passed on as absent rather
                                // than as spaces.
                                if (mySiteId == null || mySiteId.trim().length() == 0) {
                                    mySiteId = null;
                                }
								String shortPageId = c
										.getString(c
												.getColumnIndex("shortPageId"));
                                if (shortPageId == null || shortPageId.trim().length() == 0) {
                                    shortPageId = null;
                                }
                                // A missing part leaves its gap. For example, "1 Main St" with no
                                // zip and city "Town" gives "1 Main St,  Town".
                                String address = (streetAddress == null ? "" : streetAddress)
										+ ", " + (zip == null ? "" : zip)
										+ " " + (locality == null ? "" : locality);
								GeoPoint geoPoint = new GeoPoint((int) (latitude * 1E6),
										(int) (longitude * 1E6));

								// Only the exact string "true" counts as a deal. It picks the deal
								// marker and is stored on the pin.
								boolean hasDeal = "true".equals((c.getString(c
										.getColumnIndex("hasDeals"))));
								Drawable marker = getResources().getDrawable(hasDeal ? R.drawable.pin_deal : R.drawable.pin);
								marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
										.getIntrinsicHeight());
								customOverlays.addOverlay(new ListingOverlayItem(geoPoint, title,
										listingId, slatitude, slongitude, address, mySiteId,
										shortPageId, hasDeal, listingPosition), marker);
							}
                        }
					}
                    // Fits the map only after all pins have been added, so the span covers them
                    // all.
                    zoomAndSpanMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mv != null && mv.getOverlays() != null) {
	                // Removed before the add so the overlay is on the map once at most. An overlay
	                // with no pins is left off.
	                mv.getOverlays().remove(customOverlays);
	                if (customOverlays.size() > 0) {
	                    mv.getOverlays().add(customOverlays);
	                }
	                mv.invalidate();
                }
            }
        }
    }

    /**
     * With two or more pins the zoom covers their span, and with one it goes to level 18. Then it
     * animates to the pins' centre. With none, the map is left as it is.
     */
    private void zoomAndSpanMap() {
        if (mv != null && mv.getController() != null) {
            if (customOverlays.size() > 1) {
                mv.getController()
                        .zoomToSpan(customOverlays.getLatSpanE6(), customOverlays.getLonSpanE6());
            } else if (customOverlays.size() == 1) {
                mv.getController().setZoom(18);
            }
            if (customOverlays.size() > 0) {
                mv.getController().animateTo(customOverlays.getCenter());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted rather than initialised, so the data is read again on each resume.
        getLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);
        // While deals-only is shown, the deals observer drives the reload instead.
        if (!showingDealsOnly) {
        	getLoaderManager().restartLoader(LOADER_LISTINGS_NEARBY, null, this);
        }
        Intent bindIntent = new Intent(getActivity(), DalnerelService.class);
        getActivity().bindService(bindIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        getActivity().getContentResolver().registerContentObserver(getUri(), true, mListingsChangesObserver);
        getActivity().registerReceiver(receiver,
                new IntentFilter("com.dalnerel.requestcounterchanged"));
        getActivity().registerReceiver(receiver,
                new IntentFilter("com.dalnerel.results"));
        // Fits the map again to the pins that survived the pause.
        zoomAndSpanMap();
        if (mv != null && mv.getController() != null) {
            mv.requestLayout();
        }
        getActivity().getContentResolver().registerContentObserver(DalnerelContract.Deals.CONTENT_URI,
				true, mDealsChangesObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(serviceConnection);
        getActivity().getContentResolver().unregisterContentObserver(mListingsChangesObserver);
        getActivity().unregisterReceiver(receiver);
        // The results broadcast that ends a running search is not received while paused.
        queryRunning = false;
        getActivity().getContentResolver().unregisterContentObserver(mDealsChangesObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listingsAdapter.unregisterFavoritesObserver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(QUERYDONE, queryDone);
        outState.putBoolean(SHOW_MAP, showingMap);
        super.onSaveInstanceState(outState);
    }

    /**
     * The parameter shadows the field. The replay paths pass the field, so a pending search uses
     * the category that is current when it runs. The point is sent as strings built from the
     * current coordinates.
     */
    private void queryListingsFromServer(String category) {
    	if (queryRunning) {
    		Log.v(getClass().getName(), "Query was already running.");
    		queryPending = true;
    	} else {
    		Log.v(getClass().getName(), "Doing new query.");
    		// Removes the previous search's rows from the shared URI before the new results are
    		// written there.
    		getActivity().getContentResolver().delete(getUri(), null, null);
	    	queryRunning = true;
	        dalnerelService.searchYellowPagesASync(Util.getCountry(Util.getApplicationCountry()),
	        		category, where, "0", Util.getLocale(getActivity()), "0", "geo_spec_sortable", "xml",
	                "" + mapLatitude, "" + mapLongitude, ListingItem.TYPE_AROUNDME, false);
    	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (parent.getId() == R.id.listViewCategory) {
			Cursor item = (Cursor) categoriesAdapter.getItem(position);
			// The fields are set before the search and before updateDealsOnlyCheckBox, which reads
			// categoryId.
			category = item.getString(item
					.getColumnIndex("search_term"));
			categoryId = item.getString(item
					.getColumnIndex("category_id"));
			categoryServerId = item.getString(item
					.getColumnIndex("server_category_id"));
			queryListingsFromServer(category);
            slidingDrawer.animateClose();
            updateDealsOnlyCheckBox();
        } else if (parent.getId() == R.id.listViewNearby) {
        	// Deal rows line up with the deals cursor, so the position is used as given.
        	if (listViewNearby.getAdapter() == dealsAdapter) {
        		openDealDetails(position);
            } else {
	        	Cursor c = ((CursorAdapter) listViewNearby.getAdapter()).getCursor();
	            if (c != null && !c.isClosed()) {
	            	// The listing screen pages through the listings only: the ads before the row
	            	// do not count.
	            	int listingPosition = ResultListFragment.listingsBefore(c, position);
	            	// Moved after the count so the reads below come from the tapped row.
	            	c.moveToPosition(position);
					String type = c.getString(c.getColumnIndex("type"));
					String listingId = c.getString(c.getColumnIndex("listingId"));
					String mySiteId = c.getString(c.getColumnIndex("mySiteId"));
					String shortPageId = c.getString(c.getColumnIndex("shortPageId"));
	    			// Ad rows record a banner click and open the ad's action URI. For the listing
	    			// scheme, the package name is added as a category, and only intent filters
	    			// that declare it can match.
	    			if ("ad".equalsIgnoreCase(type)) {
						String action = c.getString(c.getColumnIndex("action"));
						String bannerId = c.getString(c.getColumnIndex("adId"));
						Map<String, String> page_data = new HashMap<String, String>();
						page_data.put("linktype", "banner");
						page_data.put("linkvalue", action);
						page_data.put("show_jobId", bannerId);
						page_data.put("site_type", "ANDROID YELLOW");
						page_data.put("site_language", Util.getLocale(getActivity()));
						page_data.put("page", "Search Results");
						Analytics.getInstance().trackEventWT(
								"ANDROID YELLOW/Search Results", page_data);
						Uri intentUri = Uri.parse(action);
						Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
						  if ("listing".equals(intentUri.getScheme())) {
							  i.addCategory(getActivity().getPackageName());
						  }
						// With no activity to handle the URI, the trace is printed and the tap
						// does nothing more.
						try {
							startActivity(i);
						} catch (ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}
					} else {
		                // URI, selection and position let the listing screen page through the
		                // listings shown here, without the ads.
		                Intent i = new Intent(getActivity(), YellowListingActivity.class);
		                
		                i.putExtra(ListingActivity.EXTRA_POSITION, listingPosition);
		                i.putExtra(ListingActivity.EXTRA_URI, getUri().toString());
		                i.putExtra(ListingActivity.EXTRA_SELECTION, getSelection() + ResultListFragment.SELECTION_AND_WITHOUT_ADS);
		                i.putExtra(EXTRA_SEARCHTYPE, 0);
						i.putExtra("com.dalnerel.extra.latitude", mapLatitude);
						i.putExtra("com.dalnerel.extra.longitude", mapLongitude);
				        i.putExtra("com.dalnerel.extra.where", "");
				        i.putExtra("com.dalnerel.extra.whowhat", "");
				        i.putExtra("com.dalnerel.cityfromgeoloc", "");
	                    i.putExtra("com.dalnerel.extra.listingId", listingId);
						i.putExtra("com.dalnerel.extra.mySiteId", mySiteId);
						i.putExtra("com.dalnerel.extra.listingId", listingId);
						i.putExtra("com.dalnerel.extra.shortPageId", shortPageId);
						// The raw column string is passed here, while the dialog path sends "true"
						// or "false".
						i.putExtra("com.dalnerel.hasdeal",
								c.getString(c.getColumnIndex("hasDeals")));
		                
		                startActivity(i);
					}
				}
	        }
        }
    }

	/**
	 * Opens the deal at this row of the deals adapter. Both the list and the deal pins call it
	 * with that row.
	 */
	private void openDealDetails(int position) {
		Cursor item = (Cursor) dealsAdapter.getItem(position);
		String dealId = item.getString(item
				.getColumnIndex("deal_id"));
		Uri dealUri = DalnerelContract.Deals.buildDealUri(dealId);

		Intent i = new Intent(Intent.ACTION_VIEW, dealUri);
		i.addCategory(getActivity().getPackageName());
		startActivity(i);
	}

    @Override
    public void onDrawerClosed() {
        listenForTouchEvents = true;
    }

    @Override
    public void onDrawerOpened() {
        listenForTouchEvents = false;
    }

    /**
     * Listing pins open the action dialog. Deal pins open details directly. The focus is then
     * cleared, so a second tap on the same pin opens it again; losing focus passes null, which
     * matches neither branch.
     */
    public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
        if (newFocus instanceof ListingOverlayItem) {
            ListingOverlayItem dalnerelOverlayItem = (ListingOverlayItem) newFocus;
            currentItemLatitude = dalnerelOverlayItem.getLatitude();
            currentItemLongitude = dalnerelOverlayItem.getLongitude();
            currentItemListingId = dalnerelOverlayItem.getListingItem();
            currentItemTitle = dalnerelOverlayItem.getTitle();
            currentItemAddress = dalnerelOverlayItem.getAddress();
            currentItemMySiteId = dalnerelOverlayItem.getMySiteId();
            currentItemShortPageId = dalnerelOverlayItem.getShortPageId();
            currentItemShortPageId = dalnerelOverlayItem.getShortPageId();
            currentItemHasDeal = dalnerelOverlayItem.hasDeal();

            Log.v(getClass().getName(), currentItemLatitude + " " + currentItemLongitude + " "
                    + currentItemListingId + " " + currentItemTitle);
            // The dialog receives the listing position, URI and selection without the ads so it
            // can open the same listing.
            DialogFragment newFragment = ItemDialogFragment.newInstance(currentItemTitle, currentItemMySiteId, currentItemListingId, currentItemShortPageId, currentItemLatitude, currentItemLongitude, mapLatitude, mapLongitude,
                    category, currentItemHasDeal, dalnerelOverlayItem.getPosition(), getUri()
                            .toString(), getSelection() + ResultListFragment.SELECTION_AND_WITHOUT_ADS);
            newFragment.show(getFragmentManager(), "itemDialog");
        } else if (newFocus instanceof DealOverlayItem) {
            DealOverlayItem dealOverlayItem = (DealOverlayItem) newFocus;
            openDealDetails(dealOverlayItem.getPosition());
        }
        overlay.setFocus(null);
    }

    @Override
    protected DalnerelMapView getMapView() {
        return mv;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			queryDealsFromServer();
			listViewNearby.setAdapter(dealsAdapter);			
		} else {
        	queryListingsFromServer(category);
        	listViewNearby.setAdapter(listingsAdapter);
		}
		showingDealsOnly = isChecked;
		trackView();
	}

	/**
	 * Starts the deals service for the current point and category.
	 */
	private void queryDealsFromServer() {
		Intent intent = new Intent(getActivity(), NearbyDealsService.class);
		intent.putExtra("com.dalnerel.yellowandwhitepages.extra.LATITUDE", mapLatitude);
		intent.putExtra("com.dalnerel.yellowandwhitepages.extra.LONGITUDE", mapLongitude);
		intent.putExtra("com.dalnerel.yellowandwhitepages.extra.CATEGORY_ID", categoryId);
		intent.putExtra("com.dalnerel.yellowandwhitepages.extra.CATEGORY_SERVER_ID",
				categoryServerId);
		getActivity().startService(intent);
		// An answer without deals only deletes the category's deals, which notifies this uri and
		// not the deals one.
		getActivity().getContentResolver().registerContentObserver(
				DalnerelContract.Deals.buildNearbyCategoryDealsUri(categoryId), false, mDealsChangesObserver);
	}

	/**
	 * Required by the listener interface; no async query results are used here.
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getActivity().getMenuInflater();
		if (showingMap) {
			inflater.inflate(R.menu.menu_aroundme_togglemap, menu);
		} else {
			inflater.inflate(R.menu.menu_aroundme_toggle, menu);
		}
	}
	
    /**
     * Logs a call event with fields from the stored listing, the result position as given and the
     * formatted number.
     */
    public void logCall(String phone, String listingId, String position) {
	Map<String, String> listingItemFields = Util.getNecessaryFields(
			getActivity(), "listingitem",
			listingId);
	Analytics.getInstance().trackEventWT("ANDROID YELLOW", Util.getLocale(getActivity()),
			"Category Search Results", null,
			listingItemFields, "ANDROID YELLOW/Category Search Results",
			"linktype", "call", new String[] {"show_resultNumber",
					position, "linkvalue", Analytics.formatNumber(phone)});
	}

    /**
     * The message travels in the arguments, so it survives recreation.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public static ErrorDialogFragment newInstance(String errorMessage) {
            ErrorDialogFragment frag = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", errorMessage);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String errorMessage = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }).create();
        }
    }

    /**
     * A notice with a single OK button that only dismisses it.
     */
    public static class NoLocationDialogFragment extends DialogFragment {
        public static NoLocationDialogFragment newInstance() {
            return new NoLocationDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            return new AlertDialog.Builder(getActivity()).setMessage(R.string.nolocationmessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    /**
     * All values travel in the arguments bundle, so the dialog can be rebuilt after recreation.
     */
    public static class ItemDialogFragment extends DialogFragment {
        public static ItemDialogFragment newInstance(String title, String mySiteId, String listingId, String shortPageId, String latitude,
										String longitude, double mapLatitude, double mapLongitude,
										String category, boolean hasDeal, int position, String uri, String selection) {
            ItemDialogFragment frag = new ItemDialogFragment();
            Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("mySiteId", mySiteId);
			args.putString("listingId", listingId);
			args.putString("shortPageId", shortPageId);
			args.putString("latitude", latitude);
			args.putString("longitude", longitude);
			args.putDouble("mapLatitude", mapLatitude);
			args.putDouble("mapLongitude", mapLongitude);
			args.putString("category", category);
			args.putBoolean("hasdeal", hasDeal);
			args.putInt("position", position);
			args.putString("uri", uri);
			args.putString("selection", selection);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
			final String title = getArguments().getString("title");
			final String mySiteId = getArguments().getString("mySiteId");
			final String listingId = getArguments().getString("listingId");
			final String shortPageId = getArguments().getString("shortPageId");
			final String latitude = getArguments().getString("latitude");
			final String longitude = getArguments().getString("longitude");
			getArguments().getDouble("mapLatitude");
			getArguments().getDouble("mapLongitude");
			getArguments().getString("category");
			final boolean hasDeal = getArguments().getBoolean("hasdeal");
			final int position = getArguments().getInt("position");
			final String uri = getArguments().getString("uri");
			final String selection = getArguments().getString("selection");
			Map<String, String> listingItemFields = Util.getNecessaryFields(
					getActivity(), "listingitem",
					listingId);
			listingItemFields.put("linktype", "flyout");
			listingItemFields.put("site_type", "ANDROID YELLOW");
			listingItemFields.put("site_language", Util.getLocale(getActivity()));
			listingItemFields.put("page", "Category Map");
			Analytics.getInstance().trackEventWT("ANDROID YELLOW/Category Map",
					listingItemFields);
            return new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setItems(R.array.mapactions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The index follows the order of the mapactions array: 0 opens the
                            // listing, 1 opens the maps URL. Other indices do nothing.
                            switch (item) {
                                case 0:
                                    Intent i = new Intent(getActivity(), YellowListingActivity.class);

                                    i.putExtra(ListingActivity.EXTRA_POSITION, position);
                                    i.putExtra(ListingActivity.EXTRA_URI, uri);
                                    i.putExtra(ListingActivity.EXTRA_SELECTION, selection);
                                    i.putExtra(EXTRA_SEARCHTYPE, 0);
                                    // Coordinates that do not parse end the switch before
                                    // startActivity, so the listing is not opened and the dialog
                                    // stays up.
                                    try {
										i.putExtra("com.dalnerel.extra.latitude", Double
												.parseDouble(latitude));
										i.putExtra("com.dalnerel.extra.longitude", Double
												.parseDouble(longitude));
									} catch (NumberFormatException e) {
										e.printStackTrace();
										break;
									}
                                    i.putExtra("com.dalnerel.extra.where", "");
                                    i.putExtra("com.dalnerel.extra.whowhat", "");
                                    i.putExtra("com.dalnerel.cityfromgeoloc", "");
                                    i.putExtra("com.dalnerel.extra.listingId", listingId);
									i.putExtra("com.dalnerel.extra.mySiteId", mySiteId);
									i.putExtra("com.dalnerel.extra.listingId", listingId);
									i.putExtra("com.dalnerel.extra.shortPageId", shortPageId);
                                    i.putExtra("com.dalnerel.hasdeal", (hasDeal ? "true" : "false"));

                                    startActivity(i);
                                    dialog.dismiss();
                                    break;
                                case 1:
                                    // The mapsurl format is filled with the title, latitude and
                                    // longitude, in that order.
                                    String url = String.format(getString(R.string.mapsurl), title,
                                            latitude, longitude);
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(mapIntent);

                                    dialog.dismiss();
                                    break;
                            }
                        }
                    }).setCancelable(true)
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

}
