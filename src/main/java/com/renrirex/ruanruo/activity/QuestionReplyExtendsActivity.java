/*
 * Shows one question as a list header above a single answer and its comments. It lets the user
 * like or unlike that answer, reply to the answer or to a comment, and delete their own comment.
 * It opens either with a QuestionInfo and an answer passed in the Intent, or with question and
 * answer ids from a message. In the message case getOneAnswer is fetched, and its result replaces
 * both objects before the views are drawn again. Every request reports to one HttpResponseHandler,
 * which branches on the Url ordinal and reads the fields (answerId, agree_position,
 * deleteCommentId) that the tap handlers set before each call.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.ForImagesAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.QuestionAnswerAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.CommentInfo;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.info.QuestionInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.EmojiFaceUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.webservice.RenrirexApi.Url;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 信件问题点回复 listview的展开页面
 * 点击回复弹出页面
 */
public class QuestionReplyExtendsActivity extends Activity implements View.OnClickListener, HasImgItemClicListener {

	/**
	 * Posts the delayed Runnables used by the emoji and send buttons. It is created with the
	 * activity, so they run on the looper of the thread that built it.
	 */
	private Handler mhandler = new Handler();

	private ImageView back;
	private TextView name;
	private ListView listView;
	private ImageLoader imageloader;
	private TextView tv_report;

	// next handler 弹出信件回复输入的控件
	private RelativeLayout rl_questionReply;
	/**
	 * Shows the text being answered above the input bar. It is set by the reply-panel branches in
	 * the response handler, onImgItemclick and the comment-tap case.
	 */
	private TextView tv_ans;
	/**
	 * The input bar's visibility also gates hideorShowSoftInput: the keyboard is only shown while
	 * this view is VISIBLE.
	 */
	private LinearLayout ll_huifu;
	private EditText chat_text;
	private View vv_vi;
	private TextView btn_send;

	// next表情
	private ImageView btn_phiz;
	/**
	 * Built in initView from the panel, pager, dot row and chat_text, so chosen faces are entered
	 * into chat_text.
	 */
	private EmojiFaceUtil emojiFaceUtil;
	private RelativeLayout phiz_container;
	private ViewPager vp_phiz;
	private LinearLayout layout_point;

	// header 代表信件内容
	private View header;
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
	private ImageView extend;

	/**
	 * Comes from the Intent in list mode and is replaced by a new object when a oneAnswer response
	 * with _c 1 arrives. While it is null, initdata does nothing.
	 */
	private QuestionInfo info;
	/**
	 * The only answer on screen. initAnswerView wraps it in a one-item list, and the reply and
	 * delete results change its comment list in place.
	 */
	private QuestionAnswerInfo answerInfo;
	/**
	 * Recreated by every initAnswerView call, so positions such as agree_position index into that
	 * one-item list.
	 */
	private QuestionAnswerAdapter questionAnswerAdapter;

	private ArrayList<QuestionAnswerInfo> questionAnswerInfos;
	/**
	 * Read from the "domainId" extra, 0 when absent, and sent with the like, unlike and reply
	 * requests.
	 */
	private long domainId;
	private ForImagesAdapter mGridadapter;

	private long questionId_mg; // 我的消息进入的该问题id
	private long answerId_mg; // 我的消息进入的该回复id
	private long commentedUserId_mg; // 我的消息进入时回复人的id
	/**
	 * A value of 0 means the reply goes to the answer itself; a comment tap sets it to that
	 * comment's user id.
	 */
	private long commentedUserId = 0; // 回复人的id
	/**
	 * Set by a comment tap and read again when the deleteComment response arrives, to find which
	 * comment to drop.
	 */
	private long deleteCommentId = 0; // 要删除的评论ID

	/**
	 * A value of -1 means the page was not opened from a list position, so leaving it returns no
	 * result.
	 */
	private int position_data = -1; // 点击问题进入该页面的该问题在list中的position
	/**
	 * The adapter position recorded when an answer item reports "delete"; the deleteAnswer
	 * response removes the item at this position.
	 */
	private int my_answerid_position = 0;
	private long answerId; // 点击回复选择回复的回复id
	/**
	 * Taken from info in list mode, otherwise from questionId_mg; sent with like and unlike
	 * requests.
	 */
	private long questionId;
	/**
	 * Message text from the "content" extra. Together with both message ids, it decides whether
	 * the reply panel opens. The comment-tap case declares locals with the same names, which
	 * shadow this field and nickName.
	 */
	private String content = null;
	/**
	 * Taken from the "nikename" extra; shown as the reply target in the hint and the reply panel
	 * in message mode.
	 */
	private String nickName = null;
	/**
	 * Rebuilt on every isDeleteDialog call.
	 */
	private AlertDialog thisFinishDialog = null;
	private TextView thisFinishCannle = null;
	private TextView thisFinishOk = null;
	/**
	 * Set when a like or unlike request starts. Further like taps are ignored until a response for
	 * either of those two urls clears it, whether success or error.
	 */
	private boolean agreeProcessing = false;
	/**
	 * Adapter position of the answer being liked; the response updates that item's flag and count.
	 */
	private int agree_position = 0;

