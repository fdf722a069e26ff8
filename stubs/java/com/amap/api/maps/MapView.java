// Stand-in for the AMap maps SDK (com.amap.api.maps): a plain view that holds one AMap and shows
// the open info window above its marker. No tiles are drawn.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final String KEY_LAT = "com.amap.api.maps.MapView.lat";
    private static final String KEY_LNG = "com.amap.api.maps.MapView.lng";
    private static final String KEY_ZOOM = "com.amap.api.maps.MapView.zoom";
    /** Web Mercator cannot show the poles; latitudes are clamped to its square. */
    private static final double MAX_LAT = 85.0511;

    private final AMap map = new AMap(this);
    private boolean resumed;
    private View infoWindow;
    private Marker infoMarker;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
            map.target = new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG));
            map.zoom = savedInstanceState.getFloat(KEY_ZOOM);
        }
    }

    public AMap getMap() {
        return map;
    }

    public void onResume() {
        resumed = true;
        map.resume();
    }

    public void onPause() {
        resumed = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(KEY_LAT, map.target.latitude);
        outState.putDouble(KEY_LNG, map.target.longitude);
        outState.putFloat(KEY_ZOOM, map.zoom);
    }

    public void onDestroy() {
        resumed = false;
        map.destroy();
    }

    boolean isResumed() {
        return resumed;
    }

    void showInfoWindow(View window, Marker marker) {
        if (infoWindow != null) removeView(infoWindow);
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        infoWindow = window;
        infoMarker = marker;
        addView(window);
    }

    void hideInfoWindow(Marker marker) {
        if (infoWindow == null || infoMarker != marker) return;
        removeView(infoWindow);
        infoWindow = null;
        infoMarker = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Markers themselves are never laid out or drawn, unlike the real view. Only the open info
        // window is placed.
        if (infoWindow == null) return;
        // The window stands on the marker's point, centred above it.
        double scale = 256 * Math.pow(2, map.zoom);
        LatLng at = infoMarker.getPosition();
        int x = (int) Math.round(getWidth() / 2.0 + (worldX(at.longitude) - worldX(map.target.longitude)) * scale);
        int y = (int) Math.round(getHeight() / 2.0 + (worldY(at.latitude) - worldY(map.target.latitude)) * scale);
        int w = infoWindow.getMeasuredWidth();
        int h = infoWindow.getMeasuredHeight();
        infoWindow.layout(x - w / 2, y - h, x - w / 2 + w, y);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
