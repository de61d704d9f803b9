/*
 * Shows the details of one directory listing, loaded by listingId from a content-provider table,
 * and turns its phone, mobile, free-call, fax, web, email and folder fields into rows that are
 * tracked and then dispatched when clicked. onCreate reads the arguments, and onActivityCreated
 * starts an async query whose token-0 result fills the screen, records the visit in the history
 * table and starts two services, one for deals and one for reviews, whose results come back
 * through detachable result receivers. Sharing asks a bound service to shorten the page URL. A
 * broadcast carrying the shortened URL then opens a chooser dialog, which either sends plain text
 * or posts to Facebook once a session exists. Saving opens a dialog that either writes a contact
 * through the old Contacts API or copies the row into the favorites table. Subclasses supply page
 * tracking, and `instanceof YellowPagesListingItemFragment` picks the yellow or white label in
 * analytics.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Contacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookConnector;
import com.facebook.android.SessionEvents;
import com.dalnerel.yellowandwhitepages.adapter.IntentChooserAdapter;
import com.dalnerel.yellowandwhitepages.adapter.ReviewsAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.GetDealService;
import com.dalnerel.yellowandwhitepages.service.GetReviewsService;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.AbstractListingFragment;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.ReviewsFragment;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.WhiteListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.ui.widget.MapImageView;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.DetachableResultReceiver;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

/**
 * Abstract detail screen. It is its own click listener for every action row, which it tells apart
 * through the ViewHolder tag, and its own listener for the single async query that loads the row.
 */
