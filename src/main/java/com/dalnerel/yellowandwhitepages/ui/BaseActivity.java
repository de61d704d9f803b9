/*
 * Base class for the app's fragment activities. It keeps an analytics activity count across each
 * activity's life and starts the other screens. For search, it picks a country-specific screen
 * from the search type the subclass reports. It also converts between intents and fragment
 * argument bundles, routes action bar item selections, and builds a quick action popup anchored to
 * the itemExtra view. Subclasses supply getSearchType and getWebtrendsPage. prepareQuickActions
 * must run after the content view is set, because until then mQuickAction stays null and the
 * itemExtra menu item does nothing.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnerel.yellowandwhitepages.AroundMeActivity;
import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.FavoritesHistoryActivity;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.DealsActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.SearchActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.WhiteSearchActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity;
import com.dalnerel.yellowandwhitepages.util.ActivityHelper;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.GoogleAnalyticsSessionManager;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashMap;
import java.util.Map;

// A place to put common code
public abstract class  BaseActivity extends FragmentActivity {
	
	public static final String EXTRA_COUNTRY = "com.dalnerel.country";

	/** Activity and ActionBar helper */
    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

    /**
     * Static, so it is shared by every activity instance; when set, openSearch opens this class
     * and ignores country and search type.
     */
    public static Class initialClass;
    /**
     * Null until prepareQuickActions finds an R.id.itemExtra view; each call to that method
     * replaces it with a new popup.
     */
    protected QuickAction mQuickAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the decrement in onDestroy, so the session manager's count covers activities
        // between creation and destruction.
        GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Export any GA events that are waiting.
		GoogleAnalyticsTracker.getInstance().dispatch();
		// Mirrors the increment in onCreate, here through the no-argument getInstance after
		// onCreate obtained the instance with the application.
		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	}

	/**
     * Returns the {@link ActivityHelper} object associated with this activity.
     */
    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        return super.onCreateOptionsMenu(menu);
    }

    public void openActivityOrFragment(Intent intent) {
        {
        	startActivity(intent);
        }
    }
    
    protected void openHistory() {
		Intent intent = new Intent(this, FavoritesHistoryActivity.class);
		intent.putExtra("com.dalnerel.extra.startwithhistory", 1);
		startActivity(intent);
	}
	
	protected void openFavorites() {
		Intent intent = new Intent(this, FavoritesHistoryActivity.class);
		startActivity(intent);
	}
	
	protected void openAroundMe() {
    	Intent intent = new Intent(this, AroundMeActivity.class);
    	startActivity(intent);
	}
	
    /**
     * Chooses the target class in order: initialClass if set, otherwise country plus search type.
     * For example, country "ie" with SEARCHTYPE_YELLOW gives the ie.YellowSearchActivity. Any
     * other country or search type leaves the class null, and nothing is started.
     */
    public void openSearch() {
		Class openSearchActivity = null;
		if (initialClass != null) {
			openSearchActivity = initialClass;
		} else {
			String country = Util.getApplicationCountry(this);
			int searchType = getSearchType();

			if (searchType == Constants.SEARCHTYPE_YELLOW) {
				// Country codes are compared case-insensitively, so "be" and "BE" both match.
				if ("BE".equalsIgnoreCase(country)) {
					openSearchActivity = YellowSearchActivity.class;
				} else if ("IE".equalsIgnoreCase(country)) {
					openSearchActivity = com.dalnerel.yellowandwhitepages.ui.phone.ie.YellowSearchActivity.class;
				} else if ("PT".equalsIgnoreCase(country)) {
					openSearchActivity = com.dalnerel.yellowandwhitepages.ui.phone.pt.YellowSearchActivity.class;
				}
			} else if (searchType == Constants.SEARCHTYPE_WHITE) {
				if ("BE".equalsIgnoreCase(country)) {
					openSearchActivity = WhiteSearchActivity.class;
				} else if ("IE".equalsIgnoreCase(country)) {
					openSearchActivity = com.dalnerel.yellowandwhitepages.ui.phone.ie.WhiteSearchActivity.class;
				} else if ("PT".equalsIgnoreCase(country)) {
					openSearchActivity = com.dalnerel.yellowandwhitepages.ui.phone.pt.WhiteSearchActivity.class;
				}
			}
		}
		if (openSearchActivity != null) {
			Intent intent = new Intent(this, openSearchActivity);
	        // The launcher category is added to the explicit intent before it is started.
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        startActivity(intent);
		}
	}
    
    public void openManageDeals() {
		Intent intent = new Intent(this, DealsActivity.class);
		startActivity(intent);
	}
    
	/**
	 * Runs only when Build.CPU_ABI is exactly "armeabi-v7a"; on any other ABI a modal alert is
	 * shown instead.
	 */
	public void openAugmentedReality() {
		// Only armeabi-v7a devices are supported; otherwise inform the user
        if ("armeabi-v7a".equals(android.os.Build.CPU_ABI)) {
            
            try {
                // Custom-scheme URI whose id is taken from the ar_channel string resource.
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("junaio://channels/id="+getString(R.string.ar_channel)));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
            	// Reached when no installed activity handles that scheme; opens the market details
            	// page for the package id in the URI instead.
            	Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.metaio.junaio")
                        );
                startActivity(intent);
            }
        }
        else
        {
            // setCancelable(false) means only the OK button closes the alert; back does not.
            new AlertDialog.Builder(this)
            .setMessage(R.string.ar_device_not_capable)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   dialog.dismiss();
                }
            })
            .create()
            .show();
        }
	}
	
	protected abstract int getSearchType();
	
    /**
     * A null intent gives an empty bundle. The data URI is stored under "_uri", then all extras
     * are copied in. Because putAll runs second, an extra that is itself named "_uri" replaces the
     * stored URI.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    /**
     * Reverse of intentToFragmentArguments. The URI under "_uri" becomes the intent data, and
     * every argument is copied as an extra. "_uri" is then removed so it is not also left as an
     * extra.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }
    
    /** 
     * Element clicked, handle action
     * 
     * @param item  menu element 
     * @return  true if action handled 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so every listed item reports handled; only the default case asks the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) 
        {
        case R.id.itemExtra:
        	// With no popup built, the item is ignored but still reported as handled.
        	if (mQuickAction != null) {
        		mQuickAction.show();
        	}
            break;
        case R.id.itemDeals:
        	openManageDeals();
        	break;
        case R.id.itemSearch:
        	openSearch();
        	break;
        case R.id.itemCategories:
        	openAroundMe();
        	break;
        case R.id.itemAugmentedReality:
        	{
	        	// This menu path always labels the event as the yellow Homepage, whatever
	        	// getSearchType returns; the quick action path below computes both values.
	        	Map<String, String> map = new HashMap<String, String>();
	        	map.put("linktype", "augmented reality");
	        	map.put("site_type", "ANDROID YELLOW");
	        	map.put("site_language", Util.getLocale(this));
	        	map.put("page", "Homepage");
	        	Analytics.getInstance().trackEventWT("ANDROID YELLOW/Homepage", map);
	        	openAugmentedReality();
	        	break;
        	}

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
    
    // Base web trends values for page, like "Homepage"
    protected abstract String getWebtrendsPage();
    
    /**
     * Adds up to four items, in this order. Categories is added only for yellow search with
     * augmented reality or deals enabled, and only when the menu lacks its own categories item.
     * Augmented reality is added when enabled and this is not a SearchActivity. Favorites and
     * history are added unless this is the FavoritesHistoryActivity. A null menu skips the
     * categories item.
     */
    protected void prepareQuickActions(SimpleMenu menu, int type) {
    	
    	if (findViewById(R.id.itemExtra) != null) {
        	mQuickAction = new QuickAction(findViewById(R.id.itemExtra));
		if (mQuickAction != null) {
			if (type == Constants.SEARCHTYPE_YELLOW && 
					(Util.isAugmentedRealityEnabled() 
							|| Util.isDealsEnabled(this))) {
				if (menu != null
						&& menu.findItemIndex(R.id.itemCategories) == -1) {
					mQuickAction.addActionItem(new ActionItem(getResources()
							.getDrawable(R.drawable.quickaction_nearby),
							getResources().getString(R.string.categories),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Each item's listener dismisses the popup before it
									// navigates.
									mQuickAction.dismiss();
									openAroundMe();
								}
							}));
				}
			}

			if (Util.isAugmentedRealityEnabled()) {
				if (!(this instanceof SearchActivity)) {
					mQuickAction.addActionItem(new ActionItem(getResources()
							.getDrawable(R.drawable.quickaction_ar), getResources()
							.getString(R.string.ar), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mQuickAction.dismiss();
							// Falls back to "Homepage" when the subclass returns null for its
							// page.
							String webtrendsPage;
							if (getWebtrendsPage() != null) {
								webtrendsPage = getWebtrendsPage();
							} else {
								webtrendsPage = "Homepage";
							}
							Map<String, String> map = new HashMap<String, String>();
							map.put("linktype", "augmented reality");
							map.put("site_type", getSearchType() == Constants.SEARCHTYPE_YELLOW ? "ANDROID YELLOW"
									: "ANDROID WHITE");
							map.put("site_language", Util.getLocale(BaseActivity.this));
							map.put("page", webtrendsPage);
							// Event name is site type, slash, page; for example, white search on
							// page "Homepage" gives "ANDROID WHITE/Homepage".
							Analytics.getInstance()
									.trackEventWT(
											(getSearchType() == Constants.SEARCHTYPE_YELLOW ? "ANDROID YELLOW"
													: "ANDROID WHITE") + "/"
															+ webtrendsPage, map);
							openAugmentedReality();
						}
					}));
				}
			}
			
        	// Both entries open FavoritesHistoryActivity, so they are left out when already in it.
        	if (!(this instanceof FavoritesHistoryActivity)) {
				mQuickAction.addActionItem(new ActionItem(getResources()
						.getDrawable(R.drawable.quickaction_favorites),
						getResources().getString(R.string.favorites),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mQuickAction.dismiss();
								openFavorites();
							}
						}));

				mQuickAction.addActionItem(new ActionItem(getResources()
						.getDrawable(R.drawable.quickaction_history),
						getResources().getString(R.string.history),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mQuickAction.dismiss();
								openHistory();
							}
						}));
			}
		}
    	}
	}
}
