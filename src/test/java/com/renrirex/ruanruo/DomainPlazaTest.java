/*
 * Exercises a domain's question plaza for its owner and for a fan: publishing, listing, opening a
 * question, answering, writing to the asker, deleting and opening the info page. The owner
 * publishes through the screens and its question id is kept. The fan then adds a second question
 * through the API before opening the plaza, so the fan's list has the fan's own question at row 0
 * and the owner's at row 1. Results from the publish and answer screens are passed back to the
 * plaza by hand, and that is what updates its list.
 */
package com.renrirex.ruanruo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.QuestionDetailActivity;
import com.renrirex.ruanruo.activity.domain.DomainInfoActivity;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.activity.renrirex.PublishQuestionActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The host's Geocoder knows no place here, as under the start command: the publish screen has no place name. */
public class DomainPlazaTest extends DomainAppTest {

    @Test
    public void plazaListsAsksAnswersAndDeletesQuestions() throws Exception {
        user("13860000020", "盘主");
        fix(31.23, 121.47);
        long domainId = createDomain("外滩问答", 31.231, 121.47).getLong("domainId");
        DomainPlazaActivity plaza = ownPlaza(domainsTab());
        // A new domain has no questions, so the plaza's first load ends in its empty toast.
        await("the empty plaza", () -> "这个地盘还没有问题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("外滩问答", ((TextView) plaza.findViewById(R.id.title)).getText().toString());

        // Ask: the published question comes first.
        plaza.findViewById(R.id.question).performClick();
        PublishQuestionActivity publish = forResult(plaza, PublishQuestionActivity.class);
        assertEquals(domainId, publish.getIntent().getLongExtra("domainId", 0));
        ((EditText) publish.findViewById(R.id.yy)).setText("外滩哪里看夜景最好？");
        publish.findViewById(R.id.btn_send).performClick();
        await("the published question", publish::isFinishing);
        // Returning the publish result under the plaza's RenriRexFragmentRequestCode is what puts
        // the new question at the top.
        giveBack(plaza, publish, plaza.RenriRexFragmentRequestCode);
        assertEquals("外滩哪里看夜景最好？", questions(plaza).getListData().get(0).getContent());
        long ownersQuestion = questions(plaza).getListData().get(0).getQuestionId();

        // A fan's plaza, nearest domain first, pages of 10 from the server.
        user("13860000021", "路人甲");
        ask(domainId, "附近有好吃的生煎吗？");
        DomainPlazaActivity fanPlaza = nearPlaza(domainsTab());
        await("the questions", () -> questions(fanPlaza).getCount() == 2);
        assertEquals("附近有好吃的生煎吗？", questions(fanPlaza).getListData().get(0).getContent());
        // Each row's text begins with the asker's name, which shows row 1 is the owner's question.
        assertTrue(texts(row(fanPlaza, 1)).startsWith("盘主 | "));

        // A row opens the question; answer puts the new answer first.
        row(fanPlaza, 1).findViewById(R.id.container).performClick();
        Intent detail = startedForResult(fanPlaza, QuestionDetailActivity.class);
        assertEquals(ownersQuestion, detail.getLongExtra("questionid", 0));
        assertEquals(domainId, detail.getLongExtra("domainId", 0));
        // A row's left button opens the answer screen for that row's question id.
        row(fanPlaza, 1).findViewById(R.id.unsure_left_layout).performClick();
        Answer answer = forResult(fanPlaza, Answer.class);
        assertEquals(ownersQuestion, answer.getIntent().getLongExtra("questionId", 0));
        ((EditText) answer.findViewById(R.id.yy)).setText("城隍庙");
        answer.findViewById(R.id.btn_send).performClick();
        await("the answer", answer::isFinishing);
        // 10 is the code the plaza used to open the answer screen; the result adds the answer to
        // row 1's top answers and raises its count from 0 to 1.
        giveBack(fanPlaza, answer, 10);
        assertEquals("城隍庙", questions(fanPlaza).getListData().get(1).getTopAnswers().get(0).getContent());
        assertEquals(1, questions(fanPlaza).getListData().get(1).getAnswerCount());

        // Someone else's question: a letter to the asker.
        row(fanPlaza, 1).findViewById(R.id.unsure_right_layout).performClick();
        // The right button on another user's question starts a chat whose session, as Gson JSON,
        // names the asker.
        Intent chat = started(fanPlaza, ChatActivity.class);
        assertEquals("盘主", RenrirexContext.gson.fromJson(chat.getStringExtra("session"), LetterSession.class).getName());

        // One's own question: deleted after the confirmation.
        row(fanPlaza, 0).findViewById(R.id.unsure_right_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        await("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, questions(fanPlaza).getCount());
        assertEquals("外滩哪里看夜景最好？", questions(fanPlaza).getListData().get(0).getContent());

        // Manage: the info page for a fan.
        fanPlaza.findViewById(R.id.manage).performClick();
        // For a fan, the manage button opens the info page with the domain as Gson JSON.
        Intent info = startedForResult(fanPlaza, DomainInfoActivity.class);
        assertEquals(domainId, RenrirexContext.gson.fromJson(info.getStringExtra("domainInfo"),
                com.renrirex.ruanruo.info.DomainInfo.class).getDomainId());
    }
}
