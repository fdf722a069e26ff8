// Stand-in for the AMap maps SDK (com.amap.api.maps): keeps the camera and the markers of one
// MapView and fires the callbacks the app waits for. A camera move takes effect at once; its
// change callbacks come later on the main looper (after the view's onResume), once for the
// moves made meanwhile, with the camera as it is then.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    /** The my-location layer centres the map on the first fix. */
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    LatLng target = new LatLng(0, 0);
    float zoom = 10;
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraListener;
    private boolean cameraChangePending;
    private InfoWindowAdapter infoWindowAdapter;
    private LocationSource locationSource;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private boolean myLocationEnabled;
    private boolean located;

    private final Runnable cameraChanged = new Runnable() {
        @Override
        public void run() {
            if (!cameraChangePending || !view.isResumed()) return;
            cameraChangePending = false;
            if (cameraListener != null) {
                // The position carries only the target, so a zoom change reaches the listener with
                // no zoom in it. The real CameraPosition also carries zoom, tilt and bearing.
                CameraPosition position = new CameraPosition(target);
                cameraListener.onCameraChange(position);
                cameraListener.onCameraChangeFinish(position);
            }
        }
    };

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
            view.hideInfoWindow(marker);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            // With no adapter no window opens, unlike the real map, which then shows a default
            // window with the marker's title and snippet. This stub keeps neither, since Marker
            // stores only the position.
            if (!markers.contains(marker) || infoWindowAdapter == null) return;
            View window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
            if (window != null) view.showInfoWindow(window, marker);
        }
    };

    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!myLocationEnabled || location == null) return;
            // No location dot is drawn, unlike the real layer. A fix only moves the camera, and
            // only the first fix after each enabling does so.
            if (myLocationType == LOCATION_TYPE_LOCATE && !located) {
                located = true;
                animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
        view.requestLayout();
        if (!cameraChangePending) {
            cameraChangePending = true;
            handler.post(cameraChanged);
        }
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        // The type is stored and never read, unlike the real map, which switches its layer.
        mapType = type;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        located = false;
        if (locationSource == null) return;
        if (enabled)
            locationSource.activate(myLocationListener);
        else
            locationSource.deactivate();
    }

    public Marker addMarker(MarkerOptions options) {
        // The marker is only listed and never drawn. Its icon, title and snippet are dropped,
        // unlike the real map.
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Called by the view on resume: delivers a camera change held while it was paused. */
    void resume() {
        if (cameraChangePending) handler.post(cameraChanged);
    }

    void destroy() {
        handler.removeCallbacks(cameraChanged);
        cameraChangePending = false;
        setMyLocationEnabled(false);
        for (Marker marker : new ArrayList<Marker>(markers)) marker.remove();
    }
}
