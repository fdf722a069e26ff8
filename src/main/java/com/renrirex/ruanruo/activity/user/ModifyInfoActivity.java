/*
 * Shows and edits the signed-in user's profile. onCreate builds the form, fills it from the cached
 * person record in RenrirexContext, then asks the server for the full record through the shared
 * HttpResponseHandler. The reply is parsed with Gson into info, cloned into info_submit, and
 * written into the form and the photo gallery. Picker screens and dialogs write their choices into
 * info_submit through onClick or onActivityResult, while the text fields are read only when Save
 * is pressed. submitInfo then merges both into one JSONObject for the modify call, and a
 * successful reply replaces the shared record and closes the screen.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.AnsweredActivity;
import com.renrirex.ruanruo.activity.EvaluteActivity;
import com.renrirex.ruanruo.activity.MyShowsActivity;
import com.renrirex.ruanruo.activity.event.FootMarkActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.adapter.GalleryAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.debug.LogUtil;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.NetUtil;
import com.renrirex.ruanruo.utils.PersonInfoUtil;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.ZoneCode;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.FastBlur;
import com.renrirex.ruanruo.widget.HorizontalListView;
import com.renrirex.ruanruo.widget.pickerview.NumericWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every row, dialog button and header image. Picker rows get their
 * ids replaced by small integers in initViews, and onClick switches on those integers alongside
 * the R.id constants.
 */
public class ModifyInfoActivity extends Activity implements View.OnClickListener {


	private static final String TAG = ModifyInfoActivity.class.getSimpleName();
	/**
	 * Applies per-field input limits to the text fields. It is created at the top of initViews,
	 * before any limit is set on a field.
	 */
	private ModifyInfoActivityEngine modifyInfoActivityEngine;
	private ImageLoader loader = null;
	private ImageView back = null;
	private TextView save = null;
	private ImageView portrait = null;
	private TextView name ;
	private ImageView gender = null;
	private TextView age = null;
	private HorizontalListView photo_album = null;
	private GalleryAdapter galleryAdapter = null;
	/**
	 * Backing list for the gallery. Entries are server picture names or local paths starting with
	 * "/", plus a trailing "add" marker tile while fewer than eight pictures are listed.
	 */
	private ArrayList<String> photo_album_list = null;
	private RelativeLayout rl_ask = null;
	private ImageView ask_count_more = null;
	private RelativeLayout rl_answer = null;
	private TextView answer_count = null;
	private ImageView answer_count_more = null;
	private RelativeLayout rl_evaluate = null;
	private ImageView evaluate_count_more = null;
	private View birthday;
	private TextView tv_birthday;
	private TextView tv_birthday_content;
	private View autograph;
	private TextView tv_autograph;
	private EditText et_autograph_content;
	private View marriage;
	private TextView tv_marriage;
	private TextView tv_marriage_content;
	private View adept;
	private TextView tv_adept;
	private EditText et_adept_content;
	private View hobby;
	private TextView tv_hobby;
	private EditText et_hobby_content;
	private View religion;
	private TextView tv_religion;
	private TextView tv_religion_content;
	private View live;
	private TextView tv_live;
	private TextView tv_live_content;
	private View nickname;
	private TextView tv_nickname;
	private EditText et_nickname_content;
	private View height;
	private TextView tv_height;
	private EditText et_height_content;
	private View weight;
	private TextView tv_weight;
	private EditText et_weight_content;
	private View symbolicanimals;
	private TextView tv_symbolicanimals;
	private TextView tv_symbolicanimals_content;
	private View bloodtype;
	private TextView tv_bloodtype;
	private TextView tv_bloodtype_content;
	private View nation;
	private TextView tv_nation;
	private TextView tv_nation_content;
	private View profession;
	private TextView tv_profession;
	private EditText et_profession_content;
	private View company;
	private TextView tv_company;
	private EditText et_company_content;
	private View school;
	private TextView tv_school;
	private EditText et_school_content;
	private View education;
	private TextView tv_education;
	private TextView tv_education_content;
	private View hometown;
	private TextView tv_hometown;
	private EditText et_hometown_content;
	private View weichat;
	private TextView tv_weichat;
	private EditText et_weichat_content;
	private View qq;
	private TextView tv_qq;
	private EditText et_qq_content;
	private AlertDialog chose_gender_dialog = null;
	private View chose_gender_view = null;
	private TextView man = null;
	private TextView woman = null;
	private AlertDialog chose_birthday_dialog = null;
	private View chose_birthday = null;
	private TextView show_date = null;
	private PickerView year_picker;
	private PickerView mouth_picker;
	private PickerView day_picker;
	private TextView chose_birthday_confirm = null;
	/**
	 * Birthday wheel state. initWrapInfo overwrites these from the cached birthday, the wheel
	 * listeners update them as the user scrolls, and the birthday confirm button builds the
	 * submitted date from them. The default of 2000-01-01 only lasts until initWrapInfo runs.
	 */
	int n_year =2000;
	int n_mouth = 1;
	int n_day = 1;
	Calendar cl = Calendar.getInstance();
	private AlertDialog modify_pic_dialog = null;
	private View modify_pic = null;
	private TextView tv_modify_portrait,tv_modify_portrait_bg;

	/**
	 * info holds the record from the latest server reply. info_submit starts as its clone and
	 * collects the user's picker choices, so the parsed reply itself is not written to by the
	 * pickers.
	 */
	private UserInfo info,info_submit;
	private static final int customViewId = 0;
	private CustomLoadingDialog loading;
	private ImageView portrait_bg;
	private RelativeLayout rl_event;
	/**
	 * Paths of the cropped portrait and background PNGs in the external cache. When non-null,
	 * submitInfo sends them as the portrait and surface values.
	 */
	private String portraitTempFile = null;
	private String portraitBackgroundTmpFile = null;
	private TextView tv_v;
	private ImageView talentStatus;

