/*
 * Publishes a show from a profile's invite button while the device has no location fix, then
 * checks the show stored on the server and the notice sent to the invited user. The test signs in
 * the invited user, then the publisher, and clears the fix with noFix. It opens the profile, then
 * runs the publish screen through picking a picture, choosing a topic, text limits, emoji, the
 * discard dialog and sending, which succeeds only after freshFix.
 */
package com.renrirex.ruanruo;

import static com.renrirex.ruanruo.ShowTest.freshFix;
import static com.renrirex.ruanruo.ShowTest.noFix;
import static com.renrirex.ruanruo.ShowTest.pickPicture;
import static com.renrirex.ruanruo.ShowTest.signInAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.dianwen.ChooseTopicForShowActivity;
import com.renrirex.ruanruo.activity.renrirex.PublishShowActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a show; a class of its own, as it starts with no location fix. */
public class ShowPublishTest extends AppTest {

    @Test
    public void publishAShowInvitedFromAProfile() throws Exception {
        picture("sea.jpg");
        signInAs("13850000005", "小南", 2);
        // The invited user's id is read before the second sign-in replaces the profile.
        long invited = RenrirexContext.getPersonInfo().getUserId();
        signInAs("13850000006", "小中", 1);
        noFix();

        Intent toProfile = new Intent(RuntimeEnvironment.getApplication(), PersonInfoActivity.class).putExtra("userid", invited);
        PersonInfoActivity profile = Robolectric.buildActivity(PersonInfoActivity.class, toProfile).setup().get();
        // The click sits inside the awaited block, so it is repeated until the profile screen
        // starts PublishShowActivity.
        Intent toPublish = await("the invite", () -> {
            profile.findViewById(R.id.invite_layout).performClick();
            return app().getNextStartedActivity();
        });
        assertEquals(PublishShowActivity.class.getName(), toPublish.getComponent().getClassName());

        // A publish screen built from the invite intent opens the picture picker at once;
        // cancelling it finishes the screen.
        ActivityController<PublishShowActivity> unpicked = Robolectric.buildActivity(PublishShowActivity.class, toPublish).setup();
        Intent picker = shadowOf(unpicked.get()).getNextStartedActivityForResult().intent;
        assertEquals(PicsActivity.class.getName(), picker.getComponent().getClassName());
        // Pausing and resuming around the result follows the lifecycle that a real return from the
        // picker takes.
        unpicked.pause();
        shadowOf(unpicked.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        unpicked.resume();
        assertTrue(unpicked.get().isFinishing());
        // Consumes the app's record of the picker start, so it is not taken for a later started
        // screen.
        app().getNextStartedActivity();

        PublishShowActivity publish = Robolectric.buildActivity(PublishShowActivity.class, toPublish).setup().get();
        pickPicture(publish);
        assertEquals(View.VISIBLE, publish.findViewById(R.id.pics_container).getVisibility());
        // Leaving the topic chooser with no topic is refused with a toast, and the chooser stays
        // open.
        ChooseTopicForShowActivity topics = forResult(publish, ChooseTopicForShowActivity.class);
        topics.findViewById(R.id.back).performClick();
        assertEquals("请选择或创建标题", ShadowToast.getTextOfLatestToast());
        assertFalse(topics.isFinishing());
        ((EditText) topics.findViewById(R.id.edit_topic)).setText("看海");
        topics.findViewById(R.id.confirm).performClick();
        await("the new topic", () -> topics.isFinishing());
        giveBack(publish, topics, 100001);
        // A new topic comes back shown with a prefix: the typed 看海 appears as 一起看海.
        assertEquals("一起看海", ((TextView) publish.findViewById(R.id.topic)).getText().toString());

        EditText text = (EditText) publish.findViewById(R.id.yy);
        // Four characters plus 30 two-character repeats make 64, and the field keeps only the
        // first 60.
        text.setText("海边的风" + "真大".repeat(30));
        assertEquals(60, text.getText().length());
        text.setText("海边的风");
        publish.findViewById(R.id.btn_face).performClick();
        ViewPager faces = (ViewPager) publish.findViewById(R.id.vp_contains);
        // The wait returns the first GridView child of the emoji pager once one exists.
        GridView page = await("the faces", () -> {
            for (int i = 0; i < faces.getChildCount(); i++) {
                if (faces.getChildAt(i) instanceof GridView) {
                    return (GridView) faces.getChildAt(i);
                }
            }
            return null;
        });
        page.performItemClick(null, 0, 0);
        String withEmoji = text.getText().toString();
        // The emoji enters the text as a bracketed code, and the typed words stay.
        assertTrue(withEmoji, withEmoji.matches(".*\\[.+\\].*") && withEmoji.contains("海边的风"));

        // Back on a draft asks for confirmation; answering no keeps the screen open.
        publish.findViewById(R.id.back).performClick();
        Dialog draft = ShadowDialog.getLatestDialog();
        assertEquals("真的不把快乐分享给小伙伴了吗？", ((TextView) draft.findViewById(R.id.iscanel)).getText().toString());
        draft.findViewById(R.id.question_canel_no).performClick();
        assertFalse(publish.isFinishing());

        // With the stale fix left by noFix, sending is refused; after a fresh fix the same tap
        // publishes and finishes the screen.
        publish.findViewById(R.id.btn_send).performClick();
        assertEquals("定位失败,请稍后发布", ShadowToast.getTextOfLatestToast());
        freshFix(22.2783, 114.1747);
        publish.findViewById(R.id.btn_send).performClick();
        await("the show", () -> publish.isFinishing());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JSONObject show = null;
        // The show is found on the server by its content, emoji code included.
        JSONArray all = new JSONArray(http("GET", "/standin/questions", null));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("content").equals(withEmoji)) {
                show = all.getJSONObject(i);
            }
        }
        assertEquals("一起看海", show.getString("topic"));
        assertEquals(1, show.getJSONArray("pics").length());
        assertEquals(invited, show.getJSONArray("invites").getLong(0));
        // A notice must have been published with the invited user's id as topic, category 11 and a
        // payload e whose qId is the new show's id.
        JSONArray published = new JSONArray(http("GET", "/standin/published", null));
        boolean noticed = false;
        for (int i = 0; i < published.length(); i++) {
            JSONObject envelope = published.getJSONObject(i).getJSONObject("envelope");
            noticed |= published.getJSONObject(i).getString("topic").equals(String.valueOf(invited))
                    && envelope.getInt("category") == 11
                    && new JSONObject(envelope.getJSONObject("payload").getString("e")).getLong("qId") == show.getLong("questionId");
        }
        assertTrue(noticed);
    }
}
