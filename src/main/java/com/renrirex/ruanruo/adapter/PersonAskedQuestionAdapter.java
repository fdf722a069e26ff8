/*
 * Binds a list of RenriRexInfo questions to the rows of a list view. Each row shows the asker's
 * avatar and name, a distance-and-age line, at most one picture, the question text with web links,
 * a message or delete icon, a same-ask icon and a shortened topic. The list is held by reference
 * and changed in place by the add and clear methods. getView recycles rows through a ViewHolder
 * stored as the view tag and rebinds every widget on each call. Every tap goes to the single
 * HasImgItemClicListener with the row position and a view id naming the widget that was hit.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.DpUtil;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.List;

public class PersonAskedQuestionAdapter extends BaseAdapter {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Must be set before any row is tapped, since every click handler built in getView calls it
     * directly.
     */
    private HasImgItemClicListener itemClickListener;
    /**
     * Span laid over the whole intro text in getView to draw it in color #666666 with underlining
     * turned off.
     */
    private CharacterStyle textStyle = new CharacterStyle() {

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#666666"));
            tp.setUnderlineText(false);
        }
    };
    /**
     * Kept by reference: the constructor and setListData store the given list itself, so
     * clearListData, addItemData and addItemDatas change the caller's list as well.
     */
    private List<RenriRexInfo> data;
    private Context context;

    public PersonAskedQuestionAdapter(Context context,
                                      List<RenriRexInfo> data) {
        this.context = context;
        this.data = data;
    }

    public void setItemClickListener(
            HasImgItemClicListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Swaps in a new list without calling notifyDataSetChanged, so the caller must call it for the
     * rows to redraw; the same holds for the clear and add methods.
     */
    public void setListData(List<RenriRexInfo> list) {
        this.data = list;
    }

    public void clearListData() {
        data.clear();
    }

    public void addItemData(RenriRexInfo item) {
        data.add(item);
    }


    public void addItemDatas(List<RenriRexInfo> items) {
        int len = items.size();
        for (int i = 0; i < len; i++) {
            data.add(items.get(i));
        }
    }

    public List<RenriRexInfo> getListData() {
        return data;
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
        return position;
    }

    /**
     * Adds answerCount to the stored count rather than replacing it, e.g. a stored 5 and an
     * answerCount of -1 give 4, then redraws the list.
     */
    public void forAnswerCountChange(int position, int answerCount) {
        data.get(position).setAnswerCount(
                data.get(position).getAnswerCount() + answerCount);
        notifyDataSetChanged();
    }

    /**
     * Reuses convertView and the ViewHolder in its tag when one is given, otherwise inflates
     * item_event_show_list_layout and caches its widgets; every widget below is rebound on each
     * call because a recycled row still holds the previous item's values and listeners.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ViewHolder boundHolder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context,
                    R.layout.item_event_show_list_layout, null);
            holder.head = (ImageView) convertView.findViewById(R.id.head);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.genders = (ImageView) convertView
                    .findViewById(R.id.genders);
            holder.distance = (TextView) convertView
                    .findViewById(R.id.distance_and_time);
            holder.signature = (TextView) convertView
                    .findViewById(R.id.signature);
            holder.intro = (TextView) convertView.findViewById(R.id.intro);
            holder.contentImgs = (LinearLayout) convertView
                    .findViewById(R.id.content_imgs);
            holder.showTopic = (TextView) convertView
                    .findViewById(R.id.show_topic);
            holder.showMessage = (ImageView) convertView
                    .findViewById(R.id.show_message_img);
            holder.showDing = (ImageView) convertView.findViewById(R.id.show_d_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final copy of the holder so the same-ask click handler below can capture it.
        boundHolder = holder;
        // An avatar URL is loaded only when a portrait exists, is not the string "null" and the
        // question is not anonymous; gender value 2 pairs it with the
        // item_renrirex_item_head_default_girl drawable and any other value with the _boy one, and
        // the same choice sets the drawable directly when no URL is loaded.
        if (data.get(position).getPortrait() != null
                && !data.get(position).getPortrait().equals("null") && !data.get(position).isAnonymous()) {
            if (data.get(position).getGender() == 2) {
                imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
                                + data.get(position).getPortrait(), holder.head,
                        R.drawable.item_renrirex_item_head_default_girl);
            } else {
                imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
                                + data.get(position).getPortrait(), holder.head,
                        R.drawable.item_renrirex_item_head_default_boy);
            }
        } else {
            if (data.get(position).getGender() == 2) {
                holder.head
                        .setImageResource(R.drawable.item_renrirex_item_head_default_girl);
            } else {
                holder.head
                        .setImageResource(R.drawable.item_renrirex_item_head_default_boy);
            }
        }
        // Avatar taps report the asker's userid as the third argument, anonymous rows included;
        // name taps below report 0 instead.
        holder.head.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                itemClickListener.onImgItemclick(position, R.id.head, data.get(position).getUserid(), null, null);
            }
        });
        // Anonymous askers and a nickname of "null" both show the fixed name "renrirex".
        if (data.get(position).getNickName().equals("null") || data.get(position).isAnonymous()) {
            holder.name.setText("renrirex");
        } else {
            holder.name.setText(data.get(position).getNickName());
        }
        holder.name.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                itemClickListener.onImgItemclick(position, R.id.name, 0, null, null);
            }
        });
        //距离
        holder.distance.setText(CommonUtils.getDistance(
                data.get(position).getLng(), data.get(position).getLat())
                + "|"
                + CommonUtils.getCompareTime(System.currentTimeMillis(), data
                .get(position).getCreateTime()));
        // Picture views are added on each bind, so those left in a recycled row are removed first;
        // only the first entry of getPics is then shown, however many there are.
        holder.contentImgs.removeAllViews();
        if (data.get(position).getPics() != null
                && data.get(position).getPics().size() > 0) {
            View imgView = View.inflate(context,
                    R.layout.renrirex_listview_content_img_one, null);
            holder.contentImgs.addView(imgView);
            ImageView img = (ImageView) imgView.findViewById(R.id.img);
            // The picture is a square whose side is screenWidth minus DpUtil.dip2px(context, 20);
            // if that call gives 60 on a 1080-pixel screen, the side is 1020.
            double val = RenrirexContext.screenWidth - DpUtil.dip2px(context, 20);
            img.getLayoutParams().height = (int) val;
            img.getLayoutParams().width = (int) val;
            imageLoader.loadOriginalPicture(RenrirexApi.URL_PICTURE
                    + data.get(position).getPics().get(0), img, R.drawable.pic_loading, null);
            // Picture taps pass the first picture's path, without the URL_PICTURE prefix, as the
            // fourth argument.
            img.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    itemClickListener.onImgItemclick(position,
                            R.id.content_imgs, 0, data.get(position).getPics()
                                    .get(0), null);
                }
            });
        }
        // Text counts as missing when it is null, empty or the string "null", and the intro view
        // is then hidden.
        if (data.get(position).getContent() != null
                && !data.get(position).getContent().equals("")
                && !data.get(position).getContent().equals("null")) {
            holder.intro.setVisibility(View.VISIBLE);
            // The link mask is set before setText because TextView applies autoLink when text is
            // set, turning web URLs in the string from FaceConversionUtil into links.
            holder.intro.setAutoLinkMask(Linkify.WEB_URLS);
            holder.intro.setText(FaceConversionUtil.getInstace()
                    .getExpressionString(context,
                            data.get(position).getContent()));
            // The style span can be added only when the stored text is Spannable; spanning 0 to
            // its length covers every character.
            if (holder.intro.getText() instanceof Spannable) {
                Spannable s = (Spannable) holder.intro.getText();
                s.setSpan(textStyle, 0, s.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            holder.intro.setVisibility(View.GONE);
        }
        //处理消息
        if (data.get(position).getUserid() == RenrirexContext.getPersonInfo().getUserId()) {
            // A question whose userid equals the signed-in user's id shows the delete icon and any
            // other the message icon; both report R.id.unsure_right_layout and the question id
            // when tapped, so the listener has to tell them apart itself.
            holder.showMessage.setImageResource(R.drawable.ic_show_delete);
        } else {
            holder.showMessage.setImageResource(R.drawable.ic_show_message);
        }
        holder.showMessage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.unsure_right_layout, data.get(position).getQuestionId(), null, null);
            }
        });
        //处理判断
        if (data.get(position).isSameAsk()) {
            // The icon reflects isSameAsk at bind time.
            holder.showDing.setImageResource(R.drawable.ic_same_ask);
        } else {
            holder.showDing.setImageResource(R.drawable.ic_unsame_ask);
        }

        // Passes the question id and the image view itself, so the listener can change the icon
        // without waiting for a rebind.
        holder.showDing.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.show_d_img, data.get(position).getQuestionId(), null, boundHolder.showDing);
            }
        });


        //处理话题
        if (data.get(position).getTopic() != null
                && !data.get(position).getTopic().equals("") && !data.get(position).getTopic().equals("null")) {
            // Topics longer than 10 characters show their first 10 plus "...", e.g. a 12-character
            // topic becomes 13 characters; a null, empty or "null" topic shows nothing.
            if (data.get(position).getTopic().length() > 10) {
                holder.showTopic.setText(data.get(position).getTopic()
                        .substring(0, 10) + "...");
            } else {
                holder.showTopic.setText(data.get(position)
                        .getTopic());
            }
        } else {
            holder.showTopic.setText("");
        }
        holder.showTopic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The topic is read again at tap time and the click fires only for a real topic,
                // passing the full, untruncated text.
                if (data.get(position).getTopic() != null) {
                    if (!data.get(position).getTopic().equals("")
                            && !data.get(position).getTopic().equals("null")) {
                        itemClickListener
                                .onImgItemclick(position,
                                        R.id.show_topic,
                                        0,
                                        data.get(position)
                                                .getTopic(), null);
                    }
                }
            }
        });
        return convertView;
    }


    /**
     * Caches the row's widgets so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView head;
        ImageView genders;
        TextView name;
        TextView distance;
        TextView signature;
        TextView intro;
        LinearLayout contentImgs;
        ImageView showDing;
        TextView showTopic;
        ImageView showMessage;
    }


}
