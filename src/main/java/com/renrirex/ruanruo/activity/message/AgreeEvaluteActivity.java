/*
 * Shows one evaluation and the users who liked it, ten at a time, using lastAgreeId as a paging
 * cursor. onCreate reads targetUserId and evaluateId from the intent extras, shows a loading
 * dialog and asks for the first page with cursor 0. The shared handler fills the profile header
 * and builds the evaluation header only while the cursor is 0. It then appends the agrees and
 * moves the cursor to the last item's id. onRefresh resets the cursor; onLoadMore reuses it;
 * isLoading blocks overlapping requests and is cleared by onLoad when any response or error
 * arrives.
 */
package com.renrirex.ruanruo.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.AgreeAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.UserEvaluteAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.AgreeInfo;
import com.renrirex.ruanruo.info.EvaluateInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.ZoneCode;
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

/**
 * 显示评价点赞的界面
 * 
 */
public class AgreeEvaluteActivity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener,HasImgItemClicListener{

	public static final int QuestionDetailRequestCode = 9;
	public static final int QuestionDetailResultCode = 10;

	/**
	 * 列表控件
	 */
	private XListView listview;
	/**
	 * 举报按钮
	 */
	private ImageView  report;
	/**
	 * 昵称
	 */
	private TextView name;
	/**
	 * 应用上下文
	 */
	private Context context;
	/**
	 * 评价对象集合
	 */
	private List<EvaluateInfo> questionAnswerDatas;
	/**
	 * 评价适配器
	 */
	private UserEvaluteAdapter questionAnswerAdapter;
	/**
	 * 点赞列表
	 */
	private AgreeAdapter agreeAdapter;
	/**
	 * 是否正在加载
	 */
	private boolean isLoading = true;
	/**
	 * 加载框
	 */
	private CustomLoadingDialog loading;
	/**
	 * 目标用户ID
	 */
	private long targetUserId = 0;

	/**
	 * Id of the evaluation whose agrees are listed; it is sent with every request, together with
	 * targetUserId.
	 */
	private long evaluateId = 0;

