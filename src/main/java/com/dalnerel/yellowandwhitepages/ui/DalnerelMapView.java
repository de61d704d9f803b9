/*
 * Extends the Google Maps view so that a touch which moves more than 20 pixels on either screen
 * axis between press and release reports the map's current center, in degrees, to a registered
 * listener. The press and release positions are kept in fields between the two events. Every event
 * is still passed on to the map, so normal panning keeps working.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class DalnerelMapView extends MapView {

    private OnMapDragListener onMapDragListener = null;

    /**
     * Raw screen coordinates of the last press and the last release; they are compared only when a
     * release arrives.
     */
    protected float downX=0, downY=0, upX=0, upY=0;

    public DalnerelMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DalnerelMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DalnerelMapView(Context context, String s) {
        super(context, s);
    }

    public static interface OnMapDragListener {
        void drag(double latitude, double longitude);
    }

    public void setOnMapDragListener(OnMapDragListener onMapDragListener) {
        this.onMapDragListener = onMapDragListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            upX = ev.getRawX();
            upY = ev.getRawY();
        }

        // Example: a press at (100,100) and a release at (100,125) give a vertical move of 25,
        // which is over 20, so the center is reported; a move of exactly 20 on both axes is
        // treated as a tap and reports nothing.
        if (ev.getAction() == MotionEvent.ACTION_UP
                && (Math.abs(upX - downX) > 20 || Math.abs(upY- downY) > 20)) {
            GeoPoint gp = getMapCenter();

            // The E6 values are integer millionths of a degree, so dividing by 1e6 gives degrees;
            // for example 45500000 becomes 45.5.
            Double newLatitude = Double.parseDouble(gp.getLatitudeE6() + "") / 1e6;
            Double newLongitude = Double.parseDouble(gp.getLongitudeE6()
                    + "") / 1e6;

            if (onMapDragListener != null) {
                onMapDragListener.drag(newLatitude, newLongitude);
            }
        }
        return super.onTouchEvent(ev);
    }
}
