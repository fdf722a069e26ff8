// Stand-in for the AMap maps SDK (com.amap.api.maps.model): where the camera looks.
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
