/*
 * Drives LinkActivity through validation, preview, picture pick and the result it returns. It also
 * checks the agree lists of an answer and of an evaluation, seeded on the test server through
 * MessageAppTest accounts. Each account call signs the app in, so the account made last is the
 * app's user, while the others act through call. agrees waits for a list's first page and reads
 * the names from the adapter wrapped inside the header adapter.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.LinkActivity;
import com.renrirex.ruanruo.activity.message.AgreeAnswerActivity;
import com.renrirex.ruanruo.activity.message.AgreeEvaluteActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

/** The link form, and the agree lists of an answer and of an evaluation. */
public class LinkAgreeTest extends MessageAppTest {

    @Test
    public void linkForm() throws Exception {
        // from is a caller value that the result must echo back; 7 returns at the end.
        account("13820000014", "阿巳", 1);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LinkActivity.class).putExtra("from", 7);
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class, start).setup().get();
        EditText url = (EditText) link.findViewById(R.id.url_et);
        EditText title = (EditText) link.findViewById(R.id.title_et);
        View ok = link.findViewById(R.id.btn_ok);

        // Both fields are needed, and the address must be a web address.
        url.setText("127.0.0.1/page");
        ok.performClick();
        assertEquals("请输入链接地址和描述", ShadowToast.getTextOfLatestToast());
        // With both fields filled, text that is not an address fails the web address check.
        url.setText("不是地址");
        title.setText("好文章");
        ok.performClick();
        assertEquals("请输入有效的链接地址", ShadowToast.getTextOfLatestToast());
        // A www address without a scheme passes. The form then hides its inputs, shows the title
        // as a preview and relabels the button 添加.
        url.setText("www.example.com/page");
        ok.performClick();
        assertEquals(View.GONE, link.findViewById(R.id.input_container).getVisibility());
        assertEquals("好文章", ((TextView) link.findViewById(R.id.display_title)).getText().toString());
        assertEquals("添加", ((TextView) ok).getText().toString());

        // An optional picture from the picker, then the link goes back to the caller.
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The picture is written as a real JPEG in the camera folder before the picker result
        // names its path.
        pictures.mkdirs();
        File photo = new File(pictures, "link.jpg");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        link.findViewById(R.id.btn_pic).performClick();
        // The picker is started for a result; the shadow records that intent instead of launching
        // PicsActivity.
        Intent pick = shadowOf(link).getNextStartedActivityForResult().intent;
        assertEquals(PicsActivity.class.getName(), pick.getComponent().getClassName());
        // receiveResult delivers the picker's answer: newPics lists a single path.
        shadowOf(link).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("newPics",
                new ArrayList<>(Collections.singletonList(photo.getAbsolutePath()))));
        assertEquals(View.VISIBLE, link.findViewById(R.id.display_pic).getVisibility());
        // With a link on show, the 添加 button finishes the screen with RESULT_OK and the link as
        // Gson JSON.
        ok.performClick();
        assertTrue(link.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        Intent result = shadowOf(link).getResultIntent();
        assertEquals(7, result.getIntExtra("from", 0));
        LinkInfo info = RenrirexContext.gson.fromJson(result.getStringExtra("link"), LinkInfo.class);
        assertEquals("www.example.com/page", info.url);
        assertEquals("好文章", info.title);
        // pics holds the one picked path as a plain string.
        assertEquals(photo.getAbsolutePath(), info.pics);
    }

    /** The agree rows an agree list shows, once its first page is in. */
    private static String agrees(Activity screen, int rows) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Header views make the list wrap its row adapter in a HeaderViewListAdapter. Counts and
        // positions here belong to the wrapped adapter, so the headers are not included.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // await polls until the page holds exactly rows entries. With 0 it can pass before any
        // load, which is why callers first wait for the empty toast.
        await("the agrees", () -> adapter.getCount() == rows);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            names.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.name)).getText()).append(' ');
        }
        // The names are joined by spaces and trimmed, so an empty list gives an empty string.
        return names.toString().trim();
    }

    @Test
    public void agreesOfAnAnswer() throws Exception {
        // Four accounts are made in turn; me, made last, stays the app's signed-in user.
        Account asker = account("13820000017", "阿申", 1);
        Account answerer = account("13820000018", "阿酉", 2);
        Account fan = account("13820000019", "阿戌", 1);
        Account me = account("13820000020", "阿亥", 2);
        // The asker publishes a question at a coordinate and reads its id from the returned
        // question object.
        long questionId = asker.call("/m/2/q/publish", new JSONObject().put("content", "周末去哪儿？")
                .put("lng", 121.4).put("lat", 31.2)).getJSONObject("question").getLong("questionId");
        JSONObject body = new JSONObject().put("questionId", questionId).put("content", "去爬山");
        long answerId = answerer.call("/m/2/a/publish", body).getJSONObject("answer").getLong("answerId");
        // put changes body in place, so the second answer keeps the questionId, takes new content
        // and gets no agrees.
        long lonely = answerer.call("/m/2/a/publish", body.put("content", "在家")).getJSONObject("answer").getLong("answerId");
        // 阿戌 agrees before 阿亥, the same order the list shows.
        fan.call("/m/a/agree", new JSONObject().put("answerId", answerId));
        me.call("/m/a/agree", new JSONObject().put("answerId", answerId));

        // questionid, written with a lowercase i, answerId and userId are the extras this screen
        // is opened with; userId is the asker's id.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgreeAnswerActivity.class)
                .putExtra("questionid", questionId).putExtra("answerId", answerId).putExtra("userId", asker.id);
        AgreeAnswerActivity screen = Robolectric.buildActivity(AgreeAnswerActivity.class, open).setup().get();
        assertEquals("阿戌 阿亥", agrees(screen, 2));
        // Above the rows: the asker, then the answer.
        ListView list = (ListView) screen.findViewById(R.id.listview);
        HeaderViewListAdapter headers = (HeaderViewListAdapter) list.getAdapter();
        // Three headers sit above the rows: header 1 must show the asker, header 2 the answer and
        // its text, and header 0 is not checked.
        assertEquals(3, headers.getHeadersCount());
        String asked = texts(headers.getView(1, null, list));
        String answered = texts(headers.getView(2, null, list));
        assertTrue(asked, asked.contains("阿申"));
        assertTrue(answered, answered.contains("阿酉") && answered.contains("去爬山"));

        // An answer nobody agreed with: the empty toast.
        open.putExtra("answerId", lonely);
        // The same intent now carries the lonely answer's id. The empty toast is awaited before
        // agrees, so the zero count comes from a finished load.
        AgreeAnswerActivity empty = Robolectric.buildActivity(AgreeAnswerActivity.class, open).setup().get();
        await("the empty toast", () -> "点赞列表为空，可能取消了哦！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", agrees(empty, 0));

        // The agrees of an evaluation of the answerer, and of one nobody agreed with.
        JSONObject evaluate = new JSONObject().put("targetUserId", answerer.id).put("content", "很热心");
        long evaluateId = asker.call("/m/e/publish", evaluate).getJSONObject("evaluate").getLong("evaluateId");
        // evaluate is changed in place as well: 阿戌's evaluation 还行 of the answerer gets no agrees.
        long plain = fan.call("/m/e/publish", evaluate.put("content", "还行")).getJSONObject("evaluate").getLong("evaluateId");
        // 阿亥 agrees before 阿戌, and the list shows them in that order.
        me.call("/m/e/agree", new JSONObject().put("targetUserId", answerer.id).put("evaluateId", evaluateId));
        fan.call("/m/e/agree", new JSONObject().put("targetUserId", answerer.id).put("evaluateId", evaluateId));
        Intent evaluation = new Intent(RuntimeEnvironment.getApplication(), AgreeEvaluteActivity.class)
                .putExtra("targetUserId", answerer.id).putExtra("evaluateId", evaluateId);
        AgreeEvaluteActivity agreed = Robolectric.buildActivity(AgreeEvaluteActivity.class, evaluation).setup().get();
        assertEquals("阿亥 阿戌", agrees(agreed, 2));
        ListView evaluationList = (ListView) agreed.findViewById(R.id.listview);
        HeaderViewListAdapter evaluationHeaders = (HeaderViewListAdapter) evaluationList.getAdapter();
        assertEquals(3, evaluationHeaders.getHeadersCount());
        assertTrue(texts(evaluationHeaders.getView(1, null, evaluationList)).contains("阿酉"));
        View evaluatedRow = evaluationHeaders.getView(2, null, evaluationList);
        String evaluated = texts(evaluatedRow);
        assertTrue(evaluated, evaluated.contains("阿申") && evaluated.contains("很热心"));
        // Someone else's evaluation: its button writes to the author.
        ImageView letter = (ImageView) evaluatedRow.findViewById(R.id.unsure);
        assertEquals(R.drawable.item_person_question_answered_letter, shadowOf(letter.getDrawable()).getCreatedFromResId());
        evaluation.putExtra("evaluateId", plain);
        // The latest toast already reads the empty message left by the answer case. The toast
        // count is taken first, so only a new toast proves this screen showed the message.
        int toasts = ShadowToast.shownToastCount();
        AgreeEvaluteActivity none = Robolectric.buildActivity(AgreeEvaluteActivity.class, evaluation).setup().get();
        await("the empty toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("点赞列表为空，可能取消了哦！", ShadowToast.getTextOfLatestToast());
        assertEquals("", agrees(none, 0));
    }
}
