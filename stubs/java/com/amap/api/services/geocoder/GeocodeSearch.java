// Stand-in for the AMap search SDK (com.amap.api.services.geocoder): hands on to Android's
// Geocoder, getFromLocation for a point's names and getFromLocationName (within the query's city)
// for a name's places, answering on the main looper as GeocoderWorker describes.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.GeocoderWorker;
import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    private static final int MAX_PLACES = 10;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        GeocoderWorker.submit(context, new GeocoderWorker.Search<RegeocodeResult>() {
            @Override
            public RegeocodeResult run(Geocoder geocoder) throws IOException {
                List<Address> found = GeocoderWorker.byPoint(geocoder, query.point.getLatitude(), query.point.getLongitude(), 1);
                return new RegeocodeResult(found.isEmpty() ? null : new RegeocodeAddress(found.get(0)));
            }
        }, new GeocoderWorker.Answer<RegeocodeResult>() {
            @Override
            public void answer(RegeocodeResult result, int code) {
                if (listener != null) listener.onRegeocodeSearched(result, code);
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        GeocoderWorker.submit(context, new GeocoderWorker.Search<GeocodeResult>() {
            @Override
            public GeocodeResult run(Geocoder geocoder) throws IOException {
                List<GeocodeAddress> places = new ArrayList<GeocodeAddress>();
                // The city is only put in front of the name as text, so places outside it can
                // still come back. The real search keeps its results within the given city.
                for (Address address : GeocoderWorker.byName(geocoder, GeocoderWorker.join(" ", query.city, query.locationName), MAX_PLACES)) {
                    if (address.hasLatitude() && address.hasLongitude())
                        places.add(new GeocodeAddress(new LatLonPoint(address.getLatitude(), address.getLongitude())));
                }
                return new GeocodeResult(places);
            }
        }, new GeocoderWorker.Answer<GeocodeResult>() {
            @Override
            public void answer(GeocodeResult result, int code) {
                if (listener != null) listener.onGeocodeSearched(result, code);
            }
        });
    }
}
