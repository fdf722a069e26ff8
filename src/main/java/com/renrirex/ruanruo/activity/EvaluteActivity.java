/*
 * Shows the evaluations of the user whose id arrives in the launching intent, fetched ten at a
 * time with pull-to-refresh and load-more, and lets the viewer post, delete, agree with or
 * withdraw agreement from entries. Every request goes through the single shared handler, which
 * branches on the request's URL ordinal. Clicks record the affected list position in
 * select_item_evaluate, and the responses read it back. A posted evaluation comes back from
 * PushEvaluteActivity as JSON and is put at the top of the list.
 */
package com.renrirex.ruanruo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.renrirex.PushEvaluteActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.EvaluateAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.EvaluateInfo;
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

public class EvaluteActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener,HasImgItemClicListener{

	/**
	 * uId is the owner of the listed evaluations, and it is the id sent with every request.
	 * evaluate_list is the list given to the adapter, which later reads and changes it through
	 * getListData().
	 */
	private ImageView back;	
	private XListView listview;
	private EvaluateAdapter evaluateAdapter;
	private LinearLayout evaluate_layout;
	private long uId;
	private ArrayList<EvaluateInfo> evaluate_list;
	private Gson gson = new Gson();
	private CustomLoadingDialog loading = null;
	/**上次评价ID*/
	private long last_evaluate_id = 0;
	/**当前选中的评价*/
	private int select_item_evaluate;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		isRestore = false;
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RenrirexContext.addActivity(this);
		
		setContentView(R.layout.activity_evaluate_list);
		// This line requires the intent to carry extras; a missing "userId" reads as 0.
		uId = getIntent().getExtras().getLong("userId",0);
	
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		noNearEvent = (ImageView) findViewById(R.id.no_near_event);
		
		evaluate_layout = (LinearLayout)findViewById(R.id.evaluate_layout);
		evaluate_layout.setOnClickListener(this);
		// The "add evaluation" entry is hidden when viewing one's own evaluations. INVISIBLE keeps
		// its space in the layout.
		if(uId == RenrirexContext.getPersonInfo().getUserId()){
			evaluate_layout.setVisibility(View.INVISIBLE);
		}
		
		listview = (XListView)findViewById(R.id.listview);
		
