package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.adapter.EventListAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What the events tests share: a place for the device, events published through the app's call, the events tab. */
@Config(shadows = EventAppTest.Places.class)
public abstract class EventAppTest extends AppTest {

    /** The host's Geocoder answers 25 places ("小店0号"...) a few metres apart north of the point, for any search. */
    protected static void places(double lat, double lng) {
        List<Address> found = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            Address address = new Address(Locale.CHINA);
            address.setFeatureName("小店" + i + "号");
            address.setAddressLine(0, "上海市长宁区某路" + i + "号");
            address.setAdminArea("上海市");
            address.setLocality("上海市");
            address.setLatitude(lat + i * 0.0001);
            address.setLongitude(lng);
            found.add(address);
        }
        Places.found = found;
    }

    /**
     * The host's Geocoder with the answers a run sets, for every Geocoder the app makes (Robolectric's
     * own keeps them per instance): each lookup by point or by name answers them.
     */
    @Implements(Geocoder.class)
    public static class Places {
        static volatile List<Address> found = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
            listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return getFromLocation(0, 0, maxResults);
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            listener.onGeocode(getFromLocation(0, 0, maxResults));
        }
    }

    /** Where the app holds the device to be. */
    protected static LocationInfo here() {
        return RenrirexContext.getLocation();
    }

    /** Signs in as the owner of the number and names the user. */
    protected static void user(String mobile, String nickName) throws Exception {
        signIn(mobile);
        saveProfile(new JSONObject().put("nickName", nickName));
        // The screens the sign-in opened (register, home) are not the test's.
        app().clearNextStartedActivities();
    }

    /** Publishes an event at the place through the app's call, as CreateEvent sends it; answers the stored row. */
    protected static JSONObject publish(String topic, double lat, double lng, String description) throws Exception {
        long begin = System.currentTimeMillis() + 3600000L;
        return publish(topic, lat, lng, description, begin, begin + 7200000L);
    }

    protected static JSONObject publish(String topic, double lat, double lng, String description, long begin, long end) throws Exception {
        String poi = RenrirexContext.gson.toJson(new PoiInfo(lat, lng, topic + "的地方", "某路1号"));
        Result answer = new Result();
        RenrirexApi.publishEvent(topic, begin, end, poi, lng, lat, 5, description,
                picture("event.jpg").getAbsolutePath(), answer, lng, lat);
        return answer.get("the published event").getJSONObject("activity");
    }

    /** As forResult, the screen getting its own copy of the intent as on Android (a screen that reuses its intent changes only its copy). */
    protected static <A extends Activity> A forResultApart(Activity from, Class<A> screen) throws Exception {
        Intent intent = await(screen.getSimpleName(), () -> shadowOf(from).getNextStartedActivityForResult()).intent;
        app().getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, new Intent(intent)).setup().get();
    }

    /** How many notices of the category the server published to the user. */
    protected static int notices(long to, int category) throws Exception {
        JSONArray published = new JSONArray(http("GET", "/standin/published", null));
        int count = 0;
        for (int i = 0; i < published.length(); i++) {
            JSONObject entry = published.getJSONObject(i);
            if (entry.getString("topic").equals(String.valueOf(to))
                    && entry.getJSONObject("envelope").getInt("category") == category) {
                count++;
            }
        }
        return count;
    }

    /** The events tab, built from the intent that HomeTabActivity's tab holds. */
    protected static EventTabActivity eventsTab() {
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        Intent intent = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("0")).getContentAsIntent();
        return Robolectric.buildActivity(EventTabActivity.class, intent).setup().get();
    }

    /** The tab's page 0 hot, 1 near, 2 followed. */
    protected static Fragment page(EventTabActivity tab, int index) {
        return tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":" + index);
    }

    protected static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.event_list);
    }

    protected static EventListAdapter rows(Fragment page) {
        return (EventListAdapter) ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
    }
}
