/*
 * Shows one page-extendable list of search results read from a content provider and asks the
 * parent ResultActivity's DalnerelService to fetch more. Arguments are read in onCreate.
 * onActivityCreated then builds a SingleResultAdapter over a cursor and starts the search once, if
 * the service is bound. The queryDone flag is mirrored to the parent and kept in saved state so a
 * search is started only once. While the fragment is resumed, countReceiver takes result
 * broadcasts (item count, info message) and a service-bound notice, which starts a search that is
 * still pending. Clicking an ad row opens its action; clicking any other row opens the yellow or
 * white listing screen.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.SingleResultAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.ResultActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.WhiteListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract list of search results read from the content provider at the URI passed in the
 * arguments. Queries go through the parent ResultActivity's DalnerelService, and result counts come
 * back as broadcasts.
 */
public abstract class ResultListFragment extends ExtendableListFragment {

    /**
     * Keys shared by the fragment arguments, the saved state and the intents sent to the listing
     * screen.
     */
    public static final String EXTRA_URI = "com.dalnerel.uri";
    public static final String EXTRA_TYPE = "com.dalnerel.extra.searchtype";
    public static final String EXTRA_LATITUDE = "com.dalnerel.extra.latitude";
    public static final String EXTRA_LONGITUDE = "com.dalnerel.extra.longitude";
    public static final String EXTRA_WHERE = "com.dalnerel.extra.where";
    public static final String EXTRA_WHOWHAT = "com.dalnerel.extra.whowhat";
    public static final String EXTRA_INFOORGEO = "com.dalnerel.extra.infoorgeo";
    public static final String EXTRA_CITYFROMGEOLOC = "com.dalnerel.cityfromgeoloc";
    public static final String EXTRA_SEARCHTYPE = "com.dalnerel.searchtype";
    public static final String EXTRA_QUERYDONE = "com.dalnerel.querydone";
    /**
     * These two values play two roles: as type they pick a yellow (TYPE_INFO) or white (TYPE_GEO)
     * search in query, and as infoOrGeo they pick the info or geo variant, which is sent to the
     * service and matched again in countReceiver.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_GEO = 1;
    /**
     * Filled by loadIntentExtras; a latitude or longitude of -1 means no position and is sent to
     * the service as null.
     */
    private Uri uri = null;
    private Integer searchType = null;
    private Double latitude = null;
    private Double longitude = null;
    private Integer type = null;
    protected String whowhat = null;
    protected String where = null;
    private Integer infoOrGeo = null;
    private String cityFromGeoloc = null;
    /**
     * Banner text. The location-disabled text set in onCreate wins over a service message, because
     * countReceiver only fills this when it is still null.
     */
    protected String infoMessage = null;
    /**
     * Appended to SELECTION only for the listing screen, so that screen sees listings and no ads.
     */
    static final String SELECTION_AND_WITHOUT_ADS = " AND (type IS NOT 'ad')";
    /**
     * True once a search has been started for this fragment; change it through setQueryDone so the
     * parent stays in step.
     */
    public boolean queryDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Global.isLocationAvailable(getActivity(), null)) {
            infoMessage = getActivity().getString(R.string.location_disabled);
        }
        // Must run in onCreate, because onActivityCreated queries with uri and searchType.
        loadIntentExtras();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activitylist, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(Color.WHITE);
        // The cursor keeps ad rows, because only SELECTION is applied here. SELECTION only drops
        // rows whose aroundMeWhat starts with "id:".
        setListAdapter(new SingleResultAdapter(
                getActivity(),
                getActivity().getContentResolver().query(
                        uri,
                        null,
                        SELECTION,
                        null, null), searchType));

        // A queryDone of true from the arguments is never cleared by the saved value; only a false
        // one is replaced.
        if (savedInstanceState != null) {
            if(!queryDone) {
                setQueryDone(savedInstanceState.getBoolean(EXTRA_QUERYDONE));
            }
            infoMessage = savedInstanceState.getString("com.dalnerel.extra.infomessage");
            updateInfoMessage();
        }

        // If the service is not bound yet, the search starts later, when countReceiver gets the
        // service-bound broadcast.
        if (getDalnerelService() != null && !queryDone) {
            setQueryDone(true);
            query(getPage());
        } else {
            Log.v(getClass().getName(), "DalnerelService is null!");
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Results and the service-bound notice reach this fragment only between onResume and
        // onPause, so the banner is refreshed here from any state set meanwhile.
        getActivity().registerReceiver(countReceiver, new IntentFilter("com.dalnerel.results"));
        getActivity().registerReceiver(countReceiver, new IntentFilter("com.dalnerel.truvoserviceboundtoresultactivity"));
        updateInfoMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(countReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated gives the next view a new adapter.
        ((SingleResultAdapter) getListAdapter()).unregisterFavoritesObserver();
    }

    /**
     * getParent casts the host activity, so this fragment must be hosted by a ResultActivity; the
     * parent keeps one flag per infoOrGeo value.
     */
    protected void setQueryDone(boolean done) {
        queryDone = done;
        getParent().setQueryDone(infoOrGeo, done);
    }

    protected void loadIntentExtras() {
        // EXTRA_URI is required, because Uri.parse throws on a null string.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        uri = Uri.parse(intent.getStringExtra(EXTRA_URI));
        Log.v(getClass().getName(), "URI: "+ uri);

        // Defaults: searchType is yellow and infoOrGeo is 0 (TYPE_INFO). A type of -1 matches no
        // case in query, so no search is sent.
        searchType = intent.getIntExtra(EXTRA_SEARCHTYPE, Constants.SEARCHTYPE_YELLOW);
        latitude = intent.getDoubleExtra(EXTRA_LATITUDE, -1);
        longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, -1);
        type = intent.getIntExtra(EXTRA_TYPE, -1);
        whowhat = intent.getStringExtra(EXTRA_WHOWHAT);
        where = intent.getStringExtra(EXTRA_WHERE);
        Log.v(getClass().getName(), "Where: "+ where);
        infoOrGeo = intent.getIntExtra(EXTRA_INFOORGEO, 0);
        // Lets the caller state that the search was already started, which stops onActivityCreated
        // from starting another.
        queryDone = intent.getBooleanExtra(EXTRA_QUERYDONE, false);
        cityFromGeoloc = intent.getStringExtra(EXTRA_CITYFROMGEOLOC);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cursor holds ad rows as well, so position indexes all rows, ads included.
        Cursor c = ((CursorAdapter) getListAdapter()).getCursor();
        if (c != null && !c.isClosed()) {
            c.moveToPosition(position);
            String type = c.getString(c.getColumnIndex("type"));
            String listingId = c.getString(c.getColumnIndex("listingId"));
            String mySiteId = c.getString(c.getColumnIndex("mySiteId"));
            String shortPageId = c.getString(c.getColumnIndex("shortPageId"));
            String customerId = c.getString(c.getColumnIndex("customerId"));
            // An ad click sends a web analytics event built from the banner's columns, with the
            // listing id made as "BNR_" plus the ad id, then opens the ad's action URI.
            if ("ad".equalsIgnoreCase(type)) {
                String action = c.getString(c.getColumnIndex("action"));
                String bannerId = c.getString(c.getColumnIndex("adId"));
                Map<String, String> args = new HashMap<String, String>();
                args.put("linktype", "banner");
                args.put("linkvalue", action);
                args.put("show_jobId", bannerId);
                args.put("show_listingId", "BNR_" + bannerId);
                args.put("show_subscriberId", customerId);
                args.put("show_heading", "9999");
                args.put("site_type", searchType==Constants.SEARCHTYPE_YELLOW?"ANDROID YELLOW":"ANDROID WHITE");
                args.put("site_language", Util.getLocale(getActivity()));
                args.put("page", "Search Results");
                Analytics.getInstance().trackEventWT((searchType==Constants.SEARCHTYPE_YELLOW?"ANDROID YELLOW":"ANDROID WHITE") + "/Search Results", args);
                Uri intentUri = Uri.parse(action);
                final Intent i = new Intent(Intent.ACTION_VIEW, intentUri);
                // An intent only matches filters that declare all of its categories, so a
                // "listing:" action reaches only activities that list this package name as a
                // category.
                if ("listing".equals(intentUri.getScheme())) {
                    i.addCategory(getActivity().getPackageName());
                }

                // With no activity for the action, the exception is printed and the click does
                // nothing more.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe){
                    anfe.printStackTrace();
                }

            } else {
                // The yellow search type opens the yellow listing screen; any other value opens the
                // white one.
                final Intent i = new Intent(getActivity(), searchType == Constants.SEARCHTYPE_YELLOW ? YellowListingActivity.class
                        : WhiteListingActivity.class);
                // A view tag holds a 1-based number, so the tag "3" becomes position 2. Without a
                // tag the list position is passed, and that position counts ads.
                String tag = (String) v.getTag();
                i.putExtra(ListingActivity.EXTRA_POSITION, tag != null ? Integer.parseInt(tag) - 1 : position);
                i.putExtra(ListingActivity.EXTRA_URI, uri.toString());
                // The listing screen pages its own cursor with ads removed and may search for more
                // rows by itself.
                i.putExtra(ListingActivity.EXTRA_SELECTION, SELECTION + SELECTION_AND_WITHOUT_ADS);
                i.putExtra(ListingActivity.EXTRA_AUTO_SEARCH_MORE, true);
                i.putExtra(EXTRA_SEARCHTYPE, searchType);
                i.putExtra(EXTRA_LATITUDE, latitude);
                i.putExtra(EXTRA_LONGITUDE, longitude);
                i.putExtra(EXTRA_WHERE, where);
                i.putExtra(EXTRA_WHOWHAT, whowhat);
                i.putExtra(EXTRA_CITYFROMGEOLOC, cityFromGeoloc);
                i.putExtra("com.dalnerel.extra.listingId", listingId);
                i.putExtra("com.dalnerel.extra.mySiteId", mySiteId);
                i.putExtra("com.dalnerel.extra.listingId", listingId);
                i.putExtra("com.dalnerel.extra.shortPageId", shortPageId);
                i.putExtra("com.dalnerel.extra.customerId", customerId);
                i.putExtra("com.dalnerel.hasdeal", c.getString(c.getColumnIndex("hasDeals")));

                startActivity(i);
            }
        }
    }

    @Override
    protected void loadPage(int page) {
        // The base class calls this for more rows; query sends totalItemCount as the offset.
        query(page);
    }

    /**
     * Ads and the loading footer are no results: paging counts the listings held, which are also
     * the offset of the next page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: a cursor with 22 rows, 2 of them ads, plus a footer gives totalItemCount 23, so
        // 20 listings are loaded and others is 3; the base sees a total of 20 and visibleItemCount
        // minus 3.
        int others = totalItemCount - listingsLoaded();
        super.onScroll(view, firstVisibleItem, visibleItemCount - others, totalItemCount - others);
    }

    private int listingsLoaded() {
        // Integer.MAX_VALUE scans the whole cursor; with no adapter the cursor is null and the
        // count is 0.
        return listingsBefore(getListAdapter() == null ? null : ((CursorAdapter) getListAdapter()).getCursor(), Integer.MAX_VALUE);
    }

    /** The listings among the cursor's rows before end, ads left out. */
    static int listingsBefore(Cursor c, int end) {
        int listings = 0;
        // The loop stops at the first null or closed cursor, or when moveToPosition fails past the
        // last row, and returns the count so far. It also moves the cursor.
        for (int i = 0; i < end && c != null && !c.isClosed() && c.moveToPosition(i); i++) {
            // A row with a null type counts as a listing, since equalsIgnoreCase(null) is false.
            if (!"ad".equalsIgnoreCase(c.getString(c.getColumnIndex("type")))) {
                listings++;
            }
        }
        return listings;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated, so a recreated fragment neither searches again nor loses
        // its banner.
        outState.putBoolean(EXTRA_QUERYDONE, queryDone);
        outState.putString("com.dalnerel.extra.infomessage", infoMessage);
    }

    public void query(Integer page) {
        Log.v(getClass().getName(), "Querying...");
        // The typed place wins; otherwise the city found from geolocation is used. The
        // "geo_spec_sortable" sort is only sent for the info variant when a place was typed.
        String whereInfo = (where == null) ? cityFromGeoloc : where;
        Log.v(getClass().getName(), "Using as city for search: "+cityFromGeoloc);
        // type is set in loadIntentExtras; a value other than TYPE_INFO or TYPE_GEO sends nothing.
        switch (type) {
        case TYPE_INFO:
            if (getDalnerelService() != null) {
                // The infoOrGeo value passed last comes back as the broadcast's type extra, which
                // countReceiver compares with this fragment's own value.
                if (infoOrGeo == TYPE_INFO) {
                    getDalnerelService().searchYellowPagesASync(
                            Util.getCountry(Util.getApplicationCountry()), whowhat, whereInfo, "0",
                            Util.getLocale(getActivity()), totalItemCount + "",
                            where == null ? null : "geo_spec_sortable", "xml", latitude == -1 ? null : latitude.toString(),
                            longitude == -1 ? null : longitude.toString(), TYPE_INFO, true);
                } else {
                    // The geo variant sends where as is, even when it is null, and always asks for
                    // the geo sort.
                    getDalnerelService().searchYellowPagesASync(Util.getCountry(Util.getApplicationCountry()), whowhat, where, "0",
                            Util.getLocale(getActivity()), totalItemCount + "",
                            "geo_spec_sortable", "xml", latitude == -1 ? null : latitude.toString(),
                            longitude == -1 ? null : longitude.toString(), TYPE_GEO, true);
                }
            }
            break;
        case TYPE_GEO:
            if (getDalnerelService() != null) {
                if (infoOrGeo == TYPE_INFO) {
                    getDalnerelService().searchWhitePagesASync(
                            Util.getCountry(Util.getApplicationCountry()), whowhat, whereInfo, "0",
                            Util.getLocale(getActivity()), totalItemCount + "",
                            where == null ? null : "geo_spec_sortable", "xml", latitude == -1 ? null : latitude.toString(),
                            longitude == -1 ? null : longitude.toString(), TYPE_INFO);
                } else {
                    getDalnerelService().searchWhitePagesASync(Util.getCountry(Util.getApplicationCountry()), whowhat, where, "0",
                            Util.getLocale(getActivity()), totalItemCount + "",
                            "geo_spec_sortable", "xml", latitude == -1 ? null : latitude.toString(),
                            longitude == -1 ? null : longitude.toString(), TYPE_GEO);
                }
            }
            break;
        }
    }

    public abstract void logCall(String number, String listingId, String position);

    protected DalnerelService getDalnerelService() {
        return getParent() != null ? getParent().dalnerelService : null;
    }

    protected BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            Global.d(null, "i: " + i);
            // The action is one of the two registered in onResume.
            if (i.getAction().equals("com.dalnerel.results")) {
                Log.v(getClass().getName(), "ACTION_RESULTS received in ResultListActivity");
                // Only the first message is kept, so later broadcasts do not replace a banner that
                // is already showing.
                if (infoMessage == null) {
                    infoMessage = i.getStringExtra("com.dalnerel.extra.infomessage");
                }
                int infoOrGeoFromIntent = i.getIntExtra("com.dalnerel.extra.type", -1);
                int pageType = i.getIntExtra("com.dalnerel.extra.pagetype", -1);
                Log.v(getClass().getName(), ":: "+infoOrGeoFromIntent + " "+pageType + " "+infoOrGeo + " "+type);
                // Results for the other variant or page type still refresh the banner, but only
                // matching ones set itemCount (-1 if absent) and end the loading state.
                if (infoOrGeo == infoOrGeoFromIntent && type == pageType) {
                    Log.v(getClass().getName(), "Setting itemCount to "+i.getIntExtra("com.dalnerel.extra.itemcount", -1));
                    itemCount = i.getIntExtra("com.dalnerel.extra.itemcount", -1);
                    loadingRestOfList = false;
                    replaceEmptyView();
                }
                updateInfoMessage();
            } else if (i.getAction().equals("com.dalnerel.truvoserviceboundtoresultactivity")) {
                Log.v(getClass().getName(), "Query done? " + (queryDone ? "true" : "false") + " " + infoOrGeo);
                // Starts the search that onActivityCreated deferred because the service was not
                // bound; queryDone stops a repeat.
                if (!queryDone) {
                    setQueryDone(true);
                    query(getPage());
                }
            }
        }
    };
    
    @Override
    protected boolean isListExtendable() {
    	// Lets the base class page in more results as the list scrolls.
    	return true;
    }

    /**
     * Unlike the other entry points, this ignores queryDone and always sends a new search.
     */
    public void forceQuery() {
        Log.v(getClass().getName(), "forceQuery/Querydone? "+(queryDone ? "true" : "false"));
        setQueryDone(true);
        query(getPage());
    }

    protected ResultActivity getParent() {
        return (ResultActivity) getActivity();
    }

    /**
     * NOT LIKE on a NULL value gives NULL, not true, so the IS NULL test is needed to keep rows
     * without aroundMeWhat.
     */
    private static final String SELECTION = "(aroundMeWhat IS NULL OR aroundMeWhat NOT LIKE 'id:%')";

    private void updateInfoMessage() {
        View rootView = getView();
        // getView is null before the view is created or after it is destroyed; the message shows
        // up when onResume runs it again.
        if (rootView == null) {
            return;
        }
        // An empty message hides the banner, the same as a null one.
        if (infoMessage != null && infoMessage.length() > 0) {
            Log.v(getClass().getName(), "Showing infoMessage: " + infoMessage);
            ((TextView) rootView.findViewById(R.id.infoMessageText)).setText(infoMessage);
            rootView.findViewById(R.id.infoMessage).setVisibility(View.VISIBLE);
        } else {
            Log.v(getClass().getName(), "Hiding infoMessage");
            rootView.findViewById(R.id.infoMessage).setVisibility(View.GONE);
        }
    }
}
