/*
 * Single-pane yellow-pages activity that hosts the folder results fragment under the result action
 * bar menu. Tapping a number opens the dialer and sends a call event. The event carries the
 * listing's fields, the tag of the tapped view's parent as the result number, and the formatted
 * number.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Map;

public class FolderResultsActivity extends BaseSinglePaneActivity {

	@Override
	public int getSearchType() {
		return Constants.SEARCHTYPE_YELLOW;
	}

	@Override
	protected SimpleMenu getActionBarMenu() {
		SimpleMenu menu = new SimpleMenu(this);
		getMenuInflater().inflate(R.menu.actionbar_activity_result, menu);
		return menu;
	}

	@Override
	protected Fragment onCreatePane() {
		return new FolderResultsFragment();
	}

	public void numberClicked(View v) {
		String number = ((TextView) v).getText().toString();
		// The tapped view's tag holds the listing id, used below to look up its fields in the
		// listingitem table.
		String listingId = ((TextView) v).getTag().toString();
		
		// Create the intent
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		startActivity(i);
		
		Map<String, String> map = Util.getNecessaryFields(this, "listingitem", listingId);
		Analytics.getInstance().trackEventWT("ANDROID YELLOW",
				Util.getLocale(this), "Folder Page", null, map,
				"ANDROID YELLOW/Folder Page", "linktype", "call",
				new String[] { "show_resultNumber", (String) ((View) v.getParent()).getTag(),
				"linkvalue", Analytics.formatNumber(number) });
	}

	@Override
	protected String getWebtrendsPage() {
		return "Folder Page";
	}
}
