/*
 * Lists folder search results read from a content provider URI and pages more in as the user
 * scrolls. The lifecycle order matters. onCreate reads the arguments. onActivityCreated restores
 * queryDone, clears stored rows when no request has gone out yet, and attaches a cursor adapter.
 * onResume binds DalnerelService, and its connection sends the first request only while queryDone
 * is false. Broadcasts with the folder results action feed two receivers: the base class takes the
 * item count, and this class's receiver clears loadingRestOfList and shows the no-results or error
 * dialog.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.SingleResultAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

/**
 * Shows folder search results stored under the listingitem/2 content URI. The first page is
 * requested once through the bound DalnerelService, and later pages are requested by offset as the
 * list is scrolled.
 */
public class FolderResultsFragment extends FullExtendableListFragment {
    /**
     * Set once the first request has gone out, and saved across recreation, so a restored fragment
     * neither clears its rows nor asks again.
     */
    private boolean queryDone = false;
    private String folderId = null;
    private String headingId = null;
    /**
     * Read from the EXTRA_WHERE key, then passed unchanged to the service and to the listing
     * screen.
     */
    private String where = null;
    /**
     * Latitude and longitude are strings. Only the exact value -1 (in any case) marks a missing
     * coordinate, and then null is sent to the service instead.
     */
    private String latitude = null;
    private String longitude = null;
    /**
     * The two wt_ values are used only as analytics fields.
     */
    private String wt_what = null;
    private String wt_where = null;

    public static final String EXTRA_HEADINGID = "com.dalnerel.extra.headingid";
    public static final String EXTRA_FOLDERID = "com.dalnerel.extra.folderid";
    public static final String EXTRA_WHERE = "com.dalnerel.querywhatwho";
    public static final String EXTRA_LATITUDE = "com.dalnerel.extra.latitude";
    public static final String EXTRA_LONGITUDE = "com.dalnerel.extra.longitude";
    public static final String EXTRA_URL = "com.dalnerel.extra.url";
    public static final String EXTRA_WT_WHAT = "com.dalnerel.extra.wt_what";
    public static final String EXTRA_WT_WHERE = "com.dalnerel.extra.wt_where";

    public static final String QUERYDONE = "com.dalnerel.querydone";

