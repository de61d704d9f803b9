/*
 * Keeps map items in an ArrayList and exposes them to ItemizedOverlay through size and createItem.
 * Every change to the list is followed by populate, which makes the overlay read both again.
 */
package com.dalnerel.yellowandwhitepages.util.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Overlay holding a list of map items. Items added with their own marker draw with it, the others
 * with the default marker. Markers are anchored at their bottom centre.
 */
public class MyOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final ArrayList<Item> mOverlays = new ArrayList<Item>();

    public MyOverlay(Drawable defaultMarker, Context context) {
        super(boundCenterBottom(defaultMarker));
        // populate runs even on the empty list, so the overlay's item state is set up before any
        // item is added.
        populate();
    }

    public void addOverlay(Item item) {
        mOverlays.add(item);
        populate();
    }

    public void addOverlay(Item item, Drawable marker) {
        // The marker's bounds are set before the item is added, so the populate inside addOverlay
        // already sees the anchored marker.
        item.setMarker(boundCenterBottom(marker));
        addOverlay(item);
    }

    /** Removes all items; a focused item loses the focus. */
    public void clear() {
        mOverlays.clear();
        populate();
    }

    @Override
    protected Item createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }
}
