/*
 * Shows the questions a user has asked, loaded 10 at a time, and lets the user open, answer,
 * preview, locate or delete each one. onCreate, pull-to-refresh and load-more all call doGetAsked.
 * Delete taps go through doDelete. Both requests report to one shared handler, which tells them
 * apart by URL ordinal. Paging depends on last_asked_id: 0 means "first page, replace the list",
 * and a full page advances it to that page's last question id. On exit, a caller that passed
 * flag_num 1234 gets back the count of deletions.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.PersonAskedQuestionAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PersonAskedQuestionInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Function: 我问过的问题
 */
public class AskedActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, HasImgItemClicListener {

	private ImageView back;
	private XListView listview;
	private PersonAskedQuestionAdapter questionAdapter;
	private ArrayList<RenriRexInfo> question_list;

	/**
	 * Row position set just before a delete request. The delete response removes this index, so it
	 * must still match the tapped row when the response arrives.
	 */
	private int select_item_asked; // 选中的问题
	private CustomLoadingDialog loading = null;

	private long uId;
	/**
	 * Paging cursor sent with each list request. It is 0 for the first page and then holds the id
	 * of the last question of the latest full page.
	 */
	private long last_asked_id = 0;
	/**
	 * Read from the launching intent. Only the value 1234 makes leaving this screen set a result.
	 */
	private int flag_num;
	/**
	 * Incremented on each delete the server confirms, and returned as "answer_num".
	 */
	private int delete_num = 0; // 删除的问题个数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_asked);

		// Both extras fall back to 0 when the launcher omits them.
		uId = this.getIntent().getLongExtra("userId", 0);
		flag_num = this.getIntent().getIntExtra("flag_num", 0);
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		listview = (XListView) findViewById(R.id.listview);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		question_list = new ArrayList<RenriRexInfo>();
		questionAdapter = new PersonAskedQuestionAdapter(this, question_list);
		questionAdapter.setItemClickListener(this);
		listview.setAdapter(questionAdapter);
		listview.setXListViewListener(this);
		// Load-more stays off until a response brings a full page of 10.
		listview.setPullLoadEnable(false);
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		// 获取列表数据
		doGetAsked(uId);

