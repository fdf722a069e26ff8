/*
 * Shows one question with its answers and their comments, and lets the user agree with answers,
 * reply to answers or comments, delete their own content, report or block the author, and open
 * related screens. The first page of answers is requested in onCreate and later pages come through
 * the list's refresh and load-more callbacks. Every network reply arrives at the single handler
 * field, which picks a branch by the request's url ordinal and treats "_c" equal to 1 as success.
 * Actions whose reply needs context first store it in fields such as agree_position, answerId,
 * deleteCommentId and my_answerid_position, so those must be set before the request goes out.
 * Changes made here go back to the caller through the result intent: the caller's list position,
 * the net change in answer count and the edited summary object.
 */
package com.renrirex.ruanruo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.ForImagesAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.QuestionAnswerAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.CommentInfo;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.info.QuestionInfo;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.EmojiFaceUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.MyGridView;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the Activity lifecycle, it receives taps on its own views through onClick,
 * pull-to-refresh and load-more from the XListView, item taps reported by the answer and picture
 * adapters through onImgItemclick, and long presses on the question text through onLongClick.
 */
public class QuestionDetailActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, HasImgItemClicListener, View.OnLongClickListener {

    /**
     * Id that onImgItemclick treats as a tap on a comment under an answer. It shares that switch
     * with R.id values, so it must stay different from every resource id used there.
     */
    public static final int QUESTIONDETAIL_CONTENT = 223344;

    private ImageView back;
    private TextView name;
    private ImageView report;

    /**
     * Reply area. rl_questionReply shows the text being replied to, and ll_huifu holds the input
     * row with the emoji button and send button. Touching the answer list hides all of it again.
     */
    private RelativeLayout rl_questionReply;
    private TextView tv_ans;
    private LinearLayout ll_huifu;
    private EditText chat_text;
    private ImageView btn_phiz;
    private TextView btn_send;
    private RelativeLayout phiz_container;
    private ViewPager vp_phiz;
    private LinearLayout layout_point;
    /**
     * Connects the emoji pager and its page dots to chat_text, so picked faces are typed into the
     * reply box.
     */
    private EmojiFaceUtil emojiFaceUtil;

    /**
     * Confirmation for deleting the whole question. Its layout view is attached only after show(),
     * when the window exists.
     */
    private AlertDialog dialog_question_delete;
    private View dialog_question_delete_view;
    private TextView question_delete_cancle;
    private TextView question_delete_confirm;

    /**
     * Confirmation for blocking the question's author. Confirming sends RenrirexApi.shield with
     * uId.
     */
    private AlertDialog dialog_shield;
    private View dialog_shield_view;
    private TextView shield_cancle;
    private TextView shield_confirm;

    /**
     * Drop-down menu under the report icon. Its three entries open the author's profile, the block
     * dialog and the report dialog.
     */
    private PopupWindow popWindow;
    private View popWindow_view;
    private TextView personData;
    private TextView shield;
    private TextView expose;

    /**
     * Answer list. The question itself is not a list row; it lives in the header view added before
     * the adapter.
     */
    private XListView listview;
    private View header;

    /**
     * Empty-state view. It sits inside the header, so it can show under the question while the
     * list has no rows.
     */
    private View no_data_layout;

    private ImageView head;
    private TextView names;
    private ImageView genders;
    private TextView distancs_and_time;
    private TextView content_text;
    private LinearLayout content_imgs;
    private LinearLayout intived_users_layout;
    private LinearLayout intived_users;
    private TextView intived_users_count;
    private LinearLayout timing;
    private TextView time_remain;
    private LinearLayout interaction;
    private ImageView contract;
    private ImageView extend;

    /**
     * Action pair in the expandable panel. The left side always starts a new answer.
     * initInteraction gives the right side the delete label for the question's owner and the
     * private-message label for everyone else, and onClick picks the action by comparing that
     * label text.
     */
    private LinearLayout unsure_left_layout;
    private ImageView unsure_left_layout_img;
    private TextView unsure_left_layout_tv;
    private LinearLayout unsure_right_layout;
    private ImageView unsure_right_layout_img;
    private TextView unsure_right_layout_tv;
    /**
     * Animations for opening the panel. set drives the panel, rotate turns the collapse icon, and
     * set's end listener cancels rotate.
     */
    private AnimationSet set;
    private RotateAnimation rotate;
    /**
     * True while the action panel is open. Any scroll-state change then calls initInteraction and
     * closes it.
     */
    private boolean isExtend = false;

    private TextView tv_weizhi;

    private AlertDialog report_dialog;
    private View report_view;
    private SimpleAdapter reportAdapter;
    private ListView report_listview;
    private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Menu rows in order. onItemClick maps position 0 to reason 1, 1 to 7 and 2 to 5; position 3
     * opens ReportActivity, and the last row only closes the dialog. Reordering this array changes
     * which reason code is sent.
     */
    private String[] report_data = { "垃圾广告", "淫秽色情", "政治敏感", "其它","取消"};

    /**
     * Id of the question's author. It starts from the launch extras and is replaced by the
     * server's userId once the question loads. Its equality with the current user's id decides the
     * owner-only controls.
     */
    private long uId = 0;
    private long questionId = 0;
    /**
     * Stays 0 unless the launch intent has "domainId". It is forwarded to the agree, reply and
     * new-answer calls.
     */
    private long domainId;
    /**
     * Answer id from the launch extras. It goes only into the first request, and after the first
     * load setTopDate receives it and it is reset to 0, so refreshes don't pin it again.
     */
    private long aId=0;

    /**
     * Row index of this question in the calling screen, or -1 when the extra is missing. Deleting
     * the question only sets a result when it is not -1.
     */
    private int position;
    /**
     * Row that the pending agree or un-agree reply will update. agreeProcessing allows only one
     * such request at a time, and both onSuccess and onError clear it.
     */
    private int agree_position = 0;
    private boolean agreeProcessing = false;

    /**
     * Question model filled by the answers reply. A result from the reply-extends screen can
     * replace it, and that result may be null.
     */
    QuestionInfo info = new QuestionInfo();
    private List<QuestionAnswerInfo> questionAnswerDatas;
    private QuestionAnswerAdapter questionAnswerAdapter;

    private ForImagesAdapter mGridadapter = null;

    private Context context;

    /**
     * Cleared the first time a page comes back with no answers.
     */
    private boolean firstLoadMore = true;
    /**
     * Paging cursor. 0 asks for the first page and makes the reply clear the list. A full page
     * moves it to the last answerId of that page.
     */
    private long last_answerId = 0;
    /**
     * Adapter row of the answer being deleted, set before doAnswerDel so the reply can remove the
     * same row.
     */
    private int my_answerid_position = 0;

    private ImageLoader imageloader;

