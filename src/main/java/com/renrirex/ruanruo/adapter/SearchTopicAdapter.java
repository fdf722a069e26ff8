/*
 * Backs a list of topics found by search, one row per TopicInfo showing its name and a
 * follow-state icon. The list is held by reference and is replaced or edited through the setters.
 * getView reads it by position and reuses row views through ViewHolder tags. Taps on the name or
 * on the icon area go to the HasImgItemClicListener with the row position, the tapped view id and
 * the row's icon view, so setItemClickListener must be called before any row is tapped.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.info.TopicInfo;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class SearchTopicAdapter extends BaseAdapter {
	private HasImgItemClicListener itemClickListener;
	private Context mcontext = null;
	private List<TopicInfo> data = null;

	public SearchTopicAdapter(Context mcontext) {
		this.mcontext = mcontext;
		data = new ArrayList<TopicInfo>();
	}

	public void setItemClickListener(HasImgItemClicListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later clearListData and addItemData calls
	 * change that same list.
	 */
	public void setListData(List<TopicInfo> data) {
		this.data = data;
	}

	public void clearListData() {
		data.clear();
	}

	public void addItemData(TopicInfo topicInfo) {
		data.add(topicInfo);
	}

	public List<TopicInfo> getListData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public TopicInfo getItem(int position) {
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
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.item_topic_list, null);
			holder.qus_name = (TextView) convertView
					.findViewById(R.id.qus_name);
			holder.check_topic = (ImageView) convertView
					.findViewById(R.id.check_passer);
			holder.check_passer_layout = (LinearLayout) convertView.findViewById(R.id.check_passer_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        final ViewHolder h = holder;
		final TopicInfo topicInfo = data.get(position);

		// Both branches set an icon because a recycled row still shows the previous topic's follow
		// state.
		if (topicInfo.isFollowed()) {
			holder.check_topic
					.setImageResource(R.drawable.ic_search_topic_followed);
		} else {
			holder.check_topic
					.setImageResource(R.drawable.ic_search_topic_unfollowed);
		}

		holder.qus_name.setText(topicInfo.getName());

		holder.check_topic.setTag(this);

		holder.qus_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.qus_name, 0, null, h.check_topic);
			}
		});

		holder.check_passer_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this tap passes the topic id; the name tap above passes 0, so the listener
				// can tell the two apart by view id and needs the id only for the follow toggle.
				itemClickListener.onImgItemclick(position, R.id.check_passer_layout,topicInfo.getTopicId(), null, h.check_topic);
			}
		});


		return convertView;
	}

	static class ViewHolder {
		TextView qus_name;
		ImageView check_topic;
		LinearLayout check_passer_layout;
	}
}
