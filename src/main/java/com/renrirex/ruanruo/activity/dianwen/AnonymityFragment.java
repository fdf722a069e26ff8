/*
 * Shows a paged list of nearby anonymous questions in an XListView, loaded through
 * RenrirexApi.getNearbyQuestions and parsed in the shared HttpResponseHandler. current_item is the
 * offset of the next page: the refresh paths reset it to 0, so the success branch clears the
 * adapter before adding rows, while onLoadMore keeps it and sends back the server's overStepCount.
 * When a request fails or its reply cannot be parsed, an empty list is filled from questions
 * cached in MessageDBHelper, and a successful first page replaces that cache. Results from the
 * detail and answer screens update the row at the returned position in place, and
 * pushDianwenNewQuestion puts a newly posted question at the top. onActivityCreated must have run
 * before setUserVisibleHint receives true, because the loading dialog and the adapter are created
 * there.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.renrirex.Answer;
import com.renrirex.ruanruo.adapter.AnonymityAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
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

public class AnonymityFragment extends Fragment implements XListView.IXListViewListener,HasImgItemClicListener{

	private XListView listview;
	private Context context;
	/**
	 * Handed to the adapter at construction; onImgItemclick reads user and question ids from it by
	 * list position.
	 */
	private List<RenriRexInfo> data;
	public AnonymityAdapter lukouadapter;
	public final int RenriRexFragmentRequestCode = 99;
	/**
	 * Number of questions loaded so far, sent as the offset of the next request; after two full
	 * pages of 10 it is 20.
	 */
	private int current_item = 0;
	private final int COUNT = 10;  //条数
	/**
	 * Taken from every successful page reply and sent back only by onLoadMore; the refresh paths
	 * always send 0.
	 */
	private int overStepCount = 0;// 当前规模参数 用于判断是否进行流入  
	/**
	 * The first reply with "_c" equal to 3 is silent; later ones show the no-more toast.
	 */
	private boolean firstLoadMore = true; //标识是否第一次加载更多请求

	/**
	 * Shared by the list requests and by deleteQuestion; only replies whose ordinal is
	 * nearbyQuestions are parsed.
	 */
	HttpResponseHandler handler = new HttpResponseHandler(){

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			if(loading.isShowing()) {
				loading.dismiss();
			}
			// Cached rows are used only when the adapter list is empty, so they never mix with
			// rows already loaded.
			List<RenriRexInfo> questions =MessageDBHelper.getInstance().getDianwen(1, 2);

			if(lukouadapter.getListData().isEmpty()&&questions!=null&&!questions.isEmpty()){
				lukouadapter.addItemDatas(questions);
				lukouadapter.notifyDataSetChanged();
			}


			// Only a failed list request ends the pull header and footer and clears the double-tap
			// flag; a failed delete leaves them alone.
			if (urlOrdinal == RenrirexApi.Url.nearbyQuestions.ordinal()) {
				onLoad();
			}
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if(loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == RenrirexApi.Url.nearbyQuestions.ordinal()) {
				LogUtil.i("==- utils::" + ret);
				JSONObject result;
				try {
					result = new JSONObject(ret);
					if(result.getInt("_c")==1) {
						// 服务器停止一页所需的参数 
						overStepCount = result.optInt("overStepCount",0);
						List<RenriRexInfo> questions = new ArrayList<RenriRexInfo>();
						// A question with no "content" makes getString throw, so the whole page
						// goes to the cache fallback below instead of showing partially.
						JSONArray json_questions = new JSONArray(result.getJSONArray("questions").toString());

						for(int i = 0;i<json_questions.length();i++){
							JSONObject object = json_questions.getJSONObject(i);
							RenriRexInfo info =  new RenriRexInfo();
							info.setActiveSeconds(object.optInt("activeSeconds",0));
							info.setAnonymous(object.optBoolean("anonymous",true));
							info.setAnswerCount(object.optInt("answerCount",0));
							info.setContent(object.getString("content"));
							info.setCreateTime(object.optLong("createTime",0));
							info.setGender(object.optInt("gender", 0));
							info.setLat(object.optDouble("lat",0));
							info.setLng(object.optDouble("lng",0));
							info.setNickName(object.optString("nickName","renrirex"));
							info.setPortrait(object.optString("portrait",""));
							info.setQuestionId(object.optLong("questionId",0));
							info.setUserid(object.optLong("userId",0));
							info.setVisibility(object.optInt("visibility",0));
							questions.add(info);
						}
						
						// The list is cleared only after the page parsed, so a bad reply on
						// refresh keeps the old rows visible.
						if(current_item == 0 ){
							lukouadapter.clearListData();
						}
						
						// The page size picks the footer state: 10 rows leaves load more on; 7
						// rows turns it off and adds 7 to current_item; 0 rows turns it off and
						// shows a toast.
						if(questions.size()==0){
							listview.setPullLoadEnable(false);
							// After a refresh the cleared list must be redrawn even though nothing
							// was added.
							if(current_item == 0 ){
								lukouadapter.notifyDataSetChanged();
							}
							Toast.makeText(context, "没有更多了",  Toast.LENGTH_SHORT).show();
						}else if(questions.size()>0&&questions.size()<COUNT){
							listview.setPullLoadEnable(false);
							current_item = current_item+questions.size();
							lukouadapter.addItemDatas(questions);
							//给适配器的list 中增加了元素					 
							lukouadapter.notifyDataSetChanged();
						}else{
							listview.setPullLoadEnable(true);
							current_item = current_item+questions.size(); 
							lukouadapter.addItemDatas(questions);
							//给适配器的list 中增加了元素					 
							lukouadapter.notifyDataSetChanged();
						}

						// Only the first page is cached: a first page of 10 gives current_item 10,
						// which is cached, but a second page raises it to 20 and is skipped.
						if(current_item <= COUNT&&questions.size()>0){// 如果当前size大于COUNT  则不缓存 为了不缓存的多 
							//要先清掉 再缓存
							MessageDBHelper.getInstance().deleteAnonymity();
							MessageDBHelper.getInstance().insertDianwen(questions,2);
						}
					} else if ( result.getInt("_c") == 3 ){
						if (firstLoadMore) {
							firstLoadMore = false;
						}else{
							Toast.makeText(context, "没有更多了",  Toast.LENGTH_SHORT).show(); 
						}
					}
				} catch (JSONException e) {
					Log.d("renrirex", "JSON err " + e.getMessage());
					e.printStackTrace();

					// Same fallback as onError: cached rows fill the list only when it is empty.
					List<RenriRexInfo> questions =MessageDBHelper.getInstance().getDianwen(1, 2);
					if(lukouadapter.getListData().isEmpty()&&questions!=null&&!questions.isEmpty()){
						lukouadapter.addItemDatas(questions);
						lukouadapter.notifyDataSetChanged();
					}

				}
				// Runs after both a parsed reply and a parse failure, so the header and footer
				// always stop.
				onLoad();
			}
		}
	};
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private CustomLoadingDialog loading = null;

	/**
	 * Request codes for the answer and detail screens, matched in onActivityResult.
	 */
	private final int FORANSWERRESULT = 10;
	private final int FORANQUESTIONRESULT = 1001;

	private View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field so onActivityCreated can look up the list view.
		view  = inflater.inflate(R.layout.fragment_dianwen, null, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When recreated from saved state, the first result delivered is dropped by
		// onActivityResult, whose else branch then sets the flag back.
		if (savedInstanceState != null) {
			isRestore=false;  
		}

		data =  new ArrayList<RenriRexInfo>();
		context = getActivity();
		listview = (XListView) view.findViewById(R.id.listview);
		lukouadapter = new AnonymityAdapter(context,data);
		lukouadapter.setItemClickListener(this);
		listview.setAdapter(lukouadapter);
		listview.setXListViewListener(this);


		// Load more stays off until a full page of COUNT rows arrives.
		listview.setPullLoadEnable(false);
		loading = new CustomLoadingDialog(context);
		loading.setCanceledOnTouchOutside(false);

		// The location is read once here; onRefresh reads it again, while forRefresh,
		// forNewRadiusData and onLoadMore reuse these values.
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;

	}

	/**
	 * Stays 0 until forNewRadiusData sets it, and is then sent with every later request.
	 */
	private int newRadius;
	private boolean isRestore = true;
	private  boolean isCreate = false;

	private double currentLng = 0 ;
	private double currentLat = 0;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// isCreate makes the first visible moment start exactly one initial load; later visibility
		// changes do nothing.
		if(isVisibleToUser&&!isCreate){
			loading.show();
			RenrirexApi.getNearbyQuestions(newRadius, currentLng,  currentLat,  current_item, COUNT,  0, handler, 1, 2, null);
			isCreate = true;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	private boolean isDoubleClickRefreshing = false;
	/**
	 * This is ignored before the list view exists, and while an earlier double-tap refresh is
	 * still waiting for a reply.
	 */
	public void forRefresh(){//统一刷新
		if(listview == null || isDoubleClickRefreshing){
			return;
		}
		// Cleared in onLoad when the list reply succeeds or fails, which allows the next
		// double-tap refresh.
		isDoubleClickRefreshing = true ;
		// Opens the refresh header to 70 density units, e.g. 140 pixels at density 2.
		listview.updateHeaderHeight(RenrirexContext.density * 70, true);
		current_item = 0;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng,  currentLat,  current_item, COUNT,  0, handler, 1, 2, null);
	}
	
	/**
	 * Unlike forRefresh, this has no guard, so the list view must already exist; the radius is
	 * kept for all later requests.
	 */
	public void forNewRadiusData(int radius){
		newRadius = radius;
		listview.updateHeaderHeight(RenrirexContext.density * 70, true);
		current_item = 0;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng,  currentLat,  current_item, COUNT,  0, handler, 1, 2, null);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh starts again from offset 0 and also picks up the current location.
		current_item = 0;
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		RenrirexApi.getNearbyQuestions(newRadius, currentLng,  currentLat,  current_item, COUNT,  0, handler, 1, 2, null);
		
	}
	/**
	 * Ends both the refresh header and the load-more footer, since either gesture may have started
	 * the request.
	 */
	private void onLoad() {
		isDoubleClickRefreshing = false;
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		// current_item is not reset, so the reply is appended after the rows already shown.
		RenrirexApi.getNearbyQuestions(newRadius, currentLng,  currentLat,  current_item, COUNT,  overStepCount, handler, 1, 2, null);

	}

	public void doDelete(long qid){
		loading.show();
		// The shared handler only dismisses the dialog for this reply; neither branch parses a
		// delete response.
		RenrirexApi.deleteQuestion(qid, handler);
	}

	//adapter底部intent 执行结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored and passed straight to super.
		if (resultCode == Activity.RESULT_OK) {
			if (isRestore) {
				int position = -1 ;
				switch (requestCode) {
				case FORANSWERRESULT:
					position = data.getIntExtra("position", -1);
					// A missing position means the row to update is unknown, so nothing changes.
					if(position != -1)
					{
						try {
							// The answer combines the returned JSON with the current user's
							// profile; mime is 1 for pics, 2 for link, 3 for poi, the first
							// present key winning, and otherwise keeps its default.
							JSONObject obj =new JSONObject(data.getStringExtra("answer"));
							TopAnswerInfo tInfo = new TopAnswerInfo();
							tInfo.setAnswerId(obj.optLong("answerId", 0));
							tInfo.setContent(FaceConversionUtil.getInstace()
									.getExpressionString(context, obj.optString("content"," ")).toString());
							tInfo.setGender(RenrirexContext.getPersonInfo().getGender());
							if(obj.has("pics")){
								tInfo.setMime(1);
							}else if(obj.has("link")){
								tInfo.setMime(2);
							}else if(obj.has("poi")){
								tInfo.setMime(3);
							}
							tInfo.setNickName(RenrirexContext.getPersonInfo().getNickName());
							tInfo.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
							tInfo.setUserId(RenrirexContext.getPersonInfo().getUserId());
							// The new answer is put first: existing top answers [a, b] become
							// [new, a, b], and the row's answer count goes up by 1.
							List<TopAnswerInfo> topAnswerInfos1 = ((RenriRexInfo) lukouadapter.getListData().get(position)).getTopAnswers();
							// 新答案放在最前面
							List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
							topAnswerInfos.add(tInfo);
							if(topAnswerInfos1 !=null&&topAnswerInfos1.size()>0){
								for(int i = 0 ; i<topAnswerInfos1.size();i++){
									topAnswerInfos.add(topAnswerInfos1.get(i));
								}
							}

							((RenriRexInfo) lukouadapter.getListData().get(position)).setTopAnswers(topAnswerInfos);
							lukouadapter.changeAnswerCount(position,1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case FORANQUESTIONRESULT:
					position = data.getIntExtra("position", -1);
					if(position != -1)
					{
						int mAnswerCount = data.getIntExtra("mAnswerCount",0);
						// A count of -100 means the question should leave the list; the early
						// return skips super.onActivityResult.
						if(mAnswerCount == -100){
							lukouadapter.getListData().remove(position);
							lukouadapter.notifyDataSetChanged();
							return ;
						}

						RenriRexInfo QuestionDetail_info = (RenriRexInfo)	data.getSerializableExtra("QuestionDetail_info");
						// When the row already has top answers they are replaced by a copy of the
						// detail screen's list; otherwise that list is assigned as it is.
						if(QuestionDetail_info!=null){
							((RenriRexInfo) lukouadapter.getListData().get(position)).getActiveSeconds();
							List<TopAnswerInfo> topAnswerInfos1 = ((RenriRexInfo) lukouadapter.getListData().get(position)).getTopAnswers();
							if(topAnswerInfos1 !=null&&topAnswerInfos1.size()>0){
								List<TopAnswerInfo> topAnswerInfos = new ArrayList<TopAnswerInfo>();
								for(int i = 0 ; i<QuestionDetail_info.getTopAnswers().size();i++){
									topAnswerInfos.add(QuestionDetail_info.getTopAnswers().get(i));
								}
								((RenriRexInfo) lukouadapter.getListData().get(position)).setTopAnswers(topAnswerInfos);
								int answer_Num = ((RenriRexInfo) lukouadapter.getListData().get(position)).getAnswerCount();
								((RenriRexInfo) lukouadapter.getListData().get(position)).setAnswerCount(answer_Num);
							}else{
								((RenriRexInfo) lukouadapter.getListData().get(position)).setTopAnswers(QuestionDetail_info.getTopAnswers());//答案集合
							}
						}
						// The returned count is passed on even when no QuestionDetail_info came
						// back.
						lukouadapter.changeAnswerCount(position,mAnswerCount);
						lukouadapter.notifyDataSetChanged();
					}
					break;
				}
			}else{
				isRestore=true; 
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a row from the "question" JSON plus the current user's profile and puts it at index 0
	 * with an answer count of 0; current_item is left unchanged.
	 */
	public void pushDianwenNewQuestion(Intent data){
		Log.d("result::", data.getStringExtra("question"));
		try {
			JSONObject obj =new JSONObject(data.getStringExtra("question"));
			RenriRexInfo info = new RenriRexInfo();
			ArrayList<String> pics = new ArrayList<String>();
			ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();
			info.setAnonymous(obj.optBoolean("anonymous", false));
			info.setPortrait(RenrirexContext.getPersonInfo().getPortrait());
			info.setNickName(RenrirexContext.getPersonInfo().getNickName());
			info.setUserid(RenrirexContext.getPersonInfo().getUserId());   			
			info.setQuestionId(obj.optLong("questionId", 0));
			info.setGender(RenrirexContext.getPersonInfo().getGender());
			// Without a default, optDouble gives NaN when the key is missing.
			info.setLat(obj.optDouble("lat"));
			info.setLng(obj.optDouble("lng"));
			info.setCreateTime(obj.optLong("createTime",0));
			info.setContent(FaceConversionUtil.getInstace()
					.getExpressionString(context, obj.optString("content"," ")).toString());
			// pics and invited users are always set, as an empty list when the key is absent.
			if(obj.has("pics")){
				JSONArray array = obj.getJSONArray("pics");
				for(int index = 0;index < array.length();index++){
					String url = array.getString(index);
					pics.add(url);
				}
				info.setPics(pics);
			}else{
				info.setPics(pics);
			}
			if(obj.has("link")){
				// link and poi are read from their string form and mapped by the shared Gson
				// instance.
				info.setLink(RenrirexContext.gson.fromJson(obj.getString("link"), LinkInfo.class));
			}
			if(obj.has("poi")){
				info.setPoi(RenrirexContext.gson.fromJson(obj.getString("poi"), PoiInfo.class));
			}
			info.setAnswerCount(0);
			info.setActiveSeconds(obj.optInt("activeSeconds",0));
			if(obj.has("invitedUsers")){
				JSONArray array = new JSONArray(obj.getJSONArray("invitedUsers").toString());
				for(int index = 0;index < array.length();index++){
					JSONObject obj1 = new JSONObject(array.getJSONObject(index).toString());
					InvitedUserInfo user = new InvitedUserInfo();
					user.setGender(obj1.optInt("gender", 0));
					user.setNickName(obj1.optString("nickName","renrirex"));
					user.setPortrait(obj1.optString("portrait",""));
					user.setUserId(obj1.optLong("userId",0));
					users.add(user);
				}
				info.setInvitedUsers(users);
			}else{
				info.setInvitedUsers(users);
			}

			lukouadapter.getListData().add(0, info);
			lukouadapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent() ;
		// A tap on the container opens the detail screen and a tap on unsure_left_layout opens the
		// answer screen; both pass position so the result can update that row, and any other id
		// does nothing.
		switch (id) {
		case R.id.container:   // 跳转到问题详情
			intent.putExtra("userId", data.get(position).getUserid());
			intent.putExtra("questionid",data.get(position).getQuestionId());  
			intent.setClass(context, AnonymityQuestionDetailActivity.class);
			intent.putExtra("position", position);
			// Only the top answers are sent to the detail screen, wrapped in a fresh RenriRexInfo.
			RenriRexInfo renriRexInfo = new RenriRexInfo();
			renriRexInfo.setTopAnswers(((RenriRexInfo) lukouadapter.getListData().get(
					position)).getTopAnswers());
			intent.putExtra("renrirexInfo",renriRexInfo);
			startActivityForResult(intent, FORANQUESTIONRESULT);
			break;
		case R.id.unsure_left_layout:
			intent.putExtra("questionId",data.get(position).getQuestionId()); 
			intent.setClass(context, Answer.class);
			intent.putExtra("position", position);
			intent.putExtra("isanonymity", true);
			startActivityForResult(intent, FORANSWERRESULT);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		// Page tracking by class name, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
	
	
}
