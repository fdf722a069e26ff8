/*
 * Registers a new user from first sign-in to the home screen and checks what the server stored. A
 * JPEG is first written to the camera folder so the picture picker has something to show. Signing
 * in with an unknown number opens registration, and each submit shows the next missing field in
 * turn: portrait, then nickname, then gender. Once all three are set, submit reaches home with a
 * portrait extra and the server holds the user's nickname, gender and portrait. A later splash
 * screen goes straight home.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.main.HomeTabActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;
import com.renrirex.ruanruo.activity.user.RegisterActivity;
import com.renrirex.ruanruo.activity.user.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class RegisterTest extends AppTest {

    @Test
    public void newUserRegisters() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        pictures.mkdirs();
        // A blank 320x240 RGB image written as JPEG is enough for the picker and the crop screen
        // to load.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "me.jpg"));

        signIn("13800000010");
        RegisterActivity register = next(RegisterActivity.class);
        EditText nickname = (EditText) register.findViewById(R.id.nickname);

        register.findViewById(R.id.submit).performClick();
        assertEquals("还没有设置头像", ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.head).performClick();
        PicsActivity picker = forResult(register, PicsActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
        // The grid fills asynchronously, so it is awaited until the adapter exists with two items,
        // and the item at position 1 is then picked.
        await("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
        picker.findViewById(R.id.done).performClick();
        // The picker's result goes back under request code 1, and registration then opens the crop
        // screen for a result.
        giveBack(register, picker, 1);

        GeneralPortraitActivity crop = forResult(register, GeneralPortraitActivity.class);
        // Runs the main looper's pending tasks so the crop screen has finished loading the picture
        // before use is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        crop.findViewById(R.id.use).performClick();
        giveBack(register, crop, 100);

        register.findViewById(R.id.submit).performClick();
        assertEquals("随便填个昵称吧", ShadowToast.getTextOfLatestToast());
        // Nine characters are typed and eight are kept, which shows the nickname field's length
        // cap.
        nickname.setText("一二三四五六七八九");
        assertEquals("一二三四五六七八", nickname.getText().toString());
        register.findViewById(R.id.submit).performClick();
        assertEquals("还没有设置性别", ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.gender).performClick();
        // Choosing woman in the gender dialog is later stored as gender 2 on the server.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.woman).performClick();
        ((EditText) register.findViewById(R.id.invitationcode)).setText("A1");
        register.findViewById(R.id.submit).performClick();
        assertTrue(next(HomeTabActivity.class).getIntent().hasExtra("portrait"));

        JSONObject user = serverUser(13800000010L);
        assertEquals("一二三四五六七八", user.getString("nickName"));
        assertEquals(2, user.getInt("gender"));
        // The stored portrait name can be fetched from the picture path, which shows the upload
        // reached the server.
        assertTrue(http("GET", "/renrirex/m/img/picture/" + user.getString("portrait"), null).length() > 0);

        // With the user now registered, a fresh splash screen skips registration and opens home.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(HomeTabActivity.class);
    }
}
