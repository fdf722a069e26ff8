/*
 * Drives the app's question screens under Robolectric against the test server, checking both what
 * the screens show and what the server stores or sends. The static helpers call, ask and answer
 * publish data straight through RenrirexApi and block until the response string arrives, so each
 * test can seed questions, answers and comments before opening any activity. The other helpers
 * read the question list's adapters: they find the header, a row or an answer's data by its text,
 * or tap a comment's span. Each test signs users in one after another, so who is signed in at a
 * step decides whether a tap offers reply, delete or report.
 */
package com.renrirex.ruanruo;

import static com.renrirex.ruanruo.ShowTest.pickPicture;
import static com.renrirex.ruanruo.ShowTest.signInAs;
import static com.renrirex.ruanruo.ShowTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivan.renrirex.R;
import com.renrirex.ruanruo.activity.AnsweredActivity;
import com.renrirex.ruanruo.activity.LinkActivity;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.QuestionDetailActivity;
import com.renrirex.ruanruo.activity.QuestionReplyExtendsActivity;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.PersonAnsweredQuestionAdapter;
import com.renrirex.ruanruo.adapter.QuestionAnswerAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PersonAnsweredQuestionInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Questions with answers and comments: detail, answering and a user's answers. */
public class QuestionTest extends AppTest {