public abstract class ListingItemFragment extends AbstractListingFragment implements View.OnClickListener,
        NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Intent extra keys. They are read in loadIntents and written again into the return intent
     * built when the map is opened. When the search type is missing it defaults to
     * Constants.SEARCHTYPE_YELLOW.
     */
    public static final String EXTRA_SEARCHTYPE = "com.dalnerel.searchtype";

    /**
     * Read into where and forwarded to the folder results screen as its wt_where extra.
     * EXTRA_WHOWHAT below goes the same way as wt_what.
     */
    public static final String EXTRA_WHERE = "com.dalnerel.extra.where";

    public static final String EXTRA_WHOWHAT = "com.dalnerel.extra.whowhat";

    /**
     * This key and EXTRA_LONGITUDE are only written here, into the return intent handed to the map
     * screen, carrying the listing's own coordinates.
     */
    public static final String EXTRA_LATITUDE = "com.dalnerel.extra.latitude";

    public static final String EXTRA_LONGITUDE = "com.dalnerel.extra.longitude";

    /**
     * Key of the listing row. Every query in this class selects on listingId=? with this value as
     * the argument.
     */
    public static final String EXTRA_LISTINGID = "com.dalnerel.extra.listingId";

    /**
     * Carries TYPE_SEARCH, TYPE_FAVORITES or TYPE_HISTORY. It is stored in type and is otherwise
     * only forwarded in the map's return intent.
     */
    public static final String EXTRA_CONTEXT = "com.dalnerel.context";

    /**
     * Stored in cityFromGeoloc for subclasses; nothing in this class reads it after that.
     */
    public static final String EXTRA_CITYFROMGEOLOC = "com.dalnerel.cityfromgeoloc";

    /**
     * A parcelled Intent. When it is present, the back key starts it and finishes the host instead
     * of doing a plain back.
     */
    public static final String EXTRA_PENDINGINTENT = "com.dalnerel.extra.pendingintent";

    /**
     * Provider table to read the listing from. A missing or empty value falls back to
     * "listingitem".
     */
    public static final String EXTRA_TABLE = "com.dalnerel.extra.table";

    /**
     * Application id passed to FacebookConnector in onActivityCreated.
     */
    private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";

    /**
     * The only permission requested at Facebook login. postMessage needs it to write to the user's
     * wall.
     */
    private static final String FACEBOOK_PERMISSION = "publish_stream";

    /**
     * Values for EXTRA_CONTEXT. TYPE_SEARCH is the default when the extra is
     * missing.
     */
    public static final int TYPE_SEARCH = 0;

    public static final int TYPE_FAVORITES = 1;

    public static final int TYPE_HISTORY = 2;

    /**
     * Request code for the all-reviews screen. onActivityResult uses it to tell that result apart
     * from the Facebook login callback, which receives every other code.
     */
    protected static final int REQUEST_ALL_REVIEWS = 832;

    /**
     * Static, so ChooseIntentDialogFragment can reach it without a reference to this fragment.
     * Each onAttach replaces it with an adapter built for the newest host.
     */
    protected static IntentChooserAdapter intentChooserAdapter = null;

    /**
     * Filled by loadScreenFromCursor and refilled by createContact. It is used in the share text,
     * in the all-reviews intent and as the contact name.
     */
    protected String businessName;

    /**
     * Street, city and zip are kept apart so each screen can join them in its own format: the
     * address view, itemAddress and the contact's postal entry.
     */
    protected String streetAddress;

    protected String locality;

    protected String zip;

    /**
     * Landline numbers split on ';'. It may be null when the column is empty, which the loops
     * below check before iterating.
     */
    protected String[] fixNumbers = null;

    /**
     * Null when the argument is missing. String.valueOf then turns it into the literal text "null"
     * in the selection arguments, so the queries match no real row.
     */
    protected String listingId = null;

    /**
     * Boxed Integer. It is unboxed when compared with the search-type constants in the map click
     * handler, and loadIntents sets it before any such click.
     */
    private Integer searchType = null;

    private Integer type = null;

    protected String table = null;

    /**
     * Folder link, folder id and heading id come from the row and are passed unchanged to
     * FolderResultsActivity when the folder row is clicked.
     */
    private String folderUrl = null;

    private String folderId = null;

    private String headingId = null;

    /**
     * Search terms from the arguments, kept only so the folder screen can report them.
     */
    private String where = null;

    private String whowhat = null;

    /**
     * Folder-specific query and coordinates from the row. They become the folder screen's
     * querywhatwho, latitude and longitude extras.
     */
    private String folderWhere = null;

    private String folderLatitude = null;

    private String folderLongitude = null;

    /**
     * Both buttons are bound in onCreateView to actionSave and actionShare.
     */
    protected Button buttonSave = null;

    protected Button buttonShare = null;

    /**
     * The listing's own coordinates, as strings from the row. The map is shown only when
     * Util.areValidGeoCoords accepts both.
     */
    private String listingItemLatitude = null;

    private String listingItemLongitude = null;

    /**
     * Back target from EXTRA_PENDINGINTENT. onKeyDown consumes the back key only when this is
     * non-null.
     */
    private Intent pendingIntent = null;

    /**
     * One-line address in the form "street, zip locality", sent to the all-reviews screen as its
     * address extra.
     */
    protected String itemAddress = null;

    /**
     * listingId as stored in the loaded row, not as passed in; it is what the all-reviews intent
     * carries.
     */
    protected String itemListingId = null;

    /**
     * First landline, or the first mobile if there are no landlines. Once set it is not
     * overwritten, and goShare puts it into the share text.
     */
    protected String firstNumber = null;

    /**
     * Share text built by goShare. postMessageInThread later reads it from its worker thread.
     */
    protected String content;

    /**
     * Created in onActivityCreated, so sharing to Facebook and the login callback in
     * onActivityResult rely on that having run.
     */
    private FacebookConnector facebookConnector;

    /**
     * Page address shortened before sharing: the locale's base URL from DalnerelService.BASEURL
     * with the row's prettyDetailsUrl appended.
     */
    protected String url = null;

    protected String cityFromGeoloc = null;

    /**
     * Bound to the looper of the thread that constructs the fragment. The Facebook worker thread
     * posts its success toast through it instead of touching the UI itself.
     */
    private final Handler mFacebookHandler = new Handler();

    /**
     * Read from the row just before the reviews service starts. Both that request and the later
     * reviews query are keyed by it.
     */
    protected String customerId;

    /**
     * Posted to mFacebookHandler only after postMessageOnWall returns without throwing.
     */
    final Runnable mUpdateFacebookNotification = new Runnable() {
        public void run() {
            Toast.makeText(mActivity, "Facebook updated !", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Image of the listing's location. Clicking it opens the yellow or white map screen.
     */
    protected MapImageView mMap;

    /**
     * Current host activity. onAttach and onCreate both set it, and every content resolver,
     * service and toast call goes through it.
     */
    private Activity mActivity;

    /**
     * Root of the inflated layout. All later findViewById calls go through it, so onCreateView
     * must have run before the query result or any service result arrives.
     */
    private View mRootView;

    /**
     * Set only by the broadcast receiver, just before goShare formats it into the share text.
     */
    protected String shortenedUrl = null;

    /**
     * Receives the shortened URL and continues the share flow, on the shown page only: the pager
     * keeps its neighbours resumed, and the broadcast does not say which page asked.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both conditions must hold: the broadcast must carry a shortened URL and this page
            // must be the one shown. Otherwise the broadcast is ignored and no dialog opens.
            if (intent.getStringExtra("com.dalnerel.extra.bitly.shortened") != null && isReallyVisible()) {
                shortenedUrl = intent.getStringExtra("com.dalnerel.extra.bitly.shortened");
                goShare();
            }
        }
    };

    /**
     * Created when reviews arrive. It renders at most three rows into the listing's own layout
     * rather than backing a list view.
     */
    private CursorAdapter mReviewsAdapter;

    /**
     * Cursor of the customer's reviews, newest first. startManagingCursor hands its lifecycle to
     * the host activity.
     */
    private Cursor mReviewsCursor;

    /**
     * Public and nullable. actionShare checks it because the binding may not have connected yet.
     */
    public DalnerelService dalnerelService = null;

    /**
     * Built once in onCreate. Because the instance is retained, these receivers outlive
     * configuration changes and the services keep a valid target.
     */
    private DetachableResultReceiver dealResultReceiver;

    private DetachableResultReceiver reviewsResultReceiver;

    /**
     * Async query helper. Query results come back to this fragment's onQueryComplete.
     */
    private NotifyingAsyncQueryHandler mHandler;

    /**
     * Keeps dalnerelService in step with the binding: set on connect, cleared on disconnect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            dalnerelService = ((DalnerelService.DalnerelBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            dalnerelService = null;
        }
    };

    /**
     * The fragment is retained, so each new host after a configuration change replaces the one
     * it was created with, in mActivity and in the share dialog's adapter.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The adapter is static and is replaced on every onAttach. ChooseIntentDialogFragment
        // reads it from there.
        intentChooserAdapter = new IntentChooserAdapter(mActivity);
    }

    /**
     * Reads the arguments once, then retains the instance, so the values loaded here and the
     * receivers created below survive recreation of the host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        loadIntents();
        setRetainInstance(true);
        // Each receiver gets a Handler on the creating thread, which is the thread its
        // onReceiveResult callbacks run on.
        dealResultReceiver = new DetachableResultReceiver(new Handler());
        dealResultReceiver.setReceiver(new DealResultReceiver());
        reviewsResultReceiver = new DetachableResultReceiver(new Handler());
        reviewsResultReceiver.setReceiver(new ReviewsResultReceiver());
    }

    /**
     * Nothing to do here: this fragment only issues queries through mHandler, never updates or
     * deletes.
     */
    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {

    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {

    }

    /**
     * Token 0 is the only query started, in onActivityCreated, and its cursor is handed on and
     * closed in loadScreenFromCursor. Any other token just has its cursor closed.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (token == 0) {
            loadScreenFromCursor(cursor);
        } else {
            cursor.close();
        }
    }

    /**
     * Runs after the host exists, so the connector and the query helper can use mActivity. It
     * starts the load of the listing row.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        facebookConnector = new FacebookConnector(FACEBOOK_APPID, mActivity, mActivity,
                new String[] {
                    FACEBOOK_PERMISSION
                });
        mHandler = new NotifyingAsyncQueryHandler(mActivity.getContentResolver(), this);
        // The selection listingId=? takes getSelectionArgs, for example listingId "123" gives the
        // argument array ["123"]. The result arrives in onQueryComplete with token 0.
        mHandler.startQuery(0, null, getUri(), null, "listingId=?", getSelectionArgs(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent. The fragment manager attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activitylistingitem, null);

        mMap = (MapImageView) rootView.findViewById(R.id.mapAddress);
        buttonSave = (Button) rootView.findViewById(R.id.buttonSave);
        buttonShare = (Button) rootView.findViewById(R.id.buttonShare);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSave(v);
            }
        });
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionShare(v);
            }
        });

        // Stored for loadScreenFromCursor and the result receivers, which fill this view later,
        // after their async work completes.
        mRootView = rootView;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is bound only between onResume and onPause. dalnerelService is non-null only
        // while connected.
        Intent bindIntent = new Intent(mActivity, DalnerelService.class);
        mActivity.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered only while resumed, so shortening results that arrive while paused are not
        // received.
        mActivity.registerReceiver(receiver,
                new IntentFilter("com.dalnerel.action.shorten"));
    }

    /**
     * Undoes onResume in reverse order. Each call throws IllegalArgumentException if the receiver
     * was not registered or the service not bound, and that case is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            mActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // EMPTY
        }
        try {
            mActivity.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // EMPTY
        }
    }

    /**
     * Fragment has no key callback of its own, so this runs only where a caller passes key events
     * in. It returns true when it consumed the back key, otherwise false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (pendingIntent != null)) {
            startActivity(pendingIntent);
            mActivity.finish();
            return true;
        }
        return false;
    }

    /**
     * Turns the fragment arguments back into an Intent so the same extra keys and defaults work as
     * for an activity. It runs from onCreate, before any query uses listingId or table.
     */
    protected void loadIntents() {

        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        listingId = intent.getStringExtra(EXTRA_LISTINGID);
        Log.v(getClass().getName(), "ListingID: " + listingId);
        // Missing extras fall back to SEARCHTYPE_YELLOW and TYPE_SEARCH.
        searchType = intent.getIntExtra(EXTRA_SEARCHTYPE, Constants.SEARCHTYPE_YELLOW);
        type = intent.getIntExtra(EXTRA_CONTEXT, TYPE_SEARCH);
        table = intent.getStringExtra(EXTRA_TABLE);
        pendingIntent = (Intent) intent.getParcelableExtra(EXTRA_PENDINGINTENT);
        // An empty table name is treated like a missing one, so getUri always has a non-empty path
        // segment.
        if ((table == null) || (table.length() == 0)) {
            table = "listingitem";
        }
        where = intent.getStringExtra(EXTRA_WHERE);
        whowhat = intent.getStringExtra(EXTRA_WHOWHAT);
        cityFromGeoloc = intent.getStringExtra(EXTRA_CITYFROMGEOLOC);
    }

    /**
     * A literal selection with the value quoted by sqlEscapeString. For example, listingId 12
     * gives listingId='12', and an embedded quote is doubled. It is used only in the return
     * intent, which carries a selection string without separate arguments.
     */
    private String getSelection() {
        return "listingId=" + DatabaseUtils.sqlEscapeString(String.valueOf(listingId));
    }

    /**
     * A single argument for the "listingId=?" placeholder used by the queries here and by the deal
     * query.
     */
    private String[] getSelectionArgs() {
        return new String[] {
            String.valueOf(listingId)
        };
    }

    /**
     * Provider URI of the current table. For example, table "listingitemhistory" gives the legacy
     * authority followed by /listingitemhistory.
     */
    private Uri getUri() {
        return Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + table);
    }

    /**
     * Copies the current row into the favorites or history table. It deletes any row there with
     * the same listingId and then inserts the copy, so each target holds at most one row per
     * listing. A null, closed or empty cursor copies nothing.
     */
    protected void copyTo(boolean toFavorites) {
        Log.v(getClass().getName(), "Table: " + table + " ListingId: " + listingId);
        Cursor c = mActivity.getContentResolver().query(getUri(), null, "listingId=?",
                getSelectionArgs(), null);
        if ((c != null) && (!c.isClosed())) {
            if (c.getCount() == 0) {

                c.close();
            } else {
                c.moveToFirst();
                // Every column is copied as a string, so the target table receives text values for
                // all columns except hasDeals.
                int count = c.getColumnCount();
                ContentValues cv = new ContentValues();
                for (int i = 0; i < count; i++) {
                    // hasDeals is left out of the copy.
                    if (!c.getColumnName(i).equals("hasDeals")) {
                        cv.put(c.getColumnName(i), c.getString(i));
                    }
                }
                // Only history copies get a fresh timestamp in milliseconds; favorites keep
                // whatever the row carried.
                if (!toFavorites) {
                    cv.put("timestamp", System.currentTimeMillis());
                }
                c.close();

                // The delete must come before the insert. Reversing them would remove the row just
                // inserted.
                mActivity.getContentResolver().delete(
                        Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/"
                                + (toFavorites ? "listingitemfavorite"
                                        : "listingitemhistory")),
                        "listingId=?", new String[] {
                            String.valueOf(cv.getAsString("listingId"))
                        });
                mActivity.getContentResolver().insert(
                        Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/"
                                + (toFavorites ? "listingitemfavorite"
                                        : "listingitemhistory")), cv);
                // Notifies observers of the target table so lists showing favorites or history
                // reload.
                mActivity.getContentResolver().notifyChange(
                        Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/"
                                + (toFavorites ? "listingitemfavorite"
                                        : "listingitemhistory")), null);
            }

        } else
            Log.v(getClass().getName(), "copyTo(): Cursor is null or closed, returning.");
    }

    /**
     * Fills the whole screen from the loaded row. It builds one inflated row per number, site and
     * address, starts the deal and reviews services, and closes the cursor at the end. It is
     * called once per query result, and the rows are appended to their containers each time.
     */
    protected void loadScreenFromCursor(Cursor c) {
        // Tracking and the history copy run here only if the page is really visible when the data
        // arrives.
        if (isReallyVisible()) {
            onVisible();
        }
        // Only the first row is read; the query selects a single listingId.
        c.moveToFirst();

        businessName = Util.getStringFromCursor(c, "businessName");
        streetAddress = Util.getStringFromCursor(c, "streetAddress");
        locality = Util.getStringFromCursor(c, "city");
        zip = Util.getStringFromCursor(c, "zipCode");

        // Multi-valued columns are stored as one ';'-separated string. For example, "01 234;05
        // 678" becomes two entries, each shown as its own row.
        String[] mobileNumbers = Util.getExplodedStringFromCursor(c,
                "mobileNumbers", ";");

        fixNumbers = Util.getExplodedStringFromCursor(c, "phoneNumbers", ";");

        String[] faxNumbers = Util.getExplodedStringFromCursor(c, "faxNumbers",
                ";");

        String[] emailAddresses = Util.getExplodedStringFromCursor(c,
                "emailAddresses", ";");

        String[] websites = Util.getExplodedStringFromCursor(c, "websites", ";");
        String category = Util.getStringFromCursor(c, "category");

        listingItemLatitude = Util.getStringFromCursor(c, "latitude");
        listingItemLongitude = Util.getStringFromCursor(c, "longitude");

        String folderCount = Util.getStringFromCursor(c, "numCompositeLocations");
        folderUrl = Util.getStringFromCursor(c, "folderLink");
        folderId = Util.getStringFromCursor(c, "folderId");
        headingId = Util.getStringFromCursor(c, "headingId");
        String hasFreeCall = Util.getStringFromCursor(c, "hasFreeCall");
        folderLatitude = Util.getStringFromCursor(c, "folderLatitude");
        folderLongitude = Util.getStringFromCursor(c, "folderLongitude");
        folderWhere = Util.getStringFromCursor(c, "folderWhere");
        String comTxt = Util.getStringFromCursor(c, "comtxt");
        // Locale-specific base URL plus the listing's path. This is the address later shortened
        // and shared.
        url = new StringBuilder().append(DalnerelService.BASEURL.get(Util.getLocale(mActivity)))
                .append(Util.getStringFromCursor(c, "prettyDetailsUrl"))
                .toString();
        Log.v(getClass().getName(), "URL is " + url);
        // Whitespace-only text counts as missing, so the view below is hidden instead of showing a
        // blank line.
        if ((comTxt != null) && (comTxt.trim().length() == 0)) {
            comTxt = null;
        }
        // A deal is shown only when the column holds exactly "true"; null or any other text means
        // no deal.
        final boolean hasDeal = "true".equals(Util.getStringFromCursor(c, "hasDeals"));

        itemListingId = Util.getStringFromCursor(c, "listingId");

        TextView textViewName = (TextView) mRootView.findViewById(R.id.textViewName);
        textViewName.setText(businessName);

        // An empty or missing category hides the whole category block, not just the text.
        if ((category != null) && (category.length() > 0)) {
            TextView textViewDescription = (TextView) mRootView
                    .findViewById(R.id.textViewDescription);
            textViewDescription
                    .setText(String.format(mActivity.getString(R.string.description), category));

        } else {
            LinearLayout ll = (LinearLayout) mRootView.findViewById(R.id.linearLayoutCategory);
            ll.setVisibility(View.GONE);

        }
        TextView textViewComTxt = (TextView) mRootView.findViewById(R.id.textViewComTxt);
        if (comTxt == null) {
            textViewComTxt.setVisibility(View.GONE);
        } else {
            textViewComTxt.setVisibility(View.VISIBLE);
            textViewComTxt.setText(comTxt);
        }

        TextView textViewAddress = (TextView) mRootView.findViewById(R.id.textViewAddress);

        // For the country code "IE" only the street is shown. Elsewhere the street goes on one
        // line and "zip locality" on the next, with null parts shown as empty strings.
        if (!Util.getApplicationCountry().equals("IE")) {
            textViewAddress.setText((streetAddress == null ? "" : streetAddress) + "\n"
                    + (zip == null ? "" : zip) + " " + (locality == null ? "" : locality));
        } else {
            textViewAddress.setText(streetAddress == null ? "" : streetAddress);
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // Null parts become empty strings. For example, street "1 Main St", zip null and locality
        // "Town" give "1 Main St,  Town", with two spaces.
        itemAddress = (streetAddress == null ? "" : streetAddress) + ", "
                + (zip == null ? "" : zip) + " " + (locality == null ? "" : locality);

        // The deal block appears at once; its details are filled when GetDealService reports back
        // to DealResultReceiver with this listingId.
        if (hasDeal) {
            mRootView.findViewById(R.id.itemDeal).setVisibility(View.VISIBLE);
            Intent intent = new Intent(mActivity, GetDealService.class);
            intent.putExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER", dealResultReceiver);
            intent.putExtra("com.dalnerel.yellowandwhitepages.extra.LISTING_ID", listingId);
            mActivity.startService(intent);
        } else {
            mRootView.findViewById(R.id.itemDeal).setVisibility(View.GONE);
        }

        LinearLayout linearLayoutPhone = (LinearLayout) mRootView
                .findViewById(R.id.linearLayoutPhone);

        // Each landline row gets one ViewHolder shared by its text, icon and more button, so a
        // click on any of the three runs the same action in onClick.
        if ((fixNumbers != null) && (fixNumbers.length > 0)) {
            for (int i = 0; i < fixNumbers.length; i++) {
                // Landlines are scanned before mobiles, so a landline wins as firstNumber whenever
                // one exists.
                if (firstNumber == null) {
                    firstNumber = fixNumbers[i];
                }

                ViewHolder vh = new ViewHolder();
                vh.action = Intent.ACTION_DIAL;
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does
                // not place the call.
                vh.uri = Uri.parse("tel:" + fixNumbers[i]);
                vh.analyticsAction = "call";
                vh.analyticsExtra = Analytics.formatNumber(fixNumbers[i]);
                vh.analyticsActionG = "Call";
                View v = inflater.inflate(R.layout.itemfolder, null);
                TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
                t.setText(fixNumbers[i]);
                t.setTag(vh);
                t.setOnClickListener(this);
                ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
                b.setImageResource(R.drawable.iconphone);
                b.setTag(vh);
                b.setOnClickListener(this);
                ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
                buttonMore.setOnClickListener(this);
                buttonMore.setTag(vh);

                linearLayoutPhone.addView(v);

            }
        }

        LinearLayout linearLayoutMobile = (LinearLayout) mRootView
                .findViewById(R.id.linearLayoutMobile);

        // Same row layout and click wiring as the landlines, but with the mobile icon.
        if ((mobileNumbers != null) && (mobileNumbers.length > 0)) {
            for (int i = 0; i < mobileNumbers.length; i++) {
                if (firstNumber == null) {
                    firstNumber = mobileNumbers[i];
                }
                ViewHolder vh = new ViewHolder();
                vh.action = Intent.ACTION_DIAL;
                vh.uri = Uri.parse("tel:" + mobileNumbers[i]);
                vh.analyticsAction = "call";
                vh.analyticsActionG = "Call";
                vh.analyticsExtra = Analytics.formatNumber(mobileNumbers[i]);
                View v = inflater.inflate(R.layout.itemfolder, null);
                TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
                t.setText(mobileNumbers[i]);
                t.setTag(vh);
                t.setOnClickListener(this);
                ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
                b.setImageResource(R.drawable.iconcellphone);
                b.setTag(vh);
                b.setOnClickListener(this);
                ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
                buttonMore.setOnClickListener(this);
                buttonMore.setTag(vh);

                linearLayoutMobile.addView(v);

            }

        }

        LinearLayout linearLayoutCallMeBack = (LinearLayout) mRootView
                .findViewById(R.id.linearLayoutCallMeBack);

        // The free-call row has no URI. Its "callmeback" action makes onClick open
        // CallMeBackActivity instead of building an intent from action and uri.
        if ((hasFreeCall != null) && hasFreeCall.equals("true")) {
            ViewHolder vh = new ViewHolder();
            vh.action = "callmeback";
            vh.analyticsAction = "free call";
            vh.analyticsActionG = "Free_Call";

            View v = inflater.inflate(R.layout.itemfolder, null);
            TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
            t.setText(R.string.callmeback);
            t.setOnClickListener(this);
            t.setTag(vh);
            ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
            b.setImageResource(R.drawable.iconphone);
            b.setTag(vh);
            b.setOnClickListener(this);
            ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
            buttonMore.setOnClickListener(this);
            buttonMore.setTag(vh);

            linearLayoutCallMeBack.addView(v);

        }

        LinearLayout linearLayoutFax = (LinearLayout) mRootView.findViewById(R.id.linearLayoutFax);

        // Fax rows get no tag or listener, and their more button is hidden.
        if ((faxNumbers != null) && (faxNumbers.length > 0)) {

            for (int i = 0; i < faxNumbers.length; i++) {

                // Fax numbers are shown only, without any action
                View v = inflater.inflate(R.layout.itemfolder, null);
                TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
                t.setText(faxNumbers[i]);
                ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
                b.setImageResource(R.drawable.iconfax);
                ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
                buttonMore.setVisibility(View.GONE);
                linearLayoutFax.addView(v);

            }

        }

        LinearLayout linearLayoutWeb = (LinearLayout) mRootView.findViewById(R.id.linearLayoutWeb);

        // Each web row shows only the host part of the address, while the holder keeps the full
        // parsed URI for ACTION_VIEW.
        if ((websites != null) && (websites.length > 0)) {
            for (int i = 0; i < websites.length; i++) {
                ViewHolder vh = new ViewHolder();
                vh.action = Intent.ACTION_VIEW;
                vh.uri = Uri.parse(websites[i]);
                vh.analyticsAction = "website";
                vh.analyticsExtra = websites[i];
                vh.analyticsActionG = "Website";
                View v = inflater.inflate(R.layout.itemfolder, null);
                TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
                t.setText((Uri.parse(websites[i])).getHost());
                t.setOnClickListener(this);
                t.setTag(vh);
                ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
                b.setTag(vh);
                b.setImageResource(R.drawable.iconlink);
                b.setOnClickListener(this);
                ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
                buttonMore.setOnClickListener(this);
                buttonMore.setTag(vh);

                linearLayoutWeb.addView(v);
            }
        }

        LinearLayout linearLayoutEmail = (LinearLayout) mRootView
                .findViewById(R.id.linearLayoutEmail);

        // The holder carries a ready-made SEND intent typed message/rfc822. Because intent is set,
        // onClick starts it and never reads action or uri.
        if ((emailAddresses != null) && (emailAddresses.length > 0)) {
            for (int i = 0; i < emailAddresses.length; i++) {

                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    emailAddresses[i]
                });
                ViewHolder vh = new ViewHolder();
                vh.action = Intent.ACTION_SEND;
                vh.analyticsAction = "email address";
                vh.analyticsActionG = "Email_Address";
                vh.analyticsExtra = emailAddresses[i];
                vh.intent = mailIntent;

                View v = inflater.inflate(R.layout.itemfolder, null);
                TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
                t.setText(emailAddresses[i]);
                t.setOnClickListener(this);
                t.setTag(vh);
                ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
                b.setImageResource(R.drawable.iconemail);
                b.setTag(vh);
                b.setOnClickListener(this);
                ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
                buttonMore.setOnClickListener(this);
                buttonMore.setTag(vh);

                linearLayoutEmail.addView(v);
            }

        }

        LinearLayout linearLayoutFolder = (LinearLayout) mRootView
                .findViewById(R.id.linearLayoutFolder);

        // Shown only when the count is non-empty and not "0". For example, "5" is formatted into
        // the plusxaddresses string. The holder sets no analytics fields, so the click is not
        // tracked.
        if ((folderCount != null) && (folderCount.length() > 0) && (!folderCount.equals("0"))) {
            ViewHolder vh = new ViewHolder();
            vh.action = "FOLDER";
            vh.uri = null;
            View v = inflater.inflate(R.layout.itemfolder, null);
            TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
            t.setText(String.format(mActivity.getString(R.string.plusxaddresses), folderCount));
            t.setOnClickListener(this);
            t.setTag(vh);

            ImageButton b = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
            b.setTag(vh);
            b.setOnClickListener(this);

            ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
            buttonMore.setOnClickListener(this);
            buttonMore.setTag(vh);

            linearLayoutFolder.addView(v);

        }

        // With invalid or missing coordinates the map view is hidden and gets no click handler.
        if (Util.areValidGeoCoords(listingItemLatitude, listingItemLongitude)) {
            mMap.setLocation(listingItemLatitude, listingItemLongitude);
            mMap.setVisibility(View.VISIBLE);
            mMap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The yellow search type opens the yellow map. Any other search type opens the
                    // white map.
                    Intent i = new Intent(mActivity,
                            (searchType == Constants.SEARCHTYPE_YELLOW) ? YellowPagesMapActivity.class
                                    : WhitePagesMapActivity.class);
                    i.putExtra("com.dalnerel.extra.listingid", listingId);
                    i.putExtra(EXTRA_TABLE, table);
                    i.putExtra("com.dalnerel.extra.searchtype", searchType);

                    // Listing to return to when leaving the map
                    Intent returnIntent = new Intent(
                            mActivity,
                            (searchType == Constants.SEARCHTYPE_WHITE) ? WhiteListingActivity.class
                                    : YellowListingActivity.class);
                    // The return intent reopens this single listing at position 0, using the same
                    // URI and a literal selection.
                    returnIntent.putExtra(ListingActivity.EXTRA_POSITION, 0);
                    returnIntent.putExtra(ListingActivity.EXTRA_URI, getUri().toString());
                    returnIntent.putExtra(ListingActivity.EXTRA_SELECTION, getSelection());
                    returnIntent.putExtra(EXTRA_LISTINGID, listingId);
                    returnIntent.putExtra(EXTRA_SEARCHTYPE, searchType);
                    returnIntent.putExtra(EXTRA_LATITUDE, listingItemLatitude);
                    returnIntent.putExtra(EXTRA_LONGITUDE, listingItemLongitude);
                    returnIntent.putExtra(EXTRA_CONTEXT, type);
                    returnIntent.putExtra(EXTRA_TABLE, table);
                    // The current back target is nested inside the return intent, so backing out
                    // of the reopened listing can continue to where this screen itself would have
                    // returned.
                    returnIntent.putExtra(EXTRA_PENDINGINTENT, pendingIntent);
                    // The map receives the return intent as its own pending intent, which chains
                    // back navigation map → listing → previous target.
                    i.putExtra(EXTRA_PENDINGINTENT, returnIntent);

                    startActivity(i);
                }
            });
        } else {
            mMap.setVisibility(View.GONE);
        }

        // Now, let's fetch reviews if any
        Intent reviewsIntent = new Intent(mActivity, GetReviewsService.class);
        // Results come back to ReviewsResultReceiver, which reads customerId from the field set
        // just below, before the service starts.
        reviewsIntent.putExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER", reviewsResultReceiver);
        customerId = Util.getStringFromCursor(c, "customerId");
        reviewsIntent.putExtra("com.dalnerel.yellowandwhitepages.extra.CUSTOMER_ID", customerId);
        // Offset 1 is passed as given to GetReviewsService.
        reviewsIntent.putExtra("com.dalnerel.yellowandwhitepages.extra.OFFSET", 1);
        mActivity.startService(reviewsIntent);
        // Closed last, after every column the screen and the reviews request need has been read.
        c.close();
    }

    /**
     * Opens the save dialog. The dialog reads the table and listing through the static outer
     * reference set by newInstance.
     */
    public void actionSave(View v) {
        Analytics.getInstance().trackEvent("Save");

        DialogFragment newFragment = SaveChoiceDialogFragment.newInstance(this, this.table);
        newFragment.show(getFragmentManager(), "saveChoiceDialog");
    }

    /**
     * REQUEST_ALL_REVIEWS is handled here. Every other request code goes to the Facebook SDK so it
     * can finish a login started by postMessage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALL_REVIEWS) {
            // When the reviews screen reports a name click, the listing scrolls back to its top.
            if (resultCode == ReviewsFragment.RESULT_NAME_CLICKED) {
                // re-scroll the listing to the top
                getView().findViewById(R.id.item_scroll).scrollTo(0, 0);
            }
        } else {
            /*
             * Handle facebook
             */
            facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
    }

    public void actionShare(View v) {
        // First, shorten the URL; sharing continues once the shortened URL is broadcast
        // Not yet bound (or disconnected): the tap does nothing rather than crash.
        if (dalnerelService != null) {
            dalnerelService.shortenUrl(url);
        }
    }

    /**
     * The share text has four arguments: name, first number, shortened URL and the yellowpages
     * string. ChooseIntentDialogFragment keeps it in its arguments.
     */
    protected void goShare() {
        content = String.format(mActivity.getString(R.string.twittertext), businessName,
                firstNumber, shortenedUrl, mActivity.getString(R.string.yellowpages));

        DialogFragment newFragment = ChooseIntentDialogFragment.newInstance(this, content);
        newFragment.show(getFragmentManager(), "chooseIntentDialog");
    }

    /**
     * With a valid session the message is posted at once. Otherwise a listener is registered
     * first, so the post happens only after login succeeds. A failed login posts nothing. Either
     * way the listener then removes itself, so a later login does not post this message again.
     */
    public void postMessage() {
        if (facebookConnector.getFacebook().isSessionValid()) {
            postMessageInThread();
        } else {

            SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {

                @Override
                public void onAuthSucceed() {
                    SessionEvents.removeAuthListener(this);
                    postMessageInThread();
                }

                @Override
                public void onAuthFail(String error) {
                    SessionEvents.removeAuthListener(this);
                }
            };
            SessionEvents.addAuthListener(listener);

            facebookConnector.login();
        }
    }

    /**
     * Posts on a new thread so the network call does not block the UI. Any exception is only
     * logged, and the toast runs only after a successful post.
     */
    private void postMessageInThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    facebookConnector.postMessageOnWall(content);
                    mFacebookHandler.post(mUpdateFacebookNotification);
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "Error sending msg: " + ex.getMessage());
                }
            }
        };
        t.start();
    }

    /**
     * Re-queries the row, refreshes the fields and the name, category and address views, and then
     * writes a person with phones, emails and a postal address through the old Contacts API. It
     * returns false if the cursor is null or closed, if the person insert gives no URI, or as soon
     * as any phone, fax or email insert returns null. Otherwise the result is whether the address
     * insert returned a URI.
     */
    protected boolean createContact() {
        boolean status = false;
        Cursor c = mActivity.getContentResolver().query(getUri(), null, "listingId=?",
                getSelectionArgs(), null);
        if ((c != null) && (!c.isClosed())) {

            c.moveToFirst();

            businessName = Util.getStringFromCursor(c, "businessName");
            streetAddress = Util.getStringFromCursor(c, "streetAddress");
            locality = Util.getStringFromCursor(c, "city");
            zip = Util.getStringFromCursor(c, "zipCode");

            String[] mobileNumbers = Util.getExplodedStringFromCursor(c,
                    "mobileNumbers", ";");

            fixNumbers = Util.getExplodedStringFromCursor(c, "phoneNumbers", ";");

            String[] faxNumbers = Util.getExplodedStringFromCursor(c,
                    "faxNumbers", ";");

            String[] emailAddresses = Util.getExplodedStringFromCursor(c,
                    "emailAddresses", ";");

            String category = Util.getStringFromCursor(c, "category");
            // All columns have been read by now, so the cursor is closed before the view updates
            // and the contact inserts.
            c.close();

            TextView textViewName = (TextView) mRootView.findViewById(R.id.textViewName);
            textViewName.setText(businessName);

            if ((category != null) && (category.length() > 0)) {
                TextView textViewDescription = (TextView) mRootView
                        .findViewById(R.id.textViewDescription);
                textViewDescription.setText(" "
                        + String.format(mActivity.getString(R.string.description), category));

            }

            TextView textViewAddress = (TextView) mRootView.findViewById(R.id.textViewAddress);
            textViewAddress.setText(streetAddress + "\n" + zip + " " + locality);

            ContentValues personValues = new ContentValues();
            personValues.put("name", businessName);
            // The contact is not starred, and is marked for sync.
            personValues.put("starred", 0);
            personValues.put("should_sync", 1);
            Uri newPersonUri = null;
            // Add the new contact to the "My Contacts" group. If it fails for any
            // reason, just insert it as a plain contact.
            boolean useDalnerelGroup = false;
            try {
                if (useDalnerelGroup) {
                    newPersonUri = mActivity.getContentResolver().insert(Contacts.People.CONTENT_URI,
                            personValues);
                } else {
                    newPersonUri = Contacts.People.createPersonInMyContactsGroup(
                            mActivity.getContentResolver(), personValues);
                }
            } catch (Exception e) {
                if (!useDalnerelGroup) {
                    newPersonUri = mActivity.getContentResolver().insert(Contacts.People.CONTENT_URI,
                            personValues);
                }
            }
            // Phones and contact methods are child rows under the new person's URI. Without that
            // URI, nothing more is written and status stays false.
            if (newPersonUri != null) {

                // Phone
                if (fixNumbers != null) {
                    for (String phoneNumber : fixNumbers) {
                        ContentValues phoneValues = new ContentValues();
                        Uri phoneUri = Uri.withAppendedPath(newPersonUri,
                                Contacts.People.Phones.CONTENT_DIRECTORY);
                        phoneValues.put(Contacts.People.Phones.NUMBER, phoneNumber);
                        // Landlines are stored with the home phone type, mobiles with the mobile
                        // type, and faxes with the work-fax type, all in the same phones
                        // directory.
                        phoneValues.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_HOME);
                        Uri phoneUpdate = mActivity.getContentResolver().insert(phoneUri,
                                phoneValues);
                        if (phoneUpdate == null) {
                            return false;
                        }
                    }
                }
                // Mobile
                if (mobileNumbers != null) {
                    for (String mobileNumber : mobileNumbers) {
                        ContentValues mobileValues = new ContentValues();
                        Uri mobileUri = Uri.withAppendedPath(newPersonUri,
                                Contacts.People.Phones.CONTENT_DIRECTORY);
                        mobileValues.put(Contacts.People.Phones.NUMBER, mobileNumber);
                        mobileValues.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
                        Uri phoneUpdate = mActivity.getContentResolver().insert(mobileUri,
                                mobileValues);
                        if (phoneUpdate == null) {
                            return false;
                        }
                    }
                }
                // Fax
                if (faxNumbers != null) {
                    for (String faxNumber : faxNumbers) {
                        ContentValues faxValues = new ContentValues();
                        Uri faxUri = Uri.withAppendedPath(newPersonUri,
                                Contacts.People.Phones.CONTENT_DIRECTORY);
                        faxValues.put(Contacts.People.Phones.NUMBER, faxNumber);
                        faxValues.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_FAX_WORK);
                        Uri phoneUpdate = mActivity.getContentResolver().insert(faxUri, faxValues);
                        if (phoneUpdate == null) {
                            return false;
                        }
                    }
                }
                // Email
                if (emailAddresses != null) {
                    for (String email : emailAddresses) {
                        ContentValues emailValues = new ContentValues();
                        Uri emailUri = Uri.withAppendedPath(newPersonUri,
                                Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                        // Emails and the postal address share the contact-methods directory; KIND
                        // tells them apart.
                        emailValues.put(Contacts.ContactMethods.KIND,
                                Contacts.KIND_EMAIL);
                        emailValues.put(Contacts.ContactMethods.TYPE,
                                Contacts.ContactMethods.TYPE_HOME);
                        emailValues.put(Contacts.ContactMethods.DATA, email);
                        Uri emailUpdate = mActivity.getContentResolver().insert(emailUri,
                                emailValues);
                        if (emailUpdate == null) {
                            return false;
                        }
                    }
                }
                // Address
                ContentValues addressValues = new ContentValues();
                Uri addressUri = Uri.withAppendedPath(newPersonUri,
                        Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                addressValues.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
                addressValues.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
                // The postal data is "street\nzip locality". Unlike the screen text, null parts
                // are not replaced here.
                addressValues.put(Contacts.ContactMethods.DATA, streetAddress + "\n" + zip + " "
                        + locality);
                Uri addressUpdate = mActivity.getContentResolver().insert(addressUri, addressValues);
                status = addressUpdate != null;
            }
        }
        return status;
    }

    /**
     * Click descriptor stored as a view tag. onClick reads it to choose tracking and the action,
     * and views without one ignore clicks.
     */
    class ViewHolder {
        /**
         * An Intent action, or one of the markers "FOLDER" or "callmeback" that onClick handles
         * itself.
         */
        String action;

        Uri uri;

        /**
         * When true, the host is finished after the holder's intent starts. Nothing in this class
         * sets it to true.
         */
        boolean autoclose = false;

        /**
         * Link type for the detailed tracking event. A null value skips that event, as for the
         * folder row.
         */
        String analyticsAction;

        String analyticsExtra;

        /**
         * Name of the simple analytics event, sent on its own when non-null.
         */
        String analyticsActionG;

        /**
         * Prepared intent. When set, it takes precedence over action and uri.
         */
        Intent intent;
    }

    /**
     * Sends up to two tracking events, then dispatches in order: a prepared intent first, then a
     * plain action with its URI, then the folder screen, then call-me-back. A view with no tag
     * does nothing.
     */
    public void onClick(View v) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        if ((holder != null) && (holder.analyticsAction != null)) {
            // Starts from the common fields for this table and listing, then adds the link type
            // and value of the clicked row.
            Map<String, String> map = Util.getNecessaryFields(mActivity, table, listingId);
            map.put("linktype", holder.analyticsAction);
            map.put("linkvalue", holder.analyticsExtra);
            map.put("site_type", (this instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                    : "ANDROID WHITE");
            map.put("site_language", Util.getLocale(mActivity));
            map.put("page", "Detail Page");
            // The page name is sent explicitly as null.
            map.put("pagename", null);
            Analytics.getInstance().trackEventWT(
                    ((this instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                            : "ANDROID WHITE")
                            + "/" + "Detail Page", map);
        }
        if ((holder != null) && (holder.analyticsActionG != null)) {
            Analytics.getInstance().trackEvent(holder.analyticsActionG);
        }
        if ((holder != null) && (holder.intent != null)) {
            startActivity(holder.intent);
            if (holder.autoclose) {
                mActivity.finish();
            }
        } else if ((holder != null) && (!("FOLDER".equals(holder.action)))
                && (!("callmeback".equals(holder.action)))) {
            startActivity(new Intent(holder.action, holder.uri));
        } else if ((holder != null) && ("FOLDER".equals(holder.action))) {
            Intent i = new Intent(mActivity, FolderResultsActivity.class);
            i.putExtra("com.dalnerel.extra.url", folderUrl);
            i.putExtra("com.dalnerel.extra.folderid", folderId);
            i.putExtra("com.dalnerel.extra.headingid", headingId);
            i.putExtra("com.dalnerel.querywhatwho", folderWhere);
            i.putExtra("com.dalnerel.extra.wt_where", where);
            i.putExtra("com.dalnerel.extra.wt_what", whowhat);
            i.putExtra("com.dalnerel.extra.latitude", folderLatitude);
            i.putExtra("com.dalnerel.extra.longitude", folderLongitude);
            Log.v(getClass().getName(), "Folder Intent: " + i + " / Where: " + where);

            startActivity(i);

        } else if ((holder != null) && ("callmeback".equals(holder.action))) {
            Intent i = new Intent(mActivity, CallMeBackActivity.class);
            i.putExtra("com.dalnerel.extra.listingitem", listingId);
            startActivity(i);

        }
    }

    /**
     * Marks the page as seen: tracks it, then copies the row into history, which replaces any
     * earlier history row for this listing.
     */
    @Override
    public void onVisible() {
        // Tracking
        trackPage();
        // On arrival to the listing item screen, copy
        // the item to the history table

        copyTo(false);

    }

    /**
     * Subclasses record their own page view; it is called from onVisible.
     */
    protected abstract void trackPage();

    /**
     * Share target chooser. The content travels in the arguments, while the fragment itself is
     * reached through the static outer field and the adapter through the static
     * intentChooserAdapter.
     */
    public static class ChooseIntentDialogFragment extends DialogFragment {

        /**
         * Set by each newInstance call and read when the user picks a target.
         */
        static ListingItemFragment outer;

        public static ChooseIntentDialogFragment newInstance(ListingItemFragment outer,
                String content) {
            ChooseIntentDialogFragment.outer = outer;
            ChooseIntentDialogFragment frag = new ChooseIntentDialogFragment();
            Bundle args = new Bundle();
            args.putString("content", content);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            // Read from the arguments, so it is still available if the dialog is rebuilt.
            final String content = getArguments().getString("content");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.share)
                    .setAdapter(intentChooserAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Resolve info of the tapped position, for example which 0 is the
                                // adapter's first target. Its activity and package name build the
                                // explicit intent.
                                String activityName = intentChooserAdapter.getResolveInfo(which).activityInfo.name;
                                String packageName = intentChooserAdapter.getResolveInfo(which).activityInfo.packageName;
                                Log.v(getClass().getName(), "Name: " + activityName + "/"
                                        + packageName);

                                Map<String, String> map = Util.getNecessaryFields(
                                        ChooseIntentDialogFragment.this.getActivity(),
                                        outer.table,
                                        outer.listingId);
                                map.put("linktype", "share");
                                map.put("linkvalue", packageName);
                                map.put("site_type",
                                        (outer instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                                                : "ANDROID WHITE");
                                map.put("site_language",
                                        Util.getLocale(ChooseIntentDialogFragment.this
                                                .getActivity()));
                                map.put("page", "Detail Page");
                                map.put("pagename", null);
                                Analytics.getInstance().trackEventWT(
                                        ((outer instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                                                : "ANDROID WHITE")
                                                + "/" + "Detail Page", map);
                                // Targets whose activity name starts with com.facebook do not get
                                // a SEND intent. The outer fragment posts the text to the wall
                                // itself instead.
                                if (!activityName.startsWith("com.facebook")) {

                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    // An explicit component, so the chosen app opens directly and
                                    // no system chooser appears.
                                    i.setClassName(packageName, activityName);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, content);
                                    startActivity(i);
                                } else {
                                    outer.postMessage();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).create();
        }
    }

    /**
     * Save destination chooser. Index 0 creates a contact and index 1 copies to favorites; other
     * indexes do nothing.
     */
    public static class SaveChoiceDialogFragment extends DialogFragment {

        static ListingItemFragment outer;

        public static SaveChoiceDialogFragment newInstance(ListingItemFragment outer, String table) {
            SaveChoiceDialogFragment.outer = outer;
            SaveChoiceDialogFragment frag = new SaveChoiceDialogFragment();
            Bundle args = new Bundle();
            args.putString("table", table);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Table name from the arguments. It decides which option list is shown.
            final String table = getArguments().getString("table");
            Analytics.getInstance().trackEvent("Save");
            // The detailed save event is sent each time the dialog is built, before the user picks
            // anything.
            Map<String, String> map = Util.getNecessaryFields(getActivity(), outer.table,
                    outer.listingId);
            map.put("linktype", "save");
            map.put("site_type", (outer instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                    : "ANDROID WHITE");
            map.put("site_language", Util.getLocale(getActivity()));
            map.put("page", "Detail Page");

            Analytics.getInstance().trackEventWT(
                    ((outer instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                            : "ANDROID WHITE")
                            + "/" + "Detail Page", map);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.saveto)
                    .setItems(("listingitem".equals(table) || "listingitemhistory".equals(table)) ? R.array.optionDialogSave
                            : R.array.optionDialogSaveWithoutFavorites,

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    switch (which) {
                                        case 0:
                                            // Tracked before the contact is written, so the event
                                            // is sent even if createContact returns false.
                                            trackSave(true);
                                            // add to contacts
                                            if (outer.createContact()) {
                                                Log.v(getClass().getName(), "Contact created");
                                                Toast.makeText(getActivity(),
                                                        R.string.savetocontactsok,
                                                        Toast.LENGTH_SHORT).show();

                                            } else {
                                                Log.v(getClass().getName(), "Contact creation failed");
                                            }
                                            break;
                                        case 1:
                                            trackSave(false);
                                            // add to fav
                                            Log.v(getClass().getName(), "Invoking copyTo(true)");
                                            // Copies the row into favorites and toasts success
                                            // without checking the outcome of the copy.
                                            outer.copyTo(true);
                                            Toast.makeText(getActivity(),
                                                    R.string.savetofavoritesok, Toast.LENGTH_SHORT)
                                                    .show();
                                            break;

                                    }
                                }
                            }).setCancelable(true)
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();
        }

        /**
         * contacts true means the contacts choice and false the favorites choice. The flag picks
         * both the simple event name and the link type.
         */
        private void trackSave(boolean contacts) {
            Analytics.getInstance().trackEvent(contacts ? "Add_To_Contacts" : "Add_To_Favorites");
            Map<String, String> map = Util.getNecessaryFields(getActivity(), outer.table,
                    outer.listingId);
            map.put("linktype", (contacts ? "add to contacts" : "add to favourites"));
            map.put("linkplace", "save");
            map.put("site_type", (outer instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                    : "ANDROID WHITE");
            map.put("site_language", Util.getLocale(getActivity()));
            map.put("page", "Detail Page");

            Analytics.getInstance().trackEventWT(
                    ((outer instanceof YellowPagesListingItemFragment) ? "ANDROID YELLOW"
                            : "ANDROID WHITE")
                            + "/" + "Detail Page", map);
        }
    }

    /*
     * Quick and dirty result receiver for Deals.
     */
    private class DealResultReceiver implements DetachableResultReceiver.Receiver {

        /**
         * Only result code 3 is handled; any other code leaves the deal block as it is.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 3:
                    final ContentResolver cr = mActivity.getContentResolver();
                    final Uri dealUri = DalnerelContract.Deals.CONTENT_URI;
                    // Looks up the deal stored for this listing by listing_id, using the same
                    // single argument as the listing queries.
                    final Cursor c = cr.query(dealUri, null,
                            "listing_id = ?", getSelectionArgs(), null);
                    // With no row, the loading view stays visible and the details stay hidden.
                    if (c.moveToFirst()) {
                        mRootView.findViewById(R.id.itemDealDetails).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.itemDealLoading).setVisibility(View.GONE);
                        TextView dealText = (TextView) mRootView.findViewById(R.id.itemDealText);
                        dealText.setText(Util.getStringFromCursor(c, "long_description"));
                        // Read now, so the cursor can be closed before the click.
                        final String dealId = Util.getStringFromCursor(c, "deal_id");
                        mRootView.findViewById(R.id.itemDealDetails).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        final Uri detailUri = DalnerelContract.Deals.buildDealUri(dealId);
                                        final Intent dealDetailsIntent = new Intent(Intent.ACTION_VIEW, detailUri);
                                        // Adding the package name as a category limits matches to
                                        // activities whose filters declare that category.
                                        dealDetailsIntent.addCategory(mActivity.getPackageName());
                                        startActivity(dealDetailsIntent);
                                    }
                                });
                    }
                    c.close();
                    break;
            }
        }

    }

    /**
     * Fills the reviews block once GetReviewsService reports result code 3; other codes are
     * ignored.
     */
    private class ReviewsResultReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 3:
                    try {
                        final Uri uri = DalnerelContract.Reviews.buildCustomerReviewsUri(customerId);
                        // All reviews for customerId, newest first, with the adapter's projection.
                        final Cursor cursor = mActivity.managedQuery(
                                uri,
                                ReviewsAdapter.ReviewsQuery.PROJECTION,
                                null,
                                null,
                                "timestamp DESC");
                        // With no reviews, the reviews block is not made visible here.
                        if (cursor.getCount() > 0) {
                            final LayoutInflater inflater = LayoutInflater.from(mActivity);
                            mReviewsCursor = cursor;
                            // The host activity takes over the cursor's lifecycle, so it is not
                            // closed here.
                            mActivity.startManagingCursor(mReviewsCursor);
                            mReviewsAdapter = new ReviewsAdapter(mActivity, mReviewsCursor);
                            final ViewGroup parent = (ViewGroup) mRootView
                                    .findViewById(R.id.itemReviewsList);
                            // Show at most the first three reviews
                            for (int i = 0; i < 3 && i < cursor.getCount(); i++) {

                                // Dividers go only between entries. For example, three reviews get
                                // two dividers.
                                if (i > 0) {
                                    final ImageView divider = new ImageView(mActivity);
                                    divider.setImageResource(R.drawable.divider);
                                    divider.setLayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    parent.addView(divider);
                                }

                                // CursorAdapter.getView moves the cursor to position i and binds
                                // that review into the view just created.
                                final View v = mReviewsAdapter.newView(mActivity, mReviewsCursor,
                                        parent);
                                parent.addView(mReviewsAdapter.getView(i, v, parent));
                            }

                            final View seeAll = mRootView.findViewById(R.id.itemReviewsSeeAll);
                            // See all is offered only when there are more than three reviews. For
                            // example, exactly three hides it.
                            if (cursor.getCount() > 3) {
                                seeAll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Uri uri = DalnerelContract.Reviews
                                                .buildCustomerReviewsUri(customerId);
                                        final Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        intent.addCategory(mActivity.getPackageName());
                                        intent.putExtra("com.dalnerel.extra.name", businessName);
                                        intent.putExtra("com.dalnerel.extra.address", itemAddress);
                                        intent.putExtra("com.dalnerel.extra.listingid", itemListingId);
                                        // Started for a result, so a name click on that screen
                                        // comes back to onActivityResult and scrolls this listing
                                        // to the top.
                                        startActivityForResult(intent, REQUEST_ALL_REVIEWS);
                                    }
                                });
                                seeAll.setVisibility(View.VISIBLE);
                            } else {
                                seeAll.setVisibility(View.GONE);
                            }
                            // The block is made visible only as the last step, so a failure
                            // earlier in this case leaves it hidden and the exception is ignored.
                            mReviewsAdapter.changeCursor(mReviewsCursor);
                            mRootView.findViewById(R.id.itemReviews).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // We do nothing
                    }
                    break;
            }
        }
    }
}
