/*
 * Shows a static map image for one coordinate pair, sized to the view. setLocation stores the
 * point and onSizeChanged supplies the size; both call loadMap, which starts a download only once
 * a point is set and both sides are positive. For example, a location set in onCreate finds a
 * width of 0 and waits, and the first layout then calls onSizeChanged and loads the map.
 */
package com.dalnerel.yellowandwhitepages.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalnerel.yellowandwhitepages.util.GoogleStaticMapsUtils;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;

/**
 * Small static map of one point, fetched at the view's own size. A location set before the view
 * has a size is loaded once it gets one.
 */
public class MapImageView extends ImageView {

    /**
     * Null until setLocation runs. loadMap checks only this field, since setLocation always sets
     * both.
     */
    private Float latitude = null;
    private Float longitude = null;

    public MapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Coordinates as decimal strings, already checked with Util.areValidGeoCoords. */
    public void setLocation(String latitude, String longitude) {
        this.latitude = Float.parseFloat(latitude);
        this.longitude = Float.parseFloat(longitude);
        loadMap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadMap();
    }

    private void loadMap() {
        if (latitude != null && getWidth() > 0 && getHeight() > 0) {
            new ImageDownloader(getContext()).download(GoogleStaticMapsUtils.buildImageUri(
                    latitude, longitude, getWidth(), getHeight()), this);
        }
    }
}
