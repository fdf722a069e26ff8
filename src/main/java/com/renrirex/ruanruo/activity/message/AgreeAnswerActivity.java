/*
 * Shows the users who agreed with one answer to a question, beneath a header that repeats the
 * question and the answer. onCreate reads the question, answer and user ids from the launching
 * intent, builds the header views and sends the first getAgrees request. The shared handler parses
 * each reply: on the first page it fills the question header from the "question" object and adds
 * the rendered answer as a second list header, then appends the "agrees" entries to AgreeAdapter.
 * Pull-to-refresh and load-more send further requests, paged by lastAgreeId and guarded by
 * isLoading.
 */
package com.renrirex.ruanruo.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.AgreeAdapter;
import com.renrirex.ruanruo.adapter.ForImagesAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.adapter.QuestionAnswerAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.AgreeInfo;
import com.renrirex.ruanruo.info.InvitedUserInfo;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.utils.AllMatchesUtils;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.MyGridView;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, list refresh/load-more listener and image-click listener, so
 * header widgets, the list and the picture grid all route back into this activity.
 */
public class AgreeAnswerActivity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener, HasImgItemClicListener {

	/**
	 * Views inside the inflated question header, except back, report and name, which come from the
	 * activity layout.
	 */
	private ImageView back, report, contract, extend, head, genders;
	private View header, no_data_layout;
	private TextView name, names, distancs_and_time, content_text, intived_users_count, time_remain;
	private LinearLayout timing, interaction, content_imgs, intived_users, intived_users_layout;

	private XListView listview;
	private QuestionAnswerAdapter questionAnswerAdapter;
	private List<QuestionAnswerInfo> questionAnswerDatas;
	private AgreeAdapter agreeAdapter;
	/**
	 * isLoading starts true, so onRefresh and onLoadMore do nothing until the first reply or error
	 * reaches onLoad.
	 */
	private boolean isLoading = true, isExtend = false;
	/**
	 * questionId and answerId come from the intent and go into every getAgrees request; uId is
	 * later replaced by the question author's id from the reply.
	 */
	private long uId = 0,questionId = 0, answerId = 0;
	/**
	 * Lets the first empty page pass without the "no more" toast; later empty pages show it.
	 */
	private boolean firstLoadMore = true;

	private Context context;
	/**
	 * The rendered answer row that is currently a list header, kept so a refresh can remove it
	 * before adding a new one.
	 */
	private ViewGroup answerView;

	private CustomLoadingDialog loading;
	private ImageLoader imageloader;

