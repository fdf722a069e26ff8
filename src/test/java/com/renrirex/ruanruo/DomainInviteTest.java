/*
 * Covers how a domain owner finds another user by mobile number and invites them, checking the
 * server's record of invitations as well as the toasts. Each test registers the invitee first and
 * the owner last, so the owner is the active account when the search runs. ownDomain waits for the
 * own page to load that owner's domain before any search screen opens. Two screens with the same
 * simple name are exercised: one reached from the passers-by screen and one built directly.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.event.SearchUserFromMobileActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DomainInviteTest extends DomainAppTest {

    /** The signed-in owner's domain, cached as the own page of the domains tab caches it. */
    private static long ownDomain(String name) throws Exception {
        long domainId = createDomain(name, 26.07, 119.30).getLong("domainId");
        DomainActivity tab = domainsTab();
        tab.findViewById(R.id.tab_mine).performClick();
        ListView mine = list(page(tab, 2));
        // The wait ends at exactly one row, so each owner can call this only once per test.
        await("the own domain", () -> rows(mine).getCount() == 1);
        return domainId;
    }

    private static void search(Activity screen, String mobile) {
        ((EditText) screen.findViewById(R.id.search_key)).setText(mobile);
        screen.findViewById(R.id.search).performClick();
    }

    private static boolean invited(long domainId, long mobile) throws Exception {
        // The invites endpoint returns a JSON object keyed by domain id as a string, each key
        // holding an array; the check looks for the invitee's user id as text in it, and a domain
        // with no key counts as not invited.
        JSONObject invites = new JSONObject(http("GET", "/standin/invites", null));
        return invites.has(String.valueOf(domainId))
                && invites.getJSONArray(String.valueOf(domainId)).toString().contains(String.valueOf(serverUser(mobile).getLong("userId")));
    }

    @Test
    public void ownerFindsAUserByMobileAndInvitesOrTextsThem() throws Exception {
        user("13860000031", "被邀");
        user("13860000030", "邀主");
        long domainId = ownDomain("福州茶馆");

        // From the passers-by screen's search, offered when it invites to a domain.
        PasserbyActivity passers = Robolectric.buildActivity(PasserbyActivity.class,
                new Intent().putExtra("domainId", domainId)).setup().get();
        passers.findViewById(R.id.search_layout).performClick();
        SearchUserFromMobileActivity find = next(SearchUserFromMobileActivity.class);
        // An empty key and a ten-digit number are rejected at once with toasts, so they are read
        // without waiting.
        search(find, "");
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        search(find, "1386000003");
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());

        // An eleven-digit number of a registered user passes the checks and fills the card from
        // the server.
        search(find, "13860000031");
        View card = find.findViewById(R.id.layoutss);
        await("the user's card", () -> card.getVisibility() == View.VISIBLE);
        assertEquals("被邀", ((TextView) find.findViewById(R.id.qus_name)).getText().toString());
        find.findViewById(R.id.btn_ok).performClick();
        await("the invitation", () -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful invite the card is hidden again.
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(invited(domainId, 13860000031L));

        // An unknown number: the SMS app with the server's text.
        search(find, "13860000099");
        await("the invite dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("你搜索的用户还没注册点伴，是否邀请TA开通点伴？",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.iscanel)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.question_canel_yes).performClick();
        Intent sms = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13860000099", sms.getDataString());
        // The message body starts with the inviting owner's name.
        assertTrue(sms.getStringExtra("sms_body").startsWith("邀主邀请你"));
    }

    @Test
    public void domainCopyOpensFromItsIntentAndShowsTheGender() throws Exception {
        user("13860000033", "小红");
        // Gender 2 is saved on the invitee's profile before the owner signs in, and it selects the
        // girl icon checked below.
        saveProfile(new JSONObject().put("gender", 2));
        user("13860000032", "盘主二");
        long domainId = ownDomain("三坊七巷");

        // This class shares its simple name with the one imported above, so it is written out in
        // full; it is started with an empty intent.
        com.renrirex.ruanruo.activity.domain.SearchUserFromMobileActivity find = Robolectric.buildActivity(
                com.renrirex.ruanruo.activity.domain.SearchUserFromMobileActivity.class, new Intent()).setup().get();
        search(find, "13860000033");
        View card = find.findViewById(R.id.layoutss);
        await("the user's card", () -> card.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.item_renrirex_item_girl,
                shadowOf(((ImageView) find.findViewById(R.id.qus_img_sex)).getDrawable()).getCreatedFromResId());
        find.findViewById(R.id.btn_ok).performClick();
        await("the invitation", () -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(invited(domainId, 13860000033L));
    }
}
