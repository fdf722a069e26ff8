/*
 * Shows one post passed in the launching Intent and lists the users who liked it in a grid, one
 * page at a time. onCreate reads showId and the serialized post, builds the views in initView,
 * fills the header in setInfo and, if the like count is above zero, requests the first page. A
 * single HttpResponseHandler receives every reply and branches on the URL ordinal: liker pages,
 * like requests and delete requests. The like icon changes before the request is sent and is
 * rolled back if it fails. A changed like count or a successful delete goes back to the caller
 * through setResult on the launching Intent.
 */
package com.renrirex.ruanruo.activity.dianwen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.message.ChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.adapter.ShowAgreesAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LetterSession;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.DpUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every clickable view on this screen and dispatches on the view id.
 */
public class ShowAgreesActivity extends Activity implements View.OnClickListener {

	private static final String TAG = ShowAgreesActivity.class.getSimpleName();

	private MyGridView listview = null;
	private TextView loadMore = null;
	private TextView membersCount = null;
	private ShowAgreesAdapter showAgreesAdapter = null;

	private Dialog loading = null;

	/**
	 * Holds only the latest page parsed from a reply; it is cleared for each page and copied into
	 * the adapter, which keeps the accumulated list.
	 */
	private List<UserInfo> membersList = new ArrayList<UserInfo>();