	/**
	 * Span laid over the whole question text in initdata. It paints the text #323232 and turns
	 * underlining off.
	 */
	private CharacterStyle textStyle = new CharacterStyle() {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.parseColor("#323232"));
			tp.setUnderlineText(false);
		}
	};

	/**
	 * Runs initView, initHead, initdata and initAnswerView in that order. initHead uses listView
	 * and the reply views that initView found, and initdata writes into the header views that
	 * initHead inflated. The last two draw nothing until info and answerInfo exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activtiy_questionreplyextends);
		initView();
		initHead();
		initdata();
		initAnswerView();
	}

	/**
	 * Single callback for every request here, with one branch per Url ordinal. Responses are JSON
	 * carrying a code "_c", where 1 means success. The loading dialog exists only in message mode,
	 * hence the null checks before dismissing it.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable e) {

			// Any error closes the loading dialog. Only like and unlike errors clear
			// agreeProcessing, so the like button works again.
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == Url.agreeAnswer.ordinal() || urlOrdinal == Url.cancelAgreeAnswer.ordinal()) {
				agreeProcessing = false;
			}
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (loading != null) {
				if (loading.isShowing()) {
					loading.dismiss();
				}
			}
			if (urlOrdinal == Url.agreeAnswer.ordinal()) {
				JSONObject result;
				try {
					result = new JSONObject(ret);
					// On _c 1 the adapter item at agree_position is marked as liked and its count
					// goes up by one, for example from 4 to 5. A 403 shows a session-expired toast
					// and changes nothing.
					if (result.getInt("_c") == 1) {
						questionAnswerAdapter.getListData().get(agree_position).setAgreed(true);
						questionAnswerAdapter.getListData().get(agree_position).setAgreeCount(questionAnswerAdapter.getListData().get(agree_position).getAgreeCount() + 1);
						questionAnswerAdapter.notifyDataSetChanged();
						Toast.makeText(QuestionReplyExtendsActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
					} else if (result.getInt("_c") == 403) {
						Toast.makeText(QuestionReplyExtendsActivity.this, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Cleared after the try block, so a parse failure also frees the like button.
				agreeProcessing = false;
			}
			if (urlOrdinal == Url.cancelAgreeAnswer.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					// Mirrors the like branch: the flag is cleared and the count drops by one.
					if (result.getInt("_c") == 1) {
						questionAnswerAdapter.getListData().get(agree_position).setAgreed(false);
						questionAnswerAdapter.getListData().get(agree_position).setAgreeCount(questionAnswerAdapter.getListData().get(agree_position).getAgreeCount() - 1);
						questionAnswerAdapter.notifyDataSetChanged();
						Toast.makeText(QuestionReplyExtendsActivity.this, "取消点赞", Toast.LENGTH_SHORT).show();
					} else if (result.getInt("_c") == 403) {
						Toast.makeText(QuestionReplyExtendsActivity.this, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				agreeProcessing = false;
			}
			if (urlOrdinal == Url.sendReply.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					// A "comment" object in the response is copied field by field with defaults of
					// 0 or "", appended to answerInfo's comments, and the adapter is rebuilt. A _c
					// of 1 without "comment" shows no toast; any other code or any exception shows
					// the failure toast.
					if (result.getInt("_c") == 1) {
						if (result.has("comment")) {
							JSONObject obj = result.getJSONObject("comment");
							CommentInfo cInfo = new CommentInfo();
							cInfo.setAnswerId(obj.optLong("answerId", 0));
							cInfo.setCommentedGender(obj.optInt("commentedGender", 0));
							cInfo.setCommentedNickName(obj.optString("commentedNickName", ""));
							cInfo.setCommentedUserId(obj.optLong("commentedUserId", 0));
							cInfo.setContent(obj.optString("content", ""));
							cInfo.setGender(obj.optInt("gender", 0));
							cInfo.setNickName(obj.optString("nickName", ""));
							cInfo.setParentCommentId(obj.optLong("parentCommentId", 0));
							cInfo.setPortrait(obj.optString("portrait", ""));
							cInfo.setUserId(obj.optLong("userId", 0));
							cInfo.setCommentId(obj.optLong("commentId", 0));
							if (answerInfo != null) {
								answerInfo.getComments().add(cInfo);
								initAnswerView();
								Toast.makeText(QuestionReplyExtendsActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(QuestionReplyExtendsActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(QuestionReplyExtendsActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
				}
			}
			if (urlOrdinal == Url.deleteComment.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					// Drops comments whose id equals deleteCommentId, the value stored when the
					// comment was tapped, then rebuilds the adapter.
					if (result.getInt("_c") == 1) {
						if (answerInfo != null) {
							List<CommentInfo> commentInfos = answerInfo.getComments();
							for (int j = 0; j < commentInfos.size(); j++) {
								if (commentInfos.get(j).getCommentId() == deleteCommentId) {
									commentInfos.remove(j);
								}
							}
							answerInfo.setComments(commentInfos);
							initAnswerView();
							Toast.makeText(QuestionReplyExtendsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(QuestionReplyExtendsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == Url.deleteAnswer.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						// Removes the answer at the position stored when its item reported
						// "delete".
						questionAnswerAdapter.getListData().remove(my_answerid_position);
						questionAnswerAdapter.notifyDataSetChanged();
						Toast.makeText(QuestionReplyExtendsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(QuestionReplyExtendsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == Url.oneAnswer.ordinal()) {
				LogUtil.i("==- getAnswersByQuestion" + ret);
				try {
					JSONObject result = new JSONObject(ret);
					// Code 1 replaces info and answerInfo with new objects built from "question"
					// and "answer". Codes 5 and 4 show a toast and close the page; other codes
					// change nothing. Missing fields fall back to defaults such as 0, "" or
					// "renrirex".
					if (result.getInt("_c") == 1) {
						info = new QuestionInfo();
						answerInfo = new QuestionAnswerInfo();
						if (result.has("question")) {
							JSONObject question = result.getJSONObject("question");
							ArrayList<String> pics = new ArrayList<String>();
							ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();
							info.setAnonymous(question.optBoolean("anonymouos", false));
							info.setPortrait(question.optString("portrait", ""));
							info.setNickName(question.optString("nickName", "renrirex"));
							info.setUserId(question.optLong("userId", 0));
							info.setQuestionId(question.optLong("questionId", 0));
							info.setGender(question.optInt("gender", 0));
							info.setLat(question.optDouble("lat", 0));
							info.setLng(question.optDouble("lng", 0));
							info.setCreateTime(question.optLong("createTime", 0));
							info.setContent(question.optString("content", "null"));
							info.setAnswerCount(question.optInt("answerCount", 0));
							info.setActiveSeconds(question.optInt("activeSeconds", 0));

							// The link is read with optString and parsed again, which gives the
							// same object whether the server nests it or sends it as a JSON
							// string.
							if (question.has("link")) {
								JSONObject jb = new JSONObject(question.optString("link", ""));
								LinkInfo link = new LinkInfo();
								link.title = jb.optString("title", "");
								link.url = jb.optString("url", "");
								info.setLink(link);
							}
							if (question.has("poi")) {
								JSONObject jb = new JSONObject(question.optString("poi", ""));
								PoiInfo poi = new PoiInfo();
								poi.address = (jb.optString("address", ""));
								poi.name = (jb.optString("name", ""));
								poi.lat = jb.optDouble("lat", 0);
								poi.lng = (jb.optDouble("lng", 0));
								info.setPoi(poi);
							}

							info.setVisibility(question.optInt("visibility", 0));
							// pics
							if (question.has("pics")) {
								// pics always ends up as a list, empty when the key is absent,
								// because initdata calls size() on it.
								JSONArray array = new JSONArray(question.getJSONArray("pics").toString());
								for (int index = 0; index < array.length(); index++) {
									String url = array.getString(index);
									pics.add(url);
								}
								info.setPics(pics);
							} else {
								info.setPics(pics);
							}

							// poi
							if (question.has("poi")) {
								// The poi is parsed again here, this time also filling the
								// location label. Addresses of up to 23 characters show whole;
								// longer ones become their first 20 characters plus "···", so a
								// 30-character address shows 20.
								JSONObject jb = new JSONObject(question.optString("poi", ""));
								PoiInfo poi = new PoiInfo();
								poi.address = (jb.optString("address", ""));
								poi.name = (jb.optString("name", ""));
								poi.lat = jb.optDouble("lat", 0);
								poi.lng = (jb.optDouble("lng", 0));
								info.setPoi(poi);
								tv_weizhi.setVisibility(View.VISIBLE);
								String adress = poi.address;
								if (adress.length() <= 23) {
									tv_weizhi.setText(adress);
								} else {
									tv_weizhi.setText(adress.substring(0, 20) + "···");
								}

							} else {
								tv_weizhi.setVisibility(View.GONE);
							}

							// invited users
							if (question.has("invitedUsers")) {
								// Each invited user's nickname defaults to "renrirex". The list is
								// set even when the key is absent, so initdata's size() call has a
								// list to read.
								JSONArray array = new JSONArray(question.getJSONArray("invitedUsers").toString());
								for (int index = 0; index < array.length(); index++) {
									JSONObject obj = new JSONObject(array.getJSONObject(index)
											.toString());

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

						// answer
						if (result.has("answer")) {
							JSONObject object = result.getJSONObject("answer");
							ArrayList<String> pics = new ArrayList<String>();
							// user id
							answerInfo.setUserId(object.optLong("userId", 0));
							// user nickname
							answerInfo.setNickName(object.optString("nickName", "null"));
							// user portrait
							answerInfo.setPortrait(object.optString("portrait", "null"));
							// gender
							answerInfo.setGender(object.optInt("gender", 0));
							// agree count
							answerInfo.setAgreeCount(object.optInt("agreeCount", 0));
							// agreed
							answerInfo.setAgreed(object.optBoolean("agreed", false));
							// answerId
							answerInfo.setAnswerId(object.optLong("answerId", 0));
							// commentCount
							answerInfo.setCommentCount(object.optInt("commentCount", 0));
							// content
							answerInfo.setContent(object.optString("content", "null"));
							// pics
							if (object.has("pics")) {
								// The answer's pictures follow the same rule: an empty list when
								// the key is absent.
								JSONArray array = object.getJSONArray("pics");
								for (int index = 0; index < array.length(); index++) {
									String url = array.getString(index);
									pics.add(url);
								}
								answerInfo.setPics(pics);
							} else {
								answerInfo.setPics(pics);
							}
							// linkinfo
							if (object.has("link")) {
								// The answer's link, poi and questionInfo are mapped with Gson
								// from their raw strings, unlike the question's fields, which are
								// read key by key.
								answerInfo.setLinkInfo(RenrirexContext.gson.fromJson(object.getString("link"),
										LinkInfo.class));
							}
							// poi
							if (object.has("poi")) {
								answerInfo.setPoiInfo(RenrirexContext.gson.fromJson(object.getString("poi"),
										PoiInfo.class));
							}
							// create time
							answerInfo.setCreateTime(object.optLong("createTime", 0));
							// lat
							answerInfo.setLat(object.optDouble("lat", 0));
							// lng
							answerInfo.setLng(object.optDouble("lng", 0));
							// qustion id
							answerInfo.setQuestionId(object.optLong("questionId", 0));
							// answer status
							answerInfo.setStatus(object.optInt("status", 0));
							// invited user info
							if (object.has("questionInfo")) {
								answerInfo.setInvitedUserInfo(RenrirexContext.gson.fromJson(object.getString("questionInfo"),
										InvitedUserInfo.class));
							}
							// comments
							ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
							// The comment list is set even when absent, so the sendReply and
							// deleteComment branches always get a list from getComments() to add
							// to or scan.
							if (object.has("comments")) {
								JSONArray array = new JSONArray(object.getJSONArray("comments").toString());
								for (int index = 0; index < array.length(); index++) {
									JSONObject obj = new JSONObject(array.getJSONObject(index)
											.toString());
									CommentInfo ci = new CommentInfo();
									// answer id
									ci.setAnswerId(obj.optLong("answerId", 0));
									// content
									ci.setContent(obj.optString("content", ""));
									// gender
									ci.setGender(obj.optInt("gender", 0));
									// parent comment
									ci.setParentCommentId(obj.optLong("parentComment", 0));
									// portrait
									ci.setPortrait(obj.optString("portrait", ""));
									// user id
									ci.setUserId(obj.optLong("userId", 0));
									// user nick name
									ci.setNickName(obj.optString("nickName", ""));
									// comment user nick name
									ci.setCommentedNickName(obj.optString("commentedNickName"));
									// comment gender
									ci.setCommentedGender(obj.optInt("commentedGender", 0));
									// comment user id
									ci.setCommentedUserId(obj.optLong("commentedUserId", 0));
									// comment id
									ci.setCommentId(obj.optLong("commentId", 0));

									commentInfos.add(ci);
								}
								answerInfo.setComments(commentInfos);
							} else {
								answerInfo.setComments(commentInfos);
							}
						}
						// Draws the new question and answer first, then decides whether to show
						// the reply panel.
						initdata();
						initAnswerView();
						// In message mode with a message text, the panel opens showing
						// "<nickName>回复你: <content>", ready for an answer. If the message's
						// commenter id equals the logged-in user's id, every reply view is hidden
						// instead. Without a message text the panel stays hidden.
						if (questionId_mg != 0 && answerId_mg != 0 && content != null) {
							if (commentedUserId_mg == RenrirexContext.getPersonInfo().getUserId()) {
								hideorShowSoftInput(false);
								ll_huifu.setVisibility(View.GONE);
								vv_vi.setVisibility(View.GONE);
								rl_questionReply.setVisibility(View.GONE);
							} else {
								ll_huifu.setVisibility(View.VISIBLE);
								rl_questionReply.setVisibility(View.VISIBLE);
								SpannableStringBuilder builder = new SpannableStringBuilder();
								SpannableString str1 = new SpannableString(FaceConversionUtil.getInstace().getExpressionString(QuestionReplyExtendsActivity.this, nickName + "回复你:"));
								SpannableString str2 = new SpannableString(FaceConversionUtil.getInstace().getExpressionString(QuestionReplyExtendsActivity.this, content));
								builder.append(str1).append(" ").append(str2);
								tv_ans.setText(builder);
								hideorShowSoftInput(true);
							}
						} else {
							rl_questionReply.setVisibility(View.GONE);
							ll_huifu.setVisibility(View.GONE);
						}
					} else if (result.getInt("_c") == 5) {
						Toast.makeText(QuestionReplyExtendsActivity.this, "问题已删除", Toast.LENGTH_SHORT).show();
						finish();
					} else if (result.getInt("_c") == 4) {
						Toast.makeText(QuestionReplyExtendsActivity.this, "问题不存在", Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};
	private CustomLoadingDialog loading = null;
	private TextView tv_weizhi =null;

	/**
	 * Reads every Intent extra first. In message mode, meaning both message ids are nonzero, it
	 * shows a loading dialog that outside taps cannot cancel and starts getOneAnswer, whose result
	 * goes to handler. It then looks up the views and limits chat_text to 60 characters, the limit
	 * the hint text states.
	 */
	public void initView() {
		domainId = this.getIntent().getLongExtra("domainId", 0);
		//从首页问题跳转进来，判断是否有消息的、、、
		info = (QuestionInfo) this.getIntent().getSerializableExtra("info");
		position_data = getIntent().getIntExtra("position", -1);
		answerInfo = (QuestionAnswerInfo) this.getIntent().getSerializableExtra("answers");
		content = this.getIntent().getStringExtra("content");
		questionId_mg = this.getIntent().getLongExtra("questionid", 0);
		answerId_mg = this.getIntent().getLongExtra("answerId", 0);
		commentedUserId_mg = this.getIntent().getLongExtra("uid", 0);
		nickName = this.getIntent().getStringExtra("nikename");
		// Without info, the question id and the reply target come from the message's ids.
		if (info == null) {
			questionId = questionId_mg;
			commentedUserId = commentedUserId_mg;
		} else {
			questionId = info.getQuestionId();
		}
		if (questionId_mg != 0 && answerId_mg != 0) {
			loading = new CustomLoadingDialog(this);
			loading.setCanceledOnTouchOutside(false);
			loading.show();
			RenrirexApi.getOneAnswer(questionId_mg, answerId_mg, handler);
		}
		imageloader = ImageLoader.getInstance();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		name = (TextView) findViewById(R.id.name);
		tv_report = (TextView) findViewById(R.id.tv_report);
		tv_report.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		// handler
		rl_questionReply = (RelativeLayout) findViewById(R.id.rl_questionReply);
		tv_ans = (TextView) findViewById(R.id.tv_ans);
		vv_vi = (View) findViewById(R.id.vv_vi);
		ll_huifu = (LinearLayout) findViewById(R.id.ll_huifu);
		chat_text = (EditText) findViewById(R.id.chat_text);
		chat_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
		btn_phiz = (ImageView) findViewById(R.id.btn_phiz);
		btn_phiz.setOnClickListener(this);
		btn_send = (TextView) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		// 表情
		phiz_container = (RelativeLayout) findViewById(R.id.phiz_container);
		vp_phiz = (ViewPager) findViewById(R.id.vp_contains);
		layout_point = (LinearLayout) findViewById(R.id.phiz_pointer);
		emojiFaceUtil = new EmojiFaceUtil(phiz_container, vp_phiz, layout_point, this, chat_text);
		emojiFaceUtil.initPhiz();
	}

	/**
	 * Inflates the question header and hides extend, interaction and the location label until data
	 * fills them. The header is added in both modes. In list mode the reply panel and input bar
	 * start hidden; in message mode answerId is set to the message's answer, so a send targets it.
	 */
	public void initHead() {
		header = View.inflate(this, R.layout.item_question_detail_question_layout, null);
		head = (ImageView) header.findViewById(R.id.head);
		head.setOnClickListener(this);
		names = (TextView) header.findViewById(R.id.names);
		genders = (ImageView) header.findViewById(R.id.genders);
		distancs_and_time = (TextView) header.findViewById(R.id.distance_and_time);
		content_text = (TextView) header.findViewById(R.id.content_text);
		content_imgs = (LinearLayout) header.findViewById(R.id.content_imgs);
		intived_users_layout = (LinearLayout) header.findViewById(R.id.intived_users_layout);
		intived_users = (LinearLayout) header.findViewById(R.id.intived_users);
		intived_users_count = (TextView) header.findViewById(R.id.intived_users_count);
		tv_weizhi = (TextView) header.findViewById(R.id.tv_weizhi);
		tv_weizhi.setOnClickListener(this);
		tv_weizhi.setVisibility(View.GONE);
		timing = (LinearLayout) header.findViewById(R.id.timing);
		time_remain = (TextView) header.findViewById(R.id.time_remain);
		interaction = (LinearLayout) header.findViewById(R.id.interaction);
		extend = (ImageView) header.findViewById(R.id.extend);
		extend.setVisibility(View.GONE);
		interaction.setVisibility(View.GONE);
		if (questionId_mg != 0 && answerId_mg != 0 && content != null) {
			listView.addHeaderView(header);
			answerId = answerId_mg;
		} else {
			rl_questionReply.setVisibility(View.GONE);
			ll_huifu.setVisibility(View.GONE);
			listView.addHeaderView(header);
		}
	}

	/**
	 * Fills the header from info and does nothing while info is null. That is the case in message
	 * mode until the oneAnswer response arrives and calls this method again.
	 */
	public void initdata() {
		if (this.info != null) {
			imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + info.getPortrait(), head,
					R.drawable.ic_logo);
			name.setText(info.getNickName());
			names.setText(info.getNickName());
			distancs_and_time.setText(getDistanceAndTime(info.getLat(), info.getLng(),
					System.currentTimeMillis(), info.getCreateTime()));
			// The auto-link mask is set before setText, so web and phone links are found in the
			// new text. textStyle is then spanned over the whole result when it is Spannable.
			content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			content_text.setText(FaceConversionUtil.getInstace().getExpressionString(
					QuestionReplyExtendsActivity.this, info.getContent()));
			if (content_text.getText() instanceof Spannable) {
				Spannable s = (Spannable) content_text.getText();
				s.setSpan(textStyle, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			// next imgs
			if (info.getPics().size() > 0) {
				// Old picture views are removed first, since initdata can run twice.
				content_imgs.removeAllViews();
				content_imgs.setVisibility(View.VISIBLE);
				int count = info.getPics().size();
				// A single picture is sized from dimensions parsed from its file name. The longer
				// side gets 62% of the screen width and the other side keeps the ratio. For
				// example, a 1080-pixel-wide screen gives 669.6, so a 400x800 picture becomes
				// 334x669. Without a parsed size, the picture is a square at 38% of the width,
				// centre-cropped.
				if (count == 1) {
					View view = View.inflate(this, R.layout.renrirex_listview_content_img_one, null);
					content_imgs.addView(view);
					ImageView img = (ImageView) view.findViewById(R.id.img);
					int[] size = PicUtils.parseImageSizeFromName(info.getPics().get(0));
					if (size != null) {
						double larger = RenrirexContext.screenWidth * 0.62;
						if(size[0] == size[1]){
							img.getLayoutParams().width = (int) larger;
							img.getLayoutParams().height = (int) larger;
						}else if(size[0] < size[1]){
							img.getLayoutParams().height = (int) larger;
							img.getLayoutParams().width = (int) (larger / size[1] * size[0]);
						}else{
							img.getLayoutParams().width = (int) larger;
							img.getLayoutParams().height = (int) (larger / size[0] * size[1]);
						}
						
					} else {
						double larger = RenrirexContext.screenWidth * 0.38;
						img.getLayoutParams().width = (int) larger;
						img.getLayoutParams().height = (int) larger;
						img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
					// Tapping the single picture opens the preview at index 0.
					img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.putExtra("image", info.getPics().get(0));
							intent.putExtra("index", 0);
							intent.setClass(QuestionReplyExtendsActivity.this,
									ImagePreviewActivity.class);
							startActivity(intent);
						}
					});
					imageloader.loadMiddlePicture(RenrirexApi.URL_PICTURE + info.getPics().get(0), img,
							R.drawable.pic_loading);
				} else {
					View view = View.inflate(this, R.layout.renrirex_listview_content_img_multi, null);
					content_imgs.addView(view);
					MyGridView img = (MyGridView) view.findViewById(R.id.img);
					// Two or four pictures use 2 columns at half the screen width; any other count
					// uses 3 columns at 75%. On a 1080-pixel-wide screen that is 540 or 810
					// pixels.
					if (count == 4 || count == 2) {
						ViewGroup.LayoutParams lp = img.getLayoutParams();
						lp.width = (int) (RenrirexContext.screenWidth * 0.5);
						img.setLayoutParams(lp);
						img.setNumColumns(2);
					} else {
						ViewGroup.LayoutParams lp = img.getLayoutParams();
						lp.width = (int) (RenrirexContext.screenWidth * 0.75);
						img.setLayoutParams(lp);
						img.setNumColumns(3);
					}
					img.setSelector(new ColorDrawable(Color.TRANSPARENT));
					forImages();
					img.setAdapter(mGridadapter);
				}
			}
			final LinkInfo linkInfo = info.getLink();
			// A link with a non-empty url replaces any picture views already added with a link
			// card. Tapping the card goes through the link_title case of onImgItemclick.
			if (null != linkInfo && null != linkInfo.url && !"".equals(linkInfo.url)) {
				content_imgs.removeAllViews();
				View view = View.inflate(this, R.layout.layout_link_layout, null);
				content_imgs.addView(view);
				ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
				TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
				linkTitle.getLayoutParams().width = (int) (RenrirexContext.screenWidth * .6);
				imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE + linkInfo.pics, linkPic, R.drawable.lianjie);
				linkTitle.setText(linkInfo.title);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onImgItemclick(0, R.id.link_title, 0, linkInfo.url, null);
					}
				});
			}
			// next invited users
			if (info.getInvitedUsers().size() > 0) {
				// An avatar is inflated for each of the first three invited users, never more than
				// three.
				intived_users.removeAllViews();
				intived_users.setVisibility(View.GONE);
				int count = info.getInvitedUsers().size();
				if (count > 3) {
					count = 3;
				}
				for (int i = 0; i < count; i++) {
					View view = View.inflate(this, R.layout.renrirex_listview_content_inviteduser, null);
					intived_users.addView(view);
					ImageView img = (ImageView) view.findViewById(R.id.img);
					imageloader.loadSmallPicture(
							RenrirexApi.URL_PICTURE + info.getInvitedUsers().get(i).getPortrait(), img,
							R.drawable.ic_logo);
				}
				if (info.getInvitedUsers().size() > 3) {
					intived_users_count.setVisibility(View.GONE);
					intived_users_count.setText("等" + String.valueOf(info.getInvitedUsers().size())
							+ "人");
				} else {
					intived_users_count.setVisibility(View.GONE);
				}
			} else {
				intived_users_layout.setVisibility(View.GONE);
			}
			// next activetime

			if (info.getActiveSeconds() > 0) {
				// The remaining active time is shown only when it is positive; otherwise the row
				// is INVISIBLE and keeps its space in the layout.
				timing.setVisibility(View.VISIBLE);
				time_remain.setText(CommonUtils.getQuestionRemainTime(info.getActiveSeconds()));
			} else {
				timing.setVisibility(View.INVISIBLE);
			}

			// Any touch on the list collapses the reply panel, keyboard, emoji panel and input
			// bar. Returning false lets the list still scroll and handle item taps.
			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					rl_questionReply.setVisibility(View.GONE);
					hideorShowSoftInput(false);
					phiz_container.setVisibility(View.GONE);
					ll_huifu.setVisibility(View.GONE);
					return false;
				}
			});
		}
	}

	/**
	 * Builds a new one-item list and adapter around answerInfo on every call and sets it on
	 * listView, which redraws the answer after a reply or delete. Nothing happens while answerInfo
	 * is null.
	 */
	public void initAnswerView() {
		if (this.answerInfo != null) {
			questionAnswerInfos = new ArrayList<QuestionAnswerInfo>();
			questionAnswerInfos.add(answerInfo);
			questionAnswerAdapter = new QuestionAnswerAdapter(QuestionReplyExtendsActivity.this,
					questionAnswerInfos, false);
			questionAnswerAdapter.setItemClickListener(this);
			listView.setAdapter(questionAnswerAdapter);
		}
	}

	/**
	 * Its result arrives in the deleteAnswer branch, which removes the item at
	 * my_answerid_position.
	 */
	public void doAnswerDel(long answerid) {
		RenrirexApi.deleteAnswer(answerid, handler);
	}

	/**
	 * Sends domainId with the ids; the response is handled in the agreeAnswer branch, which
	 * updates the item at agree_position.
	 */
	public void doAgree(long questonid, long answerid) {

		RenrirexApi.agreeAnswer(domainId, questonid, answerid, handler);
	}

	/**
	 * Sends the unlike request with the same domainId and ids as doAgree.
	 */
	public void doDisAgree(long questonid, long answerid) {
		RenrirexApi.disAgreeAnswer(domainId, questonid, answerid, handler);
	}

	/**
	 * Grid adapter over info's pictures that reports taps to onImgItemclick; initdata calls this
	 * just before setAdapter.
	 */
	private void forImages() {
		mGridadapter = new ForImagesAdapter(this, 0);
		mGridadapter.setData(info.getPics());
		mGridadapter.setItemClickListener(this);
	}

	/**
	 * Joins CommonUtils' distance text and age text with "|", giving "<distance>|<time>".
	 * getDistance receives the longitude first.
	 */
	private String getDistanceAndTime(double lat, double lng, long now, long time) {
		String result = CommonUtils.getDistance(lng, lat) + "|"
				+ CommonUtils.getCompareTime(now, time);
		return result;
	}

	/**
	 * Callback for taps reported by the adapters; id picks the action and the meaning of the other
	 * arguments. index is a user id for head, a picture index for content_imgs, and an answer id
	 * for agree_img, ll_answers and the comment code.
	 */
	@Override
	public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {

		Intent intent = new Intent();
		switch (id) {
		case R.id.head:
			long uId = index;
			// The logged-in user's own id opens ModifyInfoActivity; any other id opens
			// PersonInfoActivity.
			if (index == RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", uId);
				intent.setClass(QuestionReplyExtendsActivity.this, ModifyInfoActivity.class);
			} else {
				intent.putExtra("userid", uId);
				intent.setClass(QuestionReplyExtendsActivity.this, PersonInfoActivity.class);
			}
			startActivity(intent);
			break;

		case R.id.content_imgs:
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(QuestionReplyExtendsActivity.this, ImagePreviewActivity.class);
			startActivity(intent);
			break;

		case R.id.agree_img:
			// Like taps while a request is pending are dropped. The item's current flag picks
			// between unlike and like.
			if (!agreeProcessing) {
				agreeProcessing = true;
				agree_position = position;
				if (questionAnswerAdapter.getListData().get(position).isAgreed()) {
					QuestionReplyExtendsActivity.this.doDisAgree(questionId, index);
				} else {
					QuestionReplyExtendsActivity.this.doAgree(questionId, index);
				}
			}
			break;
		case R.id.answer_adress:
			// For answer_adress, the poi arrives as the url string and is passed on unchanged.
			intent.setClass(QuestionReplyExtendsActivity.this, LocationActivity.class);
			intent.putExtra("poi", url);
			startActivity(intent);
			break;
		case R.id.ll_answers:
			// A tap on an answer makes it the reply target with commentedUserId 0, that is, a
			// reply to the answer itself. "delete" only records the position, while "letter" opens
			// the input bar with the answer author's name and text.
			answerId = index;
			commentedUserId = 0;
			if ("delete".equals(url)) {
				my_answerid_position = position;
			} else if (url.equals("letter")) {
				String str1 = "<font color=\"#E3E3E3\">回复</font>";
				String str2 = "<font color=\"#BBBBBB\">"
						+ questionAnswerAdapter.getListData().get(position).getNickName()
						+ "</font>";
				String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";
				rl_questionReply.setVisibility(View.VISIBLE);
				tv_ans.setText("回复"
						+ questionAnswerAdapter.getListData().get(position).getNickName() + ": "
						+ questionAnswerAdapter.getListData().get(position).getContent());
				chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
				ll_huifu.setVisibility(View.VISIBLE);
				hideorShowSoftInput(true);
			}
			break;

		// Not a view id but a code for a tap on a single comment. The url is split on "/" into at
		// most four parts. With fewer, or with a leading "/", commentedUserId and deleteCommentId
		// stay 0.
		case 223344: // 点击某条评论, url 为 "用户id/评论id/昵称/内容"
			// For example, "1001/55/nick/a/b" splits into 1001, 55, "nick" and "a/b", so the last
			// part keeps its slashes. The first two parts must be decimal numbers, or parseLong
			// throws. A comment by the logged-in user opens the delete dialog instead of a reply.
			answerId = index;
			commentedUserId = 0;
			deleteCommentId = 0;
			String nickName = "";
			String content = "";
			if (url != null && !"".equals(url) && !url.startsWith("/")) {
				String[] strs = url.split("/", 4);
				if (strs.length >= 4) {
					commentedUserId = Long.parseLong(strs[0]);
					deleteCommentId = Long.parseLong(strs[1]);
					nickName = strs[2];
					content = strs[3];
				}
			}
			if (commentedUserId == RenrirexContext.getPersonInfo().getUserId()) {
				isDeleteDialog();
			} else {
				String str1 = "<font color=\"#E3E3E3\">回复</font>";
				String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";
				String str2 = "";
				// With no parsed user id, the hint shows the url without its first character, so
				// "/nick" gives "nick".
				if (commentedUserId != 0) {
					str2 = "<font color=\"#BBBBBB\">" + nickName + "</font>";
					chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
				} else {
					str2 = "<font color=\"#BBBBBB\">" + url.substring(1, url.length()) + "</font>";
					chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
				}
				rl_questionReply.setVisibility(View.VISIBLE);
				tv_ans.setText("回复" + nickName + ": " + content);
				ll_huifu.setVisibility(View.VISIBLE);
				hideorShowSoftInput(true);
			}

			break;
		case R.id.link_title:
			// A url that AllMatchesUtils cannot turn into a Uri shows a toast instead of opening a
			// viewer.
			Uri uri = AllMatchesUtils.parseUri(url);
			if(uri != null){
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
			}else{
				Toast.makeText(this, "无效的链接地址", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.back:
			// Message mode just closes the page. List mode puts answerInfo back at position_data
			// in info's answer list and returns info with result code 321. For example, position 2
			// of five items is replaced and the list still holds five.
			if (questionId_mg != 0 && answerId_mg != 0) {
				finish();
			} else {
				if(position_data != -1){
					List<QuestionAnswerInfo> qInfos = info.getAnswerQuestionInfos();
					for (int i = 0; i < qInfos.size(); i++) {
						if (i == position_data) {
							qInfos.remove(i);
						}
					}
					qInfos.add((position_data == 0 ? 0 : position_data), answerInfo);
					info.setAnswerQuestionInfos(qInfos);
					intent.putExtra("info", info);
					setResult(321, intent);
				}
				finish();
			}
			break;
		case R.id.tv_report:
			// Replies to the message's answer, but is refused when the message's commenter is the
			// logged-in user.
			answerId = answerId_mg;
			if (commentedUserId_mg == RenrirexContext.getPersonInfo().getUserId()) {
				Toast.makeText(this, "自己不可以回复自己", Toast.LENGTH_SHORT).show();
			} else {
				commentedUserId = 0;
				String str1 = "<font color=\"#E3E3E3\">回复</font>";
				String str2 = "<font color=\"#BBBBBB\">" + nickName + "</font>";
				String str3 = "<font color=\"#E3E3E3\">: (60字以内)</font>";
				chat_text.setHint(Html.fromHtml(str1 + str2 + str3));
				ll_huifu.setVisibility(View.VISIBLE);
				hideorShowSoftInput(true);
			}
			break;
		case R.id.head:
			// The header avatar always refers to the question's author, taken from info.
			long uId = info.getUserId();
			if (uId == RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", uId);
				intent.setClass(QuestionReplyExtendsActivity.this, ModifyInfoActivity.class);
			} else {
				intent.putExtra("userid", uId);
				intent.setClass(QuestionReplyExtendsActivity.this, PersonInfoActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.btn_phiz:
			// Switches between the emoji panel and the keyboard. The second step is posted 100 ms
			// after the first rather than run at once.
			if (phiz_container.getVisibility() == View.VISIBLE) {
				phiz_container.setVisibility(View.GONE);
				mhandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideorShowSoftInput(true);
					}
				}, 100);

			} else {
				// 隐藏键盘
				hideorShowSoftInput(false);
				mhandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						phiz_container.setVisibility(View.VISIBLE);
					}
				}, 100);

			}
			break;
		case R.id.btn_send:
			final String chat = chat_text.getText().toString();
			// Empty text gets a toast. Otherwise the panel and keyboard close, and 100 ms later
			// the reply is sent to answerId with the current location. In message mode the target
			// user is always commentedUserId_mg; otherwise it is commentedUserId, which is 0 for a
			// reply to the answer. chat is captured before the field is cleared, so the delayed
			// send uses the text present at the tap.
			if (!"".equals(chat) && chat != null) {
				rl_questionReply.setVisibility(View.GONE);
				hideorShowSoftInput(false);
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (questionId_mg != 0 && answerId_mg != 0) {
							RenrirexApi.ReplyAnswers(domainId, answerId, commentedUserId_mg, chat,
									RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat,
									handler);
						} else {
							RenrirexApi.ReplyAnswers(domainId, answerId, commentedUserId, chat,
									RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat,
									handler);
						}
						ll_huifu.setVisibility(View.GONE);
						phiz_container.setVisibility(View.GONE);
						chat_text.setText("");
					}
				}, 100);
			} else {
				Toast.makeText(this, "请输入要回复的内容", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_weizhi:
			// Opens the location page with flag 2 only when the question has a poi.
			if(info != null && info.getPoi() != null){
				intent.setClass(QuestionReplyExtendsActivity.this, LocationActivity.class);
				intent.putExtra("poiInfo", info.getPoi());
				intent.putExtra("flag",2);
				startActivity(intent);
			}
			break;

		default:
			break;
		}

	}

	// 我发的回复删除dialog
	private void isDeleteDialog() {
		// Builds and shows an AlertDialog, then swaps its window content for a custom layout after
		// show(). The confirm button sends deleteComment for the id stored by the comment tap, or
		// skips the request when that id is 0. The result reaches the deleteComment branch, which
		// reads the same field.
		thisFinishDialog = new AlertDialog.Builder(this).create();
		thisFinishDialog.show();
		Window window = thisFinishDialog.getWindow();
		window.setContentView(R.layout.dialog_push_question_canel);
		TextView tv = (TextView) window.findViewById(R.id.iscanel);
		tv.setText("删除此条回复？");
		thisFinishCannle = (TextView) window.findViewById(R.id.question_canel_no);
		thisFinishCannle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				thisFinishDialog.dismiss();
			}
		});
		thisFinishOk = (TextView) window.findViewById(R.id.question_canel_yes);
		thisFinishOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (deleteCommentId != 0) {
					RenrirexApi.deleteComment(deleteCommentId, handler);
				}
				thisFinishDialog.dismiss();
			};
		});
	}

	// next返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event acts, so a held key's repeats are ignored. It does the same as
		// the back button in onClick and returns true, so the default handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (questionId_mg != 0 && answerId_mg != 0) {
				finish();
			} else {
				Intent intent = new Intent();
				if (position_data != -1) {
					List<QuestionAnswerInfo> qInfos = info.getAnswerQuestionInfos();
					for (int i = 0; i < qInfos.size(); i++) {
						if (i == position_data) {
							qInfos.remove(i);
						}
					}
					qInfos.add((position_data == 0 ? 0 : position_data), answerInfo);
					info.setAnswerQuestionInfos(qInfos);
					intent.putExtra("info", info);
					setResult(321, intent);
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 隐藏或者显示键盘
	public void hideorShowSoftInput(boolean isOpen) {
		// Focus is requested on chat_text before either action. The keyboard opens only while the
		// input bar is visible, and the emoji panel is then hidden; a call with true while the bar
		// is hidden closes the keyboard instead.
		chat_text.setFocusable(true);
		chat_text.setFocusableInTouchMode(true);
		chat_text.requestFocus();
		InputMethodManager imm = (InputMethodManager) chat_text.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (isOpen && ll_huifu.getVisibility() == View.VISIBLE) {
			imm.showSoftInput(chat_text, 0);
			phiz_container.setVisibility(View.GONE);
		} else {
			imm.hideSoftInputFromWindow(chat_text.getWindowToken(), 0);
		}
	}

	@Override
	protected void onPause() {
		// Ends page tracking under the class name and closes the keyboard before the activity
		// pauses.
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
		hideorShowSoftInput(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts page tracking under the class name, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}
}
