/*
 * Shows the members of one event as a grid of avatar cells, followed by an add cell and a delete
 * cell, and routes every tap through ClickForReadPasser. getCount, getItem and getView all treat
 * positions at or past the member count as action cells. getView hands Long.MAX_VALUE (add) or
 * Long.MIN_VALUE (delete) to the click handler as the id, so onClick can tell those cells from
 * real members. setActivityInfo and setMaster decide whether the action cells are shown; until
 * they are called, a new ActivityInfo and false are used. The list methods do not call
 * notifyDataSetChanged, so callers have to.
 */
package com.renrirex.ruanruo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class EventMembersAdapter extends BaseAdapter {

    private static final String TAG = EventMembersAdapter.class.getSimpleName();
    private Context mcontext = null;
    private List<UserInfo> data = null;
    private ImageLoader imageLoader = null;
    private long activityId = 0;
    /**
     * Starts as an empty ActivityInfo so getView can call isJoin() before setActivityInfo runs;
     * both action cells pass this same object to MiddlemanActivity.
     */
    private ActivityInfo activityInfo;
    /**
     * When true and at least two members are listed, the delete cell is shown.
     */
    private boolean IsMaster;

    public EventMembersAdapter(Context context, long id) {
        mcontext = context;
        activityId = id;
        data = new ArrayList<UserInfo>();
        imageLoader = ImageLoader.getInstance();
        activityInfo = new ActivityInfo();
    }

    public void setActivityInfo(ActivityInfo a){
        activityInfo = a;
    }

    public void setMaster(boolean isMaster) {
        this.IsMaster = isMaster;
    }

    /**
     * Appends in order without refreshing the grid; call notifyDataSetChanged afterward.
     */
    public void addItemDatas(List<UserInfo> dd) {
        data.addAll(dd);
    }

    public void clearListData() {
        data.clear();
    }

    public void addItemData(UserInfo d) {
        data.add(d);
    }

    /**
     * getListData 获取列表数据
     */

    public List<UserInfo> getListData() {
        return data;
    }

    /**
     * With three members the count is 5: positions 0 to 2 are members, 3 is the add cell and 4 is
     * the delete cell.
     */
    @Override
    public int getCount() {
        Log.e(TAG, "getCount");
        // members plus the "add" and "delete" cells
        return data.size()+2;
    }

    @Override
    public UserInfo getItem(int position) {
        // Either action cell gets a new empty UserInfo rather than an index error.
        return position-data.size()>=0? new UserInfo():data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_event_members, null);
            holder.head_img = (ImageView) convertView.findViewById(R.id.qus_head_img);
            holder.name = (TextView) convertView.findViewById(R.id.pus_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled view may still hold a member's listener, so it is cleared here; only the
        // member branch sets it again.
        convertView.setOnClickListener(null);

        // position minus size is 1 for the delete cell and 0 for the add cell. For example, with 3
        // members position 4 lands here and position 3 in the next branch.
        if (position-data.size()>=1) {
            holder.head_img.setImageResource(R.drawable.item_delete_hera_friend);
            holder.head_img.setOnClickListener(new ClickForReadPasser(Long.MIN_VALUE));
            holder.name.setText("");
            // Recycled views may arrive hidden or shown, so each action branch sets visibility in
            // both directions.
            if (IsMaster&&data.size()>=2){
                convertView.setVisibility(View.VISIBLE);
            }else {
                convertView.setVisibility(View.GONE);
            }
        } else if (position-data.size()>=0) {
            holder.head_img.setImageResource(R.drawable.icon_addpic_unfocused);
            holder.head_img.setOnClickListener(new ClickForReadPasser(Long.MAX_VALUE));
            holder.name.setText("");
            if (activityInfo.isJoin()){
                convertView.setVisibility(View.VISIBLE);
            }else {
                convertView.setVisibility(View.GONE);
            }
        } else {
            // A view hidden as an action cell may be recycled into a member cell, so it is made
            // visible again.
            convertView.setVisibility(View.VISIBLE);
            holder.head_img.setOnClickListener(new ClickForReadPasser(
                    data.get(position).getUserId()));
            if (!TextUtils.isEmpty(data.get(position).getPortrait())) {
                imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + data.get(position).getPortrait(), holder.head_img,
                        R.drawable.loading_img);
            } else if (data.get(position).getGender() == 1) {
                holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
            } else {
                holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
            }
            // Cleared first so a null nickname does not keep the previous row's text.
            holder.name.setText("");
            if (data.get(position).getNickName() != null)
                if (data.get(position).getNickName().length() > 4) {
                    // Names longer than four characters are cut; for example "abcdefg" shows as
                    // "abcd...".
                    holder.name.setText(data.get(position).getNickName().substring(0, 4) + "...");
                } else {
                    holder.name.setText(data.get(position).getNickName());
                }
            // Both the avatar and the whole cell open the same member.
            convertView.setOnClickListener(new ClickForReadPasser(
                    data.get(position).getUserId()));
        }

        return convertView;
    }

    /**
     * Click handler keyed by a member's user id or by one of the two sentinel ids from getView;
     * the id picks the screen to open.
     */
    public class ClickForReadPasser implements View.OnClickListener {

        private long userId;

        public ClickForReadPasser(long userId) {
            this.userId = userId;

        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The signed-in user's own id opens the edit screen instead of the public profile.
            if (userId == RenrirexContext.getPersonInfo().getUserId()) {
                intent.putExtra("userid", userId);
                intent.setClass(mcontext, ModifyInfoActivity.class);
            } else if (userId == Long.MAX_VALUE){
                intent.putExtra("id",6);
                intent.putExtra("activityInfo",activityInfo);
                intent.setClass(mcontext,MiddlemanActivity.class);
                ((Activity)mcontext).startActivityForResult(intent,6);
                return;
            } else if (userId==Long.MIN_VALUE) {
                intent.putExtra("id",1);
                intent.putExtra("activityInfo",activityInfo);
                intent.putExtra("UserInfos",new Gson().toJson(data));
                intent.setClass(mcontext,MiddlemanActivity.class);
                ((Activity)mcontext).startActivityForResult(intent,1);
                return;
            }else {
                intent.putExtra("userid", userId);
                intent.setClass(mcontext, PersonInfoActivity.class);
            }
            // Reached only by the edit-screen and profile branches.
            mcontext.startActivity(intent);

        }

    }

    static class ViewHolder {
        ImageView head_img;
        TextView name;
    }

}
