/*
 * Runs the domain-creation form end to end under Robolectric. One user first creates a domain
 * through the app's call and reports a location near it. A second user then fills CreateDomain one
 * field at a time, and each incomplete submit must raise its own toast. After the create, the test
 * checks the success card, the server record and the stored portrait, invites the first user from
 * the passers-by screen and opens the plaza. Last, it shows the form closed to an owner and a
 * second domain refused for the first user.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.domain.CreateDomain;
import com.renrirex.ruanruo.activity.domain.CreateDomainSuccessActivity;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.adapter.UserGridAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.info.PoiInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DomainCreateTest extends DomainAppTest {

    /** Picks the portrait in the gallery and crops it. */
    private static void portrait(CreateDomain create) throws Exception {
        // The head view starts the gallery for a result; pickPortrait answers the pick with
        // request code 10001 and the crop with 10003.
        create.findViewById(R.id.head_domain).performClick();
        pickPortrait(create, 10001, 10003);
    }

    /** The place, as LocateActivity (create-domain mode) hands it back. */
    private static void place(CreateDomain create, double lat, double lng, String name) {
        create.findViewById(R.id.domain_loc).performClick();
        // The locate screen comes from the for-result record, and the application's record of the
        // same start is also consumed.
        Intent locate = shadowOf(create).getNextStartedActivityForResult().intent;
        app().getNextStartedActivity();
        assertEquals(LocateActivity.class.getName(), locate.getComponent().getClassName());
        assertTrue(locate.getBooleanExtra("isCreateDomain", false));
        // The place comes back as PoiInfo JSON under "poi"; its address later shows on the success
        // card.
        shadowOf(create).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("poi",
                RenrirexContext.gson.toJson(new PoiInfo(lat, lng, name, "朝阳区某街8号"))));
    }

    /** Where the user of that name is in a passers-by list, or -1. */
    private static int position(ListView list, String name) {
        // The adapter is null until the list loads, and -1 lets await keep polling.
        if (list.getAdapter() == null) {
            return -1;
        }
        // Positions index the wrapped data without headers, so the caller adds getHeaderViewsCount
        // before clicking.
        UserGridAdapter people = (UserGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < people.getListData().size(); i++) {
            if (name.equals(people.getListData().get(i).getNickName())) {
                return i;
            }
        }
        return -1;
    }

    private static void submit(CreateDomain create, String toast) throws Exception {
        create.findViewById(R.id.submit).performClick();
        // Waiting for this exact text shows which check stopped the submit.
        await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createsOneDomainAndOpensItsPlaza() throws Exception {
        // This user's domain "京城书友会" at 39.901,116.40 and location 39.9001,116.4001 make them both
        // a nearby same-name domain and a passer-by for the later steps.
        user("13860000011", "老京");
        JSONObject other = createDomain("京城书友会", 39.901, 116.40);
        LocationInfo seen = new LocationInfo();
        seen.lat = 39.9001;
        seen.lng = 116.4001;
        RenrirexApi.setLocation(RenrirexContext.getPersonInfo().getUserId(), seen, new Result());
        await("the other owner's place", () -> serverUser(13860000011L).has("location"));

        user("13860000010", "阿创");
        // The device sits at 39.90,116.40, next to the other user's domain.
        fix(39.90, 116.40);
        DomainActivity tab = domainsTab();
        tab.findViewById(R.id.btn_create_domain).performClick();
        CreateDomain create = next(CreateDomain.class);
        assertEquals(View.GONE, create.findViewById(R.id.iscancreate).getVisibility());

        // Empty submits walk the checks in order: portrait, name, intro, place.
        submit(create, "还没有设置头像");
        portrait(create);
        submit(create, "还没有设置地盘名称");
        EditText name = (EditText) create.findViewById(R.id.nickname_domain);
        // 13 characters are typed; the field keeps the first 12 and warns with "限12个字符".
        name.setText("京城书友会京城书友会京城书");
        assertEquals("限12个字符", ShadowToast.getTextOfLatestToast());
        assertEquals("京城书友会京城书友会京城", name.getText().toString());
        name.setText("京城书友会");
        submit(create, "还没有设置简介");
        ((EditText) create.findViewById(R.id.intro_domain)).setText("一起读书");
        submit(create, "还没有设置位置");
        place(create, 39.90, 116.40, "国贸书店旁边的一个小小广场");
        // The 13-character place name shows as its first 12 characters plus "···".
        assertEquals("国贸书店旁边的一个小小广···", ((TextView) create.findViewById(R.id.loc)).getText().toString());

        // A domain of the same name is nearby.
        submit(create, "附近有同名地盘，请换个地盘名称");
        // With a new name the submit raises no awaited toast; success shows as the next screen
        // instead.
        name.setText("国贸书友会");
        create.findViewById(R.id.submit).performClick();

        // After create: the new domain's card.
        CreateDomainSuccessActivity done = next(CreateDomainSuccessActivity.class);
        // A successful create closes the form behind the card.
        assertTrue(create.isFinishing());
        String card = texts(done.getWindow().getDecorView());
        assertTrue(card, card.contains("国贸书友会 | 一起读书 | 朝阳区某街8号"));
        assertEquals(View.GONE, done.findViewById(R.id.rl_mobile).getVisibility());
        // The new id comes from the app context, and the server's record must carry the creator's
        // userId.
        long domainId = RenrirexContext.getDomainInfo().getDomainId();
        JSONObject stored = serverDomain(domainId);
        assertEquals(serverUser(13860000010L).getLong("userId"), stored.getLong("userId"));
        // The portrait is stored by name, and a non-empty picture body shows that the upload
        // reached the server.
        assertTrue(http("GET", "/renrirex/m/img/picture/" + stored.getString("portrait"), null).length() > 0);

        // Fans: a passer-by is invited to the domain.
        done.findViewById(R.id.rl_fans).performClick();
        PasserbyActivity passers = forResult(done, PasserbyActivity.class);
        assertEquals(domainId, passers.getIntent().getLongExtra("domainId", 0));
        ListView people = await("the passers-by", () -> (ListView) passers.findViewById(R.id.listview_all_passer));
        await("the other owner", () -> position(people, "老京") >= 0);
        // The adapter's getView takes positions that count headers, hence the offset.
        people.getAdapter().getView(position(people, "老京") + people.getHeaderViewsCount(), null, people).performClick();
        passers.findViewById(R.id.btn_ok).performClick();
        await("the invitation", passers::isFinishing);
        // Request code 2 hands the finished picker's result back to the card, which toasts
        // "已发送邀请".
        giveBack(done, passers, 2);
        assertEquals("已发送邀请", ShadowToast.getTextOfLatestToast());
        // Invites are keyed by the domain id as a string, holding the invited user ids.
        assertTrue(new JSONObject(http("GET", "/standin/invites", null)).getJSONArray(String.valueOf(domainId)).toString()
                .contains(String.valueOf(serverUser(13860000011L).getLong("userId"))));

        done.findViewById(R.id.into_domain).performClick();
        Intent plaza = shadowOf(done).getNextStartedActivity();
        assertEquals(DomainPlazaActivity.class.getName(), plaza.getComponent().getClassName());
        assertTrue(plaza.getBooleanExtra("isMine", false));
        assertTrue(done.isFinishing());

        // The form is closed to the owner of a domain.
        CreateDomain again = Robolectric.buildActivity(CreateDomain.class).setup().get();
        // Once the user owns a domain, the form shows iscancreate and hides its body.
        assertEquals(View.VISIBLE, again.findViewById(R.id.iscancreate).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.main_body).getVisibility());

        // One domain per user: the server turns down a second one from the other owner's device.
        user("13860000011", "老京");
        create = Robolectric.buildActivity(CreateDomain.class).setup().get();
        portrait(create);
        ((EditText) create.findViewById(R.id.nickname_domain)).setText("第二个地盘");
        ((EditText) create.findViewById(R.id.intro_domain)).setText("再来一个");
        place(create, 39.95, 116.40, "北边");
        // The copy is effectively final so the lambda below can capture it, since create was
        // reassigned.
        CreateDomain second = create;
        second.findViewById(R.id.submit).performClick();
        // The refusal shows as the form switching to the iscancreate view.
        await("the refusal", () -> second.findViewById(R.id.iscancreate).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, second.findViewById(R.id.main_body).getVisibility());
        // The first user's earlier domain is still on the server.
        assertEquals(other.getLong("domainId"), serverDomain(other.getLong("domainId")).getLong("domainId"));
    }
}