	/**
	 * Stays true until the first empty agrees page arrives, so that page passes silently and only
	 * later empty pages show the "no more" toast.
	 */
	private boolean firstLoadMore = true;
	/**
	 * 最后的点赞Id
	 */
	private long lastAgreeId = 0;
	RenriRexInfo info = new RenriRexInfo();
	/**
	 * 点赞列表的获取handler
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		// On failure the dialog is closed and onLoad clears isLoading, so pull-to-refresh works
		// again; the rows already shown are kept.
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			onLoad();
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// The dialog is closed for any reply, but only replies for getEvaluteAgrees are
			// parsed.
			if (urlOrdinal == RenrirexApi.Url.getEvaluteAgrees.ordinal()) {
				// onLoad runs before parsing, so a JSONException in the body still leaves
				// isLoading false.
				onLoad();
				try {
					JSONObject result = new JSONObject(ret);
					// Only when "_c" equals 1 is the body read; with any other value nothing is
					// added, and the empty-list check below may still toast.
					if (result.getInt("_c") == 1) {
						// Header data is bound only for the first page (cursor 0), so load-more
						// pages do not rebind it.
						if (lastAgreeId == 0 && result.has("user")) {
							JSONObject question = result
									.getJSONObject("user");
							imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE
									+ question.optString("portrait", ""),
									portrait, R.drawable.ic_logo);
							name.setText(question.optString(
									"nickName", ""));
							// Kept for the account-row click, which does nothing while this is
							// still 0.
							mEvaluteUserId = question.optLong("userId");
							int province_code = Integer.parseInt(question.optString(
									"province", "0"));
							int city_code = Integer.parseInt(question.optString(
									"city", "0"));
							
							Log.d("renrirex", "dizhi   "+province_code+"  "+city_code);
							// Province and city both 0 means no location, so the zone text is
							// blanked; otherwise the province name and the city name looked up
							// under that province are joined by two spaces.
							if (province_code==0&&city_code==0) {
								zone.setText("");
							}else{
								zone.setText(
										ZoneCode.getProvincefromcode(province_code)+
										"  "+ZoneCode.getCityFromCode(province_code,
												city_code));
							}
						}
						
						
						
						// Builds the evaluation shown above the agree list; missing text fields
						// default to the literal string "null" and numbers default to 0.
						if (lastAgreeId == 0 && result.has("evaluate")) {
							JSONObject object = result.getJSONObject("evaluate");
							EvaluateInfo info = new EvaluateInfo();
							ArrayList<String> pics = new ArrayList<String>();
							info.setUserId(object.optLong("userId", 0));// 用户ID
							info.setNickName(object.optString("nickName",
									"null")); // 昵称
							info.setPortrait(object.optString("portrait",
									"null"));// 头像
							info.setGender(object.optInt("gender", 0));// 性别
							info.setAgreeCount(object.optInt("agreeCount", 0));// 点赞数
							info.setAgreed(object.optBoolean("agreed", false));// 是否点赞
							info.setEvaluateId(object.optLong("evaluateId", 0));// 评价ID
							info.setContent(object.optString("content", "null")); // 评价内容

							// Without "pics" the evaluation gets an empty array rather than null.
							if (object.has("pics")) {
								JSONArray array = object.getJSONArray("pics");
								for (int i = 0; i < array.length(); i++) {
									String url = array.getString(i);
									pics.add(url);
								}
								info.setPics(pics.toArray(new String[pics
										.size()]));
							} else {
								info.setPics(pics.toArray(new String[pics
										.size()]));
							}

							info.setCreateTime(object.optLong("createTime", 0));// 时间
							info.setLat(object.optDouble("lat", 0));
							info.setLng(object.optDouble("lng", 0));
							// On a refresh the previous evaluation header is removed and the
							// adapter emptied, so the list never holds two copies of it.
							if (questionAnswerAdapter.getCount() > 0) {
								listview.removeHeaderView(answerView);
								questionAnswerAdapter.clearListData();
							}
							// questionAnswerAdapter is never set on the list; it only renders this
							// single item, which is then used as a header view.
							questionAnswerAdapter.addItemData(info);
							// Passing null as convertView makes the adapter build a new row, which
							// is then detached from the adapter's recycling.
							answerView = (ViewGroup) questionAnswerAdapter
									.getView(0, null, listview);
							// The "unsure" control is hidden and the agree image disabled, so this
							// header row cannot change the evaluation.
							answerView.findViewById(R.id.unsure).setVisibility(
									View.GONE);
							answerView.findViewById(R.id.agree_img)
									.setClickable(false);
							// The row's last child is dropped and replaced by the border strip
							// built below.
							answerView.removeViewAt(answerView.getChildCount() - 1);
							// The strip has a #FAFAFA background with a 1px grey line that takes
							// all spare width by weight, then the triangle image, then a fixed
							// 30dp line. Bottom-right gravity keeps the triangle 30dp from the
							// right edge and on the line.
							LinearLayout border=new LinearLayout(AgreeEvaluteActivity.this);
							LayoutParams borderLp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
							border.setBackgroundColor(Color.parseColor("#FAFAFA"));
							border.setLayoutParams(borderLp);
							border.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
							View lv=new View(AgreeEvaluteActivity.this);
							LinearLayout.LayoutParams lvLp=new LayoutParams(
									LayoutParams.WRAP_CONTENT,1);
							lvLp.weight=1.0f;
							lv.setLayoutParams(lvLp);
							lv.setBackgroundColor(Color.parseColor("#C6C5C5"));
							border.addView(lv);
							ImageView triangle=new ImageView(AgreeEvaluteActivity.this);
							triangle.setImageResource(R.drawable.question_detail_bottom_triangle);
							triangle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
							border.addView(triangle);
							View rv=new View(AgreeEvaluteActivity.this);
							rv.setBackgroundColor(Color.parseColor("#C6C5C5"));
							rv.setLayoutParams(new LayoutParams(CommonUtils.dp2pixel(30),1));
							border.addView(rv);
							answerView.addView(border);
							// Added after the profile header from onCreate, so the evaluation
							// appears below the profile.
							listview.addHeaderView(answerView);
						}
						
						if (result.has("agrees")) {
							JSONArray agrees = result.getJSONArray("agrees");
							// The first page replaces the list; later pages append to it.
							if (lastAgreeId == 0) {
								agreeAdapter.getItems().clear();
							}

							// An empty page disables load-more. When a user opens an evaluation
							// with no agrees, the first empty page is silent, and any later empty
							// page toasts.
							if (agrees.length() == 0) {
								listview.setPullLoadEnable(false);
								if (firstLoadMore){
									firstLoadMore = false;
								} else {
									Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
								}
							} else {
								// The page size is 10. A page of 7 items disables load-more; a
								// page of exactly 10 keeps it on, and the next request may then
								// come back empty.
								if (agrees.length() < 10) {
									listview.setPullLoadEnable(false);
								} else {
									listview.setPullLoadEnable(true);
								}
							}

							for (int i = 0; i < agrees.length(); i++) {
								JSONObject obj = agrees.getJSONObject(i);
								AgreeInfo info = RenrirexContext.gson.fromJson(obj.toString(),AgreeInfo.class);
								agreeAdapter.getItems().add(info);
								// After the loop the cursor holds the id of the page's last item,
								// and the next onLoadMore sends it.
								lastAgreeId = info.getAgreeId();
							}
							agreeAdapter.notifyDataSetChanged();
						}
						
					}
					// This check runs for any parsed reply, including one whose "_c" was not 1.
					if (agreeAdapter.getItems().size() == 0) {
						Toast.makeText(context, "点赞列表为空，可能取消了哦！", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};


	
	/**
	 * 内部回答内容
	 */
	private  ViewGroup answerView;
	private ImageLoader imageloader;

