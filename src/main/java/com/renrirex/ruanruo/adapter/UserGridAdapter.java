/*
 * Binds a list of UserInfo records to grid cells, each showing a portrait (or a gender-based
 * default), a distance, a nickname and a selection checkbox. The checkbox state is not kept per
 * row: on every bind it is read from the owning activity's mOldinviteUserIdList, and tapping the
 * cell or its checkbox area flips the checkbox and adds or removes the user id in that same list.
 * Tapping the portrait opens ModifyInfoActivity for the logged-in user, or PersonInfoActivity with
 * a result request for anyone else. The list mutators never call notifyDataSetChanged, so callers
 * must do that themselves.
 */
package com.renrirex.ruanruo.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.renrirex.PasserbyActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class UserGridAdapter extends BaseAdapter {

	/**
	 * Typed as PasserbyActivity rather than Context because getView and the click listeners read
	 * its mOldinviteUserIdList and ISFROM fields.
	 */
	private PasserbyActivity mcontext = null;
	private List<UserInfo> data = null;
	private ImageLoader imageLoader = null;
	/**
	 * Forwarded only to PersonInfoActivity as the "isFrom" extra.
	 */
	private String isFrom = null;
	/**
	 * Holds a cell's child views, stored as the view's tag so a recycled cell skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView head_img;
		ImageView sex_img;
		TextView qus_juli;
		TextView qus_name;
		CheckBox check_passer;
		LinearLayout check_passer_layout;
	}

	public UserGridAdapter(PasserbyActivity context,String isFrom) 
	{
		this.mcontext = context;
		// Starts empty so getCount returns 0 before any data arrives.
		data = new ArrayList<UserInfo>();
		imageLoader = ImageLoader.getInstance();
		this.isFrom = isFrom;
	}

	/**
	 * Keeps the given list itself, so later clearListData and addItemData change the caller's list
	 * too; it must not be null because getCount calls size() on it.
	 */
	public void setListData(List<UserInfo> dd) {
		data = dd;
	}
	
	public void clearListData()
	{
		data.clear();
	}
	
	public void addItemData(UserInfo d)
	{
		data.add(d);
	}
	
	public List<UserInfo> getListData()
	{
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public UserInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row position doubles as the id, so ids are not stable across data changes.
		return position;
	}
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.question_gridview_item, null);
			holder.head_img = (ImageView) convertView.findViewById(R.id.qus_head_img);
			holder.qus_juli = (TextView) convertView.findViewById(R.id.qus_tv_juli);
			holder.sex_img = (ImageView) convertView.findViewById(R.id.qus_img_sex);
			holder.qus_name = (TextView) convertView.findViewById(R.id.qus_name);
			holder.check_passer = (CheckBox) convertView.findViewById(R.id.check_passer);
			holder.check_passer_layout = (LinearLayout) convertView.findViewById(R.id.check_passer_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserInfo personInfo = data.get(position);
		// Listeners are rebuilt on every bind so a recycled cell acts on its current user, not the
		// one it showed before.
		holder.check_passer_layout.setOnClickListener(new ClickForCheckPasser(holder.check_passer, String.valueOf(personInfo.getUserId()),personInfo.getPortrait()));
		// Ids are compared as strings, matching what ClickForCheckPasser stores; both branches are
		// needed because a recycled checkbox may still show the previous user's state.
		if(mcontext.mOldinviteUserIdList.contains(String.valueOf(personInfo.getUserId())))
		{
			holder.check_passer.setChecked(true);
		}else
		{
			holder.check_passer.setChecked(false);
		}
		holder.head_img.setOnClickListener(new ClickForReadPasser(personInfo.getUserId(), personInfo.getPortrait()));
		
		// The portrait is a relative path appended to RenrirexApi.URL_PICTURE; with no portrait,
		// gender 1 gets the boy default and any other value the girl default.
		if(!TextUtils.isEmpty(personInfo.getPortrait()))
		{
			imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + personInfo.getPortrait(), holder.head_img, R.drawable.loading_img);
		}else
		{
			if(personInfo.getGender() == 1)
			{
				holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}else
			{
				holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			}
		}
		holder.qus_juli.setText(CommonUtils.getDistance(data.get(position).getLng(), data.get(position).getLat()));
		holder.qus_name.setText(personInfo.getNickName());
		// The whole cell toggles selection just like the checkbox area.
		convertView.setOnClickListener(new ClickForCheckPasser(holder.check_passer, String.valueOf(personInfo.getUserId()),personInfo.getPortrait()));
		return convertView;
	}
	// 选中或取消选中路人
		public class ClickForCheckPasser implements View.OnClickListener {
			private String userId = null;
			private CheckBox checkPasser = null;
			public ClickForCheckPasser(CheckBox check,String userId,String portrait) {
				this.userId = userId;
				this.checkPasser = check;
			}
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// Flips the checkbox and the id list together so the next getView rebinds the same
				// state.
				if(checkPasser.isChecked())
				{
					checkPasser.setChecked(false);
					mcontext.mOldinviteUserIdList.remove(userId);
				}else
				{
					checkPasser.setChecked(true);
					mcontext.mOldinviteUserIdList.add(userId);
				}
			}
		}	
		
		
	// 查看路人
	public class ClickForReadPasser implements View.OnClickListener {
		private long userId = 0;
		private String portrait = null;

		public ClickForReadPasser(long userId,String portrait) {
			this.userId = userId;
			this.portrait = portrait;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// A tap on your own portrait goes to profile editing; other users open a profile
			// screen whose result returns to the activity under request code ISFROM.
			if (userId == RenrirexContext.getPersonInfo().getUserId()) {
				intent.putExtra("userid", userId);
				intent.setClass(mcontext, ModifyInfoActivity.class);
				mcontext.startActivity(intent);
			} else {
				intent.putExtra("userid", userId);
				intent.putExtra("isFrom", isFrom);
				intent.putExtra("portrait", portrait);
				intent.setClass(mcontext, PersonInfoActivity.class);
				mcontext.startActivityForResult(intent,mcontext.ISFROM);
			}
		}
	}

}
