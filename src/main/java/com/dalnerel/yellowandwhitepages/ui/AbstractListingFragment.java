package com.dalnerel.yellowandwhitepages.ui;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public abstract class AbstractListingFragment extends Fragment {
	
	public abstract void onVisible();

	/**
	 * Keys of the host activity while this page is shown; true when handled.
	 */
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);
	
	/**
	 * Counts as visible only at screen x 0; with no view x stays -1.
	 */
	protected boolean isReallyVisible() {
		int[] loc = new int[] {-1, 0};
		if (getView() != null) {
			getView().getLocationOnScreen(loc);
		}
		return loc[0] == 0 ? true : false;
	}
}
