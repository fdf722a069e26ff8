/*
 * Builds an invite screen on a caller-supplied XListView: two header rows (a row with address,
 * weixing and qq views, then a nearby-people label), followed by nearby users, each with a
 * checkbox. The constructor adds the headers, then the adapter, then the first data load, which
 * comes either from the shared RenrirexContext.inviteUserIdListAll cache or from a first-page
 * request. One HttpResponseHandler receives both the nearby-user pages and the invite reply and
 * tells them apart by URL ordinal. Nearby pages are appended to data and copied back into the
 * cache, whose size is the offset for the next page. Checked user ids collect in addUserInfos and
 * are sent as one comma-joined string. The context must be an Activity, since results, new screens
 * and finish go through a cast.
 */
package com.renrirex.ruanruo.activity.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the submit text and the header buttons, and as the list's load
 * listener; of the list callbacks only onLoadMore does any work.
 */
public class AddMemberView implements View.OnClickListener,XListView.IXListViewListener
{
	private XListView listview;
	private MyUserGridAdapter adapter;
	/**
	 * Rows shown by the adapter. getView reads it by position, so it holds only users, never the
	 * header rows the list adds itself.
	 */
	private List<UserInfo> data = null;
	private TextView add_submit;
	/**
	 * Ids of checked rows, stored as decimal strings so that indexOf, remove and the comma join in
	 * doInviteJoin all use the same form.
	 */
	private ArrayList<String> addUserInfos;
	/**
	 * Location captured once in init. onLoadMore pages with these values, while getpasser's first
	 * request reads the location afresh.
	 */
	private double currentLng = 0.0d;
	private double currentLat = 0.0d;
	private Context context;
	private ImageLoader imageLoader = null;
	private ActivityInfo activityInfo;
	private CustomLoadingDialog loading;
	/**
	 * The call order matters: init adds the headers, initListView creates the adapter, and
	 * getpasser may call notifyDataSetChanged on that adapter at once when the cache is already
	 * filled.
	 */
	public AddMemberView(Context context,ActivityInfo activityInfo,XListView listView,TextView add_submit)
	{
		this.context = context;
		this.activityInfo = activityInfo;
		this.listview = listView;
		this.add_submit = add_submit;
		this.imageLoader = ImageLoader.getInstance();
		this.data = new ArrayList<UserInfo>();
		addUserInfos = new ArrayList<String>();
		loading = new CustomLoadingDialog(context);
		loading.setCanceledOnTouchOutside(false);
		init();
		initListView();
		getpasser();
	}
	
	private void init()
	{
		add_submit.setVisibility(View.VISIBLE);
		add_submit.setText("邀请");
		add_submit.setOnClickListener(this);
		// The header layout is inflated without a parent, and its three buttons report to this
		// object's onClick, which routes by view id.
		View view= View.inflate(context, R.layout.item_add_member, null);
		view.findViewById(R.id.address).setOnClickListener(this);
		view.findViewById(R.id.weixing).setOnClickListener(this);
		view.findViewById(R.id.qq).setOnClickListener(this);
		currentLng = RenrirexContext.getLocation().lng;
		currentLat = RenrirexContext.getLocation().lat;
		TextView tv_nearby = new TextView(context);
		tv_nearby.setText("附近的人");
		tv_nearby.setTextSize(14);
		tv_nearby.setPadding(12, 8, 0, 8);
		listview.addHeaderView(view);
		listview.addHeaderView(tv_nearby);
		
	}
	
	private void initListView()
	{
		// A transparent selector hides the press highlight. Pull-to-refresh stays off; load-more
		// is switched on later, once at least 10 users are known.
		listview.setSelector(new ColorDrawable(0x00000000));
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		adapter = new MyUserGridAdapter();
		listview.setAdapter(adapter);
		listview.setXListViewListener(this);		
	}
	
