/*
 * Screen for creating a domain: the user picks and crops a portrait, enters a name and an
 * introduction, chooses a location, then submits everything to the server. Picking runs in a loop
 * of screens: PicsActivity (FORHEAD) leads to GeneralPortraitActivity (FORHEADPIC), whose cropped
 * bitmap is saved as a cache PNG whose path is kept in portraitTempFile, while LocateActivity
 * (FORLOC) returns a PoiInfo JSON and an optional mobile number. submitChange recolours the submit
 * button from the same four inputs that submit() checks before sending a JSONObject through
 * RenrirexApi.createDomain, and handler deals with the reply.
 */
package com.renrirex.ruanruo.activity.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class CreateDomain extends Activity implements View.OnClickListener {
	// 去选择图片
	public static ArrayList<String> mNewSelectedImages = new ArrayList<String>();
	private ImageView setHead = null;
	private EditText setName, setIntro;
	private LinearLayout setLoc = null;
	private TextView submit = null,adressName=null;
	/**
	 * Request codes that onActivityResult switches on: picker result, location result, cropped
	 * portrait result.
	 */
	private final int FORHEAD = 10001;// 图片选择
	private final int FORLOC = 10002;
	private final int FORHEADPIC = 10003;
	/**
	 * Absolute path of the saved cropped PNG; null means no portrait yet, which keeps the button
	 * inactive and stops submit() at its first check.
	 */
	private String portraitTempFile =null;
	private PoiInfo mPoiInfo=new PoiInfo();;
	private Dialog loading =null;
	private JSONObject text=null;
	/**
	 * Mobile number returned with the chosen location; while null, no "mobile" key is sent.
	 */
	private String phoneNomber=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_create_domain);
		initView();
		// Must run after initView, because it toggles mainBody and cannotCreate, which initView
		// looks up.
		isCanCreate();
	}
	private TextView cannotCreate=null;
	private ScrollView mainBody=null;
	private void initView(){
		mainBody=(ScrollView) findViewById(R.id.main_body);
		cannotCreate=(TextView) findViewById(R.id.iscancreate);
		cannotCreate.setVisibility(View.GONE);
		
		findViewById(R.id.back).setOnClickListener(this);
		setHead = (ImageView) findViewById(R.id.head_domain);
		setHead.setOnClickListener(this);
		setName = (EditText) findViewById(R.id.nickname_domain);
		setName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{
				// Cuts the text to its first 12 characters and moves the cursor to the end, so
				// typing a 13th character shows the toast and drops it; the setText re-fires this
				// watcher, but the length is then 12, so it does not loop.
				if(setName.getText().toString().length() > 12){
	                Toast.makeText(CreateDomain.this,"限12个字符", Toast.LENGTH_SHORT).show();
	                setName.setText(setName.getText().toString().substring(0,12));
	                setName.setSelection(12);
	                
	            }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{
				// Greys the button before each edit; afterTextChanged then calls submitChange,
				// which turns it active again only if all four inputs are filled.
				submit.setBackgroundColor(getResources().getColor(R.color.submit_not_activated));
				
			}
			@Override
			public void afterTextChanged(Editable editable)
			{
				 submitChange();
			}
		});
		setIntro = (EditText) findViewById(R.id.intro_domain);
		setIntro.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{
				// Same cut-and-toast rule as the name field, with a limit of 300 characters.
				if(setIntro.getText().toString().length() > 300){
	                Toast.makeText(CreateDomain.this,"限300个字符", Toast.LENGTH_SHORT).show();
	                setIntro.setText(setIntro.getText().toString().substring(0,300));
	                setIntro.setSelection(300);
	                
	            }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{
				submit.setBackgroundColor(getResources().getColor(R.color.submit_not_activated));
				
			}
			@Override
			public void afterTextChanged(Editable editable)
			{
				 submitChange();
			}
		});
		setLoc = (LinearLayout) findViewById(R.id.domain_loc);
		setLoc.setOnClickListener(this);
		adressName=(TextView)findViewById(R.id.loc);
		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
		loading=new CustomLoadingDialog(CreateDomain.this);
		// Shown by submit() and dismissed in handler.handleMessage when the reply arrives.
		loading.setCanceledOnTouchOutside(false);
	
	}
	private void isCanCreate(){
		// The form is hidden only when a stored domain exists, its user id equals the current
		// user's id, and that id is not 0; in every other case the form is shown.
		if(RenrirexContext.getDomainInfo() != null&& RenrirexContext.getPersonInfo().getUserId()==RenrirexContext.getDomainInfo().getUserId() && (RenrirexContext.getDomainInfo().getUserId() != 0)){
			mainBody.setVisibility(View.GONE);
			cannotCreate.setVisibility(View.VISIBLE);
		}else{
			mainBody.setVisibility(View.VISIBLE);
			cannotCreate.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: {
			finish();
			break;
		}
		case R.id.head_domain: {
			// Cleared so the picker opens with nothing preselected; canCheckedCount 1 lets it
			// return a single image.
			mNewSelectedImages.clear();
			Intent intent = new Intent(CreateDomain.this, PicsActivity.class);
			intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
			intent.putExtra("canCheckedCount", 1);
			startActivityForResult(intent, FORHEAD);
		}
			break;
		case R.id.domain_loc: {
			Intent intent = new Intent(CreateDomain.this, LocateActivity.class);
			intent.putExtra("isCreateDomain", true);
			startActivityForResult(intent, FORLOC);
			break;
		}
		case R.id.submit: {
			submit();
			break;
		}
		default:
			break;
		}
	}
	private void submit(){
		// Checks run in order and only the first missing field's toast is shown; the location
		// check reads the displayed address text rather than mPoiInfo.
		if(portraitTempFile == null){
			Toast.makeText(CreateDomain.this, "还没有设置头像", Toast.LENGTH_SHORT).show();
		}else if(setName.getText().toString().trim().equals("")){
			Toast.makeText(CreateDomain.this, "还没有设置地盘名称", Toast.LENGTH_SHORT).show();
		}else if(setIntro.getText().toString().trim().equals("")){
			Toast.makeText(CreateDomain.this, "还没有设置简介", Toast.LENGTH_SHORT).show();
		}else if(adressName.getText().toString().trim().equals("")){
			Toast.makeText(CreateDomain.this, "还没有设置位置", Toast.LENGTH_SHORT).show();
		}else{//发送保存的请求
			loading.show();
			text=new JSONObject();
			// A failing put is swallowed, and the request is still sent with whatever keys were
			// added before it.
			try {
				text.put("name", setName.getText().toString().trim());
				text.put("description", setIntro.getText().toString().trim());
				text.put("lng", mPoiInfo.lng);
				text.put("lat", mPoiInfo.lat);
				text.put("poi", RenrirexContext.gson.toJson(mPoiInfo));
				if(portraitTempFile !=null){
					text.put("portrait", portraitTempFile);
				}
				if(phoneNomber!=null){
					text.put("mobile", phoneNomber);
				}
			} catch (Exception e) {
			}
			RenrirexApi.createDomain(text, handler);
			
		}
	}
	HttpResponseHandler handler=new HttpResponseHandler(){
		
		@Override
		public void handleMessage(Message msg){
			// Closes the loading dialog on each message before the base class handles it.
			if(loading.isShowing()){
				loading.dismiss();
				
			}
			super.handleMessage(msg);
		}
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			// Replies for other API calls are ignored here.
			if(urlOrdinal==RenrirexApi.Url.createDomain.ordinal()){
				try {
					JSONObject result=new JSONObject(ret);
					// Code 1 stores the returned "domain" in RenrirexContext before starting
					// CreateDomainSuccessActivity, which reads it in its onCreate; 4 shows the
					// same "cannot create" view as isCanCreate; 5 means a nearby domain has the
					// same name; other codes do nothing, and a reply that cannot be parsed shows
					// the failure toast.
					if(result.getInt("_c")==1){//创建成功
						Intent intent=new Intent();
						intent.setClass(CreateDomain.this, CreateDomainSuccessActivity.class);
						RenrirexContext.setDomainInfo(RenrirexContext.gson.fromJson(result.getString("domain"), DomainInfo.class));
						
						startActivity(intent);
						finish();
					}else if(result.getInt("_c")==4){
						mainBody.setVisibility(View.GONE);
						cannotCreate.setVisibility(View.VISIBLE);
					}else if(result.getInt("_c")==5){
						Toast.makeText(CreateDomain.this, "附近有同名地盘，请换个地盘名称", Toast.LENGTH_SHORT).show();	
					}
				} catch (Exception e) {
					Toast.makeText(CreateDomain.this, "创建失败，请稍后重试", Toast.LENGTH_SHORT).show();
					
					Log.e("renrirex-register", "createDoain error", e);
				}
			}
		}
	};
	/**
	 * Active only when a portrait path exists and the name, intro and address text are all
	 * non-blank after trimming.
	 */
	private void submitChange(){//改变提交按钮的颜色
		if(setName.getText().toString().trim().equals("") || (portraitTempFile==null) || setIntro.getText().toString().trim().equals("")
				||adressName.getText().toString().trim().equals("")){
			submit.setBackgroundColor(getResources().getColor(R.color.submit_not_activated));
		}else{
			submit.setBackgroundColor(getResources().getColor(R.color.submit_activated));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled screen, leave all state unchanged.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case FORHEAD: {// 设置地盘头像
				// An empty "newPics" list gives a toast; otherwise its first path goes to the crop
				// screen, whose result returns as FORHEADPIC.
				if (data.hasExtra("newPics")) {
					mNewSelectedImages.clear();
					mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
					if (!mNewSelectedImages.isEmpty()) {
						Log.d("url:::::::::::::::::::", mNewSelectedImages.get(0));
					}
					if (mNewSelectedImages.isEmpty()) {
						Toast.makeText(CreateDomain.this, "没有选择头像或头像选择失败，请重新选择！", Toast.LENGTH_SHORT).show();
					}else {
						Intent intent=new Intent();
						intent.setClass(CreateDomain.this, GeneralPortraitActivity.class);
						intent.putExtra("img-url", mNewSelectedImages.get(0));
						startActivityForResult(intent, FORHEADPIC);
					}
					
				}
				break;
			}

			case FORLOC: {// 设置地盘位置
				String poi=data.getStringExtra("poi");
				mPoiInfo=RenrirexContext.gson.fromJson(poi, PoiInfo.class);
				// Long names are shown as their first 12 characters plus "···", so a 15-character
				// name loses its last three.
				if(mPoiInfo.name.length()<=12){
					adressName.setText(mPoiInfo.name);
				}else{
					adressName.setText(mPoiInfo.name.substring(0, 12)+"···");
				}
				// Reset to null when the extra is absent, so a number from an earlier location is
				// not sent with a new one.
				if(data.hasExtra("mobile")){
					phoneNomber=data.getStringExtra("mobile");
				}else{
					phoneNomber=null;
				}
				
				break;
			}
			case FORHEADPIC:{//设置裁剪好的头像
				// A cancelled crop reopens the picker, so the FORHEAD to FORHEADPIC loop starts
				// again.
				if(data.hasExtra("isCancel")&&data.getBooleanExtra("isCancel", false)){
					mNewSelectedImages.clear();
					Intent intent = new Intent(CreateDomain.this, PicsActivity.class);
					intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
					intent.putExtra("canCheckedCount", 1);
					startActivityForResult(intent, FORHEAD);
				}else {
					// The crop screen returns the image as encoded bytes in the "bitmap" extra,
					// decoded here for display and then re-saved as a file.
					byte[] b = data.getByteArrayExtra("bitmap"); 
			        final Bitmap bmap = BitmapFactory.decodeByteArray(b, 0, b.length); 
					setHead.setImageBitmap(bmap);
					submitChange();
					// The directory is created inside the app's external cache when it is missing;
					// portrait.png is written inside it.
					File portrait_file=new File(getExternalCacheDir(), "pic_original");
					if(!portrait_file.exists()){
						portrait_file.mkdirs();
					}
					// Set before writing. If the file cannot be opened, the path is cleared again.
					portraitTempFile=portrait_file.getAbsolutePath()+"/portrait.png";
					Log.d("local", portraitTempFile);
					FileOutputStream out = null;
					try {
					    out = new FileOutputStream(new File(portrait_file.getAbsolutePath(),"portrait.png"));
					    // PNG is lossless, so the quality value of 100 has no effect on the
					    // output.
					    bmap.compress(Bitmap.CompressFormat.PNG, 100, out);	
					    // Re-evaluates the button now that the path is kept.
					    submitChange();
					} catch (FileNotFoundException e) {
					    e.printStackTrace();
					    portraitTempFile=null;
					    submitChange();
					} finally {
					    try{
					        if (out != null) {
					            out.close();
					        }
					    }catch(IOException e){ 
					        e.printStackTrace();
					    }
					}
				}
				
				break;
			}
			
			default:
				break;
			}
			
		}
		
		
	}
	
	 @Override 
	 protected void onPause() { 
		 // Analytics page and session are closed before super.onPause and opened after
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
