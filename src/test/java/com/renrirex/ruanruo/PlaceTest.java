/*
 * Drives the event-place screens end to end on Robolectric. The first test seeds places around
 * here() and signs a user in. It then opens the create-event screen from the events tab and walks
 * LocateActivity through paging, a city change and a keyword search, until the picked place shows
 * on the create screen. The second test publishes an event at the same spot, opens its place from
 * the near page and checks the navigation button twice: first with no map package installed, then
 * with one installed on the shadow package manager. Both tests rely on await polling until the
 * asynchronous loads settle.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.event.CreateEvent;
import com.renrirex.ruanruo.activity.main.EventTabActivity;
import com.renrirex.ruanruo.activity.user.ChoseZoneActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.PoiInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaceTest extends EventAppTest {

    @Test
    public void picksAPlaceNearbyBySearchOrByCity() throws Exception {
        places(here().lat, here().lng);
        user("13830000020", "子");
        EventTabActivity tab = eventsTab();
        tab.findViewById(R.id.btn_create_event).performClick();
        CreateEvent create = forResult(tab, CreateEvent.class);
        // The create screen's place row holds a child with id 2; clicking it starts the locate
        // screen for a result, and the same child later shows the picked place's name.
        create.findViewById(R.id.event_place).findViewById(2).performClick();
        LocateActivity locate = forResultApart(create, LocateActivity.class);

        // The map's centre and the places within 500 m, 20 a page.
        ListView pois = (ListView) locate.findViewById(R.id.poi_list);
        await("the first places", () -> pois.getAdapter().getCount() == 1 + 20 + 2);
        TextView city = (TextView) locate.findViewById(R.id.pick_live_content);
        await("the centre's address", () -> city.getText().length() > 0);
        locate.onLoadMore();
        // The count grows from 20 places to 25, so the second page adds five.
        await("the last places", () -> pois.getAdapter().getCount() == 1 + 25 + 2);

        // A city picked on ChoseZoneActivity is looked up and the map goes there; an invalid one is refused.
        city.performClick();
        Intent zone = shadowOf(locate).getNextStartedActivityForResult().intent;
        assertEquals(ChoseZoneActivity.class.getName(), zone.getComponent().getClassName());
        // Province 100 is refused at once with a toast asking for a valid city; province 31 is
        // looked up asynchronously, which is why that case waits for the success toast instead of
        // asserting it.
        shadowOf(locate).receiveResult(zone, Activity.RESULT_OK, new Intent().putExtra("province", 100).putExtra("city", 1));
        assertEquals("请选择有效城市", ShadowToast.getTextOfLatestToast());
        shadowOf(locate).receiveResult(zone, Activity.RESULT_OK, new Intent().putExtra("province", 31).putExtra("city", 1));
        await("the city's place", () -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));

        // A keyword search in the city; the found place is picked and given back.
        locate.findViewById(R.id.icon_search).performClick();
        ((EditText) locate.findViewById(R.id.edit_keyword)).setText("小店2");
        locate.findViewById(R.id.btn_ok).performClick();
        await("the found place", () -> pois.getAdapter().getCount() == 1 + 2);
        // After the search, position 1 is the single found place after the centre row; picking it
        // also hides the keyword box.
        pois.performItemClick(null, 1, 0);
        assertEquals(View.GONE, locate.findViewById(R.id.edit_keyword).getVisibility());
        locate.findViewById(R.id.btn_ok).performClick();
        // The result intent carries the place as JSON under the poi extra, read back with the
        // app's own Gson instance.
        PoiInfo picked = RenrirexContext.gson.fromJson(shadowOf(locate).getResultIntent().getStringExtra("poi"), PoiInfo.class);
        assertEquals("小店2号", picked.name);
        // Request code 10002 routes the result into CreateEvent, which writes the name into the
        // same child with id 2 that started the pick.
        giveBack(create, locate, 10002);
        assertEquals("小店2号", ((TextView) create.findViewById(R.id.event_place).findViewById(2)).getText().toString());
    }

    @Test
    public void showsAnEventsPlaceAndNavigates() throws Exception {
        user("13830000021", "丑");
        publish("一起看海", here().lat, here().lng, "去海边看日落，大家一起来玩吧，不见不散哦哦");
        EventTabActivity tab = eventsTab();
        Fragment near = page(tab, 1);
        await("the near page", () -> rows(near).getCount() > 0);
        // The first row of the near page is built with a fresh view, and its location view is
        // clicked, which starts LocationActivity for that event.
        rows(near).getView(0, null, list(near)).findViewById(R.id.tv_weizhi).performClick();
        LocationActivity place = next(LocationActivity.class);
        View map = place.findViewById(R.id.map);
        assertTrue(((TextView) map.findViewById(R.id.text)).getText().toString().startsWith("一起看海的地方"));

        map.findViewById(R.id.btn_nav).performClick();
        // With no map package present, the button only shows a toast asking to install a map app.
        // After the package is installed, the same click starts an intent aimed at that package,
        // whose URI names the event's place.
        assertEquals("请安装高德或百度地图手机客户端", ShadowToast.getTextOfLatestToast());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.autonavi.minimap";
        shadowOf(place.getPackageManager()).installPackage(maps);
        map.findViewById(R.id.btn_nav).performClick();
        Intent nav = app().getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getDataString().startsWith("androidamap://viewMap?poiname=一起看海的地方"));
    }
}
