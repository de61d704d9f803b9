/*
 * Lets the user pick a location from stored suggestions and returns the pick to the calling
 * activity as a result before finishing it. An async handler loads the suggestion list, and
 * `onQueryComplete` hands the cursor to the activity and the adapter. Typing in the filter field
 * reruns a text-prefix query. Pressing Enter stores the typed text as a new suggestion unless it
 * matches a listed one, then returns it. `onCreate` must create the handler and `onCreateView`
 * must create the list before `onActivityCreated` calls `reloadFromArguments`, which builds the
 * adapter that the filter provider is attached to.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashMap;
import java.util.Map;

public class SuggestionsFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Extra key under which both the list-click path and the Enter-key path put the chosen text.
     */
    public static String RESULT_SUGGESTION = "com.dalnerel.extra.suggestion";

    private ListView mListView;
    private String mCity;

    private NotifyingAsyncQueryHandler mHandler;
    private Cursor mCursor;
    private CursorAdapter mAdapter;

    private EditText mFilterView;

    /**
     * Each change to the text runs the adapter's `Filter`, which calls the `FilterQueryProvider`
     * set in `onActivityCreated` away from the UI thread and swaps the returned cursor into the
     * adapter.
     */
    private final TextWatcher mFilterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mAdapter.getFilter().filter(s);
        }
    };

    /**
     * Registered in `onResume` and unregistered in `onPause`, so the cursor is requeried only
     * while the fragment is resumed; `onChange` is delivered through the `Handler` created along
     * with the fragment.
     */
    private final ContentObserver mSuggestionChangesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null) {
                mCursor.requery();
            }
        }
    };

    /**
     * `TEXT` is the column index of "text" in `PROJECTION`, and `_TOKEN` is the async query token;
     * both happen to equal 1 but are unrelated.
     */
    private static interface SuggestionsQuery {
        final String[] PROJECTION = new String[] {
                "_id",
                "text"
        };

        int _ID = 0;
        int _TOKEN = 1;
        int TEXT = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Query results come back to this fragment's `onQueryComplete`; this handler must exist
        // before `reloadFromArguments` cancels or starts a query.
        mHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
    }

    /**
     * Built without a cursor; the loaded cursor arrives later through `changeCursor` in
     * `onSuggestionsQueryComplete`.
     */
    private class SuggestionsAdapter extends CursorAdapter {

        public SuggestionsAdapter(Context context) {
            super(context, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater()
                    .inflate(R.layout.listitem_suggestion, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView text = (TextView)view.findViewById(R.id.suggestionText);
            text.setText(cursor.getString(SuggestionsQuery.TEXT));
        }
    }

    /**
     * Releases any managed cursor, cancels a pending load and, when the arguments carry a data
     * URI, adds the header rows, attaches a fresh adapter and starts the async load. Without a
     * data URI the list is left with no adapter.
     */
    public void reloadFromArguments(Bundle arguments) {
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }

        // The adapter is removed first because on older platform versions `addHeaderView` must be
        // called while no adapter is set.
        mListView.setAdapter(null);
        // Cancelling the pending load keeps an earlier query's result from replacing the one
        // started below.
        mHandler.cancelOperation(SuggestionsQuery._TOKEN);

        final Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);
        final Uri suggestionsUri = intent.getData();
        if (suggestionsUri != null) {
            mCity = intent.getStringExtra("com.dalnerel.extra.current_location");

            // The current-location header shows the city followed by the localized "current
            // location" label, for example "Paris (current location)".
            if (mCity != null) {
                TextView suggestionText = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.listitem_suggestion, mListView, false);

                suggestionText.setText(mCity + " (" + getString(R.string.current_location) + ")");
                suggestionText.setTextColor(Color.BLUE);

                // Add to listView
                mListView.addHeaderView(suggestionText, null, true);


            }

            // The country header stores the country name as its tag, which the click handler reads
            // for header rows.
            TextView suggestionText = (TextView) getActivity().getLayoutInflater().inflate(
                    R.layout.listitem_suggestion, mListView, false);

            suggestionText.setText(Util.getCountryName(getActivity()));
            suggestionText.setTextColor(Color.BLUE);
            suggestionText.setTag(Util.getCountryName(getActivity()));

            // Add to listView
            mListView.addHeaderView(suggestionText, null, true);

            mAdapter = new SuggestionsAdapter(getActivity());
            mListView.setAdapter(mAdapter);
            // Rows inserted from the Enter key have built_in 0, so under "built_in ASC" they sort
            // before rows with a higher built_in value, and then alphabetically by text.
            mHandler.startQuery(SuggestionsQuery._TOKEN, null, suggestionsUri,
                    SuggestionsQuery.PROJECTION, null, null,
                    "built_in ASC, text ASC");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        reloadFromArguments(getArguments());

        // The filter query reads "where" suggestions for the current locale whose text starts with
        // the typed text. For example, typing "Ott" binds "Ott%" and matches "Ottawa".
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                return getActivity().getContentResolver()
                        .query(
                                DalnerelContract.Suggestions.buildSuggestionsUri(
                                        "where",
                                        Util.getLocale(getActivity())),
                                SuggestionsQuery.PROJECTION,
                                "text"
                                        + " LIKE ?",
                                new String[]{constraint.toString() + "%"},
                                "built_in ASC, text ASC");
            }
        });
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A result that arrives after the fragment has left its activity has no owner, so its
        // cursor is closed here.
        if (getActivity() == null) {
            cursor.close();
            return;
        }
        switch (token) {
            case SuggestionsQuery._TOKEN:
                onSuggestionsQueryComplete(cursor);
                break;
            default:
                // Ignore
                cursor.close();
                break;
        }
    }

    /**
     * The old cursor stops being managed by the activity and the new one starts. The activity then
     * handles it across its own lifecycle, and `changeCursor` closes the cursor the adapter held
     * before.
     */
    private void onSuggestionsQueryComplete(Cursor cursor) {
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }

        mCursor = cursor;
        getActivity().startManagingCursor(mCursor);

        mAdapter.changeCursor(mCursor);

    }

    /**
     * The update and delete callbacks are left empty because this fragment only issues queries
     * through the handler.
     */
    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {

    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_suggestions, null);

        mListView = (ListView)root.findViewById(R.id.suggestionsList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // Header rows report id -1, and their value comes from the view's tag. A data
                // row's view is the inflated `TextView`, so its shown text is returned instead.
                if (id == -1) {
                    // Header
                    i.putExtra(RESULT_SUGGESTION,(String)view.getTag());
                } else {
                    i.putExtra(RESULT_SUGGESTION, ((TextView)view).getText());
                }

                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }
        });

        mFilterView = (EditText)root.findViewById(R.id.filter);
        mFilterView.addTextChangedListener(mFilterTextWatcher);
        mFilterView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts on key release only. Empty text is not inserted, but it is still returned
                // as the result before the activity finishes.
                if (keyCode == KeyEvent.KEYCODE_ENTER && (event.getAction() == KeyEvent.ACTION_UP) ) {

                    // add to suggestions only if it is not the same as a listed suggestion
                    boolean needToAdd = mFilterView.getText().length() > 0;
                    // `getItem(0)` returns the adapter's cursor itself, so the loop rewinds it and
                    // scans every row currently listed. After filtering, these are only the prefix
                    // matches. Example: typing "ottawa" while "Ottawa" is listed sets `needToAdd`
                    // to false and skips the insert.
                    if (needToAdd && mAdapter.getCount() > 0 && mAdapter.getItem(0) != null) {

                        Cursor c = (Cursor)
                                mAdapter.getItem(0);
                        if (c.moveToFirst()) {
                            // Column 1 is "text". A match ignoring case with any listed suggestion
                            // skips the insert.
                            do {
                                if (mFilterView.getText().toString().equalsIgnoreCase(c.getString(SuggestionsQuery.TEXT))) {
                                    needToAdd = false;
                                }
                            } while (needToAdd && c.moveToNext());
                        }

                    }

                    if (needToAdd) {
                        // The new row uses type "where" and the current locale, the same values
                        // the filter query passes to `buildSuggestionsUri`, so later filtering can
                        // find it.
                        ContentValues cv = new ContentValues();
                        cv.put("type", "where");
                        cv.put("built_in", 0);
                        cv.put("locale", Util.getLocale(getActivity()));
                        cv.put("text", mFilterView.getText().toString());

                        getActivity().getContentResolver().insert(DalnerelContract.Suggestions.CONTENT_URI, cv);
                    }

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESULT_SUGGESTION, mFilterView.getText().toString());

                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();

                    handled = true;
                }

                return handled;
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is off while paused, so the explicit requery picks up any changes made in
        // the meantime.
        getActivity().getContentResolver().registerContentObserver(DalnerelContract.Suggestions.CONTENT_URI, true, mSuggestionChangesObserver);
        if (mCursor != null) {
            mCursor.requery();
        }

        trackPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mSuggestionChangesObserver);
    }

    /**
     * Sends two page-view events: one with just the page name, and one with a map of custom fields
     * describing the site type, language and page.
     */
    private void trackPage() {
        Analytics.getInstance().trackPageView("Location_Search");

        final Map<String, String> cd = new HashMap<String, String>();
        cd.put("_mainreq", "1");
        cd.put("site_type", "ANDROID YELLOW");
        cd.put("site_language", Util.getLocale(getActivity()));
        cd.put("page", "Location Search");
        Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Location Search", cd);
    }
}
