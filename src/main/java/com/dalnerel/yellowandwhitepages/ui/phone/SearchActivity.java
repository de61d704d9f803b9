package com.dalnerel.yellowandwhitepages.ui.phone;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.PreferencesActivity;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.location.PlacesConstants;
import com.dalnerel.yellowandwhitepages.location.receivers.LocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.receivers.PassiveLocationChangedReceiver;
import com.dalnerel.yellowandwhitepages.location.services.EclairLocationUpdateService;
import com.dalnerel.yellowandwhitepages.location.services.LocationUpdateService;
import com.dalnerel.yellowandwhitepages.location.util.PlatformSpecificImplementationFactory;
import com.dalnerel.yellowandwhitepages.location.util.base.ILastLocationFinder;
import com.dalnerel.yellowandwhitepages.location.util.base.LocationUpdateRequester;
import com.dalnerel.yellowandwhitepages.location.util.base.SharedPreferenceSaver;
import com.dalnerel.yellowandwhitepages.parser.AdsParser;
import com.dalnerel.yellowandwhitepages.parser.ServerConfigParser;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.pojo.Ad;
import com.dalnerel.yellowandwhitepages.pojo.ServerConfig;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.receiver.BackgroundManager;
import com.dalnerel.yellowandwhitepages.service.GetCategoriesDealsService;
import com.dalnerel.yellowandwhitepages.service.GetCategoriesService;
import com.dalnerel.yellowandwhitepages.service.LoadSuggestionsService;
import com.dalnerel.yellowandwhitepages.ui.BaseMultiPaneActivity;
import com.dalnerel.yellowandwhitepages.ui.CategoryBlockFragment;
import com.dalnerel.yellowandwhitepages.ui.RateAppReminderFragment;
import com.dalnerel.yellowandwhitepages.ui.UpdateAppReminderFragment;
import com.dalnerel.yellowandwhitepages.ui.WhitePagesSearchFragment;
import com.dalnerel.yellowandwhitepages.ui.YellowPagesSearchFragment;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.LocalizationUtils;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.MobileProxyUrlUtils;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.dalnerel.yellowandwhitepages.widget.YellowWidgetProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;

/**
 * The main activity for YellowPages users.
 * 
 */
