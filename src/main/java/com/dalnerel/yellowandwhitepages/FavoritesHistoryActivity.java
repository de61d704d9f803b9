/*
 * Shows favorites and history as two tabs, each backed by a fragment placed in a frame that is
 * created in code inside the tab content area. Both fragments stay added. Switching tabs runs a
 * transaction that shows one fragment, hides the other and records a page view. After recreation
 * the fragments are found again by tag instead of being added twice. Tapping a phone number opens
 * the dialer and lets the visible fragment log the call.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseMultiPaneActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.Util;

public class FavoritesHistoryActivity extends BaseMultiPaneActivity {
	public static final String TAB_FAVORITES = "tabFavorites";
	public static final String TAB_HISTORY = "tabHistory";
	public static final String EXTRA_START_WITH_HISTORY = "com.dalnerel.extra.startwithhistory";

	private TabHost mTabHost;
	private TabWidget mTabWidget;
	private FavoritesFragment mFavoritesFragment;
	private HistoryFragment mHistoryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);

		final SimpleMenu menu = new SimpleMenu(this);
		// The menu built here is handed both to the action bar and to the quick actions at the end
		// of onCreate.
		getMenuInflater().inflate(R.menu.actionbar_activity_favhist, menu);

		// Determine Features
		if (!Util.isAugmentedRealityEnabled() && Util.isDealsEnabled(this))
			menu.removeItem(R.id.itemExtra);

		getActivityHelper().setupActionBar(menu, 0, Constants.SEARCHTYPE_YELLOW);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);

		// setup() is required before addTab on a TabHost obtained with findViewById.
		mTabHost.setup();

		// Favorites is added first, so it is tab 0 and history is tab 1, which the
		// setCurrentTab(1) call below depends on.
		setupFavoritesTab();
		setupHistoryTab();

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateFragmentVisibility(tabId);
			}
		});

		// Check whether or not we should be starting on the history tab
		int startWithHistory = getIntent().getIntExtra(
				EXTRA_START_WITH_HISTORY, -1);

		// Manually set the current tab
		if (startWithHistory != -1) {
			// Any integer in the extra other than the -1 default starts on history, the second tab
			// added.
			mTabHost.setCurrentTab(1);
			updateFragmentVisibility(TAB_HISTORY);
		} else {
			// Without the extra, favorites stays the current tab and its fragment is shown while
			// history is hidden.
			updateFragmentVisibility(TAB_FAVORITES);
		}

		prepareQuickActions(menu, getSearchType());
	}

	private void updateFragmentVisibility(String tabId) {
		// Does nothing until both fragments exist; any tab id other than TAB_FAVORITES shows
		// history.
		if (mFavoritesFragment != null && mHistoryFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (TAB_FAVORITES.equals(tabId)) {
				ft.show(mFavoritesFragment);
				ft.hide(mHistoryFragment);
				Analytics.getInstance().trackPageViewWT(
						"ANDROID YELLOW/Favorites", "_mainreq", "1",
						"site_type", "ANDROID YELLOW", "site_language",
						Util.getLocale(this), "page", "Favorites");
				Analytics.getInstance().trackPageView("Favorites");
			} else {
				ft.show(mHistoryFragment);
				ft.hide(mFavoritesFragment);
				Analytics.getInstance().trackPageViewWT(
						"ANDROID YELLOW/History", "_mainreq", "1", "site_type",
						"ANDROID YELLOW", "site_language",
						Util.getLocale(this), "page", "History");
				Analytics.getInstance().trackPageView("History");
			}
			ft.commit();
		}
	}

	private void setupFavoritesTab() {
		FrameLayout fragFrameLayout = new FrameLayout(this);
		// The frame's id serves both as the fragment container and as the tab content id, so
		// TabHost toggles the frame holding the favorites fragment.
		fragFrameLayout.setId(R.id.fragment_favorites);
		fragFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		((ViewGroup) findViewById(android.R.id.tabcontent))
				.addView(fragFrameLayout);

        FragmentManager fm = getSupportFragmentManager();
		// The FragmentManager restores fragments after recreation, so the tag lookup reuses the
		// restored one rather than adding a second into the same frame.
		mFavoritesFragment = (FavoritesFragment) fm
				.findFragmentByTag("favorites");
		if (mFavoritesFragment == null) {
			mFavoritesFragment = new FavoritesFragment();
			fm.beginTransaction().add(R.id.fragment_favorites,
					mFavoritesFragment, "favorites").commit();
		}

		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_FAVORITES)
				.setIndicator(buildIndicator(R.string.favorites))
				.setContent(R.id.fragment_favorites));
	}

	private void setupHistoryTab() {
		FrameLayout fragFrameLayout = new FrameLayout(this);
		fragFrameLayout.setId(R.id.fragment_history);
		fragFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		((ViewGroup) findViewById(android.R.id.tabcontent))
				.addView(fragFrameLayout);

        FragmentManager fm = getSupportFragmentManager();
		// Same reuse by tag as for favorites, under the tag "history".
		mHistoryFragment = (HistoryFragment) fm.findFragmentByTag("history");
		if (mHistoryFragment == null) {
			mHistoryFragment = new HistoryFragment();
			fm.beginTransaction().add(R.id.fragment_history, mHistoryFragment,
					"history").commit();
		}

		mTabHost.addTab(mTabHost
				.newTabSpec(TAB_HISTORY)
				.setIndicator(buildIndicator(R.string.history))
				.setContent(R.id.fragment_history));
	}

	private View buildIndicator(int titleRes) {
		// Inflated against the tab widget for its layout params but not attached, since addTab
		// places it.
		TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tab,
				mTabWidget, false);
		tv.setText(titleRes);
		return tv;
	}

	@Override
	protected String getWebtrendsPage() {
		// Returns null when the tab host is not set up yet or when the current tag matches neither
		// tab.
		String currentTab = null;
		String page = null;
		if (mTabHost != null)
			currentTab = mTabHost.getCurrentTabTag();
		if (TAB_FAVORITES.equals(currentTab))
			page = "Favorites";
		else if (TAB_HISTORY.equals(currentTab))
			page = "History";
		return page;
	}

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	public void numberClicked(View v) {
		// The tapped view's text is the number to dial and its tag holds the listing id.
		String number = ((TextView) v).getText().toString();
		String listingId = ((TextView) v).getTag().toString();
		
		// Create the intent
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		// ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
		startActivity(i);
		
		// The call is logged by whichever fragment is visible; if neither is visible, nothing is
		// logged.
		if (mFavoritesFragment.isVisible())
			mFavoritesFragment.logCall(number, listingId);
		else if (mHistoryFragment.isVisible())
			mHistoryFragment.logCall(number, listingId);
	}
}
