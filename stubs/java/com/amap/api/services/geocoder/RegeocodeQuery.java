// Stand-in for the AMap search SDK (com.amap.api.services.geocoder): what point to name.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;

    /** Android's Geocoder takes neither a search radius nor a coordinate type, so both go unused. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }
}
