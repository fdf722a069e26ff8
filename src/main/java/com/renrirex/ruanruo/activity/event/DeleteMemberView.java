/*
 * Lets the user remove chosen members of an activity in one request. The constructor reads a
 * Gson-encoded member list from the hosting Activity's intent, drops the entry whose id equals
 * activityInfo.getUserId(), and binds the rest to the XListView through MyAdapter. Row taps toggle
 * a checkbox and record the chosen ids in userInfoId, which getView reads back on every bind. The
 * supplied TextView becomes the delete button that sends those ids. Pull-up loading and deletion
 * share one HttpResponseHandler that tells the two replies apart by URL ordinal, and a successful
 * delete closes the Activity with a refresh result.
 */
package com.renrirex.ruanruo.activity.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMemberView implements View.OnClickListener, XListView.IXListViewListener {
	private TextView delete;
	private ImageLoader imageLoader=null;
	private XListView mLv_middleman;
	private List<UserInfo> userInfos=null;
	private MyAdapter myAdapter;
	private Context context;
	private ActivityInfo activityInfo;
	private CustomLoadingDialog loading;
	/**
	 * Start index sent with the next getEventMembers page request; it is set from the initial list
	 * size and advanced by each page received.
	 */
	private int currentItem = 0;
	/**
	 * Page size requested on each load-more.
	 */
	private final int COUNT = 20;
	/**
	 * Selected member ids as decimal strings, without duplicates; while it is empty, onClick
	 * refuses to delete.
	 */
	private ArrayList<String> userInfoId;

	public DeleteMemberView(final Context context, XListView mLv_middleman,
			TextView mAdd_middleman, final ActivityInfo activityInfo) {
		this.context = context;
		this.mLv_middleman = mLv_middleman;
		this.activityInfo = activityInfo;
		// Enables pull-up paging, which is what triggers onLoadMore.
		mLv_middleman.setPullLoadEnable(true);
		userInfoId = new ArrayList<String>();
		// The TextView passed as mAdd_middleman is relabelled in init and reused as the delete
		// button.
		delete=mAdd_middleman;
		imageLoader=ImageLoader.getInstance();
		Intent intent=((Activity)context).getIntent();
		// The "UserInfos" extra must be a String holding a JSON array of UserInfo; any other
		// Serializable fails the cast.
		String data=(String)intent.getExtras().getSerializable("UserInfos");
		userInfos=new Gson().fromJson(data, new TypeToken<List<UserInfo>>(){}.getType());
		// init runs only after userInfos is parsed, because removeMy and the adapter both read it.
		init();
	}

	private void init() {
		delete.setText("删除");
		delete.setOnClickListener(this);
		mLv_middleman.setXListViewListener(this);
		// The loading dialog is shown only for deletes, and touching outside it does not dismiss
		// it.
		loading = new CustomLoadingDialog(context);
		loading.setCanceledOnTouchOutside(false);
		// The matching entry is removed before the adapter is built, so it is not among the
		// initial selectable rows.
		removeMy();
		myAdapter=new MyAdapter();
		mLv_middleman.setAdapter(myAdapter);	
	}

	private void removeMy() {
		// The next page starts after the entries the server has sent, the owner included. For
		// example, 20 parsed gives an offset of 20 even when 1 is removed below.
		currentItem=userInfos.size();
		// Only the first matching entry is removed, and the break leaves the for-each right after
		// the removal, so the iterator is never advanced over the changed list.
		for(UserInfo userInfo:userInfos){
			if(userInfo.getUserId()==activityInfo.getUserId()){
					userInfos.remove(userInfo);
					break;
				}
		}
	}
	@Override
	public void onClick(View v) {
		
		if (v == delete) {
			// Nothing is sent with an empty selection, which also keeps doDeleteMember from
			// trimming an empty builder.
			if (userInfoId.size()==0) {
				Toast.makeText(context, "您还没有选择要删除的成员！", Toast.LENGTH_SHORT).show();
			}else{
				doDeleteMember();
			}
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Asks for COUNT members starting at currentItem; the reply reaches handler.onSuccess
		// under the getEventMembers ordinal.
		RenrirexApi.getEventMembers(activityInfo.getActivityId(), currentItem,
				COUNT, handler);
	}

	private void doDeleteMember() {
		loading.show();
		// Joins the selected ids with commas and drops the trailing one, so ids "12" and "35" give
		// "12,35". At least one id is required, or substring gets an end index of -1.
		StringBuilder sb = new StringBuilder();

		for (String path : userInfoId) {
			sb.append(path);
			sb.append(",");
		}
		String pics = sb.substring(0, sb.length() - 1);
		RenrirexApi.setDeleteMember(activityInfo.getActivityId(), pics, handler);
	}

	/**
	 * Toggles a row's checkbox and keeps userInfoId in step with it; getView attaches an instance
	 * both to the row and to its checkbox layout.
	 */
	public class ClickForCheckPasser implements View.OnClickListener {
		private String userId = null;
		private CheckBox checkPasser = null;

		public ClickForCheckPasser(CheckBox check, String userId,
				String portrait) {
			this.userId = userId;
			this.checkPasser = check;
		}

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {

			if (checkPasser.isChecked()) {
				checkPasser.setChecked(false);
				userInfoId.remove(userId);
			} else {
				checkPasser.setChecked(true);
				// Checking an id that is already present leaves the list unchanged, so each id is
				// sent once.
				int i = userInfoId.indexOf(userId);
				if (i >= 0) {
					Log.e("check_passer", "有");
				} else {
					userInfoId.add(userId);
				}
			}
			Log.e("userInfoId", userInfoId.size() + "个aa"
					+ (activityInfo.getUserInfos()).size());
		}
	}


	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return userInfos.size();
		}
		@Override
		public Object getItem(int position) {
			return userInfos.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder=null;
			// Rows are recycled: a layout is inflated and its views cached in a ViewHolder only
			// when no convertView is given.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.question_gridview_item, null);
				holder.head_img=(ImageView)convertView.findViewById(R.id.qus_head_img);
				// 距离
				holder.qus_juli=(TextView) convertView
						.findViewById(R.id.qus_tv_juli);
				// 性别图片
				holder.sex_img=(ImageView) convertView
						.findViewById(R.id.qus_img_sex);
				// 用户名
				holder.qus_name=(TextView) convertView
						.findViewById(R.id.qus_name);
				// 选中或者未选中
				holder.check_passer = (CheckBox) convertView
						.findViewById(R.id.check_passer);
				holder.check_passer_layout = (LinearLayout) convertView
						.findViewById(R.id.check_passer_layout);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfo personInfo=userInfos.get(position);
			// Listeners are replaced on every bind, so a recycled row acts on the user it now
			// shows and not on the one it showed before.
			holder.check_passer_layout.setOnClickListener(new ClickForCheckPasser(
					holder.check_passer, String.valueOf(personInfo.getUserId()),
					personInfo.getPortrait()));
			
			// The checked state is restored from userInfoId, because a recycled CheckBox still
			// holds the state of its previous row.
			int i =	userInfoId.indexOf(String.valueOf(personInfo.getUserId()));
			if (i >= 0) {
				holder.check_passer.setChecked(true);
				Log.e("check_passer", "进来");
			} else {
				holder.check_passer.setChecked(false);
				Log.e("check_passer", "没有进来");
			}
					
			holder.head_img.setOnClickListener(new ClickForReadPasser(personInfo
					.getUserId(), personInfo.getPortrait()));
			// A non-empty portrait is loaded from the picture server. Otherwise gender 1 gets the
			// boy default and any other value gets the girl default.
			if (!TextUtils.isEmpty(personInfo.getPortrait())) {
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE+personInfo.getPortrait(),holder.head_img, R.drawable.loading_img);
			}else if(personInfo.getGender()==1){
				holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}else{
				holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			} 
			holder.qus_juli.setText(CommonUtils.getDistance(userInfos.get(position).getLng(), userInfos.get(position).getLat()));
			holder.qus_name.setText(personInfo.getNickName());
			convertView.setOnClickListener(new ClickForCheckPasser(
					holder.check_passer, String.valueOf(personInfo.getUserId()),
					personInfo.getPortrait()));
			return convertView;
		}
		
	}
	/**
	 * Opens the tapped user's page. The logged-in user's own id opens ModifyInfoActivity; any
	 * other id opens PersonInfoActivity for a result with request code 10000 and also passes the
	 * portrait, so context must be an Activity.
	 */
	public class ClickForReadPasser implements View.OnClickListener {
		private long userId;
		private String portrait = null;

		public ClickForReadPasser(long userId, String portrait) {
			this.userId = userId;
			this.portrait = portrait;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			if (userId == RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", userId);
				intent.setClass(context, ModifyInfoActivity.class);
				context.startActivity(intent);
			} else {
				intent.putExtra("userid", userId);
				intent.putExtra("portrait", portrait);
				intent.setClass(context, PersonInfoActivity.class);
				((Activity) context)
						.startActivityForResult(intent, 10000);
			}
		}
	}
	static class ViewHolder {
		ImageView head_img;
		TextView qus_juli;
		ImageView sex_img;
		TextView qus_name;
		CheckBox check_passer;
		LinearLayout check_passer_layout;
	}
	/**
	 * Shared by the load-more and delete requests; urlOrdinal tells which request replied.
	 */
	private HttpResponseHandler handler = new HttpResponseHandler() {
		@Override
		public void onError(int urlOrdinal, Throwable e) {
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// Any error not from setDeleteMember is treated as a failed page load and only stops
			// the load-more footer.
			if (urlOrdinal == RenrirexApi.Url.setDeleteMember.ordinal()) {
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			} else {
				mLv_middleman.stopLoadMore();
			}
		}

		@Override
		public void onSuccess(int urlOrdinal, String result) {

			if (loading.isShowing()) {
				loading.dismiss();
			}
			if (urlOrdinal == RenrirexApi.Url.getEventMembers.ordinal()) {
				JSONObject results;
				try {
					results = new JSONObject(result);

					// A _c of 1 is treated as success. A reply without "members", or any other
					// code, means there are no more members, and the toast appears only after the
					// first page (currentItem > 0).
					if (results.getInt("_c") == 1) {
						if (!results.has("members")) {
							if (currentItem > 0) {
								Toast.makeText(context, "没有更多成员了",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							JSONArray jsonUsers = results
									.getJSONArray("members");
							// Each element is a JSON string parsed with the shared Gson and
							// appended to the list the adapter reads.
							for (int i = 0; i < jsonUsers.length(); i++) {
								String uInfo = jsonUsers.getString(i);
								UserInfo personInfo = RenrirexContext.gson
										.fromJson(uInfo, UserInfo.class);
								userInfos.add(personInfo);
							}
							myAdapter.notifyDataSetChanged();
							// The offset for the next onLoadMore grows by the members received. For
							// example, an offset of 20 plus 20 received gives 40.
							currentItem += jsonUsers.length();
						}
					} else {
						if (currentItem > 0) {
							Toast.makeText(context, "没有更多成员了",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (urlOrdinal == RenrirexApi.Url.setDeleteMember.ordinal()) {
				try {
					// On success the Activity returns RESULT_OK with refresh set to 1 and closes,
					// so the caller can reload. A failure code or an unparsable reply keeps the
					// screen open and shows an error toast.
					if (new JSONObject(result).getInt("_c") == 1) {
						Toast.makeText(context, "成功踢除", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("refresh", 1);
						((Activity)context).setResult(Activity.RESULT_OK,intent);
						((Activity)context).finish();
					} else {
						Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
