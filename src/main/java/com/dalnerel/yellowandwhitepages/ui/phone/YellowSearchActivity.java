/*
 * Abstract yellow-pages variant of SearchActivity that returns a fixed startup tab tag, the yellow
 * search type constant and a fixed page name.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import com.dalnerel.yellowandwhitepages.Constants;

public abstract class YellowSearchActivity extends SearchActivity {

    @Override
    protected String getStartupTagForTab() {
        return "search_yellow";
    }

    @Override
    protected int getSearchType() {
        return Constants.SEARCHTYPE_YELLOW;
    }

    @Override
    protected String getWebtrendsPage() {
        return "Yellow_Homepage";
    }

}
