/*
 * Lists users in question_gridview_item cells, each showing an avatar, a distance and a nickname,
 * and opens a profile when an avatar is tapped. getView hides the layout's check box on every bind
 * and attaches a ClickForReadPasser holding the user's id and portrait. onClick compares that id
 * with the signed-in user to choose between the edit screen and the public profile. The list
 * starts empty and can be replaced with setListData; none of the mutators call
 * notifyDataSetChanged.
 */
package com.renrirex.ruanruo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint("ResourceAsColor")
public class FollowerListAdapter extends BaseAdapter {
    private Context mcontext = null;
    private List<UserInfo> data = null;
    private ImageLoader imageLoader = null;

    public FollowerListAdapter(Context context) {
        mcontext = context;
        data = new ArrayList<UserInfo>();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Keeps the given list itself, so later clear and add calls also change the caller's list.
     */
    public void setListData(List<UserInfo> dd) {
        data = dd;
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
    @SuppressLint("ResourceAsColor")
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

        // Read once per bind; the distance line below still indexes data directly.
        UserInfo personInfo = data.get(position);
        // The shared layout has a check box that this list does not use, so it is hidden on every
        // bind, including recycled views.
        holder.check_passer.setVisibility(View.GONE);
        holder.head_img.setOnClickListener(new ClickForReadPasser(personInfo.getUserId(), personInfo.getPortrait()));
        // A null or empty portrait falls back to a default: gender 1 gets the boy image, any other
        // value the girl image.
        if (!TextUtils.isEmpty(personInfo.getPortrait())) {
            imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + personInfo.getPortrait(), holder.head_img,
                    R.drawable.loading_img);
        } else if (personInfo.getGender() == 1) {
            holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
        } else {
            holder.head_img.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
        }
        // Distance is derived from the user's stored longitude and latitude.
        holder.qus_juli.setText(CommonUtils.getDistance(data.get(position).getLng(), data.get(position).getLat()));
        holder.qus_name.setText(personInfo.getNickName());
        return convertView;
    }

    /**
     * Captures the id and portrait at bind time, so a tap opens the user shown in this cell.
     */
    public class ClickForReadPasser implements View.OnClickListener {
        private String portrait = null;
        private long userId;

        public ClickForReadPasser(long userId, String portrait) {
            this.userId = userId;
            this.portrait = portrait;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The signed-in user's own avatar opens the edit screen with only the id. Anyone else
            // opens the profile screen with the id and the portrait, which may be null or empty.
            if (userId == RenrirexContext.getPersonInfo().getUserId()) {
                intent.putExtra("userid", userId);
                intent.setClass(mcontext, ModifyInfoActivity.class);
                mcontext.startActivity(intent);
            } else {
                intent.putExtra("userid", userId);
                intent.putExtra("portrait", portrait);
                intent.setClass(mcontext, PersonInfoActivity.class);
                mcontext.startActivity(intent);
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

}
