/*
 * Shows a paged, pull-to-refresh list of nearby questions inside a Fragment and handles the
 * actions on each row. Every network request answers through the one shared handler, which tells
 * calls apart by the Url ordinal and updates the adapter's list, the paging offset current_item
 * and several busy flags. Pages are fetched COUNT at a time from offset current_item, a refresh
 * resets the offset to 0, and a successful first page is written to the local database so it can
 * be shown when a later load fails. Row taps arrive through onImgItemclick and open other screens,
 * send an optimistic same-ask mark, or start a confirm-then-delete flow. onCreateView must run
 * before onActivityCreated, which builds the list, dialog and adapter and sends the first request.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.webservice.RenrirexApi.Url;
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
 * Serves as click listener for the delete dialog's two buttons, as refresh and load-more listener
 * for the list, and as the adapter's listener for taps on views inside a row.
 */
public class DianwenNewFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener, HasImgItemClicListener {
	static private final String TAG = DianwenNewFragment.class.getSimpleName();

	private XListView listview;
	public EventShowAdapter lukouadapter;

	private List<RenriRexInfo> data;
	private Context context;

	public final int RenriRexFragmentRequestCode = 99;

	private Dialog dialog;
	private View dialog_layout;
	private TextView confirm;
	private TextView cancle;

