/*
 * Feeds a list view with AgreeInfo rows kept in an internal list that starts empty and is filled
 * by callers through getItems(). getView inflates a row or reuses one, then binds the portrait,
 * the nickname, a "distance|time" line and an optional province and city line. The adapter is also
 * the click listener for every portrait. A tap opens ModifyInfoActivity when the row's user id
 * equals the signed-in user from RenrirexContext, and PersonInfoActivity otherwise, with the id
 * under the extra "userid".
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.AgreeInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.ZoneCode;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class AgreeAdapter extends BaseAdapter implements View.OnClickListener{

    private Context context;
    /**
     * The field is never reassigned, so the list returned by getItems stays the one this adapter
     * reads. Callers that change it must call notifyDataSetChanged so the view redraws.
     */
    private List<AgreeInfo> items = new ArrayList<AgreeInfo>();

    public AgreeAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size() ;
    }

    @Override
    public AgreeInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when rows are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // findViewById runs only when a row is first inflated; later binds reuse the holder stored
        // in the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_agree_layout, null);
            holder = new ViewHolder();
            holder.portraitView = (ImageView)convertView.findViewById(R.id.portrait);
            holder.nicknameView = (TextView)convertView.findViewById(R.id.name);
            holder.sexView = (ImageView)convertView.findViewById(R.id.gender);
            holder.timeView = (TextView)convertView.findViewById(R.id.distance_and_time);
            holder.contentView = (TextView)convertView.findViewById(R.id.content_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AgreeInfo agree = items.get(position);
        String portraitUri = agree.getPortrait();
        // A null portrait path shows the logo. Otherwise the path is appended to
        // RenrirexApi.URL_PICTURE, with the logo as placeholder.
        if(portraitUri==null){
            holder.portraitView.setImageResource(R.drawable.ic_logo);
        }else{
            ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE+agree.getPortrait(), holder.portraitView, R.drawable.ic_logo);
        }
        
        holder.nicknameView.setText(agree.getNickName());
        // Builds the distance, then a "|", then the time since creation measured against the
        // current clock.
        holder.timeView.setText( CommonUtils.getDistance(agree.getLng(),agree.getLat())+"|"+CommonUtils.getCompareTime(System.currentTimeMillis(), agree.getCreateTime())) ;
        
        //显示省市
        String signature = "";
        if(agree.getProvince()>0 && agree.getCity()>0){//0代表未设置
            signature = ZoneCode.getProvincefromcode(agree.getProvince())+"  "+ZoneCode.getCityFromCode(agree.getProvince(), agree.getCity());
        }
        // The text is always set, to an empty string when no zone is known, so a recycled row
        // never shows the previous row's province and city.
        holder.contentView.setText(signature);
        
        // The row's item rides on the portrait's tag because one shared listener serves all rows
        // and needs it to know whose profile to open.
        holder.portraitView.setTag(agree);
        holder.portraitView.setOnClickListener(this);
        return convertView;
    }

    static class ViewHolder {
        ImageView portraitView;//头像
        TextView nicknameView;//昵称
        ImageView sexView;//性别
        TextView contentView;//省市
        TextView timeView;//时间
    }
    
    public List<AgreeInfo> getItems() {
        return items;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.portrait){//查看好友信息
            AgreeInfo agree = (AgreeInfo) v.getTag();
            if(agree!=null){
                    Intent intent = new Intent();
                    // Your own portrait leads to the editable profile; any other user's leads to
                    // the read-only profile view.
                    if(agree.getUserId()==RenrirexContext.getPersonInfo().getUserId()){
                        intent.setClass(context, ModifyInfoActivity.class);
                        intent.putExtra("userid", agree.getUserId());
                    }else{
                        intent.setClass(context, PersonInfoActivity.class);
                        intent.putExtra("userid", agree.getUserId());
                    }
                    context.startActivity(intent);

            }

        }
    }

    // 前三项为一种类型,其余为另一种
    @Override
    public int getItemViewType(int position) {
        if (position < 3) {
            return 0;
        }
        return 1;
        
        
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every getItemViewType result to fall in 0 to this count minus one; here
        // the two types are 0 and 1, and convert views are only reused between rows of the same
        // type.
        return 2;
    }
}
