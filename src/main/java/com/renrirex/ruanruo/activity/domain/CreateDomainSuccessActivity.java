/*
 * Shows the domain just created, taken from RenrirexContext.getDomainInfo(), which CreateDomain
 * sets before starting this screen. showInfo fills the portrait, name, description, address parsed
 * from the poi JSON string, and an optional mobile row. The fans row opens PasserbyActivity for
 * this domain id and, when it returns RESULT_OK, shows a centred toast; the "into domain" button
 * opens DomainPlazaActivity with the domain serialized as JSON and marked as the user's own, then
 * closes this screen.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

public class CreateDomainSuccessActivity extends Activity implements View.OnClickListener {
	private ImageView portrait=null;
	private TextView nameContent=null;
	private TextView introContent=null;
	private TextView locContent=null;
	// 地盘信息
	private DomainInfo mDomainInfo = null;
	private TextView gotoDomain=null;
	// 联系方式
	private RelativeLayout rlMobile=null;
	private TextView mobileContent=null;
	// 邀请路人的请求码
	private final int FORPASSER = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_create_domain_success);
		
		// Must be read before showInfo, which dereferences mDomainInfo on every line.
		mDomainInfo = RenrirexContext.getDomainInfo();
		ininView();
		showInfo();
	}
	private void ininView(){
		rlMobile=(RelativeLayout) findViewById(R.id.rl_mobile);
		mobileContent=(TextView) findViewById(R.id.domain_mobile_content);
		portrait=(ImageView) findViewById(R.id.portrait);
		nameContent=(TextView) findViewById(R.id.name_content);
		introContent=(TextView) findViewById(R.id.intro_content);
		locContent=(TextView) findViewById(R.id.loc_content);
		gotoDomain=(TextView) findViewById(R.id.into_domain);
		gotoDomain.setOnClickListener(this);
		findViewById(R.id.rl_fans).setOnClickListener(this);
	}
	private void showInfo(){
		// The stored portrait value is appended to the picture base URL; pic_loading is shown
		// until it loads.
		ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + mDomainInfo.getPortrait(), portrait, R.drawable.pic_loading);
		nameContent.setText(mDomainInfo.getName());
		introContent.setText(mDomainInfo.getDescription());
		
		// The location is stored as a PoiInfo JSON string and only its address is displayed.
		PoiInfo poiInfo = RenrirexContext.gson.fromJson(mDomainInfo.getPoi(), PoiInfo.class);
		locContent.setText(poiInfo.address);
		// The mobile row is hidden when the value is null, empty or "0"; otherwise it keeps its
		// layout visibility and shows the number.
		if(mDomainInfo.getMobile()==null||mDomainInfo.getMobile().equals("")||mDomainInfo.getMobile().equals("0")){
			rlMobile.setVisibility(View.GONE);
		}else{
			mobileContent.setText(mDomainInfo.getMobile());
		}
		
	}
	@Override
	public void onClick(View v) {
		// One Intent serves both branches; a click on any other view starts nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
		
		case R.id.rl_fans: {
			intent.setClass(CreateDomainSuccessActivity.this, PasserbyActivity.class);
			intent.putExtra("domainId", mDomainInfo.getDomainId());
			startActivityForResult(intent, FORPASSER);
			break;
		}
		case R.id.into_domain: {
			intent.setClass(CreateDomainSuccessActivity.this, DomainPlazaActivity.class);
			intent.putExtra("domainInfo",RenrirexContext.gson.toJson(mDomainInfo));
			intent.putExtra("isMine", true);
			startActivity(intent);
			finish();
			break;
		}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case FORPASSER: {
				Toast toast = Toast.makeText(RenrirexContext.appContext, "已发送邀请", Toast.LENGTH_SHORT);

				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				// Text toasts of apps targeting API 30+ have no view; they show the text alone.
				if (toastView != null) {
					// Puts a dark background on the toast and inserts the icon at index 0, so it
					// appears before the text.
					toastView.setBackgroundResource(R.color.black_alpha);
					ImageView imageCodeProject = new ImageView(RenrirexContext.appContext);
					imageCodeProject.setImageResource(R.drawable.icon_queding_unfocused);
					toastView.addView(imageCodeProject, 0);
				}
				toast.show();
				break;
			}
			
			}
		}
	}
	@Override 
	 protected void onPause() { 
		 // Analytics page and session are closed before super.onPause and reopened after
		 // super.onResume.
		 MobclickAgent.onPageEnd(getClass().getName());
		 MobclickAgent.onPause(this);
	     super.onPause(); 
	 }
	@Override
	public void onResume() {
		super.onResume();
		 MobclickAgent.onPageStart(getClass().getName());
		 MobclickAgent.onResume(this);
	}
}
