/*
 * Static tab helpers: one enables or disables the second tab and can attach its click listener,
 * the other sets a tab spec's indicator to a view.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

public class BackwardsCompatibilityWrapper {
    public static void enablePositionTab(TabWidget widget, View.OnClickListener listener, boolean positionEnabled){
        widget.getChildTabViewAt(1).setEnabled(positionEnabled);
        // A null listener leaves the tab's existing click handler in place.
        if (listener != null) {
            widget.getChildTabViewAt(1).setOnClickListener(listener);
        }
    }

    public static TabHost.TabSpec setTabSpecIndicator(TabHost.TabSpec spec,View view){
        return spec.setIndicator(view);
    }
}
