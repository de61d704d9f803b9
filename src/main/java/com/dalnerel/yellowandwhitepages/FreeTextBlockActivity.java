/*
 * Hosts one FreeTextBlockFragment as a yellow search screen, with the result action bar menu and a
 * null Webtrends page name.
 */
package com.dalnerel.yellowandwhitepages;

import android.support.v4.app.Fragment;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.BaseSinglePaneActivity;
import com.dalnerel.yellowandwhitepages.util.SimpleMenu;

public class FreeTextBlockActivity extends BaseSinglePaneActivity {
    @Override
    public int getSearchType() {
        return Constants.SEARCHTYPE_YELLOW;
    }

    @Override
    protected Fragment onCreatePane() {
        return new FreeTextBlockFragment();
    }

    @Override
    protected SimpleMenu getActionBarMenu() {
        SimpleMenu menu = new SimpleMenu(this);
        getMenuInflater().inflate(R.menu.actionbar_activity_result, menu);
        return menu;
    }

    @Override
    protected String getWebtrendsPage() {
        return null;
    }
}
