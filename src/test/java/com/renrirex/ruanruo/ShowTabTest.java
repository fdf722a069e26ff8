/*
 * Opens the shows tab at a fix far from the other tests' shows and publishes one show with a hot
 * topic through the UI, then ten more through the API. It then checks paging and the cached first
 * page. Each list is read through ShowTest.rows, and each step the server answers is awaited.
 */
package com.renrirex.ruanruo;

import static com.renrirex.ruanruo.ShowTest.freshFix;
import static com.renrirex.ruanruo.ShowTest.pickPicture;
import static com.renrirex.ruanruo.ShowTest.publish;
import static com.renrirex.ruanruo.ShowTest.rows;
import static com.renrirex.ruanruo.ShowTest.signInAs;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.dianwen.ChooseTopicForShowActivity;
import com.renrirex.ruanruo.activity.dianwen.DianwenNewFragment;
import com.renrirex.ruanruo.activity.main.DianwenTabActivity;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shows tab; a class of its own, as it needs a fix far from the other shows. */
public class ShowTabTest extends AppTest {

    @Test
    public void theShowsTabListsNearbyShowsAndTakesANewOne() throws Exception {
        picture("sun.jpg");
        signInAs("13850000007", "小哈", 1);
        freshFix(45.7500, 126.6300);
        DianwenTabActivity tab = Robolectric.buildActivity(DianwenTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DianwenTabActivity.class)).setup().get();
        // The tag follows the android:switcher:<pager id>:<position> form that
        // FragmentPagerAdapter gives its pages; position 0 is the shows list.
        DianwenNewFragment shows = (DianwenNewFragment) tab.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":0");
        ListView list = (ListView) shows.getView().findViewById(R.id.listview);
        // No show is near this fix yet, so the list loads empty and says so in a toast.
        await("the empty list", () -> "没有晒晒".equals(ShadowToast.getTextOfLatestToast()));

        String[] created = new String[1];
        // The topic is created through the API before the chooser opens, and the test then waits
        // on the chooser's hot-topic tags.
        RenrirexApi.setCreateTopic("一起晒太阳", new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                created[0] = result;
            }
        });
        await("a topic", () -> created[0]);
        tab.findViewById(R.id.ask).performClick();
        PublishShowActivity publish = forResult(tab, PublishShowActivity.class);
        pickPicture(publish);
        ChooseTopicForShowActivity topics = forResult(publish, ChooseTopicForShowActivity.class);
        TagFlowLayout tags = (TagFlowLayout) topics.findViewById(R.id.topic_flowlayout);
        await("the hot topics", () -> tags.getChildCount() > 0);
        // The first tag's text is what the published show must carry as its topic.
        String hot = ((TextView) ((ViewGroup) tags.getChildAt(0)).getChildAt(0)).getText().toString();
        tags.getChildAt(0).performClick();
        giveBack(publish, topics, 100001);
        ((EditText) publish.findViewById(R.id.yy)).setText("晒太阳");
        publish.findViewById(R.id.btn_send).performClick();
        await("the show", () -> publish.isFinishing());
        giveBack(tab, publish, 99);
        // Returning from the publish screen puts the new show alone in the list.
        assertEquals(1, rows(list).getCount());
        RenriRexInfo mine = rows(list).getListData().get(0);
        assertEquals("晒太阳", mine.getContent());
        assertEquals(hot, mine.getTopic());
        assertEquals(1, mine.getPics().size());

        // Eleven shows in all: a refresh shows the first 10, and loading more adds the eleventh.
        for (int i = 1; i <= 10; i++) {
            publish("太阳" + i, "一起晒太阳", null);
        }
        shows.onRefresh();
        await("the first page", () -> rows(list).getCount() == 10);
        shows.onLoadMore();
        await("the second page", () -> rows(list).getCount() == 11);

        String base = RenrirexApi.URL_BASE;
        // With the base URL pointed at a local port the test does not serve, the new tab can only
        // show the rows kept from the earlier load.
        RenrirexApi.URL_BASE = "http://127.0.0.1:9/renrirex";
        try {
            DianwenTabActivity offline = Robolectric.buildActivity(DianwenTabActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), DianwenTabActivity.class)).setup().get();
            DianwenNewFragment cached = (DianwenNewFragment) offline.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.main_ViewPager + ":0");
            ListView cachedList = (ListView) cached.getView().findViewById(R.id.listview);
            await("the cached first page", () -> rows(cachedList).getCount() == 10);
        } finally {
            // The base URL is static, so it is restored even when the wait fails; otherwise later
            // tests would reach the same port.
            RenrirexApi.URL_BASE = base;
        }
    }
}