public abstract class SearchActivity extends BaseMultiPaneActivity implements RateAppReminderFragment.RateAppListener,
        UpdateAppReminderFragment.UpdateAppListener {
    public static final String TAG_SEARCH_YELLOW = "search_yellow";
    public static final String TAG_SEARCH_WHITE = "search_white";

    private static final String STATE_CURRENT_TAB = "current";

    public static final String EXTRA_FROMWIDGET = "com.dalnerel.extra.fromwidget";

    public interface Prefs {
        // String
        public static final String CATEGORIES_ICON_SET = "categories_icon_set";
        // Long
        public static final String LAST_CATEGORIES_UPDATE = "last_categories_update";
        public static final String RATE_APP_COUNT = "rate_app_count";
        public static final String UPDATE_APP_COUNT = "update_app_count";
    }
    
    /**
     * The Yellow Search ListFragment.
     */
    private YellowPagesSearchFragment mYellowPagesSearchFragment;

    /**
     * The White Search Fragment.
     */
    private WhitePagesSearchFragment mWhitePagesSearchFragment;

    private CategoryBlockFragment mCategoryBlockFragment;
    
    /**
     * The TabHost.
     */
    private TabHost mTabHost;
    
    /**
     * The TabWidget.
     */
    private TabWidget mTabWidget;

    /** The location manager used in this activity. */
    protected LocationManager locationManager;

    /** The criteria used for the LocationManager to receive updates. */
    protected Criteria criteria;

    /** The pending intent that will receive location changed notifications. */
    protected PendingIntent locationListenerPendingIntent;

    /**
     * The pending intent that will receive location changed notifications for
     * passive location updates.
     */
    protected PendingIntent locationListenerPassivePendingIntent;

    /** The util used to request updates from the LocationManager. */
    protected LocationUpdateRequester locationUpdateRequester;

    /** The shared preferences of the app. */
    protected SharedPreferences prefs;

    /** The editor for the shared preferences of the app. */
    protected SharedPreferences.Editor prefsEditor;

    protected SharedPreferenceSaver sharedPreferenceSaver;

    private Timer mTimer;

    private boolean mGpsEnabled = false;

    private boolean mNetworkEnabled = false;

    private NotifyingAsyncQueryHandler mHandler;

    /**
     * Set from onSaveInstanceState until the next onResume; no dialog may be committed meanwhile.
     */
    private boolean mStateSaved = false;

    /**
     * A server config that arrived while the state was saved; onResume asks with it.
     */
    private ServerConfig mPendingConfig;
    
    /**
     * The value returned here is passed to Global.initCountry in onCreate before any layout is
     * set.
     */
    abstract protected String getCountry();

    /**
     * This is used through setCurrentTabByTag, so it should return TAG_SEARCH_YELLOW or
     * TAG_SEARCH_WHITE.
     */
    abstract protected String getStartupTagForTab();

    /**
     * -1 means no tab index was restored from saved state.
     */
    private int mCurrentTab = -1;

    protected ILastLocationFinder lastLocationFinder;
    
    protected boolean forceNewFragments = false;
    
    private boolean fromOnCreate = true;

    /**
     * LocationListener implementation that waits to get a location update just
     * right once after the app starts. This listener will use information from
     * any kind of Location Provider (including PASSIVE).
     */
    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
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
    };

    /**
     * LocationListener implementation that waits to be notified about the best
     * non-active location provider becoming active again. When that happens,
     * this listener will stop itself and start receiving updates from the
     * Pending Intent of this application.
     */
    protected LocationListener bestInactiveLocationProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // When the preferred provider comes back, updates are requested again so the requester can
        // move to it.
        @Override
        public void onProviderEnabled(String provider) {
            requestLocationUpdates();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * BroadcastReceiver used to listen for location provider disabled Intents
     * being broadcast when the user disables the active location provider.
     */
    protected BroadcastReceiver locProviderDisabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as disabled, so any such broadcast without the flag triggers
            // a new request. That request lets the requester pick the next provider that matches
            // the criteria.
            boolean providerEnabled = intent.getBooleanExtra("providerEnabled", false);
            if (!providerEnabled) {
                requestLocationUpdates();
            }
        }
    };

    /**
     * Whichever provider answers first wins. Its fix is forwarded, the 20-second fallback timer is
     * cancelled, and both listeners are removed, so each round produces at most one update from
     * these listeners.
     */
    private final LocationListener mGpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // got a location, cancel the timer
            mTimer.cancel();
            updateLocation(location);

            // stop listening
            locationManager.removeUpdates(mNetworkListener);
            locationManager.removeUpdates(mGpsListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final LocationListener mNetworkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // got a location, cancel the timer
            mTimer.cancel();
            updateLocation(location);

            // stop listening
            locationManager.removeUpdates(mNetworkListener);
            locationManager.removeUpdates(mGpsListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private Locale mLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), null);
        
        // The update alarm is set again on every creation of the activity.
        BackgroundManager bm = new BackgroundManager(this);
        bm.setUpdateAlarm();

        Global.initCountry(this, getCountry());

        mLocale = getResources().getConfiguration().locale;

        // Restore the current tab, if set
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, -1);
        }

        // setContentView triggers onContentChanged, which builds the tabs or the single-pane
        // layout. prefs is read after this, so onContentChanged must not depend on it.
        setContentView(R.layout.activity_search);

        // Setting Universal aware objects
        prefs = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
        prefsEditor = prefs.edit();
        sharedPreferenceSaver = PlatformSpecificImplementationFactory
                .getSharedPreferenceSaver(SearchActivity.this);

        prefsEditor.putBoolean(PreferencesActivity.RUN_ONCE_KEY, true);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);

        // Setting the last location finder class to catch last location known
        // by device
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();

        // This criteria object is also used by getBestProvider in requestLocationUpdates. Fine
        // accuracy favours GPS, while the low-power requirement favours cheaper providers.
        if (PlacesConstants.USE_GPS_WHEN_ACTIVITY_VISIBLE) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }

        Intent activeIntent = new Intent(this, LocationChangedReceiver.class);
        // Both PendingIntents use request code 0. They still stay distinct because they target
        // different receiver classes. FLAG_UPDATE_CURRENT reuses an existing PendingIntent and
        // replaces its extras.
        locationListenerPendingIntent = PendingIntent.getBroadcast(this, 0, activeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent passiveIntent = new Intent(this, PassiveLocationChangedReceiver.class);
        locationListenerPassivePendingIntent = PendingIntent.getBroadcast(this, 0, passiveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i = new Intent(this, LoadSuggestionsService.class);
        startService(i);

        locationUpdateRequester = PlatformSpecificImplementationFactory.getLocationUpdateRequester(
                locationManager, getApplication());

        // Both preferences default to true, so on a fresh install positioning is on. If either is
        // off, lastLocationFinder and mTimer stay null for this instance.
        if (prefs.getBoolean("enablepositioning", true) && prefs.getBoolean("push", true)) {
            Log.d(getClass().getName(), "Starting a oneShotLastLocationUpdateListener");
            lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
            lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);

            try {
                mGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                mNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            // don't start listeners if no provider is enabled
            if (!mGpsEnabled && !mNetworkEnabled) {
                // This return ends onCreate before the listeners and the timer start; the requester
                // already exists, so requestLocationUpdates still watches for a provider.
                return;
            }

            if (mGpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsListener);
            }
            if (mNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetworkListener);
            }
            // A cancelled java.util.Timer cannot schedule again, so each round creates a new
            // Timer. The listeners and onPause cancel it.
            mTimer = new Timer();
            mTimer.schedule(new GetLastLocation(), 20 * 1000);
        }
    }

    /**
     * Requests the location to start updating, or stops it depending on the
     * user preference.
     * 
     * @param updateWhenLocationChanges True if it should request location
     *        updates; false otherwise.
     */
    protected void toggleUpdatesWhenLocationChanges(boolean updateWhenLocationChanges) {
        if (updateWhenLocationChanges) {
            requestLocationUpdates();
        } else {
            disableLocationUpdates();
        }
    }

    /**
     * Requests the location updates.
     */
    protected void requestLocationUpdates() {
        if (locationUpdateRequester != null) {
            locationUpdateRequester.requestLocationUpdates(PlacesConstants.MAX_TIME,
                    PlacesConstants.MAX_DISTANCE, criteria, locationListenerPendingIntent);
            locationUpdateRequester.requestPassiveLocationUpdates(PlacesConstants.PASSIVE_MAX_TIME,
                    PlacesConstants.PASSIVE_MAX_DISTANCE, locationListenerPassivePendingIntent);

            // This receiver is registered on every call. disableLocationUpdates is the place that
            // unregisters it.
            IntentFilter intentFilter = new IntentFilter(
                    PlacesConstants.ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED);
            registerReceiver(locProviderDisabledReceiver, intentFilter);

            // Get the best provider given the Criteria, and start listening
            // for location updates using that provider and the
            // bestInactiveLocationProviderListener.

            String bestProvider = locationManager.getBestProvider(criteria, false);
            String bestAvailableProvider = locationManager.getBestProvider(criteria, true);

            // getBestProvider with false ignores whether a provider is enabled, and with true only
            // considers enabled ones. When they differ, the best provider is currently off.
            // Listening on it lets bestInactiveLocationProviderListener re-request updates as soon
            // as it is switched on.
            if (bestProvider != null && !bestProvider.equals(bestAvailableProvider)) {
                locationManager.requestLocationUpdates(bestProvider, 0, 0,
                        bestInactiveLocationProviderListener, getMainLooper());
            }
        }
    }

    /**
     * Stop listening to any location updates (the ones using the PendingIntents
     * and any of the LocationListeners).
     */
    protected void disableLocationUpdates() {
        // registerReceiver runs on every requestLocationUpdates call, but this may run before any
        // registration. The IllegalArgumentException from an unregistered receiver is therefore
        // expected and ignored.
        try {
            unregisterReceiver(locProviderDisabledReceiver);
        } catch (IllegalArgumentException e) {
            // This is expected in case the receiver was never registered.
            // Using a try-catch block to avoid having to check this before
            // we deregister it in a non-thread safe way
        }
        locationManager.removeUpdates(locationListenerPendingIntent);
        locationManager.removeUpdates(bestInactiveLocationProviderListener);

        // The one-shot finder and the passive updates are only torn down when the activity is
        // finishing. On a plain pause, passive updates keep arriving through their PendingIntent.
        if (isFinishing() && lastLocationFinder != null) {
            lastLocationFinder.cancel();
        }

        if (PlacesConstants.DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT && isFinishing()) {
            locationManager.removeUpdates(locationListenerPassivePendingIntent);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // If this is the first creation of the activity, then this is the
        // time to check if the user should be asked to rate the app.
        if (savedInstanceState == null) {
            @SuppressWarnings("unchecked")
            AsyncTask<Void, Void, ServerConfig> contactServerTask = new AsyncTask<Void, Void, ServerConfig>() {
                @Override
                protected ServerConfig doInBackground(Void... params) {
                    return downloadServerConfig();
                }

                @Override
                protected void onPostExecute(ServerConfig config) {
                    // config is never null here. downloadServerConfig falls back to a default
                    // ServerConfig when parsing throws. A finished screen asks nothing.
                    if (mStateSaved) {
                        mPendingConfig = config;
                    } else if (!isFinishing()) {
                        askToRateApp(prefs, config);
                        askToUpdateApp(prefs, config);
                    }

                    // Save if the server allows deals or not.
                    prefs.edit().putBoolean(PreferencesActivity.SERVER_ALLOWS_DEALS,
                            config.isDealsEnabled()).commit();
                }
            };
            contactServerTask.execute();
        }
    }

    /**
     * Asks the user to download an update to this app from the Android Market.
     * 
     * @param prefs Shared preferences
     * @param config Server configuration
     */
    private void askToUpdateApp(SharedPreferences prefs, ServerConfig config) {
        if (config.isUpdateAvailable()) {
            Log.v(getClass().getName(),
                    "The server says there is an update available in the Android Market.");

            int updateAppCount = prefs.getInt(Prefs.UPDATE_APP_COUNT, 0);

            // A count of 0 means ask now. The dialog callbacks then raise it to 1, the next start
            // raises it to 2, and the start after that resets it to 0. So with an update pending,
            // the dialog appears on every third fresh start.
            if (updateAppCount == 0) {
                Log.v(getClass().getName(), "Asking user to download update from the Android Market.");
                
                // DialogFragment.show() will take care of adding the fragment
                // in a transaction. We also want to remove any currently showing
                // dialogs, so make our own transaction and take care of that here.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag(UpdateAppReminderFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                UpdateAppReminderFragment newFragment = new UpdateAppReminderFragment();
                newFragment.setUpdateAppListener(this);
                newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
                newFragment.setText(config.getUpdateMessage());
                newFragment.show(ft, UpdateAppReminderFragment.TAG);
            } else {
                if (updateAppCount >= 2) {
                    // Only ask the user to update every third startup
                    prefs.edit().putInt(Prefs.UPDATE_APP_COUNT, 0).commit();
                } else {
                    prefs.edit().putInt(Prefs.UPDATE_APP_COUNT, ++updateAppCount).commit();
                }
            }
        } else {
            Log.v(getClass().getName(),
                    "The server says there is no update available in the Android Market.");
            // Removing the key makes the count read as 0 again, so the next update the server
            // announces is offered on the first start.
            prefs.edit().remove(Prefs.UPDATE_APP_COUNT).commit();
        }
    }

    /**
     * Checks if the user should be asked to rate the app.
     * 
     * @param prefs Shared preferences
     * @param config Server configuration
     */
    private void askToRateApp(SharedPreferences prefs, ServerConfig config) {
        if (config.isAppRatingSuggested()) {
            Log.v(getClass().getName(), "The server says to ask for a rating.");
            int rateAppCount = prefs.getInt(Prefs.RATE_APP_COUNT, 0);

            // A negative count means the user has rated or declined, so the dialog is never shown
            // again. From 0 the count rises by one per fresh start while the server suggests a
            // rating, and the dialog appears when it reaches 10, after ten starts that do not show
            // it. The count is not raised while the dialog shows, so it stays at 10 and the dialog
            // returns on every fresh start until one of the listener callbacks changes the value.
            if (rateAppCount >= 0) {
                if (rateAppCount == 10) {
                    // DialogFragment.show() will take care of adding the fragment
                    // in a transaction. We also want to remove any currently showing
                    // dialogs, so make our own transaction and take care of that here.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag(RateAppReminderFragment.TAG);
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    RateAppReminderFragment newFragment = new RateAppReminderFragment();
                    newFragment.setRateAppListener(this);
                    newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
                    newFragment.show(ft, RateAppReminderFragment.TAG);
                } else {
                    prefs.edit().putInt(Prefs.RATE_APP_COUNT, ++rateAppCount).commit();
                }
            }
        } else {
            Log.v(getClass().getName(), "The server says not to ask for a rating.");
        }
    }

    /**
     * Downloads the the server configuration.
     */
    private ServerConfig downloadServerConfig() {
        // If the package lookup fails, the config URI is built with an empty version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Uri serverConfigUrl = MobileProxyUrlUtils.buildConfigurationUri(this, version);

        Log.v(getClass().getName(), "Requesting server config from " + serverConfigUrl);

        ServerConfigParser serverConfigParser = new ServerConfigParser(this,
                serverConfigUrl.toString(), null, null, 0);
        // The default instance is returned when parse throws, so callers always get an object to
        // query.
        ServerConfig config = new ServerConfig();
        try {
            config = serverConfigParser.parse();
        } catch (DalnerelException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * ActionBar compat update
     */
    @Override
    public void onContentChanged() {
        // Both menus are built up front so switching tabs only swaps them. Search type 0 is yellow
        // and 1 is white.
        final SimpleMenu yellowMenu = getActionBarMenu(true);
        final SimpleMenu whiteMenu = getActionBarMenu(false);
        final SearchActivity activity = this;

        getActivityHelper().setupActionBar(
                getSearchType() == Constants.SEARCHTYPE_YELLOW ? yellowMenu : whiteMenu, 0,
                getSearchType());

        prepareQuickActions(getSearchType() == Constants.SEARCHTYPE_YELLOW ? yellowMenu : whiteMenu,
                getSearchType());

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Ireland gets no tabs. The layout's TabHost is removed and mTabHost is set to null, and
        // every later use of mTabHost must handle that null.
        if (!LocalizationUtils.isIreland(this)) {
            mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
    
            // Setting up tabs
            mTabHost.setup();
    
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    
                @Override
                public void onTabChanged(String tabId) {
                    if (TAG_SEARCH_YELLOW.equals(tabId)) {
                        getActivityHelper().getActionBarLogo()
                                .setImageResource(R.drawable.logo_yellow);
                        getActivityHelper().getActionBarCompat()
                                .setBackgroundResource(R.drawable.actionbar_background_yellow);
                        prepareQuickActions(yellowMenu, Constants.SEARCHTYPE_YELLOW);
                            
                        ViewGroup categoryContainer = (ViewGroup) findViewById(R.id.category_block_container);
                        if(categoryContainer != null) {
                            categoryContainer.setVisibility(View.VISIBLE);
                            categoryContainer.startAnimation(AnimationUtils
                                    .loadAnimation(activity, R.anim.slide_in_right));
                        }
                    } else {
                        getActivityHelper().getActionBarLogo()
                                .setImageResource(R.drawable.logo_white);
                        getActivityHelper().getActionBarCompat()
                                .setBackgroundResource(R.drawable.actionbar_background_white);
                        prepareQuickActions(whiteMenu, Constants.SEARCHTYPE_WHITE);
                        
                        ViewGroup categoryContainer = (ViewGroup) findViewById(R.id.category_block_container);
                        if(categoryContainer != null) {
                            categoryContainer.setVisibility(View.GONE);
                        }
                    }
    
                    trackPage();
                    loadBanner();
                }
            });
    
            // Order of adding the activities is important.
            setupYellowSearchTab();
            setupWhiteSearchTab();
            setupCategoryBlock();
    
            // Restore the saved tab or fall back to the startup tab
            if (mCurrentTab != -1) {
                mTabHost.setCurrentTab(mCurrentTab);
            } else {
                mTabHost.setCurrentTabByTag(getStartupTagForTab());
            }
        } else {
            if(mTabHost != null) {
                ViewGroup root = (ViewGroup) findViewById(R.id.scroll_wrapper);
                // scroll_wrapper must be the TabHost's direct parent for removeView to detach it.
                root.removeView(mTabHost);
                mTabHost = null;
            }
            
            setupYellowSearch();
            setupCategoryBlock();
            
            ViewGroup categoryContainer = (ViewGroup) findViewById(R.id.category_block_container);
            if(categoryContainer != null) {
                categoryContainer.setVisibility(View.VISIBLE);
                categoryContainer.startAnimation(AnimationUtils
                        .loadAnimation(this, R.anim.slide_in_right));
            }
    
            loadBanner();
        }
        
        // Both flags are cleared only after the tabs and fragments exist. Later tab changes are
        // tracked, and later setup calls reuse fragments found by tag.
        fromOnCreate = false;
        forceNewFragments = false;
    }


    /**
     * This is only valid after onContentChanged has created or found the yellow search fragment.
     */
    public String getLocation() {
        return mYellowPagesSearchFragment.getLocation();
    }

    /**
     * Load the banner ad.
     */
    private void loadBanner() {
        final SearchActivity activity = this;

        AsyncTask<Void, Void, Ad> mainAddTask = new AsyncTask<Void, Void, Ad>() {
            @Override
            protected Ad doInBackground(Void... params) {
                Ad ad = null;
                Uri contentUri;

                // This reads the current tab from the background thread to choose the ad: 0 for
                // yellow, 1 for white. Without tabs the yellow ad is always requested.
                if (!LocalizationUtils.isIreland(SearchActivity.this)) {
                    contentUri = MobileProxyUrlUtils.buildMainAdUri(
                            activity, TAG_SEARCH_YELLOW.equals(mTabHost.getCurrentTabTag()) ? Constants.SEARCHTYPE_YELLOW
                                    : Constants.SEARCHTYPE_WHITE);
                } else {
                    contentUri = MobileProxyUrlUtils.buildMainAdUri(
                            activity, Constants.SEARCHTYPE_YELLOW);
                }

                Log.v(getClass().getName(), "Requesting main ad details from " + contentUri);

                AdsParser adsParser = new AdsParser(activity, contentUri.toString(), null, null, 0);

                try {
                    ad = adsParser.parse();
                } catch (DalnerelException ex) {
                    // TODO Log the exception
                }

                return ad;
            }

            @Override
            protected void onPostExecute(final Ad ad) {
                ImageView banner = (ImageView) findViewById(R.id.imageBanner);

                if (ad != null && ad.getImage() != null) {
                    ImageDownloader mImageDownloader = new ImageDownloader(activity);
                    Log.v(getClass().getName(), "Loading ad from " + ad.getImage());
                    mImageDownloader.download(ad.getImage(), banner);
                    banner.setVisibility(View.VISIBLE);
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click ping runs off the main thread and can fail silently. That
                            // way, analytics tracking and opening the ad target still happen.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        DalnerelParser.getHttpClient(activity).execute(
                                                new HttpGet(MobileProxyUrlUtils.buildAdClickUri(ad.getId())
                                                        .toString()));
                                    } catch (Exception e) {
                                    }
                                }
                            }.start();

                            // ddg tracking
                            Map<String, String> attributes = new HashMap<String, String>();
                            attributes.put("linktype", "banner");
                            attributes.put("linkvalue", ad.getAction());
                            
                            // tabHost will be null on devices where we do not show the tabs
                            if(mTabHost != null) {
                                attributes.put(
                                        "site_type",
                                        TAG_SEARCH_YELLOW.equals(mTabHost.getCurrentTabTag()) ? "ANDROID YELLOW"
                                        : "ANDROID WHITE");
                            } else {
                                attributes.put(
                                        "site_type", "ANDROID YELLOW");
                            }
                            attributes.put("site_language", Util.getLocale(activity));
                            attributes.put("page", "Homepage");
                            attributes.put("show_heading", "9999");
                            if(mTabHost != null) {
                                Analytics.getInstance()
                                    .trackEventWT(
                                            (TAG_SEARCH_YELLOW.equals(mTabHost.getCurrentTabTag()) ? "ANDROID YELLOW"
                                                    : "ANDROID WHITE") + "/Homepage",
                                            attributes);
                            } else {
                                Analytics.getInstance()
                                .trackEventWT(
                                        "ANDROID YELLOW" + "/Homepage",
                                        attributes);
                            }

                            // Launch the correct activity for the action URL.
                            Uri uri = Uri.parse(ad.getAction());
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            // Adding the package name as a category narrows matching to activities
                            // that declare that category, so "listing" URIs open inside this app.
                            if("listing".equals(uri.getScheme())) {
                                // Listings are handled by this app, so add the
                                // package name as category.
                                i.addCategory(getPackageName());
                            }
                            startActivity(i);
                        }
                    });
                } else {
                    Log.v(getClass().getName(), "No ad to display");
                    // The banner is hidden while the tab's ad is missing or has no image.
                    banner.setVisibility(View.GONE);
                }
            }
        };

        mainAddTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mStateSaved = false;
        if (mPendingConfig != null) {
            askToRateApp(prefs, mPendingConfig);
            askToUpdateApp(prefs, mPendingConfig);
            mPendingConfig = null;
        }

        // after (re)starting activity, we go back into foreground - update shared preferences
        prefsEditor.putBoolean(PlacesConstants.EXTRA_KEY_IN_BACKGROUND, false);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);

        // Reload all categories again, if at least 24 hours has passed or
        // the category icon set has changed.
        String lastUpdatePreferenceKey = (Util.getLocale(this) + "_" + Prefs.LAST_CATEGORIES_UPDATE)
                .toLowerCase();
        // This is the same default preference file as the prefs field; the local variable only
        // shadows it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = System.currentTimeMillis();
        long lastUpdate = prefs.getLong(lastUpdatePreferenceKey, 0);
        boolean missingIconSet = false;
        String iconSet = prefs.getString(Prefs.CATEGORIES_ICON_SET, null);
        // Any stored icon set other than "2", including none at all, forces one category reload.
        // Writing "2" stops the reload from repeating on later resumes.
        if(!"2".equals(iconSet)) {
            missingIconSet = true;
        }
        if(missingIconSet) {
            prefs.edit().putString(Prefs.CATEGORIES_ICON_SET, "2").commit();
        }
        // 1000 * 60 * 60 * 24 = 86,400,000 ms. A missing timestamp reads as 0, so the first resume
        // for a locale always reloads.
        if (missingIconSet || (now - lastUpdate) > (1000 * 60 * 60 * 24)) { // 24 hours
            Intent i = new Intent(this, GetCategoriesService.class);
            startService(i);
        }

        if (mLocale != null) {
            Locale cur = getResources().getConfiguration().locale;
            if (!mLocale.getLanguage().equals(cur.getLanguage())) {
                mLocale = cur;
                // Only the language part of the locale is compared. Setting this flag before
                // setContentView makes onContentChanged replace the retained fragments, so they
                // are rebuilt in the new language instead of being reused.
                forceNewFragments = true;
                setContentView(R.layout.activity_search);
            }
        }

        // For Ddg
        trackPage();

        boolean positioningEnabled = prefs.getBoolean("push", true);

        // only request activity based locations if locations preference is enabled
        if (prefs.getBoolean("enablepositioning", true) && positioningEnabled) {
            // start listening to location updates if the user has accepted this
            // policy
            toggleUpdatesWhenLocationChanges(positioningEnabled);
        }

        if (prefs.getBoolean("enablepositioning", true) && prefs.getBoolean("push", true)) {
            // get location info

            try {
                mGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                mNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            // don't start listeners if no provider is enabled
            if (!mGpsEnabled && !mNetworkEnabled) {
                // This return also skips the last-known-location check at the end of onResume. The
                // page tracking above has already run by this point.
                return;
            }

            if (mGpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsListener);
            }
            if (mNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        mNetworkListener);
            }
            // The one onCreate started is replaced, so it must stop too.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new GetLastLocation(), 20 * 1000);
        } else {
            // Remove the number of deals. This is only done here when location updates are not in use.
            ContentValues cv = new ContentValues();
            cv.put("num_deals", 0);

            mHandler.startUpdate(DalnerelContract.Categories.CONTENT_URI, cv);
        }

        // Check if the LocationManager saved a location update.
        if (lastLocationFinder != null) {
            // Only a fix within MAX_DISTANCE and newer than now minus MAX_TIME counts.
            // sendLocationToServer ignores a null result.
            Location lastKnownLocation = lastLocationFinder
                    .getLastBestLocation(PlacesConstants.MAX_DISTANCE,
                            System.currentTimeMillis() - PlacesConstants.MAX_TIME);
            sendLocationToServer(lastKnownLocation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // when activity is paused, we go into background - update shared preferences
        prefsEditor.putBoolean(PlacesConstants.EXTRA_KEY_IN_BACKGROUND, true);
        sharedPreferenceSaver.savePreferences(prefsEditor, false);

        // stop listening to location updates if positioning is enabled
        if (prefs.getBoolean("enablepositioning", true)) {
            disableLocationUpdates();
        }
        if (prefs.getBoolean("enablepositioning", true)) {
            if (mTimer != null) {
                mTimer.cancel();
            }

            // stop listening
            locationManager.removeUpdates(mNetworkListener);
            locationManager.removeUpdates(mGpsListener);

            // Clearing the flags stops a GetLastLocation that still runs from reading providers
            // for this round.
            mGpsEnabled = false;
            mNetworkEnabled = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.itemEditCategories:
            openEditCategories();
            break;
        case R.id.itemSettings:
            openPreferences();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void openPreferences() {
        Intent i = new Intent(SearchActivity.this, PreferencesActivity.class);
        startActivityForResult(i, 0);
    }

    public void openEditCategories() {
        Intent i = new Intent(SearchActivity.this, EditCategoriesActivity.class);
        startActivity(i);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mStateSaved = true;

        // Save the current tab
        savedInstanceState.putInt(STATE_CURRENT_TAB, mTabHost != null ? mTabHost.getCurrentTab() : -1);
    }

    protected void setupYellowSearch() {
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.fragment_search_yellow);
        fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // The search frame is inserted directly before the category block in scroll_wrapper, so it
        // appears above the categories. The container must exist in the layout.
        View v = findViewById(R.id.category_block_container);
        
        v.startAnimation(AnimationUtils.makeInAnimation(this, false));
        
        ViewGroup root = (ViewGroup) findViewById(R.id.scroll_wrapper);
        
        int index = root.indexOfChild(v);
        
        root.addView(fl, index);

        Intent intent = new Intent();
        intent.putExtra("com.dalnerel.searchtype", Constants.SEARCHTYPE_YELLOW);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation, FragmentManager has already restored the fragment under this tag, so
        // it is reused. A new one is created only when none exists or forceNewFragments is set.
        mYellowPagesSearchFragment = (YellowPagesSearchFragment) fm
                .findFragmentByTag(TAG_SEARCH_YELLOW);
        if (mYellowPagesSearchFragment == null || forceNewFragments) {
            mYellowPagesSearchFragment = new YellowPagesSearchFragment();
            mYellowPagesSearchFragment.setArguments(intentToFragmentArguments(intent));
            // The frame with this id must be attached before the commit, because replace looks up
            // the container by id when the transaction runs.
            fm.beginTransaction().replace(R.id.fragment_search_yellow, mYellowPagesSearchFragment, TAG_SEARCH_YELLOW).commit();
        }
    }

    protected void setupYellowSearchTab() {
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.fragment_search_yellow);
        fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(android.R.id.tabcontent)).addView(fl);

        Intent intent = new Intent();
        intent.putExtra("com.dalnerel.searchtype", Constants.SEARCHTYPE_YELLOW);

        FragmentManager fm = getSupportFragmentManager();
        mYellowPagesSearchFragment = (YellowPagesSearchFragment) fm
                .findFragmentByTag(TAG_SEARCH_YELLOW);
        if (mYellowPagesSearchFragment == null || forceNewFragments) {
            mYellowPagesSearchFragment = new YellowPagesSearchFragment();
            mYellowPagesSearchFragment.setArguments(intentToFragmentArguments(intent));
            fm.beginTransaction().replace(R.id.fragment_search_yellow, mYellowPagesSearchFragment, TAG_SEARCH_YELLOW).commit();
        }

        mTabHost.addTab(mTabHost.newTabSpec(TAG_SEARCH_YELLOW)
                .setIndicator(buildIndicator(R.string.yellowpages))
                .setContent(R.id.fragment_search_yellow));
    }

    protected void setupWhiteSearchTab() {
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.fragment_search_white);
        fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(android.R.id.tabcontent)).addView(fl);

        Intent intent = new Intent(this, WhitePagesSearchFragment.class);
        intent.putExtra("com.dalnerel.searchtype", Constants.SEARCHTYPE_WHITE);

        FragmentManager fm = getSupportFragmentManager();
        mWhitePagesSearchFragment = (WhitePagesSearchFragment) fm
                .findFragmentByTag(TAG_SEARCH_WHITE);
        if (mWhitePagesSearchFragment == null || forceNewFragments) {
            mWhitePagesSearchFragment = new WhitePagesSearchFragment();
            mWhitePagesSearchFragment.setArguments(intentToFragmentArguments(intent));
            fm.beginTransaction().replace(R.id.fragment_search_white, mWhitePagesSearchFragment, TAG_SEARCH_WHITE).commit();
        }

        mTabHost.addTab(mTabHost.newTabSpec(TAG_SEARCH_WHITE)
                .setIndicator(buildIndicator(R.string.whitepages))
                .setContent(R.id.fragment_search_white));
    }

    /**
     * The category block uses the same reuse rule as the search fragments. It replaces whatever is
     * in category_block_container.
     */
    protected void setupCategoryBlock() {
        FragmentManager fm = getSupportFragmentManager();
        mCategoryBlockFragment = (CategoryBlockFragment) fm
                .findFragmentByTag(CategoryBlockFragment.TAG);
        if (mCategoryBlockFragment == null || forceNewFragments) {
            mCategoryBlockFragment = new CategoryBlockFragment();
            // replace puts the new fragment in place of any fragment already in the container.
            fm.beginTransaction()
                    .replace(R.id.category_block_container, mCategoryBlockFragment,
                            CategoryBlockFragment.TAG).commit();
        }
    }

	private SimpleMenu getActionBarMenu(boolean yellow) {
        SimpleMenu menu = new SimpleMenu(this);
        getMenuInflater().inflate(R.menu.actionbar_activity_search, menu);
        boolean removeAR = false;
        boolean removeCategories = false;
        // Categories are hidden when both augmented reality and deals are enabled, and also on the
        // white pages menu. The augmented reality item is hidden whenever that feature is off.
        if (Util.isAugmentedRealityEnabled()) {
            if (Util.isDealsEnabled(this)) {
                removeCategories = true;
            }
        } else {
            removeAR = true;
        }
        
        // Remove categories button if we are showing the white pages tab
        if(!yellow) {
            removeCategories = true;
        }
        
        if(removeCategories) {
            menu.removeItem(R.id.itemCategories);
        }
        
        if(removeAR) {
            menu.removeItem(R.id.itemAugmentedReality);
        }
        
        return menu;
	}

    /**
     * Utility function to create tab indicator.
     * 
     * @param resId String res ID
     * @return View
     */
    private View buildIndicator(int resId) {
        // Passing mTabWidget as the parent with attach=false gives the inflated tab the widget's
        // layout params without adding it. mTabWidget must be set first, which onContentChanged
        // does before the tabs are built.
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab, mTabWidget, false);
        indicator.setText(resId);
        return indicator;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // We should rebuild options menu each time it gets displayed
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public void onRateNowClicked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 stops all future rating prompts, because askToRateApp only acts on counts of 0 or
        // more.
        prefs.edit().putInt(Prefs.RATE_APP_COUNT, -1).commit();
    }

    @Override
    public void onRemindLaterClicked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Setting 5 rather than 0 shortens the next wait. The count climbs 6, 7, 8, 9, 10 over
        // five fresh starts, and the dialog returns on the sixth.
        prefs.edit().putInt(Prefs.RATE_APP_COUNT, 5).commit();
    }

    @Override
    public void onNoThanksClicked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Declining is stored the same way as rating: -1 disables the prompt for good.
        prefs.edit().putInt(Prefs.RATE_APP_COUNT, -1).commit();
    }

    @Override
    public void onDownloadClicked() {
        // Both dialog buttons advance the update counter the same way, so the prompt follows the
        // every-third-start cycle.
        increaseUpdateAppCount();
    }

    @Override
    public void onCloseClicked() {
        increaseUpdateAppCount();
    }

    /**
     * Increase the count of when it will be asked again for downloading an
     * update of this app from the Market. Do not reset the count to 0 because
     * the server could tell this client that an update exists, but the user's
     * device does not have access to the Android Market (this may happen in
     * nearby markets).
     */
    private void increaseUpdateAppCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int updateAppCount = prefs.getInt(Prefs.UPDATE_APP_COUNT, 0);
        // This counts up from the current value instead of writing a fixed one. After the dialog
        // shows at 0 it becomes 1, which starts the three-start cycle in askToUpdateApp.
        prefs.edit().putInt(Prefs.UPDATE_APP_COUNT, ++updateAppCount).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 478 broadcasts to the widget, reloads suggestions, and reopens the preferences screen.
        if (resultCode == PreferencesActivity.RESULT_LOCALE_CHANGED) {
            // the locale has changed - update widget
            Intent i = new Intent(this, YellowWidgetProvider.class);
            i.setAction("com.dalnerel.yellowandwhitepages.LOCALE_CHANGED");
            sendBroadcast(i);

            i = new Intent(this, LoadSuggestionsService.class);
            startService(i);

            openPreferences();
        } else if (resultCode == PreferencesActivity.RESULT_USE_LOCATION_CHANGED) {
            finish();
            startActivity(new Intent(this, this.getClass()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This runs on the Timer's background thread 20 s (20 * 1000 = 20000 ms) after the listeners
     * start, if neither listener has delivered a fix. It stops both listeners and falls back to
     * the providers' cached locations. If both caches are empty, nothing is sent.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            locationManager.removeUpdates(mGpsListener);
            locationManager.removeUpdates(mNetworkListener);

            Location netLoc = null;
            Location gpsLoc = null;
            if (mGpsEnabled) {
                gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (mNetworkEnabled) {
                netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (gpsLoc != null && netLoc != null) {
                // Have both a GPS location and a network location. Pick the
                // freshest one.
                if (gpsLoc.getTime() > netLoc.getTime()) {
                    updateLocation(gpsLoc);
                } else {
                    updateLocation(netLoc);
                }
            } else if (gpsLoc != null) {
                // Have only a GPS location. Since we prefer GPS, use it.
                updateLocation(gpsLoc);
            } else if (netLoc != null) {
                // Have only a Network location. Use it.
                updateLocation(netLoc);
            }
        }
    }

    /**
     * Looks for category deals using the passed in location.
     * 
     * @param location The location to search for.
     */
    private void getCategoriesDeals(Location location) {
        // location must be non-null here. Every caller in this class passes a non-null fix.
        if(Util.isDealsEnabled(this)) {
            Intent i = new Intent(SearchActivity.this, GetCategoriesDealsService.class);
            i.putExtra("com.dalnerel.yellowandwhitepages.extra.LATITUDE", location.getLatitude());
            i.putExtra("com.dalnerel.yellowandwhitepages.extra.LONGITUDE", location.getLongitude());
            startService(i);
        }
    }

    /**
     * Sends a notification to the server that this client has moved to a new
     * location.
     * 
     * @param location The new location of this client.
     */
    private void sendLocationToServer(Location location) {
        // A null location is dropped without starting the service.
        if (location != null) {
            // Hand the new location to the location update service.
            Intent updateServiceIntent = new Intent(SearchActivity.this,
                    PlacesConstants.SUPPORTS_FROYO ? LocationUpdateService.class
                            : EclairLocationUpdateService.class);
            updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION, location);

            startService(updateServiceIntent);
        }
    }

    /**
     * GA page tracking.
     */
    private void trackPage() {
        // fromOnCreate is still true while onContentChanged sets the first tab. The onTabChanged
        // that setCurrentTab fires therefore records nothing, and the page view is recorded once
        // from onResume instead.
        if (!fromOnCreate) {
            if (mTabHost == null || TAG_SEARCH_YELLOW.equals(mTabHost.getCurrentTabTag())) {
                Analytics.getInstance().trackPageViewWT("ANDROID YELLOW" + "/Homepage", "_mainreq",
                        "1", "site_type", "ANDROID YELLOW", "site_language", Util.getLocale(this),
                        "page", "Homepage");
                Analytics.getInstance().trackPageView("Yellow_Homepage");
            } else { // White pages
                Analytics.getInstance().trackPageViewWT("ANDROID WHITE" + "/Homepage", "_mainreq",
                        "1", "site_type", "ANDROID WHITE", "site_language", Util.getLocale(this),
                        "page", "Homepage");
                Analytics.getInstance().trackPageView("White_Homepage");
            }
        }
    }

    /**
     * Sends location update to relevant locations services.
     * @param location The new location of the user.
     */
    private void updateLocation(Location location) {
        // The order is fixed: the server is told about the move first, then category deals are
        // looked up for the same location. This may run on the Timer thread as well as the main
        // thread.
        sendLocationToServer(location);
        getCategoriesDeals(location);
    }
}
