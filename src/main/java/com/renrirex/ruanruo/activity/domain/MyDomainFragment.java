/*
 * Lists the logged-in user's domains in a pull-to-refresh list backed by DomainListAdapter, with a
 * placeholder image shown when there are none. Every server call reports back through one
 * HttpResponseHandler. A getUserDomain reply with _c 1 replaces the rows and pushes each entry
 * into RenrirexContext, _c 3 empties the list and shows the image, and a failure falls back to the
 * domain RenrirexContext already holds. The isCreated flag, set by the first getUserDomain reply,
 * decides whether becoming visible fetches again or only compares the first row with that global
 * domain. Screens opened from a row report back through onActivityResult, where a delete flag
 * empties the list.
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

import com.renrirex.ruanruo.activity.main.DomainActivity;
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

/**
 * Shows the current user's own domains. Data loads on the first time the page becomes visible, not
 * at creation, and later visits only resync against the domain held in RenrirexContext.
 */
public class MyDomainFragment extends Fragment implements HasImgItemClicListener, XListView.IXListViewListener,View.OnClickListener {

	private XListView list = null;
	private Dialog loading = null;
	public DomainListAdapter mAdapter = null;
	
	/**
	 * Request code used when opening DomainPlazaActivity from a row; onActivityResult only reads
	 * the isdelete extra for this code.
	 */
	private final int FORDELEDEDOMAIN = 1001;
	
	/**
	 * Set false by onActivityCreated when the fragment is rebuilt from saved state;
	 * onActivityResult then ignores one RESULT_OK reply and sets it back to true, and onResume
	 * also resets it.
	 */
	private boolean isRestore = true;
	
	/**
	 * Scratch list that is refilled and handed to the adapter on each load or resync.
	 */
	List<DomainInfo> domainInfos = new ArrayList<DomainInfo>();
	
	HttpResponseHandler handler = new HttpResponseHandler() {

		// Runs for every reply before super.handleMessage, so the loading dialog and the list's
		// refresh header are closed whether the call succeeded or failed.
		public void handleMessage(Message msg) {
			if(loading!=null && loading.isShowing()){
				loading.dismiss();
			}
			onLoad();
			super.handleMessage(msg);
		}

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// Offline fallback: the domain held in RenrirexContext is shown only when it belongs to
			// the logged-in user, and only if the list is still empty, so loaded rows are kept.
			domainInfos.clear();
			if (RenrirexContext.getDomainInfo()!=null && RenrirexContext.getDomainInfo().getUserId()==RenrirexContext.getPersonInfo().getUserId()) {
				domainInfos.add(RenrirexContext.getDomainInfo());
				if(mAdapter.getData().isEmpty() && domainInfos!=null && !domainInfos.isEmpty()){
					mAdapter.setData(domainInfos);
					mAdapter.notifyDataSetChanged();
				}
			}else{
				if (mAdapter.getData().isEmpty()) {
					noDomain.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// A deleteDomain reply empties the shown list without reading the response body.
			if(urlOrdinal==RenrirexApi.Url.deleteDomain.ordinal()){
				mAdapter.clearData();
				mAdapter.notifyDataSetChanged();
			}
			if (urlOrdinal==RenrirexApi.Url.getUserDomain.ordinal()) {
				// Set before parsing, so even an unparsable reply or an unknown _c marks the page
				// as loaded, and later visibility changes stop refetching.
				isCreated = true;
				try {
					JSONObject result = new JSONObject(ret);
					if(result.getInt("_c")==1){
						noDomain.setVisibility(View.GONE);
						JSONArray domains = new JSONArray(result.get("domains").toString());
						domainInfos.clear();
						// The adapter's own list is cleared too, so setData below starts from
						// empty and a repeated refresh does not duplicate rows.
						mAdapter.getData().clear();
						for (int i = 0; i < domains.length(); i++) {
							DomainInfo domain = RenrirexContext.gson.fromJson(domains.getString(i), DomainInfo.class);
							domainInfos.add(domain);
							// Each parsed domain overwrites the global one, so after the loop
							// RenrirexContext holds the last entry of the array.
							RenrirexContext.setDomainInfo(domain);
						}
						mAdapter.setData(domainInfos);
						mAdapter.notifyDataSetChanged();
					}else if (result.getInt("_c")==3) {
						// _c 3 is handled as the user having no domain: rows are dropped and the
						// placeholder is shown.
						if(!mAdapter.getData().isEmpty()){
							mAdapter.clearData();
						}
						noDomain.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Log.e("renrirex-register", "createDoain error", e);
				}
			}
		}
	}; 
	private View view = null;
	private Context mContext = null;
	
	/**
	 * False until the first getUserDomain reply arrives; setUserVisibleHint reads it to choose
	 * between fetching and resyncing.
	 */
	private boolean isCreated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_mydomain, null);
		mContext = getActivity();
		initView();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null bundle means the fragment is being recreated, so the next activity result is
		// treated as stale.
		if(savedInstanceState!=null){
			isRestore = false;
		}
	}
	public void getData(){
		RenrirexApi.getUserDomain(handler, RenrirexContext.getPersonInfo().getUserId());
	}
	/**
	 * Appends one domain to the adapter's current rows and hides the placeholder; domainInfos is
	 * left untouched.
	 */
	public void setData(DomainInfo info){
		noDomain.setVisibility(View.GONE);
		mAdapter.getData().add(info);
		mAdapter.notifyDataSetChanged();
	}
	
