/*
 * Fills the shared action-bar layout of an activity. setupActionBar picks the logo and background
 * for the search type and rebuilds one button per visible menu item, and
 * setRefreshActionButtonCompatState toggles the busy indicator. Every lookup goes through the
 * activity's findViewById on each call, so these methods work only after the activity's content
 * view containing the bar has been set. The helper holds nothing but the activity.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.all.R;

/**
 * Draws the compat action bar. Every activity layout includes it with
 * {@code <include layout="@layout/actionbar"/>}; this class fills it: logo and background for the
 * search type, one button per menu item and the busy indicator.
 */
public class ActivityHelper {
    protected Activity mActivity;

    /**
     * Runs in the activity's field initializer, before onCreate, so it only keeps the activity.
     */
    public static ActivityHelper createInstance(Activity activity) {
        return new ActivityHelper(activity);
    }

    protected ActivityHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Fills the action bar of the current content view. Each visible item of the menu (which may
     * be null) becomes a button with the item's id, so it can be found with findViewById; a click
     * goes to the activity's options-item handling and from there to its fragments.
     */
    public void setupActionBar(Menu menu, int unused, int searchType) {
        // Any search type other than white gets the yellow logo and background.
        boolean white = searchType == Constants.SEARCHTYPE_WHITE;
        getActionBarLogo().setImageResource(white ? R.drawable.logo_white : R.drawable.logo_yellow);
        getActionBarCompat().setBackgroundResource(
                white ? R.drawable.actionbar_background_white : R.drawable.actionbar_background_yellow);

        ViewGroup container = (ViewGroup) mActivity.findViewById(R.id.actionbar_compat_container);
        // Clearing first lets the method run again after the menu changes without doubling the
        // buttons. With a null menu, the bar keeps its logo and background but has no buttons.
        container.removeAllViews();
        if (menu == null) {
            return;
        }
        // Each button is as wide as the bar is high, and it fills the bar's height.
        int size = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
        for (int i = 0; i < menu.size(); i++) {
            // Final so that the click listener below can capture this item.
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            ImageButton button = new ImageButton(mActivity);
            button.setId(item.getItemId());
            button.setImageDrawable(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setBackgroundResource(R.drawable.actionbar_compat_button);
            button.setContentDescription(item.getTitle());
            // A disabled item still gets a button, shown disabled; only invisible items are
            // skipped.
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the same item object, so its id is the one the activity's handler
                    // compares against.
                    mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
            });
            container.addView(button, new LinearLayout.LayoutParams(size,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public ImageView getActionBarLogo() {
        return (ImageView) mActivity.findViewById(R.id.actionbar_compat_logo);
    }

    public ViewGroup getActionBarCompat() {
        return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
    }

    /**
     * Shows the busy indicator at the end of the bar while refreshing, and hides it otherwise.
     */
    public void setRefreshActionButtonCompatState(boolean refreshing) {
        // GONE rather than INVISIBLE, so the hidden separator and indicator take no space in the
        // bar.
        int visibility = refreshing ? View.VISIBLE : View.GONE;
        mActivity.findViewById(R.id.menu_refresh_progress_separator).setVisibility(visibility);
        mActivity.findViewById(R.id.menu_refresh_progress).setVisibility(visibility);
    }
}