	/**
	 * Receives the replies of both server calls, told apart by comparing urlOrdinal with the
	 * ordinal of each RenrirexApi.Url constant. Every success first hides the loading dialog and
	 * clears the static album selection.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		public void onSuccess(int urlOrdinal, String ret) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// Because this is cleared on every reply, the list passed as oldPics to the album
			// picker starts empty after each server round trip.
			mNewAlbumSelectedImages.clear();
			if (urlOrdinal == RenrirexApi.Url.getUserInfo.ordinal()) {
				try {
					JSONObject obj = new JSONObject(ret);
					// A "_c" value of 1 marks success. Any other value goes to the failure branch,
					// and a missing or malformed field lands in the JSONException catch.
					int result = obj.getInt("_c");
					if (result == 1) {
						Gson gson = new Gson();
						info = gson.fromJson(obj.getJSONObject("user")
								.toString(), UserInfo.class);
						// Picker results and the birthday dialog write into this clone. info keeps
						// the values parsed from the reply.
						info_submit = (UserInfo) info.clone();
						// updatePersonInfo fills the form fields. initGallery then creates
						// galleryAdapter, which the album result cases and submitInfo read.
						updatePersonInfo();
						initGallery();
					} else {
						// On a failed fetch the gallery is hidden, since there is no album data to
						// show.
						if (photo_album != null) {
							photo_album.setVisibility(View.GONE);
						}
						Toast.makeText(ModifyInfoActivity.this,
								"获取个人资料失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ModifyInfoActivity.this,
							"获取个人资料失败", Toast.LENGTH_SHORT).show();
				}
			}
			// Reply to the save request sent by doModifyInfo.
			if (urlOrdinal == RenrirexApi.Url.modifyUserInfo.ordinal()) {
				try {
					JSONObject obj = new JSONObject(ret);
					int result = obj.getInt("_c");
					if (result == 1) {
						Gson gson = new Gson();
						info = gson.fromJson(obj.getJSONObject("user")
								.toString(), UserInfo.class);
						// Only a confirmed save replaces the shared person info in RenrirexContext.
						// The screen then closes.
						RenrirexContext.setPersonInfo(info);
						finish();
					} else {
						Toast.makeText(ModifyInfoActivity.this,
								"修改个人资料失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		@Override
		public void onError(int urlOrdinal, Throwable t) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			super.onError(urlOrdinal, t);
		}
	};

	/**
	 * Set to false by onRestoreInstanceState. While false, onActivityResult ignores the delivered
	 * result and only sets the flag back.
	 */
	private boolean isRestore=true;
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		isRestore=false;
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. modify_myreswerstion
	 * is instead compared against the result code, where it marks a return carrying an
	 * "answer_num" count.
	 */
	public final static int modify_portrait = 4097;
	public final static int modify_portrait_crop = 4098;
	public final static int modify_portrait_bg = 4099;
	public final static int modify_portrait_bg_crop = 4100;
	public final static int modify_album_change = 4101;
	public final static int modify_album_add = 4102;
	public final static int modify=4096;
	public final static int modify_birthday=4112;
	public final static int modify_marriage=4113;
	public final static int modify_religion=4114;
	public final static int modify_live=4115;
	public final static int modify_symbolicanimals=4116;
	public final static int modify_bloodtype=4117;
	public final static int modify_nation=4118;
	public final static int modify_education=4119;
	public final static int modify_aksedactivity=1234;
	public final static int modify_asweredactivity=2345;
	public final static int modify_myreswerstion=9876;
	/**
	 * Static lists, so they outlive this activity instance. Each picker launch passes the matching
	 * list as "oldPics", and results refill it from "newPics".
	 */
	public static ArrayList<String> mNewPortraitSelectedImages = new ArrayList<>();
	public static ArrayList<String> mNewPortraitBackgroundSelectedImages = new ArrayList<>();
	public static ArrayList<String> mNewAlbumSelectedImages = new ArrayList<>();
	private ScrollView scrollLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		PicUtils.resetState();
		loader = ImageLoader.getInstance();
		setContentView(R.layout.activity_modify_info);
		initViews();
		initWrapInfo();
		initChoseBirthdayDialog();
		initModifyPicDialog();
		doGetPersonInfo(RenrirexContext.getPersonInfo().getUserId());
	}
	/**
	 * Downscales by 8 before blurring. A 725×400 view gives a (int)(725/8)=90 by 50 overlay; the
	 * source is drawn into it at scale 1/8 with bitmap filtering, and FastBlur blurs it with
	 * radius 12. The result replaces the view's own image. The view must already be measured,
	 * which is why getBlur waits for a pre-draw pass.
	 */
	private void blur(Bitmap bkg, ImageView view) {
		float radius = 12;
		float scaleFactor = 8;
		Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
				(int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bkg, 0, 0, paint);
		overlay = FastBlur.doBlur(overlay, (int)radius, true);
		view.setImageBitmap(overlay);
	}

	/**
	 * Defers blurring of portrait_bg until its next pre-draw pass, when it has been laid out. The
	 * drawing cache then holds whatever image portrait_bg shows at that moment.
	 */
	private void getBlur() {

		portrait_bg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// 这里一定要移除此监听器
				// 不然会重复不断调用onPreDraw()无限循环了
				portrait_bg.getViewTreeObserver().removeOnPreDrawListener(this);
				portrait_bg.buildDrawingCache();
				Bitmap bmp = portrait_bg.getDrawingCache();
				blur(bmp, portrait_bg);
				return true;
			}
		});

	}

	/**
	 * Each profile row is an included layout with a "title" child and a "content" child. Content
	 * views that open a picker get their ids replaced by 0, 2, 5, 6, 10, 11, 12, 16 and 20 so that
	 * onClick can switch on them.
	 */
	private void initViews() {
		modifyInfoActivityEngine = new ModifyInfoActivityEngine(this);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		name = (TextView) findViewById(R.id.name);
		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(this);
		scrollLayout = (ScrollView) findViewById(R.id.scroll_layout);
		scrollLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the scroll area hides the keyboard. Returning false lets the ScrollView
				// still handle the touch and scroll.
				hideorShowSoftInput(false);
				return false;
			}
		});
		talentStatus = (ImageView) findViewById(R.id.iv_v);
		portrait_bg = (ImageView) findViewById(R.id.porarait_bg);
		tv_v = (TextView) findViewById(R.id.tv_v);
		portrait = (ImageView) findViewById(R.id.portrait);
		portrait.setOnClickListener(this);
		gender_bg = (LinearLayout) findViewById(R.id.gender_bg);
		gender = (ImageView) findViewById(R.id.gender);
		age = (TextView) findViewById(R.id.age);
		photo_album = (HorizontalListView) findViewById(R.id.photo_album);
		rl_event = (RelativeLayout) findViewById(R.id.rl_event);
		rl_event.setOnClickListener(this);
		rl_ask = (RelativeLayout) findViewById(R.id.rl_ask);
		ask_count_more = (ImageView) findViewById(R.id.ask_count_more);
		rl_ask.setOnClickListener(this);
		ask_count_more.setOnClickListener(this);
		rl_answer = (RelativeLayout) findViewById(R.id.rl_answer);
		answer_count = (TextView) findViewById(R.id.answer_count);
		answer_count_more = (ImageView) findViewById(R.id.answer_count_more);
		rl_answer.setOnClickListener(this);
		answer_count_more.setOnClickListener(this);
		rl_evaluate = (RelativeLayout) findViewById(R.id.rl_evaluate);
		evaluate_count_more = (ImageView) findViewById(R.id.evaluate_count_more);
		rl_evaluate.setOnClickListener(this);
		evaluate_count_more.setOnClickListener(this);
		birthday=findViewById(R.id.birthday);
		tv_birthday=(TextView) birthday.findViewById(R.id.title);
		tv_birthday_content=(TextView)birthday.findViewById(R.id.content);
		tv_birthday_content.setOnClickListener(this);
		// Id 0 routes this row to the birthday dialog case in onClick.
		tv_birthday_content.setId(0);

		chose_gender = findViewById(R.id.chose_gender);
		tv_chose_gender = (TextView) chose_gender.findViewById(R.id.title);
		tv_chose_gender_content = (TextView) chose_gender.findViewById(R.id.content);
		tv_chose_gender_content.setOnClickListener(this);
		// Id 20 routes this row to the gender dialog case in onClick.
		tv_chose_gender_content.setId(20);

		autograph=findViewById(R.id.autograph);
		tv_autograph=(TextView) autograph.findViewById(R.id.title);
		et_autograph_content=(EditText)autograph.findViewById(R.id.content);
		modifyInfoActivityEngine.setprofession_contentLimit(et_autograph_content);
		marriage=findViewById(R.id.marriage);
		tv_marriage=(TextView) marriage.findViewById(R.id.title);
		tv_marriage_content=(TextView)marriage.findViewById(R.id.content);
		tv_marriage_content.setOnClickListener(this);
		tv_marriage_content.setId(2);

		adept=findViewById(R.id.adept);
		tv_adept=(TextView) adept.findViewById(R.id.title);
		et_adept_content=(EditText)adept.findViewById(R.id.content);
		modifyInfoActivityEngine.setadept_contentLimit(et_adept_content);
		hobby=findViewById(R.id.hobby);
		tv_hobby=(TextView) hobby.findViewById(R.id.title);
		et_hobby_content=(EditText)hobby.findViewById(R.id.content);
		modifyInfoActivityEngine.sethobby_contentLimit(et_hobby_content);

		religion=findViewById(R.id.religion);
		tv_religion=(TextView) religion.findViewById(R.id.title);
		tv_religion_content=(TextView)religion.findViewById(R.id.content);
		tv_religion_content.setOnClickListener(this);
		tv_religion_content.setId(5);

		live=findViewById(R.id.live);
		tv_live=(TextView) live.findViewById(R.id.title);
		tv_live_content=(TextView)live.findViewById(R.id.content);
		tv_live_content.setOnClickListener(this);
		tv_live_content.setId(6);

		nickname=findViewById(R.id.nickname);
		tv_nickname=(TextView) nickname.findViewById(R.id.title);
		et_nickname_content=(EditText)nickname.findViewById(R.id.content);
		modifyInfoActivityEngine.setnickname_content(et_nickname_content);

		height=findViewById(R.id.height);
		tv_height=(TextView) height.findViewById(R.id.title);
		et_height_content=(EditText)height.findViewById(R.id.content);
		modifyInfoActivityEngine.setheight_contentLimit(et_height_content);
		weight=findViewById(R.id.weight);
		tv_weight=(TextView) weight.findViewById(R.id.title);
		et_weight_content=(EditText)weight.findViewById(R.id.content);
		modifyInfoActivityEngine.setweight_contentLimit(et_weight_content);
		symbolicanimals=findViewById(R.id.symbolicanimals);
		tv_symbolicanimals=(TextView) symbolicanimals.findViewById(R.id.title);
		tv_symbolicanimals_content=(TextView)symbolicanimals.findViewById(R.id.content);
		tv_symbolicanimals_content.setOnClickListener(this);
		tv_symbolicanimals_content.setId(10);
		bloodtype=findViewById(R.id.bloodtype);
		tv_bloodtype=(TextView) bloodtype.findViewById(R.id.title);
		tv_bloodtype_content=(TextView)bloodtype.findViewById(R.id.content);
		tv_bloodtype_content.setOnClickListener(this);
		tv_bloodtype_content.setId(11);
		nation=findViewById(R.id.nation);
		tv_nation=(TextView) nation.findViewById(R.id.title);
		tv_nation_content=(TextView)nation.findViewById(R.id.content);
		tv_nation_content.setOnClickListener(this);
		tv_nation_content.setId(12);
		profession=findViewById(R.id.profession);
		tv_profession=(TextView) profession.findViewById(R.id.title);
		et_profession_content=(EditText)profession.findViewById(R.id.content);
		modifyInfoActivityEngine.setnickname_content(et_profession_content);
		company=findViewById(R.id.company);
		tv_company=(TextView) company.findViewById(R.id.title);
		et_company_content=(EditText)company.findViewById(R.id.content);
		modifyInfoActivityEngine.setcompany_contentLimit(et_company_content);
		school=findViewById(R.id.school);
		tv_school=(TextView) school.findViewById(R.id.title);
		et_school_content=(EditText)school.findViewById(R.id.content);
		modifyInfoActivityEngine.setschool_contentLimit(et_school_content);
		education=findViewById(R.id.education);
		tv_education=(TextView) education.findViewById(R.id.title);
		tv_education_content=(TextView)education.findViewById(R.id.content);
		tv_education_content.setOnClickListener(this);
		tv_education_content.setId(16);
		hometown=findViewById(R.id.hometown);
		tv_hometown=(TextView) hometown.findViewById(R.id.title);
		et_hometown_content=(EditText)hometown.findViewById(R.id.content);
		modifyInfoActivityEngine.sethometown_contentLimit(et_hometown_content);
		weichat=findViewById(R.id.weichat);
		tv_weichat=(TextView) weichat.findViewById(R.id.title);
		et_weichat_content=(EditText)weichat.findViewById(R.id.content);
		qq=findViewById(R.id.qq);
		tv_qq=(TextView) qq.findViewById(R.id.title);
		et_qq_content=(EditText)qq.findViewById(R.id.content);
		// Phone input type brings up a numeric-style keypad for this field.
		et_qq_content.setInputType(InputType.TYPE_CLASS_PHONE);


		// All rows share one layout, so each title is set here in code.
		tv_birthday.setText("生日");
		tv_autograph.setText("签名");
		tv_chose_gender.setText("性别");
		tv_marriage.setText("情感状态");
		tv_adept.setText("擅长领域");
		tv_hobby.setText("兴趣爱好");
		tv_religion.setText("宗教信仰");
		tv_live.setText("常在地区");
		tv_nickname.setText("昵称");
		tv_height.setText("身高(cm)");
		tv_weight.setText("体重(kg)");
		tv_symbolicanimals.setText("属相");
		tv_bloodtype.setText("血型");
		tv_nation.setText("民族");
		tv_profession.setText("职业");
		tv_company.setText("公司");
		tv_school.setText("学校");
		tv_education.setText("学历");
		tv_hometown.setText("家乡");
		tv_weichat.setText("微信");
		tv_qq.setText(" QQ ");


	}
	public void hideorShowSoftInput(boolean isOpen){
		// Hiding uses the window token, which hides the keyboard for the whole window whichever
		// field has focus. Showing it targets the nickname field.
		InputMethodManager imm = (InputMethodManager)et_nickname_content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(isOpen){
			imm.showSoftInput(et_nickname_content, 0);
		}else{
			imm.hideSoftInputFromWindow(et_nickname_content.getWindowToken(), 0);
		}
	}
	private void IsPlusV(int plusV){
		// Values other than 0 and 1 leave both views as the layout set them.
		switch (plusV){
			case 0:
				talentStatus.setVisibility(View.GONE);
				tv_v.setVisibility(View.GONE);
				break;
			case 1:
				talentStatus.setVisibility(View.VISIBLE);
				tv_v.setVisibility(View.VISIBLE);
				break;
		}
	}
	/**
	 * The header and form are first filled from the cached RenrirexContext record, before the network
	 * reply arrives.
	 */
	private void initWrapInfo() {
		name.setText(RenrirexContext.getPersonInfo().getNickName());
		loader.loadSmallPicture(RenrirexApi.URL_PICTURE+ RenrirexContext.getPersonInfo().getPortrait(), portrait ,R.drawable.pic_loading);
		loader.loadSmallPicture(RenrirexApi.URL_PICTURE+ RenrirexContext.getPersonInfo().getPortrait(), portrait_bg,R.drawable.default_portrait_bg);
		// Gender 2 gets the red, girl style. Every other value, including 0, gets the blue, boy
		// style.
		if (RenrirexContext.getPersonInfo().getGender() == 2) {
			gender_bg.setBackgroundResource(R.drawable.circle_rectangle_red_bg);
			gender.setImageResource(R.drawable.item_renrirex_item_girl);
		} else {
			gender_bg.setBackgroundResource(R.drawable.circle_rectangle_blun_bg);
			gender.setImageResource(R.drawable.item_renrirex_item_boy);
		}
		Log.e("xiaosh",""+RenrirexContext.getPersonInfo().getTalentStatus());
		IsPlusV(RenrirexContext.getPersonInfo().getTalentStatus());
		Calendar calendar = Calendar.getInstance();
		// A birthday of 0 millis still sets these fields, to the epoch date in the device time
		// zone. Calendar.MONTH is zero-based, hence the +1.
		calendar.setTimeInMillis(RenrirexContext.getPersonInfo().getBirthday());
		n_year=calendar.get(Calendar.YEAR);
		n_mouth=calendar.get(Calendar.MONTH) + 1;
		n_day=calendar.get(Calendar.DAY_OF_MONTH);
		calendar.clear();
		Calendar current = Calendar.getInstance();
		current.setTimeInMillis(System.currentTimeMillis());
		if(RenrirexContext.getPersonInfo().getBirthday() != 0){
			// Age is only the difference of calendar years, so someone born late in year Y shows
			// (current year − Y) even before this year's birthday. The constellation text from
			// CommonUtils is appended right after the number.
			age.setText(String.valueOf(current.get(Calendar.YEAR)-n_year)+CommonUtils.getConstellation(n_mouth,n_day));
			// Only the colour is set here. The date text is written by updatePersonInfo once the
			// server reply arrives.
			setTextColor(tv_birthday_content);
		}else{
			tv_birthday_content.setText("未选择");
			tv_birthday_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		current.clear();
		if(RenrirexContext.getPersonInfo().getDescription()!=null){
			et_autograph_content.setText(RenrirexContext.getPersonInfo().getDescription());
		}
		// Marital codes above 0 are shown in the filled colour. 0 and below show the text
		// PersonInfoUtil gives for 0, in the placeholder grey.
		if (RenrirexContext.getPersonInfo().getMarital()>0) {
			tv_marriage_content.setText(PersonInfoUtil.getMarriageState(RenrirexContext.getPersonInfo().getMarital()));
			setTextColor(tv_marriage_content);
		}else{
			tv_marriage_content.setText(PersonInfoUtil.getMarriageState(0));
			tv_marriage_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		if (RenrirexContext.getPersonInfo().getAdept()!=null) {
			et_adept_content.setText(RenrirexContext.getPersonInfo().getAdept());
		}
		if (RenrirexContext.getPersonInfo().getHobby()!=null) {
			et_hobby_content.setText(RenrirexContext.getPersonInfo().getHobby());
		}
		int province_code=RenrirexContext.getPersonInfo().getProvince();
		int city_code=RenrirexContext.getPersonInfo().getCity();
		// Province 100 shows "其他". Both codes 0 keep the layout's text in grey. Anything else is
		// looked up in ZoneCode, and any exception during the lookup falls back to "其他".
		if(((province_code == 0) && (city_code == 0)) || (province_code==100)){
			if(province_code==100){
				tv_live_content.setText("其他");
				tv_live_content.setTextColor(Color.parseColor("#B3B3B3"));
			}else{
				tv_live_content.setTextColor(Color.parseColor("#B3B3B3"));
			}
		}else{
			try{
				tv_live_content.setText(ZoneCode.getProvincefromcode(province_code)+"  " + ZoneCode.getCityFromCode(province_code, city_code));
				setTextColor(tv_live_content);
			}catch(Exception e){
				tv_live_content.setText("其他");
				tv_live_content.setTextColor(Color.parseColor("#B3B3B3"));
			}
		}
		if (RenrirexContext.getPersonInfo().getJob()!=null) {
			et_profession_content.setText(RenrirexContext.getPersonInfo().getJob());
		}
		if (RenrirexContext.getPersonInfo().getCorp()!=null) {
			et_company_content.setText(RenrirexContext.getPersonInfo().getCorp());
		}
		if (RenrirexContext.getPersonInfo().getSchool()!=null) {
			et_school_content.setText(RenrirexContext.getPersonInfo().getSchool());
		}
		if (RenrirexContext.getPersonInfo().getHometown()!=null) {
			et_hometown_content.setText(RenrirexContext.getPersonInfo().getHometown());
		}
	}
	private void initChoseBirthdayDialog() {
		chose_birthday_dialog = new AlertDialog.Builder(this).create();
		chose_birthday_dialog.setCanceledOnTouchOutside(true);
		chose_birthday = View.inflate(this, R.layout.dialog_chose_birthday,null);
		show_date = (TextView) chose_birthday.findViewById(R.id.show_chosed_date);
		year_picker=(PickerView)chose_birthday.findViewById(R.id.year);
		// Wheel items are zero-based, so year 2000 is item 100 (2000 − 1900). The "%02d" format
		// shows months and days as two digits, for example "05".
		year_picker.setAdapter(new NumericWheelAdapter(1900, 2100, "%02d"));
		year_picker.setLabel("年");
		mouth_picker=(PickerView)chose_birthday.findViewById(R.id.mouth);
		mouth_picker.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mouth_picker.setLabel("月");
		day_picker=(PickerView)chose_birthday.findViewById(R.id.day);
		// The day wheel is sized for the starting year and month before its current item is set
		// below.
		day_picker2show(n_year,n_mouth,n_day,day_picker);
		day_picker.setLabel("日");
		chose_birthday_confirm = (TextView) chose_birthday.findViewById(R.id.birthday_confirm);
		chose_birthday_confirm.setOnClickListener(this);
		year_picker.setCurrentItem(n_year-1900);
		mouth_picker.setCurrentItem(n_mouth-1);
		day_picker.setCurrentItem(n_day-1);
		show_date.setText(n_year +"年"+n_mouth+"月"+n_day+"日");
		year_picker.addChangingListener(new OnWheelChangedListener() {			
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				// Wheel values come back as two-digit strings, and fomat turns them into ints.
				n_year=fomat(year_picker.getCurrentValue(year_picker.getCurrentItem()));
				// Changing the year re-sizes the day wheel, since February has 28 or 29 days
				// depending on leap years.
				day_picker2show(n_year,n_mouth,n_day,day_picker);
				show_date.setText(year_picker.getCurrentValue(year_picker.getCurrentItem())+"年"+mouth_picker.getCurrentValue(mouth_picker.getCurrentItem())+"月"+day_picker.getCurrentValue(day_picker.getCurrentItem())+"日");
			}
		});
		mouth_picker.addChangingListener(new OnWheelChangedListener() {			
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				// Changing the month re-sizes the day wheel to 28, 29, 30 or 31 days.
				n_mouth=fomat(mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()));
				day_picker2show(n_year,n_mouth,n_day,day_picker);
				show_date.setText(year_picker.getCurrentValue(year_picker.getCurrentItem())+"年"+mouth_picker.getCurrentValue(mouth_picker.getCurrentItem())+"月"+day_picker.getCurrentValue(day_picker.getCurrentItem())+"日");
			}
		});
		day_picker.addChangingListener(new OnWheelChangedListener() {			
			@Override
			public void onChanged(PickerView wheel, int oldValue, int newValue) {
				// Day changes leave the wheel size alone; only the stored day and the preview text
				// change.
				n_day=fomat(day_picker.getCurrentValue(day_picker.getCurrentItem()));
				show_date.setText(year_picker.getCurrentValue(year_picker.getCurrentItem())+"年"+mouth_picker.getCurrentValue(mouth_picker.getCurrentItem())+"月"+day_picker.getCurrentValue(day_picker.getCurrentItem())+"日");
			}
		});
	}
	/**
	 * Drops one leading "0" and parses the rest. "05" gives 5 and "2000" gives 2000. An empty
	 * string makes substring throw.
	 */
	private int fomat(String value){
		if(value.substring(0,1).equals("0")){
			return Integer.parseInt(value.substring(1,value.length()));
		}else{
			return Integer.parseInt(value);
		}
	}
	/**
	 * The parameters shadow the fields of the same names, so this method only resizes the wheel
	 * and never changes the stored date. Months 1, 3, 5, 7, 8, 10 and 12 get 31 days, February gets 28
	 * or 29, and every other month gets 30.
	 */
	private void day_picker2show(int n_year,int n_mouth,int n_day,PickerView day_picker){
		if(!CommonUtils.isLeapYear(n_year)){
			if(n_mouth == 1 || n_mouth == 3 || n_mouth == 5 || n_mouth == 7 || n_mouth == 8 || n_mouth == 10 || n_mouth == 12){

				day_picker.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
			}else if (n_mouth == 2) {
				day_picker.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));

				// Clamps the selection to item 27, day 28, when switching to a 28-day February. A
				// selected day 31 (item 30) becomes 28.
				if(day_picker.getCurrentItem() > 27){
					day_picker.setCurrentItem(27);
				}
			}else {
				day_picker.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));

				// Clamps to item 29, day 30, for 30-day months.
				if(day_picker.getCurrentItem() > 29){

					day_picker.setCurrentItem(29);
				} 
			}}else{
				if(n_mouth == 1 || n_mouth == 3 || n_mouth == 5 || n_mouth == 7 || n_mouth == 8 || n_mouth == 10 || n_mouth == 12){

					day_picker.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
				}else if (n_mouth == 2) {
					day_picker.setAdapter(new NumericWheelAdapter(1, 29, "%02d"));

					// In a leap-year February, a selection past item 28 becomes day 29.
					if(day_picker.getCurrentItem() > 28){

						day_picker.setCurrentItem(28);
					}
				} else{
					day_picker.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));

					if(day_picker.getCurrentItem() > 29){

						day_picker.setCurrentItem(29);
					}
				}}
	}
	private void initModifyPicDialog() {
		modify_pic_dialog = new AlertDialog.Builder(this).create();
		modify_pic_dialog.setCanceledOnTouchOutside(true);
		modify_pic = View.inflate(this, R.layout.dialog_modify_pic, null);
		tv_modify_portrait = (TextView) modify_pic.findViewById(R.id.modify_portrait);
		tv_modify_portrait.setOnClickListener(this);
		tv_modify_portrait_bg = (TextView) modify_pic.findViewById(R.id.modify_portrait_bg);
		// The background option is hidden, so only the portrait option can be picked from this
		// dialog. The modify_portrait_bg flow stays wired in onClick and onActivityResult.
		tv_modify_portrait_bg.setVisibility(View.GONE);
		tv_modify_portrait_bg.setOnClickListener(this);		
	}
	private View chose_gender;
	private TextView tv_chose_gender;
	private TextView tv_chose_gender_content;
	private LinearLayout gender_bg;
	private int confirmgender=0;
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent i = new Intent();
		// Created here if no server reply has filled it yet, so picker cases below can read and
		// write it.
		if(info_submit == null){
			info_submit = new UserInfo();
		}
		switch (id) {
			case R.id.rl_event:
				i.putExtra("userId", RenrirexContext.getPersonInfo().getUserId());
				i.setClass(this, FootMarkActivity.class);
				startActivity(i);
				break;
			case R.id.back:
				finish();
				break;
			case R.id.portrait:
			case R.id.porarait_bg:
				// The window's content view is replaced after show(), when the dialog's window
				// exists, so the inflated layout takes the place of the standard alert layout.
				modify_pic_dialog.show();
				Window wp1 = modify_pic_dialog.getWindow();
				wp1.setGravity(Gravity.CENTER);
				wp1.setContentView(modify_pic);
				break;
			case R.id.modify_portrait:
				// Cleared before being passed as "oldPics", so the picker opens with nothing
				// preselected. "canCheckedCount" of 1 limits the pick to one picture.
				mNewPortraitSelectedImages.clear();
				i.setClass(this, PicsActivity.class);
				i.putStringArrayListExtra("oldPics",
						mNewPortraitSelectedImages);
				i.putExtra("canCheckedCount", 1);
				startActivityForResult(i, modify_portrait);
				modify_pic_dialog.dismiss();
				break;
			case R.id.modify_portrait_bg:
				mNewPortraitBackgroundSelectedImages.clear();
				i.setClass(this, PicsActivity.class);
				i.putStringArrayListExtra("oldPics",
						mNewPortraitBackgroundSelectedImages);
				i.putExtra("canCheckedCount", 1);
				startActivityForResult(i, modify_portrait_bg);
				modify_pic_dialog.dismiss();
				break;
			case R.id.save:
				// Without a network the save stops at a toast. Otherwise submitInfo builds the
				// payload, the request is sent, and the loading dialog stays up until the
				// handler's onSuccess or onError dismisses it.
				if(!NetUtil.checkNet(this)){
					Toast.makeText(this,"网络异常", Toast.LENGTH_SHORT).show();
					return;
				}
				doModifyInfo(submitInfo());
				loading.show();
				break;
			case R.id.ask_count_more:
			case R.id.rl_ask:
				i.putExtra("flag_num", modify_aksedactivity);
				i.putExtra("userId",RenrirexContext.getPersonInfo().getUserId());
				i.setClass(this,MyShowsActivity.class);
				startActivityForResult(i, modify_aksedactivity);
				break;
			case R.id.answer_count_more:
			case R.id.rl_answer:
				// The answered list opens only when the count text is neither the "no comments"
				// placeholder nor "0".
				if(!answer_count.getText().equals("你还没有评论过晒晒") && !answer_count.getText().equals("0")){
					i.putExtra("flag_num", modify_asweredactivity);
					i.putExtra("userId",RenrirexContext.getPersonInfo().getUserId());
					i.setClass(this,AnsweredActivity.class);
					startActivityForResult(i, modify_asweredactivity);
				}
				break;
			case R.id.evaluate_count_more:
			case R.id.rl_evaluate:
				i.setClass(this,EvaluteActivity.class);
				i.putExtra("userId",RenrirexContext.getPersonInfo().getUserId());
				startActivity(i);
				break;
			case 0:
				chose_birthday_dialog.show();
			Window wpp = chose_birthday_dialog.getWindow();
				wpp.setGravity(Gravity.CENTER);
				wpp.setContentView(chose_birthday);

				break;
			case R.id.birthday_confirm:
				// The chosen date is accepted only if it is before now. set() changes only year,
				// month and day, so the stored millis keep the current time of day; month 3 is
				// passed as index 2. A rejected date leaves n_year, n_mouth and n_day as chosen.
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(System.currentTimeMillis());
				Calendar set = Calendar.getInstance();
				set.set(n_year, n_mouth -1, n_day);
				if(now.after(set)){
					chose_birthday_dialog.dismiss();
					info_submit.setBirthday(set.getTimeInMillis());
					Log.d("time:",String.valueOf(info_submit.getBirthday()));
					tv_birthday_content.setText(String.valueOf(n_year)+"年"+String.valueOf(n_mouth)+"月"+String.valueOf(n_day)+"日");
					setTextColor(tv_birthday_content);
					set.clear();
				}else{
					Toast.makeText(ModifyInfoActivity.this, "时间选择错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// Each picker case passes the current value from info_submit and waits for the
				// result under its matching request code.
				i.setClass(this, ChoseMarriageActivity.class);
				i.putExtra("old_code", info_submit.getMarital());
				startActivityForResult(i, modify_marriage);
				break;
			case 5:
				i.setClass(this, ChoseReligionActivity.class);
				i.putExtra("old_religion", info_submit.getReligion());
				startActivityForResult(i, modify_religion);
				break;
			case 6:
				i.setClass(this, ChoseZoneActivity.class);
				i.putExtra("province", info_submit.getProvince());
				i.putExtra("city", info_submit.getCity());
				startActivityForResult(i, modify_live);
				break;
			case 10:
				i.setClass(this, ChoseSymbolocanimalsActivity.class);
				i.putExtra("old_symbolocanimals", info_submit.getZodiak());
				startActivityForResult(i, modify_symbolicanimals);
				break;
			case 11:
				i.setClass(this, ChoseBloodActivity.class);
				i.putExtra("old_blood", info_submit.getBloodType());
				startActivityForResult(i, modify_bloodtype);
				break;
			case 12:
				i.setClass(this, ChoseNationActivity.class);
				i.putExtra("old_nation", info_submit.getNation());
				startActivityForResult(i, modify_nation);
				break;
			case 16:
				i.setClass(this, ChoseEducationActivity.class);
				i.putExtra("old_education", info_submit.getEducation());
				startActivityForResult(i, modify_education);
				break;
			case 20:
				// The gender dialog is built on first use and reused afterwards.
				if(chose_gender_dialog == null || chose_gender_view == null){
					choseGender();
				}
				chose_gender_dialog.show();
				Window wp = chose_gender_dialog.getWindow();
				wp.setGravity(Gravity.CENTER);
				wp.setContentView(chose_gender_view);
				break;
			case R.id.man:
				chose_gender_dialog.dismiss();
				tv_chose_gender_content.setText("男");
				// confirmgender 1 is male and 2 female. submitInfo sends gender only when this is
				// above 0, so an untouched gender is left out of the request.
				confirmgender=1;
				gender_bg.setBackgroundResource(R.drawable.circle_rectangle_blun_bg);
				gender.setImageResource(R.drawable.item_renrirex_item_boy);
				break;
			case R.id.woman:
				chose_gender_dialog.dismiss();
				tv_chose_gender_content.setText("女");
				confirmgender=2;
				gender_bg.setBackgroundResource(R.drawable.circle_rectangle_red_bg);
				gender.setImageResource(R.drawable.item_renrirex_item_girl);
				break;
			default:
				break;
		}
	}

	/**
	 * The activity itself handles the two option clicks, under R.id.man and R.id.woman in onClick.
	 */
	private void choseGender() {
		chose_gender_dialog = new AlertDialog.Builder(this).create();
		chose_gender_view = View.inflate(this, R.layout.dialog_chose_gender, null);
		man = (TextView) chose_gender_view.findViewById(R.id.man);
		man.setOnClickListener(this);
		woman = (TextView) chose_gender_view.findViewById(R.id.woman);
		woman.setOnClickListener(this);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isRestore) {
			// Outer switch on the result code. RESULT_OK results are dispatched on the request
			// code, while a modify_myreswerstion result carries an answer count to subtract.
			switch (resultCode) {
				case RESULT_OK:
					Intent i = new Intent();
					switch (requestCode) {
						case modify_portrait:
							// The single picked path is sent to GeneralPortraitActivity for
							// cropping with flag 1. The static flag_index is set true for this
							// portrait flow and false for the background flow.
							if (data.hasExtra("newPics")) {
								mNewPortraitSelectedImages.clear();
								mNewPortraitSelectedImages.addAll(data
										.getStringArrayListExtra("newPics"));
								if (!mNewPortraitSelectedImages.isEmpty()) {
									if (mNewPortraitSelectedImages.isEmpty()) {
										Toast.makeText(this, "没有选择头像或头像选择失败，请重新选择！", Toast.LENGTH_SHORT).show();
									} else {
										//照片裁剪
										GeneralPortraitActivity.flag_index=true;
										Intent intent = new Intent();
										intent.setClass(this, GeneralPortraitActivity.class);
										intent.putExtra("flag", 1);
										intent.putExtra("flag_album", 20);
										intent.putExtra("img-url", mNewPortraitSelectedImages.get(0));
										LogUtil.i("==- url-图片  dd"+mNewPortraitSelectedImages.get(0));
										startActivityForResult(intent, modify_portrait_crop);
									}

								}
							}
							break;
						case modify_portrait_crop:
							// A cancelled crop reopens the picker with an empty selection, so the
							// user can choose another picture.
							if (data.hasExtra("isCancel")&&data.getBooleanExtra("isCancel", false)) {
								i = new Intent();
								mNewPortraitSelectedImages.clear();
								i.setClass(this, PicsActivity.class);
								i.putStringArrayListExtra("oldPics",
										mNewPortraitSelectedImages);
								i.putExtra("canCheckedCount", 1);
								startActivityForResult(i, modify_portrait);
							} else {
								// The cropped image comes back as encoded bytes under "bitmap". It
								// is decoded once and used both for the header and for the file
								// below.
								byte[] bmp_portrait=data.getByteArrayExtra("bitmap");
								Bitmap bmap_portrait=BitmapFactory.decodeByteArray(bmp_portrait, 0, bmp_portrait.length);
								portrait.setImageBitmap(bmap_portrait);
								// This only registers the listener. The blur runs at the next
								// pre-draw, after the next line has put the cropped bitmap into
								// portrait_bg, so the header background becomes a blurred copy of
								// the new portrait.
								getBlur();
								portrait_bg.setImageBitmap(bmap_portrait);
								// The PNG goes into "pic_original" under the external cache
								// directory, and mkdirs creates that folder on first use.
								File portrait_file = new File(getExternalCacheDir(), "pic_original");
								if(!portrait_file.exists()){
									portrait_file.mkdirs();
								}
								// The path is set before the file is written and cleared again when
								// the file cannot be opened. submitInfo sends this path as the
								// portrait.
								portraitTempFile = portrait_file.getAbsolutePath()+"/portrait.png";
								FileOutputStream foutput = null;
								try {
									try {
										foutput = new FileOutputStream(new File(portrait_file.getAbsolutePath(),"portrait.png"));
										// PNG is lossless, so the quality value of 100 has no
										// effect on the output.
										bmap_portrait.compress(Bitmap.CompressFormat.PNG, 100, foutput);
									} finally{
										if(foutput != null){ 
											foutput.close();
										}      
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									portraitTempFile = null;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							break;
						case modify_portrait_bg:
							GeneralPortraitActivity.flag_index=false;
							if (data.hasExtra("newPics")) {
								mNewPortraitBackgroundSelectedImages.clear();
								mNewPortraitBackgroundSelectedImages.addAll(data
										.getStringArrayListExtra("newPics"));
								if (!mNewPortraitBackgroundSelectedImages.isEmpty()) {
									if (mNewPortraitBackgroundSelectedImages.isEmpty()) {
										Toast.makeText(this, "没有选择头像或头像选择失败，请重新选择！", Toast.LENGTH_SHORT).show();
									} else {
										//照片裁剪
										i = new Intent();
										i.setClass(this, GeneralPortraitActivity.class);
										i.putExtra("img-url", mNewPortraitBackgroundSelectedImages.get(0));
										i.putExtra("flag", 2);
										i.putExtra("flag_album", 20);
										// Until the crop returns, the background path holds the
										// picked source path.
										portraitBackgroundTmpFile = mNewPortraitBackgroundSelectedImages.get(0);
										startActivityForResult(i, modify_portrait_bg_crop);
									}

								}
							}
							break;
						case modify_portrait_bg_crop:
							if (data.hasExtra("isCancel")&&data.getBooleanExtra("isCancel", false)) {
								i = new Intent();
								mNewPortraitBackgroundSelectedImages.clear();
								i.setClass(this, PicsActivity.class);
								i.putStringArrayListExtra("oldPics",
										mNewPortraitBackgroundSelectedImages);
								i.putExtra("canCheckedCount", 1);
								startActivityForResult(i, modify_portrait_bg);
							} else {
								byte[] bmp_portrait_bg=data.getByteArrayExtra("bitmap");
								Bitmap bmap_portrait_bg=BitmapFactory.decodeByteArray(bmp_portrait_bg, 0, bmp_portrait_bg.length);
								portrait_bg.setImageBitmap(bmap_portrait_bg);
								File portrait_bg_file = new File(getExternalCacheDir(), "pic_original");
								if(!portrait_bg_file.exists()){
									portrait_bg_file.mkdirs();
								}
								portraitBackgroundTmpFile = portrait_bg_file.getAbsolutePath()+"/portrait_bg.png";
								FileOutputStream foutput = null;
								try {
									try {
										foutput = new FileOutputStream(new File(portrait_bg_file.getAbsolutePath(),"portrait_bg.png"));
										bmap_portrait_bg.compress(Bitmap.CompressFormat.PNG, 100, foutput);
									} finally{
										if(foutput != null){ 
											foutput.close();
										}      
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									portraitBackgroundTmpFile = null;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							break;
						case modify_album_change:
							// AlbumActivity's result replaces the portrait and the gallery list
							// through simpleUpdate.
							simpleUpdate(data);
							break;
						case modify_album_add:
							// The "add" tile was tapped. The new picker selection replaces the
							// static list only when "newPics" is present.
							if (data.hasExtra("newPics")) {
								mNewAlbumSelectedImages.clear();
								mNewAlbumSelectedImages.addAll(data
										.getStringArrayListExtra("newPics"));
							}

							List<String> tmp = new ArrayList<String>();
							StringBuilder albumUrls = new StringBuilder();
							// Keeps existing server names (entries not starting with "/") in order
							// and drops the "add" marker and earlier local paths. Local paths are
							// then added back only from the new selection.
							for (int a = 0; a < galleryAdapter.getList().size(); a++) {
								if(!galleryAdapter.getList().get(a).equals("add")){
									if (!((String) galleryAdapter.getList().get(a))
											.startsWith("/")) {
										albumUrls.append(galleryAdapter.getList()
												.get(a));
										albumUrls.append(" ");
									}
								}
							}

							for (int i3 = 0; i3 < mNewAlbumSelectedImages.size(); i3++) {
								String local = mNewAlbumSelectedImages.get(i3);
								// A new local path is skipped when it already appears anywhere in
								// the joined string.
								if(!albumUrls.toString().contains(local)){
									albumUrls.append(local);
									albumUrls.append(" ");
								}
							}
							String aa = "";
							// The trailing space is trimmed before splitting. "a.jpg /x/b.jpg "
							// becomes ["a.jpg", "/x/b.jpg"].
							if(albumUrls.toString().endsWith(" ")){
								aa = albumUrls.substring(0, albumUrls.length()-1);
							}else{
								aa = albumUrls.toString();
							}
							String[] array = aa.split(" ");
							for (int b = 0; b < array.length; b++) {
								tmp.add(array[b]);
							}
							// The "add" tile stays while fewer than eight entries are listed.
							if (tmp.size() < 8) {
								tmp.add("add");
							}

							galleryAdapter.clearDatas();
							galleryAdapter.addDatas(tmp);
							galleryAdapter.notifyDataSetChanged();
							break;
						case modify_live:
							Bundle bd_live =data.getExtras();
							info_submit.setProvince(bd_live.getInt("province"));
							info_submit.setCity(bd_live.getInt("city"));
							// Province 100 shows "其他". Other codes show the province and city
							// names separated by a space.
							if(bd_live.getInt("province")==100){
								tv_live_content.setText("其他");
								tv_live_content.setTextColor(Color.parseColor("#B3B3B3"));
							}else{
								tv_live_content.setText(ZoneCode.getProvincefromcode(bd_live.getInt("province"))+" "+ZoneCode.getCityFromCode(bd_live.getInt("province"), bd_live.getInt("city")));
								setTextColor(tv_live_content);
							}
							break;
						case modify_symbolicanimals:
							// "return-data" carries the chosen code, and 0 means nothing was
							// chosen.
							int f = data.getIntExtra("return-data",0);
							info_submit.setZodiak(f);
							if(f != 0){
								tv_symbolicanimals_content.setText(PersonInfoUtil.getAnimaltype(f));
								setTextColor(tv_symbolicanimals_content);
							}else{
								tv_symbolicanimals_content.setText("未选择");
								tv_symbolicanimals_content.setTextColor(Color.parseColor("#B3B3B3"));
							}
							break;
						case modify_bloodtype:
							int mf = data.getIntExtra("return-data",0);
							LogUtil.i("==- mf:4--"+mf);
							// When 0 comes back only the display is reset, and info_submit keeps
							// its previous blood type. Other codes are stored as the text
							// PersonInfoUtil gives for them.
							if(mf==0){
								tv_bloodtype_content.setText("未选择");
								tv_bloodtype_content.setTextColor(Color.parseColor("#B3B3B3"));
							}else{
								info_submit.setBloodType(PersonInfoUtil.getBooltype(mf));
								tv_bloodtype_content.setText(PersonInfoUtil.getBooltype(mf));
								setTextColor(tv_bloodtype_content);
							}
							break;
						case modify_nation:
							int g = data.getIntExtra("return-data", 0);
							info_submit.setNation(g);
							if(g != 0){
								tv_nation_content.setText(PersonInfoUtil.getNationType(g));
								setTextColor(tv_nation_content);
							}else{
								tv_nation_content.setText("未选择");
								tv_nation_content.setTextColor(Color.parseColor("#B3B3B3"));
							}
							break;
						case modify_education:
							int h = data.getIntExtra("return-data", 0);
							info_submit.setEducation(h);
							if(h != 0){
								tv_education_content.setText(PersonInfoUtil.getEducationState(h));
								setTextColor(tv_education_content);
							}else{
								tv_education_content.setText("未选择");
								tv_education_content.setTextColor(Color.parseColor("#B3B3B3"));
							}
							break;
						case modify_religion:
							String c = data.getStringExtra("return-data");
							info_submit.setReligion(c);
							// "无" is stored as the religion but displayed as the "未选择"
							// placeholder.
							if(!c.equals("无")){
								tv_religion_content.setText(c);
								setTextColor(tv_religion_content);
							}else{
								tv_religion_content.setText("未选择");
								tv_religion_content.setTextColor(Color.parseColor("#B3B3B3"));
							}
							break;
						case modify_marriage:
							int b = data.getIntExtra("return-data", 0);
							info_submit.setMarital(b);
							if(b != 0){
								tv_marriage_content.setText(PersonInfoUtil.getMarriageState(b));
								tv_marriage_content.setTextColor(Color.parseColor("#646464"));
							}else{
								tv_marriage_content.setText("未选择");
								tv_marriage_content.setTextColor(Color.parseColor("#B3B3B3"));
							}

							break;
					}
					break;
				case modify_myreswerstion:
					// "answer_num" defaults to 0 when it is absent.
					int flag_num = data.getIntExtra("answer_num",0);
					switch (requestCode) {
						case modify_asweredactivity:
							// Subtracts the returned count from the shown count. With 5 shown and
							// 2 returned the text becomes 3; with 2 and 2 it becomes the
							// placeholder and the arrow is hidden.
							String answer_old_count = answer_count.getText().toString().trim();
							if(answer_old_count!= null && !answer_old_count.equals("")){
								int answer_old_num = Integer.parseInt(answer_old_count);
								if(answer_old_num - flag_num > 0){
									answer_count.setText(""+(answer_old_num - flag_num));
								}else{
									answer_count.setText("你还没有评论过晒晒");
									answer_count_more.setVisibility(View.INVISIBLE);
								}
							}		
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}else{
			// The ignored result only resets the flag.
			isRestore=true;
		}
	}
	/**
	 * This fills the form from the fetched record. Whether a birthday and a region are shown is
	 * decided by the cached RenrirexContext record, while the birthday date itself comes from the
	 * fetched info.
	 */
	private void updatePersonInfo() {
		// A positive count is shown with its arrow. Zero or below shows the "no comments"
		// placeholder and hides the arrow.
		if (info.getAnswerCount() > 0) {
			answer_count.setText(String.valueOf(info.getAnswerCount()));
			answer_count_more.setVisibility(View.VISIBLE);
		} else {
			answer_count.setText("你还没有评论过晒晒");
			answer_count_more.setVisibility(View.INVISIBLE);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(info.getBirthday());
		int year=calendar.get(Calendar.YEAR);
		int mouth=calendar.get(Calendar.MONTH) + 1;
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		if(RenrirexContext.getPersonInfo().getBirthday()==0){
			tv_birthday_content.setText("未选择");
			tv_birthday_content.setTextColor(Color.parseColor("#B3B3B3"));
		}else{
			tv_birthday_content.setText(String.valueOf(year)+"年"+String.valueOf(mouth)+"月"+String.valueOf(day)+"日");
			setTextColor(tv_birthday_content);
		}
		calendar.clear();
		if(info.getDescription()!=null){
			et_autograph_content.setText(info.getDescription());
		}
		// A marital code of 0 leaves what initWrapInfo displayed.
		if (info.getMarital()!=0) {
			tv_marriage_content.setText(PersonInfoUtil.getMarriageState(info.getMarital()));
			tv_marriage_content.setTextColor(Color.parseColor("#646464"));
		}
		if (info.getAdept()!=null) {
			et_adept_content.setText(info.getAdept());
		}
		if (info.getHobby()!=null) {
			et_hobby_content.setText(info.getHobby());
		}
		// A null religion shows "无" in grey, while a stored "无" shows the "未选择" placeholder.
		if(info.getReligion() != null){
			if("无".equals(info.getReligion())){
				tv_religion_content.setText("未选择");
				tv_religion_content.setTextColor(Color.parseColor("#B3B3B3"));
			}else{
				tv_religion_content.setText(info.getReligion());
				setTextColor(tv_religion_content);
			}
		}else{
			tv_religion_content.setText("无");
			tv_religion_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		int province_code=RenrirexContext.getPersonInfo().getProvince();
		int city_code=RenrirexContext.getPersonInfo().getCity();
		// Both codes 0 leave the region as initWrapInfo set it. An empty or "null" city name falls
		// back to showing only the province.
		if((province_code != 0 || city_code != 0)){
			if(province_code==100){
				tv_live_content.setText("其他");
				tv_live_content.setTextColor(Color.parseColor("#B3B3B3"));
			}else{
				String cityStr = ZoneCode.getCityFromCode(province_code, city_code);
				if(cityStr == null || "null".equals(cityStr) || "".equals(cityStr)){
					tv_live_content.setText(ZoneCode.getProvincefromcode(province_code));
				}else{
					tv_live_content.setText(ZoneCode.getProvincefromcode(province_code)+"  " + cityStr);
				}
				setTextColor(tv_live_content);
			}
		}
		if (info.getNickName()!=null) {
			et_nickname_content.setText(info.getNickName());
		}
		// Gender 1 shows male; any other value shows female. The header icon is not changed here.
		if(info.getGender() ==1 ){
			tv_chose_gender_content.setText("男");
		}else{
			tv_chose_gender_content.setText("女");
		}
		// Zero height or weight leaves the field empty.
		if (info.getStature()!=0) {
			et_height_content.setText(String.valueOf(info.getStature()));
		}
		if (info.getWeight()!=0) {
			et_weight_content.setText(String.valueOf(info.getWeight()));
		}
		if (info.getZodiak()!=0) {
			tv_symbolicanimals_content.setText(PersonInfoUtil.getAnimaltype(info.getZodiak()));
			setTextColor(tv_symbolicanimals_content);
		}else{
			tv_symbolicanimals_content.setText("未选择");
			tv_symbolicanimals_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		// The blood type is stored as display text, so it is shown as-is. Only the literal "未选择"
		// gets the placeholder colour.
		if (info.getBloodType()!=null) {
			tv_bloodtype_content.setText(info.getBloodType());
			if("未选择".equals(info.getBloodType())){
				tv_bloodtype_content.setTextColor(Color.parseColor("#B3B3B3"));
			}else{
				setTextColor(tv_bloodtype_content);
			}
		}else{
			tv_bloodtype_content.setText("未选择");
			tv_bloodtype_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		if (info.getNation()!=0) {
			tv_nation_content.setText(PersonInfoUtil.getNationType(info.getNation()));
			setTextColor(tv_nation_content);
		}else{
			tv_nation_content.setText("未选择");
			tv_nation_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		if (info.getJob()!=null) {
			et_profession_content.setText(info.getJob());
		}
		if (info.getCorp()!=null) {
			et_company_content.setText(info.getCorp());
		}
		if (info.getSchool()!=null) {
			et_school_content.setText(info.getSchool());
		}
		// Education 0 shows "无" in grey.
		if (info.getEducation()!=0) {
			tv_education_content.setText(PersonInfoUtil.getEducationState(info.getEducation()));
			setTextColor(tv_education_content);
		}else{
			tv_education_content.setText("无");
			tv_education_content.setTextColor(Color.parseColor("#B3B3B3"));
		}
		if (info.getHometown()!=null) {
			et_hometown_content.setText(info.getHometown());
		}
		if (info.getQq()!=null) {
			et_qq_content.setText(info.getQq());
		}
		if (info.getMm()!=null) {
			et_weichat_content.setText(info.getMm());
		}
	}
	/**
	 * Starts from info_submit, which holds the fetched clone plus any picker edits, overwrites it
	 * with the text fields, then copies chosen fields into a JSONObject. If any put throws,
	 * filling stops and the object built so far is returned.
	 */
	private JSONObject submitInfo(){
		if(info_submit == null){
			info_submit =new UserInfo();
		}
		// A cropped portrait or background path is sent as the portrait or surface value.
		if (portraitTempFile != null) {
			if (portraitTempFile.startsWith("/")) {
				info_submit.setPortrait(portraitTempFile);
			} else {
				info_submit.setPortrait(portraitTempFile);
			}
		}
		if(portraitBackgroundTmpFile != null){
			if(portraitBackgroundTmpFile.startsWith("/")){
				info_submit.setSurface(portraitBackgroundTmpFile);
			}else{
				info_submit.setSurface(portraitBackgroundTmpFile);
			}
		}
		if (galleryAdapter != null) {
			// A one-entry list holds only the "add" marker in the lists built by initGallery,
			// simpleUpdate and the album-add case, and it is sent as an empty album.
			if (galleryAdapter.getList().size() == 1) {
				info_submit.setAlbum("");
			} else {
				StringBuilder sb = new StringBuilder();
				List<String> list = galleryAdapter.getList();
				// Joins the non-marker entries with single spaces and drops the trailing one.
				// ["a.jpg", "/s/b.png", "add"] gives "a.jpg /s/b.png".
				for (int i = 0; i < list.size(); i++) {
					String str = list.get(i);
					if (!str.equals("add")) {
						if (str.startsWith("/")) {
							sb.append(str);
						} else {
							sb.append(str);
						}
						sb.append(" ");
					}
				}
				String urls = sb.toString();
				Log.e(TAG,urls);
				info_submit.setAlbum(urls.substring(0, urls.length() - 1));
			}
		}
		if(et_autograph_content.getText().toString().trim()!=null){
			String str=et_autograph_content.getText().toString().trim();
			info_submit.setDescription(str);
		}else{
			info_submit.setDescription("");
		}
		if(et_adept_content.getText().toString().trim()!=null){
			String str=et_adept_content.getText().toString().trim();
			info_submit.setAdept(str);
		}else{
			info_submit.setAdept("");
		}
		// An empty hobby is stored as null and later sent as "".
		if(et_hobby_content.getText().toString().trim()!=null && !"".equals(et_hobby_content.getText().toString().trim())){
			String str=et_hobby_content.getText().toString().trim();
			info_submit.setHobby(str);
		}else{
			info_submit.setHobby(null);
		}
		if (et_nickname_content.getText().toString().trim()!=null) {
			String str=et_nickname_content.getText().toString().trim();
			info_submit.setNickName(str);
		}
		// An empty height or weight is sent as 0. Other text goes through Integer.parseInt.
		if (et_height_content.getText().toString().trim()!=null && !"".equals(et_height_content.getText().toString().trim())) {
			String height=et_height_content.getText().toString().trim();
			info_submit.setStature(Integer.parseInt(height));
		}else{
			info_submit.setStature(0);
		}
		if (et_weight_content.getText().toString().trim()!=null && !"".equals(et_weight_content.getText().toString().trim())) {
			String weight=et_weight_content.getText().toString().trim();
			info_submit.setWeight(Integer.parseInt(weight));
		}else{
			info_submit.setWeight(0);
		}
		if (et_profession_content.getText().toString().trim()!=null) {
			info_submit.setJob(et_profession_content.getText().toString().trim());
		}
		if (et_company_content.getText().toString().trim()!=null) {
			info_submit.setCorp(et_company_content.getText().toString().trim());
		}
		if (et_school_content.getText().toString().trim()!=null) {
			info_submit.setSchool(et_school_content.getText().toString().trim());
		}
		if (et_hometown_content.getText().toString().trim()!=null) {
			info_submit.setHometown(et_hometown_content.getText().toString().trim());
		}
		// QQ and the WeChat-labelled field are set from their fields every time, as empty strings
		// when blank.
		info_submit.setQq(et_qq_content.getText().toString().trim());
		info_submit.setMm(et_weichat_content.getText().toString().trim());
		JSONObject info=new JSONObject();
		try {
			// Province, city, marital, stature, weight, zodiak, nation and education are put on
			// every call. Birthday is put only when non-zero, and gender only after a choice in
			// the gender dialog.
			info.put("province", info_submit.getProvince());
			info.put("city", info_submit.getCity());
			info.put("marital", info_submit.getMarital());
			if(info_submit.getBirthday()!=0){
				info.put("birthday", info_submit.getBirthday());
			}
			if(confirmgender>0){
				info.put("gender", confirmgender);
			}
			info.put("stature",info_submit.getStature());
			if(info_submit.getWeight() != 0){
				info.put("weight",info_submit.getWeight());
			}else{
				info.put("weight",0);
			}
			info.put("zodiak",info_submit.getZodiak());
			info.put("nation", info_submit.getNation());
			info.put("education",info_submit.getEducation());
			if(info_submit.getNickName()!=null){
				info.put("nickName", info_submit.getNickName());
			}
			if(info_submit.getDescription()!=null){
				info.put("description", info_submit.getDescription());
			}
			if(info_submit.getHobby() != null){
				info.put("hobby",info_submit.getHobby());
			}else{
				info.put("hobby","");
			}
			if(info_submit.getAdept()!=null){
				info.put("adept", info_submit.getAdept());
			}
			if(info_submit.getPortrait()!=null){
				info.put("portrait", info_submit.getPortrait());
			}
			if(info_submit.getSurface()!=null){
				info.put("surface", info_submit.getSurface());
			}
			if(info_submit.getAlbum()!=null){
				info.put("album", info_submit.getAlbum());
			}
			if(info_submit.getHometown()!=null){
				info.put("hometown", info_submit.getHometown());
			}
			if(info_submit.getJob()!=null){
				info.put("job", info_submit.getJob());
			}
			if(info_submit.getCorp()!=null){
				info.put("corp", info_submit.getCorp());
			}
			if(info_submit.getSchool()!=null){
				info.put("school", info_submit.getSchool());
			}
			if(info_submit.getReligion()!=null){
				info.put("religion", info_submit.getReligion());
			}
			if(info_submit.getBloodType()!=null){
				info.put("bloodType", info_submit.getBloodType());
			}
			if(info_submit.getQq()!=null){
				info.put("qq", info_submit.getQq());
			}
			if(info_submit.getMm()!=null){
				info.put("mm", info_submit.getMm());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * In these results, paths starting with "/" are local files loaded directly. Anything else is
	 * a server name prefixed with RenrirexApi.URL_PICTURE.
	 */
	private void updataAlbum(Intent i) {
		if (i.hasExtra("portrait_url")) {
			if (i.getStringExtra("portrait_url").startsWith("/")) {
				loader.loadSmallPicture(i.getStringExtra("portrait_url"), portrait,R.drawable.pic_loading);
			} else {
				loader.loadSmallPicture(RenrirexApi.URL_PICTURE+i.getStringExtra("portrait_url"), portrait,R.drawable.pic_loading);
			}
		}
		if (i.hasExtra("portrait_bg_url")) {
			if (i.getStringExtra("portrait_bg_url").startsWith("/")) {
				loader.loadSmallPicture( i.getStringExtra("portrait_bg_url"), portrait_bg,R.drawable.pic_loading);
			} else {
				loader.loadSmallPicture(RenrirexApi.URL_PICTURE+i.getStringExtra("portrait_bg_url"), portrait_bg,R.drawable.pic_loading);
			}
		}
		// The album string is space-separated. A missing or empty album becomes a single "add"
		// tile.
		if (i.hasExtra("album_url") && !i.getStringExtra("album_url").equals("")) {
			List<String> list = new ArrayList<String>();
			String[] array = i.getStringExtra("album_url").split(" ");
			for (int a = 0; a < array.length; a++) {
				list.add(array[a]);
			}
			galleryAdapter.clearDatas();
			galleryAdapter.addDatas(list);
			galleryAdapter.notifyDataSetChanged();
		} else {
			galleryAdapter.clearDatas();
			List<String> list = new ArrayList<String>();
			list.add("add");
			galleryAdapter.addDatas(list);
			galleryAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Applies AlbumActivity's result. A local portrait path also becomes portraitTempFile so it is
	 * submitted. The album string replaces the gallery list, with the "add" tile appended under
	 * eight pictures.
	 */
	private void simpleUpdate(Intent i) {
		if (i.hasExtra("portrait_url")) {
			if (i.getStringExtra("portrait_url").startsWith("/")) {
				portraitTempFile = i.getStringExtra("portrait_url");
				loader.loadSmallPicture(i.getStringExtra("portrait_url"), portrait,
						R.drawable.pic_loading);
				loader.loadSmallPicture(i.getStringExtra("portrait_url"),
						portrait_bg, R.drawable.default_portrait_bg);
			} else {
				loader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+ i.getStringExtra("portrait_url"), portrait,R.drawable.pic_loading
				);
				loader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+ i.getStringExtra("portrait_url"), portrait_bg,R.drawable.default_portrait_bg);
			}
		}
		if (i.hasExtra("album_url") && !i.getStringExtra("album_url").equals("")) {
			String[] array = i.getStringExtra("album_url").split(" ");
			List<String> list = new ArrayList<String>();
			for (int a = 0; a < array.length; a++) {
				list.add(array[a]);
			}
			// Eight or more pictures get no "add" tile, so no more can be added from the gallery.
			if(array.length<8){
				list.add("add");
			}
			galleryAdapter.clearDatas();
			galleryAdapter.addDatas(list);

		}else{
			galleryAdapter.clearDatas();
			List<String> list = new ArrayList<String>();
			list.add("add");
			galleryAdapter.addDatas(list);
		}
		// Re-attaching the adapter makes the list view redraw with the new entries.
		photo_album.setAdapter(galleryAdapter);

	}
	//获取个人信息
	private void doGetPersonInfo(long uid) {
		// The loading dialog is created only here, so the handler and the save button rely on
		// onCreate having called this first.
		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		RenrirexApi.getUserInfo(uid, handler);
	}
	//修改个人信息
	private void doModifyInfo(JSONObject text) {
		// The reply arrives in the same handler, in the modifyUserInfo branch.
		RenrirexApi.modifyUser(text, handler);
	}
	public void setTextColor(TextView view_content){
		// #646464 marks a filled value. #B3B3B3 is used for placeholders throughout.
		view_content.setTextColor(Color.parseColor("#646464"));	
	}

	/**
	 * Builds the gallery from info's space-separated album string. Three pictures give four
	 * entries, the last being "add".
	 */
	private void initGallery() {
		photo_album_list = new ArrayList<String>();
		if (info.getAlbum() != null && !info.getAlbum().equals("")) {
			String[] array = info.getAlbum().split(" ");
			for (int a = 0; a < array.length; a++) {
				photo_album_list.add(array[a]);
			}
			if (array.length < 8) {
				photo_album_list.add("add");
			}
		} else {
			photo_album_list.add("add");

		}
		galleryAdapter = new GalleryAdapter(photo_album_list, this);
		photo_album.setAdapter(galleryAdapter);
		photo_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// Counts entries not starting with "/", which includes the "add" marker itself.
				// For three server pictures plus the marker, has_netpic is 4, so up to 5 may be
				// picked.
				if (galleryAdapter.getList().get(position).equals("add")) {
					int has_netpic = 0;
					for (int a = 0; a < galleryAdapter.getList().size(); a++) {
						if (!((String) galleryAdapter.getList().get(a)).startsWith("/")) {
							has_netpic++;
						}
					}
					i.setClass(ModifyInfoActivity.this, PicsActivity.class);
					i.putStringArrayListExtra("oldPics",
							mNewAlbumSelectedImages);
					i.putExtra("canCheckedCount", 9 - has_netpic);
					startActivityForResult(i, modify_album_add);
				} else {
					// Tapping a picture opens AlbumActivity with the joined album and the tapped
					// position. Its result returns as modify_album_change and goes to
					// simpleUpdate.
					StringBuilder urls = new StringBuilder();
					for (int a = 0; a < galleryAdapter.getList().size(); a++) {
						if (!galleryAdapter.getList().get(a).equals("add")) {
							urls.append(galleryAdapter.getList().get(a));
							urls.append(" ");
						}
					}
					i.putExtra("album", urls.substring(0, urls.length() - 1));
					i.putExtra("position", position);
					i.putExtra("other", false);
					i.setClass(ModifyInfoActivity.this, AlbumActivity.class);
					startActivityForResult(i, modify_album_change);
				}
			}
		});
		// With more than three entries ending in the marker, the list scrolls so the last three
		// are in view; six entries select index 3.
		if(photo_album_list.size()>3 && "add".equals(photo_album_list.get(photo_album_list.size()-1))){
			photo_album.setSelection(photo_album_list.size()-3);
		}else{
			photo_album.setSelection(0);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Only a result delivered while the screen is being restored is dropped.
		isRestore = true;
		// The page start and resume here pair with the page end and pause in onPause for the
		// analytics duration.
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);//统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);  
	}
}