		// The dialog is dismissed by the handler on both success and error.
		loading.show();
	}

	/**
	 * Stops both the refresh and load-more indicators, whichever one triggered the request.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Resetting the cursor makes the response clear the list instead of appending.
		last_asked_id = 0;
		doGetAsked(uId);
	}

	@Override
	public void onLoadMore() {
		// Sends the cursor left by the previous full page, so the server returns the next page.
		doGetAsked(uId);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			// With flag_num 1234 the caller receives result code 9876 and the delete count.
			// Otherwise no result is set.
			if (flag_num == 1234) {
				Intent i = new Intent();
				i.putExtra("answer_num", delete_num);
				this.setResult(9876, i);
			}
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The back key follows the same result logic as the back button and consumes the event. Other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean super_result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag_num == 1234) {
				Intent i = new Intent();
				i.putExtra("answer_num", delete_num);
				this.setResult(9876, i);
			}
			this.finish();
		} else {
			super_result = super.onKeyDown(keyCode, event);
		}
		return super_result;
	}

	// 获取我问过的列表
	public void doGetAsked(long userid) {
		// The page size of 10 here must match the "< 10" check in the response handler that turns
		// off load-more.
		RenrirexApi.getQuestionsByUser(userid, last_asked_id, 10, handler);
	}

	// 删除我问过的问题
	public void doDelete(long qid) {
		loading.show();
		RenrirexApi.deleteQuestion(qid, handler);
	}

	/**
	 * A single handler serves both list and delete requests; urlOrdinal selects the branch.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// Dismissing and stopping refresh on error keeps the spinner and list header from
			// staying stuck.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// 停止刷新
			onLoad();
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// 停止刷新
			onLoad();
			// 删除自己的问题
			if (urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()) {
				// A "_c" of 1 means success. Any parse failure is only printed, and the list stays
				// unchanged.
				try {
					JSONObject result = new JSONObject(ret);
					// Removes the row recorded in select_item_asked, so a second delete tap before
					// this response would overwrite that index.
					if (result.getInt("_c") == 1) {
						questionAdapter.getListData().remove(select_item_asked);
						questionAdapter.notifyDataSetChanged();
						delete_num++;
						Toast.makeText(AskedActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.getQuestionsByUser.ordinal()) {
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
						// "questions" and each "content" are read with strict getters. If either
						// is missing, a JSONException ends parsing and nothing from the page is
						// added.
						JSONArray json_questions = new JSONArray(result.getJSONArray("questions").toString());
						for (int i = 0; i < json_questions.length(); i++) {
							JSONObject object = json_questions.getJSONObject(i);
							PersonAskedQuestionInfo info = new PersonAskedQuestionInfo();
							ArrayList<String> pics = new ArrayList<String>();
							ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();

							info.setActiveSeconds(object.optInt("activeSeconds", 0));
							info.setAnonymous(object.optBoolean("anonymous", false));
							info.setAnswerCount(object.optInt("answerCount", 0));
							info.setContent(object.getString("content"));
							info.setCreateTime(object.optLong("createTime", 0));
							// Gender, nickname, portrait and userId come from the top-level
							// response, not the question object, so every row shares the same
							// author fields.
							info.setGender(result.optInt("gender", 0));
							info.setVisibility(object.optInt("visibility", 0));

							// 获取邀请的用户
							if (object.has("invitedUsers")) {
								JSONArray array = new JSONArray(object.getJSONArray("invitedUsers").toString());
								for (int j = 0; j < array.length(); j++) {
									JSONObject obj = new JSONObject(array.getJSONObject(j).toString());
									InvitedUserInfo user_info = new InvitedUserInfo();

									user_info.setGender(obj.optInt("gender", 0));
									user_info.setNickName(obj.optString("nickName", "renrirex"));
									user_info.setPortrait(obj.optString("portrait", ""));
									user_info.setUserId(obj.optLong("userId", 0));
									users.add(user_info);
								}
							}

							info.setLat(object.optDouble("lat", 0));
							info.setLng(object.optDouble("lng", 0));

							// Pics is always set, as an empty list when the key is absent.
							if (object.has("pics")) {
								JSONArray array = new JSONArray(object.getJSONArray("pics").toString());
								for (int j = 0; j < array.length(); j++) {
									String url = array.getString(j);
									pics.add(url);
								}
								info.setPics(pics);
							} else {
								info.setPics(pics);
							}

							// 位置信息
							if (object.has("poi")) {
								// Poi and link are nested objects read back as strings and mapped
								// to their classes with the shared Gson instance.
								PoiInfo poi = RenrirexContext.gson.fromJson(object.getString("poi"), PoiInfo.class);
								info.setPoi(poi);
							}

							// 链接信息
							if (object.has("link")) {
								LinkInfo link_info = RenrirexContext.gson.fromJson(object.getString("link"), LinkInfo.class);
								info.setLink(link_info);
							}

							info.setQuestionId(object.optLong("questionId", 0));
							info.setNickName(result.optString("nickName", "")); // 昵称
							info.setPortrait(result.optString("portrait", "")); // 头像
							info.setUserId(result.optLong("userId", 0)); // 用户id

							questions.add(info);
						}

						// Only a first-page response clears the existing rows before adding.
						if (last_asked_id == 0) {
							questionAdapter.clearListData();
						}

						// For example, 10 items enable load-more and move the cursor to the 10th
						// item's questionId. 7 items or 0 items disable load-more and leave the
						// cursor unchanged.
						if (questions.size() == 0) {
							listview.setPullLoadEnable(false);
						} else if (questions.size() > 0 && questions.size() < 10) {
							listview.setPullLoadEnable(false);
						} else {
							listview.setPullLoadEnable(true);
							last_asked_id = questions.get(questions.size() - 1).getQuestionId();
						}
						questionAdapter.addItemDatas(questions);
						questionAdapter.notifyDataSetChanged();
					} else if (result.getInt("_c") == 3) {
						// A "_c" of 3 only shows a toast, leaving the list and paging state as
						// they were.
						Toast.makeText(AskedActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
		Intent i = new Intent();
		// The clicked view id chooses the action. Position indexes the adapter's current list.
		switch (id) {
		case R.id.container: // 点击问题条目跳转到问题详情
			i.putExtra("userId", uId);
			// The detail screen reads the key "questionid", while Answer reads "questionId".
			i.putExtra("questionid", questionAdapter.getListData().get(position).getQuestionId());
			i.setClass(this, QuestionDetailActivity.class);
			this.startActivity(i);
			break;
		case R.id.unsure_left_layout: // 我要回答
			i.putExtra("questionId", questionAdapter.getListData().get(position).getQuestionId());
			i.setClass(this, Answer.class);
			this.startActivity(i);
			break;
		case R.id.content_imgs: // 点击图片进行图片预览
			i.putExtra("image", url);
			i.putExtra("index", index);
			i.setClass(this, ImagePreviewActivity.class);
			this.startActivity(i);
			break;
		case R.id.tv_weizhi: // 位置定位
			PoiInfo poiinfo = questionAdapter.getListData().get(position).getPoi();
			// Flag 2 is passed to LocationActivity with the question's stored poi.
			Intent intent_position = new Intent(this,LocationActivity.class);
			intent_position.putExtra("poiInfo", poiinfo);
			intent_position.putExtra("flag", 2);
			startActivity(intent_position);
			break;
		case R.id.unsure_right_layout: // 删除问题
			// The position must be saved before the request so the success branch knows which row
			// to remove.
			select_item_asked = position;
			doDelete(questionAdapter.getListData().get(position).getQuestionId());
			break;
		case R.id.link_title: // 点击链接打开 url 地址
			// parseUri returning null shows an invalid-link toast instead of starting a view
			// intent.
			Uri uri = AllMatchesUtils.parseUri(url);
			if (uri != null) {
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			} else {
				Toast.makeText(this, "无效的链接地址", Toast.LENGTH_SHORT).show();
			}
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause, so each visible period is recorded as one
		// page view.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

}
