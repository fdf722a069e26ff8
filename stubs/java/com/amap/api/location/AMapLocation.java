// Stand-in for the AMap location SDK (com.amap.api.location): a fix from Android's LocationManager,
// with the place names that Android's Geocoder gives for it.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

import java.util.Objects;

public class AMapLocation extends Location {
    private final AMapLocException exception;
    private String province = "";
    private String city = "";
    private String district = "";
    private String address = "";

    /** place may be null when the Geocoder is absent or knows nothing of the point: the names stay empty. */
    AMapLocation(Location fix, Address place) {
        super(fix);
        // Only real fixes are ever delivered, so every one of them is good.
        exception = new AMapLocException(0);
        if (place != null) {
            province = Objects.toString(place.getAdminArea(), "");
            city = Objects.toString(place.getLocality(), "");
            district = Objects.toString(place.getSubLocality(), "");
            address = place.getMaxAddressLineIndex() >= 0 ? Objects.toString(place.getAddressLine(0), "") : "";
        }
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }
}
