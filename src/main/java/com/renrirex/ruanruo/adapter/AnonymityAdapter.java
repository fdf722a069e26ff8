/*
 * Shows a list of RenriRexInfo questions; each row has a distance, content with emoji conversion
 * and web links, an answer count and an answer button. The list is the caller's own: the
 * constructor and setListData keep the reference they are given, and the clear and add methods
 * change it directly, so caller and adapter share one list. Of these, only changeAnswerCount calls
 * notifyDataSetChanged; after the others the caller must refresh. Row taps, the answer-count area
 * and the answer button all report to the item click listener, passing the position and a view id.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.dravivan.renrirex.R;

import java.util.List;

/**
 * Binds RenriRexInfo rows and forwards every click to the HasImgItemClicListener. That listener must
 * be set before rows are tapped, since the handlers call it without a null check.
 */
public class AnonymityAdapter extends BaseAdapter {
    private List<RenriRexInfo> data = null;
    private Context context = null;
    RotateAnimation rotate;
    AnimationSet set;
    private boolean isExtend = false;

    public void setItemClickListener(HasImgItemClicListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private HasImgItemClicListener itemClickListener = null;
    
    public void setListData(List<RenriRexInfo> data) {
        this.data = data;
    }

    /**
     * Empties the shared list in place, so the caller's reference is emptied too; data must not be
     * null here.
     */
    public void clearListData() {
        data.clear();
    }
    
    public void addItemData(RenriRexInfo item){
        data.add(item);
    }
    
    /**
     * Appends the elements one by one to the held list, keeping their order, and does not refresh
     * the view.
     */
    public void addItemDatas(List<RenriRexInfo> item){
        for(int i = 0,size=item.size();i<size;i++){
            data.add(item.get(i));
        }
    }
    
    public List<RenriRexInfo> getListData() {
        return data;
    }

    public AnonymityAdapter(Context context, List<RenriRexInfo> data) {
        this.context = context;
        this.data = data;
    }

    public boolean isExtended() {
        return isExtend;
    }

    @Override
    public int getCount() {
        return data.size();
    }
    
    /**
     * Adds num, which may be negative, to the stored count and redraws; for example a count of 4
     * with num -1 becomes 3.
     */
    public void changeAnswerCount(int position,int num){
        data.get(position).setAnswerCount(data.get(position).getAnswerCount()+num);
        notifyDataSetChanged();
    }
    
    /**
     * A single shared style that draws content text in a fixed dark grey with no underline;
     * getView applies it over the whole text.
     */
    private CharacterStyle textStyle = new CharacterStyle() {
        
        @Override
        public void updateDrawState(TextPaint tp) {
            int color = Color.parseColor("#323232");
            tp.setColor(color);
            tp.setUnderlineText(false);
        }
    };

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }
    
    Handler mHandler = new Handler();
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        if (convertView == null) {
        	holder = new ViewHolder();
            convertView = View.inflate(context,R.layout.item_anonymity_layout, null);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            holder.distance = (TextView) convertView.findViewById(R.id.distance_and_time);
            holder.line = convertView.findViewById(R.id.line);
            
            holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
            
            holder.unsure_left_layout = (LinearLayout)convertView.findViewById(R.id.unsure_left_layout);
            holder.unsure_left_layout_img = (ImageView)convertView.findViewById(R.id.unsure_left_layout_img);
            holder.unsure_left_layout_tv = (TextView)convertView.findViewById(R.id.unsure_left_layout_tv);
            holder.answer_count_layout = (LinearLayout) convertView.findViewById(R.id.answer_count_layout);
            holder.answer_count_layout_img = (ImageView) convertView.findViewById(R.id.answer_count_layout_img);
            holder.answer_count_layout_tv = (TextView) convertView.findViewById(R.id.answer_count_layout_tv);
            holder.content_line = convertView.findViewById(R.id.content_line);
            convertView.setTag(holder);
        }else{
         holder = (ViewHolder) convertView.getTag();
        }
        
        // New listeners are attached on every bind so each one captures the current final
        // position; a recycled view would otherwise report the row it showed before.
        holder.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.container, 0, null, null);
				
			}
		});
        holder.answer_count_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The answer-count area sends R.id.container with question id 0 and null extras,
				// so the listener treats it exactly like a tap on the row.
				itemClickListener.onImgItemclick(position, R.id.container, 0, null, null);
				
			}
		});
        
        
        // The divider is hidden only under the last row. The else branch is needed because a
        // recycled view may come from the last position with the divider hidden.
        if(position ==data.size()-1){
            holder.line.setVisibility(View.GONE);
        }else{
            holder.line.setVisibility(View.VISIBLE);
        }
        
        holder.distance.setText(CommonUtils.getDistance(data.get(position).getLng(),data.get(position).getLat()));

        // The link mask must be set before setText, because TextView applies autolinking when the
        // text is set.
        holder.content_text.setAutoLinkMask(Linkify.WEB_URLS);
        holder.content_text.setText(FaceConversionUtil.getInstace()
                .getExpressionString(context, data.get(position).getContent()));
        // The text is styled only when setText produced a Spannable; the span covers the full
        // length from 0.
        if (holder.content_text.getText() instanceof Spannable) {
            Spannable spannable = (Spannable) holder.content_text.getText();
            spannable.setSpan(textStyle, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        
        // A count of zero or less shows "0"; for example -2 is displayed as "0".
        if(data.get(position).getAnswerCount()>0){
            holder.answer_count_layout_tv.setText(String.valueOf(data.get(position).getAnswerCount()));
        }else{
            holder.answer_count_layout_tv.setText("0");
        }
        
        
        
        if(data.get(position).getAnswerCount()>0){
            holder.unsure_left_layout_tv.setText(R.string.answer);
        }else{
            holder.unsure_left_layout_tv.setText(R.string.answer);
        }
        
        // The answer button passes the question id, so the listener does not need to look the item
        // up in the list.
        holder.unsure_left_layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.unsure_left_layout, data.get(position).getQuestionId(), null,null);
            }
        });
        
        return convertView;
    }

    static class ViewHolder {
        LinearLayout container;
        TextView distance;
        View line;
        TextView content_text;
        LinearLayout unsure_left_layout,answer_count_layout;
        ImageView unsure_left_layout_img,answer_count_layout_img;
        TextView unsure_left_layout_tv, answer_count_layout_tv;
        View content_line;
    }
}
