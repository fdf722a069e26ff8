/*
 * Shows a pull-to-refresh, pageable list of posts for one topic, which is read from the launching
 * Intent's "topic" extra and sent with the device location to RenrirexApi.getNearbyQuestions. A
 * single HttpResponseHandler receives every response and branches on the URL ordinal. Page results
 * fill EventShowAdapter, a "same ask" result confirms or undoes a change already shown, and a
 * delete result removes the chosen row. Row taps come back through onImgItemclick, which opens
 * other screens, starts a same-ask or opens the delete dialog. The offset current_item, the
 * isDoubleClickRefreshing guard and the in-flight same-ask fields are shared between these
 * callbacks and the handler.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.EventShowAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SameTopicShowActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, HasImgItemClicListener {

	public final int RenriRexFragmentRequestCode=99;
	private View dialog_layout;
	private TextView confirm;
	private ImageView doingSameAskImg;

	private int isProcessingPosition;
	private boolean isSameAskProcessing;
	private XListView listview;
	public EventShowAdapter lukouadapter;
	private List<RenriRexInfo> data;
	private Toast superToast;
	private int current_item;
	private Context context;
	private int select_item;
	private final int COUNT = 10;
	private int newRadius;
	private int overStepCount;
	private Animation btnAnim;
	private Dialog dialog;
	private TextView cancle;
	/**
	 * Shared by every request made here. It uses the loading field, which is declared below it but
	 * is always created in init before the first request goes out.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onError(int urlOrdinal, Throwable exception) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// Clearing the guard and calling onLoad here stop the header or footer from spinning
			// forever after a failed page request.
			if (urlOrdinal == RenrirexApi.Url.nearbyQuestions.ordinal()) {
				isDoubleClickRefreshing = false;
				onLoad();
			}
			// Undoes the change that onImgItemclick already made: the icon is reset, sameAsk
			// becomes false and the count goes back down by one. The size check skips the undo if
			// the row at isProcessingPosition no longer exists.
			if(urlOrdinal==RenrirexApi.Url.setSameAsk.ordinal()){
				if(lukouadapter.getListData().size()>isProcessingPosition){
					if(doingSameAskImg!=null)
						doingSameAskImg.setImageResource(R.drawable.ic_unsame_ask);
					lukouadapter.getListData().get(isProcessingPosition).setSameAsk(false);
					lukouadapter.getListData().get(isProcessingPosition).setSameAskCount(lukouadapter.getListData().get(isProcessingPosition).getSameAskCount()-1);
					lukouadapter.notifyDataSetChanged();
				}
				isSameAskProcessing = false;
				superToast("请检查网络后重试...");
			}
			super.onError(urlOrdinal, exception);
		}

		@Override
		public void onSuccess(int urlOrdinal, String response) {

			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()) {
				try {
					JSONObject object_Json = new JSONObject(response);
					if (object_Json.getInt("_c") == 1) {
						// Decrementing the offset keeps the next load-more request in line with
						// the server after a row is gone. select_item was set when the delete
						// dialog was opened.
						current_item--;
						lukouadapter.getListData().remove(select_item);
						lukouadapter.notifyDataSetChanged();
						Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(urlOrdinal==RenrirexApi.Url.setSameAsk.ordinal()){
				// The flag is cleared before parsing, so a malformed reply still lets another
				// same-ask start. Only a non-1 "_c" causes the undo; on success the change already
				// made stays.
				isSameAskProcessing = false;
				try {
					JSONObject object = new JSONObject(response);
					if(object.getInt("_c")!=1){
						if(lukouadapter.getListData().size()>isProcessingPosition){
							if(doingSameAskImg!=null)
								doingSameAskImg.setImageResource(R.drawable.ic_unsame_ask);
							lukouadapter.getListData().get(isProcessingPosition).setSameAsk(false);
							lukouadapter.getListData().get(isProcessingPosition).setSameAskCount(lukouadapter.getListData().get(isProcessingPosition).getSameAskCount()-1);
							lukouadapter.notifyDataSetChanged();
						}
						superToast("请检查网络后重试...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.nearbyQuestions.ordinal()) {
				LogUtil.i("==- utils::" + response);
				JSONObject object_Json;
				try {
					object_Json = new JSONObject(response);
					if (object_Json.getInt("_c") == 1) {
						// Stored here and sent only by onLoadMore. Refreshes always send 0.
						overStepCount = object_Json.optInt("overStepCount", 0);
						List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
						JSONArray json_questions = new JSONArray(object_Json
								.getJSONArray("questions").toString());
						for (int i = 0; i < json_questions.length(); i++) {
							JSONObject object = json_questions.getJSONObject(i);
							RenriRexInfo info = new RenriRexInfo();
							ArrayList<String> pics = new ArrayList<String>();
							info.setActiveSeconds(object.optInt("activeSeconds",
									0));
							info.setAnonymous(object.optBoolean("anonymous",
									false));
							info.setAnswerCount(object.optInt("answerCount", 0));
							// content and topic use getString, so a post missing either key throws
							// JSONException. The whole page is then dropped in the catch below.
							info.setContent(object.getString("content"));
							info.setCreateTime(object.optLong("createTime", 0));
							info.setGender(object.optInt("gender", 0));
							info.setSameAsk(object.optBoolean("sameAsk"));
							info.setSameAskCount(object.optInt("sameAskCount"));
							info.setLat(object.optDouble("lat", 0.0));
							info.setLng(object.optDouble("lng", 0.0));
							info.setNickName(object.optString("nickName",
									"renrirex"));
							// pics is always set to a non-null list, which is empty when the key
							// is absent.
							if (object.has("pics")) {
								JSONArray array = new JSONArray(object
										.getJSONArray("pics").toString());
								for (int index = 0; index < array.length(); index++) {
									String url = array.getString(index);
									pics.add(url);
								}
								info.setPics(pics);
							} else {
								info.setPics(pics);
							}
							info.setPortrait(object.optString("portrait", ""));
							info.setQuestionId(object.optLong("questionId", 0));
							info.setUserid(object.optLong("userId", 0));
							info.setVisibility(object.optInt("visibility", 0));
							info.setTopic(object.getString("topic"));
							questions.add(info);
						}
						// An offset of 0 means a first page or a refresh, so the old rows are
						// cleared before the new ones are added.
						if (current_item == 0){
							lukouadapter.clearListData();
							if(isDoubleClickRefreshing)
								isDoubleClickRefreshing = false;
						}
						if (questions.size() == 0) {
							// 没有问题
							listview.setPullLoadEnable(false);
							if (current_item == 0) {
								lukouadapter.notifyDataSetChanged();
							}
							superToast("没有更多了");
						} else if (questions.size() > 0 && questions.size() < 10) {
							// 小于10个问题可用
							listview.setPullLoadEnable(false);
							current_item += questions.size();
							lukouadapter.addItemDatas(questions);
							lukouadapter.notifyDataSetChanged();
						} else {
							// 10个及以上问题可用
							listview.setPullLoadEnable(true);
							current_item += questions.size();
							lukouadapter.addItemDatas(questions);
							lukouadapter.notifyDataSetChanged();
						}
					} else if (object_Json.getInt("_c") == 3) {
						if (current_item == 0) {
							superToast("没有晒晒");
						} else {
							superToast("没有更多了");
						}
					}
				} catch (JSONException e) {
					Log.d("renrirex", "JSON err " + e.getMessage());
					e.printStackTrace();
				}
				// This runs after every page reply, even after a parse error, so the guard is
				// always released.
				isDoubleClickRefreshing = false;
				onLoad();
			}
		}
	};
	private CustomLoadingDialog loading = null;
	private final int FORSHOW = 10;
	private double currentLng = 0.0;
	private double currentLat = 0.0;
	private boolean isDoubleClickRefreshing;
	private boolean isRestore=true;
	private String topic;
	private TextView title;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the topic survives recreation. The list is fetched again from offset 0 by onCreate.
		outState.putString("topic", topic);	
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
				
		topic = savedInstanceState.getString("topic");
		// A false value tells onActivityResult, which arrives before onResume, to ignore the
		// result that belongs to the list that was lost.
		isRestore = false;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_dianwen);
		RenrirexContext.addActivity(this);
		topic = getIntent().getStringExtra("topic");
		init();
	}

	/**
	 * The list starts with load-more disabled. The first request uses radius 0, offset 0 and
	 * overStepCount 0.
	 */
	private void init() {
		data = new ArrayList<RenriRexInfo>();
		context = this;
		findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.back).setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		// Long topics are cut for the title bar. A 15-character topic shows its first 12
		// characters followed by "...".
		if(topic.length()>12){
			title.setText(topic.substring(0, 12)+"...");
		}else{
			title.setText(topic);
		}
		// The dialog and its layout are built once and reused for every delete prompt.
		dialog = new AlertDialog.Builder(context).create();
		dialog_layout = View.inflate(context,
				R.layout.dialog_renrirex_fragment_item_delete, null);
		confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
		listview = (XListView) findViewById(R.id.listview);
		lukouadapter = new EventShowAdapter(context, data);
		lukouadapter.setItemClickListener(this);
		listview.setAdapter(lukouadapter);
		listview.setXListViewListener(this);
		listview.setPullLoadEnable(false);
		loading = new CustomLoadingDialog(context);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// The location is cached in fields, so forRefresh, forNewRadiusData and onLoadMore reuse
		// it. Only onRefresh reads it again.
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, 0, handler, 0, 0,topic);
	}

	/**
	 * Starts a refresh from code, with the header shown open. The guard stops a second request
	 * while one is running, and the handler clears it.
	 */
	public void forRefresh() {
		if (listview != null) {
			if (!isDoubleClickRefreshing) {
				isDoubleClickRefreshing = true;
				listview.updateHeaderHeight(RenrirexContext.density * 70, true);
				current_item = 0;
				RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
						current_item, COUNT, 0, handler, 0, 0,topic);
			}
		}
	}

	/**
	 * One Toast is reused, so quick messages replace each other instead of queueing. It is built
	 * on the application context.
	 */
	private void superToast(String content) {
		if (superToast == null) {
			superToast = Toast.makeText(RenrirexContext.appContext, content,
					Toast.LENGTH_SHORT);
		} else {
			superToast.setText(content);
		}
		superToast.setGravity(Gravity.CENTER, 0, 0);
		superToast.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			dialog.dismiss();
			// select_item is the position saved when the dialog was opened from the
			// unsure_right_layout tap.
			doDelete(lukouadapter.getListData().get(select_item).getQuestionId());
			break;
		case R.id.cancle:
			dialog.dismiss();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Like forRefresh, but it also stores the new radius, which every later request uses.
	 */
	public void forNewRadiusData(int radius) {
		if(!isDoubleClickRefreshing){
			isDoubleClickRefreshing = true;
			newRadius = radius;
			listview.updateHeaderHeight(RenrirexContext.density * 70, true);
			current_item = 0;
			RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
					current_item, COUNT, 0, handler, 0, 0,topic);
		}
		
	}

	/**
	 * This is the pull gesture's refresh. It reloads from offset 0 without setting the guard.
	 */
	@Override
	public void onRefresh() {
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, 0, handler, 0, 0,topic);
	}

	/**
	 * Both spinners are stopped because the handler does not track whether a refresh or a
	 * load-more made the request.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, overStepCount, handler, 0, 0,topic);
	}

	/**
	 * The handler's success branch hides the loading dialog and removes the row.
	 */
	public void doDelete(long qid) {
		loading.show();
		RenrirexApi.deleteQuestion(qid, handler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Inside this method, data is the returned Intent, not the list field. When data is null,
		// the else branch also runs and sets isRestore back to true.
		if (resultCode == RESULT_OK) {
			if(isRestore&&data!=null){
				Bundle b = data.getExtras();
				int position = b.getInt("position");
				// Code 10 is the request sent for the container tap. A missing "position" reads as
				// 0, and the size check guards against stale positions.
				if(requestCode==10){
					if(position<lukouadapter.getListData().size()){
						if(b.getBoolean("isDelete")){
							// This applies the same offset correction as a delete made on this
							// screen.
							current_item--;
							lukouadapter.getListData().remove(position);
							lukouadapter.notifyDataSetChanged();
						}else{
							if(data.hasExtra("changedInfo")){
								lukouadapter.getListData().get(position).setSameAsk(true);
								lukouadapter.getListData().get(position).setSameAskCount(b.getInt("changedInfo"));
								lukouadapter.notifyDataSetChanged();
							}
						}
					}
				}
			}else{
				isRestore = true;
			}	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inserts a newly posted question at the top of the list. It combines the "question" JSON with
	 * the current user's profile. optDouble without a fallback gives NaN when lat or lng is
	 * missing.
	 */
	public void pushDianwenNewQuestion(Intent data) {
		Log.d("result::", data.getStringExtra("question"));
		try {
			JSONObject obj = new JSONObject(data.getStringExtra("question"));
			RenriRexInfo info = new RenriRexInfo();
			ArrayList<String> pics = new ArrayList<String>();
			info.setAnonymous(obj.optBoolean("anonymous", false));
			info.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
			info.setNickName(RenrirexContext.getPersonInfo().getNickName());
			info.setUserid(RenrirexContext.getPersonInfo().getUserId());
			info.setQuestionId(obj.optLong("questionId", 0));
			info.setGender(RenrirexContext.getPersonInfo().getGender());
			info.setLat(obj.optDouble("lat"));
			info.setLng(obj.optDouble("lng"));
			info.setCreateTime(obj.optLong("createTime", 0));
			// The content goes through FaceConversionUtil's expression conversion before it is
			// stored as a String. A missing content becomes " ".
			info.setContent(FaceConversionUtil.getInstace()
					.getExpressionString(context, obj.optString("content", " "))
					.toString());
			if (obj.has("pics")) {
				JSONArray array = (JSONArray) obj.getJSONArray("pics");
				for (int index = 0; index < array.length(); index++) {
					String url = array.getString(index);
					pics.add(url);
				}
				info.setPics(pics);
			} else {
				info.setPics(pics);
			}
			info.setAnswerCount(0);
			info.setActiveSeconds(obj.optInt("activeSeconds", 0));
			if (obj.has("topic"))
				info.setTopic(obj.optString("topic"));
			lukouadapter.getListData().add(0, info);
			lukouadapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setSameAsk(long questionId) {
		RenrirexApi.setSameAsk(questionId, handler);
	}

	/**
	 * The meaning of index depends on the tapped view: it is a user id for head, showId for
	 * container, an image index for content_imgs and the question id for show_d_img.
	 */
	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.head:
			// Tapping your own avatar opens ModifyInfoActivity. Any other user's avatar opens
			// PersonInfoActivity.
			if (index != RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", index);
				intent.setClass(context, PersonInfoActivity.class);
				startActivity(intent);
			} else {
				intent.putExtra("userid", index);
				intent.setClass(context, ModifyInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.container:
			intent.setClass(context, ShowAgreesActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("showId", index);
			intent.putExtra("showInfo", (Serializable) lukouadapter.getListData().get(position));
			// The request code 10 is the one onActivityResult checks.
			startActivityForResult(intent, 10);
			break;
		case R.id.content_imgs:
			intent.putExtra("userId", data.get(position).getUserid());
			intent.putExtra("questionid", data.get(position).getQuestionId());
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(context, ImagePreviewActivity.class);
			startActivity(intent);
			break;
		case R.id.show_d_img:
			// Only one same-ask can be in flight. Taps during one are ignored. The row is marked
			// and counted at once, and the icon and position are saved so the handler can undo
			// them if the request fails.
			if (!isSameAskProcessing) {
				if(lukouadapter.getListData().get(position).isSameAsk()){
					superToast("你已经赞过了哦");
					return;
				}
				// The animation is loaded the first time it is needed and then reused.
				if (btnAnim == null)
					btnAnim = AnimationUtils
							.loadAnimation(context, R.anim.anim_ding);
				isSameAskProcessing = true;
				isProcessingPosition=position;
				ic.setImageResource(R.drawable.ic_same_ask);
				ic.startAnimation(btnAnim);
				doingSameAskImg = ic;
				lukouadapter.getListData().get(position).setSameAsk(true);
				lukouadapter.getListData().get(position).setSameAskCount(lukouadapter.getListData().get(position).getSameAskCount()+1);
				lukouadapter.notifyDataSetChanged();
				setSameAsk(index);
			}
			break;
		case R.id.unsure_right_layout:
			// On your own post this opens the delete prompt. On anyone else's it opens a chat.
			if (data.get(position).getUserid() == RenrirexContext.getPersonInfo()
					.getUserId()) {
				select_item = position;
				dialog.show();
				Window wp = dialog.getWindow();
				wp.setGravity(Gravity.CENTER);
				// The content is set after show() so that dialog_layout replaces the AlertDialog's
				// default layout.
				wp.setContentView(dialog_layout);
			} else {
				LetterSession session = new LetterSession();
				session.setUid(lukouadapter.getListData().get(position).getUserid());
				session.setGender(lukouadapter.getListData().get(position).getGender());
				session.setName(lukouadapter.getListData().get(position).getNickName());
				session.setPortrait(lukouadapter.getListData().get(position)
						.getPortrait());
				session.setAccount(RenrirexContext.getPersonInfo().getUserId());
				// The session is passed as Gson JSON, along with the post's first picture when it
				// has one.
				intent.putExtra("session", new Gson().toJson(session));
				if (lukouadapter.getListData().get(position).getPics() != null)
					if (lukouadapter.getListData().get(position).getPics().size() > 0) {
						intent.putExtra("showImgName", lukouadapter.getListData()
								.get(position).getPics().get(0));
					}
				intent.setClass(context, ChatActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		// This pairs with onPageEnd in onPause so the page is tracked by MobclickAgent.
		MobclickAgent.onPageStart(getClass().getName()); // 统计页面
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
	
}
