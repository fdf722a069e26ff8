/*
 * Shows the signed-in user's blocked-user list and lets each row switch between blocked and
 * unblocked. onCreate binds an empty list to the adapter, shows a loading dialog that a touch
 * outside cannot cancel, and requests the list. One shared handler sorts every response by
 * comparing urlOrdinal with the API's Url enum ordinals. Tapping a row's state view stores the row
 * index in shield_position and sends a shield or cancelShield request, and the matching response
 * flips the state of the row at that index.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.adapter.ShieldListAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ShieldInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShieldListActivity extends Activity implements ShieldListAdapter.ShieldListAdapterClickListener,View.OnClickListener{
	private Context mContext;
	private ImageView back;
	private ListView shield_list;
	/**
	 * Backing list handed to the adapter in onCreate; rows arrive later through addItemInfo and
	 * are read back through getDatas.
	 */
	private ArrayList<ShieldInfo> shield_infos;
	private ShieldListAdapter shieldAdapter;
	private CustomLoadingDialog loading = null;
	/**
	 * Row index of the last state tap, set before the request is sent and read when its response
	 * arrives, so a response updates whichever row was tapped most recently.
	 */
	private int shield_position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		mContext=getApplicationContext();
		setContentView(R.layout.activity_shield_list_layout);
		back=(ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		shield_list=(ListView)findViewById(R.id.shield_list);
		shield_infos=new ArrayList<ShieldInfo>();
		shieldAdapter=new ShieldListAdapter(mContext);
		shieldAdapter.setDatas(shield_infos);
		shield_list.setAdapter(shieldAdapter);
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		shieldAdapter.setItemClickListener(this);
		// The list request goes out only after the adapter and click listener are wired, so rows
		// parsed in onSuccess have a bound adapter to fill.
		RenrirexApi.getShieldList(RenrirexContext.getPersonInfo().getUserId(), handler);
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	
	Gson gson = new Gson();
	/**
	 * One handler serves the list, shield and cancelShield requests; onSuccess tells them apart by
	 * urlOrdinal.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// Dismisses the loading dialog on failure so it does not stay up, then defers to the
			// base handler.
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {

			if (loading.isShowing()) {
				loading.dismiss();
			}
			if(urlOrdinal==RenrirexApi.Url.getShieldList.ordinal()){
				try {
					JSONObject result=new JSONObject(ret);
					// A `_c` of 1 is taken as success; any other value leaves the list empty with
					// no message.
					if(result.getInt("_c")==1){
						if (result.has("users")) {
							JSONArray array=result.getJSONArray("users");
							for(int i=0;i<array.length();i++){
								ShieldInfo info=new ShieldInfo();
								JSONObject obj=array.getJSONObject(i);
								info.setUserId(obj.getLong("userId"));
								// city, province and gender default to 0 and portrait uses
								// optString. A missing userId or nickName throws JSONException,
								// which stops the loop and skips notifyDataSetChanged for the rows
								// already added.
								info.setCity(obj.optInt("city", 0));
								info.setProvince(obj.optInt("province", 0));
								info.setGender(obj.optInt("gender", 0));
								info.setPortrait(obj.optString("portrait"));
								info.setNickName(obj.getString("nickName"));
								// Every listed user starts out blocked, so the first tap on its
								// state view sends cancelShield.
								info.setState(true);
								shieldAdapter.addItemInfo(info);
							}
						}
						// Runs even when "users" is absent, so the list still redraws after a
						// successful empty response.
						shieldAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}


			}
			if(urlOrdinal==RenrirexApi.Url.cancelShield.ordinal()){
				try {
					JSONObject result=new JSONObject(ret);
					if(result.getInt("_c")==1){
						// The row stays in the list, marked unblocked, so it can be blocked again
						// from this screen.
						shieldAdapter.getDatas().get(shield_position).setState(false);
						shieldAdapter.notifyDataSetChanged();
						Toast.makeText(mContext, "解除成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, "解除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(urlOrdinal==RenrirexApi.Url.shield.ordinal()){
				try {
					JSONObject result=new JSONObject(ret);
					if(result.getInt("_c")==1){
						shieldAdapter.getDatas().get(shield_position).setState(true);
						shieldAdapter.notifyDataSetChanged();
						Toast.makeText(mContext, "加入黑名单成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, "加入黑名单失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Unlike the cancelShield branch, a parse error on the shield response also
					// shows the failure toast.
					Toast.makeText(mContext, "加入黑名单失败", Toast.LENGTH_SHORT).show();
				}
			}
		
		}
	};
	@Override
	public void ShieldListAdapterItemclick(int position, int id) {
		switch (id) {
		case R.id.portrait:
			Intent intent=new Intent();
			intent.setClass(ShieldListActivity.this, PersonInfoActivity.class);
			intent.putExtra("userid", shieldAdapter.getDatas().get(position).getUserId());
			startActivity(intent);
			break;
		case R.id.state:
			shield_position=position;
			// The row's current state picks the request: blocked rows get cancelShield, unblocked
			// rows get shield.
			if(shieldAdapter.getDatas().get(position).isState()){
				RemovePeopleFromShield(shieldAdapter.getDatas().get(position).getUserId());
			}else{
				AddPeopleToShield(shieldAdapter.getDatas().get(position).getUserId());
			}

			break;
		default:
			break;
		}
	}
	/*
	 * 加入黑名单
	 */
	private void AddPeopleToShield(long uid){
		RenrirexApi.shield(uid, handler);
	}
	/*
	 * 解除黑名单		
	 */
	private void RemovePeopleFromShield(long uid){
		RenrirexApi.cancelShield(uid, handler);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking, closed in onPause under the same class name.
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