    /**
     * Last error text from a results broadcast; null or empty means no error dialog is shown.
     */
    protected String errorMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base class has already restored page, itemCount and
        // loadingRestOfList.
        loadExtras();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            queryDone = savedInstanceState.getBoolean(FolderResultsFragment.QUERYDONE);
        }

        if (!queryDone) {
            // Only before the first request: removes stored rows with sortingtype 2 so the new
            // search starts from an empty list. After a restore with queryDone true, the loaded
            // rows are kept.
            getActivity().getContentResolver().delete(getUri(), "sortingtype=2", null);
        }
        // The cursor covers every row under the URI in the provider's default order.
        // onListItemClick queries the same URI again and depends on that order staying the same.
        setListAdapter(new SingleResultAdapter(getActivity(), getActivity().getContentResolver().query(getUri(), null, null, null, null), 0));
        setListShown(true);

        Analytics a = Analytics.getInstance();
        // sortBy is reported as distance only when neither coordinate is -1; for example, latitude
        // -1 with any longitude reports relevance.
        a.trackPageViewWT("ANDROID YELLOW/Folder Page", "_mainreq", "1", "site_type", "ANDROID YELLOW", "site_language",
                Util.getLocale(getActivity()), "page", "Folder Page", "search_what", wt_what, "search_where", wt_where,
                "WT.oss_r", "1", "refinement_sortBy",
                !"-1".equalsIgnoreCase(latitude) && !"-1".equalsIgnoreCase(longitude) ? "distance" : "relevance");

        a.trackPageView("Yellow_Folder_Search_Results");
    }

    private Uri getUri() {
        return Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitem/2");
    }

    public void onResume() {
        super.onResume();
        // One receiver handles both actions. The single unregisterReceiver in onPause removes both
        // filters. The base class also registers its own receiver for "com.dalnerel.folderresults".
        getActivity().registerReceiver(receiver, new IntentFilter("com.dalnerel.requestcounterchanged"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.dalnerel.folderresults"));

        // The service is bound on every resume and unbound in onPause, so dalnerelService is only set
        // between onServiceConnected and the next pause.
        Intent i = new Intent(getActivity(), DalnerelService.class);
        getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onPause() {
        super.onPause();

        getActivity().unbindService(serviceConnection);
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated gives the next view a new adapter.
        ((SingleResultAdapter) getListAdapter()).unregisterFavoritesObserver();
    }

    protected void loadExtras() {
        // The arguments are turned into an Intent so the EXTRA_ keys can be read as extras; a
        // missing key leaves its field null.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        folderId = intent.getStringExtra(EXTRA_FOLDERID);
        headingId = intent.getStringExtra(EXTRA_HEADINGID);
        where = intent.getStringExtra(EXTRA_WHERE);
        latitude = intent.getStringExtra(EXTRA_LATITUDE);
        longitude = intent.getStringExtra(EXTRA_LONGITUDE);
        wt_where = intent.getStringExtra(EXTRA_WT_WHERE);
        wt_what = intent.getStringExtra(EXTRA_WT_WHAT);
        Log.v(getClass().getName(), "Where: " + where);
    }

    protected void query() {
        // Requests offset "0", the first page. Later pages go through loadPage, whose offset is
        // pageNumber * 20.
        dalnerelService.searchFolderYellowPages(Util.getCountry(Util.getApplicationCountry()), folderId, Util.getLocale(getActivity()), headingId, where,
                "-1".equalsIgnoreCase(latitude) ? null : latitude, !"-1".equalsIgnoreCase(longitude) ? longitude : null, "0");
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only queryDone is saved here; super saves the paging state.
        outState.putBoolean(FolderResultsFragment.QUERYDONE, queryDone);
        super.onSaveInstanceState(outState);
    }

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A request counter of 0 turns the refresh indicator off. Any other value, including a
            // missing extra read as -1, turns it on.
            if (intent.getAction().equals("com.dalnerel.requestcounterchanged")) {
                if (intent.getIntExtra("com.dalnerel.extra.requestcounter", -1) == 0) {
                    ((BaseActivity) getActivity()).getActivityHelper().setRefreshActionButtonCompatState(false);
                } else {
                    ((BaseActivity) getActivity()).getActivityHelper().setRefreshActionButtonCompatState(true);
                }
            } else if (intent.getAction().equals("com.dalnerel.folderresults")) {
                // A count of exactly 0 opens the no-results dialog, whose OK button finishes the
                // activity. A missing count (-1) opens nothing.
                if (intent.getIntExtra("com.dalnerel.extra.itemcount", -1) != -1) {
                    if (intent.getIntExtra("com.dalnerel.extra.itemcount", -1) == 0) {
                        DialogFragment newFragment = NoResultsDialogFragment.newInstance();
                        newFragment.show(getFragmentManager(), "noResultsDialog");
                    }
                }
                // Cleared on every folder results broadcast, whether it reports success or an
                // error, so onScroll may request the next page.
                loadingRestOfList = false;
                errorMessage = intent.getStringExtra("com.dalnerel.errordescription");
                if (errorMessage != null && errorMessage.length() > 0) {
                    DialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
                    newFragment.show(getFragmentManager(), "errorDialog");
                }
            }
        }
    };

    protected DalnerelService dalnerelService = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            dalnerelService = ((DalnerelService.DalnerelBinder) binder).getService();
            Log.v(getClass().getName(), dalnerelService == null ? "Binded to null" : "Binded to not null");
            // The flag is set before query(), so the rebinding done on each resume does not repeat
            // the first request.
            if (!queryDone) {
                queryDone = true;
                query();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dalnerelService = null;
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A second cursor on the same URI, so a list position maps to a row only while its order
        // matches the adapter's cursor.
        Cursor c = getActivity().getContentResolver().query(getUri(), null, null, null, null);
        // A null or closed cursor means the tap is ignored. Otherwise the cursor is closed after
        // the listing activity is started.
        if (c != null && !c.isClosed()) {
            c.moveToPosition(position);

            String listingId = c.getString(c.getColumnIndex("listingId"));

            Intent i = new Intent(getActivity(), YellowListingActivity.class);
            i.putExtra(ListingActivity.EXTRA_POSITION, position);
            i.putExtra(ListingActivity.EXTRA_URI, getUri().toString());
            i.putExtra("com.dalnerel.searchtype", 0);
            // Latitude and longitude are forwarded as the raw strings, including -1.
            i.putExtra("com.dalnerel.extra.latitude", latitude);
            i.putExtra("com.dalnerel.extra.longitude", longitude);
            // "com.dalnerel.querywhatwho" is the same key as EXTRA_WHERE.
            i.putExtra("com.dalnerel.querywhatwho", where);
            i.putExtra("com.dalnerel.extra.listingId", listingId);

            Log.v(getClass().getName(), "Opening result activity for " + listingId + " / Where : " + where);
            startActivity(i);
            c.close();
        }
    }

    public void numberClicked(View v) {
        // v must be a TextView whose text is the number to dial and whose tag holds the listing
        // id; a null tag throws here.
        String number = ((TextView) v).getText().toString();
        String listingId = ((TextView) v).getTag().toString();

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(i);

        Analytics a = Analytics.getInstance();
        Map<String, String> data = Util.getNecessaryFields(getActivity(), "listingitem", listingId);
        a.trackEventWT("ANDROID YELLOW", Util.getLocale(getActivity()), "Folder Page", null, data, "ANDROID YELLOW/Folder Page", "linktype", "call",
                new String[]{"linkvalue", Analytics.formatNumber(number)});
    }

    @Override
    public String getAction() {
        // The base class registers its item-count receiver for this action, so itemCount comes
        // from the same broadcasts that reset loadingRestOfList.
        return "com.dalnerel.folderresults";
    }

    /**
     * The offset is pageNumber * 20, so page 3 requests "60". This uses dalnerelService as set by
     * onServiceConnected.
     */
    @Override
    protected void loadPage(int pageNumber) {
        dalnerelService.searchFolderYellowPages(Util.getCountry(Util.getApplicationCountry()), folderId, Util.getLocale(getActivity()), headingId, where,
                "-1".equalsIgnoreCase(latitude) ? null : latitude, !"-1".equalsIgnoreCase(longitude) ? longitude : null, "" + pageNumber * 20);
    }

    @Override
    protected boolean isListExtendable() {
        // Turns on the base class's scroll paging.
        return true;
    }

    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * The message travels in the arguments Bundle, which the fragment manager keeps when it
         * recreates the dialog.
         */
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

            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage(message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    public static class NoResultsDialogFragment extends DialogFragment {

        public static NoResultsDialogFragment newInstance() {
            return new NoResultsDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            return new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage(R.string.no_results)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Also finishes the host activity, so an empty search closes the
                            // results screen.
                            getActivity().finish();
                        }
                    }).create();
        }
    }
}
