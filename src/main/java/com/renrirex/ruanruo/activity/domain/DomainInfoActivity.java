/*
 * Shows one domain's details and lets the user follow or unfollow it. The domain arrives as a JSON
 * extra decoded with the shared Gson, or, when the launch intent marks it as coming from a notice,
 * it is fetched by id and shown once the response arrives. onCreate binds the views through
 * initView, and showInfo then fills them from mDomainInfo. Follow and unfollow requests go through
 * RenrirexApi to the single handler field, which updates mDomainInfo, the follow button, the popup
 * label and the follower count together. Closing through back hands the current follow state to
 * the caller.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.main.DomainActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every clickable view, both in the layout and in the report popup, by
 * switching on the view id.
 */
public class DomainInfoActivity extends Activity implements View.OnClickListener{
	
	private ImageView linkPic = null;
	private LinkInfo mLinkInfo = null;
	private RelativeLayout rlFans,rlLink,rlMobile,rlEvalute,myCount,rlLoc;
	private TextView followDomain,titleName,userName,domainName,domainIntroContent,domainLocContent,domainMobilecontent,domainevaluteContent,domainFansContent,linkTitle;
	private DomainInfo mDomainInfo = null;
	private Intent fromIntent = null;
	private View popWindow_view;
	private PopupWindow popWindow;
	private ImageView report = null;
	/**
	 * Within this class the list is only touched by onDestroy, which clears it.
	 */
	public ArrayList<String> mNewinviteUserIdList = new ArrayList<String>(); 
	private TextView changeFollowed,expose;
	/**
	 * Sent to LocationActivity as its "flag" extra.
	 */
	private final int FORPASSER = 2;
	/**
	 * Applied over the whole text of the linkified fields, so detected web links and phone numbers
	 * keep their click behaviour but draw in the body colour without underline.
	 */
	private CharacterStyle textStyle = new CharacterStyle(){
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.parseColor("#323232"));
			tp.setUnderlineText(false);            
		}
	
	};
	private PoiInfo poi = null;
	private CustomLoadingDialog loading = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_domain_info);
		RenrirexContext.addActivity(this);
		fromIntent = getIntent();
		// The extra holds a DomainInfo serialized to JSON; without it mDomainInfo stays null.
		if(fromIntent.hasExtra("domainInfo")){
			mDomainInfo = RenrirexContext.gson.fromJson(fromIntent.getStringExtra("domainInfo"), DomainInfo.class);
		}
		initView();
		
		// On the notice path the screen is drawn empty, and showInfo runs later from the handler's
		// getDomainInfoByDomainId branch; a missing id extra falls back to 0.
		if(fromIntent.hasExtra("from") && fromIntent.getStringExtra("from").equals("notice")){
			domainId = fromIntent.getLongExtra("domainId", 0);
			// The loading dialog is created lazily and reused by every later request.
			if(loading == null) lodingDialog();
			loading.show();
			RenrirexApi.getDomainInfoById(domainId,handler);
		}else{
			showInfo();
		}
		
	}

	
	private void initView(){
		followDomain = (TextView) findViewById(R.id.follow_domain);
		followDomain.setOnClickListener(this);
		// The button is only visible while the domain is not followed, so it can only follow;
		// unfollowing is reached through the popup's shield item.
		if(mDomainInfo.isFollowed()){
			showFollowButton(false);
		}else{
			showFollowButton(true);
		}
		findViewById(R.id.back).setOnClickListener(this);
		report = (ImageView) findViewById(R.id.report);
		report.setOnClickListener(this);
		titleName = (TextView) findViewById(R.id.title_name);
		userName = (TextView) findViewById(R.id.user_name);
		domainName = (TextView) findViewById(R.id.domain_name_content);
		domainIntroContent = (TextView) findViewById(R.id.domain_intro_content);
		domainLocContent = (TextView) findViewById(R.id.domain_loc_content);
		domainMobilecontent = (TextView) findViewById(R.id.domain_mobile_content);
		domainevaluteContent = (TextView) findViewById(R.id.domain_evalute_content);
		domainFansContent = (TextView) findViewById(R.id.domain_fans_content);
		rlFans = (RelativeLayout) findViewById(R.id.rl_fans);
		rlFans.setOnClickListener(this);
		rlLink = (RelativeLayout) findViewById(R.id.rl_link);
		rlLink.setOnClickListener(this);
		linkTitle = (TextView) findViewById(R.id.link_title);
		linkPic = (ImageView) findViewById(R.id.link_pic);
		rlMobile = (RelativeLayout) findViewById(R.id.rl_mobile);
		rlEvalute = (RelativeLayout) findViewById(R.id.rl_evalute);
		rlEvalute.setOnClickListener(this);
		myCount = (RelativeLayout) findViewById(R.id.mycount);
		myCount.setOnClickListener(this);
		rlLoc = (RelativeLayout) findViewById(R.id.rl_loc);
		rlLoc.setOnClickListener(this);
	}
	
	
	private void showFollowButton(boolean isShow) {
		if (isShow) {
			followDomain.setVisibility(View.VISIBLE);
		} else {
			followDomain.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Nothing is filled when mDomainInfo is null, so the layout keeps its default text.
	 */
	private void showInfo(){
		if(mDomainInfo != null){
			titleName.setText(mDomainInfo.getName());
			userName.setText(mDomainInfo.getNickName());
			domainName.setText(mDomainInfo.getName());
			// The mask has to be set before setText, because links are detected while the text is
			// being set.
			domainIntroContent.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			domainIntroContent.setText(mDomainInfo.getDescription());
			
			// The instanceof check guards the cast before the colour span is laid over the full
			// length of the text.
			if(domainIntroContent.getText() instanceof Spannable){
		        Spannable s = (Spannable)domainIntroContent.getText();             
		        s.setSpan(textStyle, 0, s.length(), 
		                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			// The poi field is itself a JSON string; Gson returns null for a null string, and then
			// the location text stays as laid out and the rl_loc click does nothing.
			poi = RenrirexContext.gson.fromJson(mDomainInfo.getPoi(),PoiInfo.class);
			if(poi != null && poi.address != null){
				domainLocContent.setText(poi.address);
			}
			// A mobile of "0" counts as no number, so the whole phone row is hidden, just as it is
			// for null.
			if(mDomainInfo.getMobile() != null && !mDomainInfo.getMobile().equals("0")){
				domainMobilecontent.setAutoLinkMask(Linkify.PHONE_NUMBERS);
				domainMobilecontent.setText(mDomainInfo.getMobile()+"");
				if(domainMobilecontent.getText() instanceof Spannable){
			        Spannable s = (Spannable)domainMobilecontent.getText();             
			        s.setSpan(textStyle, 0, s.length(), 
			                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}else{
				rlMobile.setVisibility(View.GONE);
			}
			
			// The address field carries a LinkInfo as JSON, not a street address; when it is
			// empty, mLinkInfo stays null and clicks on rl_link do nothing.
			if(mDomainInfo.getAddress()==null || mDomainInfo.getAddress().equals("")){
				rlLink.setVisibility(View.GONE);
			}else{
				mLinkInfo = RenrirexContext.gson.fromJson(mDomainInfo.getAddress(), LinkInfo.class);
				rlLink.setVisibility(View.VISIBLE);
				linkTitle.setText(mLinkInfo.title);
				
				// pics is a path relative to RenrirexApi.URL_PICTURE.
				if(mLinkInfo.pics != null && !mLinkInfo.pics.equals("")){
					ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE+mLinkInfo.pics, linkPic, R.drawable.pic_loading);
				}
			}
			
			// Appending "" turns the count into text; passing the bare int to setText would make
			// it look up a string resource with that id.
			domainevaluteContent.setText(mDomainInfo.getQuestionCount()+"");
			domainFansContent.setText(mDomainInfo.getFollowerCount()+"");
		}
		
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (popWindow != null && popWindow.isShowing()) {
				popWindow.dismiss();
			} else {
				Intent i = new Intent();
				i.putExtra("isFollowed",mDomainInfo.isFollowed());
				setResult(RESULT_OK,i);
				finish();
			}
			rc = true;
		} else
			rc = super.onKeyDown(keyCode, event);
		return rc;
	}
	
	@Override
	public void onClick(View v) {
		// A fresh intent is built for each click and used only by the cases that start a screen or
		// set a result.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back:
			if (popWindow != null && popWindow.isShowing()) {
				popWindow.dismiss();
			}
			intent.putExtra("isFollowed",mDomainInfo.isFollowed());
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.report://弹出选择框
			
			// The popup is built on first use and after that toggled between shown and dismissed.
			if(popWindow == null ) handlePopWindow();
			if (popWindow.isShowing()) {
				popWindow.dismiss();
			} else {
				popWindow.showAsDropDown(v, 0, 0);
			}
			
			break;
		case R.id.mycount:
			intent.putExtra("userid", mDomainInfo.getUserId());
			intent.setClass(this, PersonInfoActivity.class);		
			startActivity(intent);
			break;
		case R.id.rl_link:
			Uri uri;
			if(mLinkInfo != null && mLinkInfo.url != null){
				// parseUri returning null means the text could not be turned into a URI, and a
				// toast is shown instead of starting a viewer.
				uri = AllMatchesUtils.parseUri(mLinkInfo.url);
				if(uri != null){
					Intent it  = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}else{
					Toast.makeText(this, "无效的链接地址", Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
			
		case R.id.rl_loc:
			if(poi != null){
				intent.setClass(this, LocationActivity.class);
				// putExtra accepts poi here because PoiInfo is Serializable or Parcelable.
				intent.putExtra("poiInfo", poi);
				intent.putExtra("flag", FORPASSER);
				startActivity(intent);
			}
			break;
			
		case R.id.rl_fans:
			intent.setClass(this, FollowerActivity.class);
			intent.putExtra("domainId",mDomainInfo.getDomainId());
			startActivity(intent);
			break;
		case R.id.follow_domain:
			if(loading == null) lodingDialog();
			loading.show();
			follow();
			break;
		// The popup item toggles: it unfollows when the domain is followed and follows otherwise,
		// using the same loading dialog as the follow button.
		case R.id.shield:
			if(loading == null) lodingDialog();
			loading.show();
			if(mDomainInfo.isFollowed()){
				followCancle();
			}else{
				follow();
			}
			break;
		// Reporting only shows a toast; no request is sent.
		case R.id.expose:
			Toast.makeText(getApplicationContext(), "已举报",Toast.LENGTH_SHORT).show();
			break;
			
		default:
			break;
		}
		
	}
	
	/**************网络访问******************/
	HttpResponseHandler handler = new HttpResponseHandler(){
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			if(loading.isShowing()) loading.dismiss();
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if(loading.isShowing()) loading.dismiss();
			if(urlOrdinal == RenrirexApi.Url.getDomainInfoByDomainId.ordinal()){
				try {
					JSONObject result = new JSONObject(ret);
					if(result.getInt("_c") == 1){
						// The fetched domain replaces the current one and the views are filled
						// again from it.
						mDomainInfo = RenrirexContext.gson.fromJson(result.getString("domain"), DomainInfo.class);
						showInfo();
					}else{
						Toast.makeText(DomainInfoActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(urlOrdinal == RenrirexApi.Url.followDomain.ordinal()){
				try {
					JSONObject result = new JSONObject(ret);
					if(result.getInt("_c") == 1){
						// After a successful follow the state flag, the popup label, the button
						// and the shared list in DomainActivity all change before the count does.
						mDomainInfo.setFollowed(true);
						if(changeFollowed != null)changeFollowed.setText("取消关注");
						showFollowButton(false);
						DomainActivity.setNewFollowed(mDomainInfo);
						// The count is adjusted locally, not refetched: 5 followers become 6 on
						// screen.
						mDomainInfo.setFollowerCount(mDomainInfo.getFollowerCount()+1);
						domainFansContent.setText(mDomainInfo.getFollowerCount()+"");
						Toast.makeText(DomainInfoActivity.this, "已关注", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(DomainInfoActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(urlOrdinal == RenrirexApi.Url.cancelFollowedDomain.ordinal()){
				try {
					JSONObject result = new JSONObject(ret);
					if(result.getInt("_c") == 1){
						// Unfollow mirrors follow in reverse, taking the domain out of
						// DomainActivity's list and lowering the count, for example from 6 to 5.
						DomainActivity.removeFolled(mDomainInfo);
						mDomainInfo.setFollowed(false);
						if(changeFollowed!=null)changeFollowed.setText("关注");
						showFollowButton(true);
						mDomainInfo.setFollowerCount(mDomainInfo.getFollowerCount()-1);
						domainFansContent.setText(mDomainInfo.getFollowerCount()+"");
						Toast.makeText(DomainInfoActivity.this, "已取消关注", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(DomainInfoActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Only set on the notice path in onCreate.
	 */
	private long domainId;
	/**
	 * Both requests use the id of the domain currently held, so they need mDomainInfo to be loaded
	 * first.
	 */
	private void follow(){
		RenrirexApi.followDomain(mDomainInfo.getDomainId(),handler);
	}
	
	private void followCancle(){
		RenrirexApi.cancelFollowDomain(mDomainInfo.getDomainId(),handler);
	}
	private void lodingDialog(){
		loading = new CustomLoadingDialog(this);
		// Touches outside the dialog do not close it; only the handler's callbacks dismiss it.
		loading.setCanceledOnTouchOutside(false);
	}
	
	private void handlePopWindow() {
		popWindow_view = View.inflate(this,R.layout.popupwindow_report_question_answer_layout, null);
		// The popup is a third of the screen wide and 120dp high, converted to pixels.
		popWindow = new PopupWindow(popWindow_view, RenrirexContext.screenWidth / 3,CommonUtils.dp2pixel(120));
		popWindow.setOutsideTouchable(true);
		personData = (TextView) popWindow_view.findViewById(R.id.info_data);
		personData_line = (View) popWindow_view.findViewById(R.id.info_data_line);
		// The info entry and its divider are hidden, leaving only the shield and expose items.
		personData.setVisibility(View.GONE);
		personData_line.setVisibility(View.GONE);
		changeFollowed = (TextView) popWindow_view.findViewById(R.id.shield);
		// The label matches the follow state when the popup is built; from then on the handler's
		// success branches keep it current.
		if(mDomainInfo.isFollowed()){
			changeFollowed.setText("取消关注");
		}else{
			changeFollowed.setText("关注");
		}
		changeFollowed.setOnClickListener(this);
		expose = (TextView) popWindow_view.findViewById(R.id.expose);
		expose.setOnClickListener(this);
	}
	private TextView personData;
	private View personData_line;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean rc;
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
			rc = true;
		} else
			rc = super.dispatchTouchEvent(ev);
		return rc;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; request code 2 shows a centred toast with an icon
		// inserted at the front of its view.
		if(resultCode == RESULT_OK)
		switch(requestCode){
		case 2:
        	Toast toast = Toast.makeText(getApplicationContext(), "已发送邀请", Toast.LENGTH_SHORT);
        	//toast的排版 
        	toast.setGravity(Gravity.CENTER, 0, 0); 

        	//取toast的View Group 
        	LinearLayout toastView = (LinearLayout) toast.getView(); 
        	//新建ImageView 
        	ImageView imageCodeProject = new ImageView(getApplicationContext()); 
        	imageCodeProject.setImageResource(R.drawable.icon_queding_unfocused); 

        	//把ImageView 添加到Toast View Group里 
        	toastView.addView(imageCodeProject, 0); 
        	toast.show(); 
        	break;
		}
	}
	
	@Override
	protected void onPause() {
		// Page tracking is paired with onResume, ending the page here and starting it there each
		// time the screen is left or shown.
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(DomainInfoActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		// These lists are application-wide in RenrirexContext, so leaving this screen empties them
		// for every other user of them as well.
		mNewinviteUserIdList.clear();
		RenrirexContext.inviteUserIdListMen.clear();
		RenrirexContext.inviteUserIdListAll.clear();
		RenrirexContext.inviteUserIdListWomen.clear();
		super.onDestroy();
		
	}
}
