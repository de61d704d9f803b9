/*
 * Yellow-search screen for country code "IE" that, after the parent's onCreate, stores its own
 * concrete class in the static BaseActivity.initialClass.
 */
package com.dalnerel.yellowandwhitepages.ui.phone.ie;

import android.os.Bundle;

import com.dalnerel.yellowandwhitepages.ui.BaseActivity;

public class YellowSearchActivity extends com.dalnerel.yellowandwhitepages.ui.phone.YellowSearchActivity {

    @Override
    protected String getCountry() {
        return "IE";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.initialClass = getClass();
    }

}
