/*
 * Lays out the users who agreed with something as square avatars, one UserInfo per cell, with the
 * name text hidden. An avatar is fetched by URL when the user has a portrait; otherwise a default
 * image is chosen from the gender value. Tapping an avatar or its cell builds an Intent that
 * carries the user id under "userid". It opens the profile-editing screen for the signed-in user
 * and the public profile screen for anyone else.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.DpUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class ShowAgreesAdapter extends BaseAdapter {
    private Context mcontext = null;
    private List<UserInfo> data = null;
    private ImageLoader imageLoader = null;

    public ShowAgreesAdapter(Context mcontext) {
        this.mcontext = mcontext;
        data = new ArrayList<UserInfo>();
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Appends all given users after the current ones without clearing first.
     */
    public void addItemDatas(List<UserInfo> datas) {
        data.addAll(datas);
    }

    public void clearListData() {
        data.clear();
    }

    public void addItemData(UserInfo userInfo) {
        data.add(userInfo);
    }

    public List<UserInfo> getListData() {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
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

        holder.name.setVisibility(View.GONE);

        // Each avatar side is one seventh of the screen width left after 56 dp. On a 1080 px
        // screen where 56 dp converts to 168 px, that is (1080 - 168) / 7 = 130 px. Width and
        // height get the same value, so avatars stay square.
        holder.head_img.getLayoutParams().width = (RenrirexContext.screenWidth - DpUtil.dip2px(mcontext, 56)) / 7;
        holder.head_img.getLayoutParams().height = (RenrirexContext.screenWidth - DpUtil.dip2px(mcontext, 56)) / 7;

        holder.head_img.setOnClickListener(new ClickForReadPasser(data.get(position).getUserId()));
        if (!TextUtils.isEmpty(data.get(position).getPortrait())) {
            imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + data.get(position).getPortrait(), holder.head_img, R.drawable.loading_img);
        } else {
            // Gender 1 picks the boy default; any other value picks the girl default.
            if (data.get(position).getGender() == 1) {
                holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
            } else {
                holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
            }
        }

        // The whole cell gets the same kind of listener as the avatar, so a tap outside the image
        // still opens the profile.
        convertView.setOnClickListener(new ClickForReadPasser(data.get(position).getUserId()));
        return convertView;
    }

    /**
     * Captures the user id when the row is bound. Each bind installs a fresh listener, so the
     * target stays correct after the row view is recycled for another position.
     */
    public class ClickForReadPasser implements View.OnClickListener {
        private long userId;

        public ClickForReadPasser(long userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Compares against the signed-in user's id at tap time, not at bind time.
            if (userId == RenrirexContext.getPersonInfo().getUserId()) {
                intent.putExtra("userid", userId);
                intent.setClass(mcontext, ModifyInfoActivity.class);
                mcontext.startActivity(intent);
            } else {
                intent.putExtra("userid", userId);
                intent.setClass(mcontext, PersonInfoActivity.class);
                mcontext.startActivity(intent);
            }
        }
    }

    static class ViewHolder {
        ImageView head_img;
        TextView name;
    }
}
