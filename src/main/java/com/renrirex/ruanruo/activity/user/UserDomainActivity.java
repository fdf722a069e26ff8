/*
 * Lists the domains of the user whose id and name arrive as intent extras. The viewer can open a
 * domain in DomainPlazaActivity, or create one when the logged-in user has none. showData chooses
 * between the domain cached in RenrirexContext and a getUserDomain request; the shared handler
 * rebuilds the adapter from the reply, and pull-to-refresh repeats the request. Results under
 * FORDELEDEDOMAIN close the screen on deletion, swap in the updated own domain, or adjust a
 * question count at doPosition. isRestore and isCreateDomain carry state between lifecycle
 * callbacks and those results.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.domain.CreateDomain;
import com.renrirex.ruanruo.activity.domain.DomainPlazaActivity;
import com.renrirex.ruanruo.adapter.DomainListAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDomainActivity extends Activity implements HasImgItemClicListener, XListView.IXListViewListener,View.OnClickListener{
	
	private XListView list = null;
	private Dialog loading = null;
	public DomainListAdapter mAdapter = null;
	/**
	 * Request code used for both the plaza and the create screen, so onActivityResult handles
	 * their results under one code.
	 */
	private final int FORDELEDEDOMAIN = 1001;
	/**
	 * Adapter position of the domain last opened in the plaza, read back in onActivityResult to
	 * update that row.
	 */
	private int doPosition;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// While restoring, the flag makes onActivityResult ignore the result; onResume sets it
		// back to true.
		isRestore = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userdomain);
		mContext = this;
		fromIntent = this.getIntent();
		if(fromIntent.hasExtra("userId")){
			// Without the extra, userId stays 0, and that value is what initView and showData
			// compare against the logged-in id.
			userId = fromIntent.getLongExtra("userId", 0);
		}
		if(fromIntent.hasExtra("userName")){
			userName = fromIntent.getStringExtra("userName");
		}
		initView();
		showData();
	}
	
	private void getData(){
		// The dialog shown here is dismissed by the handler when a reply message arrives.
		loading.show();
		RenrirexApi.getUserDomain(handler, userId);
	}
	public void setData(DomainInfo doainInfo) {
		mAdapter.getData().add(doainInfo);
		mAdapter.notifyDataSetChanged();
	}
	/*
	 * 变量声明
	 */
	private boolean isRestore = true;
	private long userId;
	/**
	 * Backing list handed to the adapter by setData; on each fetch or cache load it is cleared and
	 * refilled rather than replaced.
	 */
	List<DomainInfo> domainInfos = new ArrayList<DomainInfo>();
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every reply before the base class handles it: hides the loading dialog and
			// ends any pull-to-refresh.
			if(loading.isShowing()){
				loading.dismiss();
			}			
			onLoad();
			super.handleMessage(msg);
			
		}
		
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if(urlOrdinal == RenrirexApi.Url.deleteDomain.ordinal()){
				// A deletion reply empties the list without fetching again.
				mAdapter.clearData();
				mAdapter.notifyDataSetChanged();	
			}
			
			if(urlOrdinal == RenrirexApi.Url.getUserDomain.ordinal()){
				try{
					JSONObject iteJObject = new JSONObject(ret);
					// _c 1 means domains were returned: each JSON element is parsed with the
					// shared Gson into a DomainInfo, added to domainInfos and also passed to
					// RenrirexContext.setDomainInfo. Any _c other than 1 or 3 leaves the list
					// untouched.
					if(iteJObject.getInt("_c") == 1){
						noDomain.setVisibility(View.GONE);
						JSONArray ab = new JSONArray(iteJObject.get("domains").toString());
						//清空原来存储的数据，对获取的数据进行更新
						domainInfos.clear();
						mAdapter.getData().clear();
						for(int i = 0 ; i < ab.length() ; i++){
							DomainInfo ite = RenrirexContext.gson.fromJson(ab.getString(i), DomainInfo.class);
							domainInfos.add(ite);
							RenrirexContext.setDomainInfo(ite);
						}	
						mAdapter.setData(domainInfos);
						mAdapter.notifyDataSetChanged();
					}else if(iteJObject.getInt("_c") == 3){
						if(!mAdapter.getData().isEmpty()){
							mAdapter.clearData();
						}
						Log.d("renrirex", (userId == RenrirexContext.getPersonInfo().getUserId()) + " ");
						
						/*
						 * 
						 * 传递过来的用户Id和本地登录的用户Id比较，如果相同，说明是访问自己
						 * 未创建地盘，去创建地盘
						 * 如果不相同，告诉用户未创建地盘
						 */
						if(userId == RenrirexContext.getPersonInfo().getUserId())
						{
							noDomain.setVisibility(View.VISIBLE);
						}else{
							Toast.makeText(mContext, "TA还没有创建地盘", Toast.LENGTH_SHORT).show();
						}
					}
					
				}catch(Exception e){
					// A malformed reply or missing key lands here and is only logged.
					Log.e("renrirex-register", "createDoain error", e);
				}						
			}
		}
		
	};
	
	private void initView(){
		noDomain = (ImageView) findViewById(R.id.nodata);
		noDomain.setOnClickListener(this);
		noDomain.setImageResource(R.drawable.no_domain);
		findViewById(R.id.back).setOnClickListener(this);
		name = (TextView) findViewById(R.id.name);
		name.setText(userName);
		list = (XListView) findViewById(R.id.listview);
		// Load-more is always off; pull-to-refresh stays on only when viewing someone else's
		// domains.
		list.setPullLoadEnable(false);
		if(userId == RenrirexContext.getPersonInfo().getUserId())
		{
			list.setPullRefreshEnable(false);
		}
		list.setXListViewListener(this);
		mAdapter = new DomainListAdapter(mContext);
		mAdapter.setItemClickListener(this);
		list.setAdapter(mAdapter);
		loading = new CustomLoadingDialog(mContext);
		loading.setCanceledOnTouchOutside(false);
	}
	private boolean isCreateDomain = false;
	@Override
	public void onResume() {
	super.onResume();
	// Only a result delivered while the screen is being restored is dropped.
	isRestore = true;
	// Only after returning from CreateDomain via the empty-state image. The new domain is shown
	// only if the list is still empty and RenrirexContext holds a domain owned by the logged-in user.
	if(isCreateDomain)
	{
		isCreateDomain = false;
		if(mAdapter!=null&&mAdapter.getData().isEmpty())
		{
			if(RenrirexContext.getDomainInfo()!=null&&RenrirexContext.getDomainInfo().getUserId()==RenrirexContext.getPersonInfo().getUserId())
				{
				noDomain.setVisibility(View.GONE);
				mAdapter.getData().clear();
				domainInfos.clear();
				domainInfos.add(RenrirexContext.getDomainInfo());
				mAdapter.setData(domainInfos);
				mAdapter.notifyDataSetChanged();
				}
		}
	}
	MobclickAgent.onPageStart(getClass().getName());
	MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
	super.onPause();
	MobclickAgent.onPageEnd(getClass().getName());
	MobclickAgent.onPause(this);
	}
	private ImageView noDomain = null;
	private TextView name = null;
	private String userName = null;
	private Context mContext = null;	
	private Intent fromIntent = null ;
	private void showData(){
		//有地盘信息
		//无地盘信息，让用户去创建
		if(userId!=RenrirexContext.getPersonInfo().getUserId()){
			// Another user's domains are always fetched; the owner's come from the cache when
			// RenrirexContext holds a domain for this id, and from the server otherwise.
			getData();
		}else{
			if(RenrirexContext.getDomainInfo()!=null&&RenrirexContext.getDomainInfo().getUserId()==userId)
			{
			mAdapter.getData().clear();
			domainInfos.clear();
			domainInfos.add(RenrirexContext.getDomainInfo());
			mAdapter.setData(domainInfos);
			mAdapter.notifyDataSetChanged();
			}else
			{
				getData();
			}
		}
	}
		
	@Override
	public void onImgItemclick(int position, int id, long giftId,
	String imageUrl, ImageView imageView) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.domain_juli:
			intent.setClass(mContext, DomainPlazaActivity.class);
			// The clicked item is passed as Gson JSON, and its position is kept so the result can
			// update the same row.
			intent.putExtra("domainInfo", RenrirexContext.gson.toJson(mAdapter.getData().get(position)));
			doPosition = position;
			startActivityForResult(intent, FORDELEDEDOMAIN);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
		if(isRestore){
			if(requestCode == FORDELEDEDOMAIN){
				// An isdelete value of true closes this list.
				if(data != null && data.hasExtra("isdelete")){
					if((data.getBooleanExtra("isdelete", false))){
						finish();
					}
				}
				// With ismine set and a current-user domain in RenrirexContext, the row at
				// doPosition is replaced by that object unless equals() reports them the same, so
				// edits made in the plaza show up.
				if(data != null && data.hasExtra("ismine") && RenrirexContext.getDomainInfo()!=null && RenrirexContext.getDomainInfo().getUserId()==RenrirexContext.getPersonInfo().getUserId())
				{
				if(mAdapter !=null)
				{
					if(mAdapter.getData().get(doPosition)!=null)
					{
						if(!RenrirexContext.getDomainInfo().equals(mAdapter.getData().get(doPosition))){
							mAdapter.getData().remove(doPosition);
							mAdapter.getData().add(doPosition, RenrirexContext.getDomainInfo());
							mAdapter.notifyDataSetChanged();
							}
					}
				}
			}else {
				//通过是不是别人的地盘来判断是不是要在Data对应位置进行数据更新
				if(data!=null&&data.hasExtra("push")&&!data.hasExtra("ismine")){
					// push is a change in question count for another user's domain. Example: count
					// 5 with push 3 becomes 8; count 2 with push -5 would be -3 and is stored as
					// 0.
					int pushData = data.getIntExtra("push", 0);
					if(pushData != 0){
						int questionCount = mAdapter.getData().get(doPosition).getQuestionCount();
						questionCount += pushData;
						if(questionCount > 0){
							mAdapter.getData().get(doPosition).setQuestionCount(questionCount);	
						}else{
							mAdapter.getData().get(doPosition).setQuestionCount(0);	
						}
						mAdapter.notifyDataSetChanged();	
					}
				}
				}
		   }
		} else {
		// A non-OK result turns result handling back on for the results that follow.
		isRestore = true;
		}
		}
	
	}

	@Override
	public void onRefresh() {
		// Refresh calls the API without the loading dialog; the handler still ends the refresh
		// animation.
		RenrirexApi.getUserDomain(handler, userId);
	}

	@Override
	public void onLoadMore() {
		
	}
	
	private void onLoad(){
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime("刚刚");
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.nodata:
			//直接点击去创建地盘
			isCreateDomain = true;
			intent.setClass(this, CreateDomain.class);
		    startActivityForResult(intent, FORDELEDEDOMAIN);
		default:
			break;
		}
	}
}
