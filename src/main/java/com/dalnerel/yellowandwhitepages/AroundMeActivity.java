/*
 * Hosts AroundMeFragment as the category grid screen under the yellow search type, reported as
 * Category Page. The action bar and options menus come from separate resources, and the options
 * item for editing categories opens EditCategoriesActivity.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.EditCategoriesActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

public class AroundMeActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected Fragment onCreatePane() {
		return new AroundMeFragment();
	}

	/**
	 * Builds a new SimpleMenu from the categories action bar resource on each call; it is separate
	 * from the options menu inflated below.
	 */
	@Override
	protected SimpleMenu getActionBarMenu() {
    	SimpleMenu menu = new SimpleMenu(this);
    	this.getMenuInflater().inflate(R.menu.actionbar_activity_categories, menu);
    	return menu;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_activity_aroundme, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
			case R.id.itemEditCategories:
				this.openEditCategories();
				result = true;
				break;
			// Items other than edit-categories go to the superclass, and its return value is
			// passed back.
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	public void openEditCategories() {
		final Intent intent = new Intent(this, EditCategoriesActivity.class);
		this.startActivity(intent);
	}

	@Override
	protected String getWebtrendsPage() {
		return "Category Page";
	}

}
