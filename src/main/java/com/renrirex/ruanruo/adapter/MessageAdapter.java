/*
 * Binds one session Letter per row: name, portrait, gender icon, a one-line preview, time and an
 * unread badge. Group categories (35 and 49 to 53) take their title and picture from the
 * GroupExtra JSON, use the logo as the default portrait and hide the gender icon. preview turns
 * the last letter's category and content into the text shown. Callers edit the list from getItems
 * and then refresh the adapter.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.info.TemplateNoticeInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Session rows of the message list: one row per chat partner or event group, showing its last
 * letter.
 */
public class MessageAdapter extends BaseAdapter {

    private Context context;
    /**
     * There is no setter, so callers must keep working on this same list object.
     */
    private List<Letter> items = new ArrayList<Letter>();

    public MessageAdapter(Context context) {
        this.context = context;
    }

    /**
     * The backing list itself; callers change it and then call notifyDataSetChanged.
     */
    public List<Letter> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Letter getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_letter_session, parent, false);
            holder = new ViewHolder();
            holder.portrait = (ImageView) convertView.findViewById(R.id.portrait);
            holder.reddot = (TextView) convertView.findViewById(R.id.portrait_reddot);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.sex = (ImageView) convertView.findViewById(R.id.sex);
            holder.time = (TextView) convertView.findViewById(R.id.letter_time);
            holder.content = (TextView) convertView.findViewById(R.id.text_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Letter session = items.get(position);

        String name = session.getName();
        String portrait = session.getPortrait();
        // Gender 2 picks the girl drawables; any other value picks the boy ones.
        int defaultPortrait = session.getGender() == 2 ? R.drawable.item_renrirex_item_head_default_girl
                : R.drawable.item_renrirex_item_head_default_boy;
        if (isGroup(session.getCategory())) {
            // A group row shows the event's title and picture, as the group chat screen does.
            PushMessage.GroupExtra g = TextUtils.isEmpty(session.getGroupExtra()) ? null
                    : RenrirexContext.gson.fromJson(session.getGroupExtra(), PushMessage.GroupExtra.class);
            // Each field overrides the session's value only when it is present, so a group with a
            // title but no picture keeps the session portrait.
            if (g != null && g.gt != null) {
                name = g.gt;
            }
            if (g != null && g.gp != null) {
                portrait = g.gp;
            }
            // Group rows fall back to the logo whatever the gender.
            defaultPortrait = R.drawable.ic_logo;
            holder.sex.setVisibility(View.GONE);
        } else {
            holder.sex.setImageResource(session.getGender() == 2 ? R.drawable.item_renrirex_item_girl
                    : R.drawable.item_renrirex_item_boy);
            holder.sex.setVisibility(View.VISIBLE);
        }
        // An empty or null portrait sets the default drawable directly; otherwise the default is
        // passed to the loader along with the URL.
        if (TextUtils.isEmpty(portrait)) {
            holder.portrait.setImageResource(defaultPortrait);
        } else {
            ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + portrait, holder.portrait, defaultPortrait);
        }
        holder.name.setText(name);
        holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(context, preview(session)));
        // A time of 0 or less shows an empty label.
        holder.time.setText(session.getTime() > 0 ? CommonUtils.getEasyTime(session.getTime(), false) : "");

        if (session.getUnread() > 0) {
            // For example, 7 shows "7", and 100 or more shows "99+".
            holder.reddot.setText(session.getUnread() < 100 ? String.valueOf(session.getUnread()) : "99+");
            holder.reddot.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout, so rows line up with and without
            // it.
            holder.reddot.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private static boolean isGroup(int category) {
        // Categories 49, 51, 52 and 53 are the group forms of 10, 2, 3 and 4, and preview words
        // them the same way.
        return category == 35 || (category >= 49 && category <= 53);
    }

    /**
     * One-line text of the last letter, the same wording as the letter notification.
     */
    private static String preview(Letter letter) {
        String content = letter.getContent();
        // A null content gives an empty preview whatever the category.
        if (content == null) {
            return "";
        }
        String text;
        switch (letter.getCategory()) {
            case 2:
            case 51:
                text = "[图片]";
                break;
            case 5:
                text = "[晒晒]";
                break;
            case 3:
            case 52:
                // For location and link categories, the content is JSON and only one field of it
                // is shown after the tag.
                text = "[位置]" + RenrirexContext.gson.fromJson(content, PoiInfo.class).name;
                break;
            case 4:
            case 53:
                text = "[链接]" + RenrirexContext.gson.fromJson(content, LinkInfo.class).title;
                break;
            case 10:
            case 49:
                text = RenrirexContext.gson.fromJson(content, TemplateNoticeInfo.class).text;
                break;
            default:
                text = content;
                break;
        }
        // The template case can produce null when its text field is absent, and here that becomes
        // "".
        return text == null ? "" : text;
    }

    static class ViewHolder {
        ImageView portrait;
        TextView reddot;
        TextView name;
        ImageView sex;
        TextView time;
        TextView content;
    }
}