	/**
	 * 头像
	 */
	private ImageView portrait = null;
	/**
	 * 性别
	 */
	private ImageView gender = null;
	/**
	 * 住所
	 */
	private TextView zone = null;
	private View header;

	private RelativeLayout rl_mycount = null;
	
	private ImageView back;
	private  long mEvaluteUserId;
	
	private Intent mIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree_evalute);
		RenrirexContext.addActivity(this);
		mIntent = getIntent();
		Bundle bundle = mIntent.getExtras();
		// getLong returns 0 when a key is missing, so the request then goes out with 0 for that
		// id.
		targetUserId = bundle.getLong("targetUserId");
		evaluateId = bundle.getLong("evaluateId");
		context = getApplicationContext();
		imageloader=ImageLoader.getInstance();
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		name = (TextView) findViewById(R.id.name);
		report = (ImageView) findViewById(R.id.report);
		report.setOnClickListener(this);
		listview = (XListView) findViewById(R.id.listview);
		// The profile header is added before setAdapter. This keeps it as the first row, above the
		// evaluation header added later.
		header = View.inflate(context, R.layout.header_evalute_agree, null );
		rl_mycount = (RelativeLayout) header.findViewById(R.id.mycount);
		rl_mycount .setOnClickListener(this);
		portrait = (ImageView) header.findViewById(R.id.portrait);
		name = (TextView) header.findViewById(R.id.name);
		gender = (ImageView) header.findViewById(R.id.gender);
		zone = (TextView) header.findViewById(R.id.zone);
		listview.addHeaderView(header);
		listview.setXListViewListener(this);
		questionAnswerDatas = new ArrayList<EvaluateInfo>();
		questionAnswerAdapter = new UserEvaluteAdapter(context,
				questionAnswerDatas);
		questionAnswerAdapter.setItemClickListener(this);
		agreeAdapter = new AgreeAdapter(this);
		listview.setAdapter(agreeAdapter);
		// Load-more stays off until a page of 10 arrives.
		listview.setPullLoadEnable(false);
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// The first request uses cursor 0, so the handler fills both headers.
		RenrirexApi.getAgreesEvalute(targetUserId, evaluateId,
				lastAgreeId, 10, handler);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.mycount:
			// The account row does nothing until the handler has stored the user's id. The current
			// user's own id opens the edit screen; any other id opens the profile screen.
			if(mEvaluteUserId!=0){
				if (mEvaluteUserId == RenrirexContext.getPersonInfo().getUserId()){
					intent.putExtra("userid", mEvaluteUserId);
					intent.setClass(context,
							ModifyInfoActivity.class);
				}else{
					intent.putExtra("userid", mEvaluteUserId);
					intent.setClass(context,
							PersonInfoActivity.class);
				}
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 停止状态
	 */
	private void onLoad() {
		isLoading = false;
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// isLoading starts true, so pulls made before the first reply are ignored.
		if (!isLoading) {
			isLoading = true;
			// Resetting the cursor makes the handler rebind both headers and replace the agree
			// list.
			lastAgreeId = 0;
			RenrirexApi.getAgreesEvalute(targetUserId, evaluateId,
					lastAgreeId, 10, handler);
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			RenrirexApi.getAgreesEvalute(targetUserId, evaluateId,
					lastAgreeId, 10, handler);
		}
	}
	/**
	 * Called from the evaluation header row. For the head view, index is the user id to open; for
	 * content images, index and url go to the image preview.
	 */
	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.head:
			if (index == RenrirexContext.getPersonInfo().getUserId()){
				intent.putExtra("userid", index);
				intent.setClass(context,
						ModifyInfoActivity.class);
			}else{
				intent.putExtra("userid", index);
				intent.setClass(context,
						PersonInfoActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.content_imgs:
			intent.putExtra("image", url);
			intent.putExtra("index", index);
			intent.setClass(context,
					ImagePreviewActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName()); //统计页面
        MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName()); // 保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(this);
	}
}
