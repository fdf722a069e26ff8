// Stand-in for the AMap search SDK (com.amap.api.services.poisearch): finds places through
// Android's Geocoder. Keywords (split on "|") are looked up by name within the query's city and
// kept when the title or address mentions one; with no keyword, the places around the bound's
// centre are asked for. A bound keeps what lies within its radius. Pages count from 1, and a page
// past the end is empty.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.amap.api.services.core.GeocoderWorker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Snapshots the query and bound in searchPOIAsyn, runs find on GeocoderWorker and hands the page
 * to the listener with the worker's code. find asks the Geocoder for up to page×pageSize addresses
 * per keyword (page 2 of 20 asks for 40). It drops addresses without coordinates and repeats with
 * the same title and exact coordinates. It optionally sorts by distance from the bound's centre,
 * then cuts out the page. A pageNum below 1 is read as 1.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemDetailSearched(PoiItemDetail detail, int code);
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /** Android's Geocoder has no place categories, so category does not narrow the search. */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean distanceSort) {
            this.center = center;
            this.radius = radiusInMeters;
            this.distanceSort = distanceSort;
        }
    }

    private final Context context;
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query query = this.query;
        final SearchBound bound = this.bound;
        GeocoderWorker.submit(context, new GeocoderWorker.Search<PoiResult>() {
            @Override
            public PoiResult run(Geocoder geocoder) throws IOException {
                return new PoiResult(find(geocoder, query, bound));
            }
        }, new GeocoderWorker.Answer<PoiResult>() {
            @Override
            public void answer(PoiResult result, int code) {
                if (listener != null) listener.onPoiSearched(result, code);
            }
        });
    }

    private static ArrayList<PoiItem> find(Geocoder geocoder, Query query, final SearchBound bound) throws IOException {
        int page = Math.max(query.pageNum, 1);
        int end = page * query.pageSize;
        List<String> words = new ArrayList<String>();
        if (query.keyword != null) {
            for (String word : query.keyword.split("\\|")) {
                if (word.trim().length() > 0) words.add(word.trim());
            }
        }
        List<Address> found = new ArrayList<Address>();
        if (!words.isEmpty()) {
            for (String word : words) {
                found.addAll(GeocoderWorker.byName(geocoder, GeocoderWorker.join(" ", query.city, word), end));
            }
        } else if (bound != null) {
            found.addAll(GeocoderWorker.byPoint(geocoder, bound.center.getLatitude(), bound.center.getLongitude(), end));
        }

        List<PoiItem> items = new ArrayList<PoiItem>();
        for (Address address : found) {
            if (!address.hasLatitude() || !address.hasLongitude()) continue;
            PoiItem item = new PoiItem(new LatLonPoint(address.getLatitude(), address.getLongitude()), titleOf(address), snippetOf(address));
            if (!words.isEmpty() && !mentions(item, words)) continue;
            if (bound != null && distance(bound.center, item.getLatLonPoint()) > bound.radius) continue;
            if (!listed(items, item)) items.add(item);
        }
        if (bound != null && bound.distanceSort) {
            Collections.sort(items, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return Float.compare(distance(bound.center, a.getLatLonPoint()), distance(bound.center, b.getLatLonPoint()));
                }
            });
        }
        int from = (page - 1) * query.pageSize;
        if (from >= items.size()) return new ArrayList<PoiItem>();
        return new ArrayList<PoiItem>(items.subList(from, Math.min(end, items.size())));
    }

    private static String titleOf(Address address) {
        String name = address.getFeatureName();
        return name != null && name.length() > 0 ? name : snippetOf(address);
    }

    private static String snippetOf(Address address) {
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) return address.getAddressLine(0);
        return GeocoderWorker.join("", address.getAdminArea(), address.getLocality(), address.getSubLocality(), address.getThoroughfare());
    }

    private static boolean mentions(PoiItem item, List<String> words) {
        String text = (item.getTitle() + " " + item.getSnippet()).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (text.contains(word.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static boolean listed(List<PoiItem> items, PoiItem item) {
        for (PoiItem other : items) {
            if (other.getTitle().equals(item.getTitle())
                    && other.getLatLonPoint().getLatitude() == item.getLatLonPoint().getLatitude()
                    && other.getLatLonPoint().getLongitude() == item.getLatLonPoint().getLongitude())
                return true;
        }
        return false;
    }

    private static float distance(LatLonPoint from, LatLonPoint to) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), result);
        return result[0];
    }
}
