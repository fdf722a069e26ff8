/*
 * Binds a feed of RenriRexInfo posts to rows. Each row shows the author's avatar and name,
 * distance and age, the first attached picture, text with emoticons and links, a topic and two
 * action icons. getView rebuilds every listener on each bind, capturing the row position and
 * reading data.get(position) only when tapped, so a click reports whatever item sits at that index
 * at that moment. The adapter keeps the list it is given, not a copy, so the caller and the
 * adapter see each other's changes. Every listener calls itemClickListener directly, so it must be
 * set before rows can be tapped.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * Feed of RenriRexInfo rows. Each click goes to the HasImgItemClicListener with the position, a view
 * id, an id or 0, an optional string and an optional view.
 */
public class EventShowAdapter extends BaseAdapter {

    private Context context;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private List<RenriRexInfo> data;
    private HasImgItemClicListener itemClickListener;
    /**
     * Greys the whole intro text and removes underlines, so URLs found by the auto-link mask keep
     * their link spans but look like the rest of the text.
     */
    private CharacterStyle textStyle = new CharacterStyle() {

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#666666"));
            tp.setUnderlineText(false);// 去掉下划线
        }

    };
    Handler mHandler = new Handler();

    public EventShowAdapter(Context context, List<RenriRexInfo> data) {
        this.context = context;
        this.data = data;
    }

    public void setItemClickListener(HasImgItemClicListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Replaces the list reference; later clear and add calls change this new list. None of the
     * mutators call notifyDataSetChanged.
     */
    public void setListData(List<RenriRexInfo> dd) {
        data = dd;
    }

    public void clearListData() {
        data.clear();
    }

    public void addItemData(RenriRexInfo d) {
        data.add(d);
    }

    /**
     * addItemDatas 添加多个数据
     */
    public void addItemDatas(List<RenriRexInfo> ds) {
        int size = ds.size();
        for (int i = 0; i < size; ++i) {
            data.add(ds.get(i));
        }
    }

    /**
     * getListData 获取列表数据
     */

    public List<RenriRexInfo> getListData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Adds num to the stored answer count and refreshes the list. A negative num lowers it; for
     * example a count of 5 with num -1 becomes 4.
     */
    public void changeAnswerCount(int position, int num) {
        data.get(position).setAnswerCount(data.get(position).getAnswerCount() + num);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_event_show_list_layout, null);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.head = (ImageView) convertView.findViewById(R.id.head);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.genders = (ImageView) convertView.findViewById(R.id.genders);
            holder.distance = (TextView) convertView.findViewById(R.id.distance_and_time);
            holder.signature = (TextView) convertView.findViewById(R.id.signature);
            holder.intro = (TextView) convertView.findViewById(R.id.intro);
            holder.contentImgs = (LinearLayout) convertView.findViewById(R.id.content_imgs);
            holder.showTopic = (TextView) convertView.findViewById(R.id.show_topic);
            holder.showMessage = (ImageView) convertView.findViewById(R.id.show_message_img);
            holder.showDing = (ImageView) convertView.findViewById(R.id.show_d_img);
            holder.talentStatus = (ImageView) convertView.findViewById(R.id.iv_v);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ViewHolder h = holder;

        // A tap on the row container reports the post's question id.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.container, data.get(position).getQuestionId(), null, null);
            }
        });

        // A null portrait, the literal string "null", or an anonymous post shows a default avatar:
        // gender 2 gets the girl image, any other value the boy image.
        if (data.get(position).getPortrait() == null || data.get(position).getPortrait().equals("null") || data.get(position).isAnonymous()) {
            if (data.get(position).getGender() == 2) {
                holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
            } else {
                holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
            }
        } else {
            // The loading placeholder follows the same gender rule as the defaults above.
            if (data.get(position).getGender() == 2) {
                imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + data.get(position).getPortrait(), holder.head,
                        R.drawable.item_renrirex_item_head_default_girl);
            } else {
                imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + data.get(position).getPortrait(), holder.head,
                        R.drawable.item_renrirex_item_head_default_boy);
            }
        }
        // A tap on the avatar reports the author's user id; a tap on the name, below, reports 0.
        holder.head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.head, data.get(position).getUserid(), null, null);
            }
        });

        // getNickName() must not be null because equals is called on it. Anonymous posts and the
        // name "null" display as "renrirex".
        if (data.get(position).getNickName().equals("null") || data.get(position).isAnonymous()) {
            holder.name.setText("renrirex");
        } else {
            holder.name.setText(data.get(position).getNickName());
        }
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.name, 0, null, null);
            }
        });

        // Shows distance and relative age joined by "|". The age is measured against the clock at
        // bind time, so it only changes when the row is rebound.
        holder.distance.setText(CommonUtils.getDistance(data.get(position).getLng(), data.get(position).getLat()) + "|"
                + CommonUtils.getCompareTime(System.currentTimeMillis(), data.get(position).getCreateTime()));

        // Recycled rows keep the previous post's picture views, so the container is emptied before
        // this post's picture is added.
        holder.contentImgs.removeAllViews();
        // Only the first picture is shown, however many the post has.
        if (data.get(position).getPics() != null && data.get(position).getPics().size() > 0) {
            View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
            holder.contentImgs.addView(view);
            final ImageView img = (ImageView) view.findViewById(R.id.img);
            // The image is a square as wide as the screen less a 20dp margin; for example, if 20dp
            // is 60px on a 1080px-wide screen, each side is 1020px.
            double larger = RenrirexContext.screenWidth - DpUtil.dip2px(context, 20);
            img.getLayoutParams().height = (int) (larger);
            img.getLayoutParams().width = (int) larger;
            imageLoader.loadOriginalPicture(RenrirexApi.URL_PICTURE + data.get(position).getPics().get(0), img,
                    R.drawable.pic_loading, null);

            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The tap forwards the first picture's stored name, without the URL_PICTURE
                    // prefix.
                    itemClickListener.onImgItemclick(position, R.id.content_imgs, 0, data.get(position).getPics().get(0), null);
                }
            });
        }

        // Null, empty or "null" content hides the text view entirely.
        if (data.get(position).getContent() == null || data.get(position).getContent().equals("") || data.get(position).getContent().equals("null")) {
            holder.intro.setVisibility(View.GONE);
        } else {
            holder.intro.setVisibility(View.VISIBLE);
            // The link mask is set before setText so URLs are detected when the text is assigned.
            holder.intro.setAutoLinkMask(Linkify.WEB_URLS);
            holder.intro.setText(FaceConversionUtil.getInstace().getExpressionString(context, data.get(position).getContent()));
            // The grey style is applied only when the text is Spannable, and then across its whole
            // length.
            if (holder.intro.getText() instanceof Spannable) {
                Spannable s = (Spannable) holder.intro.getText();
                s.setSpan(textStyle, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

        }

        // The post's author sees a delete icon and others see a message icon. Both icons report
        // the same view id and question id, so the listener must decide which action applies.
        if (data.get(position).getUserid() == RenrirexContext.getPersonInfo().getUserId()) {
            holder.showMessage.setImageResource(R.drawable.ic_show_delete);
        } else {
            holder.showMessage.setImageResource(R.drawable.ic_show_message);
        }
        holder.showMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                itemClickListener.onImgItemclick(position, R.id.unsure_right_layout, data.get(position).getQuestionId(), null, null);
            }
        });
        IsPlusV(holder, data.get(position));

        // The icon reflects isSameAsk; the tap also passes the icon view so the listener can
        // change it in place.
        if (data.get(position).isSameAsk()) {
            holder.showDing.setImageResource(R.drawable.ic_same_ask);
        } else {
            holder.showDing.setImageResource(R.drawable.ic_unsame_ask);
        }
        holder.showDing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                itemClickListener.onImgItemclick(position, R.id.show_d_img, data.get(position).getQuestionId(), null, h.showDing);
            }
        });


        // Null, empty or "null" topics show as blank text.
        if (data.get(position).getTopic() == null || data.get(position).getTopic().equals("") || data.get(position).getTopic().equals("null")) {
            holder.showTopic.setText("");

        } else {
            // Topics longer than ten characters are cut; for example a 12-character topic shows
            // its first 10 characters plus "...".
            if (data.get(position).getTopic().length() > 10) {
                holder.showTopic.setText(data.get(position).getTopic().substring(0, 10) + "...");
            } else {
                holder.showTopic.setText(data.get(position).getTopic());
            }

        }
        holder.showTopic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blank topics send no event; otherwise the full, uncut topic string is passed.
                if (data.get(position).getTopic() != null && !data.get(position).getTopic().equals("") && !data.get(position).getTopic().equals("null")) {
                    itemClickListener.onImgItemclick(position, R.id.show_topic, 0, data.get(position).getTopic(), null);
                }

            }
        });

        return convertView;
    }

    static class ViewHolder {
        RelativeLayout container;
        ImageView head;
        TextView name;
        ImageView genders;
        TextView distance;
        TextView signature;
        TextView intro;
        LinearLayout contentImgs;
        TextView showTopic;
        ImageView showMessage;
        ImageView showDing;
        ImageView talentStatus;
    }

    /**
     * Shows the badge for talent status 1 and hides it for 0; any other value leaves the
     * visibility the recycled row already had.
     */
    private void IsPlusV(ViewHolder holder, RenriRexInfo renriRexInfo) {
        switch (renriRexInfo.getTalentStatus()) {
            case 0:
                holder.talentStatus.setVisibility(View.GONE);
                break;
            case 1:
                holder.talentStatus.setVisibility(View.VISIBLE);
                break;
        }

    }

}
