// Stand-in for the AMap maps SDK (com.amap.api.maps.model): a marker kept by the map that added it.
package com.amap.api.maps.model;

public class Marker {

    /** The map side of a marker; the map that adds the marker passes itself in this form. */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final LatLng position;

    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        host.remove(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
