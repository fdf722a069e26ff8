/*
 * Runs an owner through the manage screen of their own domain: the form's checks, saving a new
 * name, description, phone, portrait and link, removing the link, the follower and invite entries,
 * and deleting the domain. A second account follows first, and the server is polled until that
 * follow is stored, so the form's follower count and list have one fan. Every save is verified
 * against the server's stored domain rather than only the toast. The delete's result is handed
 * back to the plaza and then to the tab, which must show its empty own page.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.LinkActivity;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.event.FollowerActivity;
import com.renrirex.ruanruo.activity.event.ManageMyDomainActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import android.widget.HeaderViewListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DomainManageTest extends DomainAppTest {

    @Test
    public void ownerEditsInvitesAndDeletesTheDomain() throws Exception {
        user("13860000024", "湾主");
        fix(22.54, 114.06);
        long domainId = createDomain("深圳湾跑团", 22.541, 114.06).getLong("domainId");
        user("13860000025", "湾粉");
        RenrirexApi.followDomain(domainId, new Result());
        // Waiting on the server's follower array keeps the manage screen from opening before the
        // follow exists.
        await("the follower", () -> serverDomain(domainId).getJSONArray("followers").length() == 1);

        // Switching back to the first account makes the plaza and manage screen the owner's.
        user("13860000024", "湾主");
        DomainActivity tab = domainsTab();
        DomainPlazaActivity plaza = ownPlaza(tab);
        plaza.findViewById(R.id.manage).performClick();
        ManageMyDomainActivity manage = forResult(plaza, ManageMyDomainActivity.class);
        EditText name = (EditText) manage.findViewById(R.id.domain_name_content);
        EditText intro = (EditText) manage.findViewById(R.id.domain_intro_content);
        EditText mobile = (EditText) manage.findViewById(R.id.domain_mobile_content);
        assertEquals("深圳湾跑团", name.getText().toString());
        assertEquals("深圳湾跑团的简介", intro.getText().toString());
        assertEquals("某路2号", ((TextView) manage.findViewById(R.id.domain_loc_content)).getText().toString());
        assertEquals("1", ((TextView) manage.findViewById(R.id.domain_fans_content)).getText().toString());

        // Save checks run in this order and stop at the first failure: nothing changed, an empty
        // name, a blank description (a single space counts), then a badly formed phone; each toast
        // appears at once, so none is awaited.
        manage.findViewById(R.id.save).performClick();
        assertEquals("你没有修改信息", ShadowToast.getTextOfLatestToast());
        name.setText("");
        manage.findViewById(R.id.save).performClick();
        assertEquals("地盘名称不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("深圳湾夜跑团");
        intro.setText(" ");
        manage.findViewById(R.id.save).performClick();
        assertEquals("地盘简介不能为空", ShadowToast.getTextOfLatestToast());
        intro.setText("每周三夜跑");
        mobile.setText("12345");
        manage.findViewById(R.id.save).performClick();
        assertEquals("所填联系电话格式不对，请检查改正！", ShadowToast.getTextOfLatestToast());
        mobile.setText("13912345678");

        // A new portrait and a link.
        manage.findViewById(R.id.portrait).performClick();
        // These two request codes are the ones the manage screen uses to pick and then crop the
        // portrait.
        pickPortrait(manage, ManageMyDomainActivity.modify_portrait, ManageMyDomainActivity.modify_portrait_crop);
        manage.findViewById(R.id.rl_link).performClick();
        Intent linkScreen = startedForResult(manage, LinkActivity.class);
        LinkInfo link = new LinkInfo();
        link.url = "http://127.0.0.1/run";
        link.title = "跑步路线";
        // The link comes back as Gson JSON under the link extra, and the form shows only its
        // title.
        shadowOf(manage).receiveResult(linkScreen, Activity.RESULT_OK, new Intent().putExtra("link", RenrirexContext.gson.toJson(link)));
        assertEquals("跑步路线", ((TextView) manage.findViewById(R.id.link_title)).getText().toString());
        // The stored portrait is read before saving so the test can prove the upload replaced it.
        String portraitBefore = serverDomain(domainId).getString("portrait");
        manage.findViewById(R.id.save).performClick();
        await("the save", () -> "修改地盘资料成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject stored = serverDomain(domainId);
        assertEquals("深圳湾夜跑团", stored.getString("name"));
        assertEquals("每周三夜跑", stored.getString("description"));
        assertEquals("13912345678", stored.getString("mobile"));
        // The server keeps the link as JSON text in the address field.
        assertEquals("跑步路线", new JSONObject(stored.getString("address")).getString("title"));
        assertFalse(portraitBefore.equals(stored.getString("portrait")));
        // A successful save also updates the domain held in RenrirexContext.
        assertEquals("深圳湾夜跑团", RenrirexContext.getDomainInfo().getName());

        // The link is deleted.
        manage.findViewById(R.id.delete_link).performClick();
        assertEquals(View.GONE, manage.findViewById(R.id.link_layout).getVisibility());
        manage.findViewById(R.id.save).performClick();
        // Saving after the link is deleted clears the address to an empty string on the server.
        await("the link's removal", () -> serverDomain(domainId).getString("address").isEmpty());

        // Followers, and passers-by invited.
        manage.findViewById(R.id.rl_myfans).performClick();
        FollowerActivity followers = next(FollowerActivity.class);
        ListView fans = (ListView) followers.findViewById(R.id.listview_all_passer);
        // Both the count and the first row's text are polled, since the rows arrive after the
        // screen opens.
        await("the follower", () -> ((HeaderViewListAdapter) fans.getAdapter()).getWrappedAdapter().getCount() > 0
                && texts(((HeaderViewListAdapter) fans.getAdapter()).getWrappedAdapter().getView(0, null, fans)).startsWith("湾粉"));
        manage.findViewById(R.id.rl_fans).performClick();
        Intent passers = startedForResult(manage, PasserbyActivity.class);
        assertEquals(domainId, passers.getLongExtra("domainId", 0));
        // An OK result from the passers-by screen, even with an empty intent, is enough for the
        // invitation toast.
        shadowOf(manage).receiveResult(passers, Activity.RESULT_OK, new Intent());
        assertEquals("已发送邀请", ShadowToast.getTextOfLatestToast());

        // Delete: the plaza closes and the own page is empty.
        manage.findViewById(R.id.delete_domain).performClick();
        await("the delete", () -> "地盘已注销".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, serverDomain(domainId));
        // Deleting also clears the domain held in RenrirexContext.
        assertEquals(null, RenrirexContext.getDomainInfo());
        // 1003 is the request code under which the plaza opened the manage screen; that result
        // makes the plaza finish.
        giveBack(plaza, manage, 1003);
        assertTrue(plaza.isFinishing());
        giveBack(tab, plaza, 0);
        assertEquals(View.VISIBLE, page(tab, 2).getView().findViewById(R.id.nodata).getVisibility());
    }
}