	private ImageView noDomain = null;
	
	private void initView() {
		noDomain = (ImageView) view.findViewById(R.id.nodata);
		noDomain.setImageResource(R.drawable.no_domain);
		noDomain.setOnClickListener(this);
		list = (XListView) view.findViewById(R.id.listview);
		// Only pull-to-refresh is used; onLoadMore does nothing.
		list.setPullLoadEnable(false); 
		list.setXListViewListener(this); 

		mAdapter = new DomainListAdapter(mContext);
		mAdapter.setItemClickListener(this);
		list.setAdapter(mAdapter);
		// Created here, so the handler and setUserVisibleHint can use it only after onCreateView
		// has run.
		loading = new CustomLoadingDialog(mContext);
		loading.setCanceledOnTouchOutside(false);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView, while view, loading and mAdapter are still
		// null, so nothing runs until the view exists.
		if (isVisibleToUser && view!=null) {
			if(!isCreated){
				loading.show();
				getData();
			}else{
				// If the global domain is gone, the shown rows are dropped.
				if (mAdapter!=null && !(mAdapter.getData().isEmpty()) && RenrirexContext.getDomainInfo()==null) {
					mAdapter.clearData();
				}else if (RenrirexContext.getDomainInfo()!=null && RenrirexContext.getDomainInfo().getUserId()==RenrirexContext.getPersonInfo().getUserId() && 
						mAdapter!=null && !(mAdapter.getData().isEmpty()) && !RenrirexContext.getDomainInfo().equals(mAdapter.getData().get(0))) {
					noDomain.setVisibility(View.GONE);
					mAdapter.getData().clear();
					domainInfos.clear();
					domainInfos.add(RenrirexContext.getDomainInfo());
					mAdapter.setData(domainInfos);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onImgItemclick(int position, int id, long index, String url, ImageView ic) {
		switch (id) {
		case R.id.domain_juli:
			// The check is on the global domain, yet the tapped row is what gets passed on. With
			// no global domain, the list is emptied and the placeholder shown instead of opening
			// the screen.
			if (RenrirexContext.getDomainInfo()!=null) {
				Intent intent = new Intent();
				intent.setClass(mContext, DomainPlazaActivity.class);
				intent.putExtra("isMine", true);
				intent.putExtra("domainInfo", RenrirexContext.gson.toJson(mAdapter.getData().get(position)));
				startActivityForResult(intent,FORDELEDEDOMAIN);
			}else{
				mAdapter.clearData();
				noDomain.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK replies are handled; a cancelled screen changes nothing.
		if(resultCode == Activity.RESULT_OK){
			if(isRestore){
				// Same resync as in setUserVisibleHint. It runs before the delete check, so a
				// delete reported by the opened screen still empties the list afterwards.
				if (RenrirexContext.getDomainInfo()!=null && RenrirexContext.getDomainInfo().getUserId()==RenrirexContext.getPersonInfo().getUserId() && 
						mAdapter!=null && mAdapter.getData().get(0)!=null && !RenrirexContext.getDomainInfo().equals(mAdapter.getData().get(0))) {
					noDomain.setVisibility(View.GONE);
					mAdapter.getData().clear();
					domainInfos.clear();
					domainInfos.add(RenrirexContext.getDomainInfo());
					mAdapter.setData(domainInfos);
					mAdapter.notifyDataSetChanged();
				}
				switch (requestCode) {
				case FORDELEDEDOMAIN:
					if(data != null && data.hasExtra("isdelete") && data.getBooleanExtra("isdelete", false)){
						noDomain.setVisibility(View.VISIBLE);
						mAdapter.getData().clear();
						mAdapter.notifyDataSetChanged();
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
	
	@Override
	public void onRefresh() {
		RenrirexApi.getUserDomain(handler, RenrirexContext.getPersonInfo().getUserId());
	}

	@Override
	public void onLoadMore() {
	}
	
	private void onLoad() {
		// list is null until initView runs, so a reply arriving earlier skips this.
		if(list != null){
			list.stopRefresh();
			list.stopLoadMore();
			list.setRefreshTime("刚刚");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nodata:
			domainInfos.clear();
			// Tapping the placeholder first shows the domain already held in RenrirexContext, if
			// it is this user's. Only otherwise does it set DomainActivity.isCreate and open
			// CreateDomain.
			if( RenrirexContext.getDomainInfo() != null && RenrirexContext.getDomainInfo().getUserId() == RenrirexContext.getPersonInfo().getUserId()) {
				noDomain.setVisibility(View.GONE);
				domainInfos.add(RenrirexContext.getDomainInfo());
				mAdapter.setData(domainInfos);
				mAdapter.notifyDataSetChanged();
			} else{
				DomainActivity.isCreate = true;
				Intent intent = new Intent();
				intent.setClass(mContext, CreateDomain.class);
				mContext.startActivity(intent);
			}
			
			
			break;

		default:
			break;
		}
	}
}
