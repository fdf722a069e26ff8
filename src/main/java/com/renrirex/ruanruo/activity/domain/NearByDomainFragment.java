/*
 * Shows domains near the location in RenrirexContext, fetched from getNearByDomain in pages of 10
 * with current_item as the running offset. A reply for offset 0 clears the list and stores the
 * page in MessageDBHelper under type 1. That stored page is loaded when a request fails while the
 * list is empty. The pull-to-load footer is enabled only after a full page, so a short page ends
 * paging. Tapping a row opens DomainPlazaActivity and remembers the row in doPosition; the reply
 * then patches that one row by replacing it, setting its follow flag, removing it or adjusting its
 * question count.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrirex.ruanruo.adapter.DomainListAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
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

public class NearByDomainFragment extends Fragment implements HasImgItemClicListener, XListView.IXListViewListener {
	/**
	 * Index of the row last opened from onImgItemclick; onActivityResult edits the row at this
	 * index.
	 */
	private int doPosition;
	private XListView list = null;
	private Dialog loading = null;
	private DomainListAdapter mAdapter = null;
	/**
	 * Offset sent with each request, equal to the number of rows received since the last reset to
	 * 0; a value of 0 also marks a reply as the first page.
	 */
	public int current_item = 0;
	/**
	 * Request code for opening DomainPlazaActivity; only this code is acted on in
	 * onActivityResult.
	 */
	private final int FORFOLLOWED = 10001;
	
	/**
	 * Set false by onActivityCreated on recreation, so one RESULT_OK reply is dropped;
	 * onActivityResult and onResume set it back to true.
	 */
	private boolean isRestore = true;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	};
	
	List<DomainInfo> domainInfos = new ArrayList<DomainInfo>();
	HttpResponseHandler handler = new HttpResponseHandler() {
		// Runs for every reply before super.handleMessage. loading is used without a null check,
		// so this relies on onCreateView having run.
		public void handleMessage(Message msg) {
			onLoad();
			if(loading.isShowing()){
				loading.dismiss();
			}
			super.handleMessage(msg);
		}
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// domainInfos is replaced by the stored list, which may be null. It is shown only when
			// nothing is on screen, so fetched rows are never overwritten by the stored ones.
			domainInfos.clear();
			domainInfos = MessageDBHelper.getInstance().getdomain(1);
			if(mAdapter.getData().isEmpty() && domainInfos!=null && !domainInfos.isEmpty()){
				mAdapter.setData(domainInfos);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if(urlOrdinal==RenrirexApi.Url.getNearByDomain.ordinal()){
				try {
					JSONObject result = new JSONObject(ret);
					if(result.getInt("_c")==1){
						JSONArray domains = new JSONArray(result.get("domains").toString());
						domainInfos.clear();
						for (int i = 0; i < domains.length(); i++) {
							DomainInfo domain = RenrirexContext.gson.fromJson(domains.getString(i), DomainInfo.class);
							domainInfos.add(domain);
						}
						// For example, a refresh at offset 0 that gets 10 rows clears the adapter,
						// enables the footer and moves the offset to 10. A load-more that then
						// gets 4 rows does not clear the adapter, disables the footer and moves
						// the offset to 14.
						if (current_item==0) {
							mAdapter.clearData();
							if (domainInfos.size()>0) {
								//加载成功存本地缓存
								MessageDBHelper.getInstance().insertDomain(domainInfos,1);
							}
						}
						// An empty page leaves current_item and the footer state as they were and
						// only shows a message, chosen by whether this was the first page.
						if(domainInfos.size() == 0 ){
							if (current_item==0) {
								Toast.makeText(mContext, "附近没有地盘，快来创建第一个吧！", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
							}
						}else if(domainInfos.size()>0 && domainInfos.size()<10){
							list.setPullLoadEnable(false);
							current_item += domainInfos.size();
						}else{
							list.setPullLoadEnable(true);
							current_item += domainInfos.size();
						}
						mAdapter.setData(domainInfos);
						mAdapter.notifyDataSetChanged();
					}else if(result.getInt("_c")==3){
						if(mAdapter.getData().isEmpty()){
							Toast.makeText(mContext, "附近没有地盘，快来创建第一个吧！", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Log.e("renrirex-register", "createDoain error", e);
				}
				onLoad();
			}
		}
	};
	private View view = null;
	private Context mContext = null;

	public NearByDomainFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The fetch starts as soon as the view is built.
		view = inflater.inflate(R.layout.activity_mydomain, null);
		mContext = getActivity();
		initView();
		getData();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState!=null){
			isRestore = false;
		}
	}

	private void getData() {
		// Only this first load shows the dialog; refresh and load-more rely on the list header and
		// footer instead.
		loading.show();
		// The page size 10 must match the threshold in onSuccess that decides whether another page
		// can be loaded.
		RenrirexApi.getNearByDomain(RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, current_item, 10, handler);

	}

	private void onLoad() {
		list.stopRefresh();
		list.stopLoadMore();
		list.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Resetting the offset makes the reply count as a first page, which clears the list and
		// rewrites the stored page.
		current_item = 0;
		RenrirexApi.getNearByDomain(RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, current_item, 10, handler);
	}

	@Override
	public void onLoadMore() {
		RenrirexApi.getNearByDomain(RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, current_item, 10, handler);
	}

	private void initView() {
		list = (XListView) view.findViewById(R.id.listview);
		list.setXListViewListener(this);
		list.setPullLoadEnable(false);
		mAdapter = new DomainListAdapter(mContext);
		mAdapter.setItemClickListener(this);
		list.setAdapter(mAdapter);
		loading = new CustomLoadingDialog(mContext);
		loading.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
		switch (id) {
		case R.id.domain_juli:
			Intent intent = new Intent();
			intent.setClass(mContext, DomainPlazaActivity.class);
			intent.putExtra("domainInfo", RenrirexContext.gson.toJson(mAdapter.getData().get(position)));
			// Remembered so the reply from the opened screen is applied to this row.
			this.doPosition = position;
			startActivityForResult(intent,FORFOLLOWED);
			break;
		default:
			break;
		}
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getActivity();
		if(resultCode == Activity.RESULT_OK){
	if(isRestore){
			
			switch (requestCode) {
			case FORFOLLOWED:
				// If the screen reports ismine and the global domain differs from this row, the
				// row is swapped for the global domain.
				if (data != null && data.hasExtra("ismine") && (RenrirexContext.getDomainInfo() != null)  && (mAdapter!=null) && (mAdapter.getData().get(doPosition)!=null) && !RenrirexContext.getDomainInfo().equals(mAdapter.getData().get(doPosition))) {
					mAdapter.getData().remove(doPosition);
					mAdapter.getData().add(doPosition, RenrirexContext.getDomainInfo());
					mAdapter.notifyDataSetChanged();
				}
				// The follow flag is written before the delete check, so it is set even on a row
				// that is then removed.
				if(data != null && data.hasExtra("isFollowed")){
					mAdapter.getData().get(doPosition).setFollowed(data.getBooleanExtra("isFollowed", false));
				}
				if(data != null && data.hasExtra("isdelete") && data.getBooleanExtra("isdelete", false)){
					mAdapter.getData().remove(doPosition);
					mAdapter.notifyDataSetChanged();
				}
				// Question counts reported through push are added to the row unless ismine was
				// present. The sum is clamped at 0; for example, a count of 3 with push -5 becomes
				// 0.
				if(data != null && data.hasExtra("push") && !data.hasExtra("ismine")){
					int questionnumber = data.getIntExtra("push", 0);
					if(questionnumber != 0){
						int questionCount = mAdapter.getData().get(doPosition).getQuestionCount() + questionnumber;
						if(questionCount > 0){
							mAdapter.getData().get(doPosition).setQuestionCount(questionCount);
						}else{
							mAdapter.getData().get(doPosition).setQuestionCount(0);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				break;
			}
		}else{
			isRestore = true;
		}
		
		}
	}

}
