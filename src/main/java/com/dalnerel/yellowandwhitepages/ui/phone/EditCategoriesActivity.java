/*
 * Shows the category editing layout and attaches a new DragController to its DragLayer, so drag
 * handling in that layer goes through the controller. The action bar is set up with the menu
 * getActionBarMenu returns, and the search type is yellow.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.os.Bundle;
import android.view.Menu;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseMultiPaneActivity;
import com.dalnerel.yellowandwhitepages.ui.view.DragController;
import com.dalnerel.yellowandwhitepages.ui.view.DragLayer;

public class EditCategoriesActivity extends BaseMultiPaneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_categories);
		getActivityHelper().setupActionBar(getActionBarMenu(), 0, getSearchType());
		
		// The layout must contain a DragLayer with id drag_layer; the cast fails otherwise.
		DragLayer layout = (DragLayer) findViewById(R.id.drag_layer);
		final DragController controller = new DragController(this);
		layout.setDragController(controller);
		
		
	}
	
	@Override
	protected int getSearchType() {
		
		return Constants.SEARCHTYPE_YELLOW;
	}

	private Menu getActionBarMenu() {
		return null;
	}
	
	@Override
	protected String getWebtrendsPage() {
		return null;
	}
}