	/**
	 * Paging cursor: 0 means first page (and makes the handler rebuild both headers); otherwise
	 * the agreeId of the last agree received.
	 */
	private long lastAgreeId = 0;
	public static final int QuestionDetailRequestCode = 9;
	public static final int QuestionDetailResultCode = 10;
	/**
	 * The parsed question, filled by the handler and read later by the location click and by
	 * forImages.
	 */
	RenriRexInfo info = new RenriRexInfo();
	private ForImagesAdapter mGridadapter = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree_answer);
		RenrirexContext.addActivity(this);
		// getExtras is read without a null check, so callers must pass the questionid, answerId
		// and userId extras.
		mIntent = getIntent();
		Bundle bundle = mIntent.getExtras();
		questionId = bundle.getLong("questionid");
		answerId = bundle.getLong("answerId");
		uId = bundle.getLong("userId");
		context = this;
		imageloader = ImageLoader.getInstance();

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		name = (TextView) findViewById(R.id.name);

		report = (ImageView) findViewById(R.id.report);
		report.setOnClickListener(this);

		listview = (XListView) findViewById(R.id.listview);

		// The question header is inflated with no parent; it is attached later by addHeaderView,
		// before the adapter is set.
		header = View.inflate(context,
				R.layout.item_question_detail_question_layout, null);
		head = (ImageView) header.findViewById(R.id.head);
		names = (TextView) header.findViewById(R.id.names);
		genders = (ImageView) header.findViewById(R.id.genders);
		distancs_and_time = (TextView) header
				.findViewById(R.id.distance_and_time);
		content_text = (TextView) header.findViewById(R.id.content_text);
		content_imgs = (LinearLayout) header.findViewById(R.id.content_imgs);
		intived_users_layout = (LinearLayout) header
				.findViewById(R.id.intived_users_layout);
		intived_users = (LinearLayout) header.findViewById(R.id.intived_users);
		intived_users_count = (TextView) header
				.findViewById(R.id.intived_users_count);
		tv_weizhi = (TextView) header.findViewById(R.id.tv_weizhi);
		tv_weizhi.setOnClickListener(this);
		// The location label stays hidden until a reply with a "poi" object makes it visible.
		tv_weizhi.setVisibility(View.GONE);
		timing = (LinearLayout) header.findViewById(R.id.timing);
		time_remain = (TextView) header.findViewById(R.id.time_remain);
		interaction = (LinearLayout) header.findViewById(R.id.interaction);
		contract = (ImageView) header.findViewById(R.id.contract);
		contract.setOnClickListener(this);
		extend = (ImageView) header.findViewById(R.id.extend);
		extend.setOnClickListener(this);
		// Collapses the interaction row at start; needs extend, contract and interaction to be
		// looked up first.
		initInteraction();

		no_data_layout = header.findViewById(R.id.no_data);
		no_data_layout.setVisibility(View.GONE);

		// The header must be added before setAdapter below.
		listview.addHeaderView(header);

		listview.setXListViewListener(this);
		// Any scroll state change collapses the interaction row again if it is expanded.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (isExtend) {
					initInteraction();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		questionAnswerDatas = new ArrayList<QuestionAnswerInfo>();
		// Used only to render the single answer row that becomes a header; it is never set as the
		// list adapter.
		questionAnswerAdapter = new QuestionAnswerAdapter(context,questionAnswerDatas,false);
		questionAnswerAdapter.setItemClickListener(this);
		
		agreeAdapter = new AgreeAdapter(this);
		listview.setAdapter(agreeAdapter);
		// Load-more stays off until a reply returns a full page of 10.
		listview.setPullLoadEnable(false);

		// The dialog is dismissed by the handler on either success or error.
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// Requests the first page of 10 agrees with cursor 0, which also brings the question and
		// answer.
		RenrirexApi.getAgrees(questionId, answerId, lastAgreeId, 10, handler);

	}

	/**
	 * Resets the expand state and hides the expand/contract buttons, the interaction row and the
	 * header bottom view.
	 */
	private void initInteraction() {
		isExtend = false;
		extend.setVisibility(View.GONE);
		contract.setVisibility(View.GONE);
		interaction.setVisibility(View.GONE);
		header.findViewById(R.id.bottom).setVisibility(View.GONE);
	}

	/**
	 * Builds the header subtitle as the distance text and the elapsed-time text joined by a
	 * vertical bar.
	 */
	private String getDistanceAndTime(double lat, double lng, long now,
			long time) {
		String result = CommonUtils.getDistance(lng, lat) + "|"
				+ CommonUtils.getCompareTime(now, time);
		return result;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		// Opens the map screen for the question's poi with flag 2; does nothing until a reply has
		// set the poi.
		case R.id.tv_weizhi:
			if (info != null) {
				if (info.getPoi() != null) {
					Intent intent = new Intent();
					intent.setClass(this,LocationActivity.class);
					intent.putExtra("poiInfo",info.getPoi());
					intent.putExtra("flag",2);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Receives replies for every request made here; only replies for the getAnswerAgrees url are
	 * parsed.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {

		@Override
		public void onError(int urlOrdinal, Throwable ret) {
			// Clears the spinner and the pull states so the user can try again.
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

			// onLoad runs first so isLoading is released even if parsing below throws.
			if (urlOrdinal == RenrirexApi.Url.getAnswerAgrees.ordinal()) {
				onLoad();
				try {
					JSONObject object = new JSONObject(ret);
					// Only a "_c" of 1 is treated as success; otherwise nothing is parsed and only
					// the empty-list check below runs.
					if (object.getInt("_c") == 1) {
						// The question header is rebuilt only on the first page or a refresh.
						if (lastAgreeId == 0 && object.has("question")) {
							JSONObject obj = object.getJSONObject("question");
							ArrayList<String> pics = new ArrayList<String>();
							ArrayList<InvitedUserInfo> users = new ArrayList<InvitedUserInfo>();
							info.setAnonymous(obj.optBoolean("anonymouos", false));
							info.setPortrait(obj.optString("portrait", "null"));
							info.setNickName(obj.optString("nickName", "null"));
							info.setUserid(obj.optLong("userId", 0));
							uId = obj.optLong("userId", 0);
							info.setQuestionId(obj.optLong("questionId", 0));
							info.setGender(obj.optInt("gender", 0));
							info.setLat(obj.optDouble("lat", 0.0));
							info.setLng(obj.optDouble("lng", 0.0));
							info.setCreateTime(obj.optLong("createTime", 0));
							info.setContent(obj.optString("content", "null"));
							info.setAnswerCount(obj.optInt("answerCount", 0));
							info.setActiveSeconds(obj.optInt("activeSeconds", 0));
							if (obj.has("pics")) {
								// Missing "pics" still stores an empty list, so later size checks
								// on getPics never meet null.
								JSONArray array = new JSONArray(obj.getJSONArray("pics").toString());
								for (int i = 0; i < array.length(); i++) {
									String url = array.getString(i);
									pics.add(url);
								}
								info.setPics(pics);
							}else{
								info.setPics(pics);
							}
							if (obj.has("link")) {
								// The link and poi values are read as strings and re-parsed as
								// JSON objects.
								JSONObject jb = new JSONObject(obj.optString("link", ""));
								LinkInfo link = new LinkInfo();
								link.title = jb.optString("title", "");
								link.url = jb.optString("url", "");
								link.pics = jb.optString("pics", "");
								info.setLink(link);
							}
							if (obj.has("poi")) {
								JSONObject jb = new JSONObject(obj.optString("poi", ""));
								PoiInfo poi = new PoiInfo();
								poi.address = jb.optString("address", "");
								poi.name = jb.optString("name", "");
								poi.lat = jb.optDouble("lat", 0.0);
								poi.lng = jb.optDouble("lng", 0.0);
								info.setPoi(poi);
								tv_weizhi.setVisibility(View.VISIBLE);
								String adress = poi.address;
								// Addresses up to 23 characters show in full; a 30-character
								// address shows its first 20 characters plus an ellipsis.
								if (adress.length() <= 23) {
									tv_weizhi.setText(adress);
								}else{
									tv_weizhi.setText(adress.substring(0, 20)+"···");
								}
							}else{
								tv_weizhi.setVisibility(View.GONE);
							}

							// As with pics, an empty list is stored when the key is missing so
							// getInvitedUsers().size() is always safe.
							if (obj.has("invitedUsers")) {
								JSONArray array = new JSONArray(obj.getJSONArray("invitedUsers").toString());
								for (int i = 0; i < array.length(); i++) {
									JSONObject jb = new JSONObject(array.getJSONObject(i).toString());
									InvitedUserInfo user = new InvitedUserInfo();
									user.setGender(jb.optInt("gender", 0));
									user.setNickName(jb.optString("nickName", "renrirex"));
									user.setPortrait(jb.optString("portrait", ""));
									user.setUserId(jb.optLong("userId", 0));
									users.add(user);
								}
								info.setInvitedUsers(users);
							}else{
								info.setInvitedUsers(users);
							}

							imageloader.loadSmallPicture(RenrirexApi.URL_PICTURE
									+ info.getPortrait(), head, R.drawable.ic_logo);
							names.setText(info.getNickName());
							distancs_and_time.setText(getDistanceAndTime(
									info.getLat(), info.getLng(),
									System.currentTimeMillis(),
									info.getCreateTime()));
							content_text.setText(FaceConversionUtil.getInstace().getExpressionString(context,info.getContent()));
							LinkInfo linkInfo = info.getLink();
							// A link card replaces the contents of content_imgs when the link has
							// a non-empty url.
							if (linkInfo != null
									&& linkInfo.url != null
									&& !"".equals(linkInfo.url)) {
								content_imgs.removeAllViews();
								View view = View.inflate(context,
										R.layout.layout_link_layout, null);
								content_imgs.addView(view);
								ImageView linkPic = (ImageView) view
										.findViewById(R.id.link_pic);
								TextView linkTitle = (TextView) view
										.findViewById(R.id.link_title);
								linkTitle.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.60);
								imageloader.loadSmallPicture(
										RenrirexApi.URL_PICTURE + linkInfo.pics,
										linkPic, R.drawable.lianjie);
								linkTitle.setText(linkInfo.title);

								view.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Uris that AllMatchesUtils cannot parse get a short toast
										// instead of an ACTION_VIEW intent.
										Uri uri = AllMatchesUtils
												.parseUri(linkInfo.url);
										if (uri != null) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW, uri);
											startActivity(intent);
										} else {
											Toast.makeText(context,
													"无效的链接地址",
													Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
							}

							// Pictures take precedence: content_imgs is cleared again here, so a
							// question with both a link and pictures shows only the pictures.
							if (info.getPics().size() > 0) {
								content_imgs.removeAllViews();
								content_imgs.setVisibility(View.VISIBLE);
								final int count = info.getPics().size();
								if (count == 1) {
									View view = View
											.inflate(
													AgreeAnswerActivity.this,
													R.layout.renrirex_listview_content_img_one,
													null);
									content_imgs.addView(view);
									ImageView img = (ImageView) view
											.findViewById(R.id.img);
									// A single image is sized from the dimensions encoded in its
									// name; the first entry is set against width and the second
									// against height.
									int[] size = PicUtils
											.parseImageSizeFromName(info
													.getPics().get(0));
									if (size != null) {
										double maxPicWidth = RenrirexContext.screenWidth * 0.62;
										if (size[0] == size[1]) {
											img.getLayoutParams().width = (int) maxPicWidth;
											img.getLayoutParams().height = (int) maxPicWidth;
										} else if (size[0] < size[1]) {
											img.getLayoutParams().height = (int) maxPicWidth;
											img.getLayoutParams().width = (int) (maxPicWidth
													/ size[1] * size[0]);
										} else {
											img.getLayoutParams().width = (int) maxPicWidth;
											img.getLayoutParams().height = (int) (maxPicWidth
													/ size[0] * size[1]);
										}
									} else {
										// With no size in the name the image is a centre-cropped
										// square of 38% of the screen width.
										double picWidth = RenrirexContext.screenWidth * 0.38;
										img.getLayoutParams().width = (int) picWidth;
										img.getLayoutParams().height = (int) picWidth;
										img.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
									img.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent intent = new Intent();
											intent.putExtra("image", info
													.getPics().get(0));
											// A single picture always opens the preview at index
											// 0.
											intent.putExtra("index", 0);
											intent.setClass(context,ImagePreviewActivity.class);
											startActivity(intent);
										}
									});
									imageloader.loadMiddlePicture(
											RenrirexApi.URL_PICTURE
													+ info.getPics().get(0),
											img, R.drawable.pic_loading);

								} else {
									View view = View
											.inflate(
													AgreeAnswerActivity.this,
													R.layout.renrirex_listview_content_img_multi,
													null);
									content_imgs.addView(view);
									MyGridView img = (MyGridView) view
											.findViewById(R.id.img);
									// Two or four pictures form a 2-column grid half the screen
									// wide; any other count uses 3 columns at 75% width.
									if (count == 4 || count == 2) {
										LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img
												.getLayoutParams();
										lp.width = (int) (RenrirexContext.screenWidth * 0.5);
										img.setLayoutParams(lp);
										img.setNumColumns(2);
									} else {
										LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img
												.getLayoutParams();
										lp.width = (int) (RenrirexContext.screenWidth * 0.75);
										img.setLayoutParams(lp);
										img.setNumColumns(3);
									}
									// A transparent selector hides the grid's press highlight.
									img.setSelector(new ColorDrawable(0));
									// Must run after info.setPics above, since the grid adapter is
									// built over info's picture list.
									forImages();
									img.setAdapter(mGridadapter);
								}
							}

							if (info.getInvitedUsers().size() > 0) {
								intived_users.removeAllViews();
								intived_users.setVisibility(View.INVISIBLE);
								int count = info.getInvitedUsers().size();
								// At most three invited-user portraits are drawn.
								if (count > 3) {
									count = 3;
								}
								for (int i = 0; i < count; i++) {
									View view = View
											.inflate(
													AgreeAnswerActivity.this,
													R.layout.renrirex_listview_content_inviteduser,
													null);
									intived_users.addView(view);
									ImageView img = (ImageView) view
											.findViewById(R.id.img);
									imageloader.loadSmallPicture(
											RenrirexApi.URL_PICTURE
													+ info.getInvitedUsers()
															.get(i)
															.getPortrait(),
											img, R.drawable.ic_logo);
								}
								if (info.getInvitedUsers().size() > 3) {
									intived_users_count
											.setVisibility(View.GONE);
									intived_users_count
											.setText("等"
													+ String.valueOf(info.getInvitedUsers()
																	.size()) + "人");
								} else {
									intived_users_count
											.setVisibility(View.GONE);
								}
							} else {
								intived_users_layout
										.setVisibility(View.INVISIBLE);
							}

							// A positive activeSeconds shows the remaining-time row; zero or less
							// keeps its space but hides it.
							if (info.getActiveSeconds() > 0) {
								timing.setVisibility(View.VISIBLE);
								time_remain.setText(CommonUtils
										.getQuestionRemainTime(info.getActiveSeconds()));
							} else {
								timing.setVisibility(View.INVISIBLE);
							}
						}
						// The answer header is also rebuilt only on the first page or a refresh.
						if (lastAgreeId == 0 && object.has("answer")) {
							JSONObject obj = object.getJSONObject("answer");
							QuestionAnswerInfo data = new QuestionAnswerInfo();
							ArrayList<String> pics = new ArrayList<String>();
							data.setUserId(obj.optLong("userId", 0));
							data.setNickName(obj.optString("nickName", "null"));
							data.setPortrait(obj.optString("portrait", "null"));
							data.setGender(obj.optInt("gender", 0));
							data.setAgreeCount(obj.optInt("agreeCount", 0));
							data.setAgreed(obj.optBoolean("agreed", false));
							data.setAnswerId(obj.optLong("answerId", 0));
							data.setCommentCount(obj.optInt("commentCount", 0));
							data.setContent(obj.optString("content", "null"));
							if (obj.has("pics")) {
								JSONArray array = obj.getJSONArray("pics");
								for (int i = 0; i < array.length(); i++) {
									String url = array.getString(i);
									pics.add(url);
								}
								data.setPics(pics);
							}else{
								data.setPics(pics);
							}
							
							if (obj.has("link")) {
								// Link and poi are mapped straight to their classes with the
								// shared Gson instance.
								data.setLinkInfo(RenrirexContext.gson.fromJson(obj.optString("link"), LinkInfo.class));
							}
							if (obj.has("poi")) {
								data.setPoiInfo(RenrirexContext.gson.fromJson(obj.optString("poi"), PoiInfo.class));
							}

							data.setCreateTime(obj.optLong("createTime", 0));
							data.setLat(obj.optDouble("lat", 0.0));
							data.setLng(obj.optDouble("lng", 0.0));
							data.setQuestionId(obj.optLong("questionId", 0));

							// On refresh the old answer header is removed and the adapter emptied,
							// so the answer is never added twice and position 0 below is the new
							// answer.
							if (questionAnswerAdapter.getCount() > 0) {
								listview.removeHeaderView(answerView);
								questionAnswerAdapter.clearListData();
							}
							questionAnswerAdapter.addItemData(data);
							// Renders the answer row outside any list, then hides the unsure
							// control, makes the agree icon unclickable and drops its last child
							// before reuse as a header.
							answerView = (ViewGroup) questionAnswerAdapter
									.getView(0, null, listview);
							answerView.findViewById(R.id.unsure)
									.setVisibility(View.GONE);
							answerView.findViewById(R.id.agree_img)
									.setClickable(false);
							answerView
									.removeViewAt(answerView.getChildCount() - 1);

							// Adds a bottom border: a grey 1 px line that stretches through its
							// weight, the triangle icon, then a fixed 30 dp line, so the triangle
							// sits near the right edge.
							LinearLayout border = new LinearLayout(AgreeAnswerActivity.this);
							LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							border.setBackgroundColor(Color.parseColor("#FAFAFA"));
							border.setLayoutParams(bLp);
							border.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
							View lv = new View(AgreeAnswerActivity.this);
							LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, 1);
							lvLp.weight = 1;
							lv.setLayoutParams(lvLp);
							lv.setBackgroundColor(Color.parseColor("#C6C5C5"));
							border.addView(lv);
							ImageView triangle = new ImageView(AgreeAnswerActivity.this);
							triangle.setImageResource(R.drawable.question_detail_bottom_triangle);
							triangle.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
							border.addView(triangle);
							View rv = new View(AgreeAnswerActivity.this);
							rv.setBackgroundColor(Color.parseColor("#C6C5C5"));
							rv.setLayoutParams(new LinearLayout.LayoutParams(
									CommonUtils.dp2pixel(30), 1));
							border.addView(rv);
							answerView.addView(border);
							listview.addHeaderView(answerView);
						}

						if (object.has("agrees")) {
							JSONArray array = object.getJSONArray("agrees");

							// A first page or refresh discards the agrees already shown before
							// adding new ones.
							if (lastAgreeId == 0) {
								agreeAdapter.getItems().clear();
							}

							// A page shorter than 10 means the end was reached, so load-more is
							// turned off.
							if (array.length() == 0) {
								listview.setPullLoadEnable(false);
								if (firstLoadMore) {
									firstLoadMore = false;
								} else {
									Toast.makeText(context, "没有更多了",
											Toast.LENGTH_SHORT).show();
								}
							} else if (array.length() < 10) {
								listview.setPullLoadEnable(false);
							} else {
								listview.setPullLoadEnable(true);
							}

							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								// This local info is the agree entry and hides the question field
								// inside the loop.
								AgreeInfo info = RenrirexContext.gson.fromJson(
										obj.toString(), AgreeInfo.class);
								agreeAdapter.getItems().add(info);
								// The cursor ends on the last entry's agreeId, which the next
								// onLoadMore sends.
								lastAgreeId = info.getAgreeId();
							}
							agreeAdapter.notifyDataSetChanged();
						}
					}
					// Runs after every parsed getAnswerAgrees reply, including ones whose "_c" was
					// not 1, whenever the list is left empty.
					if (agreeAdapter.getItems().size() == 0) {
						Toast.makeText(context, "点赞列表为空，可能取消了哦！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Called on every error and every agrees reply; releases the isLoading guard and ends both
	 * pull animations.
	 */
	private void onLoad() {
		isLoading = false;
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Ignored while a request is pending; otherwise resets the cursor so the reply rebuilds
		// both headers and the list.
		if (!isLoading) {
			isLoading = true;
			lastAgreeId = 0;
			RenrirexApi.getAgrees(questionId, answerId, lastAgreeId, 10, handler);
		}
	}

	@Override
	public void onLoadMore() {
		// Sends the current lastAgreeId so the server continues after the last agree shown.
		if (!isLoading) {
			isLoading = true;
			RenrirexApi.getAgrees(questionId, answerId, lastAgreeId, 10, handler);
		}
	}

	/**
	 * Location label in the question header, found in onCreate and filled when the question has a
	 * poi.
	 */
	private TextView tv_weizhi = null;
	/**
	 * Callback from the answer adapter and the picture grid; id tells which view was tapped and
	 * index carries the user id or picture index.
	 */
	@Override
	public void onImgItemclick(int position, int id, long index, String url,
			ImageView ic) {
		Intent intent = new Intent();
		switch (id) {
		case R.id.head:
			// Tapping your own avatar opens the profile editor; any other user id opens that
			// user's profile page.
			if (index == RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", index);
				intent.setClass(context, ModifyInfoActivity.class);
			} else {
				intent.putExtra("userid", index);
				intent.setClass(context, PersonInfoActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.content_imgs:
			intent.putExtra("image", url);
			intent.putExtra("index",index);
			intent.setClass(context, ImagePreviewActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the grid adapter over the question's pictures with this activity as the click
	 * listener, so taps come back through onImgItemclick.
	 */
	private void forImages(){
		mGridadapter = new ForImagesAdapter(AgreeAnswerActivity.this,0);
		mGridadapter.setData(info.getPics());
		mGridadapter.setItemClickListener(this);
	}

	@Override
	public void onResume() {

		super.onResume();
		// Page start and resume are paired with the end and pause calls in onPause for analytics
		// timing.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Holds the launching intent read in onCreate.
	 */
	private Intent mIntent = null;
}
