/*
 * Lists the QuestionAnswerInfo answers to one question; each row shows a "distance|time" line,
 * content with emoji conversion and links, an agree icon and an agree count. As in the other
 * adapters, the list passed to the constructor or setListData is held by reference and changed in
 * place by the clear and add methods, none of which refreshes the view. setTopDate moves a chosen
 * answer to the front of the list. Tapping the agree icon reports the position, R.id.agree_img and
 * the answer id to the item click listener, which must be set before any tap.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.dravivan.renrirex.R;

import java.util.List;

public class AnonymityQuestionAnswerAdapter extends BaseAdapter {
    private List<QuestionAnswerInfo> data = null;
    private Context context = null;
    

    public void setItemClickListener(HasImgItemClicListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private HasImgItemClicListener itemClickListener = null;
    
    public void setListData(List<QuestionAnswerInfo> data) {
        this.data = data;
    }

    public void clearListData() {
        // Clears the shared list, so the caller's reference empties too; data must not be null.
        data.clear();
    }
    
    public void addItemData(QuestionAnswerInfo item){
        data.add(item);
    }
    
    public void addItemDatas(List<QuestionAnswerInfo> item){
        // Appends the elements in order to the held list without notifying the view.
        for(int i = 0,size=item.size();i<size;i++){
            data.add(item.get(i));
        }
    }
    
    public List<QuestionAnswerInfo> getListData() {
        return data;
    }

    public AnonymityQuestionAnswerAdapter(Context context, List<QuestionAnswerInfo> data,boolean flag_Detailorextend) {
        this.context = context;
        this.data = data;
    }
    
    /**
     * @param answerId 想要置顶的回答id
     */
    public void setTopDate(long answerId){
        QuestionAnswerInfo item = new QuestionAnswerInfo();
        // Finds the first answer with the given id by linear scan, then removes it and inserts it
        // at index 0, shifting earlier items down one. For example ids [5,7,9] with 9 become
        // [9,5,7]; if no id matches, the list is unchanged. No refresh happens, so the caller must
        // notify.
        for(int i=0;i<data.size();i++){
            if(data.get(i).getAnswerId()==answerId){
                item = data.get(i);
                data.remove(i);
                data.add(0, item);
                break;
            }
        }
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
        // The position doubles as the id, so ids change whenever setTopDate reorders the list.
        return position;
    }

    private CharacterStyle textStyle = new CharacterStyle() {
        
        @Override
        public void updateDrawState(TextPaint tp) {
            int color = Color.parseColor("#323232");
            tp.setColor(color);
            tp.setUnderlineText(false);
        }
    };

    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        if (convertView == null) {
        	holder = new ViewHolder();
        	convertView = View.inflate(context, R.layout.item_anonymity_question_detail_answer_layout,null);


            holder.distance = (TextView) convertView.findViewById(R.id.distance_and_time);
            
            holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
            
            holder.agree_img  = (ImageView) convertView.findViewById(R.id.agree_img);
            holder.agree_count = (TextView) convertView.findViewById(R.id.agree_count);
            holder.ll_agrees = (LinearLayout) convertView.findViewById(R.id.ll_agrees);
            
            convertView.setTag(holder);
        }else{
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Shows the distance from the stored coordinates, then "|", then the time since creation
        // measured against the current clock.
        holder.distance.setText(CommonUtils.getDistance(data.get(position).getLng(),data.get(position).getLat())+"|"+CommonUtils.getCompareTime(System.currentTimeMillis(),data.get(position).getCreateTime()));

        // Content equal to the literal string "null" is treated as missing, and the text is cleared
        // for it.
        if(!"null".equals(data.get(position).getContent())){
        	// Web URLs and phone numbers both become links; the mask is set before setText so it
        	// takes effect on this text.
        	holder.content_text.setAutoLinkMask(Linkify.WEB_URLS|Linkify.PHONE_NUMBERS);
        	holder.content_text.setText(FaceConversionUtil.getInstace().
        			getExpressionString(context, data.get(position).getContent()));

        	if (holder.content_text.getText() instanceof Spannable) {
        		Spannable spannable = (Spannable) holder.content_text.getText();
        		spannable.setSpan(textStyle, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	}
        }else{
        	// Clearing the text is needed because a recycled row would otherwise keep the previous
        	// answer's content.
        	holder.content_text.setText("");
        }
        
          // Both states set an image, so a recycled row never shows another answer's agree state.
          if(data.get(position).isAgreed()){
              holder.agree_img.setImageResource(R.drawable.item_person_question_answered_is_agree);
          }else{
              holder.agree_img.setImageResource(R.drawable.item_person_question_answered_not_agree);
          }

        
        // The listener is created on every bind so it captures this row's position and answer id,
        // not those of the row the view last showed.
        holder.agree_img.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	itemClickListener.onImgItemclick(position, R.id.agree_img,data.get(position).getAnswerId(),"null",null);
            }
        });
        // A zero count shows a text label instead of a number; any other count is shown as its
        // decimal value.
        if(data.get(position).getAgreeCount()==0){
            holder.agree_count.setText("赞");
        }else{
            holder.agree_count.setText(String.valueOf(data.get(position).getAgreeCount()));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView distance;
        TextView content_text;
        ImageView agree_img;
        TextView agree_count;
        LinearLayout ll_agrees;
    }
}
