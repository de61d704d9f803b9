/*
 * Shows a listing's reviews: a header with the name and address from the fragment arguments, a
 * list filled by an asynchronous content query sorted newest first, and a loading footer. When the
 * list is scrolled to its end while the footer is attached, GetReviewsService is started with the
 * current item count as offset, and it reports back through a detachable result receiver that
 * clears the loadingMore flag. A content observer, registered only between onResume and onPause,
 * requeries the managed cursor when reviews change. onCreate must run before reloadFromArguments
 * because it creates the query handler, and onCreateView must run before it because it sets
 * mListView.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnerel.yellowandwhitepages.adapter.ReviewsAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.GetReviewsService;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.DetachableResultReceiver;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

/** A fragment to handle working with reviews */
public class ReviewsFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Result code given to the hosting activity, just before it finishes, when the header is
     * tapped.
     */
    public static int RESULT_NAME_CLICKED = 894;
    
    /**
     * Key under which onSaveInstanceState records whether the loading footer is attached;
     * onCreateView reads it back.
     */
    private static String EXTRA_LOADING_VISIBLE = "com.dalnerel.extra.loading.visible";
    
    public interface ListingItemQuery {
        /**
         * From NAME onward the int constants below are positions in this array, e.g. STREET = 2 is
         * "streetAddress" and CITY = 5 is "city".
         */
        String[] PROJECTION = {
                "_id", 
                "businessName",
                "streetAddress",
                "number",
                "postalCode",
                "city"
        };

        int _ID = 0;
        int _TOKEN = 1;
        int NAME = 1;
        int STREET = 2;
        int NUMBER = 3;
        int POSTALCODE = 4;
        int CITY = 5;
    }
    
    /**
     * Replaced on each reloadFromArguments call that finds a data URI; its cursor is swapped
     * through changeCursor.
     */
    private CursorAdapter mAdapter;
    /**
     * Reviews cursor managed by the activity; null until the first query completes and again while
     * a reload is in progress.
     */
    private Cursor mCursor;
    Uri reviewsUri;
    private NotifyingAsyncQueryHandler mHandler;
    private String listingId;
    private String name;
    private String address;
    private ListView mListView;
    private View mLoadingView;
    /**
     * Set when a page request starts and cleared only by result codes 2 or 3, so onScroll cannot
     * start a second request while one is running.
     */
    private boolean loadingMore = false;
    private DetachableResultReceiver reviewsResultReceiver;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
        // The Handler is bound to the looper of the thread running onCreate, so service results
        // are delivered on that thread.
        reviewsResultReceiver = new DetachableResultReceiver(new Handler());
        reviewsResultReceiver.setReceiver(new ReviewsResultReceiver());
    }
    
    /**
     * Load the view from the given arguments.
     *
     * @param arguments the bundle of arguments for this fragment
     */
    public void reloadFromArguments(Bundle arguments) {
        
        // First reset the UI
        if (mCursor != null) {
            // Stop managing before dropping the reference, so the activity no longer deactivates
            // or requeries an abandoned cursor.
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }
        
        // Detaching the adapter leaves the list empty while the new query runs, instead of showing
        // the previous listing.
        mListView.setAdapter(null);
        
        listingId = arguments.getString("com.dalnerel.extra.listingid");
        
        name = arguments.getString("com.dalnerel.extra.name");
        if (name != null) {
            TextView text = (TextView)getView().findViewById(R.id.reviewsName);
            text.setText(name);
        }
        
        address = arguments.getString("com.dalnerel.extra.address");
        if (address != null) {
            TextView text = (TextView)getView().findViewById(R.id.reviewsAddress);
            text.setText(address);
        }
        
        // Set on every reload; the new listener replaces the previous one.
        getView().findViewById(R.id.reviewsHeader).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Let activity handle it, just send a different RESULT
                getActivity().setResult(RESULT_NAME_CLICKED);
                getActivity().finish();
            }
        });
        
        // Cancels a reviews query that has not started yet, so a result for earlier arguments
        // cannot arrive after this one is started.
        mHandler.cancelOperation(ReviewsAdapter.ReviewsQuery._TOKEN);
        Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);
        // Only a data URI starts loading; without one the list keeps no adapter.
        reviewsUri = intent.getData();
        if (reviewsUri != null) {

            mAdapter = new ReviewsAdapter(getActivity(), null);
            mListView.setAdapter(mAdapter);
            
            // The result returns to onQueryComplete under the same token.
            mHandler.startQuery(ReviewsAdapter.ReviewsQuery._TOKEN, null, reviewsUri, ReviewsAdapter.ReviewsQuery.PROJECTION, null, null,
                    "timestamp DESC");
        }
    }
    
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        // The query may finish after the fragment has left its activity; the cursor is closed so
        // it does not leak.
        if (getActivity() == null) {
            // Ignore late loaded data when the fragment is detached
            cursor.close();
            return;
        }
        if (token == ReviewsAdapter.ReviewsQuery._TOKEN) {
            onReviewsQueryComplete(cursor);
        } else {
            cursor.close();
        }
    }

    /**
     * Requerying refreshes the existing cursor in place, so the adapter sees rows added since the
     * last query. Example: 40 rows keeps the footer, 47 rows removes it.
     */
    private final ContentObserver mReviewsChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null) {
                mCursor.requery();
                
                // A count that isn't a multiple of 20 means all reviews are loaded
                if (mCursor.getCount() % 20 != 0) {
                    mListView.removeFooterView(mLoadingView);
                }
                
            }
        }
    };

    /**
     * Replaces the previous cursor, moving activity management from the old cursor to the new one.
     */
    private void onReviewsQueryComplete(Cursor cursor) {
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }
        mCursor = cursor;
        
        getActivity().startManagingCursor(mCursor);
        
        mAdapter.changeCursor(mCursor);
        
        // Check if we received the default number of reviews (20)
        // If so there are likely more (otherwise ignore this)
        if (mCursor.getCount() % 20 != 0) {
            // An empty result gives 0 % 20 == 0, so the footer stays and the end-of-list check can
            // still request a first page.
            mListView.removeFooterView(mLoadingView);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants true, a change to any URI below the reviews content URI
        // triggers onChange; this registration is paired with the unregistration in onPause.
        getActivity().getContentResolver().registerContentObserver(DalnerelContract.Reviews.CONTENT_URI, true, mReviewsChangesObserver);
        if (mCursor != null) {
            // Picks up changes made while paused, when no observer was registered.
            mCursor.requery();
        }
        trackPage();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mReviewsChangesObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still loading more reviews reports to no one once the screen is gone.
        reviewsResultReceiver.setReceiver(null);
    }
    
    /**
     * Inherited from interface, nothing to use here
     *
     * {@inheritDoc}
     */
    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        
    }

    /**
     * Inherited from interface, nothing to use here
     *
     * {@inheritDoc}
     */
    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        
    }
    
    /**
     * {@inheritDoc}
     *
     * Inflate the reviews list and its loading footer
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reviews, null);

        mListView = (ListView)rootView.findViewById(R.id.reviewsList);
        
        // Inflated against the list without attaching it, so the footer gets the list's layout
        // params.
        mLoadingView = getActivity().getLayoutInflater().inflate(R.layout.loading, mListView, false);
        ((TextView)mLoadingView.findViewById(R.id.loadingText)).setText(R.string.loading_reviews);

        // On first creation the footer is always added; after a restore it is added only if it was
        // attached when the state was saved.
        if (savedInstanceState == null || savedInstanceState.getBoolean(EXTRA_LOADING_VISIBLE)) {
            mListView.addFooterView(mLoadingView);
        }
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
                // Fires when the last item, the footer included, is visible. An attached footer
                // means more reviews may exist. Example: 20 rows plus the footer gives
                // totalItemCount 21, so the request is sent with offset 21.
                if (totalItemCount > 0 && !loadingMore 
                        && mListView.getFooterViewsCount() > 0
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    
                    loadingMore = true;
                    // We are at the end of the list, query for more results
                    final Intent intent = new Intent(getActivity(), GetReviewsService.class);
                 
                    // Pass the receiver for status reports
                    intent.putExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER", reviewsResultReceiver);
                    // The customer id comes from the "_uri" parcelable in the fragment arguments,
                    // not from reviewsUri.
                    intent.putExtra("com.dalnerel.yellowandwhitepages.extra.CUSTOMER_ID",
                            DalnerelContract.Reviews.getCustomerId((Uri) getArguments().getParcelable("_uri")));
                    // The rows already queried plus the footer: the 1-based offset of the next review
                    intent.putExtra("com.dalnerel.yellowandwhitepages.extra.OFFSET", mListView.getAdapter().getCount());
                    getActivity().startService(intent);
                }
            }

        });

        return rootView;
    }
    
    /**
     * {@inheritDoc}
     *
     * Load the reviews using the fragment's arguments
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        reloadFromArguments(getArguments());

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Recorded so that a recreated view does not show the footer after all reviews were
        // loaded.
        bundle.putBoolean(EXTRA_LOADING_VISIBLE, mListView.getFooterViewsCount() > 0);
    }
    
    private void trackPage() {
        // The page view is reported twice: once by name, and once with the field map built below.
        Analytics.getInstance().trackPageView("Reviews_and_Ratings");
        // Add Webtrends tracking
        final Map<String,String> map = Util.getNecessaryFields(getActivity(), "listingitem", listingId, true);
        map.put("_mainreq", "1"); // Will always be 1
        map.put("site_type", "ANDROID YELLOW");
        map.put("site_language", Util.getLocale(getActivity()));
        map.put("page", "Reviews and Ratings");
        
        Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Reviews and Ratings", map);
    }
    
    /**
     * A receiver used in this fragment to report back status of loading more reviews from the api
     */
    private class ReviewsResultReceiver implements DetachableResultReceiver.Receiver {
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceiveResult(final int resultCode, final Bundle resultData) {
            // Codes other than 2 and 3 are ignored and leave loadingMore unchanged.
            switch (resultCode) {
                case 2:
                    // Loading more reviews failed
                    Toast.makeText(getActivity(), R.string.errornointernet, Toast.LENGTH_SHORT).show();
                    // Clearing the flag lets the next scroll to the end retry the request.
                    loadingMore = false;
                    return;
                    
                case 3:
                    // Loading more reviews finished
                    loadingMore = false;
                    break;
                
                default:
                    break;
            }
            
        }
        
    }
}
