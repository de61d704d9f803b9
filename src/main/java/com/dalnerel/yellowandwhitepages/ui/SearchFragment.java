package com.dalnerel.yellowandwhitepages.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.ui.widget.WhereView;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

/** 
 * A common parent of search fragments containing the common elements for searching in the various categories
 * To create a new search functionality, override this fragment with at least these methods:
 *      getWhatWhoLabel (to get the name of this, e.g. "People" or "Company or Name" 
 *      getWhatWhoSuggestionType (to get the type to be supplied to the ContentProvider when getting specific suggestions) 
 *      getResultActivityClass, setDefaultWhere and setSyncWhereToPrefs
 */
public abstract class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Keys shared with other screens for intent extras, preferences and saved state.
     */
    public static final String
        EXTRA_FROMWIDGET = "com.dalnerel.extra.fromwidget",
        PREF_LOCATION_PREVIOUS_KEY = "location_previous",
        STATE_LOCATION = "state_location",
        EXTRA_COUNTRY = "com.dalnerel.country",
        EXTRA_SEARCHTYPE = "com.dalnerel.searchtype";

    private static String TAG = "SearchFragment";
    
    protected AutoCompleteTextView autoCompleteWhatWho = null; 
    protected View buttonSearch = null;
    protected TextView textViewWhatWho = null;
    protected WhereView buttonLocation = null;
    public String getLocation() {
        // Returns an empty string before the view exists.
        return buttonLocation != null ? buttonLocation.getLocation() : "";
    }
    protected boolean fromWidget = false;
    
    static final int PICK_LOCATION_REQUEST = 0;  // The request code for picking an location
    
    private int searchType = Constants.SEARCHTYPE_YELLOW;

    /**
     * As a fragment's method, ensure we have something sync'ing over where we moved
     * to a different fragment and back
     *
     * @param outState a bundle of saved instance items 
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The actual location (in text) is saved as the property of the button
        outState.putString(STATE_LOCATION, buttonLocation.getLocation());
    }
    
    /**
     * The button is enabled only when the trimmed what/who text is non-empty and the location
     * selection is valid. Whitespace alone leaves it disabled.
     */
    private void refreshSearchButton() {
        boolean enableSearchButton = true;
        
        // Check that a what/who term was entered
        if (enableSearchButton && autoCompleteWhatWho.getText().toString().trim().length() > 0) {
            enableSearchButton = true;
        } else {
            enableSearchButton = false;
        }

        // Check that the selected location is valid
        if (enableSearchButton && buttonLocation.isCurrentSelectionValid()) {
            enableSearchButton = true;
        } else {
            enableSearchButton = false;
        }
        
        buttonSearch.setEnabled(enableSearchButton);
        
    }

    /**
     * {@inheritDoc}
     *
     * Apply the location picked in the suggestions activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_LOCATION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                buttonLocation.setLocation(data.getStringExtra(SuggestionsFragment.RESULT_SUGGESTION));
            }
            
            // Runs even when the picker was cancelled, so the button reflects the current
            // location.
            refreshSearchButton();
        }
    }

    private static final int SUGGESTIONS_LIST_LOADER = 1;

    private interface SuggestionsQuery {
        String[] PROJECTION = {
                BaseColumns._ID, 
                "text"
        };

        /**
         * Column indexes into PROJECTION. TEXT is the column shown in the dropdown and inserted on
         * search.
         */
        int _ID = 0;
        int _TOKEN = 1;
        int TEXT = 1;
    }
    
    private SimpleCursorAdapter mAdapter; 
    
    /**
     * {@inheritDoc}
     *
     * Load the extras, start the suggestions loader and set up the suggestions adapter
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loadExtras();
        
        // This loader supplies the unfiltered suggestion list. Typing replaces it through the
        // filter provider.
        getLoaderManager().initLoader(SUGGESTIONS_LIST_LOADER, null, this);
        
        // Starts with no cursor; the loader and the filter swap one in.
        mAdapter = new SimpleCursorAdapter(
                getActivity().getApplicationContext(),
                android.R.layout.simple_dropdown_item_1line, null,
                new String[] {"text"}, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        
        // Picking a dropdown entry puts its text column into the field instead of the cursor's
        // string form.
        mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(SuggestionsQuery.TEXT);
			}
        	
        });
    }
        
    protected abstract boolean setSyncWhereToPrefs();
    
    /**
     * {@inheritDoc}
     *
     * Set up the what/who field, the search button and the location picker
     */
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_search, null);

        autoCompleteWhatWho = (AutoCompleteTextView)rootView.findViewById(R.id.autoCompleteWhatWho);
        autoCompleteWhatWho.setHint(getWhatWhoLabel());
        autoCompleteWhatWho.addTextChangedListener(mFilterTextWatcher);
        autoCompleteWhatWho.setOnItemClickListener(this);
        autoCompleteWhatWho.setAdapter(mAdapter);


        buttonSearch = rootView.findViewById(R.id.buttonSearch);

        buttonLocation = (WhereView)rootView.findViewById(R.id.buttonLocation);
        // The subclass decides whether location changes are written to shared preferences.
        buttonLocation.setSyncToPrefs(setSyncWhereToPrefs());
        buttonLocation.setOnLocationClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(Intent.ACTION_VIEW, 
                        DalnerelContract.Suggestions.buildSuggestionsUri("where",Util.getLocale(getActivity())));
                // Only activities that declare this package name as a category can resolve the
                // picker intent.
                i.addCategory(getActivity().getPackageName());
                i.putExtra("com.dalnerel.extra.current_location", buttonLocation.getCurrentLocationLabel());
                startActivityForResult(i, PICK_LOCATION_REQUEST);
            }
            
        });
    
        // Defaults apply only on first creation. Otherwise the saved location text is restored, as
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            setDefaultWhere();
        } else {
            // Retrieve the location text value. Button will recalculate its selected value
            buttonLocation.setLocation(savedInstanceState.getString(STATE_LOCATION));
        }
        
        return rootView;
    }
        
    protected abstract void setDefaultWhere();

    /**
     * {@inheritDoc}
     *
     * Set up the suggestions filter and the search button
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Filter runs off the main thread and returns a fresh cursor for the adapter on every text
        // change.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Prefix match, for example "pi" becomes "pi%". Lower built_in values sort first,
                // so user-entered entries (built_in 0) lead.
                if (constraint != null && constraint.length() != 0) {
                    // Get all matching entries from the content provider
                    return SearchFragment.this.getActivity().getContentResolver().query(
                            DalnerelContract.Suggestions.buildSuggestionsUri(getWhatWhoSuggestionType(),  Util.getLocale(getActivity())), 
                            SuggestionsQuery.PROJECTION, 
                            "text LIKE ?", 
                            new String[] { constraint.toString() + "%" }, 
                            "built_in ASC, text ASC");
                }
                // Get all entries from the content provider
                return SearchFragment.this.getActivity().getContentResolver().query(
                        DalnerelContract.Suggestions.buildSuggestionsUri(getWhatWhoSuggestionType(),  Util.getLocale(getActivity())), 
                        SuggestionsQuery.PROJECTION, 
                        null, 
                        null, 
                        "built_in ASC, text ASC");
            }
              
        });

        
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                search(v);
            }
        });
    
    }
    
    protected void loadExtras() {
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

        // Defaults to 0 when absent, and 0 is logged as yellow. Any other value is logged as
        // white.
        searchType = intent.getIntExtra(EXTRA_SEARCHTYPE, Constants.SEARCHTYPE_YELLOW);
        
        Log.v(TAG, "Type: " + (searchType == Constants.SEARCHTYPE_YELLOW ? "yellow" : "white")); 
        
        // Any value other than -1 marks the launch as coming from the widget.
        if (intent.getIntExtra(EXTRA_FROMWIDGET, -1) != -1) {
            fromWidget = true;
        }
    }

    public void search(final View v) {
        final String location = buttonLocation.getLocation();
 
        Log.d("CategoryBlockFragment", "loc2 = " + location);
        // Stores the chosen location as the previous location for later sessions.
        if (location != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREF_LOCATION_PREVIOUS_KEY, location).commit();
        }

        String whatWho = autoCompleteWhatWho.getText().toString();
        boolean newKeyword = whatWho.length() > 0;
        // The duplicate check compares every row of the adapter's current cursor, ignoring
        // case. The cursor is the adapter's own, so it stays open.
        if (newKeyword && mAdapter.getCount() > 0 && mAdapter.getItem(0) != null) {
            
            Cursor c = (Cursor)mAdapter.getItem(0);

            if (c.moveToFirst()) {
                // Do not add the entry if its a dupe
                do {
                    if (whatWho.equalsIgnoreCase(c.getString(SuggestionsQuery.TEXT))) {
                        newKeyword = false;
                    }
                } while (newKeyword && c.moveToNext());
            }
        } 
        
        if (newKeyword) {
            // Inserted as a non-built-in entry for this type and locale, so the same suggestion
            // query returns it later.
            ContentValues cv = new ContentValues();
            cv.put("type", getWhatWhoSuggestionType());
            cv.put("built_in", 0);
            cv.put("locale", Util.getLocale(getActivity()));
            cv.put("text", whatWho);
            
            getActivity().getContentResolver().insert(DalnerelContract.Suggestions.CONTENT_URI, cv);
        }
        
        final Intent intent = new Intent(getActivity(), getResultActivityClass());
        intent.putExtra(EXTRA_SEARCHTYPE, searchType);
        intent.putExtra("com.dalnerel.querywhatwhere", whatWho);
        if (buttonLocation.getUserLocation() != null) {
            intent.putExtra("com.dalnerel.extra.latitude", buttonLocation.getUserLocation().getLatitude());
            intent.putExtra("com.dalnerel.extra.longitude", buttonLocation.getUserLocation().getLongitude());
        }
        intent.putExtra("com.dalnerel.querywhatwho", buttonLocation.getLocation());
        intent.putExtra("com.dalnerel.extra.fromgeoloc", buttonLocation.getCurrentCity());
        
        startActivity(intent);
    }

    public abstract String getWhatWhoLabel();   
    public abstract Class getResultActivityClass();
    public abstract String getWhatWhoSuggestionType();

    private final TextWatcher mFilterTextWatcher = new TextWatcher() {
        public void afterTextChanged(final Editable s) {
        }

        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        // As the text for this is changed, launch the filter on the adapter
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Filtering is asynchronous; the dropdown updates when the new cursor arrives.
            mAdapter.getFilter().filter(s);
            
            refreshSearchButton();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                DalnerelContract.Suggestions.buildSuggestionsUri(getWhatWhoSuggestionType(),  Util.getLocale(getActivity())),
                SuggestionsQuery.PROJECTION,
                null,
                null,
                "built_in ASC, text ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /** 
     * {@inheritDoc}
     * 
     * When the program has been brought back into the foreground, ensure the location for the search box button updates
     */
    @Override
    public void onResume() {
        super.onResume();

        // Preferences may have changed while paused, and the location validity with them, so the
        // button state is refreshed after syncing.
        buttonLocation.syncFromPrefs();

        refreshSearchButton();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reacts only to picks from the suggestions dropdown. Focus moves to the search button.
		if (parent.getAdapter() == mAdapter) {
			// Hide the soft keyboard after someone selects a suggestion
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(autoCompleteWhatWho.getWindowToken(), 0);
			buttonSearch.requestFocusFromTouch();
		}
    }

}
