/*
 * A list screen of nearby questions that loads them in pages of ten from the server, caches the
 * first page, and falls back to that cache when a list request fails. One shared handler receives
 * every reply and tells them apart by the request's URL ordinal: list pages, question deletion and
 * the "same ask" toggle. The offset current_item is reset to zero by each refresh path, advanced
 * by each page received, and reduced by each deletion, so the next load-more asks for the right
 * rows. Rows open detail, answer, profile, image, location and link screens, and results coming
 * back from the detail and answer screens patch the matching row in place.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.DianwenNewAndHotQuestionAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.webservice.RenrirexApi.Url;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.renrirex.ruanruo.widget.XListView.IXListViewListener;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DianwenHotFragment extends Fragment implements OnClickListener,
		IXListViewListener, HasImgItemClicListener {
	/**
	 * A request code kept public for other classes to use; nothing in this class passes it to
	 * startActivityForResult.
	 */
	public final int RenriRexFragmentRequestCode = 99;
	private List<RenriRexInfo> data;
	public DianwenNewAndHotQuestionAdapter lukouadapter;
	private XListView listview;
	/**
	 * Number of rows the list currently holds from the server, sent as the start offset of the
	 * next page request; zero also marks the next list reply as a refresh.
	 */
	private int current_item = 0;
	private final int COUNT = 10;
	/**
	 * Value taken from the last successful list reply and sent back only by onLoadMore; refresh
	 * paths send 0 instead.
	 */
	private int overStepCount = 0;
	/**
	 * Lets the first reply with code 3 pass silently and makes every later one show the "no more"
	 * toast.
	 */
	private boolean firstLoadMore = true;
	/**
	 * Single handler for all requests this fragment makes, so each branch checks urlOrdinal and a
	 * reply runs only the matching block.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// Removes the row chosen in the delete dialog; select_item was set when that dialog
			// opened, so it must still point at the same row when the reply arrives.
			if (urlOrdinal == Url.deleteQuestion.ordinal()) {
				JSONObject result;
				try {
					result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						// Keeps the paging offset in step with the server after one of the loaded
						// rows disappears; without it the next page would skip one question.
						current_item = current_item - 1;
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
			// The row was already marked as same-asked before the request went out; on a failure
			// code the icon and flag are set back, and on success nothing more is needed.
			if (urlOrdinal == Url.setSameAsk.ordinal()) {
				isSameAskProcessing = false;
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {

					} else {
						// Checks the list is still long enough, since a refresh may have replaced
						// it while the request was pending.
						if (lukouadapter.getListData().size() > isProcessingPosition) {
							if (doingSameAskImg != null) {
								doingSameAskImg
										.setImageResource(R.drawable.ic_unsame_ask);
							}
							lukouadapter.getListData()
									.get(isProcessingPosition).setSameAsk(false);
						}
						superToast("同问失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			if (urlOrdinal == Url.nearbyQuestions.ordinal()) {
				LogUtil.i("==- utils::" + ret);
				JSONObject result;
				try {
					result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {
						// optInt returns 0 when the key is absent, so a reply without this field
						// resets the value sent by the next load-more.
						overStepCount = result.optInt("overStepCount", 0);
						List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
						JSONArray json_questions = new JSONArray(result
								.getJSONArray("questions").toString());
						for (int questionIndex = 0; questionIndex < json_questions
								.length(); questionIndex++) {
							JSONObject object = json_questions
									.getJSONObject(questionIndex);
							RenriRexInfo info = new RenriRexInfo();
							ArrayList<String> pics = new ArrayList<String>();
							ArrayList<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
							info.setActiveSeconds(object.optInt(
									"activeSeconds", 0));
							info.setAnonymous(object.optBoolean("anonymous",
									false));
							info.setAnswerCount(object.optInt("answerCount", 0));
							info.setContent(object.getString("content"));
							info.setCreateTime(object.optLong("createTime", 0));
							info.setGender(object.optInt("gender", 0));

							info.setSameAsk(object.optBoolean("sameAsk"));
							info.setSameAskCount(object.optInt("sameAskCount"));

							info.setLat(object.optDouble("lat", 0));
							info.setLng(object.optDouble("lng", 0));
							// Every field falls back to a default when the key is absent, except
							// content, whose absence throws and sends control to the cache
							// fallback below.
							info.setNickName(object.optString("nickName",
									"renrirex"));
							// pics is given an empty list rather than left unset when the key is
							// absent, and topAnswers is handled the same way below.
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
							info.setQuestionId(object
									.optLong("questionId", 0l));
							info.setUserid(object.optLong("userId", 0l));
							info.setVisibility(object.optInt("visibility", 0));

							// 链接，地址
							if (object.has("link")) {
								// optString returns the nested object in string form, so this
								// parses the same whether the server sends link as an object or as
								// a JSON-encoded string; poi is read the same way below.
								JSONObject jb = new JSONObject(
										object.optString("link", ""));
								LinkInfo link = new LinkInfo();
								link.title = jb.optString("title", "");
								link.url = jb.optString("url", "");
								link.pics = jb.optString("pics", "");
								info.setLink(link);
							}
							if (object.has("poi")) {
								JSONObject jb = new JSONObject(
										object.optString("poi", ""));
								PoiInfo poi = new PoiInfo();
								poi.address = jb.optString("address", "");
								poi.name = jb.optString("name", "");
								poi.lat = jb.optDouble("lat", 0);
								poi.lng = jb.optDouble("lng", 0);
								info.setPoi(poi);
							}
							if (object.has("topAnswers")) {
								JSONArray array = new JSONArray(object
										.getJSONArray("topAnswers").toString());

								for (int index = 0; index < array.length(); index++) {
									JSONObject obj = new JSONObject(array
											.getJSONObject(index).toString());
									TopAnswerInfo in = new TopAnswerInfo();
									in.setAnswerId(obj.optLong("answerId", 0L));
									in.setContent(obj.optString("content", ""));
									// Top answers default gender to 1 and read the lowercase
									// "nickname" key, unlike the question fields above.
									in.setGender(obj.optInt("gender", 1));
									in.setMime(obj.optInt("mime", 0));
									in.setNickName(obj.optString("nickname", ""));
									in.setPortrait(obj.optString("portrait", ""));
									in.setUserId(obj.optLong("userId", 0));
									topAnswerInfos.add(in);
								}

								info.setTopAnswers(topAnswerInfos);

							} else {
								info.setTopAnswers(topAnswerInfos);
							}
							questions.add(info);
						}

						// A zero offset means this reply answers a refresh, so the old rows are
						// cleared before the new page is added.
						if (current_item == 0) {
							lukouadapter.clearListData();
							if (isDoubleClickRefreshing) {
								isDoubleClickRefreshing = false;
							}
						}

						// Page size decides whether load-more stays on: 0 rows turns it off and
						// toasts, 1 to 9 turns it off, 10 or more keeps it on. For example, a
						// refresh returning 10 rows sets the offset to 10, and a following page of
						// 4 rows makes it 14 and turns load-more off.
						if (questions.size() == 0) {
							listview.setPullLoadEnable(false);
							if (current_item == 0) {
								// With an empty refresh the cleared list still has to be redrawn;
								// with an empty later page nothing changed, so no redraw is
								// needed.
								lukouadapter.notifyDataSetChanged();
							}

							Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT)
									.show();

						} else if (questions.size() > 0 && questions.size() < 10) {

							listview.setPullLoadEnable(false);
							current_item += questions.size();
							lukouadapter.addItemDatas(questions);
							lukouadapter.notifyDataSetChanged();
						} else {
							listview.setPullLoadEnable(true);
							current_item += questions.size();
							lukouadapter.addItemDatas(questions);
							lukouadapter.notifyDataSetChanged();
						}
						// Only the first page is cached. After a refresh that returns 10 rows the
						// offset is 10 and the cache is replaced. After a later page the offset
						// exceeds that page's size and the cache is left alone.
						if (current_item == questions.size()) {
							if (questions.size() > 0) {
								MessageDBHelper.getInstance()
										.deleteHotDianwen();
								MessageDBHelper.getInstance().insertDianwen(
										questions, 1);
							}
						}
					} else if (result.getInt("_c") == 3) {
						if (firstLoadMore) {
							firstLoadMore = false;
						} else {
							Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT)
									.show();
						}
					}
				} catch (JSONException e) {
					// A reply that cannot be parsed is treated like a failed request: cached rows
					// are shown, but only if the list is empty, so rows already on screen are
					// never replaced.
					Log.d("renrirex", "JSON err " + e.getMessage());
					e.printStackTrace();

					List<RenriRexInfo> questions = MessageDBHelper.getInstance()
							.getDianwen(0, 1);
					if (lukouadapter.getListData().isEmpty()
							&& questions != null && !questions.isEmpty()) {
						lukouadapter.addItemDatas(questions);
						lukouadapter.notifyDataSetChanged();
					}
				}
				// Runs after every list reply, success or not, to close the pull header and footer
				// and free forRefresh for another call.
				onLoad();
				isDoubleClickRefreshing = false;
			}
		}

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == Url.nearbyQuestions.ordinal()) {
				// Same cache fallback as the parse failure above, again used only when the list
				// holds nothing.
				List<RenriRexInfo> questions = MessageDBHelper.getInstance()
						.getDianwen(0, 1);
				if (lukouadapter.getListData().isEmpty() && questions != null
						&& !questions.isEmpty()) {
					lukouadapter.addItemDatas(questions);
					lukouadapter.notifyDataSetChanged();
				}
				onLoad();
				isDoubleClickRefreshing = false;
			}
			// Reverts the optimistic same-ask mark and frees the guard so the user can try again.
			if (urlOrdinal == Url.setSameAsk.ordinal()) {
				if (lukouadapter.getListData().size() > isProcessingPosition) {
					if (doingSameAskImg != null) {
						doingSameAskImg.setImageResource(R.drawable.ic_unsame_ask);
					}
					lukouadapter.getListData().get(isProcessingPosition)
							.setSameAsk(false);
				}
				isSameAskProcessing = false;
				superToast("同问失败,请检查网络后重试...");
			}
			// Passed on to the base handler for every URL, after the branches above.
			super.onError(urlOrdinal, e);
		};
	};
	/**
	 * Blocking progress dialog shown for the first load and for deletions, and dismissed at the
	 * start of every reply or error.
	 */
	private CustomLoadingDialog loading = null;
	private final int FORANSWERRESULT = 10;
	private final int FORANQUESTIONRESULT = 1001;
	private View dialog_layout;
	private Dialog dialog;
	private TextView confirm;
	private TextView cancle;
	private Context context;
	/**
	 * Row chosen for deletion, written when the delete dialog opens and read by the confirm button
	 * and the delete reply.
	 */
	private int select_item;
	/**
	 * Search radius sent with each list request; it stays 0 until forNewRadiusData sets it.
	 */
	private int newRadius;
	private View view;
	/**
	 * Location captured in onActivityCreated and again in onRefresh only; forRefresh,
	 * forNewRadiusData and onLoadMore reuse the stored values.
	 */
	private double currentLng = 0;
	private double currentLat = 0;
	/**
	 * Set to false when the fragment is rebuilt from saved state; onActivityResult then ignores
	 * one result and sets it back to true.
	 */
	private boolean isRestore = true;
	/**
	 * Makes the first-visible load happen only once per fragment instance.
	 */
	private boolean isCreate;
	/**
	 * Allows only one same-ask request in flight; isProcessingPosition and doingSameAskImg
	 * describe that request so a failure can be undone.
	 */
	private boolean isSameAskProcessing = false;
	private int isProcessingPosition;
	private Toast superToast = null;
	private ImageView doingSameAskImg = null;
	private boolean isDoubleClickRefreshing = false;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent and kept in a field so onActivityCreated can look up the list
		// view.
		view = inflater.inflate(R.layout.fragment_dianwen, null, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			isRestore = false;
		}
		data = new ArrayList<RenriRexInfo>();
		context = getActivity();
		// One dialog is built here and reused for every delete confirmation; its content view is
		// set each time it is shown.
		dialog = new AlertDialog.Builder(context).create();
		dialog_layout = View.inflate(context,
				R.layout.dialog_renrirex_fragment_item_delete, null);
		confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
		listview = (XListView) view.findViewById(R.id.listview);
		lukouadapter = new DianwenNewAndHotQuestionAdapter(context, data);
		lukouadapter.setItemClickListener(this);
		listview.setAdapter(lukouadapter);
		listview.setXListViewListener(this);
		// Load-more stays off until a list reply brings a full page.
		listview.setPullLoadEnable(false);
		loading = new CustomLoadingDialog(context);
		loading.setCanceledOnTouchOutside(false);
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Loads the first page when the fragment first becomes visible to the user; later
		// visibility changes send no request.
		if (isVisibleToUser && !isCreate) {
			loading.show();
			RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
					current_item, COUNT, 0, handler, 0, 1,
					null);
			isCreate = true;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Refresh started from outside the fragment. isDoubleClickRefreshing blocks a second start
	 * until a list reply or error clears it in the handler.
	 */
	public void forRefresh(){
		if (listview != null && !isDoubleClickRefreshing) {
			isDoubleClickRefreshing = true;
			listview.updateHeaderHeight(RenrirexContext.density * 70, true);
			current_item = 0;
			RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
					current_item, COUNT, 0, handler, 0, 1, null);
		}
	}

	/**
	 * Reuses one Toast built on the application context, so a new message replaces the text of the
	 * one showing instead of queueing behind it.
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

		int id = v.getId();
		switch (id) {
		// Deletes the question at select_item, the row stored when the dialog was opened.
		case R.id.confirm:
			dialog.dismiss();
			doDelete(lukouadapter.getListData().get(select_item)
					.getQuestionId());
			break;
		case R.id.cancle:
			dialog.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * Changes the radius and reloads from offset zero, showing the pull header while waiting;
	 * unlike forRefresh it does not check or set isDoubleClickRefreshing.
	 */
	public void forNewRadiusData(int radius) {
		newRadius = radius;
		listview.updateHeaderHeight(RenrirexContext.density * 70, true);
		current_item = 0;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, 0, handler, 0, 1, null);
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh; it is the only refresh path that reads the current location again
		// before asking for the first page.
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, 0, handler, 0, 1, null);
	}

	private void onLoad() {

		// Closes both the refresh header and the load-more footer, since either may be open when a
		// list reply arrives.
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		// Requests the next page starting at the number of rows already held, together with the
		// server's overStepCount from the last reply.
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, overStepCount, handler, 0,
				1, null);
	}

	public void doDelete(long qid) {
		loading.show();
		RenrirexApi.deleteQuestion(qid, handler);
	}

	/**
	 * Applies results from the answer and detail screens to the row at the returned position; a
	 * missing position (-1) leaves the list unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getActivity();
		if (resultCode == Activity.RESULT_OK) {

			// When the screen is being restored this result is skipped and the flag reset, so only
			// that first delivery is lost.
			if (isRestore) {
				int position = data.getIntExtra("position", -1);

				if (requestCode == FORANSWERRESULT
						&& position != -1) {
					try {
						JSONObject obj = new JSONObject(
								data.getStringExtra("answer"));
						TopAnswerInfo tInfo = new TopAnswerInfo();
						tInfo.setAnswerId(obj.optLong("answerId", 0));
						tInfo.setContent(FaceConversionUtil
								.getInstace()
								.getExpressionString(context,
										obj.optString("content", " "))
								.toString());
						tInfo.setGender(RenrirexContext.getPersonInfo()
								.getGender());
						// The answer kind is inferred from which key the returned JSON holds: pics
						// gives 1, link 2, poi 3; with none of them the mime is left unset.
						if (obj.has("pics")) {
							tInfo.setMime(1);
						} else if (obj.has("link")) {
							tInfo.setMime(2);
						} else if (obj.has("poi")) {
							tInfo.setMime(3);
						}

						tInfo.setNickName(RenrirexContext.getPersonInfo()
								.getNickName());
						tInfo.setPortrait(RenrirexContext.getPersonInfo()
								.getPortrait());
						tInfo.setUserId(RenrirexContext.getPersonInfo()
								.getUserId());
						// Builds a new list with the fresh answer first and the row's existing top
						// answers after it, then adds one to the row's answer count.
						List<TopAnswerInfo> topAnswerInfos1 = lukouadapter
								.getListData().get(position).getTopAnswers();
						List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
						topAnswerInfos.add(tInfo);
						if (topAnswerInfos1 != null
								&& topAnswerInfos1.size() > 0) {
							for (int i = 0; i < topAnswerInfos1.size(); i++) {

								topAnswerInfos.add(topAnswerInfos1.get(i));
							}

						}

						lukouadapter.getListData().get(position)
								.setTopAnswers(topAnswerInfos);
						lukouadapter.changeAnswerCount(position, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				if (requestCode == FORANQUESTIONRESULT
						&& position != -1) {
					int mAnswerCount = data.getIntExtra("mAnswerCount", 0);
					// The detail screen signals with -100 that the question is gone; the row is
					// removed and the offset reduced as after a deletion, and nothing else is
					// applied.
					if (mAnswerCount == -100) {
						current_item = current_item - 1;
						lukouadapter.getListData().remove(position);
						lukouadapter.notifyDataSetChanged();
						return;
					}
					RenriRexInfo QuestionDetail_info = (RenriRexInfo) data
							.getSerializableExtra("QuestionDetail_info");

					// The same-ask flag is copied only when the detail screen sent one, so a
					// missing extra leaves the row as it was.
					if (data.hasExtra("isSetSame")) {
						lukouadapter
								.getListData()
								.get(position)
								.setSameAsk(
										data.getBooleanExtra("isSetSame", true));
					}
					if (QuestionDetail_info != null) {
						lukouadapter.getListData()
								.get(position).getActiveSeconds();
						List<TopAnswerInfo> topAnswerInfos1 = lukouadapter
								.getListData().get(position).getTopAnswers();
						// When the row already has top answers they are replaced by a copy of the
						// detail screen's list; otherwise the detail's list is assigned directly.
						if (topAnswerInfos1 != null
								&& topAnswerInfos1.size() > 0) {
							List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();

							for (int i = 0; i < QuestionDetail_info
									.getTopAnswers().size(); i++) {

								topAnswerInfos.add(QuestionDetail_info
										.getTopAnswers().get(i));
							}
							lukouadapter.getListData().get(position)
									.setTopAnswers(topAnswerInfos);
							int answer_Num = lukouadapter.getListData()
									.get(position).getAnswerCount();
							lukouadapter.getListData().get(position)
									.setAnswerCount(answer_Num);
						} else {
							lukouadapter
									.getListData()
									.get(position)
									.setTopAnswers(
											QuestionDetail_info.getTopAnswers());
						}

					}
					// mAnswerCount is passed to the adapter as the change to the row's answer
					// count.
					lukouadapter.changeAnswerCount(position, mAnswerCount);
					lukouadapter.notifyDataSetChanged();
				}
			} else {
				isRestore = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inserts a question the user just posted at the top of the list, building it from the
	 * returned JSON and taking author name, portrait, id and gender from the signed-in profile.
	 */
	public void pushDianwenNewQuestion(Intent data) {
		RenriRexInfo info = null;
		Log.d("result::", data.getStringExtra("question"));
		try {
			JSONObject obj = new JSONObject(data.getStringExtra("question"));
			info = new RenriRexInfo();
			ArrayList<String> pics = new ArrayList<String>();
			ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();
			info.setAnonymous(obj.optBoolean("anonymous", false));
			info.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
			info.setNickName(RenrirexContext.getPersonInfo().getNickName());
			info.setUserid(RenrirexContext.getPersonInfo().getUserId());
			info.setQuestionId(obj.optLong("questionId", 0));
			info.setGender(RenrirexContext.getPersonInfo().getGender());
			// optDouble with no fallback gives NaN when the key is absent, unlike the 0 defaults
			// used in the list parser.
			info.setLat(obj.optDouble("lat"));
			info.setLng(obj.optDouble("lng"));
			info.setCreateTime(obj.optLong("createTime", 0));
			info.setContent(FaceConversionUtil
					.getInstace()
					.getExpressionString(context,
							obj.optString("content", " ")).toString());

			if (obj.has("pics")) {
				JSONArray array = obj.getJSONArray("pics");
				for (int index = 0; index < array.length(); index++) {
					String url = array.getString(index);
					pics.add(url);
				}
				info.setPics(pics);
			} else {
				info.setPics(pics);
			}
			// Here link and poi are mapped by Gson straight into their classes, instead of the
			// field-by-field reads used for list replies.
			if (obj.has("link")) {
				Gson gson = RenrirexContext.gson;
				LinkInfo link = gson.fromJson(obj.getString("link"),
						LinkInfo.class);
				info.setLink(link);
			}
			if (obj.has("poi")) {
				Gson gson = RenrirexContext.gson;
				PoiInfo poi = gson.fromJson(obj.getString("poi"),PoiInfo.class);
				info.setPoi(poi);
			}
			// A new question starts with no answers.
			info.setAnswerCount(0);
			info.setActiveSeconds(obj.optInt("activeSeconds", 0));
			if (obj.has("invitedUsers")) {
				JSONArray array = new JSONArray(obj.getJSONArray("invitedUsers")
						.toString());
				for (int index = 0; index < array.length(); index++) {
					JSONObject obj2 = new JSONObject(array.getJSONObject(index)
							.toString());
					InvitedUserInfo user = new InvitedUserInfo();
					user.setGender(obj2.optInt("gender", 0));
					user.setNickName(obj2.optString("nickName", "renrirex"));
					user.setPortrait(obj2.optString("portrait", ""));
					user.setUserId(obj2.optLong("userId", 0));
					users.add(user);
				}
				info.setInvitedUsers(users);
			} else {
				info.setInvitedUsers(users);
			}
			lukouadapter.getListData().add(0, info);
			lukouadapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setSameAsk(long questionId) {
		RenrirexApi.setSameAsk(questionId, handler);
	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.head:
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

			intent.putExtra("userId", data.get(position).getUserid());
			intent.putExtra("questionid", data.get(position).getQuestionId());
			intent.setClass(context, NewAndHotQuestionDetailActivity.class);
			intent.putExtra("position", position);
			// The detail screen receives a RenriRexInfo that carries only this row's top answers.
			RenriRexInfo renriRexInfo = new RenriRexInfo();
			renriRexInfo.setTopAnswers(lukouadapter.getListData().get(position)
					.getTopAnswers());
			intent.putExtra("renrirexInfo", renriRexInfo);
			startActivityForResult(intent,
					FORANQUESTIONRESULT);
			break;
		case R.id.content_imgs:
			intent.putExtra("userId", data.get(position).getUserid());
			intent.putExtra("questionid", data.get(position).getQuestionId());
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(context,
					ImagePreviewActivity.class);
			startActivity(intent);
			break;
		case R.id.unsure_left_layout:
			intent.putExtra("questionId", data.get(position).getQuestionId());
			intent.setClass(context, Answer.class);
			intent.putExtra("position", position);
			startActivityForResult(intent,
					FORANSWERRESULT);
			
			break;
		case R.id.tv_weizhi:
			PoiInfo poiInfo = data.get(position).getPoi();
			Intent intent2 = new Intent(context, LocationActivity.class);
			intent2.putExtra("poiInfo", poiInfo);
			intent2.putExtra("flag", 2);
			startActivity(intent2);
			break;
		// On the user's own question this button opens the delete dialog; on anyone else's it
		// marks the row as same-asked before the request is sent, and the handler undoes the mark
		// if the request fails.
		case R.id.unsure_right_layout:
			if (data.get(position).getUserid() == RenrirexContext
					.getPersonInfo().getUserId()) {
				select_item = position;
				dialog.show();
				Window wp = dialog.getWindow();
				wp.setGravity(Gravity.CENTER);
				wp.setContentView(dialog_layout);
			} else {
				// While a same-ask request is pending, further taps do nothing.
				if (!isSameAskProcessing) {
					isSameAskProcessing = true;
					isProcessingPosition = position;
					ic.setImageResource(R.drawable.ic_same_ask);
					doingSameAskImg = ic;
					lukouadapter.getListData().get(position).setSameAsk(true);
					setSameAsk(index);
				}
			}
			break;
		case R.id.invitedUsers_layout:// 头像点击
			if (index == RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", index);
				intent.setClass(context, ModifyInfoActivity.class);
				startActivity(intent);
			} else {
				intent.putExtra("userid", index);
				intent.setClass(context, PersonInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.link_title:
			// Only a URI that parseUri accepts is opened with ACTION_VIEW; anything else shows an
			// invalid-link toast.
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
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		// 友盟统计调用时长
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		// Ends the page timing that onResume started, so each visible period is reported as one
		// span.
		super.onPause();
		// 友盟统计调用时长
		MobclickAgent.onPageEnd(getClass().getName());
	}

}
