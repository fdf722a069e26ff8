/*
 * Lets the user write and publish a question. A question has up to 500 characters of text with
 * emoji, up to nine pictures or one link, a place, invited users and a visibility setting, and it
 * is posted through RenrirexApi.publishQuestion. onCreate reads the domain and anonymity extras,
 * builds the views, then builds the emoji pager and its dots. Picker screens are opened with
 * startActivityForResult, and onActivityResult merges what they return into the shared fields
 * mNewSelectedImages, mNewinviteUserIdList, mNewCheckedPassersPortraitList, mLinkInfo and
 * mPoiInfo. The HttpResponseHandler applies visibility and close requests posted to it as
 * Messages, and it also parses the publish reply. Leaving with unsent content asks for
 * confirmation first.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LinkActivity;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.adapter.PicSelectpublishAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.Emoji;
import com.renrirex.ruanruo.utils.face.FaceAdapter;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.utils.face.ViewPagerAdapter;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the screen's buttons and as the item listener for every emoji
 * grid page.
 */
public class PublishQuestionActivity extends Activity implements OnClickListener, OnItemClickListener {

	private ImageButton btnTime = null;
	private ImageButton btnFace = null;

	private ImageView back = null;

	private EditText mEditTextContent = null;// 发布文字内容

	private EditText checkedPassersPortrait = null;

	private GridView pics_container = null;

	private PicSelectpublishAdapter picadapter = null;

	private Intent intent = null;

	private OnCorpusSelectedListener mListener = null;

	private ViewPager vp_face = null;

	private ArrayList<View> pageViews = null;// 需要滑动的页面

	private LinearLayout layout_point = null;

	private ArrayList<ImageView> pointViews = null;// 小圆点

	private List<List<Emoji>> emojis = null;// 表情列表

	private View view = null;// 表情布局

	private List<FaceAdapter> faceAdapters = null;// 表情数据填充器

	/**
	 * Index into faceAdapters for the page on screen; it is the pager page minus one, because
	 * pager page 0 is a blank padding page.
	 */
	private int current = 0;// 当前表情页

	private Handler mHandler = new Handler();

	/**
	 * Every message and reply that reaches this handler first dismisses the loading dialog. Local
	 * messages are told apart by arg1, and network replies arrive through onSuccess.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		public void handleMessage(android.os.Message msg) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// A Message whose arg1 is FORIMAGE is used only as a signal to close the screen; the
			// invitee picker's result sends it when that picker reports isFinish.
			if (msg.arg1 == FORIMAGE) {
				finish();
			}

			if (msg.arg1 == FORQUESTIONVISIBILITY) {
				// msg.what carries the picked visibility: 1 shows the private label and icon, 0
				// shows the public ones, and any other value is stored but leaves the label as it
				// was.
				queetion_visibility = msg.what;
				if (queetion_visibility == 1) {
					isVisibleQuestion.setText("私密");
					Drawable upDrawable = res.getDrawable(R.drawable.question_invisible);
					// setCompoundDrawables draws nothing unless the drawable has bounds, so the
					// bounds are set to its minimum size first.
					upDrawable.setBounds(0, 0, upDrawable.getMinimumWidth(), upDrawable.getMinimumHeight());
					isVisibleQuestion.setCompoundDrawables(upDrawable, null, null, null);
				} else if (queetion_visibility == 0) {
					isVisibleQuestion.setText("公开");
					Drawable upDrawable = res.getDrawable(R.drawable.question_visible);
					upDrawable.setBounds(0, 0, upDrawable.getMinimumWidth(), upDrawable.getMinimumHeight());
					isVisibleQuestion.setCompoundDrawables(upDrawable, null, null, null);
				}
			}
			super.handleMessage(msg);
		}

		// Only the publishQuestion reply is handled; a reply for any other URL ordinal is ignored.
		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if (urlOrdinal == RenrirexApi.Url.publishQuestion.ordinal()) {
				try {
					JSONObject jsonRet = new JSONObject(ret);
					// The "_c" status decides the outcome: 1 is success, 403 is an expired session
					// and anything else is a failure. A reply without "_c" throws JSONException
					// and is also shown as a failure.
					if (jsonRet.getInt("_c") == 1) {
						Toast.makeText(PublishQuestionActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
						// When the caller did not pass isresult=false, the created question is
						// returned to it as a JSON string in the "question" extra.
						if (isResult && jsonRet.optJSONObject("question") != null) {
							Intent in = new Intent();
							in.putExtra("question", jsonRet.getJSONObject("question").toString());
							setResult(RESULT_OK, in);
						}
						finish();
					} else if (jsonRet.getInt("_c") == 403) {
						// On 403 the screen stays open, so the draft is kept while the user signs
						// in again.
						Toast.makeText(PublishQuestionActivity.this, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PublishQuestionActivity.this, "发布失败 ", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PublishQuestionActivity.this, "发布失败 ", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private View checkedAdressLayout = null;

	private View plusItemView = null;

	private LinearLayout makeLinkLayout = null;
	private LinearLayout makePicLayout = null;
	private LinearLayout makePasserLayout = null;

	private FrameLayout showLinkLayout = null;

	private ImageView deleteLink = null;

	private TextView linkTitle = null;

	private ImageView linkPic = null;

	private LinkInfo mLinkInfo = null;

	private TextView adressName = null;

	private TextView delete_adress = null;

	/**
	 * Starts as the current location in initView and can be replaced from LocateActivity. It
	 * becomes null when posting anonymously or when the place is removed, and it is passed to
	 * publishQuestion as it stands.
	 */
	private PoiInfo mPoiInfo = new PoiInfo();