		evaluate_list = new ArrayList<EvaluateInfo>();
		evaluateAdapter = new EvaluateAdapter(this,evaluate_list);
		evaluateAdapter.setItemClickListener(EvaluteActivity.this);
		listview.setAdapter(evaluateAdapter);
		listview.setXListViewListener(this);
		// Load-more stays off until a response returns a full page of ten.
		listview.setPullLoadEnable(false);
		
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		
		// A cursor of 0 asks for the first page. With last_evaluate_id also 0, the success branch
		// clears the list before filling it.
		doGetEvaluateList(uId, 0, 0);
	}
	
	/**
	 * This is the empty-state image, shown by isNotData(true) when the list has nothing to
	 * display.
	 */
	private ImageView noNearEvent = null;
	
	private void isNotData(boolean isNot){
		if(isNot)
			noNearEvent.setVisibility(View.VISIBLE);
		else
			noNearEvent.setVisibility(View.GONE);	
	}
	
	public void onClick(View paramView)
	{
		int id = paramView.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.evaluate_layout:
			intent.setClass(this, PushEvaluteActivity.class);
			intent.putExtra("userid", uId);
			// Request code 0. The new entry returns in onActivityResult under "return-data".
			startActivityForResult(intent,0);
			break;			
		default:
			break;
		}
	
	}

	/**
	 * onRestoreInstanceState sets this flag to false, so the next RESULT_OK is skipped once and
	 * the flag is set back to true.
	 */
	private boolean isRestore = true;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Activity.RESULT_OK==resultCode){
			if(isRestore){
				isNotData(false);
				//加在列表最上面
				EvaluateInfo info = gson.fromJson(data.getStringExtra("return-data"), EvaluateInfo.class);
				evaluateAdapter.getListData().add(0,info);
				evaluateAdapter.notifyDataSetChanged();	
			}else
				isRestore = true;
		}
	}
	/**
	 * 获取该用户的评价
	 * @param uid
	 */
	private void doGetEvaluateList(long uid,long eid,long lastId){
		loading.show();
		// Requests a page of ten. lastId is the id of the last evaluation already shown, and 0
		// means start from the top.
		RenrirexApi.getEvaluates(uid,eid,lastId,10,handler);
	}
	/**
	 * 赞同评价
	 */
	private void doEvaluateAgree(long tid,long eid){
		loading.show();
		// The current user's stored longitude and latitude go with the agree request.
		RenrirexApi.agreeEvaluate(tid, eid,RenrirexContext.getPersonInfo().getLng(),RenrirexContext.getPersonInfo().getLat(), handler);
	}
	/**
	 * 取消赞同评价
	 */
	private void doEvaluateDisAgree(long tid,long eid){
		loading.show();
		RenrirexApi.cancelAgreeEvaluate(tid, eid, handler);
	}
	
	/**
	 * Ends whichever pull animation is running. Both handler callbacks call it so that the list
	 * never stays stuck in a loading state.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
    }
	//刷新
	@Override
	public void onRefresh() {
		// Resetting the cursor makes the success handler replace the list instead of appending to
		// it.
		last_evaluate_id = 0;
		doGetEvaluateList(uId, 0, 0);
	}
	//加载更多
	@Override
	public void onLoadMore() {
		doGetEvaluateList(uId, 0, last_evaluate_id);
	}
	
	@Override
	public void onImgItemclick(int position,int id,long index,String url, ImageView ic) {
		Intent intent = new Intent();
		
		switch (id) {
		case R.id.head:
			// The viewer's own avatar opens the edit screen, and anyone else's opens their
			// profile.
			if(index != RenrirexContext.getPersonInfo().getUserId()){
				intent.putExtra("userid", index);
				intent.setClass(EvaluteActivity.this, PersonInfoActivity.class);
				startActivity(intent);
			}else{
				intent.putExtra("userid", index);
				intent.setClass(EvaluteActivity.this, ModifyInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.content_imgs:
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(this, ImagePreviewActivity.class);
			startActivity(intent);
			break;
		case R.id.evaluate_layout_delete:
			select_item_evaluate = position;
			deleteEvaluate(index);
			break;
		case R.id.evaluate_icon:
			select_item_evaluate = position;
			// The agree icon toggles: an already-agreed entry sends a cancel request, and any
			// other entry sends an agree request.
			if(evaluateAdapter.getListData().get(select_item_evaluate).isAgreed()){
				doEvaluateDisAgree(uId,evaluateAdapter.getListData().get(select_item_evaluate).getEvaluateId());
			}else{
				doEvaluateAgree(uId,evaluateAdapter.getListData().get(select_item_evaluate).getEvaluateId());
			}
			break;
		default:
			break;
		}
	}

	private void deleteEvaluate(long evaluateID){
		loading.show();
		RenrirexApi.deleteEvaluate(evaluateID,uId,handler);
	}

	private boolean isResultOk(String content){
		try{
			// A response counts as successful only when its "_c" field equals 1. Malformed JSON or
			// a missing field returns false.
			return new JSONObject(content).getInt("_c") == 1;
		}catch(JSONException e){
			return false;
		}
	}
	
	 HttpResponseHandler handler= new HttpResponseHandler() {
		 
	        @Override
	        public void onError(int urlOrdinal, Throwable error) {
	        	if (loading.isShowing())
	        		loading.dismiss();
	        	// Only a failed list fetch with nothing loaded shows the empty-state image. Other
	        	// failed requests leave the list as it is.
	        	if(urlOrdinal == RenrirexApi.Url.getEvaluates.ordinal()){
		        	if(evaluateAdapter.getListData().isEmpty()){
		        		isNotData(true);
		        	}
	        	}
	        	onLoad();
	            super.onError(urlOrdinal, error);
	        }
	       
	        @Override
	        public void onSuccess(int urlOrdinal, String content) {
	        	if (loading.isShowing())
	        		loading.dismiss();
	        	onLoad();
	        	if(urlOrdinal == RenrirexApi.Url.deleteEvaluate.ordinal() && isResultOk(content)){
	        		// This removes the row whose position was stored when delete was clicked.
	        		evaluateAdapter.getListData().remove(select_item_evaluate);
	        		evaluateAdapter.notifyDataSetChanged();	
	        		if(evaluateAdapter.getListData().isEmpty()){
	        			isNotData(true);
	        		}
	        	}
        		if(urlOrdinal == RenrirexApi.Url.agreeEvaluate.ordinal() && isResultOk(content)){
        			// Any exception here, such as the stored position no longer being in the list,
        			// is only printed, and the count stays unchanged.
        			try{
		        		evaluateAdapter.getListData().get(select_item_evaluate).setAgreed(true);
		        		// The agree count is updated on the device (plus one here, minus one on
		        		// cancel) instead of being fetched again.
		        		evaluateAdapter.getListData().get(select_item_evaluate).setAgreeCount(evaluateAdapter.getListData().get(select_item_evaluate).getAgreeCount() + 1);
		        		evaluateAdapter.notifyDataSetChanged();	
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        		}
        		if(urlOrdinal == RenrirexApi.Url.cancelAgreeEvaluate.ordinal() && isResultOk(content)){
        			try{
        				evaluateAdapter.getListData().get(select_item_evaluate).setAgreed(false);
        				evaluateAdapter.getListData().get(select_item_evaluate).setAgreeCount(evaluateAdapter.getListData().get(select_item_evaluate).getAgreeCount() - 1);
        				evaluateAdapter.notifyDataSetChanged();	
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        		}
	        	try {
					if(urlOrdinal == RenrirexApi.Url.getEvaluates.ordinal()){
						JSONObject result = new JSONObject(content);
						if(result.getInt("_c") == 1){	
							if(last_evaluate_id == 0){
								evaluateAdapter.getListData().clear();
							}
							List<EvaluateInfo> evaluates = new ArrayList<EvaluateInfo>();
							// A copy of the "evaluates" array is parsed item by item with Gson.
							JSONArray json_evaluate = new JSONArray(result.getJSONArray("evaluates").toString());	
							for(int i = 0;i<json_evaluate.length();i++){
								EvaluateInfo r_evaluate_info = gson.fromJson(json_evaluate.getJSONObject(i).toString(),EvaluateInfo.class);
								evaluates.add(r_evaluate_info);
							}
							// The page size picks the branch. Zero items turns load-more off and
							// shows the empty-state image if the list is empty. One to nine items
							// means the last page, so load-more is turned off. Exactly ten items
							// turns load-more on and saves the last item's id as the next cursor.
							// For example, ten items ending with id 57 make the next onLoadMore
							// request items after 57.
							if(evaluates.size()==0){
								if(evaluateAdapter.getListData().isEmpty()){
									isNotData(true);
								}
								listview.setPullLoadEnable(false);
							}else if(evaluates.size() > 0 && evaluates.size() < 10){
								listview.setPullLoadEnable(false);
								isNotData(false);
							}else{
								isNotData(false);
								listview.setPullLoadEnable(true);
								last_evaluate_id = evaluates.get(evaluates.size() - 1).getEvaluateId();//记录上次评论ID
							}
							evaluateAdapter.addItemDatas(evaluates);
							evaluateAdapter.notifyDataSetChanged();	
						}else if(result.getInt("_c") == 3){
							if(evaluateAdapter.getListData().isEmpty()){
								isNotData(true);
							}
							Toast.makeText(EvaluteActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	
	        }
	    };
	    @Override
	    public void onResume() {
	        super.onResume();
	        // Only a result delivered while the screen is being restored is dropped.
	        isRestore = true;
	        MobclickAgent.onPageStart(this.getClass().getName());
	        MobclickAgent.onResume(this);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        // These calls pair with the page-start and resume calls in onResume so that the
	        // analytics agent can measure time spent on this screen.
	        MobclickAgent.onPageEnd(this.getClass().getName());
	        MobclickAgent.onPause(this);
	    }
	    
}