	/**
	 * Callback shared by every request this screen sends; each branch compares urlOrdinal with a
	 * RenrirexApi.Url ordinal, so a reply for any other URL only dismisses the loading dialog.
	 */
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			// The check is needed because the like request never shows the loading dialog.
			if(loading.isShowing()){
				loading.dismiss();
			}
			// Undoes the optimistic like made in onClick: icon, flag and count are restored (a
			// count raised from 5 to 6 drops back to 5), and the processing flag is cleared so the
			// user can tap again.
			if(urlOrdinal == RenrirexApi.Url.setSameAsk.ordinal()){
				showDing.setImageResource(R.drawable.ic_unsame_ask);
				showDetail.setSameAsk(false);
				showDetail.setSameAskCount(showDetail.getSameAskCount()-1);
				membersCount.setText("赞（" + showDetail.getSameAskCount() + "）");
				isSameAskProcessing = false;
				superToast("请检查网络后重试...");
			}
			// Clears the guard so the delete dialog can be opened again.
			if(urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()){
				isDelete = false;
			}
			super.onError(urlOrdinal, e);
		}

		@Override
		public void onSuccess(int urlOrdinal, String ret) {
			if(loading.isShowing()){
				loading.dismiss();
			}

			// If _c is 1, the caller gets isDelete=true in the result Intent and this screen
			// closes; any other value keeps the screen open and shows a toast, and a parse error
			// only prints the stack trace.
			if(urlOrdinal == RenrirexApi.Url.deleteQuestion.ordinal()){
				isDelete = false;
				try {
					JSONObject obj = new JSONObject(ret);
					if(obj.getInt("_c") == 1){
						fromIntent.putExtra("isDelete", true);
						setResult(Activity.RESULT_OK, fromIntent);
						finish();
					}else{
						superToast("删除失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A confirmed like marks the post as changed, so back navigation reports the new
			// count, and appends the current user to the grid without a refetch; a rejected like
			// rolls back the same way onError does.
			if(urlOrdinal == RenrirexApi.Url.setSameAsk.ordinal()){
				isSameAskProcessing = false;
				try {
					JSONObject obj = new JSONObject(ret);
					if(obj.getInt("_c") == 1){
						isShowInfoChanged = true;
						hasAgrees(true);
						showAgreesAdapter.addItemData(RenrirexContext.getPersonInfo());
						showAgreesAdapter.notifyDataSetChanged();
					}else{
						showDing.setImageResource(R.drawable.ic_unsame_ask);
						showDetail.setSameAsk(false);
						showDetail.setSameAskCount(showDetail.getSameAskCount()-1);
						membersCount.setText("赞（" + showDetail.getSameAskCount() + "）");
						isSameAskProcessing = false;
						superToast("请检查网络后重试...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if(urlOrdinal == RenrirexApi.Url.getShowAgress.ordinal()){
				try {
					JSONObject obj = new JSONObject(ret);
					if(obj.getInt("_c") == 1){
						JSONArray jsonUsers = obj.getJSONArray("askers");

						membersList.clear();

						UserInfo info = null;
						for(int i = 0 ; i < jsonUsers.length(); i++){
							info = RenrirexContext.gson.fromJson(jsonUsers.getString(i), UserInfo.class);
							membersList.add(info);
						}

						//加载更多时，保留老数据
						if(currentItem == 0){
							// Only a first page, at offset 0, replaces the adapter's list; later
							// pages are appended to it.
							showAgreesAdapter.clearListData();
						}

						// Page size decides whether more can follow: an empty page or one shorter
						// than COUNT hides load more, and a full page shows it. For example, pages
						// of 20 then 7 move currentItem from 0 to 20 to 27, and load more is
						// hidden after the second page.
						if(membersList.size() == 0){
							hasMore(false);
							if(currentItem == 0){
								// An empty follow-up page leaves the adapter unchanged, so a
								// refresh is only needed when the first page has cleared it.
								showAgreesAdapter.notifyDataSetChanged();
							}
						}else if(membersList.size() > 0 && membersList.size() < COUNT){
							hasMore(false);
							currentItem = currentItem + membersList.size();
							showAgreesAdapter.addItemDatas(membersList);
							showAgreesAdapter.notifyDataSetChanged();
						}else{
							hasMore(true);
							currentItem = currentItem + membersList.size();
							showAgreesAdapter.addItemDatas(membersList);
							showAgreesAdapter.notifyDataSetChanged();
						}
						// Whether the liker area is shown depends on the adapter's accumulated
						// list, not on this page alone.
						if(showAgreesAdapter.getListData().isEmpty()){
							hasAgrees(false);
						}else{
							hasAgrees(true);
						}
					}else{
						// A non-1 code keeps any likers already shown and only stops further
						// paging.
						if(showAgreesAdapter.getListData().isEmpty()){
							hasAgrees(false);
						}
						hasMore(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Page size sent with each liker request, and compared with the returned count to decide
	 * whether another page may exist.
	 */
	private final int COUNT = 20;

	private long showId = 0;
	/**
	 * Offset for the next liker page; getMembers resets it to 0 and each non-empty page advances
	 * it by the number of users it added.
	 */
	private int currentItem = 0;


	/**
	 * One Toast is reused for every message, so new text replaces what is shown instead of
	 * stacking toasts.
	 */
	private Toast superToast = null;

	/**
	 * Set when the delete dialog opens; cancel, dialog cancel and any delete reply clear it, and
	 * while it is set a second dialog cannot open.
	 */
	private boolean isDelete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenrirexContext.addActivity(this);
		setContentView(R.layout.activity_show_agrees);

		loading = new CustomLoadingDialog(this);
		loading.setCanceledOnTouchOutside(false);

		fromIntent = getIntent();
		showId = fromIntent.getLongExtra("showId", 0);
		// getExtras() is dereferenced directly, so the launching Intent must carry extras; the
		// post arrives serialized under showInfo.
		showDetail = (RenriRexInfo) fromIntent.getExtras().getSerializable("showInfo");

		Log.e(TAG, "showid" + showId);

		initView();
		// With no post, the header is hidden and the empty state is shown; with a post, likers are
		// fetched only when its count is positive.
		if(showDetail == null){
			container.setVisibility(View.GONE);
			hasAgrees(false);
		}else{
			container.setVisibility(View.VISIBLE);
			setInfo();
			if(showDetail.getSameAskCount() > 0){
				getMembers();
			}else{
				hasAgrees(false);
			}

		}
	}

	/**
	 * Must run before setInfo and before any hasMore or hasAgrees call, because those use the
	 * views found here; load more stays hidden until a full page arrives.
	 */
	private void initView() {

		findViewById(R.id.back).setOnClickListener(this);

		container = (RelativeLayout) findViewById(R.id.container);

		agreesLayout = (LinearLayout) findViewById(R.id.agrees_layout);

		head = (ImageView) findViewById(R.id.head);
		name = (TextView) findViewById(R.id.name);
		distance = (TextView) findViewById(R.id.distance_and_time);
		intro = (TextView) findViewById(R.id.intro);
		contentImgs = (LinearLayout) findViewById(R.id.content_imgs);
		showTopic = (TextView) findViewById(R.id.show_topic);
		showMessage = (ImageView) findViewById(R.id.show_message_img);
		showDing = (ImageView) findViewById(R.id.show_d_img);
		membersCount = (TextView) findViewById(R.id.members_count);

		loadMore = (TextView) findViewById(R.id.load_more);
		loadMore.setOnClickListener(this);
		hasMore(false);

		listview = (MyGridView) findViewById(R.id.list_members);
		// A transparent selector, so tapping a grid cell draws no highlight.
		listview.setSelector(new ColorDrawable(0));
		showAgreesAdapter = new ShowAgreesAdapter(this);
		listview.setAdapter(showAgreesAdapter);
	}

	private RenriRexInfo showDetail = null;
	private RelativeLayout container = null;

	private LinearLayout agreesLayout = null;
	//头布局相关
	private ImageView head = null;
	private TextView name = null;
	private TextView distance = null;
	private TextView intro = null;
	private LinearLayout contentImgs = null;

	private TextView showTopic = null;
	private ImageView showMessage = null;
	private ImageView showDing = null;
	private void setInfo(){
		if(showDetail != null){
			// Uses the gender default avatar (gender 2 selects the girl drawable) when the
			// portrait is null, the text "null", or the post is anonymous; otherwise the portrait
			// loads with that default as its placeholder.
			if(showDetail.getPortrait() == null || showDetail.getPortrait().equals("null") || showDetail.isAnonymous()){
				if (showDetail.getGender() == 2){
					head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
				}else{
					head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
				}
			}else{
				if (showDetail.getGender() == 2){
					imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + showDetail.getPortrait(),head,R.drawable.item_renrirex_item_head_default_girl);
				}else{
					imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + showDetail.getPortrait(),head,R.drawable.item_renrirex_item_head_default_boy);
				}
			}
			head.setOnClickListener(this);

			membersCount.setText("赞（" + showDetail.getSameAskCount() + "）");

			if(showDetail.getNickName().equals("null")){
				name.setText("renrirex");
			}else{
				name.setText(showDetail.getNickName());
			}
			name.setOnClickListener(this);

			distance.setText(CommonUtils.getDistance(showDetail.getLng(), showDetail.getLat()) + "|" + CommonUtils.getCompareTime(System.currentTimeMillis(), showDetail.getCreateTime()));

			contentImgs.removeAllViews();
			// Only the first picture is shown, as a square whose side is the screen width minus
			// 20dp; for example, 1080px at 3x density gives 1080 - 60 = 1020px.
			if(showDetail.getPics() != null && showDetail.getPics().size() > 0){
				View view = View.inflate(this, R.layout.renrirex_listview_content_img_one, null);
				contentImgs.addView(view);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				img.setOnClickListener(this);
				double larger = RenrirexContext.screenWidth - DpUtil.dip2px(this,20);
				img.getLayoutParams().height = (int) larger;
				img.getLayoutParams().width = (int) larger;
				imageLoader.loadOriginalPicture(RenrirexApi.URL_PICTURE + (String)showDetail.getPics().get(0),img, R.drawable.pic_loading, null);
				img.setOnClickListener(this);
			}

			// Empty or "null" text hides the intro. Otherwise web URLs are linkified and emoticon
			// text is converted, then a span over the whole text paints it grey without underline,
			// overriding the link style.
			if (showDetail.getContent() == null || showDetail.getContent().equals("") || showDetail.getContent().equals("null")) {
				intro.setVisibility(View.GONE);
			} else {
				intro.setVisibility(View.VISIBLE);
				intro.setAutoLinkMask(Linkify.WEB_URLS);
				intro.setText(FaceConversionUtil
						.getInstace().getExpressionString(this,
								showDetail.getContent()));
				if (intro.getText() instanceof Spannable) {
					Spannable s = (Spannable) intro.getText();
					s.setSpan(new CharacterStyle() {
						@Override
						public void updateDrawState(TextPaint tp) {
							tp.setColor(Color.parseColor("#666666"));
							tp.setUnderlineText(false);
						}

					}, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

			// The owner sees a delete icon and others a message icon; onClick makes the same owner
			// check to choose between the delete dialog and a chat.
			if(showDetail != null && showDetail.getUserid() == RenrirexContext.getPersonInfo().getUserId()){
				showMessage.setImageResource(R.drawable.ic_show_delete);
			}else{
				showMessage.setImageResource(R.drawable.ic_show_message);
			}
			showMessage.setOnClickListener(this);

			if(showDetail.isSameAsk()){
				showDing.setImageResource(R.drawable.ic_same_ask);
			}else{
				showDing.setImageResource(R.drawable.ic_unsame_ask);
			}
			showDing.setOnClickListener(this);

			// Topics longer than 10 characters are cut to their first 10 plus "...", so a
			// 14-character topic shows 10 characters and the ellipsis.
			if(showDetail.getTopic() == null || showDetail.getTopic().equals("") || showDetail.getTopic().equals("null")){
				showTopic.setText("");
			}else{
				if(showDetail.getTopic().length() > 10){
					showTopic.setText(showDetail.getTopic().substring(0, 10) + "...");
				}else{
					showTopic.setText(showDetail.getTopic());
				}
			}
			showTopic.setOnClickListener(this);

		}
	}

	private void hasMore(boolean hasMore){
		if(hasMore){
			loadMore.setVisibility(View.VISIBLE);
		}else{
			loadMore.setVisibility(View.GONE);
		}
	}

	/**
	 * Hiding the liker area also shows a toast, so each empty-state path (no post, zero count,
	 * empty result) tells the user.
	 */
	private void hasAgrees(boolean isHas){
		if(isHas){
			agreesLayout.setVisibility(View.VISIBLE);
		}else{
			superToast("没人赞过");
			agreesLayout.setVisibility(View.GONE);
		}
	}

	private void superToast(String content){
		if(superToast == null){
			superToast = Toast.makeText(RenrirexContext.appContext, content, Toast.LENGTH_SHORT);
		}else{
			superToast.setText(content);
		}
		superToast.setGravity(Gravity.CENTER, 0, 0);
		superToast.show();
	}

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Starts paging at offset 0; the handler clears the adapter when it sees currentItem 0, so
	 * this replaces the grid's contents.
	 */
	private void getMembers(){
		loading.show();
		currentItem = 0;

		RenrirexApi.getShowAgress(showId, currentItem, COUNT, handler);
	}

	/**
	 * Requests the page at the current offset; the handler appends the results.
	 */
	public void onLoadMore(){
		loading.show();
		RenrirexApi.getShowAgress(showId, currentItem, COUNT, handler);
	}

	public void doQuit(long activityId){
		RenrirexApi.quitEvent(activityId, handler);
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	private AlertDialog dialog;
	/*
	 * 删除提示框相关
	 */
	private View dialog_layout;
	private TextView confirm;
	private TextView cancle;

	/**
	 * Builds the delete dialog once. Its layout is placed on the window only after show() in
	 * onClick, because AlertDialog installs its own content when first shown. Backing out of the
	 * dialog clears isDelete, just as the cancel button does.
	 */
	private void initDoalog(){
		dialog = new AlertDialog.Builder(this).create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				isDelete = false;
			}
		});
		dialog_layout = View.inflate(this, R.layout.dialog_renrirex_fragment_item_delete, null);
		confirm = (TextView) dialog_layout.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		cancle = (TextView) dialog_layout.findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
	}

	/**
	 * True from the optimistic like until its reply or error, so repeated taps send only one
	 * request.
	 */
	private boolean isSameAskProcessing = false;
	/**
	 * No loading dialog is shown here; the icon change in onClick is the only feedback until the
	 * reply arrives.
	 */
	private void setSameAsk(long questionId){
		RenrirexApi.setSameAsk(questionId, handler);
	}

	public void doDelete(long qid){
		loading.show();
		RenrirexApi.deleteQuestion(qid, handler);
	}
	private Intent fromIntent = null;
	private Animation btnAnim = null;
	private boolean isShowInfoChanged = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back with a changed like count returns the new count under changedInfo with RESULT_OK;
		// otherwise default handling runs and no result is set.
		if(keyCode == KeyEvent.KEYCODE_BACK && isShowInfoChanged ) {
			fromIntent.putExtra("changedInfo", showDetail.getSameAskCount());
			setResult(Activity.RESULT_OK, fromIntent);
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back:
			// Mirrors onKeyDown, so the toolbar back button and the hardware back key report the
			// same result.
			if(isShowInfoChanged){
				fromIntent.putExtra("changedInfo", showDetail.getSameAskCount());
				setResult(Activity.RESULT_OK, fromIntent);
				finish();
			}else{
				finish();
			}
			break;
		case R.id.show_d_img:
			// Taps are ignored while a like request is pending; an already liked post only gets a
			// toast, since there is no unlike path.
			if(!isSameAskProcessing){
				if(!showDetail.isSameAsk()){
					// 先更新界面，请求失败时再恢复
					if(btnAnim == null){
						btnAnim = AnimationUtils.loadAnimation(this, R.anim.anim_ding);
					}
					isSameAskProcessing = true;
					showDing.setImageResource(R.drawable.ic_same_ask);
					showDing.startAnimation(btnAnim);
					showDetail.setSameAsk(true);
					showDetail.setSameAskCount(showDetail.getSameAskCount()+1);
					membersCount.setText("赞（" + showDetail.getSameAskCount() + "）");
					setSameAsk(showDetail.getQuestionId());
				}else{
					superToast("你已经赞过了哦");
				}
			}
			break;
		case R.id.cancle:
			isDelete = false;
			dialog.dismiss();
			break;
		case R.id.confirm:
			// isDelete stays set until the delete reply arrives, which keeps the dialog from
			// reopening in the meantime.
			dialog.dismiss();
			doDelete(showDetail.getQuestionId());
			break;
		case R.id.load_more:
			onLoadMore();
			break;
		case R.id.head: 
			// Tapping your own avatar opens profile editing; tapping anyone else's opens their
			// profile.
			if(showDetail.getUserid() != RenrirexContext.getPersonInfo().getUserId()){
				intent.putExtra("userid", showDetail.getUserid());
				intent.setClass(this, PersonInfoActivity.class);
				startActivity(intent);
			}else{
				intent.putExtra("userid", showDetail.getUserid());
				intent.setClass(this, ModifyInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.show_topic:
			intent.setClass(this, SameTopicShowActivity.class);
			intent.putExtra("topic", showDetail.getTopic());
			startActivity(intent);
			break;
		case R.id.show_message_img:
			if(showDetail.getUserid() == RenrirexContext.getPersonInfo().getUserId()){
				// 自己的Show：弹出删除确认框
				if(!isDelete){
					isDelete = true;
					if(dialog == null || dialog_layout == null){
						initDoalog();
					}
					dialog.show();
					Window wp = dialog.getWindow();
					wp.setGravity(Gravity.CENTER);
					wp.setContentView(dialog_layout);
				}
			}else{
				// For other users' posts a chat opens: the session goes as Gson JSON with the
				// current user as account, and the first picture name is added when there is one.
				LetterSession ls = new LetterSession();
				ls.setUid(showDetail.getUserid());
				ls.setGender(showDetail.getGender());
				ls.setName(showDetail.getNickName());
				ls.setPortrait(showDetail.getPortrait());
				ls.setAccount(RenrirexContext.getPersonInfo().getUserId());

				intent.putExtra("session", new Gson().toJson(ls));
				if(showDetail.getPics() != null && showDetail.getPics().size() > 0){
					intent.putExtra("showImgName", (String)showDetail.getPics().get(0));
				}
				intent.setClass(this, ChatActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.img:
			// Only the single shown picture is tappable, so index 0 and the first picture name are
			// passed to the preview.
			intent.putExtra("userId", showDetail.getUserid());
			intent.putExtra("questionid", showDetail.getQuestionId());
			intent.putExtra("image", (String)showDetail.getPics().get(0));
			intent.putExtra("index", 0);
			intent.setClass(this,ImagePreviewActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
