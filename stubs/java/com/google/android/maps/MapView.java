// Stand-in for the maps v1 add-on class com.google.android.maps.MapView: a renderer that
// keeps centre, zoom, satellite flag and overlays, draws a plain background with the overlays
// on a Mercator projection (256-pixel world at zoom 0), pans on drag and passes taps to the
// overlays. No tiles are fetched; the API key is ignored.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the add-on's MapView, this class has no getLatitudeSpan, getLongitudeSpan or
 * getMaxZoomLevel.
 */
public class MapView extends View {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Projection projection = new MercatorProjection();

    private double centerLatitude = 0;
    private double centerLongitude = 0;
    private int zoom = MIN_ZOOM;
    private boolean satellite = false;
    // A zoomToSpan asked for before the view had a size; applied in onSizeChanged.
    private int[] pendingSpan = null;

    private float lastX, lastY, downX, downY;
    private boolean dragging = false;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint((int) Math.round(centerLatitude * 1E6),
                (int) Math.round(centerLongitude * 1E6));
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /** The stand-in draws no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    void setCenter(GeoPoint point) {
        centerLatitude = Math.max(-MAX_LATITUDE,
                Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1E6));
        centerLongitude = wrapLongitude(point.getLongitudeE6() / 1E6);
        invalidate();
    }

    int setZoom(int zoomLevel) {
        pendingSpan = null;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return zoom;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingSpan = new int[] { latSpanE6, lonSpanE6 };
            return;
        }
        double halfLat = latSpanE6 / 2E6;
        double latPixels0 = Math.abs(worldY(centerLatitude + halfLat, 0)
                - worldY(centerLatitude - halfLat, 0));
        double lonPixels0 = lonSpanE6 / 1E6 / 360 * 256;
        int z = MAX_ZOOM;
        while (z > MIN_ZOOM && (latPixels0 * (1 << z) > getHeight()
                || lonPixels0 * (1 << z) > getWidth())) {
            z--;
        }
        setZoom(z);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            zoomToSpan(pendingSpan[0], pendingSpan[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setSatellite changes only this flat colour, because no map or satellite imagery is drawn
        // in either mode.
        canvas.drawColor(satellite ? Color.rgb(46, 59, 46) : Color.rgb(239, 233, 225));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Pans with the finger before the event reaches onTouchEvent, so a subclass that reads
     * getMapCenter there sees the centre under the finger's last position.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = ev.getX();
            downY = lastY = ev.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                dragging = true;
            }
            if (dragging) {
                setCenter(projection.fromPixels(Math.round(getWidth() / 2f - (ev.getX() - lastX)),
                        Math.round(getHeight() / 2f - (ev.getY() - lastY))));
                lastX = ev.getX();
                lastY = ev.getY();
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** A release without a drag is a tap: the overlays get it topmost first until one takes it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Overlays get only taps from this view. The add-on's MapView also passes every touch
        // event to each overlay's onTouchEvent, which this stub's Overlay lacks.
        if (ev.getAction() == MotionEvent.ACTION_UP && !dragging) {
            GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
            List<Overlay> copy = new ArrayList<Overlay>(overlays);
            for (int i = copy.size() - 1; i >= 0; i--) {
                if (copy.get(i).onTap(p, this)) {
                    break;
                }
            }
            invalidate();
        }
        return true;
    }

    private static double wrapLongitude(double lon) {
        return ((lon + 180) % 360 + 360) % 360 - 180;
    }

    /** Pixel x of a longitude in the world image at the zoom level. */
    private static double worldX(double lon, int zoom) {
        return (lon / 360 + 0.5) * 256 * (1 << zoom);
    }

    /** Pixel y of a latitude in the world image at the zoom level (Mercator). */
    private static double worldY(double lat, int zoom) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * (1 << zoom);
    }

    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6, zoom)
                    - worldX(centerLongitude, zoom) + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6, zoom)
                    - worldY(centerLatitude, zoom) + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = 256.0 * (1 << zoom);
            double wx = worldX(centerLongitude, zoom) + x - getWidth() / 2.0;
            double wy = worldY(centerLatitude, zoom) + y - getHeight() / 2.0;
            double lon = wrapLongitude(wx / size * 360 - 180);
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    }
}
