/*
 * Drives a visitor through someone else's domain, from the tab's near plaza into its info page,
 * and checks each action against both the screen and the server's stored domain. An owner account
 * creates the domain and sets a phone and a link through the API. A second account then makes
 * every click, so follow, unfollow and the follower list all concern that second user. The info
 * page is opened for a result from the plaza, and the plaza for a result from the tab, so the last
 * steps pass results back up that chain in order.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.domain.DomainInfoActivity;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.domain.FollowerActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.FollowerListAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import android.widget.HeaderViewListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DomainInfoTest extends DomainAppTest {

    @Test
    public void infoPageFollowsUnfollowsAndListsFollowers() throws Exception {
        user("13860000022", "湖主");
        fix(34.26, 108.94);
        // The domain lies 0.001 degrees of latitude from the fix just set, close enough to be
        // first on the near plaza.
        JSONObject domain = createDomain("古城茶友", 34.261, 108.94);
        long domainId = domain.getLong("domainId");
        LinkInfo link = new LinkInfo();
        link.url = "http://127.0.0.1/tea";
        link.title = "茶叶指南";
        Result modified = new Result();
        // The link is stored as its Gson JSON under the address key, which is why the info page
        // later shows its title and opens its url.
        RenrirexApi.modifyDomainInfo(new JSONObject().put("domainId", domainId).put("mobile", "13912345678")
                .put("address", RenrirexContext.gson.toJson(link)), modified);
        assertEquals(1, modified.get("the modify").getInt("_c"));

        user("13860000023", "茶客");
        DomainActivity tab = domainsTab();
        DomainPlazaActivity plaza = nearPlaza(tab);
        plaza.findViewById(R.id.manage).performClick();
        DomainInfoActivity info = forResult(plaza, DomainInfoActivity.class);
        String shown = texts(info.getWindow().getDecorView());
        // The expected text covers the whole page in view order: title, owner, name, description,
        // place, phone, link title, a question count of 0, a follower count of 0 and the follow
        // button's label.
        assertTrue(shown, shown.contains("古城茶友 | 地主 | 湖主 | 名称 | 古城茶友 | 简介 | 古城茶友的简介 | 位置 | 某路2号 | 电话 | 13912345678 | 链接 | 茶叶指南 | 问题数 | 0 | 盘粉 | 0 | 关注"));

        // No followers yet.
        info.findViewById(R.id.rl_fans).performClick();
        next(FollowerActivity.class);
        await("the followers' toast", () -> "没有更多盘粉了".equals(ShadowToast.getTextOfLatestToast()));

        info.findViewById(R.id.follow_domain).performClick();
        await("the follow", () -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
        // The count goes from 0 to 1 as soon as the follow succeeds, and the follow button is
        // hidden so it cannot be pressed twice.
        assertEquals("1", ((TextView) info.findViewById(R.id.domain_fans_content)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.follow_domain).getVisibility());
        // The server keeps followers as an array of user ids, so its first entry must be the
        // second account's id.
        assertEquals(serverUser(13860000023L).getLong("userId"), serverDomain(domainId).getJSONArray("followers").getLong(0));
        info.findViewById(R.id.rl_fans).performClick();
        FollowerActivity followers = next(FollowerActivity.class);
        ListView fans = (ListView) followers.findViewById(R.id.listview_all_passer);
        // The list's adapter wraps the row adapter, so the follower rows are read from the wrapped
        // one.
        FollowerListAdapter fanRows = (FollowerListAdapter) ((HeaderViewListAdapter) fans.getAdapter()).getWrappedAdapter();
        await("the follower", () -> fanRows.getCount() == 1);
        assertTrue(texts(fanRows.getView(0, null, fans)).startsWith("茶客"));

        // The owner, the place and the link.
        info.findViewById(R.id.mycount).performClick();
        assertEquals(domain.getLong("userId"), started(info, PersonInfoActivity.class).getLongExtra("userid", 0));
        info.findViewById(R.id.rl_loc).performClick();
        // The info page starts the location screen with flag 2; the default 0 would fail here.
        assertEquals(2, started(info, LocationActivity.class).getIntExtra("flag", 0));
        info.findViewById(R.id.rl_link).performClick();
        Intent browser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/tea"), browser.getData());

        // The menu unfollows; report only says so.
        info.findViewById(R.id.report).performClick();
        View menu = app().getLatestPopupWindow().getContentView();
        // Because the user now follows the domain, the menu's shield item is labelled as an
        // unfollow.
        assertEquals("取消关注", ((TextView) menu.findViewById(R.id.shield)).getText().toString());
        menu.findViewById(R.id.shield).performClick();
        await("the unfollow", () -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", ((TextView) info.findViewById(R.id.domain_fans_content)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.follow_domain).getVisibility());
        menu.findViewById(R.id.expose).performClick();
        // Report only raises a toast at once, so nothing is awaited and no server state is
        // checked.
        assertEquals("已举报", ShadowToast.getTextOfLatestToast());

        // Followed again; back closes the menu, then hands the state to the plaza, and the plaza to the list.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only dismisses the popup menu, so the info page stays open for the
        // follow below.
        assertFalse(app().getLatestPopupWindow().isShowing());
        info.findViewById(R.id.follow_domain).performClick();
        await("the follow", () -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 1002 is the request code under which the plaza opened the info page; its result carries
        // the followed state back.
        giveBack(plaza, info, 1002);
        plaza.findViewById(R.id.back).performClick();
        assertTrue(shadowOf(plaza).getResultIntent().getBooleanExtra("isFollowed", false));
        giveBack(tab, plaza, 0);
        assertTrue(rows(list(page(tab, 0))).getData().get(0).isFollowed());
    }
}
