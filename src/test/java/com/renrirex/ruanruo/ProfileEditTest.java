/*
 * Exercises the me tab's account screens against a running backend: profile editing, real-name
 * approval and followed topics. Each test signs in, saves a base profile and drains the activity
 * starts the sign-in produced, so that later getNextStartedActivity checks see only its own
 * screens. Picker screens are driven through forResult and giveBack, which carry results back
 * under the editor's request codes. Outcomes are checked twice: once on screen and once in the
 * server's stored user, fetched with serverUser and http. The call helper turns one RenrirexApi
 * request into a JSON answer the test can wait on.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.EvaluteActivity;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.MyShowsActivity;
import com.renrirex.ruanruo.activity.event.FootMarkActivity;
import com.renrirex.ruanruo.activity.main.MyActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.ChoseBloodActivity;
import com.renrirex.ruanruo.activity.user.ChoseEducationActivity;
import com.renrirex.ruanruo.activity.user.ChoseMarriageActivity;
import com.renrirex.ruanruo.activity.user.ChoseNationActivity;
import com.renrirex.ruanruo.activity.user.ChoseReligionActivity;
import com.renrirex.ruanruo.activity.user.ChoseSymbolocanimalsActivity;
import com.renrirex.ruanruo.activity.user.ChoseZoneActivity;
import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.event.SameTopicEventActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.XListView;
import com.renrirex.ruanruo.widget.HorizontalListView;
import com.renrirex.ruanruo.widget.pickerview.PickerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The me tab's own profile editor, its pickers, portrait and album. */
public class ProfileEditTest extends AppTest {