	private TextView isVisibleQuestion = null;

	private Dialog loading = null;

	/**
	 * Picture paths in selection order; the thumbnail grid and the publish request both read this
	 * list.
	 */
	private ArrayList<String> mNewSelectedImages = new ArrayList<String>();
	/**
	 * Invited user ids; these are what publish sends, while the portrait list below only drives
	 * the avatar strip.
	 */
	public ArrayList<String> mNewinviteUserIdList = new ArrayList<String>();
	public ArrayList<String> mNewCheckedPassersPortraitList = new ArrayList<String>();

	// 动画
	private AnimationSet animationSet;

	private Resources res = null;

	/**
	 * Stays 0 when no domainId extra is given; a nonzero domain hides the invite entry and the
	 * visibility label.
	 */
	private long domainId;
	// 页面返回请求码
	private final int FORPHOTO = 1;
	private final int FORPASSER = 2;
	private final int FORIMAGE = 1002;
	public static final int FORQUESTIONVISIBILITY = 1003; // 问题可见性
	private final int FORLINK = 1004;
	private final int RORADRESS = 1005;

	/**
	 * 0 is public and 1 is private, as set by the handler; the value is sent to the server
	 * unchanged.
	 */
	private int queetion_visibility = 0; // 问题可见性

	private int timForQuestion;

	private ImageSpan imgSpan = null;
	private SpannableString spanString = null;
	private Bitmap bm = null;
	/**
	 * Side length in pixels of the square avatar thumbnails, computed in initView from the avatar
	 * box height.
	 */
	private int width;

	private boolean isAnonymity;// 是否匿名

	// finish提醒Dialog
	private AlertDialog thisFinishDialog = null;
	private TextView thisFinishCannle = null;
	private TextView thisFinishOk = null;

	private ImageView addPortrait = null;

	// 启动本页面的Intent
	private Intent mIntent = null;

	/**
	 * When true, which is the default, a successful publish returns the new question to the caller
	 * with RESULT_OK.
	 */
	private boolean isResult = true;