    /** The answer of one of the app's calls, once it comes. */
    static String call(java.util.function.Consumer<HttpResponseHandler> call) throws Exception {
        // A one-element array is used because the anonymous handler can only capture effectively
        // final locals; onSuccess writes into the slot and the await below reads it.
        String[] answer = new String[1];
        // Only onSuccess is overridden, so a failing call leaves answer[0] null and the await
        // never gets a value.
        call.accept(new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                answer[0] = result;
            }
        });
        // await keeps polling until the supplier returns non-null and then returns the raw
        // response text, which callers parse as JSON.
        return await("the answer", () -> answer[0]);
    }

    /**
     * Publishes a question outside any domain (first argument 0), at the app's current location,
     * with no pictures. The new id is read from question.questionId in the response.
     */
    static long ask(String content, PoiInfo poi, LinkInfo link) throws Exception {
        return new JSONObject(call(h -> RenrirexApi.publishQuestion(0, RenrirexContext.getLocation().lng,
                RenrirexContext.getLocation().lat, content, 0, null, null, 0, h, poi, link, 0, null)))
                .getJSONObject("question").getLong("questionId");
    }

    /**
     * Publishes a text-only answer to the given question at the current location and returns
     * answer.answerId from the response.
     */
    static long answer(long questionId, String content) throws Exception {
        return new JSONObject(call(h -> RenrirexApi.publishAnswer(0, RenrirexContext.getLocation().lng,
                RenrirexContext.getLocation().lat, questionId, content, null, null, h, null, null)))
                .getJSONObject("answer").getLong("answerId");
    }

    /**
     * The list view wraps its adapter in a HeaderViewListAdapter because the question sits above
     * the answers as a header. Unwrapping it gives positions that count answers only.
     */
    static QuestionAnswerAdapter answers(ListView list) {
        return (QuestionAnswerAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row of the answer with this text, as the list draws it. */
    static View answerRow(ListView list, String content) {
        // Linear search by exact content. getView with a null convertView inflates a fresh row
        // bound to that item, so clicks on the returned row go to that answer.
        QuestionAnswerAdapter adapter = answers(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((QuestionAnswerInfo) adapter.getItem(i)).getContent().equals(content)) {
                return adapter.getView(i, null, list);
            }
        }
        // Fails the test at the lookup instead of returning null, which would only fail later on a
        // click.
        throw new AssertionError("no answer " + content);
    }

    /**
     * Same search as answerRow but returns the data object, and null when no answer has this text.
     */
    static QuestionAnswerInfo answerInfo(ListView list, String content) {
        QuestionAnswerAdapter adapter = answers(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((QuestionAnswerInfo) adapter.getItem(i)).getContent().equals(content)) {
                return (QuestionAnswerInfo) adapter.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void anAnswerWithPicturesLinkAndPlaceReachesTheAsker() throws Exception {
        picture("answer.jpg");
        // The asker signs in and publishes first. Then the answerer signs in, so the detail screen
        // is opened by someone other than the question's owner.
        signInAs("13850000022", "提问的", 2);
        long asker = RenrirexContext.getPersonInfo().getUserId();
        long questionId = ask("哪里的面好吃", null, null);
        signInAs("13850000023", "回答的", 1);

        // Builds the same extras the plaza passes: the asker's id, the question id and its list
        // position 0.
        Intent fromPlaza = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailActivity.class)
                .putExtra("userId", asker).putExtra("questionid", questionId).putExtra("position", 0);
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, fromPlaza).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // The question loads asynchronously, so the header text is awaited before anything is
        // clicked.
        await("the question", () -> texts(header(list)).contains("哪里的面好吃"));
        // The header's left button opens the answer screen for a result.
        header(list).findViewById(R.id.unsure_left_layout).performClick();
        Answer answer = forResult(detail, Answer.class);
        answer.findViewById(R.id.btn_send).performClick();
        // Sending with empty content only shows a toast; the screen stays open.
        assertEquals("请输入回答内容", ShadowToast.getTextOfLatestToast());
        ((EditText) answer.findViewById(R.id.yy)).setText("巷口那家");
        answer.findViewById(R.id.pics).performClick();
        pickPicture(answer);

        // The link and place screens are not run. Their results are injected with receiveResult as
        // gson JSON strings, the same form the answer screen parses.
        answer.findViewById(R.id.layout_link).performClick();
        Intent toLink = shadowOf(answer).getNextStartedActivityForResult().intent;
        assertEquals(LinkActivity.class.getName(), toLink.getComponent().getClassName());
        LinkInfo link = new LinkInfo();
        link.url = "http://example.com/mian";
        link.title = "面馆";
        shadowOf(answer).receiveResult(toLink, Activity.RESULT_OK,
                new Intent().putExtra("link", RenrirexContext.gson.toJson(link)));
        answer.findViewById(R.id.checked_adress_layout).performClick();
        Intent toPlace = shadowOf(answer).getNextStartedActivityForResult().intent;
        assertEquals(LocateActivity.class.getName(), toPlace.getComponent().getClassName());
        shadowOf(answer).receiveResult(toPlace, Activity.RESULT_OK, new Intent().putExtra("poi",
                RenrirexContext.gson.toJson(new PoiInfo(30.25, 120.16, "面馆", "巷口18号"))));
        assertEquals("巷口18号", ((TextView) answer.findViewById(R.id.adress)).getText().toString());

        answer.findViewById(R.id.btn_send).performClick();
        // A successful send finishes the answer screen.
        await("the answer", () -> answer.isFinishing());
        assertEquals("回答成功", ShadowToast.getTextOfLatestToast());
        // Hands the answer screen's result back to the detail screen under its request code. The
        // new answer then appears at position 0 with its link, place and one picture.
        giveBack(detail, answer, QuestionDetailActivity.QuestionDetailRequestCode);
        QuestionAnswerInfo first = (QuestionAnswerInfo) answers(list).getItem(0);
        assertEquals("巷口那家", first.getContent());
        assertEquals("面馆", first.getLinkInfo().title);
        assertEquals("巷口18号", first.getPoiInfo().address);
        assertEquals(1, first.getPics().size());

        // Scans every message the server published. told is OR-accumulated, so it is true when any
        // message went to the asker's id as topic with category 13, a payload b holding the answer
        // text, and a payload e whose JSON qId is this question.
        JSONArray published = new JSONArray(http("GET", "/standin/published", null));
        boolean told = false;
        for (int i = 0; i < published.length(); i++) {
            JSONObject envelope = published.getJSONObject(i).getJSONObject("envelope");
            told |= published.getJSONObject(i).getString("topic").equals(String.valueOf(asker))
                    && envelope.getInt("category") == 13
                    && envelope.getJSONObject("payload").getString("b").contains("巷口那家")
                    && new JSONObject(envelope.getJSONObject("payload").getString("e")).getLong("qId") == questionId;
        }
        assertTrue(told);
    }

    @Test
    public void aUsersAnswersAgreeDeleteAndOpenTheQuestion() throws Exception {
        signInAs("13850000024", "出题的", 2);
        long asker = RenrirexContext.getPersonInfo().getUserId();
        long questionId = ask("一起出去玩吗", null, null);
        signInAs("13850000025", "常回答", 1);
        // Eleven answers make the list span two pages: the first load shows 10, newest first, so
        // 好啊11 sits at position 0.
        for (int i = 1; i <= 11; i++) {
            answer(questionId, "好啊" + i);
        }

        ModifyInfoActivity modify = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        modify.findViewById(R.id.rl_answer).performClick();
        AnsweredActivity answered = forResult(modify, AnsweredActivity.class);
        ListView list = (ListView) answered.findViewById(R.id.listview);
        await("a page of 10", () -> answeredRows(list).getCount() == 10);
        assertEquals("好啊11", ((PersonAnsweredQuestionInfo) answeredRows(list).getItem(0)).getContent());
        // onLoadMore fetches the second page, bringing the count to 11.
        answered.onLoadMore();
        await("the last answer", () -> answeredRows(list).getCount() == 11);

        // The agree button toggles: the first tap sets agreed with a count of 1, and the second
        // tap clears it back to 0.
        answeredRow(list, 0).findViewById(R.id.agree_img).performClick();
        await("the agree", () -> ((PersonAnsweredQuestionInfo) answeredRows(list).getItem(0)).isAgreed());
        assertEquals(1, ((PersonAnsweredQuestionInfo) answeredRows(list).getItem(0)).getAgreeCount());
        answeredRow(list, 0).findViewById(R.id.agree_img).performClick();
        await("the cancel", () -> !((PersonAnsweredQuestionInfo) answeredRows(list).getItem(0)).isAgreed());
        assertEquals(0, ((PersonAnsweredQuestionInfo) answeredRows(list).getItem(0)).getAgreeCount());

        // Position 1 holds 好啊10 because the newest answer is first. Confirming the dialog removes
        // it, so the count drops from 11 to 10.
        answeredRow(list, 1).findViewById(R.id.delete_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        await("the delete", () -> answeredRows(list).getCount() == 10);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(list).contains("好啊10"));

        // Tapping an answer's container opens its question, and the intent carries the asker's id
        // as userId.
        answeredRow(list, 0).findViewById(R.id.container).performClick();
        QuestionDetailActivity question = next(QuestionDetailActivity.class);
        assertEquals(asker, question.getIntent().getLongExtra("userId", 0));
        ListView answersOfIt = (ListView) question.findViewById(R.id.listview);
        await("the question", () -> texts(header(answersOfIt)).contains("一起出去玩吗"));

        // Back finishes the screen with result code 9876 and answer_num 1 in the result intent.
        // These are then handed back to the profile screen under its request code.
        answered.findViewById(R.id.back).performClick();
        assertEquals(9876, shadowOf(answered).getResultCode());
        assertEquals(1, shadowOf(answered).getResultIntent().getIntExtra("answer_num", 0));
        giveBack(modify, answered, ModifyInfoActivity.modify_asweredactivity);
    }

    /**
     * Unwraps the header adapter to reach the adapter of the user's answered questions.
     */
    static PersonAnsweredQuestionAdapter answeredRows(ListView list) {
        return (PersonAnsweredQuestionAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Inflates a fresh row for the position so its buttons act on that item.
     */
    static View answeredRow(ListView list, int position) {
        return answeredRows(list).getView(position, null, list);
    }

    /** The question's header above the answers. */
    static View header(ListView list) {
        // Walks only the header positions and returns the first header that contains a
        // content_text view, which is the question block.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getHeadersCount(); i++) {
            View view = adapter.getView(i, null, list);
            if (view.findViewById(R.id.content_text) != null) {
                return view;
            }
        }
        // Fails the test if the question header has not been added yet.
        throw new AssertionError("no header");
    }

    /** Taps the text of the comment at this index under an answer's row. */
    static void tapComment(View row, int index) {
        // Each comment under an answer is a child TextView of rl_bottom_reply, in list order.
        TextView comment = (TextView) ((ViewGroup) row.findViewById(R.id.rl_bottom_reply)).getChildAt(index);
        Spanned text = (Spanned) comment.getText();
        // The comment text may carry several ClickableSpans. The last one is clicked, so the tap
        // lands on the span nearest the end of the text.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // A comment with no spans makes the index -1 and throws.
        spans[spans.length - 1].onClick(comment);
    }

    @Test
    public void questionDetailAgreesRepliesDeletesAndMenus() throws Exception {
        // The answerer signs in once first, presumably so the account exists; the asker then signs
        // in to build the data.
        signInAs("13850000021", "答者", 1);
        signInAs("13850000020", "问/者", 2);
        long asker = RenrirexContext.getPersonInfo().getUserId();
        PoiInfo poi = new PoiInfo(30.2591, 120.1302, "西湖", "杭州西湖");
        LinkInfo link = new LinkInfo();
        link.url = "http://example.com/xihu";
        link.title = "西湖攻略";
        // The domain JSON is built inside the Consumer, which cannot throw checked exceptions.
        // JSONException is therefore wrapped in an unchecked exception.
        JSONObject domain = new JSONObject(call(h -> {
            try {
                RenrirexApi.createDomain(new JSONObject().put("name", "西湖边").put("description", "西湖边的事")
                        .put("lng", 120.1302).put("lat", 30.2591).put("poi", RenrirexContext.gson.toJson(poi)), h);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // The domain object is kept as a string because the plaza screen takes it as the
        // domainInfo extra.
        String domainInfo = domain.get("domain").toString();
        long domainId = new JSONObject(domainInfo).getLong("domainId");
        long questionId = new JSONObject(call(h -> RenrirexApi.publishQuestion(domainId, RenrirexContext.getLocation().lng,
                RenrirexContext.getLocation().lat, "周末去哪玩", 0, null, null, 0, h, poi, link, 0, null)))
                .getJSONObject("question").getLong("questionId");
        // The asker answers their own question and adds four comments, 顶1 to 顶4, so that answer
        // starts with 4 comments.
        long askerAnswer = answer(questionId, "我想去黄山");
        for (int i = 1; i <= 4; i++) {
            String text = "顶" + i;
            call(h -> RenrirexApi.ReplyAnswers(0, askerAnswer, 0, text, 0, 0, h));
        }

        // The answerer signs in again and answers. Being newer, 去西湖 is listed before 我想去黄山.
        signIn("13850000021");
        answer(questionId, "去西湖");
        DomainPlazaActivity plaza = Robolectric.buildActivity(DomainPlazaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DomainPlazaActivity.class).putExtra("domainInfo", domainInfo)).setup().get();
        ListView questions = (ListView) plaza.findViewById(R.id.listview);
        await("the domain's question", () -> ((HeaderViewListAdapter) questions.getAdapter()).getWrappedAdapter().getCount() == 1);
        ((HeaderViewListAdapter) questions.getAdapter()).getWrappedAdapter().getView(0, null, questions).findViewById(R.id.container).performClick();
        QuestionDetailActivity detail = forResult(plaza, QuestionDetailActivity.class);
        Intent fromPlaza = detail.getIntent();
        // The detail screen opened from a domain plaza carries the domain id.
        assertEquals(domainId, fromPlaza.getLongExtra("domainId", 0));
        ListView list = (ListView) detail.findViewById(R.id.listview);
        await("the answers", () -> answers(list).getCount() == 2);
        View header = header(list);
        assertTrue(texts(header).contains("周末去哪玩"));
        assertEquals("去西湖", ((QuestionAnswerInfo) answers(list).getItem(0)).getContent());

        // Agreeing and cancelling are confirmed by their toasts and by the agree count going 1 and
        // then 0.
        answerRow(list, "我想去黄山").findViewById(R.id.agree_img).performClick();
        await("the agree", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, answerInfo(list, "我想去黄山").getAgreeCount());
        answerRow(list, "我想去黄山").findViewById(R.id.agree_img).performClick();
        await("the cancel", () -> "取消点赞".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, answerInfo(list, "我想去黄山").getAgreeCount());

        // Tapping someone else's answer opens the reply bar, ll_huifu, instead of deleting it.
        answerRow(list, "我想去黄山").findViewById(R.id.ll_answers).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_huifu).getVisibility());
        detail.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入要回复的内容", ShadowToast.getTextOfLatestToast());
        EditText reply = (EditText) detail.findViewById(R.id.chat_text);
        // 72 characters are typed but only 60 are kept, which shows the reply field's length cap.
        reply.setText("同去" + "呀".repeat(70));
        assertEquals(60, reply.getText().length());
        reply.setText("同去");
        detail.findViewById(R.id.btn_send).performClick();
        // The reply is added to the answer's comments, going from 4 to 5.
        await("the reply", () -> answerInfo(list, "我想去黄山").getComments().size() == 5);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());

        // Tapping comment 0, 顶1, targets the reply at that comment, and tv_ans shows it. The next
        // reply records 问/者, the author of 顶1, as the commented nickname.
        tapComment(answerRow(list, "我想去黄山"), 0);
        assertTrue(((TextView) detail.findViewById(R.id.tv_ans)).getText().toString().contains("顶1"));
        reply.setText("好的");
        detail.findViewById(R.id.btn_send).performClick();
        await("the reply to a comment", () -> answerInfo(list, "我想去黄山").getComments().size() == 6);
        assertEquals("问/者", answerInfo(list, "我想去黄山").getComments().get(5).getCommentedNickName());

        // The row shows tv_extend, which opens the full comment list screen. Tapping a comment
        // there also sets the reply target.
        View extend = answerRow(list, "我想去黄山").findViewById(R.id.tv_extend);
        assertEquals(View.VISIBLE, extend.getVisibility());
        extend.performClick();
        QuestionReplyExtendsActivity all = forResult(detail, QuestionReplyExtendsActivity.class);
        assertTrue(texts(all.findViewById(R.id.listview)).contains("好的"));
        tapComment(answerRow((ListView) all.findViewById(R.id.listview), "我想去黄山"), 0);
        assertTrue(((TextView) all.findViewById(R.id.tv_ans)).getText().toString().contains("顶1"));
        all.findViewById(R.id.back).performClick();
        giveBack(detail, all, 123);

        // Comment 4 is 同去, written by the signed-in answerer. Tapping one's own comment asks to
        // delete it instead of replying, and confirming drops the count from 6 to 5.
        tapComment(answerRow(list, "我想去黄山"), 4);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除此条回复？", ((TextView) confirm.findViewById(R.id.iscanel)).getText().toString());
        confirm.findViewById(R.id.question_canel_yes).performClick();
        await("the comment's delete", () -> answerInfo(list, "我想去黄山").getComments().size() == 5);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

        // Tapping the signed-in user's own answer deletes it without a dialog, leaving one answer.
        answerRow(list, "去西湖").findViewById(R.id.ll_answers).performClick();
        await("the answer's delete", () -> answers(list).getCount() == 1);

        // A long press on the question text copies it to the clipboard.
        header.findViewById(R.id.content_text).performLongClick();
        assertEquals("已复制到粘贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("周末去哪玩", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The place line opens LocationActivity with the question's PoiInfo as a serializable
        // extra.
        header.findViewById(R.id.tv_weizhi).performClick();
        assertEquals("杭州西湖", ((PoiInfo) started(LocationActivity.class).getSerializableExtra("poiInfo")).address);
        ((ViewGroup) header.findViewById(R.id.content_imgs)).getChildAt(0).performClick();
        Intent browser = await("the browser", () -> app().getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link.url, browser.getData().toString());

        // The report menu is opened three times: for the asker's profile, for a report with the
        // first reason, and for a block with its own confirm dialog.
        detail.findViewById(R.id.report).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(R.id.info_data).performClick();
        assertEquals(asker, started(PersonInfoActivity.class).getLongExtra("userid", 0));
        detail.findViewById(R.id.report).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(R.id.expose).performClick();
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        await("the report", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.report).performClick();
        app().getLatestPopupWindow().getContentView().findViewById(R.id.shield).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shield_confirm).performClick();
        await("the block", () -> "拉黑成功".equals(ShadowToast.getTextOfLatestToast()));

        // The asker signs back in and reopens the same intent. For the owner, the header's right
        // button reads 删除.
        signIn("13850000020");
        QuestionDetailActivity mine = Robolectric.buildActivity(QuestionDetailActivity.class, fromPlaza).setup().get();
        ListView mineList = (ListView) mine.findViewById(R.id.listview);
        await("my question", () -> answers(mineList).getCount() == 1);
        View myHeader = header(mineList);
        assertEquals("删除", ((TextView) myHeader.findViewById(R.id.unsure_right_layout_tv)).getText().toString());
        myHeader.findViewById(R.id.unsure_right_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.question_delete_confirm).performClick();
        await("the question's delete", () -> mine.isFinishing());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the question finishes the screen with mAnswerCount -100 in its result, and the
        // server's question list no longer holds it.
        assertEquals(-100, shadowOf(mine).getResultIntent().getIntExtra("mAnswerCount", 0));
        assertFalse(http("GET", "/standin/questions", null).contains("周末去哪玩"));
    }
}
