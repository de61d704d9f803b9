// Stand-in for the maps v1 add-on class com.google.android.maps.ItemizedOverlay:
// a layer of markers built by the subclass (size/createItem, cached by populate), with one
// focused item that a tap on its marker selects.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    @SuppressWarnings("rawtypes")
    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus = null;
    private OnFocusChangeListener onFocusChangeListener = null;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads every item from createItem. A focused item that is no longer among them loses the
     * focus without a callback.
     */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        if (focus != null && !items.contains(focus)) {
            focus = null;
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /** The listener hears only real changes; setting the focused item again is ignored. */
    public void setFocus(Item item) {
        if (item == focus) {
            return;
        }
        focus = item;
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChanged(this, item);
        }
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        onFocusChangeListener = listener;
    }

    public int getLatSpanE6() {
        return bounds().height();
    }

    public int getLonSpanE6() {
        return bounds().width();
    }

    /** Middle of the items' span. */
    public GeoPoint getCenter() {
        Rect b = bounds();
        return new GeoPoint(b.centerY(), b.centerX());
    }

    /** The items' span in microdegrees, longitudes across and latitudes down. */
    private Rect bounds() {
        Rect b = null;
        for (Item item : items) {
            int x = item.getPoint().getLongitudeE6(), y = item.getPoint().getLatitudeE6();
            if (b == null) {
                b = new Rect(x, y, x, y);
            } else {
                b.union(x, y);
            }
        }
        return b == null ? new Rect() : b;
    }

    /** Puts the drawable's bottom centre on the point, e.g. the tip of a pin. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    private Drawable markerOf(Item item) {
        return item.getMarker() != null ? item.getMarker() : defaultMarker;
    }

    /** Draws the markers in item order, so later items lie on top. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, while the add-on draws each marker's shadow in that
        // pass.
        if (shadow) {
            return;
        }
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            Drawable marker = markerOf(item);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Hit-tests the markers, topmost first. A hit goes to onTap(int); a miss clears the focus and
     * leaves the tap to the layers below.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point at = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            projection.toPixels(items.get(i).getPoint(), at);
            // The bounds come from the marker as set by boundCenterBottom or the subclass, moved
            // to the item's pixel position. A marker with empty bounds can never be hit.
            Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
            bounds.offset(at.x, at.y);
            if (bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        setFocus(null);
        return false;
    }

    /** Focuses the tapped item. */
    protected boolean onTap(int index) {
        setFocus(getItem(index));
        return true;
    }
}
