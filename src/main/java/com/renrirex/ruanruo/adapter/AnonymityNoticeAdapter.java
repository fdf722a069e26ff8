/*
 * A NoticeAdapter subclass that replaces only getView, binding each notice from the inherited
 * noticeList into its own row layout. The row holder is cached in the view tag.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.info.Notice;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.dravivan.renrirex.R;

/**
 * Anonymous notice rows, on the notice list of NoticeAdapter. The sender stays hidden: the row shows what happened, the text and the
 * time, and its icon marks it unread.
 */
public class AnonymityNoticeAdapter extends NoticeAdapter {

    public AnonymityNoticeAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_anonymity_notice_layout, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.notice_title);
            holder.content = (TextView) convertView.findViewById(R.id.notice_content);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Notice notice = noticeList.get(position);

        // Any unread count above 0 picks the unread icon.
        holder.icon.setImageResource(notice.getUnread() > 0 ? R.drawable.anonymity_msg_unread : R.drawable.anonymity_msg_normal);
        String title = NoticeAdapter.getCategoryText(notice.getCategory());
        // An empty category text falls back to the generic anonymous-message title.
        holder.title.setText(title.length() > 0 ? title : "匿名消息");
        // A null content becomes "" before expression conversion.
        String content = notice.getContent() == null ? "" : notice.getContent();
        holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(context, content));
        // The time is shown relative to the current clock, as produced by
        // CommonUtils.getCompareTime.
        holder.time.setText(CommonUtils.getCompareTime(System.currentTimeMillis(), notice.getTime()));
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView content;
        TextView time;
    }
}
