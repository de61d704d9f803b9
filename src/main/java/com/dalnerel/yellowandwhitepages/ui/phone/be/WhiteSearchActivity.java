/*
 * White-search screen for country code "BE" that, after the parent's onCreate, stores its own
 * concrete class in the static BaseActivity.initialClass.
 */
package com.dalnerel.yellowandwhitepages.ui.phone.be;

import android.os.Bundle;

import com.dalnerel.yellowandwhitepages.ui.BaseActivity;

public class WhiteSearchActivity extends com.dalnerel.yellowandwhitepages.ui.phone.WhiteSearchActivity {

    @Override
    protected String getCountry() {
        return "BE";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.initialClass = getClass();
    }

}
