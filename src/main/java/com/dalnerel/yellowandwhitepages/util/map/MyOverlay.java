package com.dalnerel.yellowandwhitepages.util.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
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
        populate();
    }

    public void addOverlay(Item item) {
        mOverlays.add(item);
        populate();
    }

    public void addOverlay(Item item, Drawable marker) {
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

    /**
     * Middle of the items' span, so animating to it after zoomToSpan(getLatSpanE6(),
     * getLonSpanE6()) shows every item.
     */
    public GeoPoint getCenter() {
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (Item item : mOverlays) {
            minLat = Math.min(minLat, item.getPoint().getLatitudeE6());
            maxLat = Math.max(maxLat, item.getPoint().getLatitudeE6());
            minLon = Math.min(minLon, item.getPoint().getLongitudeE6());
            maxLon = Math.max(maxLon, item.getPoint().getLongitudeE6());
        }
        return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }
}
