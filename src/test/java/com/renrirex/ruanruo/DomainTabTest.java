/*
 * Walks the domains tab's three pages (near at index 0, followed at 1, own at 2) and its search
 * box, mostly as one first user, while two other accounts create domains nearby. It checks the
 * empty states, the owner's jump to the own plaza, the near list's order and row text, reuse of
 * the near list when the server cannot be reached, and a follow made elsewhere showing on the
 * followed page without a reload. It also checks that a late search reply does not overwrite the
 * result for a newer key. The first user signs in again before the near checks, so distances are
 * measured from that user's fix.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.domain.CreateDomain;
import com.renrirex.ruanruo.activity.domain.DomainInfoActivity;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DomainTabTest extends DomainAppTest {

    @Test
    public void tabShowsNearFollowedAndOwnDomainsAndSearches() throws Exception {
        // A user far from any domain: every page is empty.
        user("13860000001", "小周");
        // Nothing exists near this fix yet, so every page starts empty.
        fix(24.50, 118.10);
        DomainActivity tab = domainsTab();
        await("the near page's empty toast", () -> "附近没有地盘，快来创建第一个吧！".equals(ShadowToast.getTextOfLatestToast()));
        tab.findViewById(R.id.tab_follow).performClick();
        View noFollow = page(tab, 1).getView().findViewById(R.id.nodata);
        await("the followed page's empty image", () -> noFollow.getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.tab_mine).performClick();
        View noDomain = page(tab, 2).getView().findViewById(R.id.nodata);
        await("the own page's empty image", () -> noDomain.getVisibility() == View.VISIBLE);
        noDomain.performClick();
        // Tapping the own page's empty image starts domain creation.
        assertEquals(CreateDomain.class.getName(), app().getNextStartedActivity().getComponent().getClassName());

        // Two owners make domains near that user.
        user("13860000002", "书虫");
        // The books domain lies 0.002 degrees of latitude north of the fix and the runners domain
        // 0.02, so books is nearer and comes first.
        JSONObject books = createDomain("书虫之家", 24.502, 118.10);
        user("13860000003", "跑者");
        JSONObject runners = createDomain("跑者营地", 24.52, 118.10);

        // The owner's page shows the own domain; toMyDomain opens its plaza as the owner's.
        ActivityController<DomainActivity> owner = Robolectric.buildActivity(DomainActivity.class,
                new Intent(RenrirexContext.appContext, DomainActivity.class)).setup();
        owner.get().findViewById(R.id.tab_mine).performClick();
        ListView mine = list(page(owner.get(), 2));
        await("the own domain", () -> names(mine).equals("跑者营地"));
        // toMyDomain is a static flag; on resume the tab opens the own plaza with isMine true and
        // clears the flag, so the jump happens once.
        HomeTabActivity.toMyDomain = true;
        owner.pause().resume();
        Intent plaza = app().getNextStartedActivity();
        assertEquals(DomainPlazaActivity.class.getName(), plaza.getComponent().getClassName());
        assertTrue(plaza.getBooleanExtra("isMine", false));
        assertFalse(HomeTabActivity.toMyDomain);

        // Near, nearest first, with the question count and distance.
        user("13860000001", "小周");
        tab = domainsTab();
        ListView near = list(page(tab, 0));
        await("the near domains", () -> names(near).equals("书虫之家 跑者营地"));
        // A row reads name, question count and distance; the 0.002-degree gap shows as 221m.
        assertEquals("书虫之家 | 0个问题 | 221m |", texts(rows(near).getView(0, null, near)));
        rows(near).getView(1, null, near).performClick();
        Intent opened = shadowOf(tab).getNextStartedActivity();
        assertEquals(DomainPlazaActivity.class.getName(), opened.getComponent().getClassName());
        // The plaza receives the domain as Gson JSON, here the runners domain from row 1.
        assertEquals(runners.getLong("domainId"),
                RenrirexContext.gson.fromJson(opened.getStringExtra("domainInfo"), DomainInfo.class).getDomainId());

        // The near page is kept for offline use.
        String base = RenrirexApi.URL_BASE;
        // Port 1 on the loopback address cannot be reached, so this list can only come from what
        // the earlier near load stored; the base is restored after the wait.
        RenrirexApi.URL_BASE = "http://127.0.0.1:1/renrirex";
        DomainActivity offline = Robolectric.buildActivity(DomainActivity.class,
                new Intent(RenrirexContext.appContext, DomainActivity.class)).setup().get();
        ListView cached = list(page(offline, 0));
        await("the cached near domains", () -> names(cached).equals("书虫之家 跑者营地"));
        RenrirexApi.URL_BASE = base;

        // Followed: the page loads once, then follows from the domain's info page show at once.
        tab.findViewById(R.id.tab_follow).performClick();
        View empty = page(tab, 1).getView().findViewById(R.id.nodata);
        // The followed page loads now and finds nothing.
        await("the followed page's empty image", () -> empty.getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.tab_near).performClick();
        // The info page is built directly from the books domain's server JSON.
        DomainInfoActivity info = Robolectric.buildActivity(DomainInfoActivity.class,
                new Intent().putExtra("domainInfo", books.toString())).setup().get();
        info.findViewById(R.id.follow_domain).performClick();
        await("the follow", () -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
        tab.findViewById(R.id.tab_follow).performClick();
        ListView followed = list(page(tab, 1));
        // Read without waiting: the followed list must already hold the domain when the tab
        // returns to it.
        assertEquals("书虫之家", names(followed));
        assertEquals(View.GONE, empty.getVisibility());

        // Search as the text changes; an unknown name has its toast.
        tab.findViewById(R.id.btn_domain_search).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.do_search).getVisibility());
        ListView found = (ListView) tab.findViewById(R.id.domain_search_list);
        ((EditText) tab.findViewById(R.id.search_key)).setText("营地");
        // Changing the text alone starts a search; no button press is needed.
        await("the search result", () -> names(found).equals("跑者营地"));
        ((EditText) tab.findViewById(R.id.search_key)).setText("营地没有");
        await("the search's toast", () -> "没有这个地盘".equals(ShadowToast.getTextOfLatestToast()));
        // A search with no match also empties the list.
        assertEquals("", names(found));
        // A key changed while its search is on the way: only the last key's domains show.
        ((EditText) tab.findViewById(R.id.search_key)).setText("营地");
        ((EditText) tab.findViewById(R.id.search_key)).setText("");
        ((EditText) tab.findViewById(R.id.search_key)).setText("书虫");
        // The three edits come before any reply, so the replies for 营地 and for the empty key may
        // arrive after the reply for 书虫.
        await("the search result", () -> names(found).equals("书虫之家"));
        // The sleep and the looper idle give any late reply time to land before the list is
        // checked again.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("书虫之家", names(found));
        rows(found).getView(0, null, found).performClick();
        opened = shadowOf(tab).getNextStartedActivity();
        assertEquals(DomainPlazaActivity.class.getName(), opened.getComponent().getClassName());
    }
}
