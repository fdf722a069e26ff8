// Stand-in for the AMap search SDK (com.amap.api.services.geocoder): the names of a point, read
// from an Address of Android's Geocoder.
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.GeocoderWorker;

/**
 * Names the Geocoder lacks stay null here; without a first address line, the formatted address
 * runs the non-empty parts together with no separator.
 */
public class RegeocodeAddress {
    private final String formatAddress;
    private final String province;
    private final String city;
    private final String district;

    RegeocodeAddress(Address address) {
        province = address.getAdminArea();
        city = address.getLocality();
        district = address.getSubLocality();
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null)
            formatAddress = address.getAddressLine(0);
        else
            formatAddress = GeocoderWorker.join("", province, city, district, address.getThoroughfare(), address.getSubThoroughfare());
    }

    public String getFormatAddress() {
        return formatAddress;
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
}