	private void getpasser()
	{
		// Nearby users are cached in RenrirexContext. An empty cache triggers a fetch of the first 10
		// users. Otherwise the cached list is shown again without a request.
		if(RenrirexContext.inviteUserIdListAll.size() == 0)
		{
			loading.show();
			RenrirexApi.getNearbyUsers(RenrirexContext.getLocation().lng, RenrirexContext.getLocation().lat, 0, 0, 10,handler);		
		}
		else
		{
			this.data.clear();
			this.data.addAll(RenrirexContext.inviteUserIdListAll);
			adapter.notifyDataSetChanged();
			// Load-more is offered whenever the cache holds at least 10 users, even if the last
			// page was short; a later reply with no users switches it off.
			if (this.data.size() >= 10)
			{
				this.listview.setPullLoadEnable(true);
			} 
			else
			{
				this.listview.setPullLoadEnable(false);
			}
		}
	}
	
	/**
	 * Toggles a row's checkbox and keeps addUserInfos in step with it; the portrait argument is
	 * accepted but not stored.
	 */
	public class ClickForCheckPasser implements View.OnClickListener
	{
		private String userId = null;
		private CheckBox checkPasser = null;
		public ClickForCheckPasser(CheckBox check,String userId,String portrait)
		{
			this.userId = userId;
			checkPasser = check;
		}

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v)
		{
			// The checkbox state decides between add and remove, so an id is added only while its
			// box is unchecked. Because getView sets the box from addUserInfos, one id is not
			// added twice.
			if(checkPasser.isChecked())
			{
				checkPasser.setChecked(false);
				addUserInfos.remove(userId);
			}
			else
			{
				checkPasser.setChecked(true);
				addUserInfos.add(userId);
			}	
		}
	}
	
	/**
	 * Opens a profile from the avatar: the signed-in user's own id goes to ModifyInfoActivity, any
	 * other id goes to PersonInfoActivity with the portrait, started for a result with request
	 * code 10000.
	 */
	public class ClickForReadPasser implements View.OnClickListener
	{
		private long userId;
		private String portrait = null;

		public ClickForReadPasser(long userId, String portrait)
		{
			this.userId = userId;
			this.portrait = portrait;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			if (userId == RenrirexContext.getPersonInfo().getUserId())
			{
				intent.putExtra("userid", userId);
				intent.setClass(context, ModifyInfoActivity.class);
				context.startActivity(intent);
			} 
			else
			{
				intent.putExtra("userid", userId);
				intent.putExtra("portrait", portrait);
				intent.setClass(context, PersonInfoActivity.class);
				((Activity) context).startActivityForResult(intent, 10000);
			}
		}
	}
	
	/**
	 * Clicks from views with any id not listed fall to default and do nothing.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId())
		{
			case R.id.address:
				intent = new Intent();
				intent.putExtra("id", 0);
				intent.putExtra("activityInfo", activityInfo);
				intent.setClass(context, MiddlemanActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
				break;
			case R.id.add_middleman:
				doInviteJoin();
				break;
			case R.id.weixing:
				Log.e("提交", "WhatsApp");
				showWechat();
				break;
			case R.id.qq:
				showShare();
				break;
			default:
				break;
		}
	}
	
	private void showWechat()
	{
		ShareSDK.initSDK(context);
		Facebook.ShareParams sp = new Facebook.ShareParams();
		sp.setShareType(4);
		sp.setTitle(activityInfo.getTopic());
		// The text is the topic in brackets, then the description, then the share link, joined
		// with no separator before the link.
		sp.setText("["
				+ activityInfo.getTopic() + "]" + activityInfo.getDescription()
				+ RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT
				+ activityInfo.getActivityId() );
		// The first picture, if any, is the shared image.
		if (activityInfo.getPics() != null && activityInfo.getPics().length > 0) {
			sp.setImageUrl(RenrirexApi.URL_PICTURE+activityInfo.getPics()[0]);
		}
		sp.setUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT+activityInfo.getActivityId());
		// ShareSDK is initialised on every share. The listener only logs the outcome, so the user
		// sees no result message.
		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		wechat.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int arg1, Throwable arg2) {
				Log.e("分享", "失败");
			}
			
			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				Log.e("分享", "成功");				
			}
			
			@Override
			public void onCancel(Platform arg0, int arg1) {
				Log.e("分享", "取消");
			}
		});
		wechat.share(sp);
	}

	/** 分享活动到QQ */
	private void showShare() {
		ShareSDK.initSDK(context);
		Facebook.ShareParams sp = new Facebook.ShareParams();
		sp.setTitle(activityInfo.getTopic());
		sp.setText("喂，我和我的小伙伴都在玩点伴，你也一起来呗！我刚发布了["
				+ activityInfo.getTopic() + "]，希望你也来一起嗨。" + RenrirexApi.URL_BASE
				+ RenrirexApi.URL_SHARE_EVENT
				+ activityInfo.getActivityId() );
		// The first picture, if any, is the shared image.
		if (activityInfo.getPics() != null && activityInfo.getPics().length > 0) {
			sp.setImageUrl(RenrirexApi.URL_PICTURE+activityInfo.getPics()[0]);
		}
		sp.setUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT+activityInfo.getActivityId());
		// QQ also gets the same event link as site and title URL, built from URL_BASE,
		// URL_SHARE_EVENT and the activity id.
		sp.setSiteUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT+activityInfo.getActivityId());
		sp.setTitleUrl(RenrirexApi.URL_BASE + RenrirexApi.URL_SHARE_EVENT+activityInfo.getActivityId());
		Platform qq = ShareSDK.getPlatform(QQ.NAME);
		qq.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int arg1, Throwable arg2) {
				Log.e("分享", "失败");
			}
			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				Log.e("分享", "成功");				
			}	
			@Override
			public void onCancel(Platform arg0, int arg1) {
				Log.e("分享", "取消");
			}
		});
		qq.share(sp);
	}
	
	/**
	 * Sends the checked ids in one invite request. The reply arrives in handler and, on success,
	 * closes the screen.
	 */
	private void doInviteJoin() {
		if (addUserInfos.size() < 1) {
			Toast.makeText(context, "您还没有选择好友", Toast.LENGTH_SHORT).show();
			return;
		}
		loading.show();
		StringBuilder sb = new StringBuilder();
		for(String user:addUserInfos)
		{
			sb.append(user);
			sb.append(",");
		}
		// Drops the trailing comma: ids 12 and 34 give "12,34," and then "12,34". The size check
		// above keeps the builder non-empty here.
		String invites = sb.substring(0,sb.length() - 1);
		RenrirexApi.inviteEvent(invites
			, activityInfo.getActivityId(), 
				handler);
	}
	
	/**
	 * A reply counts as success only when it parses as a JSON object whose _c field is 1;
	 * unparsable text or a missing _c gives false.
	 */
	private static boolean isSuccessReply(String responseString) {
		try {
			return new JSONObject(responseString).getInt("_c") == 1;
		} catch (JSONException e) {
			return false;
		}
	}
	
	HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onSuccess(int urlOrdinal, String responseString) {
			// The load-more request never shows the spinner, hence the check before dismissing.
			if(loading.isShowing())loading.dismiss();
			// A successful invite reports refresh 6 to the caller with RESULT_OK and finishes the
			// Activity; any other invite reply only ends the spinner.
			if (urlOrdinal == RenrirexApi.Url.inviteEvent.ordinal() && isSuccessReply(responseString)) {
				Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent();
				intent.putExtra("refresh", 6);
				((Activity) context).setResult(Activity.RESULT_OK, intent);
				((Activity) context).finish();
				
			}
			try {
				if (urlOrdinal == RenrirexApi.Url.nearByUsers.ordinal()) {
					JSONObject dataJson = new JSONObject(responseString);
					if (dataJson.getInt("_c") == 1) {
						if (!dataJson.has("users")) {
							listview.setPullLoadEnable(false);
							Toast.makeText(context, "没有更多小伙伴了", Toast.LENGTH_SHORT).show();
						} else {
							JSONArray userJsons = dataJson.getJSONArray("users");
							// An empty cache marks the first page, so any rows left over are
							// dropped; a later page is appended after the existing rows.
							if(RenrirexContext.inviteUserIdListAll.size() == 0)
							{
								data.clear();
							}
							// A full page of 10 suggests more may follow, so load-more stays on; a
							// shorter page turns it off.
							if (userJsons.length() >= 10) {
								listview.setPullLoadEnable(true);
							} else
								listview.setPullLoadEnable(false);
							for (int i = 0; i < userJsons.length(); i++) {
								// Each array element is read back as JSON text and mapped to
								// UserInfo by Gson.
								UserInfo user = RenrirexContext.gson.fromJson(userJsons.getString(i),UserInfo.class);
								data.add(user);
							}
							// The cache is replaced by the whole accumulated list, so its size
							// equals the row count and serves as the offset in onLoadMore, e.g. 10
							// after the first page and 14 after a second page of 4.
							RenrirexContext.inviteUserIdListAll.clear();
							RenrirexContext.inviteUserIdListAll.addAll(data);
							adapter.notifyDataSetChanged();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onError(int urlOrdinal, Throwable ex) {
			if(loading.isShowing())loading.dismiss();
			listview.stopLoadMore();
		}
	};	
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		// Requests the next 10 users, using the cache size as the offset and the location snapshot
		// from init.
		RenrirexApi.getNearbyUsers(currentLng, currentLat, 0, RenrirexContext.inviteUserIdListAll.size(), 10,handler);	}
	
	static class ViewHolder
	{
		ImageView head_img;
		ImageView sex_img;
		TextView qus_name, qus_juli;
		CheckBox check_passer;
		LinearLayout check_passer_layout;
		ImageView talentStatus;
	}
	
	/**
	 * Shows the badge view for status 1 and hides it for 0; any other value leaves the view's
	 * visibility as it was.
	 */
	private void IsPlusV(ViewHolder holder,int talentStatus)
	{
		switch (talentStatus)
		{
		case 0:
			holder.talentStatus.setVisibility(View.GONE);
			break;
		case 1:
			holder.talentStatus.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	class MyUserGridAdapter extends BaseAdapter
	{
		public MyUserGridAdapter() {
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id; rows have no stable ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// A recycled row reuses the ViewHolder stored in its tag; a new row inflates the item
			// layout and caches its child views.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.question_gridview_item, null);
				holder.head_img = (ImageView) convertView.findViewById(R.id.qus_head_img);
				holder.qus_juli = (TextView) convertView.findViewById(R.id.qus_tv_juli);
				holder.sex_img = (ImageView) convertView.findViewById(R.id.qus_img_sex);
				holder.qus_name = (TextView) convertView.findViewById(R.id.qus_name);
				holder.check_passer = (CheckBox) convertView.findViewById(R.id.check_passer);
				holder.check_passer_layout = (LinearLayout) convertView.findViewById(R.id.check_passer_layout);
				holder.talentStatus = (ImageView) convertView.findViewById(R.id.iv_v);
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfo user = data.get(position);
			// Listeners are created anew on every bind because a recycled row may now show a
			// different user.
			holder.check_passer_layout.setOnClickListener(new ClickForCheckPasser(holder.check_passer, 
					String.valueOf(user.getUserId()),user.getPortrait()));
			// The checkbox is set from addUserInfos rather than left as found, so a recycled row
			// never shows another user's check.
			if (addUserInfos.indexOf(String.valueOf(user.getUserId())) >= 0) {
				holder.check_passer.setChecked(true);
			} else {
				holder.check_passer.setChecked(false);
			}
			holder.head_img.setOnClickListener(new ClickForReadPasser(user.getUserId(), user.getPortrait()));
			// An empty or null portrait falls back to a default head chosen by gender: 1 gives the
			// boy image, every other value the girl image.
			if (!TextUtils.isEmpty(user.getPortrait())) {
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + user.getPortrait(),
						holder.head_img, R.drawable.loading_img);
			} else {
				if (user.getGender() == 1) {
					holder.head_img
							.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
				} else {
					holder.head_img
							.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
				}
			}
			IsPlusV(holder, user.getTalentStatus());
			// The distance text is computed by CommonUtils from this user's longitude and
			// latitude.
			holder.qus_juli.setText(CommonUtils.getDistance(data.get(position)
					.getLng(), data.get(position).getLat()));
			holder.qus_name.setText(user.getNickName());
			// Tapping anywhere on the row toggles the check, as the checkbox area does; only the
			// avatar, with its own listener, opens the profile.
			convertView.setOnClickListener(new ClickForCheckPasser(holder.check_passer, 
							String.valueOf(user.getUserId()),user.getPortrait()));
			return convertView;
		}
		
	}
}