	/**
	 * Row chosen for deletion, set when the dialog opens; both the confirm button and the delete
	 * success callback read it, so it must still point at the same row when the server answers.
	 */
	private int select_item;
	/**
	 * Count of rows loaded so far, sent as the offset of the next page; it grows by each page's
	 * size and drops by one for each deleted row.
	 */
	private int current_item = 0;
	private final int COUNT = 10;
	/**
	 * Taken from the last successful page and sent only by onLoadMore; every refresh path sends 0
	 * instead.
	 */
	private int overStepCount = 0; // 超跟随的数量
	/**
	 * True while the delete dialog or its request is pending; cleared on cancel and on any delete
	 * response, success or error.
	 */
	private boolean isDelete = false;
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable arg0) {
			// Any request may have shown the loading dialog, so every response dismisses it first.
			if (loading.isShowing()) {
				loading.dismiss();
			}

			// A failed page load falls back to the cached first page, but only when the list is
			// empty, so cached rows are never mixed into live ones.
			if (urlOrdinal == Url.nearbyQuestions.ordinal()) {

				isDoubleClickRefreshing = false; // 没有刷新

				List<RenriRexInfo> questions = MessageDBHelper.getInstance()
						.getDianwen(0, 0);
				if (lukouadapter.getListData().isEmpty() && questions != null
						&& !questions.isEmpty()) {

					lukouadapter.addItemDatas(questions);

					lukouadapter.notifyDataSetChanged();
				}
				onLoad();
			}
			// Undoes the optimistic mark made in onImgItemclick: icon back, flag false, count
			// minus one. Example: a count of 5 became 6 on the tap and returns to 5. The size
			// check skips the undo if the list has shrunk below that row meanwhile.
			if (urlOrdinal == Url.setSameAsk.ordinal()) {
				if (lukouadapter.getListData().size() > isProcessingPosition) {
					if (doingSameAskImg != null)
						doingSameAskImg.setImageResource(R.drawable.ic_unsame_ask);
					lukouadapter.getListData().get(isProcessingPosition)
							.setSameAsk(false);
					lukouadapter.getListData().get(isProcessingPosition)
							.setSameAskCount(
									lukouadapter.getListData()
											.get(isProcessingPosition)
											.getSameAskCount() - 1);
					lukouadapter.notifyDataSetChanged();
				}
				isSameAskProcessing = false;
				superToast("请检查网络后重试...");
			}
			if (urlOrdinal == Url.deleteQuestion.ordinal()) {
				isDelete = false;
			}

			super.onError(urlOrdinal, arg0);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {

			if (loading.isShowing()) {
				loading.dismiss();
			}

			if (urlOrdinal == Url.deleteQuestion.ordinal()) {
				isDelete = false;
				try {
					JSONObject jsonobj = new JSONObject(ret);
					// A _c of 1 removes the row at select_item and lowers the offset, so with 20
					// rows loaded the next page starts at 19, matching the rows still shown; any
					// other code only shows a toast.
					if (jsonobj.getInt("_c") == 1) {
						current_item -= 1;

						lukouadapter.getListData().remove(select_item);
						lukouadapter.notifyDataSetChanged();
						superToast("删除成功");
					} else {
						superToast("删除失败");
					}

				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
			if (urlOrdinal == Url.setSameAsk.ordinal()) {
				isSameAskProcessing = false;
				try {
					JSONObject json = new JSONObject(ret);
					// Any _c other than 1 counts as a failure and is reverted the same way as in
					// onError.
					if (1 != json.getInt("_c")) {
						if (lukouadapter.getListData().size() > isProcessingPosition) {
							if (doingSameAskImg != null)
								doingSameAskImg
										.setImageResource(R.drawable.ic_unsame_ask);
							lukouadapter.getListData()
									.get(isProcessingPosition).setSameAsk(false);
							lukouadapter
									.getListData()
									.get(isProcessingPosition)
									.setSameAskCount(
											lukouadapter
													.getListData()
													.get(isProcessingPosition)
													.getSameAskCount() - 1);
							lukouadapter.notifyDataSetChanged();
						}

						superToast("请检查网络后重试...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == Url.nearbyQuestions.ordinal()) {
				// Clearing this lets forRefresh and forNewRadiusData send again.
				isDoubleClickRefreshing = false; // 没有刷新

				LogUtil.i("==- utils::" + ret);
				try {
					JSONObject result = new JSONObject(ret);
					if (result.getInt("_c") == 1) {

						overStepCount = result.optInt("overStepCount", 0);

						List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
						JSONArray json_questions = new JSONArray(result
								.getJSONArray("questions").toString());
						for (int i = 0; i < json_questions.length(); i++) {
							JSONObject object = json_questions.getJSONObject(i);

							RenriRexInfo info = new RenriRexInfo();
							ArrayList<String> pics = new ArrayList<String>();

							info.setActiveSeconds(object.optInt(
									"activeSeconds", 0));
							info.setAnonymous(object.optBoolean("anonymous",
									false));
							info.setAnswerCount(object.optInt("answerCount", 0));
							// content is read with getString, so a question without it throws
							// JSONException and the whole page goes to the catch block below.
							info.setContent(object.getString("content"));
							info.setCreateTime(object
									.optLong("createTime", 0L));
							info.setGender(object.optInt("gender", 0));

							info.setSameAsk(object.optBoolean("sameAsk"));
							info.setSameAskCount(object.optInt("sameAskCount"));
							info.setLat(object.optDouble("lat", 0));
							info.setLng(object.optDouble("lng", 0));
							info.setNickName(object.optString("nickName",
									"renrirex"));
							info.setTalentStatus(object.optInt("talentStatus",
									0));

							// pics is set in both branches, empty when the key is absent, so
							// parsed rows never hold null pics.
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
									.optLong("questionId", 0L));
							info.setUserid(object.optLong("userId", 0L));
							info.setVisibility(object.optInt("visibility", 0));
							if (object.has("topic"))
								info.setTopic(object.getString("topic"));

							questions.add(info);
						}
						// 判断是否从第一页开始加载
						if (current_item == 0) {
							// A first page replaces the list; later pages are appended.
							lukouadapter.clearListData();
						}
						// A page shorter than ten rows is taken as the last one and turns
						// pull-to-load off, while ten or more leaves it on. Example: 7 rows at
						// offset 20 make current_item 27 and stop further loads. An empty page
						// only shows a toast, redrawing when it was a first page so the cleared
						// list is shown.
						if (questions.size() == 0) {
							listview.setPullLoadEnable(false);
							if (current_item == 0) {
								lukouadapter.notifyDataSetChanged();
							}
							superToast("没有更多了");
						} else if (questions.size() > 0
								&& questions.size() < 10) {
							listview.setPullLoadEnable(false);
							current_item += questions.size();
							lukouadapter.addItemDatas(questions);

							lukouadapter.notifyDataSetChanged();
						} else { // >= 10
							listview.setPullLoadEnable(true);
							current_item += questions.size();
							lukouadapter.addItemDatas(questions);
							lukouadapter.notifyDataSetChanged();
						}
						// 进行数据的缓存..
						if (current_item == questions.size() && questions.size() > 0) {
							MessageDBHelper.getInstance().deleteDianwen();
							MessageDBHelper.getInstance().insertDianwen(
									questions, 0);
						}
					}else if(result.getInt("_c") == 3){
						if(current_item == 0){
							superToast("没有晒晒");
						}else{
							superToast("没有更多了");	
						}
					}
				} catch (JSONException e) {
					Log.d("renrirex", "JSON err " + e.getMessage());
					e.printStackTrace();

					// A response that can't be parsed uses the same cache fallback as a network
					// error.
					List<RenriRexInfo> questions = MessageDBHelper.getInstance()
							.getDianwen(0, 0);
					if (lukouadapter.getListData().isEmpty()
							&& questions != null && !questions.isEmpty()) {

						lukouadapter.addItemDatas(questions);

						lukouadapter.notifyDataSetChanged();
					}
				}
				// Runs for every nearbyQuestions response, parse failure included, so the header
				// and footer spinners always stop.
				onLoad();
			}

		}
	};

	private CustomLoadingDialog loading = null;

	/**
	 * Stays 0 until forNewRadiusData sets it; every request after that uses the new value.
	 */
	private int newRadius;
	private final int FORSHOW = 10;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent and kept in view so onActivityCreated can find the list in it.
		view = inflater.inflate(R.layout.fragment_dianwen, null, false);

		return view;
	}

	private double currentLng = 0.0;
	private double currentLat = 0.0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			isRestore = false;
		}
		// This list is the one handed to the adapter below.
		data = new ArrayList<RenriRexInfo>();
		context = getActivity();

		// One dialog is built here and reused; its content is set each time it is shown.
		dialog = new AlertDialog.Builder(context).create();
		dialog_layout = View.inflate(context,
				R.layout.dialog_renrirex_fragment_item_delete, null);
		confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
		cancle.setOnClickListener(this);

		listview = (XListView) view.findViewById(R.id.listview);
		lukouadapter = new EventShowAdapter(context, data);
		lukouadapter.setItemClickListener(this);
		listview.setAdapter(lukouadapter);
		listview.setXListViewListener(this);
		// Load-more stays off until a page of ten or more rows arrives.
		listview.setPullLoadEnable(false);

		loading = new CustomLoadingDialog(context);
		loading.setCanceledOnTouchOutside(false);

		loading.show();
		// Location is read here and in onRefresh only; forRefresh, forNewRadiusData and onLoadMore
		// reuse these stored values.
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, 0, handler, 0, 0, null);

	}

	/**
	 * Reloads from offset 0 with the stored coordinates and opens the header by 70 times the
	 * screen density. isDoubleClickRefreshing drops repeat calls until the handler's
	 * nearbyQuestions callback clears it; a null listview means the view isn't built yet.
	 */
	public void forRefresh() {
		if (listview != null && isDoubleClickRefreshing == false) {
			isDoubleClickRefreshing = true;

			listview.updateHeaderHeight(70 * RenrirexContext.density, true);

			current_item = 0;
			RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
					current_item, COUNT, 0, handler, 0, 0, null);
		}
	}

	private Toast superToast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
	 * it.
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
		// Deletes the question at select_item; isDelete stays true until the handler answers.
		case R.id.confirm:
			dialog.dismiss();
			doDelete(lukouadapter.getListData().get(select_item)
					.getQuestionId());
			break;
		case R.id.cancle:
			isDelete = false;
			dialog.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Same guard and reset as forRefresh, but also stores the radius used by every later request,
	 * onRefresh and onLoadMore included.
	 */
	public void forNewRadiusData(int radius) {
		if (isDoubleClickRefreshing == false) {
			isDoubleClickRefreshing = true; // 进入了刷新

			newRadius = radius;

			listview.updateHeaderHeight(70 * RenrirexContext.density, true);

			current_item = 0;

			RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
					current_item, COUNT, 0, handler, 0, 0, null);
		}
	}

	/**
	 * Pull-to-refresh path: unlike forRefresh it has no busy guard and re-reads the location
	 * before asking for the first page.
	 */
	@Override
	public void onRefresh() {
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, 0, handler, 0, 0, null);
	}

	/**
	 * Ends both spinner states whichever one was active.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	/**
	 * Continues from current_item, the only request that sends the stored overStepCount.
	 */
	@Override
	public void onLoadMore() {
		RenrirexApi.getNearbyQuestions(newRadius, currentLng, currentLat,
				current_item, COUNT, overStepCount, handler, 0, 0, null);
	}

	public void doDelete(long qid) {
		// The loading dialog is dismissed by whichever handler callback answers.
		loading.show();
		RenrirexApi.deleteQuestion(qid, handler);
	}

	private boolean isRestore = true;
	private boolean isSameAskProcessing = false;
	/**
	 * Row of the pending same-ask request; isSameAskProcessing allows only one such request at a
	 * time.
	 */
	private int isProcessingPosition;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Activity activity = getActivity();
		if (resultCode == Activity.RESULT_OK) {
			// Only request code 10 with a position still inside the list is applied: the isDelete
			// extra removes the row and lowers the offset, otherwise changedInfo marks the row
			// same-asked with the returned count.
			if (isRestore && data != null) {
				Bundle extras = data.getExtras();
				int position = extras.getInt("position");
				if (requestCode == 10
						&& position < lukouadapter.getListData().size()) {
					if (extras.getBoolean("isDelete") == true) {
						current_item -= 1;
						lukouadapter.getListData().remove(position);
						lukouadapter.notifyDataSetChanged();
					} else if (data.hasExtra("changedInfo")) {
						lukouadapter.getListData().get(position)
								.setSameAsk(true);
						lukouadapter.getListData().get(position)
								.setSameAskCount(extras.getInt("changedInfo"));
						lukouadapter.notifyDataSetChanged();
					}
				}
			} else {
				// Reached when a result was skipped or carried no data; either way isRestore is
				// set back to true.
				isRestore = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a row from the JSON in the question extra, filling author fields from the logged-in
	 * user's profile, and puts it at the top of the list.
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
			info.setQuestionId(obj.optLong("questionId", 0L));

			info.setGender(RenrirexContext.getPersonInfo().getGender());
			info.setLat(obj.optDouble("lat"));
			info.setLng(obj.optDouble("lng"));
			info.setCreateTime(obj.optLong("createTime", 0L));
			// Content goes through the face-conversion utility and is stored as its string form;
			// missing content becomes a single space.
			info.setContent(FaceConversionUtil.getInstace()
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
			info.setAnswerCount(0);
			info.setActiveSeconds(obj.optInt("activeSeconds", 0));
			if (obj.has("topic")) {
				info.setTopic(obj.optString("topic"));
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

	/**
	 * Icon of the row whose same-ask request is pending, reset to the unmarked image if the
	 * request fails.
	 */
	private ImageView doingSameAskImg = null;
	private boolean isDoubleClickRefreshing = false;

	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		// id names the tapped view; index and url mean different things per case: a user id for
		// the head, an image index for pictures, the question id for same-ask, and url carries the
		// topic for show_topic.
		switch (id) {
		case R.id.head:
			// Tapping one's own avatar opens the profile editor; anyone else's opens their
			// profile.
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

		case R.id.content_imgs:

			intent.putExtra("userId", data.get(position).getUserid());
			intent.putExtra("questionid", data.get(position).getQuestionId());
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(context, ImagePreviewActivity.class);
			startActivity(intent);

			break;
		case R.id.show_topic:
			intent.setClass(context, SameTopicShowActivity.class);
			intent.putExtra("topic", url);
			startActivity(intent);
			break;

		case R.id.show_d_img:
			// Rows already marked only show a toast. Otherwise the mark and count change at once,
			// the icon animates, and index is sent as the question id; the handler reverts on
			// failure. Taps while a request is pending are ignored.
			if (isSameAskProcessing == false) {
				if (lukouadapter.getListData().get(position).isSameAsk()) {
					superToast("你已经赞过了哦");
					return;
				}
				// The animation is loaded once and reused.
				if (btnAnim == null) {
					btnAnim = AnimationUtils.loadAnimation(context,
							R.anim.anim_ding);
				}
				isSameAskProcessing = true;
				isProcessingPosition = position;

				ic.setImageResource(R.drawable.ic_same_ask);
				ic.startAnimation(btnAnim);

				doingSameAskImg = ic;

				lukouadapter.getListData().get(position).setSameAsk(true);
				lukouadapter.getListData()
						.get(position)
						.setSameAskCount(
								lukouadapter.getListData().get(position)
										.getSameAskCount() + 1);
				lukouadapter.notifyDataSetChanged();

				setSameAsk(index);

			}
			break;
		case R.id.unsure_right_layout:

			// One's own question opens the delete confirmation; another user's starts a chat with
			// them.
			if (data.get(position).getUserid() == RenrirexContext.getPersonInfo()
					.getUserId()) {
				// A second tap while the dialog is showing does nothing, so select_item keeps the
				// first choice.
				if (isDelete && dialog.isShowing()) {
					// 删除对话框已在显示
				} else {
					isDelete = true;
					select_item = position;
					dialog.show();
					Window window = dialog.getWindow();
					window.setGravity(Gravity.CENTER);
					// The custom layout replaces the dialog's content after show().
					window.setContentView(dialog_layout);
				}
			} else {
				LetterSession session = new LetterSession();
				session.setUid(((RenriRexInfo) lukouadapter.getListData().get(
						position)).getUserid());
				session.setGender(((RenriRexInfo) lukouadapter.getListData().get(
						position)).getGender());
				session.setName(((RenriRexInfo) lukouadapter.getListData().get(
						position)).getNickName());

				session.setPortrait(((RenriRexInfo) lukouadapter.getListData()
						.get(position)).getPortrait());
				session.setAccount(RenrirexContext.getPersonInfo().getUserId());

				// The session goes to the chat screen as Gson JSON, with the question's first
				// picture name added when it has one.
				String sessionjson = new Gson().toJson(session);
				intent.putExtra("session", sessionjson);
				if (((RenriRexInfo) lukouadapter.getListData().get(position))
						.getPics() != null
						&& ((RenriRexInfo) lukouadapter.getListData()
								.get(position)).getPics().size() > 0) {
					intent.putExtra(
							"showImgName",
							(String) ((RenriRexInfo) lukouadapter.getListData()
									.get(position)).getPics().get(0));
				}

				intent.setClass(context, ChatActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	private Animation btnAnim = null;

	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		// Starts analytics page timing, ended in onPause.
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}


}
