/*
 * Drives the album viewer under Robolectric against the test server, once as the album's owner and
 * once as a visitor. albumOfTwo saves two device pictures as one space-separated album through the
 * app's own profile call and returns the stored album split into its entries, which both tests use
 * to build picture URLs and predict server state. ownAlbum goes from the editor's strip into
 * AlbumActivity and checks save, use as portrait, delete and the result handed back.
 * someoneElsesAlbum checks save and both report paths on another user's picture, and both tests
 * reach the viewer's menu through clickInPopup.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.ReportActivity;
import com.renrirex.ruanruo.activity.user.AlbumActivity;
import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.GalleryAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** One's own album and someone else's. */
public class AlbumTest extends AppTest {

    /** Gives the signed-in user an album of two pictures put on the device. */
    static String[] albumOfTwo() throws Exception {
        ProfileEditTest.pictureOnDevice("a1.jpg");
        ProfileEditTest.pictureOnDevice("a2.jpg");
        // The album value is built from these two paths, not from what pictureOnDevice returns,
        // joined by a single space.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        saveProfile(new JSONObject().put("nickName", "相册主").put("gender", 2)
                .put("album", new File(dir, "a1.jpg") + " " + new File(dir, "a2.jpg")));
        // Returns what the server answered, so the tests compare against these entries rather than
        // the local paths sent.
        return RenrirexContext.getPersonInfo().getAlbum().split(" ");
    }

    @Test
    public void ownAlbum() throws Exception {
        signIn("13840000010");
        String[] album = albumOfTwo();
        // Kept to prove later that using a picture as portrait changes the portrait the server
        // holds.
        String portraitBefore = RenrirexContext.getPersonInfo().getPortrait();

        ModifyInfoActivity edit = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        HorizontalListView strip = (HorizontalListView) edit.findViewById(R.id.photo_album);
        // With two pictures the strip's adapter must report three entries, one more than the
        // album; the same surplus shows after the deletion below.
        await("the album strip", () -> strip.getAdapter() != null && strip.getAdapter().getCount() == 3);
        strip.performItemClick(null, 0, 0);
        AlbumActivity viewer = forResult(edit, AlbumActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());

        // Save to the device's pictures once the original is loaded.
        String url = RenrirexApi.URL_PICTURE + album[0];
        // Saving needs the original in the loader's cache, so the cached file for the first
        // picture's URL must exist and be non-empty first.
        await("the original", () -> ImageLoader.getInstance().getCachedFile(url, 0) != null && ImageLoader.getInstance().getCachedFile(url, 0).length() > 0);
        clickInPopup(viewer, R.id.save_to_phone);
        // The newest broadcast is the media-scanner request that the save sends; its data URI
        // names the written copy, which must hold bytes.
        Intent scan = app().getBroadcastIntents().get(app().getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);

        // Use as portrait: crop, then modifyUser.
        clickInPopup(viewer, R.id.used_portrait);
        GeneralPortraitActivity crop = forResult(viewer, GeneralPortraitActivity.class);
        // Idles the main looper so the crop screen finishes setting up before its use button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.use).performClick();
        giveBack(viewer, crop, 4098);
        await("修改成功", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(portraitBefore, serverUser(13840000010L).getString("portrait"));

        // Delete the current picture: the rest is sent.
        clickInPopup(viewer, R.id.delete);
        await("删除成功", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the shown picture, the first, sends the remaining list: with one left it is
        // album[1] alone, with no separator.
        assertEquals(album[1], serverUser(13840000010L).getString("album"));

        // Back hands the album to the editor.
        viewer.findViewById(R.id.back).performClick();
        giveBack(edit, viewer, ModifyInfoActivity.modify_album_change);
        // One picture left gives two strip entries, one fewer than before, headed by the surviving
        // picture.
        assertEquals(2, strip.getAdapter().getCount());
        assertEquals(album[1], ((GalleryAdapter) strip.getAdapter()).getList().get(0));
    }

    @Test
    public void someoneElsesAlbum() throws Exception {
        signIn("13840000011");
        String[] album = albumOfTwo();
        // Read before the second sign-in replaces the person info.
        long owner = RenrirexContext.getPersonInfo().getUserId();
        signIn("13840000012");
        // Drains the started intents so the second sign-in's screens are not taken for the
        // AlbumActivity that next() waits for.
        while (app().getNextStartedActivity() != null) {
            // the sign-in's own screens
        }

        PersonInfoActivity person = PeopleTest.profile(owner, false);
        HorizontalListView strip = (HorizontalListView) person.findViewById(R.id.photo_album);
        strip.performItemClick(null, 1, 1);
        AlbumActivity viewer = next(AlbumActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        // The viewer must open on the tapped position.
        assertEquals(1, pager.getCurrentItem());

        // Save.
        String url = RenrirexApi.URL_PICTURE + album[1];
        await("the original", () -> ImageLoader.getInstance().getCachedFile(url, 0) != null && ImageLoader.getInstance().getCachedFile(url, 0).length() > 0);
        clickInPopup(viewer, R.id.save_to_phone);
        Intent scan = app().getBroadcastIntents().get(app().getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        // Report with a reason, then 其它 opens the report screen for the picture.
        clickInPopup(viewer, R.id.report);
        ListView reasons = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
        assertTrue(texts(reasons.getAdapter().getView(0, null, reasons)).startsWith("垃圾广告"));
        // Row 0 reports at once; the server's newest report must target album[1] and its owner
        // with type 5 and reason 1.
        reasons.performItemClick(null, 0, 0);
        await("举报成功", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray reports = new JSONArray(http("GET", "/standin/reports", null));
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertEquals(album[1], report.getString("targetId"));
        assertEquals(owner, report.getLong("targetUserId"));
        assertEquals(5, report.getInt("type"));
        assertEquals(1, report.getInt("reason"));

        clickInPopup(viewer, R.id.report);
        // Row 3 sends nothing and starts ReportActivity for the picture instead.
        reasons.performItemClick(null, 3, 3);
        Intent other = app().getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(5, other.getIntExtra("type", 0));
        assertEquals(album[1], other.getStringExtra("targetId"));
    }

    /** Opens the menu and taps one of its items. */
    private static void clickInPopup(AlbumActivity viewer, int id) {
        // Each call reopens the menu, and the item is found in the latest popup's content view.
        viewer.findViewById(R.id.more).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }
}