    /**
     * Set over the whole question text after it is built. When the paint is updated it applies a
     * dark grey colour with no underline, including on parts that auto-link found.
     */
    private CharacterStyle textStyle = new CharacterStyle() {

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#323232"));
            tp.setUnderlineText(false);
        }
    };

    /**
     * Answer targeted by the next reply or comment deletion. onImgItemclick sets it before the
     * reply bar or delete dialog appears.
     */
    private long answerId;
    /**
     * User being replied to. 0 means the reply goes to the answer itself and not to a comment
     * under it.
     */
    private long commentedUserId=0;
    /**
     * Comment that the delete dialog removes. It stays 0 when the tapped comment string has no
     * ids, and then the dialog sends nothing.
     */
    private long deleteCommentId =0;
    /**
     * Runs the short delayed steps that let the keyboard and emoji panel change over without
     * overlapping.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts as the launching intent and is reused as the result intent, so the launch extras go
     * back to the caller together with the result extras.
     */
    private Intent mIntent;
    private AlertDialog thisFinishDialog=null;
    private TextView thisFinishCannle=null;
    private TextView thisFinishOk=null;

    /**
     * Shared callback for every RenrirexApi call made here. The url ordinal tells which request
     * answered. Branches read fields set before the request, so those fields must not change while
     * a request is out.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            if (loading.isShowing())
                loading.dismiss();
            onLoad();
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal() || urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                agreeProcessing = false;
            }
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing())
                loading.dismiss();
            onLoad();
            if (urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                        // Only a caller that passed a list position gets a result. It carries -100
                        // as mAnswerCount, in place of the count change the back path sends.
                        if (position != -1) {
                            mIntent = new Intent();
                            mIntent.putExtra("position", position);
                            mIntent.putExtra("mAnswerCount", -100);
                            setResult(RESULT_OK, mIntent);
                        }
                        finish();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Block result. A reply that doesn't parse counts as a failure, the same as any "_c"
            // other than 1.
            if (urlOrdinal == RenrirexApi.Url.shield.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "拉黑成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "拉黑失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "拉黑失败", Toast.LENGTH_SHORT).show();
                }
            }

            if (urlOrdinal == RenrirexApi.Url.report.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
                }
            }

            // Marks the row at agree_position as agreed and adds one to its count. agree_position
            // must still point at the same row it held when the tap was made.
            if (urlOrdinal == RenrirexApi.Url.agreeAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                    questionAnswerAdapter.getListData().get(agree_position).setAgreed(true);
                    questionAnswerAdapter.getListData().get(agree_position).setAgreeCount((questionAnswerAdapter.getListData().get(agree_position)
                            .getAgreeCount() + 1));
                    questionAnswerAdapter.notifyDataSetChanged();
                    Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
                    } else if (result.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared after any parsed or unparsed reply, so the next agree tap is accepted.
                agreeProcessing = false;
            }

            // Mirror of the agree branch. It clears the agreed flag and subtracts one from the
            // count of the row at agree_position.
            if(urlOrdinal == RenrirexApi.Url.cancelAgreeAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if(result.getInt("_c")==1){
                        questionAnswerAdapter.getListData().get(agree_position).setAgreed(false);
                        questionAnswerAdapter.getListData().get(agree_position).setAgreeCount((questionAnswerAdapter.getListData().get(agree_position).getAgreeCount()-1));
                        questionAnswerAdapter.notifyDataSetChanged();
                        Toast.makeText(context,"取消点赞",Toast.LENGTH_SHORT).show();
                    }else if(result.getInt("_c")==403){
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                agreeProcessing = false;
            }

            // Removes the row saved in my_answerid_position and lowers mAnswerCount by one. The
            // answer with the same answerId is also dropped from the summary object's top answers,
            // so the caller's preview matches after back.
            if (urlOrdinal == RenrirexApi.Url.deleteAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        questionAnswerAdapter.getListData().remove(my_answerid_position);
                        questionAnswerAdapter.notifyDataSetChanged();
                        mAnswerCount -= 1;
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    if(QuestionDetail_info != null ){
                        List<TopAnswerInfo> topAnswerInfos = QuestionDetail_info.getTopAnswers();
                        for(int i=0;i<topAnswerInfos.size();i++){
                            if(answerId == topAnswerInfos.get(i).getAnswerId()){
                                topAnswerInfos.remove(i);
                            }
                        }
                        QuestionDetail_info.setTopAnswers(topAnswerInfos);
                    }
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Posting an answer only shows a message here. The new row is added in
            // onActivityResult from the answer screen's result.
            if (urlOrdinal == RenrirexApi.Url.publishAnswer.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        Toast.makeText(context, "回答成功", Toast.LENGTH_SHORT).show();
                    } else if(result.getInt("_c") == 403){
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            /* 回复回答 */
            if (urlOrdinal == RenrirexApi.Url.sendReply.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        // The new comment comes back in the response. It is appended to the answer
                        // with the same answerId in the adapter's list.
                        if(result.has("comment")){
                             // Missing fields fall back to 0 or an empty string, so a comment
                             // without "answerId" matches no loaded answer and is not shown.
                             JSONObject obj= result.getJSONObject("comment");
                            CommentInfo cInfo=new CommentInfo();
                            cInfo.setAnswerId(obj.optLong("answerId",0));
                            cInfo.setCommentedGender(obj.optInt("commentedGender",0));
                            cInfo.setCommentedNickName(obj.optString("commentedNickName",""));
                            cInfo.setCommentedUserId(obj.optLong("commentedUserId",0));
                            cInfo.setContent(obj.optString("content",""));
                            cInfo.setGender(obj.optInt("gender",0));
                            cInfo.setNickName(obj.optString("nickName",""));
                            cInfo.setParentCommentId(obj.optLong("parentCommentId",0));
                            cInfo.setPortrait(obj.optString("portrait",""));
                            cInfo.setUserId(obj.optLong("userId",0));
                            cInfo.setCommentId(obj.optLong("commentId",0));
                            // Every answer whose answerId equals the comment's gets it appended.
                            // The adapter is refreshed even when nothing matched.
                            if(info!=null){
                                for(int i=0;i<questionAnswerAdapter.getListData().size();i++){
                                    QuestionAnswerInfo qInfo=questionAnswerAdapter.getListData().get(i);
                                    if(qInfo.getAnswerId()==cInfo.getAnswerId()){
                                        List<CommentInfo> commentInfos= new ArrayList<CommentInfo>();
                                        commentInfos=qInfo.getComments();
                                        commentInfos.add(cInfo);
                                        qInfo.setComments(commentInfos);
                                    }
                                }
                                questionAnswerAdapter.notifyDataSetChanged();
                                Toast.makeText(context,"回复成功",Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(context, "回复失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }


            // Finds the answer whose id is in answerId and drops the comment whose id is in
            // deleteCommentId. Both were set in onImgItemclick before the confirm dialog opened.
            if (urlOrdinal == RenrirexApi.Url.deleteComment.ordinal()) {
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                                for(int i=0;i<questionAnswerAdapter.getListData().size();i++){
                                    QuestionAnswerInfo qInfo=questionAnswerAdapter.getListData().get(i);
                                    if(qInfo.getAnswerId()==answerId){
                                        List<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
                                        commentInfos=qInfo.getComments();
                                        for(int j=0;j<commentInfos.size();j++){
                                            if(commentInfos.get(j).getCommentId()==deleteCommentId){
                                                commentInfos.remove(j);
                                            }
                                        }
                                        qInfo.setComments(commentInfos);
                                    }
                                }
                                questionAnswerAdapter.notifyDataSetChanged();
                                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reply to the first page, a refresh or a load-more. It fills info from "question",
            // builds answer rows from "answers", redraws the header from info and then merges the
            // rows into the adapter according to last_answerId.
            if (urlOrdinal == RenrirexApi.Url.getAnswersByQuestion.ordinal()) {
                LogUtil.i("==- ret question :" + ret);
                JSONObject result;
                try {
                    result = new JSONObject(ret);
                    if (result.getInt("_c") == 1) {
                        if (result.has("question")) {
                            JSONObject question = result.getJSONObject("question");
                            ArrayList<String> pics = new ArrayList<String>();
                            ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();

                            info.setAnonymous(question.optBoolean("anonymouos", false));
                            info.setPortrait(question.optString("portrait", "null"));
                            info.setNickName(question.optString("nickName", "null"));
                            info.setUserId(question.optLong("userId", 0));
                            // The author id from the server replaces the one from the extras.
                            // setUnDefineView and initInteraction below use the new value.
                            uId=question.optLong("userId", 0);
                            info.setQuestionId(question.optLong("questionId", 0));
                            info.setGender(question.optInt("gender", 0));
                            info.setLat(question.optDouble("lat", 0));
                            info.setLng(question.optDouble("lng", 0));
                            info.setCreateTime(question.optLong("createTime", 0));
                            info.setContent(question.optString("content", "null"));
                            info.setAnswerCount(question.optInt("answerCount", 0));
                            info.setActiveSeconds(question.optInt("activeSeconds", 0));
                            // "link" and "poi" hold JSON text inside the question object, so each
                            // is parsed a second time into its own object.
                            if (question.has("link")) {
                                JSONObject jb = new JSONObject(question.optString("link", ""));
                                LinkInfo link = new LinkInfo();
                                link.title = jb.optString("title", "");
                                link.url = jb.optString("url", "");
                                link.pics = jb.optString("pics", "");
                                info.setLink(link);
                            }
                            if (question.has("poi")) {
                                JSONObject jb = new JSONObject(question.optString("poi", ""));
                                PoiInfo poi = new PoiInfo();
                                poi.address = jb.optString("address", "");
                                poi.name = jb.optString("name", "");
                                poi.lat = jb.optDouble("lat", 0);
                                poi.lng = jb.optDouble("lng", 0);
                                info.setPoi(poi);
                            }
                            info.setVisibility(question.optInt("visibility", 0));
                            // Both branches store a list, so getPics never returns null after this
                            // reply and the header code below can call size() on it.
                            if (question.has("pics")) {
                                JSONArray array = new JSONArray(question.getJSONArray("pics").toString());
                                for (int e = 0; e < array.length(); e++) {
                                    String url = array.getString(e);
                                    pics.add(url);
                                }
                                info.setPics(pics);
                            } else {
                                info.setPics(pics);
                            }
                            // Invited users with no nickName get the fallback name, and missing
                            // ids become 0.
                            if (question.has("invitedUsers")) {
                                JSONArray array2 = new JSONArray(question.getJSONArray("invitedUsers").toString());
                                for (int i = 0; i < array2.length(); i++) {
                                    JSONObject obj = new JSONObject(array2.getJSONObject(i).toString());
                                    InvitedUserInfo user = new InvitedUserInfo();
                                    user.setGender(obj.optInt("gender", 0));
                                    user.setNickName(obj.optString("nickName", "renrirex"));
                                    user.setPortrait(obj.optString("portrait", ""));
                                    user.setUserId(obj.optLong("userId", 0));
                                    users.add(user);
                                }
                                info.setInvitedUsers(users);
                            } else {
                                info.setInvitedUsers(users);
                            }
                        }
                        // Rows for this page only. They are added to the adapter after the header
                        // is drawn.
                        List<QuestionAnswerInfo> answers = new ArrayList<QuestionAnswerInfo>();

                        if (result.has("answers")) {
                            JSONArray json_answers = result.getJSONArray("answers");

                            for (int i = 0; i < json_answers.length(); i++) {
                                JSONObject object = json_answers.getJSONObject(i);
                                // This local info shadows the question field inside the loop.
                                // After the loop, info names the field again, so the answers list
                                // ends up stored on the question.
                                QuestionAnswerInfo info = new QuestionAnswerInfo();
                                ArrayList<String> pics = new ArrayList<String>();
                                info.setUserId(object.optLong("userId", 0));
                                info.setNickName(object.optString("nickName", "null"));
                                info.setPortrait(object.optString("portrait", "null"));
                                info.setGender(object.optInt("gender", 0));
                                info.setAgreeCount(object.optInt("agreeCount", 0));
                                info.setAgreed(object.optBoolean("agreed", false));
                                info.setAnswerId(object.optLong("answerId", 0));
                                info.setCommentCount(object.optInt("commentCount", 0));
                                info.setContent(object.optString("content", "null"));
                                if (object.has("pics")) {
                                    JSONArray array = object.getJSONArray("pics");
                                    for (int e = 0; e < array.length(); e++) {
                                        String url = array.getString(e);
                                        pics.add(url);
                                    }
                                    info.setPics(pics);
                                } else {
                                    info.setPics(pics);
                                }

                                // Answer links and places come as JSON text and are turned into
                                // objects by the shared Gson instance on RenrirexContext.
                                if (object.has("link")) {
                                    String link = object.getString("link");
                                    info.setLinkInfo(RenrirexContext.gson.fromJson(link, LinkInfo.class));
                                }
                                if (object.has("poi")) {
                                    String poi = object.getString("poi");
                                    info.setPoiInfo(RenrirexContext.gson.fromJson(poi, PoiInfo.class));
                                }
                                info.setCreateTime(object.optLong("createTime", 0));
                                info.setLat(object.optDouble("lat", 0));
                                info.setLng(object.optDouble("lng", 0));
                                info.setQuestionId(object.optLong("questionId", 0));
                                info.setStatus(object.optInt("status", 0));
                                if (object.has("questionInfo")) {
                                    String str = object.getString("questionInfo");
                                    info.setInvitedUserInfo(RenrirexContext.gson.fromJson(str, InvitedUserInfo.class));
                                }
                                if (answers.isEmpty()) {
                                    extend.setImageResource(R.drawable.item_renrirex_item_extend);
                                } else {
                                    extend.setImageResource(R.drawable.item_renrirex_item_extend_hot);
                                }

                                ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
                                if (object.has("comments")) {
                                    JSONArray array = new JSONArray(object.getJSONArray("comments").toString());
                                    for (int e = 0; e < array.length(); e++) {
                                        JSONObject obj = new JSONObject(array.getJSONObject(e).toString());
                                        CommentInfo ci = new CommentInfo();
                                        ci.setAnswerId(obj.optLong("answerId", 0));
                                        ci.setContent(obj.optString("content", ""));
                                        ci.setGender(obj.optInt("gender", 0));
                                        ci.setParentCommentId(obj.optLong("parentComment", 0));
                                        ci.setPortrait(obj.optString("portrait", ""));
                                        ci.setUserId(obj.optLong("userId", 0));
                                        ci.setNickName(obj.optString("nickName", ""));
                                        ci.setCommentedNickName(obj.optString("commentedNickName"));
                                        ci.setCommentedGender(obj.optInt("commentedGender",0));
                                        ci.setCommentedUserId(obj.optLong("commentedUserId",0));
                                        ci.setCommentId(obj.optLong("commentId", 0));
                                        commentInfos.add(ci);
                                    }
                                    info.setComments(commentInfos);
                                } else {
                                    info.setComments(commentInfos);
                                }
                                answers.add(info);
                            }
                            info.setAnswerQuestionInfos(answers);
                        } else {
                            info.setAnswerQuestionInfos(answers);
                        }

                        // Hides the report icon when the viewer wrote the question. It never shows
                        // the icon again.
                        setUnDefineView(uId);
                        imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + info.getPortrait(), head, R.drawable.ic_logo);
                        name.setText(info.getNickName());
                        names.setText(info.getNickName());

                        // The text reads as "distance|age", built from the question's position and
                        // createTime against the current clock.
                        distancs_and_time.setText(getDistanceAndTime(info.getLat(), info.getLng(), System.currentTimeMillis(), info.getCreateTime()));

                        // The link mask must be set before setText, so web addresses and phone
                        // numbers in the converted text become tappable.
                        content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                        content_text.setText(FaceConversionUtil.getInstace().getExpressionString(context, info.getContent()));

                        if (content_text.getText() instanceof Spannable) {
                                    Spannable s = (Spannable) content_text.getText();
                                    s.setSpan(textStyle, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                        // One picture is sized from the width and height read from its name, with
                        // the longer side at 0.62 of the screen width. For a 1080-pixel screen and
                        // a 400x800 picture, the height is 669 and the width 669.6 / 800 × 400 =
                        // 334. If no size can be read, it gets a square of 0.38 of the width,
                        // cropped to the centre.
                        if (info.getPics().size() > 0) {
                            content_imgs.removeAllViews();
                            content_imgs.setVisibility(View.VISIBLE);

                            int count = info.getPics().size();
                            if (count == 1) {
                                View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
                                content_imgs.addView(view);
                                ImageView img = (ImageView) view.findViewById(R.id.img);
                                int size[] = PicUtils.parseImageSizeFromName(info.getPics().get(0));
                                if (size != null) {
                                    double larger = (RenrirexContext.screenWidth * 0.62);
                                    if (size[0] == size[1]) {
                                        img.getLayoutParams().width = (int) larger;
                                        img.getLayoutParams().height = (int) larger;
                                    } else if (size[0] < size[1]) {
                                        img.getLayoutParams().height = (int) larger;
                                        img.getLayoutParams().width = (int) (larger / size[1] * size[0]);
                                    } else {
                                        img.getLayoutParams().width = (int) larger;
                                        img.getLayoutParams().height = (int) (larger / size[0] * size[1]);
                                    }
                                } else {
                                    double larger = (RenrirexContext.screenWidth * 0.38);
                                    img.getLayoutParams().width = (int) larger;
                                    img.getLayoutParams().height = (int) larger;
                                    img.setScaleType(ScaleType.CENTER_CROP);
                                }
                                img.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("image", info.getPics().get(0));
                                        intent.putExtra("index", 0);
                                        intent.setClass(context, ImagePreviewActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                imageloader.loadMiddlePicture(RenrirexApi.URL_PICTURE + info.getPics().get(0), img, R.drawable.pic_loading);
                            } else {

                                View view = View.inflate(context, R.layout.renrirex_listview_content_img_multi, null);
                                content_imgs.addView(view);
                                MyGridView img = (MyGridView) view.findViewById(R.id.img);
                                // Two or four pictures use a two-column grid at half the screen
                                // width. Any other count uses three columns at three quarters of
                                // the width.
                                if (count == 4 || count == 2) {
                                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                                    lp.width = (int) (RenrirexContext.screenWidth * 0.5);
                                    img.setLayoutParams(lp);
                                    img.setNumColumns(2);
                                } else {
                                    ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) img.getLayoutParams();
                                    lp.width = (int) (RenrirexContext.screenWidth * 0.75);
                                    img.setLayoutParams(lp);
                                    img.setNumColumns(3);
                                }
                                // A transparent selector, so tapping a picture shows no highlight.
                                img.setSelector(new ColorDrawable(0));
                                // forImages must come first, because it creates the adapter that
                                // the grid is given next.
                                forImages();
                                img.setAdapter(mGridadapter);
                            }
                        }

                        // A link with a non-empty url clears the picture area and shows a link
                        // card in its place, so pictures and a link are never shown together.
                        final LinkInfo linkInfo = info.getLink();
                        if (linkInfo != null && (linkInfo.url != null && !"".equals(linkInfo.url))) {
                            content_imgs.removeAllViews();
                            View view = View.inflate(context, R.layout.layout_link_layout, null);
                            content_imgs.addView(view);
                            ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
                            TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
                            linkTitle.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.64);
                            imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + linkInfo.pics, linkPic, R.drawable.lianjie);
                            linkTitle.setText(linkInfo.title);

                            view.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reuses onImgItemclick's link_title branch, which opens the
                                    // url in a viewer or shows an invalid-link message.
                                    onImgItemclick(position, R.id.link_title, 0, linkInfo.url, null);
                                }
                            });
                        }

                        // Up to three invited-user portraits are drawn. With no invited users the
                        // whole row is hidden.
                        if (info.getInvitedUsers().size() > 0) {
                            intived_users.removeAllViews();
                            intived_users.setVisibility(View.INVISIBLE);

                            int count = info.getInvitedUsers().size();
                            if (count > 3)
                                count = 3;
                            for (int e = 0; e < count; e++) {
                                View view = View.inflate(context, R.layout.renrirex_listview_content_inviteduser, null);
                                intived_users.addView(view);
                                ImageView img = (ImageView) view.findViewById(R.id.img);
                                imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + info.getInvitedUsers().get(e).getPortrait(), img, R.drawable.ic_logo);
                            }
                            if (info.getInvitedUsers().size() > 3) {
                                intived_users_count.setVisibility(View.GONE);
                                intived_users_count.setText("等" + String.valueOf(info.getInvitedUsers().size()) + "人");
                            } else {
                                intived_users_count.setVisibility(View.GONE);
                            }
                        } else {
                            intived_users_layout.setVisibility(View.GONE);
                        }

                        final PoiInfo poiInfo = info.getPoi();
                        // Addresses of up to 23 characters are shown whole. Longer ones keep the
                        // first 20 plus three dots, so a 30-character address shows as 23
                        // characters.
                        if(poiInfo!=null && (poiInfo.address != null && !"".equals(poiInfo.address))) {
                            tv_weizhi.setVisibility(View.VISIBLE);
                            String adress=poiInfo.address;
                            if(adress.length()<=23){
                                tv_weizhi.setText(adress);
                            }else{
                                tv_weizhi.setText(adress.substring(0, 20) + "···");
                            }
                        } else {
                            tv_weizhi.setVisibility(View.GONE);
                        }

                        // Only questions with remaining active seconds show the countdown.
                        // INVISIBLE keeps the space it takes in the layout.
                        if (info.getActiveSeconds() > 0) {
                            timing.setVisibility(View.VISIBLE);
                            time_remain.setText(CommonUtils.getQuestionRemainTime(info.getActiveSeconds()));
                        } else {
                            timing.setVisibility(View.INVISIBLE);
                        }

                        // A zero cursor means first page or refresh, so earlier rows are cleared
                        // before this page is added. Pages are 10 long. No answers or 1 to 9
                        // answers mark the last page and turn load-more off. Ten or more turn it
                        // on and move the cursor, so a full page ending with answerId 555 makes
                        // the next load-more ask for answers after 555.
                        if (last_answerId == 0)
                            questionAnswerAdapter.clearListData();
                        if (answers.size() == 0) {
                            listview.setPullLoadEnable(false);
                            if (firstLoadMore) {
                                firstLoadMore = false;
                            }
                        } else if (answers.size() > 0 && answers.size() < 10) {
                            listview.setPullLoadEnable(false);
                        } else {
                            listview.setPullLoadEnable(true);
                            last_answerId = answers.get(answers.size() - 1).getAnswerId();
                        }
                        questionAnswerAdapter.addItemDatas(answers);
                        // Runs only on the first reply. The adapter gets the answer id passed in
                        // at launch, and aId is then reset so later pages don't repeat it.
                        if(aId>0){
                            questionAnswerAdapter.setTopDate(aId);
                            aId = 0;
                        }

                        questionAnswerAdapter.notifyDataSetChanged();
                        // Each successful load closes the action panel and sets its labels from
                        // the current uId.
                        initInteraction();
                    } else if (result.getInt("_c") == 3) {
                        Toast.makeText(context, "此问题没有回答", Toast.LENGTH_SHORT).show();
                    } else if (result.getInt("_c") == 4) {
                        Toast.makeText(context, "问题不存在", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (result.getInt("_c") == 5) {
                        Toast.makeText(context, "问题已删除", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // Runs for every parsed reply, whatever its code, so the empty view follows
                    // the adapter's current rows.
                    if (questionAnswerAdapter.getListData().size() == 0) {
                        no_data_layout.setVisibility(View.VISIBLE);
                    } else {
                        no_data_layout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private CustomLoadingDialog loading;
    /**
     * Summary object passed in by the caller. New and deleted answers update its top answers here,
     * and it goes back in the result on back.
     */
    private RenriRexInfo QuestionDetail_info;

    /**
     * Request code for the new-answer screen. onActivityResult inserts the returned answer only
     * for this code.
     */
    public static final int QuestionDetailRequestCode = 9;
    public static final int QuestionDetailResultCode = 10;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Marks that the screen was rebuilt, so the next onActivityResult drops the answer result
        // once and sets the flag back. onResume sets it back too.
        isRestore =false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressLint("HandlerLeak")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        RenrirexContext.addActivity(this);
        mIntent = getIntent();
        if(mIntent.hasExtra("domainId")){
            domainId = mIntent.getLongExtra("domainId", 0);
        }
        position = mIntent.getIntExtra("position", -1);
        Bundle bundle = mIntent.getExtras();
        questionId = bundle.getLong("questionid");
        uId =  bundle.getLong("userId");
        aId = bundle.getLong("answerId", 0);
        QuestionDetail_info = (RenriRexInfo) bundle.getSerializable("renrirexInfo");
        context = this;
        imageloader = ImageLoader.getInstance();
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        name = (TextView) findViewById(R.id.name);
        report = (ImageView) findViewById(R.id.report);
        report.setOnClickListener(this);

        rl_questionReply = (RelativeLayout) findViewById(R.id.rl_questionReply);
        tv_ans = (TextView) findViewById(R.id.tv_ans);

        ll_huifu = (LinearLayout) findViewById(R.id.ll_huifu);
        chat_text = (EditText) findViewById(R.id.chat_text);
        // Limits replies to 60 characters, the limit stated in the reply hint.
        chat_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});

        btn_phiz = (ImageView) findViewById(R.id.btn_phiz);
        btn_phiz.setOnClickListener(this);
        btn_send = (TextView) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);

        phiz_container = (RelativeLayout) findViewById(R.id.phiz_container);
        vp_phiz = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.phiz_pointer);

        emojiFaceUtil = new EmojiFaceUtil(phiz_container, vp_phiz, layout_point, this, chat_text);
        emojiFaceUtil.initPhiz();

        report_dialog = new AlertDialog.Builder(this).create();
        report_view = View.inflate(this, R.layout.dialog_listview, null);
        report_listview = (ListView) report_view.findViewById(R.id.listview);

        for (int i = 0; i < report_data.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("item", report_data[i]);
            mData.add(item);
        }

        reportAdapter = new SimpleAdapter(this, mData,R.layout.item_report, new String[] { "item" }, new int[] { R.id.item_report_item });
        report_listview.setAdapter(reportAdapter);
        // List positions follow report_data. Fixed reasons are sent at once through doReport,
        // "other" opens the full report screen, and the last row only closes the dialog.
        report_listview.setOnItemClickListener(new OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        doReport(String.valueOf(questionId), uId, 1);
                        report_dialog.dismiss();
                        break;
                    case 1:
                        doReport(String.valueOf(questionId), uId, 7);
                        report_dialog.dismiss();
                        break;
                    case 2:
                        doReport(String.valueOf(questionId), uId, 5);
                        report_dialog.dismiss();
                        break;
                    case 3:
                        Report(String.valueOf(questionId), uId);
                        report_dialog.dismiss();
                        break;
                    case 4:
                        report_dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }

        });

        // The confirm dialogs are built once here and reused. Their click listeners all go to
        // onClick.
        dialog_question_delete = new AlertDialog.Builder(this).create();
        dialog_question_delete_view = View.inflate(this, R.layout.dialog_question_detail_delete, null);
        question_delete_cancle = (TextView) dialog_question_delete_view.findViewById(R.id.question_delete_cancle);
        question_delete_cancle.setOnClickListener(this);
        question_delete_confirm = (TextView) dialog_question_delete_view.findViewById(R.id.question_delete_confirm);
        question_delete_confirm.setOnClickListener(this);

        dialog_shield = new AlertDialog.Builder(this).create();
        dialog_shield_view = View.inflate(this, R.layout.dialog_shield, null);
        shield_cancle = (TextView) dialog_shield_view.findViewById(R.id.shield_cancle);
        shield_cancle.setOnClickListener(this);
        shield_confirm = (TextView) dialog_shield_view.findViewById(R.id.shield_confirm);
        shield_confirm.setOnClickListener(this);

        popWindow_view = View.inflate(this, R.layout.popupwindow_report_question_answer_layout, null);
        // Focusable, outside-touchable and given a background, so a touch outside or the back key
        // dismisses the menu.
        popWindow = new PopupWindow(popWindow_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();
        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.touming));

        personData = (TextView) popWindow_view.findViewById(R.id.info_data);
        personData.setOnClickListener(this);
        shield = (TextView) popWindow_view.findViewById(R.id.shield);
        shield.setOnClickListener(this);
        expose = (TextView) popWindow_view.findViewById(R.id.expose);
        expose.setOnClickListener(this);

        // The header is inflated by hand and added before setAdapter, an order older ListView
        // versions need for header views.
        listview = (XListView) findViewById(R.id.listview);
        header = View.inflate(context, R.layout.item_question_detail_question_layout, null);

        head = (ImageView) header.findViewById(R.id.head);
        head.setOnClickListener(this);
        names = (TextView) header.findViewById(R.id.names);
        genders = (ImageView) header.findViewById(R.id.genders);
        distancs_and_time = (TextView) header.findViewById(R.id.distance_and_time);
        content_text = (TextView) header.findViewById(R.id.content_text);
        content_text.setOnLongClickListener(this);
        content_imgs = (LinearLayout) header.findViewById(R.id.content_imgs);
        intived_users_layout = (LinearLayout) header.findViewById(R.id.intived_users_layout);
        intived_users = (LinearLayout) header.findViewById(R.id.intived_users);
        intived_users_count = (TextView) header.findViewById(R.id.intived_users_count);
        timing = (LinearLayout) header.findViewById(R.id.timing);
        time_remain = (TextView) header.findViewById(R.id.time_remain);
        interaction = (LinearLayout) header.findViewById(R.id.interaction);
        contract = (ImageView) header.findViewById(R.id.contract);
        contract.setOnClickListener(this);
        extend = (ImageView) header.findViewById(R.id.extend);
        extend.setOnClickListener(this);
        unsure_left_layout = (LinearLayout) header.findViewById(R.id.unsure_left_layout);
        unsure_left_layout_img = (ImageView) header.findViewById(R.id.unsure_left_layout_img);
        unsure_left_layout_tv = (TextView) header.findViewById(R.id.unsure_left_layout_tv);
        unsure_right_layout = (LinearLayout) header.findViewById(R.id.unsure_right_layout);
        unsure_right_layout_img = (ImageView) header.findViewById(R.id.unsure_right_layout_img);
        unsure_right_layout_tv = (TextView) header.findViewById(R.id.unsure_right_layout_tv);
        unsure_left_layout.setOnClickListener(this);
        unsure_right_layout.setOnClickListener(this);

        tv_weizhi = (TextView) header.findViewById(R.id.tv_weizhi);

        tv_weizhi.setOnClickListener(this);
        tv_weizhi.setVisibility(View.GONE);

        no_data_layout = header.findViewById(R.id.no_data);
        no_data_layout.setVisibility(View.GONE);

        listview.addHeaderView(header);
        listview.setXListViewListener(this);
        // Closes the action panel when the list starts or stops scrolling, but only while it is
        // open.
        listview.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isExtend)
                    initInteraction();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        questionAnswerDatas = new ArrayList<QuestionAnswerInfo>();
        questionAnswerAdapter = new QuestionAnswerAdapter(context, questionAnswerDatas,true);
        questionAnswerAdapter.setItemClickListener(this);
        listview.setAdapter(questionAnswerAdapter);
        // Load-more stays off until a full page of 10 arrives.
        listview.setPullLoadEnable(false);

        // Any touch on the list closes the keyboard, emoji panel and reply bar. It returns false
        // so the list still scrolls and takes taps.
        listview.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideorShowSoftInput(false);
                phiz_container.setVisibility(View.GONE);
                ll_huifu.setVisibility(View.GONE);
                rl_questionReply.setVisibility(View.GONE);
                return false;
            }
        });

        // The dialog stays until the first reply or error arrives, and a tap outside doesn't close
        // it.
        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
        loading.show();

        // First request: pinned answer aId, cursor 0, page size 10.
        RenrirexApi.getAnswersByQuestion(questionId,aId, last_answerId, 10, handler);
    }

    private void setUnDefineView(long uId) {
        if (uId == RenrirexContext.getPersonInfo().getUserId()) {
            report.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a new picture adapter from the question's current pictures. Taps on it come back
     * through onImgItemclick.
     */
    private void forImages() {
        mGridadapter = new ForImagesAdapter(context, 0);
        mGridadapter.setData(info.getPics());
        mGridadapter.setItemClickListener(this);
    }

    /**
     * Closes the action panel and sets the right-hand label from ownership. onClick compares these
     * exact label strings, so a change here must be made there as well.
     */
    private void initInteraction() {
        isExtend = false;
        extend.setVisibility(View.VISIBLE);
        contract.setVisibility(View.GONE);
        interaction.setVisibility(View.GONE);
        if (uId == RenrirexContext.getPersonInfo().getUserId()) {
            unsure_left_layout_img.setImageResource(R.drawable.item_renrirex_item_answer);
            unsure_left_layout_tv.setText("回答");
            unsure_right_layout_img.setImageResource(R.drawable.item_renrirex_item_delete);
            unsure_right_layout_tv.setText("删除");
        } else {
            unsure_left_layout_img.setImageResource(R.drawable.item_renrirex_item_answer);
            unsure_left_layout_tv.setText("回答");
            unsure_right_layout_img.setImageResource(R.drawable.item_renrirex_item_letter);
            unsure_right_layout_tv.setText("私信");
        }
    }

    /**
     * CommonUtils.getDistance takes longitude first, so the arguments are swapped in the call.
     */
    private String getDistanceAndTime(double lat, double lng, long now, long time) {
        @SuppressWarnings("deprecation")
        String result = CommonUtils.getDistance(lng, lat) + "|" + CommonUtils.getCompareTime(now, time);
        return result;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            // Puts the list position, the summary object if there is one and the net answer count
            // change into the reused launch intent, then finishes. onKeyDown does the same for the
            // hardware back key.
            case R.id.back:
                mIntent.putExtra("position", position);
                if(QuestionDetail_info != null){
                mIntent.putExtra("QuestionDetail_info", QuestionDetail_info);
                }
                mIntent.putExtra("mAnswerCount", mAnswerCount);
                setResult(RESULT_OK, mIntent);
                finish();
                break;
            case R.id.report:
                if (popWindow.isShowing()) {
                    popWindow.dismiss();
                } else {
                    popWindow.showAsDropDown(view, 0, 0);
                }
                break;
            // The trimmed text is captured at tap time. The keyboard is hidden first, and after
            // 100 ms the reply is sent to answerId, or to the comment author when commentedUserId
            // is set, with the current location. The input is then cleared.
            case R.id.btn_send:
                final String chat=chat_text.getText().toString().trim();
                if("".equals(chat)||chat==null){
                    Toast.makeText(this, "请输入要回复的内容", Toast.LENGTH_SHORT).show();
                }else{
                    hideorShowSoftInput(false);
                    rl_questionReply.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            RenrirexApi.ReplyAnswers(domainId,answerId, commentedUserId, chat, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, handler);
                            ll_huifu.setVisibility(View.GONE);
                            phiz_container.setVisibility(View.GONE);
                            chat_text.setText("");
                        }
                    },100);
                }
                break;
            // Switches between emoji panel and keyboard. One is hidden first and the other shown
            // 100 ms later, so both are never open at once.
            case R.id.btn_phiz:
                if (phiz_container.getVisibility() == View.VISIBLE) {
                    phiz_container.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            hideorShowSoftInput(true);
                        }
                    },100);
                } else {
                    hideorShowSoftInput(false);
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            phiz_container.setVisibility(View.VISIBLE);
                        }
                    },100);
                }
                break;
            // The viewer's own avatar opens the edit-profile screen. Any other avatar opens the
            // public profile.
            case R.id.head:
                if (uId == RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", uId);
                    intent.setClass(context, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", uId);
                    intent.setClass(context, PersonInfoActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.question_delete_cancle:
                dialog_question_delete.dismiss();
                break;

            case R.id.question_delete_confirm:
                dialog_question_delete.dismiss();
                doDelete(questionId);

                break;
            case R.id.shield_cancle:
                dialog_shield.dismiss();
                break;
            // Blocks the question's author, the user whose id is in uId.
            case R.id.shield_confirm:
                doShield(uId);
                dialog_shield.dismiss();
                break;
            // Opens the new-answer screen for a result. A domainId of 0 is left out of the intent.
            case R.id.unsure_left_layout:
                if(domainId!=0){
                    intent.putExtra("domainId",domainId);
                }
                intent.putExtra("questionId", questionId);
                intent.setClass(context, Answer.class);
                startActivityForResult(intent, QuestionDetailRequestCode);
                break;
            case R.id.tv_weizhi:
                if(info!=null&&info.getPoi()!=null) {
                    intent.setClass(this, LocationActivity.class);
                    intent.putExtra("poiInfo",info.getPoi());
                    intent.putExtra("flag",2);
                    startActivity(intent);
                }
                break;
            // The action is chosen by the label that initInteraction set. A private message opens
            // a chat whose session, built from the question's author and the current user, is
            // passed as JSON.
            case R.id.unsure_right_layout:
                if (unsure_right_layout_tv.getText().toString().equals("私信")) {
                    LetterSession session = new LetterSession();
                    session.setUid(info.getUserId());
                    session.setGender(info.getGender());
                    session.setName(info.getNickName());
                    session.setPortrait(info.getPortrait());
                    session.setAccount(RenrirexContext.getPersonInfo().getUserId());
                    intent.putExtra("session", new Gson().toJson(session));
                    intent.setClass(context, ChatActivity.class);
                    startActivity(intent);
                } else if (unsure_right_layout_tv.getText().toString().equals("删除")) {
                    if (!dialog_question_delete.isShowing()) {
                        dialog_question_delete.show();
                        Window wp = dialog_question_delete.getWindow();
                        wp.setGravity(Gravity.CENTER);
                        wp.setContentView(dialog_question_delete_view);
                    } else {
                        dialog_question_delete.dismiss();
                    }
                }
                break;
            // Closes the panel at once. Clearing the animations first stops a running open
            // animation from drawing the views again.
            case R.id.contract:
                extend.setVisibility(View.VISIBLE);
                isExtend = false;
                contract.clearAnimation();
                contract.setVisibility(View.GONE);
                interaction.clearAnimation();
                interaction.setVisibility(View.GONE);
                break;
            // Opens the panel with an animation. When the panel animation ends, the icon's
            // rotation is cancelled.
            case R.id.extend:
                extend.setVisibility(View.GONE);
                isExtend = true;
                set = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.item_renrirex_item_extend);
                set.setAnimationListener(new AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rotate.cancel();
                    }

                });
                rotate = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.item_renrirex_item_extend_rotate);
                contract.setAnimation(rotate);
                contract.setVisibility(View.VISIBLE);
                interaction.setAnimation(set);
                interaction.setVisibility(View.VISIBLE);
                break;
            // Only stores the list position in the result. It neither finishes nor sends a delete.
            case R.id.delete_layout:
                mIntent.putExtra("position", position);
                setResult(RESULT_OK, mIntent);
                break;
            case R.id.info_data:
                intent.putExtra("userid", uId);
                intent.setClass((Context)this, PersonInfoActivity.class);
                startActivity(intent);
                popWindow.dismiss();
                break;
            // Toggles the block confirmation and closes the popup menu either way.
            case R.id.shield:
                if (!dialog_shield.isShowing()) {
                    dialog_shield.show();
                    Window wp = dialog_shield.getWindow();
                    wp.setGravity(Gravity.CENTER);
                    wp.setContentView(dialog_shield_view);
                } else {
                    dialog_shield.dismiss();
                }
                popWindow.dismiss();
                break;
            // Shows the reason list at the bottom of the screen. Its layout is attached after
            // show(), when the window exists.
            case R.id.expose:
                popWindow.dismiss();
                if (!report_dialog.isShowing()) {
                    report_dialog.show();
                    Window wp = report_dialog.getWindow();
                    wp.setGravity(Gravity.BOTTOM);
                    wp.setContentView(report_view);
                } else {
                    report_dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called after every reply or error to end the list's refresh and load-more animations.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime("刚刚");
    }

    /**
     * Resets the cursor, so the reply clears the list, and passes 0 as the pinned answer.
     */
    @Override
    public void onRefresh() {
        last_answerId = 0;
        RenrirexApi.getAnswersByQuestion(questionId,0, last_answerId, 10, handler);
    }

    /**
     * Continues after the last answerId of the previous full page.
     */
    @Override
    public void onLoadMore() {
        RenrirexApi.getAnswersByQuestion(questionId,0, last_answerId, 10, handler);
    }

    public void doShield(long uid) {
        RenrirexApi.shield(uid, handler);
    }

    /**
     * Reports the question as target type 2 with the chosen reason code and no free text.
     */
    public void doReport(String tid, long uid, int reason) {
        RenrirexApi.report(tid, uid, 2, reason, null, handler);
    }

    /**
     * Opens the full report form for the "other" reason with the same target and type 2.
     */
    public void Report(String tid, long uid) {
        Intent intent = new Intent();
        intent.putExtra("targetId", tid);
        intent.putExtra("targetUserId", uid);
        intent.putExtra("type", 2);
        intent.setClass(context, ReportActivity.class);
        startActivity(intent);
    }

    /**
     * The result is applied in the handler at agree_position, which the caller must set first.
     */
    public void doAgree(long questonid, long answerid) {
        RenrirexApi.agreeAnswer(domainId,questonid, answerid, handler);
    }

    public void doDisAgree(long questonid, long answerid) {
        RenrirexApi.disAgreeAnswer(domainId,questonid, answerid, handler);
    }

    public void doDelete(long qid) {
        RenrirexApi.deleteQuestion(qid, handler);
    }

    /**
     * The handler removes the row at my_answerid_position, which the caller must set first.
     */
    public void doAnswerDel(long answerid) {
        RenrirexApi.deleteAnswer(answerid, handler);
    }

    /**
     * Dispatches taps forwarded by the adapters according to id. position is an adapter row, and
     * index is an answer id, user id or picture index, depending on the branch.
     */
    @Override
    public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
        Intent intent = new Intent();
        switch (id) {
            // A tap on a comment. The target ids are reset first, so values left over from an
            // earlier tap can't leak into this reply or deletion.
            case QUESTIONDETAIL_CONTENT:
                answerId=index;
                commentedUserId = 0;
                deleteCommentId=0;
                String nickName = "";
                String content = "";
                // url is either "/nickName" or "commentedUserId/commentId/nickName/content"
                if(url == null  || "".equals(url) || url.startsWith("/")){

                }else {
                // For example, "42/7/Amy/hi" gives commentedUserId 42, deleteCommentId 7,
                // nickName Amy and content hi. The first two parts must parse as longs. The
                // content keeps any slash inside it.
                String[] strs = url.split("/", 4);
                if(strs.length>=4) {
                 commentedUserId = Long.parseLong(strs[0]);
                 deleteCommentId = Long.parseLong(strs[1]);
                 nickName = strs[2];
                 content = strs[3];
                   }
                }
                // Tapping one's own comment offers deletion. Any other comment opens the reply bar
                // addressed to that comment's author.
                if(commentedUserId==RenrirexContext.getPersonInfo().getUserId()){
                    isDeleteDialog();
                }else {
                    String str1 = "<font color=\"#E3E3E3\">回复</font>";
                    String str2;
                    String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";
                    if(commentedUserId!=0) {
                        str2 = "<font color=\"#BBBBBB\">" + nickName + "</font>";
                        chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
                    }else {
                        // Short form: for "/Amy" the hint shows Amy. nickName and content stay
                        // empty, so the quoted line shows only the reply prefix.
                        str2 = "<font color=\"#BBBBBB\">" + url.substring(1, url.length()) + "</font>";
                        chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
                    }
                    ll_huifu.setVisibility(View.VISIBLE);
                    rl_questionReply.setVisibility(View.VISIBLE);
                    tv_ans.setText("回复" + nickName + ": " + content);
                     hideorShowSoftInput(true);
                }
                break;
            // Same own-profile rule as the header avatar, using the user id the adapter passes in
            // index.
            case R.id.head:
                if (index == RenrirexContext.getPersonInfo().getUserId()) {
                    intent.putExtra("userid", index);
                    intent.setClass(context, ModifyInfoActivity.class);
                } else {
                    intent.putExtra("userid", index);
                    intent.setClass(context, PersonInfoActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.content_imgs:
                intent.putExtra("image", url);
                intent.putExtra("index", index);
                intent.setClass(context, ImagePreviewActivity.class);
                startActivity(intent);
                break;
            // Ignored while another agree request is out. The row's current agreed flag decides
            // between agreeing and withdrawing.
            case R.id.agree_img:
                if (!agreeProcessing) {
                    agreeProcessing = true;
                    agree_position = position;
                    if (questionAnswerAdapter.getListData().get(position).isAgreed()) {
                        doDisAgree(questionId, index);
                    } else {
                        doAgree(questionId, index);
                    }
                }
                break;
            // url holds the answer's place data as text and is passed on unchanged to the map
            // screen.
            case R.id.answer_adress:
                intent.setClass(context, LocationActivity.class);
                intent.putExtra("poi",url);
                startActivity(intent);
                break;
            // answerId is set for both actions, and commentedUserId 0 makes a reply go to the
            // answer itself.
            case R.id.ll_answers:
                answerId=index;
                commentedUserId = 0;
                // The loading dialog is shown and the row is remembered before the request, so the
                // reply removes the right row.
                if ("delete".equals(url)) {
                    if (loading != null && !loading.isShowing())
                    loading.show();
                    my_answerid_position = position;
                    doAnswerDel(index);
                } else if (url.equals("letter")) {
                    String str1 = "<font color=\"#E3E3E3\">回复</font>";
                    String str2 = "<font color=\"#BBBBBB\">" + questionAnswerAdapter.getListData().get(position).getNickName()
                            + "</font>";
                    String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";

                    chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
                    ll_huifu.setVisibility(View.VISIBLE);
                    rl_questionReply.setVisibility(View.VISIBLE);
                    tv_ans.setText("回复" + questionAnswerAdapter.getListData().get(position).getNickName()
                            + ": "
                            + questionAnswerAdapter.getListData().get(position).getContent());
                    hideorShowSoftInput(true);
                }
                break;
            case R.id.tv_extend: // 该问题下面的answer
                intent.putExtra("domainId",domainId);
                // The reply screen hands info's answers back as the whole list, so it gets every
                // loaded page.
                info.setAnswerQuestionInfos(questionAnswerAdapter.getListData());
                // Started with request code 123. A result code of 321 brings an edited copy of
                // info back to onActivityResult.
                intent.putExtra("info", info);
                intent.putExtra("answers", questionAnswerAdapter.getListData().get(position));
                intent.putExtra("position", position);
                intent.setClass(context, QuestionReplyExtendsActivity.class);
                startActivityForResult(intent, 123);
                break;
            // A url that AllMatchesUtils can't turn into a Uri shows an invalid-link message and
            // starts nothing.
            case R.id.link_title:
                Uri uri = AllMatchesUtils.parseUri(url);
                if (uri != null) {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else {
                    Toast.makeText(context, "无效的链接地址", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only fills in the result. Returning the default handling lets the back key finish the
        // screen as usual.
        if(keyCode ==KeyEvent.KEYCODE_BACK){
            mIntent.putExtra("position", position);
            if(QuestionDetail_info != null){
            mIntent.putExtra("QuestionDetail_info", QuestionDetail_info);
            }
            mIntent.putExtra("mAnswerCount", mAnswerCount);
            setResult(RESULT_OK, mIntent);
        }
        return super.onKeyDown(keyCode, event);
    }
   /**
    * Net change in answers made on this screen, plus one for each posted answer and minus one for
    * each deleted one. It goes back to the caller on back.
    */
   private int mAnswerCount=0;
    /**
     * False only between onRestoreInstanceState and the next onActivityResult or onResume.
     */
    private boolean isRestore = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A posted answer comes back as JSON in "answer". The row is built from it plus the
        // current user's profile, with zero agrees and comments.
        if (resultCode == RESULT_OK && requestCode == QuestionDetailRequestCode) {
            if(isRestore) {
                QuestionAnswerInfo  info = new QuestionAnswerInfo();
                try {
                    JSONObject obj = new JSONObject(data.getStringExtra("answer"));
                    info.setUserId(RenrirexContext.getPersonInfo().getUserId());
                    info.setNickName(RenrirexContext.getPersonInfo().getNickName());
                    info.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
                    info.setGender(RenrirexContext.getPersonInfo().getGender());
                    info.setAgreeCount(0);
                    info.setAgreed(false);
                    info.setAnswerId(obj.optLong("answerId", 0));
                    info.setCommentCount(0);
                    // The content goes through the face conversion and is then stored as plain
                    // text.
                    info.setContent(FaceConversionUtil.getInstace().getExpressionString(context, obj.optString("content", " ")).toString());
                    if (obj.has("pics")) {
                        ArrayList<String> pics = new ArrayList<String>();
                        JSONArray jarray = obj.getJSONArray("pics");
                        for (int e = 0; e < jarray.length(); e++) {
                            String url = jarray.getString(e);
                            pics.add(url);
                        }
                        info.setPics(pics);
                    }
                    info.setCreateTime(obj.optLong("createTime", 0));
                    info.setLat(obj.optDouble("lat", 0));
                    info.setLng(obj.optDouble("lng", 0));
                    info.setQuestionId(obj.optLong("questionId", 0));
                    if (obj.has("link")) {
                        info.setLinkInfo(RenrirexContext.gson.fromJson(obj.getString("link"), LinkInfo.class));
                    }
                    if (obj.has("poi")) {
                        info.setPoiInfo(RenrirexContext.gson.fromJson(obj.getString("poi"), PoiInfo.class));
                    }
                    // The new answer goes to the top of the list and the count change goes up by
                    // one.
                    questionAnswerAdapter.getListData().add(0, info);
                    mAnswerCount++;
                    questionAnswerAdapter.notifyDataSetChanged();
                    // The new answer is put in front of the summary's top answers. Its mime is 1
                    // with pictures, 2 with a link and 3 with a place, checked in that order, so
                    // an answer with both pictures and a link gets 1. With none of these it stays
                    // unset.
                    if(QuestionDetail_info != null){
                    TopAnswerInfo tInfo = new TopAnswerInfo();
                    tInfo.setAnswerId(info.getAnswerId());
                    tInfo.setContent(info.getContent());
                    tInfo.setGender(info.getGender());
                    if(obj.optJSONArray("pics") != null && obj.optJSONArray("pics").length() > 0){
                        tInfo.setMime(1);
                    }else if(obj.has("link")){
                        tInfo.setMime(2);
                    }else if(obj.has("poi")){
                        tInfo.setMime(3);
                    }
                    tInfo.setNickName(info.getNickName());
                    tInfo.setPortrait(info.getPortrait());
                    tInfo.setUserId(info.getUserId());
                    List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
                    List<TopAnswerInfo> currentTopAnswerInfos = QuestionDetail_info.getTopAnswers();
                    topAnswerInfos.add(tInfo);
                    if(currentTopAnswerInfos!=null) {
                        topAnswerInfos.addAll(currentTopAnswerInfos);
                    }
                    QuestionDetail_info.setTopAnswers(topAnswerInfos);
                    }
                    if (questionAnswerAdapter.getListData().size() == 0) {
                        no_data_layout.setVisibility(View.VISIBLE);
                    } else {
                        no_data_layout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                isRestore = true;
            }
        }
        // The reply-extends screen returns the whole question with every loaded answer. A non-null
        // one replaces the adapter's list.
        if(requestCode ==123&&resultCode==321){
            info=(QuestionInfo)data.getSerializableExtra("info");
            if(info!=null) {
                questionAnswerAdapter.setListData(info.getAnswerQuestionInfos());
                questionAnswerAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Always focuses the input first. The keyboard opens only when asked and the reply bar is
     * visible, and opening it hides the emoji panel. In every other case the keyboard is closed.
     */
    public void hideorShowSoftInput(boolean isOpen) {
        chat_text.setFocusable(true);
        chat_text.setFocusableInTouchMode(true);
        chat_text.requestFocus();
        InputMethodManager imm = (InputMethodManager)chat_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isOpen&&ll_huifu.getVisibility()== View.VISIBLE){
            imm.showSoftInput(chat_text,0);
            phiz_container.setVisibility(View.GONE);
        }else{
            imm.hideSoftInputFromWindow(chat_text.getWindowToken(), 0);
        }
    }

    /**
     * Builds a new dialog on every call. Confirming sends the deletion only for a nonzero
     * deleteCommentId, so a comment tapped through the short "/name" form never sends one.
     */
    private void isDeleteDialog(){
        thisFinishDialog=new AlertDialog.Builder(this).create();
        thisFinishDialog.show();
        Window window=thisFinishDialog.getWindow();
        window.setContentView(R.layout.dialog_push_question_canel);
        TextView isView=(TextView)window.findViewById(R.id.iscanel);
        isView.setText("删除此条回复？");
        thisFinishCannle=(TextView)window.findViewById(R.id.question_canel_no);
        thisFinishCannle.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                thisFinishDialog.dismiss();
            }
        });
        thisFinishOk=(TextView)window.findViewById(R.id.question_canel_yes);
        thisFinishOk.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if(deleteCommentId!=0L){
                    RenrirexApi.deleteComment(deleteCommentId,handler);
                }
                thisFinishDialog.dismiss();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
        // Makes sure the keyboard is closed when the screen goes away.
        hideorShowSoftInput(false);
    }

    /** 页面统计分析*/
    @Override
    public void onResume() {
        super.onResume();
        // Only a result delivered while the screen is being restored is dropped.
        isRestore = true;
        // Page timing for analytics starts here and ends in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the question text copies its displayed text to the clipboard. Returning
        // false leaves the press unconsumed, so other long-press handling on the view can still
        // run.
        switch (v.getId()) {
            case R.id.content_text:
                String content = content_text.getText().toString();
                if(content != null){
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("dianwen", content);
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(context, "已复制到粘贴板", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 50);
                toast.show();
                }
                break;

            default:
                break;
        }
        return false;
    }


}
