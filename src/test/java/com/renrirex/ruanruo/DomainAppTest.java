package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;
import com.renrirex.ruanruo.adapter.DomainListAdapter;
import com.renrirex.ruanruo.adapter.DomainPlazaAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the domains tests share: a place for the device, domains made through the app's call, the domains tab. */
public abstract class DomainAppTest extends AppTest {

    /** Signs in as the owner of the number and names the user; forgets the screens the sign-in started. */
    protected static void user(String mobile, String nickName) throws Exception {
        signIn(mobile);
        saveProfile(new JSONObject().put("nickName", nickName));
        while (app().getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Picks a picture in the gallery the screen opened and crops it, handing both results back. */
    protected static void pickPortrait(Activity from, int pickCode, int cropCode) throws Exception {
        picture("domain.jpg");
        PicsActivity picker = forResult(from, PicsActivity.class);
        assertEquals(1, picker.getIntent().getIntExtra("canCheckedCount", 0));
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        await("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.done).performClick();
        giveBack(from, picker, pickCode);
        GeneralPortraitActivity crop = forResult(from, GeneralPortraitActivity.class);
        ShadowLooper.idleMainLooper();
        crop.findViewById(R.id.use).performClick();
        giveBack(from, crop, cropCode);
    }

    /** Creates the signed-in user's domain at the place through the app's call, as CreateDomain sends it. */
    protected static JSONObject createDomain(String name, double lat, double lng) throws Exception {
        JSONObject args = new JSONObject();
        args.put("name", name);
        args.put("description", name + "的简介");
        args.put("lng", lng);
        args.put("lat", lat);
        args.put("poi", RenrirexContext.gson.toJson(new PoiInfo(lat, lng, name + "的地方", "某路2号")));
        args.put("portrait", picture("domain.jpg").getAbsolutePath());
        Result answer = new Result();
        RenrirexApi.createDomain(args, answer);
        return answer.get("the new domain").getJSONObject("domain");
    }

    /** The domain as the server keeps it, with its "followers". */
    protected static JSONObject serverDomain(long domainId) throws Exception {
        return serverEntry("/standin/domains", "domainId", domainId);
    }

    /** The domains tab, built from the intent that HomeTabActivity's tab holds. */
    protected static DomainActivity domainsTab() {
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        Intent intent = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("1")).getContentAsIntent();
        return Robolectric.buildActivity(DomainActivity.class, intent).setup().get();
    }

    /** The tab's page 0 near, 1 followed, 2 mine. */
    protected static Fragment page(DomainActivity tab, int index) {
        return tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":" + index);
    }

    protected static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.listview);
    }

    protected static DomainListAdapter rows(ListView list) {
        return (DomainListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The names of the rows a domain list shows. */
    protected static String names(ListView list) {
        StringBuilder out = new StringBuilder();
        DomainListAdapter rows = rows(list);
        for (int i = 0; i < rows.getCount(); i++) {
            out.append(rows.getData().get(i).getName()).append(' ');
        }
        return out.toString().trim();
    }

    /** The started screen for a result, which the test answers as that screen would. */
    protected static Intent startedForResult(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        app().getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A question the signed-in user publishes into the domain through the app's call. */
    protected static JSONObject ask(long domainId, String content) throws Exception {
        Result answer = new Result();
        RenrirexApi.publishQuestion(domainId, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat,
                content, 0, null, null, 0, answer, null, null, 0, null);
        return answer.get("the question").getJSONObject("question");
    }

    /** The plaza of the signed-in user's own domain, from the own page of the domains tab. */
    protected static DomainPlazaActivity ownPlaza(DomainActivity tab) throws Exception {
        tab.findViewById(R.id.tab_mine).performClick();
        ListView mine = list(page(tab, 2));
        await("the own domain", () -> rows(mine).getCount() == 1);
        rows(mine).getView(0, null, mine).performClick();
        return next(DomainPlazaActivity.class);
    }

    /** The plaza of the nearest domain, from the near page of the domains tab. */
    protected static DomainPlazaActivity nearPlaza(DomainActivity tab) throws Exception {
        ListView near = list(page(tab, 0));
        await("the near domain", () -> rows(near).getCount() > 0);
        rows(near).getView(0, null, near).performClick();
        return next(DomainPlazaActivity.class);
    }

    protected static DomainPlazaAdapter questions(DomainPlazaActivity plaza) {
        return plaza.lukouadapter;
    }

    protected static View row(DomainPlazaActivity plaza, int position) {
        ListView list = (ListView) plaza.findViewById(R.id.listview);
        return questions(plaza).getView(position, null, list);
    }
}
