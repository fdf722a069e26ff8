// Stand-in for the AMap maps SDK (com.amap.api.maps.model): makes marker icons.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