    /**
     * Writes a blank 320 by 240 JPEG into the camera folder of the shadow external storage, so the
     * picture picker has a device picture to list; mkdirs covers a folder that is not there yet.
     */
    static void pictureOnDevice(String name) throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, name));
    }

    /** Picks the first picture of the device in the picker that `from` started, and hands it back. */
    static void pickPicture(Activity from, int requestCode) throws Exception {
        PicsActivity picker = forResult(from, PicsActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        // Position 0 of the grid is not a device picture, so the wait needs more than one item
        // before position 1, the first picture, can be built and clicked.
        await("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.done).performClick();
        giveBack(from, picker, requestCode);
    }

    /**
     * Clicks a row's content view, takes the picker screen it started for a result, turns the
     * given wheel to item, confirms with that wheel's button and returns the result to the editor
     * under requestCode.
     */
    private static void pick(ModifyInfoActivity edit, int contentId, Class<? extends Activity> screen, int wheelId,
            int item, int requestCode) throws Exception {
        edit.findViewById(contentId).performClick();
        Activity picker = forResult(edit, screen);
        ((PickerView) picker.findViewById(wheelId)).setCurrentItem(item);
        picker.findViewById(confirmOf(wheelId)).performClick();
        giveBack(edit, picker, requestCode);
    }

    /**
     * Maps each wheel id to its confirm button. Any wheel not listed falls through to
     * zone_confirm, which the province wheel used for the living-place row relies on.
     */
    private static int confirmOf(int wheelId) {
        if (wheelId == R.id.marriage) return R.id.marriage_confirm;
        if (wheelId == R.id.religion) return R.id.religion_confirm;
        if (wheelId == R.id.symbolicanimals) return R.id.symbolicanimals_confirm;
        if (wheelId == R.id.bloodtype) return R.id.bloodtype_confirm;
        if (wheelId == R.id.nation) return R.id.nation_confirm;
        if (wheelId == R.id.education) return R.id.education_confirm;
        return R.id.zone_confirm;
    }

    /** The text of a row's content view, which ModifyInfoActivity gives a small id. */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editOwnProfile() throws Exception {
        pictureOnDevice("me.jpg");
        // Every media source reports a 100 ms duration and a preparation delay of zero, so media
        // the screens load prepares without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        signIn("13840000001");
        saveProfile(new JSONObject().put("nickName", "老名字").put("gender", 1));
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }

        // MyActivity is built directly through create, start and resume, not reached from a start
        // intent.
        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
        me.findViewById(R.id.mycount).performClick();
        ModifyInfoActivity edit = forResult(me, ModifyInfoActivity.class);
        EditText nickname = (EditText) edit.findViewById(R.id.nickname).findViewById(R.id.content);
        await("the profile", () -> "老名字".equals(nickname.getText().toString()));

        // Birthday: a date after today is refused, a past one is taken.
        edit.findViewById(0).performClick();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        PickerView year = (PickerView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.year);
        // The year wheel's index is the year minus 1900, so 1990 is item 90; choosing next year
        // makes a future date, which is refused with a toast.
        year.setCurrentItem(next.get(Calendar.YEAR) - 1900);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.birthday_confirm).performClick();
        assertEquals("时间选择错误", ShadowToast.getTextOfLatestToast());
        year.setCurrentItem(1990 - 1900);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.birthday_confirm).performClick();
        assertTrue(text(edit, 0).startsWith("1990年"));

        // The gender row has id 20; choosing woman shows 女, and the saved user later holds gender
        // 2.
        edit.findViewById(20).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.woman).performClick();
        assertEquals("女", text(edit, 20));

        // Wheel items line up with the stored values where checked: marriage item 2 shows 热恋 and
        // is saved as marital 2, and symbolic-animal item 3 shows 虎 and is saved as zodiak 3.
        pick(edit, 2, ChoseMarriageActivity.class, R.id.marriage, 2, ModifyInfoActivity.modify_marriage);
        pick(edit, 5, ChoseReligionActivity.class, R.id.religion, 1, ModifyInfoActivity.modify_religion);
        pick(edit, 6, ChoseZoneActivity.class, R.id.province, 2, ModifyInfoActivity.modify_live);
        pick(edit, 10, ChoseSymbolocanimalsActivity.class, R.id.symbolicanimals, 3, ModifyInfoActivity.modify_symbolicanimals);
        pick(edit, 11, ChoseBloodActivity.class, R.id.bloodtype, 2, ModifyInfoActivity.modify_bloodtype);
        pick(edit, 12, ChoseNationActivity.class, R.id.nation, 1, ModifyInfoActivity.modify_nation);
        pick(edit, 16, ChoseEducationActivity.class, R.id.education, 2, ModifyInfoActivity.modify_education);
        assertEquals("热恋", text(edit, 2));
        assertEquals("虎", text(edit, 10));
        assertEquals("汉族", text(edit, 12));
        assertEquals("本科", text(edit, 16));
        assertTrue(text(edit, 6), text(edit, 6).startsWith("北京"));

        nickname.setText("一二三四五六七八九");
        // Nine characters are typed but eight are kept, so the nickname field caps input at eight
        // characters.
        assertEquals("一二三四五六七八", nickname.getText().toString());
        ((EditText) edit.findViewById(R.id.hometown).findViewById(R.id.content)).setText("合肥");
        ((EditText) edit.findViewById(R.id.qq).findViewById(R.id.content)).setText("10001");

        // Portrait: pick, crop.
        edit.findViewById(R.id.portrait).performClick();
        // The portrait dialog's option starts the picture picker; the picked picture then comes
        // back under modify_portrait and the editor starts the crop screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modify_portrait).performClick();
        pickPicture(edit, ModifyInfoActivity.modify_portrait);
        GeneralPortraitActivity crop = forResult(edit, GeneralPortraitActivity.class);
        // Idling the main looper lets the crop screen finish loading the picture before use is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.use).performClick();
        giveBack(edit, crop, ModifyInfoActivity.modify_portrait_crop);

        // Album: the add tile picks pictures.
        HorizontalListView album = (HorizontalListView) edit.findViewById(R.id.photo_album);
        // Position 0 of the album is the add tile. After one picture comes back the adapter holds
        // two items, the tile and the picture, while the saved album lists one picture name.
        album.performItemClick(null, 0, 0);
        pickPicture(edit, ModifyInfoActivity.modify_album_add);
        assertEquals(2, album.getAdapter().getCount());

        // The rows open the user's footprints, shows and evaluations.
        long me_id = RenrirexContext.getPersonInfo().getUserId();
        edit.findViewById(R.id.rl_event).performClick();
        Intent started = app().getNextStartedActivity();
        assertEquals(FootMarkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(me_id, started.getLongExtra("userId", 0));
        edit.findViewById(R.id.rl_ask).performClick();
        assertEquals(MyShowsActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        edit.findViewById(R.id.rl_answer).performClick();
        // The answers row starts nothing, because the user has no answers to list.
        assertNull("no answers to list", app().getNextStartedActivity());
        edit.findViewById(R.id.rl_evaluate).performClick();
        started = app().getNextStartedActivity();
        assertEquals(EvaluteActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(me_id, started.getLongExtra("userId", 0));

        edit.findViewById(R.id.save).performClick();
        // Saving uploads the edits and finishes the editor, and the local person info takes the
        // new nickname.
        await("the save", () -> edit.isFinishing());
        assertEquals("一二三四五六七八", RenrirexContext.getPersonInfo().getNickName());

        JSONObject user = serverUser(13840000001L);
        assertEquals("一二三四五六七八", user.getString("nickName"));
        assertEquals(2, user.getInt("gender"));
        assertEquals(2, user.getInt("marital"));
        assertEquals(3, user.getInt("zodiak"));
        assertEquals("合肥", user.getString("hometown"));
        assertEquals("10001", user.getString("qq"));
        // The stored album is a space-separated list of picture names; one picked picture gives
        // one name, and each name, like the portrait's, can be fetched back as a non-empty image.
        assertEquals(1, user.getString("album").split(" ").length);
        assertTrue(http("GET", "/renrirex/m/img/picture/" + user.getString("album"), null).length() > 0);
        assertTrue(http("GET", "/renrirex/m/img/picture/" + user.getString("portrait"), null).length() > 0);

        // The me tab shows the saved user when the editor returns.
        giveBack(me, edit, 0);
        // Returning the editor's result to the me tab, here under request code 0, makes it show
        // the saved nickname.
        assertEquals("一二三四五六七八", ((TextView) me.findViewById(R.id.name)).getText().toString());
    }

    private static String approveState(MiddlemanActivity host) {
        return ((TextView) host.findViewById(R.id.tv_approve_bind)).getText().toString();
    }

    @Test
    public void realNameApproval() throws Exception {
        pictureOnDevice("card.jpg");
        signIn("13840000040");
        saveProfile(new JSONObject().put("nickName", "认证者").put("gender", 1));
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
        me.findViewById(R.id.my_safety).performClick();
        MiddlemanActivity list = next(MiddlemanActivity.class);
        assertEquals("未认证", approveState(list));
        list.findViewById(R.id.rl_approve).performClick();
        MiddlemanActivity approve = next(MiddlemanActivity.class);
        EditText name = (EditText) approve.findViewById(R.id.name).findViewById(R.id.content);
        EditText card = (EditText) approve.findViewById(R.id.id_card).findViewById(R.id.content);

        // Checks run in a fixed order: name, then card number, then photo. A 17-character number
        // is refused, while 18 characters ending in x pass on to the photo check.
        approve.findViewById(R.id.submit_event).performClick();
        assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        card.setText("12345619900101123");
        approve.findViewById(R.id.submit_event).performClick();
        assertEquals("请输入正确的证件号码", ShadowToast.getTextOfLatestToast());
        card.setText("12345619900101123x");
        approve.findViewById(R.id.submit_event).performClick();
        assertEquals("请选择证件照片", ShadowToast.getTextOfLatestToast());
        approve.findViewById(R.id.iv_approve).performClick();
        // The card photo comes back under request code 7.
        pickPicture(approve, 7);
        approve.findViewById(R.id.submit_event).performClick();
        await("the approval request", () -> approve.isFinishing());

        JSONObject user = serverUser(13840000040L);
        assertEquals("张三", user.getString("realName"));
        assertEquals("12345619900101123x", user.getString("idCard"));
        assertTrue(http("GET", "/renrirex/m/img/picture/" + user.getString("idPhoto"), null).length() > 0);

        // A MiddlemanActivity built with id 7 shows the submit button again; while the request
        // waits for review, submitting is refused with a toast. The me tab keeps iv_v hidden until
        // approval.
        Intent again = new Intent().putExtra("id", 7);
        MiddlemanActivity second = Robolectric.buildActivity(MiddlemanActivity.class, again).setup().get();
        second.findViewById(R.id.submit_event).performClick();
        assertEquals("正在认证中", ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.my_safety).performClick();
        assertEquals("等待审核", approveState(next(MiddlemanActivity.class)));
        assertFalse(me.findViewById(R.id.iv_v).isShown());

        // The reviewer approves; the next sign-in brings it.
        http("POST", "/standin/approve", "{\"mobile\":\"13840000040\"}");
        signIn("13840000040");
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        MyActivity after = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertTrue(after.findViewById(R.id.iv_v).isShown());
        after.findViewById(R.id.my_safety).performClick();
        MiddlemanActivity verified = next(MiddlemanActivity.class);
        assertEquals("已验证", approveState(verified));
        verified.findViewById(R.id.rl_approve).performClick();
        assertEquals("已验证", ShadowToast.getTextOfLatestToast());
    }

    /** Runs one of the app's calls and waits for its answer. */
    private static JSONObject call(java.util.function.Consumer<HttpResponseHandler> request) throws Exception {
        String[] answer = new String[1];
        request.accept(new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                answer[0] = result;
            }
        });
        return new JSONObject(await("the answer", () -> answer[0]));
    }

    @Test
    public void followedTopics() throws Exception {
        signIn("13840000060");
        saveProfile(new JSONObject().put("nickName", "关注者").put("gender", 1));
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }
        StringBuilder ids = new StringBuilder();
        // Creates 16 topics whose names are unique to this user: the mobile number times 100 plus
        // i, so i = 1 gives 话题1384000006001. Their ids are joined with commas, such as "a,b,c",
        // for the single follow call.
        for (int i = 1; i <= 16; i++) {
            String name = "话题" + (13840000060L * 100 + i);
            JSONObject topic = call(h -> RenrirexApi.setCreateTopic(name, h)).getJSONObject("topic");
            ids.append(ids.length() > 0 ? "," : "").append(topic.getLong("topicId"));
        }
        call(h -> RenrirexApi.setFollowTopic(ids.toString(), h));

        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
        me.findViewById(R.id.my_look).performClick();
        MiddlemanActivity follows = next(MiddlemanActivity.class);
        ListView list = (ListView) follows.findViewById(R.id.lv_middleman);
        // 15 a page, then the rest.
        await("the first page", () -> list.getAdapter().getCount() == 15 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        String row = texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
        // Each row reads as a topic name, a bar, its event count and another bar; the new topics
        // have zero events.
        assertTrue(row, row.matches("话题\\d+ \\| 0场活动 \\|"));
        // A scroll to the end asks the list's listener for more.
        java.lang.reflect.Field listener = XListView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((XListView.IXListViewListener) listener.get(list)).onLoadMore();
        await("the second page", () -> list.getAdapter().getCount() == 16 + list.getHeaderViewsCount() + list.getFooterViewsCount());

        // Clicking the first topic row after the headers starts SameTopicEventActivity, with
        // isFollowed set, the topic name that begins the row and a positive topic id.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent started = app().getNextStartedActivity();
        assertEquals(SameTopicEventActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isFollowed", false));
        assertTrue(row.startsWith(started.getStringExtra("topic")));
        assertTrue(started.getLongExtra("topicid", 0) > 0);
    }
}
