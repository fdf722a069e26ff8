/*
 * Shows the questions posted by one user, whose id comes from the "userId" extra, in a
 * pull-to-refresh list fetched ten at a time. All three server calls (list, delete, same-ask)
 * share one HttpResponseHandler, which tells them apart by the URL ordinal and updates the
 * adapter, the list's load-more state and the empty-state image. Deletion goes through a reused
 * confirm dialog. Same-ask is applied to the item at once and rolled back if the request fails.
 * Fields such as last_asked_id, select_item_asked and isProcessingPosition carry state from the
 * click that starts a request to the handler branch that finishes it.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.dianwen.SameTopicShowActivity;
import com.renrirex.ruanruo.activity.dianwen.ShowAgreesActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.adapter.EventShowAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.RenriRexInfo;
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

public class MyShowsActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, HasImgItemClicListener {
	private ImageView back;
	private XListView listview;
	private EventShowAdapter questionAdapter;
	private ArrayList<RenriRexInfo> question_list;
	private TextView confirm,cancle;
    private CustomLoadingDialog loading=null;
	/**
	 * Paging cursor passed to getQuestionsByUser: 0 asks for the first page, and after a full page
	 * it holds the questionId of that page's last item.
	 */
	private long last_asked_id = 0;
	/**
	 * Counts successful deletions on this screen; it is returned as "answer_num" when leaving with
	 * flag_num 1234.
	 */
	private int delete_num =0;
	/**
	 * Each branch compares urlOrdinal with one RenrirexApi.Url, so a response only touches the
	 * state of the request that produced it.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// The loading dialog and the list's refresh and load-more indicators are cleared on
			// every error, whichever request failed.
			if (loading.isShowing()) {
				loading.dismiss();

			}
			onLoad();
			// Clearing isDelete lets a new delete dialog open after a failed delete.
			if (urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()) {
				isDelete = false;
			}
			if (urlOrdinal == RenrirexApi.Url.setSameAsk.ordinal()) {
				// This undoes the optimistic same-ask from onImgItemclick: icon, flag and a count
				// decrement. The size check skips the rollback if the list has shrunk below the
				// stored position since the click.
				if (questionAdapter.getListData().size() > isProcessingPosition) {
					if(doingSameAskImg!=null){
						doingSameAskImg.setImageResource(R.drawable.ic_unsame_ask);
					}
					questionAdapter.getListData().get(isProcessingPosition).setSameAsk(false);
					questionAdapter.getListData().get(isProcessingPosition).setSameAskCount(questionAdapter.getListData().get(isProcessingPosition).getSameAskCount()-1);
					questionAdapter.notifyDataSetChanged();
				}
				isSameAskProcessing = false;
				superToast("请检查网络后重试...");
			}
			if(urlOrdinal == RenrirexApi.Url.getQuestionsByUser.ordinal()){
				if(questionAdapter.getListData().isEmpty()){
					isNotData(true);
				}else{
					isNotData(false);
				}
			}
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			onLoad();
			if (urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()) {
				try {
					isDelete = false;
					// Any _c other than 1 leaves the item in the list.
					if (new JSONObject(ret).getInt("_c") != 1) {
						superToast("请检查网络后重试...");
						return;
					}
					// remove(int) drops the row whose index was stored when the dialog opened, so
					// the list must not be reordered while a delete is pending.
					questionAdapter.getListData().remove(select_item_asked);
					questionAdapter.notifyDataSetChanged();
					delete_num ++;
					Toast.makeText(MyShowsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					if(questionAdapter.getListData().isEmpty()){
						isNotData(true);
					}else{
						isNotData(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.setSameAsk.ordinal()) {
				isSameAskProcessing = false;
				try {
					JSONObject result = new JSONObject(ret);
					// A server rejection gets the same rollback as a network error.
					if (!(result.getInt("_c") == 1)) {
						if (questionAdapter.getListData().size() > isProcessingPosition) {
							if(doingSameAskImg!=null){
								doingSameAskImg.setImageResource(R.drawable.ic_unsame_ask);
							}
							questionAdapter.getListData().get(isProcessingPosition).setSameAsk(false);
							questionAdapter.getListData().get(isProcessingPosition).setSameAskCount(questionAdapter.getListData().get(isProcessingPosition).getSameAskCount()-1);
							questionAdapter.notifyDataSetChanged();
						}
						superToast("请检查网络后重试...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.getQuestionsByUser.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
						JSONArray json_questions = new JSONArray(result.getJSONArray("questions").toString());
						for (int i = 0; i < json_questions.length(); i++) {
							JSONObject object = json_questions.getJSONObject(i);
							RenriRexInfo info = new RenriRexInfo();
							ArrayList<String> pics = new ArrayList<String>();
							info.setActiveSeconds(object.optInt("activeSeconds", 0));
							info.setAnonymous(object.optBoolean("anonymous", false));
							info.setAnswerCount(object.optInt("answerCount", 0));
							info.setContent(object.getString("content"));
							info.setCreateTime(object.optLong("createTime", 0));
							// Gender, nickName, portrait and userId come from the top-level
							// result, not the question object, so every item in a page carries the
							// same author fields.
							info.setGender(result.optInt("gender",0));
							info.setVisibility(object.optInt("visibility", 0));
							info.setLat(object.optDouble("lat", 0));
							info.setLng(object.optDouble("lng", 0));
							// pics is always set to a list, left empty when the key is absent.
							if (object.has("pics")) {
								JSONArray array = new JSONArray(object.getJSONArray("pics").toString());
								for (int index = 0; index < array.length(); index++) {
									String url = array.getString(index);
									pics.add(url);
								}
								info.setPics(pics);
							} else {
								info.setPics(pics);
							}
							info.setQuestionId(object.optLong("questionId", 0));
							info.setNickName(result.optString("nickName", ""));
							info.setPortrait(result.optString("portrait", ""));
							info.setUserid(result.optLong("userId", 0));
							info.setTopic(object.optString("topic", "一起"));
							info.setSameAsk(object.optBoolean("sameAsk", false));
							info.setSameAskCount(object.optInt("sameAskCount"));
							questions.add(info);

						}
						// A zero cursor means a first load or refresh, so old rows are cleared;
						// otherwise the page is appended.
						if (last_asked_id == 0) {
							questionAdapter.clearListData();
						}
						// Load-more stays on only for a full page of 10 (the size doGetAsked
						// requests). For example, 7 items disable it and leave the cursor
						// unchanged, while 10 items enable it and move the cursor to the 10th
						// questionId.
						if(questions.size() == 0){
							listview.setPullLoadEnable(false);
						}else if(questions.size() > 0 && questions.size() < 10){
							listview.setPullLoadEnable(false);
						}else{
							listview.setPullLoadEnable(true);
							last_asked_id = questions.get(questions.size() - 1).getQuestionId();
						}
						questionAdapter.addItemDatas(questions);
						questionAdapter.notifyDataSetChanged();
						if(questionAdapter.getListData().isEmpty()){
							isNotData(true);
						}else{
							isNotData(false);
						}
						
					}
					else if (result.getInt("_c") == 3) {
						if(questionAdapter.getListData().isEmpty()){
							isNotData(true);
						}else{
							isNotData(false);
						}
						
						Toast.makeText(MyShowsActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};
	private Dialog dialog;
	private View dialog_layout;
	/**
	 * Prevents a second delete dialog while one is open or its request is pending.
	 */
	private boolean isDelete = false;
	private int select_item_asked;
	/**
	 * Allows only one same-ask request at a time; isProcessingPosition and doingSameAskImg record
	 * its row and icon for the rollback.
	 */
	private boolean isSameAskProcessing = false;
	private int isProcessingPosition;
	private ImageView doingSameAskImg = null;
	private Animation btnAnim = null;
	private Toast superToast = null;
	private ImageView noNearEvent = null;
	private long uId;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		// onActivityResult runs before onResume, so this false value makes a recreated screen
		// ignore the result it receives.
		isRestore = false;	
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_asked);
		// A missing extra makes the query use user id 0.
		uId = getIntent().getLongExtra("userId", 0);
		flag_num = getIntent().getIntExtra("flag_num", 0);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		noNearEvent = (ImageView)  findViewById(R.id.no_near_event);
		listview = (XListView) findViewById(R.id.listview);
		question_list = new ArrayList<RenriRexInfo>();
		questionAdapter = new EventShowAdapter(this, question_list);
		questionAdapter.setItemClickListener(this);
		// The dialog is built once and reused. Its cancel listener resets isDelete, otherwise a
		// dialog dismissed with back would block later deletes.
		dialog = new AlertDialog.Builder(this).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				isDelete = false;
			}
		});
		dialog_layout = View.inflate(this, R.layout.dialog_renrirex_fragment_item_delete, null);
		confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
		listview.setAdapter(questionAdapter);
		listview.setXListViewListener(this);
		// Load-more starts disabled and is only switched on by the handler after a full page.
		listview.setPullLoadEnable(false);
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		// The first fetch runs with cursor 0; the handler dismisses the loading dialog when the
		// response arrives.
		doGetAsked(uId);
		loading.show();		
	}
	/**
	 * display neardata none
	 */
	private void isNotData(boolean isNot){
		if(isNot){
			noNearEvent.setVisibility(View.VISIBLE);
		}else{
			noNearEvent.setVisibility(View.GONE);
		}
	}

	/**
	 * Called on every response, so the indicator of whichever gesture started the request is
	 * stopped.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// A zero cursor makes the handler replace the list instead of appending to it.
		last_asked_id = 0;
		doGetAsked(uId);
	}

	@Override
	public void onLoadMore() {
		doGetAsked(uId);

	}

	/**
	 * A single Toast is reused so a new message replaces the one showing instead of queuing behind
	 * it.
	 */
	private void superToast(final String content) {
		if (superToast == null) {
			superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
		}
		else {
			superToast.setText(content);
		}
		superToast.setGravity(Gravity.CENTER, 0, 0);
		superToast.show();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.back:
				// Same result handling as onKeyDown: with flag_num 1234 the caller gets result
				// code 9876 and the deletion count.
				if(flag_num == 1234){
					Intent intent = new Intent();
					intent.putExtra("answer_num", delete_num);
					setResult(9876, intent);
				}
				finish();
			break;
			case R.id.confirm:
				dialog.dismiss();
				// isDelete stays true until the delete response clears it.
				doDelete(questionAdapter.getListData().get(select_item_asked).getQuestionId());
			break;
			case R.id.cancle:
				isDelete = false;
				dialog.dismiss();
			break;
		}
	}
	/**
	 * Request code for ShowAgreesActivity. onActivityResult only acts on results with this code.
	 */
	private final int FORSHOW = 10;
	private boolean isRestore = true;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results carry the row position. Deletion there removes the row; otherwise "changedInfo"
		// marks the row as same-asked and sets its count. The position is bounds-checked against
		// the current list.
		if (resultCode == RESULT_OK) {
			if(isRestore&&data!=null){
				Bundle b = data.getExtras();
				int position = b.getInt("position");
				if(requestCode == FORSHOW&& position<questionAdapter.getListData().size()){
					if(b.getBoolean("isDelete")){
						questionAdapter.getListData().remove(position);
						questionAdapter.notifyDataSetChanged();
						if(questionAdapter.getListData().isEmpty()){
							isNotData(true);
						}else{
							isNotData(false);
						}
					}else{
						if(data.hasExtra("changedInfo")){
							questionAdapter.getListData().get(position).setSameAsk(true);
							questionAdapter.getListData().get(position).setSameAskCount(b.getInt("changedInfo"));							
							questionAdapter.notifyDataSetChanged();
						}
					}
			  }
		   }else{
			 // Any result dropped while isRestore is false sets the flag back to true.
			 isRestore=true; 
		   }
	    }
		super.onActivityResult(requestCode, resultCode, data);
}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(flag_num == 1234){
				Intent intent = new Intent();
				intent.putExtra("answer_num", delete_num);
				setResult(9876, intent);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private int flag_num;
	/**
	 * The page size of 10 must match the full-page test in the handler.
	 */
	public void doGetAsked(long userid) {
		RenrirexApi.getQuestionsByUser(userid, last_asked_id, 10, handler);
	}

	public void doDelete(long qid) {
		loading.show();
		RenrirexApi.deleteQuestion(qid, handler);
	}

	private void setSameAsk(long questionId) {
		RenrirexApi.setSameAsk(questionId, handler);
	}

	@Override
	public void onImgItemclick(int position, int id, final long index, String url, ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
			case R.id.head:
				MyShowsActivity.this.finish();
			break;
			case R.id.container:
				intent.setClass(MyShowsActivity.this, ShowAgreesActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("showId", index);
				intent.putExtra("showInfo", (Serializable) questionAdapter.getListData().get(position));
				startActivityForResult(intent, FORSHOW);
			break;
			case R.id.content_imgs:
				intent.putExtra("image", url);
				intent.putExtra("index", index);
				intent.setClass(MyShowsActivity.this, ImagePreviewActivity.class);
				startActivity(intent);
			break;
			case R.id.show_topic:
				intent.setClass(MyShowsActivity.this, SameTopicShowActivity.class);
				intent.putExtra("topic", url);
				startActivity(intent);
			break;
			case R.id.show_d_img:
				if (!isSameAskProcessing) {
					// Items already same-asked only show a toast and send no request.
					if (questionAdapter.getListData().get(position).isSameAsk()) {
						superToast("你已经赞过了哦");
						break;
					}
					if (btnAnim == null) {
						btnAnim = AnimationUtils.loadAnimation(MyShowsActivity.this, R.anim.anim_ding);
					}
					// The change is made before the request is sent. For example, a count of 4
					// shows 5 at once and returns to 4 if the handler rolls it back.
					isSameAskProcessing =true;
					isProcessingPosition = position;
					ic.setImageResource(R.drawable.ic_same_ask);
					ic.startAnimation(btnAnim);
					doingSameAskImg = ic;
					questionAdapter.getListData().get(position).setSameAsk(true);
					questionAdapter.getListData().get(position).setSameAskCount(questionAdapter.getListData().get(position).getSameAskCount()+1);
					questionAdapter.notifyDataSetChanged();
					setSameAsk(index);
			}
			break;
			case R.id.unsure_right_layout:
				// Rows owned by the signed-in user open the delete dialog; other rows open a chat
				// with the row's author.
				if(questionAdapter.getListData().get(position).getUserid() == RenrirexContext.getPersonInfo().getUserId()){
					if (!isDelete) {
						isDelete = true;
						select_item_asked = position;
						dialog.show();
						// The layout is set on the dialog window after show().
						Window wp = dialog.getWindow();
						wp.setGravity(Gravity.CENTER);
						wp.setContentView(dialog_layout);
					}
					break;
				}else{
				LetterSession session = new LetterSession();
				session.setUid(questionAdapter.getListData().get(position).getUserid());
				session.setGender(questionAdapter.getListData().get(position).getGender());
				session.setName(questionAdapter.getListData().get(position).getNickName());
				session.setPortrait(questionAdapter.getListData().get(position).getPortrait());
				session.setAccount(RenrirexContext.getPersonInfo().getUserId());
				// The session is passed as a Gson JSON string, and the row's first picture, if
				// any, is passed as showImgName.
				intent.putExtra("session", new Gson().toJson(session));
				if(questionAdapter.getListData().get(position).getPics() != null && questionAdapter.getListData().get(position).getPics().size() > 0){
					intent.putExtra("showImgName", questionAdapter.getListData().get(position).getPics().get(0));
				}
				intent.setClass(MyShowsActivity.this, ChatActivity.class);
				startActivity(intent);
				
			    }
			break;
		}
	}
@Override
public void onResume() {
	super.onResume();
	// Only a result delivered while the screen is being restored is dropped.
	isRestore = true;
	// Page and session analytics are started here and ended in onPause.
	MobclickAgent.onPageStart( getClass().getName() );
	MobclickAgent.onResume(this);
}
	@Override
public void onPause() {
	super.onPause();
	MobclickAgent.onPageEnd( getClass().getName());
	MobclickAgent.onPause(this);
}
}
