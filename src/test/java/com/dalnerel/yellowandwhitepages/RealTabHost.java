/*
 * Empty Robolectric shadows for TabHost and TabSpec; RealTabHost extends ShadowViewGroup and
 * overrides nothing, so TabHost's own methods run.
 */
package com.dalnerel.yellowandwhitepages;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Takes the place of Robolectric's TabHost shadows so that TabHost runs its own code, tabs and all, as on a device. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
