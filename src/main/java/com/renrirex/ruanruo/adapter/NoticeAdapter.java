/*
 * Binds an owned list of Notice rows to item_notice_layout views for a list widget. getView reuses
 * rows through a ViewHolder kept as the view tag, picks a default portrait by gender, builds the
 * body with getNoticeText (which prefixes the wording from getCategoryText), shows the time
 * relative to now and toggles the unread dot. Every field of a reused row is set again on each
 * bind, so no value from the row's previous notice can remain.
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

import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice rows: who caused the notice, what happened, when, and a red dot while unread.
 */
public class NoticeAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and handed to the expression converter when the body text is built.
     */
    final Context context;
    /**
     * Final and created empty, so getCount is 0 before anything is added and the reference from
     * getNoticeList always stays the one the adapter reads.
     */
    final List<Notice> noticeList = new ArrayList<Notice>();

    public NoticeAdapter(Context context) {
        this.context = context;
    }

    /**
     * The backing list itself; callers change it and then call notifyDataSetChanged.
     */
    public List<Notice> getNoticeList() {
        return noticeList;
    }

    @Override
    public int getCount() {
        return noticeList.size();
    }

    @Override
    public Notice getItem(int position) {
        return noticeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as id, so ids shift whenever notices are inserted or removed above
        // a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it to the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notice_layout, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.reddot = convertView.findViewById(R.id.icon_reddot);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Notice notice = noticeList.get(position);

        // Gender 2 picks item_renrirex_item_head_default_girl and any other value, 0 included,
        // picks the boy resource. The choice is used both when there is no portrait and as the
        // loader's fallback.
        int defaultPortrait = notice.getGender() == 2 ? R.drawable.item_renrirex_item_head_default_girl
                : R.drawable.item_renrirex_item_head_default_boy;
        // A null or empty portrait sends no request; otherwise the stored portrait is appended to
        // RenrirexApi.URL_PICTURE to form the address.
        if (TextUtils.isEmpty(notice.getPortrait())) {
            holder.icon.setImageResource(defaultPortrait);
        } else {
            ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + notice.getPortrait(), holder.icon, defaultPortrait);
        }
        holder.title.setText(notice.getName());
        holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(context, getNoticeText(notice)));
        holder.time.setText(CommonUtils.getCompareTime(System.currentTimeMillis(), notice.getTime()));
        // Both branches are needed because rows are reused: any unread count above 0 shows the
        // dot, while 0 or below must hide a dot left visible by an earlier notice.
        holder.reddot.setVisibility(notice.getUnread() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * The notice's text after the category wording its notification uses, e.g. "评价了你：好人".
     */
    static String getNoticeText(Notice notice) {
        // Unknown categories get "" here. For example, category 99 with content "hi" returns "hi",
        // and category 12 with null content returns "评论了你的晒晒".
        String wording = getCategoryText(notice.getCategory());
        String content = notice.getContent();
        if (TextUtils.isEmpty(content)) {
            return wording;
        }
        // The separator is the full-width colon, and it is added only when both parts are
        // non-empty.
        return wording.length() > 0 ? wording + "：" + content : content;
    }

    /**
     * What happened, by notice category; "" for categories whose text says it all.
     */
    static String getCategoryText(int category) {
        // Only these seven codes have wording; 13 and every unlisted code fall to the default.
        switch (category) {
            case 11:
                return "邀请看TA的晒晒";
            case 12:
                return "评论了你的晒晒";
            case 14:
                return "评价了你";
            case 30:
                return "评价了你的活动";
            case 31:
                return "邀请你加入活动";
            case 32:
                return "附近有小伙伴召唤哦";
            case 33:
                return "你喜欢的活动更新了";
            default:
                return "";
        }
    }

    /**
     * Holds the views found once per inflated row, so rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        View reddot;
        TextView title;
        TextView content;
        TextView time;
    }
}