	// 保存各个变量的内容
	protected void onSaveInstanceState(Bundle paramBundle) {
		// Only the three lists and the anonymity flag are stored; onRestoreInstanceState reads
		// them back under the same keys.
		paramBundle.putStringArrayList("Images", this.mNewSelectedImages);
		paramBundle.putStringArrayList("inviteUserIdList", this.mNewinviteUserIdList);
		paramBundle.putStringArrayList("CheckedPassersPortraitList", this.mNewCheckedPassersPortraitList);
		paramBundle.putBoolean("isAnonymity", isAnonymity);
		super.onSaveInstanceState(paramBundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.isAnonymity = savedInstanceState.getBoolean("isAnonymity");
			// The saved images are appended to the current ones, and the saved invite lists replace
			// the current ones. Invite ids and portraits are restored only when both lists are
			// non-empty, so the two stay paired.
			if (!savedInstanceState.getStringArrayList("Images").isEmpty()) {
				this.mNewSelectedImages.addAll(savedInstanceState.getStringArrayList("Images"));
				this.picadapter.setData(mNewSelectedImages);
				this.picadapter.notifyDataSetChanged();
			}
			if (!savedInstanceState.getStringArrayList("inviteUserIdList").isEmpty()
					&& !savedInstanceState.getStringArrayList("CheckedPassersPortraitList").isEmpty()) {
				this.mNewinviteUserIdList.clear();
				this.mNewCheckedPassersPortraitList.clear();
				this.mNewinviteUserIdList.addAll(savedInstanceState.getStringArrayList("inviteUserIdList"));
				this.mNewCheckedPassersPortraitList.addAll(savedInstanceState
						.getStringArrayList("CheckedPassersPortraitList"));
				checkedPasserChange();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Static registry of open instances: onCreate adds each one and onDestroy removes it, and
	 * remove() finishes every activity still in it.
	 */
	public static LinkedList<Activity> finsh = new LinkedList<Activity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Its own layout: activity_publishquestion is PublishShowActivity's, with a one-picture view.
		this.setContentView(R.layout.activity_publish_question);
		RenrirexContext.addActivity(this);
		add(this);

		this.res = getResources();

		this.emojis = FaceConversionUtil.getInstace().pages;

		PicUtils.resetState();

		mIntent = this.getIntent();

		// domainId and isAnonymity must be read before initView, which uses them to choose which
		// controls are shown.
		if (mIntent.hasExtra("domainId"))
			this.domainId = mIntent.getLongExtra("domainId", 0);

		this.animationSet = new AnimationSet(true);

		if (mIntent.hasExtra("isanonymity"))
			this.isAnonymity = mIntent.getBooleanExtra("isanonymity", false);

		// Order matters: Init_viewPager fills pageViews, Init_Point creates one dot per page, and
		// Init_Data then attaches the pager adapter.
		initView();
		Init_viewPager();
		Init_Point();
		Init_Data();

		// The loading dialog is shown by send and dismissed by the handler once a reply or message
		// arrives.
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);

		if (mIntent.hasExtra("isresult"))
			isResult = mIntent.getBooleanExtra("isresult", false);

		// A caller can pre-invite one user. Its portrait is added and the strip drawn here, while
		// the matching id goes into the id list so that publish sends it.
		if (mIntent.hasExtra("inviteportrait")) {
			mNewCheckedPassersPortraitList.add(mIntent.getStringExtra("inviteportrait"));
			checkedPasserChange();
		}
		if (mIntent.hasExtra("inviteuserid")) {
			mNewinviteUserIdList.add(mIntent.getStringExtra("inviteuserid"));
		}
	}

	public void initView() {

		checkedAdressLayout = findViewById(R.id.checked_adress_layout);
		checkedAdressLayout.setOnClickListener(this);

		adressName = (TextView) findViewById(R.id.adress);

		// Long place names are cut to 12 characters plus an ellipsis; for example, a 15-character
		// name shows its first 12 characters followed by "···".
		LocationInfo location = RenrirexContext.getLocation();
		mPoiInfo.lat = location.lat;
		mPoiInfo.lng = location.lng;
		mPoiInfo.name = location.place;
		mPoiInfo.address = location.place;

		if (mPoiInfo.address.length() <= 12) {
			adressName.setText(mPoiInfo.address);
		} else {
			adressName.setText(mPoiInfo.address.substring(0, 12) + "···");
		}

		delete_adress = (TextView) this.findViewById(R.id.delete_adress);
		delete_adress.setOnClickListener(this);

		makeLinkLayout = (LinearLayout) this.findViewById(R.id.layout_link);
		makeLinkLayout.setOnClickListener(this);

		makePicLayout = (LinearLayout) this.findViewById(R.id.layout_pics);
		makePicLayout.setOnClickListener(this);

		makePasserLayout = (LinearLayout) this.findViewById(R.id.layout_passers);
		makePasserLayout.setOnClickListener(this);

		// Inviting users is offered only outside a domain.
		if (this.domainId == 0)
			makePasserLayout.setVisibility(View.VISIBLE);
		else
			makePasserLayout.setVisibility(View.GONE);

		showLinkLayout = (FrameLayout) findViewById(R.id.show_link_layout);

		deleteLink = (ImageView) findViewById(R.id.delete_link);
		deleteLink.setOnClickListener(this);

		linkTitle = (TextView) findViewById(R.id.link_title);

		linkPic = (ImageView) findViewById(R.id.link_pic);

		isVisibleQuestion = (TextView) findViewById(R.id.isvisible_question);

		// In onCreate the portrait list is still empty at this point, so the label starts hidden;
		// checkedPasserChange shows it once portraits exist.
		if (this.domainId == 0 && !this.mNewCheckedPassersPortraitList.isEmpty()) {
			isVisibleQuestion.setVisibility(View.VISIBLE);
		} else {
			isVisibleQuestion.setVisibility(View.GONE);
		}

		plusItemView = findViewById(R.id.ll_plus_item);
		plusItemView.setOnClickListener(this);

		isVisibleQuestion.setOnClickListener(this);

		vp_face = (ViewPager) this.findViewById(R.id.vp_contains);
		layout_point = (LinearLayout) this.findViewById(R.id.iv_image);
		btnFace = (ImageButton) this.findViewById(R.id.btn_face);
		btnFace.setOnClickListener(this);

		view = findViewById(R.id.ll_facechoose);

		findViewById(R.id.btn_send).setOnClickListener(this);

		mEditTextContent = (EditText) this.findViewById(R.id.yy);
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Pasting 520 characters leaves the first 500 and moves the cursor to the end. The
				// setText call runs this watcher again, but the length is then 500, so it does not
				// repeat.
				if (mEditTextContent.getText().toString().length() > 500) {
					Toast.makeText(PublishQuestionActivity.this, "限500个文字", Toast.LENGTH_SHORT).show();
					mEditTextContent.setText(mEditTextContent.getText().subSequence(0, 500));
					mEditTextContent.setSelection(500);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mEditTextContent.setOnClickListener(this);

		checkedPassersPortrait = (EditText) this.findViewById(R.id.checked_passers_push);

		addPortrait = (ImageView) this.findViewById(R.id.add_portrait);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) addPortrait.getLayoutParams();
		// Caps the avatar strip at the screen width minus the add button's width, so avatars never
		// push the button off screen.
		checkedPassersPortrait.setMaxWidth(RenrirexContext.screenWidth - lp.width);
		findViewById(R.id.add_portrait).setOnClickListener(this);

		// For example, a box 40 px high at density 2.0 gives 40 - 10 = 30 px thumbnails.
		width = (int) (checkedPassersPortrait.getLayoutParams().height - RenrirexContext.density * 5.0);

		btnTime = (ImageButton) findViewById(R.id.btn_time);
		btnTime.setOnClickListener(this);

		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		pics_container = (GridView) this.findViewById(R.id.pics_container);
		pics_container.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
				// Tapping a thumbnail opens the preview with the full list and the tapped index;
				// any deletions made there come back under FORIMAGE.
				Intent i = new Intent(PublishQuestionActivity.this, PushQuestionImage.class);
				i.putStringArrayListExtra("oldPics", mNewSelectedImages);// 原图
				i.putExtra("position", index);// 点击的图片位置
				startActivityForResult(i, FORIMAGE);
			}

		});

		MarginLayoutParams mLp = (MarginLayoutParams) pics_container.getLayoutParams();
		pics_container.setSelector(new ColorDrawable(Color.TRANSPARENT));
		picadapter = new PicSelectpublishAdapter(PublishQuestionActivity.this, mLp.leftMargin * 2);

		// setData and notifyDataSetChanged are called again after every later change to
		// mNewSelectedImages.
		picadapter.setData(mNewSelectedImages);
		pics_container.setAdapter(picadapter);

		// An anonymous question cannot carry the time panel, emoji or a place, and mPoiInfo is
		// cleared so that no place is sent.
		if (isAnonymity) {
			btnTime.setVisibility(View.GONE);
			btnFace.setVisibility(View.GONE);
			checkedAdressLayout.setVisibility(View.GONE);
			mPoiInfo = null;
		} else {
			btnTime.setVisibility(View.VISIBLE);
			btnFace.setVisibility(View.VISIBLE);
			checkedAdressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the avatar strip from scratch on each call. For every portrait it appends a space
	 * and a four-letter "icon" span drawn as a square thumbnail, and an empty list hides the
	 * strip, the add button and the visibility label.
	 */
	public void checkedPasserChange() {
		if (mNewCheckedPassersPortraitList.isEmpty()) {
			checkedPassersPortrait.setVisibility(View.GONE);
			addPortrait.setVisibility(View.GONE);
			isVisibleQuestion.setVisibility(View.GONE);
		} else {
			checkedPassersPortrait.setVisibility(View.VISIBLE);
			addPortrait.setVisibility(View.VISIBLE);
			isVisibleQuestion.setVisibility(View.VISIBLE);
			checkedPassersPortrait.setText("");
			ImageLoader imageLoader = ImageLoader.getInstance();
			for (int i = 0; i < mNewCheckedPassersPortraitList.size(); i++) {
				if (mNewCheckedPassersPortraitList.get(i) != null
						&& !mNewCheckedPassersPortraitList.get(i).equals("")) {
					// The thumbnail comes from URL_PICTURE plus the portrait name; a null or empty
					// name uses the local loading_img resource instead.
					bm = imageLoader.loadSmallPicture(
							(RenrirexApi.URL_PICTURE + mNewCheckedPassersPortraitList.get(i)), null, R.drawable.loading_img);
				} else {
					bm = BitmapFactory.decodeResource(res, R.drawable.loading_img);
				}
				bm = ThumbnailUtils.extractThumbnail(bm, width, width);
				imgSpan = new ImageSpan(PublishQuestionActivity.this, bm);
				spanString = new SpannableString("icon");
				// The span covers all four characters of "icon", so the word is drawn as the
				// picture and never as text.
				spanString.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				checkedPassersPortrait.append(" ");
				checkedPassersPortrait.append(spanString);
			}
		}
	}

	/**
	 * Returns true only when the emoji panel was open and has now been closed, which lets the back
	 * key be consumed.
	 */
	public boolean hideFaceView() {
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * 初始化viewpager
	 */
	private void Init_viewPager() {
		// The pages are a blank view, one 7-column grid per emoji page and a second blank view;
		// three emoji pages give five pager pages. The blank ends exist so that swiping onto them
		// can bounce back.
		pageViews = new ArrayList<View>();
		View nullView1 = new View(this);
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);

		faceAdapters = new ArrayList<FaceAdapter>();
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(this);
			FaceAdapter adapter = new FaceAdapter(this, emojis.get(i));
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(12);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		View nullView2 = new View(this);
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);

	}

	/**
	 * 初始化小圆点
	 */
	private void Init_Point() {
		// One dot per pager page; the dots for the two blank pages are hidden, and dot 1 starts
		// highlighted because the pager opens on page 1.
		pointViews = new ArrayList<ImageView>();
		ImageView imageView;
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			layout_point.addView(imageView, layoutParams);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			pointViews.add(imageView);

		}
	}

	private void Init_Data() {

		vp_face.setAdapter(new ViewPagerAdapter(pageViews));

		// The pager opens on the first emoji page, which is faceAdapters index 0.
		vp_face.setCurrentItem(1);
		current = 0;
		vp_face.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// For example, selecting page 2 sets current to 1. Landing on blank page 0 moves
				// back to page 1, landing on the last blank page moves back to the page before it,
				// and the neighbour's dot is highlighted.
				current = arg0 - 1;
				draw_Point(arg0);

				if (arg0 == pointViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						vp_face.setCurrentItem(arg0 + 1);
						pointViews.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						vp_face.setCurrentItem(arg0 - 1);
						pointViews.get(arg0 - 1).setBackgroundResource(R.drawable.d2);
					}
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * The loop starts at 1 because dot 0 belongs to the hidden blank page; it highlights the given
	 * index and dims every other dot.
	 */
	public void draw_Point(int index) {
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	/**
	 * 表情选择监听
	 */
	public interface OnCorpusSelectedListener {

		/**
		 * onItemClick calls this with the emoji just picked, before inserting it, when a listener
		 * is set.
		 */
		public void onCorpusSelected(Emoji emoji);

		public void onCorpusDeleted();
	}

	/**
	 * Back closes, in this order: the emoji panel, then the plus panel, then the screen. The
	 * screen closes directly when nothing was entered and otherwise opens the confirmation dialog.
	 * While the dialog is already showing, the key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hideFaceView()) {
				return true;
			} else {
				if (plusItemView.getVisibility() == View.VISIBLE) {
					plusItemView.setVisibility(View.GONE);
					btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
					return true;
				} else {
					// Nothing entered means empty text, no pictures, no invited ids and no link;
					// the place and the visibility setting do not count.
					if (mEditTextContent.getText().toString().equals("") && mNewSelectedImages.isEmpty()
							&& mNewinviteUserIdList.isEmpty() && mLinkInfo == null) {
						return super.onKeyDown(keyCode, event);
					} else {
						if (thisFinishDialog == null || !thisFinishDialog.isShowing()) {
							isFinishDialog();
							return true;
						}
					}
				}
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	// 选择离开提醒dialog
	private void isFinishDialog() {
		// A new dialog is built each time. Its content is set on the window after show(), so the
		// custom layout replaces the built-in one.
		thisFinishDialog = new Builder(PublishQuestionActivity.this).create();
		thisFinishDialog.show();
		Window window = thisFinishDialog.getWindow();
		window.setContentView(R.layout.dialog_push_question_canel);

		TextView leaveTitle = (TextView) window.findViewById(R.id.iscanel);
		leaveTitle.setText("确定退出提问？");

		thisFinishCannle = (TextView) window.findViewById(R.id.question_canel_no);
		thisFinishCannle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				thisFinishDialog.dismiss();
			}
		});
		thisFinishOk = (TextView) window.findViewById(R.id.question_canel_yes);
		thisFinishOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				thisFinishDialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Only RESULT_OK results are handled; a cancelled picker leaves every field unchanged.
	 */
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			switch (requestCode) {

				case FORPHOTO:

					if (data.hasExtra("newPics")) {

						// The picker was given the current list as oldPics, and its returned list
						// replaces the selection completely. Pictures and a link are exclusive, so
						// the link entry is hidden while any picture is selected.
						mNewSelectedImages.clear();
						mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
						if (!mNewSelectedImages.isEmpty()) {
							makeLinkLayout.setVisibility(View.GONE);
						} else {
							makeLinkLayout.setVisibility(View.VISIBLE);
						}
						pics_container.setVisibility(View.VISIBLE);
						picadapter.setData(mNewSelectedImages);
						picadapter.notifyDataSetChanged();

					}

					break;

				case FORPASSER:

					// The invitee picker's result always brings the keyboard back first.
					showInput();

					// Only the picker opened from layout_passers receives isfinish=true. When it
					// reports isFinish, the FORIMAGE message makes the handler close this screen.
					if (data.hasExtra("isFinish") && data.getBooleanExtra("isFinish", false)) {
						Message msg = new Message();
						msg.arg1 = FORIMAGE;
						handler.sendMessage(msg);
					}

					// Ids and portraits are replaced independently, and the strip is redrawn only
					// when a portrait list came back.
					if (data.hasExtra("checkedpassers")) {

						mNewinviteUserIdList.clear();
						mNewinviteUserIdList.addAll(data.getStringArrayListExtra("checkedpassers"));

					}
					if (data.hasExtra("checkedpassersportrait")) {

						mNewCheckedPassersPortraitList.clear();
						mNewCheckedPassersPortraitList.addAll(data.getStringArrayListExtra("checkedpassersportrait"));

						checkedPasserChange();

					}
					break;

				case FORIMAGE:

					if (data.hasExtra("newPics")) {

						// The selection is replaced only when the preview dropped a picture. For
						// example, current [a,b,c] with returned [a,c] lacks b, so the list
						// becomes [a,c]; an unchanged list is skipped.
						if (!data.getStringArrayListExtra("newPics").containsAll(mNewSelectedImages)) {
							mNewSelectedImages.clear();
							mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
							// When the last picture is removed, the link entry is offered again.
							if (mNewSelectedImages.isEmpty()) {
								makeLinkLayout.setVisibility(View.VISIBLE);
							}
							picadapter.setData(mNewSelectedImages);
							picadapter.notifyDataSetChanged();
						}

					}
					break;

				case FORQUESTIONVISIBILITY:
					if (data.hasExtra("visibility")) {

						// The visibility value, 0 by default, is sent to the handler, which stores
						// it and updates the label and icon.
						Message msg = new Message();
						msg.arg1 = FORQUESTIONVISIBILITY;
						msg.what = data.getIntExtra("visibility", 0);
						handler.sendMessage(msg);
					}

					break;

				case FORLINK:
					if (data.hasExtra("link")) {
						String link = data.getStringExtra("link");

						// Choosing a link hides the picture entry until the link is deleted again.
						makePicLayout.setVisibility(View.GONE);

						showLinkLayout.setVisibility(View.VISIBLE);

						refreshLink(link);

					}
					break;

				case RORADRESS:
					String poi = data.getStringExtra("poi");
					// The chosen place arrives as JSON and is parsed with the shared Gson. A null
					// address is shown as it is, and an address longer than 12 characters is cut
					// as in initView.
					mPoiInfo = RenrirexContext.gson.fromJson(poi, PoiInfo.class);
					if (mPoiInfo.address == null || mPoiInfo.address.length() <= 12) {
						adressName.setText(mPoiInfo.address);
					} else {
						adressName.setText(mPoiInfo.address.substring(0, 12) + "···");
					}
					delete_adress.setVisibility(View.VISIBLE);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void refreshLink(String link) {
		// The link preview image is replaced only when pics is non-null and decodes to a bitmap;
		// otherwise the image view keeps what it had.
		mLinkInfo = RenrirexContext.gson.fromJson(link, LinkInfo.class);

		linkTitle.setText(mLinkInfo.title);
		if (mLinkInfo.pics != null)
			if (PicUtils.decodeFileToSuitableBitmap(mLinkInfo.pics) != null)
				linkPic.setImageBitmap(PicUtils.decodeFileToSuitableBitmap(mLinkInfo.pics));

	}

	/**
	 * Checks run in order: the text must not be blank, and the location fix must not be stale.
	 * Only after both pass is the loading dialog shown and the request sent.
	 */
	private void send() {
		String contString = mEditTextContent.getText().toString();

		if (contString.trim().equals("")) {
			Toast.makeText(this, "有什么问题尽管提吧！大家会帮助你的。", Toast.LENGTH_SHORT).show();
			return;
		}
		if (RenrirexContext.getLocation().isTimeworn()) {
			Toast.makeText(this, "定位失败,请稍后发布!", Toast.LENGTH_SHORT).show();
			return;
		}
		loading.show();

		// 拼凑格式：收件人ID,收件人ID

		String invites = null;
		// Ids are joined with commas and the trailing comma is cut; for example, ["7","9"] gives
		// "7,9". With no invitees, invites stays null.
		if (!mNewinviteUserIdList.isEmpty()) {
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < mNewinviteUserIdList.size(); i++) {
				ids.append(mNewinviteUserIdList.get(i)).append(",");
			}
			invites = ids.substring(0, ids.length() - 1);
		}

		String pics = null;
		// Picture paths are joined with single spaces; for example, ["a.jpg","b.jpg"] gives "a.jpg
		// b.jpg". With no pictures, pics stays null.
		if (!mNewSelectedImages.isEmpty()) {
			StringBuilder mNewSelectedImagess = new StringBuilder();
			for (String string : mNewSelectedImages) {
				mNewSelectedImagess.append(string).append(" ");
			}
			pics = mNewSelectedImagess.substring(0, mNewSelectedImagess.length() - 1);
		}

		// The two calls differ only in the anonymity argument, 1 or 0. Both send the current fix's
		// coordinates as well as mPoiInfo.
		if (isAnonymity) {
			RenrirexApi.publishQuestion(domainId, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat,
					contString.trim(), timForQuestion != 0 ? timForQuestion : 0, pics, invites, queetion_visibility,
					handler, mPoiInfo, mLinkInfo, 1, null);
		} else {
			RenrirexApi.publishQuestion(domainId, RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat,
					contString.trim(), timForQuestion != 0 ? timForQuestion : 0, pics, invites, queetion_visibility,
					handler, mPoiInfo, mLinkInfo, 0, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_face:
				hideInput();
				// The keyboard is hidden first and the emoji panel toggled 300 ms later, while the
				// plus panel is closed, so at most one panel is open at a time.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						plusItemView.setVisibility(View.GONE);
						btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
						if (view.getVisibility() == View.VISIBLE) {
							view.setVisibility(View.GONE);
						} else {
							view.setVisibility(View.VISIBLE);
						}
					}
				}, 300);

				break;

			case R.id.back:
				this.hideInput();

				// This uses the same "nothing entered" test as the back key, and it opens a new
				// dialog only when none is showing.
				if (mEditTextContent.getText().toString().equals("") && mNewSelectedImages.isEmpty()
						&& mNewinviteUserIdList.isEmpty() && mLinkInfo == null) {
					finish();
				} else {
					if (thisFinishDialog != null) {
						if (!thisFinishDialog.isShowing()) {
							isFinishDialog();
						}
					} else {
						isFinishDialog();
					}
				}
				break;

			case R.id.btn_send:
				this.hideInput();
				hideFaceView();
				plusItemView.setVisibility(View.GONE);
				btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);

				send();
				break;

			case R.id.layout_pics:
				this.hideInput();
				hideFaceView();
				plusItemView.setVisibility(View.GONE);
				btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);

				// At nine pictures the picker is not opened; the picker is also told that the
				// limit is nine.
				if (mNewSelectedImages.size() >= 9) {
					// 图片不能超过9张
					Toast.makeText(PublishQuestionActivity.this, "到达上限", Toast.LENGTH_SHORT).show();
					return;
				}

				intent = new Intent(PublishQuestionActivity.this, PicsActivity.class);
				intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
				intent.putExtra("canCheckedCount", 9);
				startActivityForResult(intent, FORPHOTO);

				break;

			case R.id.layout_link: {
				Intent intent = new Intent(this, LinkActivity.class);
				startActivityForResult(intent, FORLINK);
				break;
			}

			case R.id.delete_link:
				// Removing the link restores the picture entry, and publish then sends no link.
				showLinkLayout.setVisibility(View.GONE);
				makePicLayout.setVisibility(View.VISIBLE);
				mLinkInfo = null;
				break;
			case R.id.checked_adress_layout:
				Intent intent2 = new Intent(this, LocateActivity.class);
				startActivityForResult(intent2, RORADRESS);
				break;

			case R.id.delete_adress:
				// With mPoiInfo null, publish sends no place, and the label reverts to the prompt.
				mPoiInfo = null;
				adressName.setText("选择位置");
				delete_adress.setVisibility(View.GONE);
				break;

			case R.id.layout_passers: {
				Intent i = new Intent(this, PasserbyActivity.class);
				// Only this entry passes isfinish, which lets the picker's result close this
				// screen.
				i.putExtra("isfinish", true);
				i.putStringArrayListExtra("passers", mNewinviteUserIdList);
				i.putStringArrayListExtra("checkedpasserportrait", mNewCheckedPassersPortraitList);
				startActivityForResult(i, FORPASSER);
				break;
			}

			case R.id.add_portrait:
				this.hideInput();
				hideFaceView();
				plusItemView.setVisibility(View.GONE);
				btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
				// 准备发送的指定关注用户列表
				intent = new Intent(this, PasserbyActivity.class);
				intent.putStringArrayListExtra("passers", mNewinviteUserIdList);
				intent.putStringArrayListExtra("checkedpasserportrait", mNewCheckedPassersPortraitList);
				startActivityForResult(intent, FORPASSER);

				break;

			case R.id.btn_time:
				hideInput();
				// After the keyboard has hidden, the plus panel is toggled and the button icon
				// switched to match; the emoji panel is closed first.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideFaceView();
						if (plusItemView.getVisibility() == View.VISIBLE) {
							plusItemView.setVisibility(View.GONE);
							btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
						} else {
							plusItemView.setVisibility(View.VISIBLE);
							btnTime.setImageResource(R.drawable.pushquestion_pius_item_open);
						}
					}
				}, 300);

				break;

			case R.id.isvisible_question:
				hideInput();
				// The visibility screen receives the current value, and its choice returns under
				// FORQUESTIONVISIBILITY.
				intent = new Intent(this, VisibilityQuestionActivity.class);
				intent.putExtra("visibility", queetion_visibility);
				startActivityForResult(intent, FORQUESTIONVISIBILITY);
				break;

			case R.id.yy:
				// Tapping into the text closes both panels so that the keyboard has room.
				hideFaceView();
				plusItemView.setVisibility(View.GONE);
				btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
				break;
			default:
				break;
		}
	}

	public static void add(Activity a) {
		finsh.add(a);
	}

	public static void remove() {
		for (Activity a : finsh) {
			a.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The picked emoji is looked up in the adapter of the page on screen, using current.
		Emoji emoji = (Emoji) faceAdapters.get(current).getItem(position);
		// For the delete icon, a "]" just before the cursor removes the whole bracketed token back
		// to the last "["; for example, "hi[smile]" with the cursor at 9 becomes "hi". With no "["
		// before it, or any other character there, only one character is removed.
		if (emoji.getId() == R.drawable.face_del_icon) {
			int selection = mEditTextContent.getSelectionStart();
			String text = mEditTextContent.getText().toString().substring(0, selection);
			if (selection > 0) {
				String text2 = text.substring(selection - 1, selection);
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[");
					int end = selection;
					// 没有对应的"["时只删除一个字符
					if (start >= 0) {
						mEditTextContent.getText().delete(start, end);
						return;
					}
				}
				mEditTextContent.getText().delete(selection - 1, selection);
			}
		}
		// Any emoji with a non-empty character is inserted as a picture span built by
		// FaceConversionUtil.
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			if (mListener != null)
				mListener.onCorpusSelected(emoji);

			int selection = mEditTextContent.getSelectionStart();

			SpannableString spannableString = FaceConversionUtil.getInstace().addFace(this, emoji.getId(),
					emoji.getCharacter());
			Editable edit = mEditTextContent.getEditableText();// 获取EditText的文字
			// The span is inserted at the cursor, or appended when the cursor is at the end or
			// there is no selection.
			if (selection >= 0 && selection < edit.length()) {
				edit.insert(selection, spannableString);
			} else {
				edit.append(spannableString);
			}

		}
	}

	/**
	 * A touch that no child view consumes closes both panels and shows the keyboard.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideFaceView();
		plusItemView.setVisibility(View.GONE);
		btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
		showInput();
		return super.onTouchEvent(event);
	}

	private void showInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even when the field was not focused by the user.
		imm.showSoftInput(mEditTextContent, InputMethodManager.SHOW_FORCED);

	}

	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);

	}

	/**
	 * The keyboard is hidden and the analytics page view ended before the screen loses focus.
	 */
	@Override
	protected void onPause() {
		hideInput();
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

	@Override
	protected void onDestroy() {
		// The invite lists shared through RenrirexContext are cleared too, so the next screen starts
		// empty.
		this.mNewinviteUserIdList.clear();
		RenrirexContext.inviteUserIdListMen.clear();
		RenrirexContext.inviteUserIdListAll.clear();
		RenrirexContext.inviteUserIdListWomen.clear();
		this.mNewSelectedImages.clear();
		// Removing the instance here keeps remove() from finishing an activity that is already
		// destroyed.
		finsh.remove(this);
		super.onDestroy();
	}

	/**
	 * Flag 1 slides the view in from one parent height above, and flag 2 slides it up out of sight
	 * and hides it; both take 400 ms, and any other flag does nothing.
	 */
	private void showOrHideAnnimation(int flag, View view) {
		if (flag == 1) {
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0F,
					Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT,
					0.0F);
			animation.setDuration(400);
			animationSet.addAnimation(animation);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
		} else if (flag == 2) {
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0F,
					Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT,
					-1.0F);
			animation.setDuration(400);
			animationSet.addAnimation(animation);
			view.setVisibility(View.GONE);
			view.startAnimation(animation);
		}
	}

	/**
	 * Coming back from another screen always reopens with both panels closed and the plus icon
	 * reset.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		hideFaceView();
		plusItemView.setVisibility(View.GONE);
		btnTime.setImageResource(R.drawable.pushquestion_pius_item_close);
	}
}
