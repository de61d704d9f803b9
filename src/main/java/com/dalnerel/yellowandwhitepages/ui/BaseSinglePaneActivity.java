package com.dalnerel.yellowandwhitepages.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

/**
 * Base class for single-pane activities with an action bar. The main content
 * is defined in {@link #onCreatePane()}. Derived
 * classes can provide a menu {@link #getActionBarMenu()}.
 * {@link #getContentViewId()} can be used to define the layout used for the
 * layout.
 * Derived classes can use {@link #getSinglePaneFragment()} to retrieve
 * the fragment.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {
	public static final String TAG_SINGLE_PANE_FRAGMENT = "single_pane_fragment";

	private Fragment mFragment;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int contentViewId = getContentViewId();
		// -1 is the default from getContentViewId and selects the empty single-pane layout.
		if (contentViewId == -1) {
			setContentView(R.layout.activity_singlepane_empty);
		} else {
			setContentView(contentViewId);
		}

		SimpleMenu menu = this.getActionBarMenu();
		
		getActivityHelper().setupActionBar(menu, 0, getSearchType());

		// Only on first creation; after a restore the fragment manager re-adds the fragment and
		// mFragment stays null.
		if (savedInstanceState == null) {
			mFragment = onCreatePane();
			mFragment.setArguments(intentToFragmentArguments(getIntent()));

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.root_container, mFragment, TAG_SINGLE_PANE_FRAGMENT)
					.commit();
		}
		
		// Runs after setupActionBar; if no itemExtra view exists by then, no quick actions are
		// built.
		prepareQuickActions(menu, getSearchType());
	}

	/**
	 * Derived classes should override this method to create the main fragment
	 * controlled by this activity.
	 */
	protected abstract Fragment onCreatePane();

	/**
	 * Derived classes should override this method to specify the menu to be
	 * used.
	 * 
	 * @return The menu that will be used for the action bar.
	 */
	protected SimpleMenu getActionBarMenu() {
		return null;
	}

	protected int getContentViewId() {
		return -1;
	}

	/**
	 * Returns the single-pane fragment controlled by this activity. The caller
	 * may need to cast it if it uses a different type.
	 */
	Fragment getSinglePaneFragment() {
		// Falls back to the tag lookup because mFragment is null after a restore.
		return mFragment != null ? mFragment : getSupportFragmentManager().findFragmentByTag(TAG_SINGLE_PANE_FRAGMENT);
	}
}
