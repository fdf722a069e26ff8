/*
 * Lists PoiInfo entries by name and address and marks the row at checkedPosition with a check
 * image. LocateActivity serves only as the context for inflating rows. setItems has to be called
 * before the list is shown, because items starts out null.
 */
package com.renrirex.ruanruo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.info.PoiInfo;
import com.dravivan.renrirex.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

	private List<PoiInfo> items;
	/**
	 * Starts at 0, so the first entry is marked until setCheckedPosition picks another; changing
	 * it does not redraw, so the caller must call notifyDataSetChanged.
	 */
	private int checkedPosition = 0;
	private LocateActivity context;

	public PoiAdapter(LocateActivity context) {
		this.context = context;
	}

	public int getCount() {
		return items.size();
	}

	public PoiInfo getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_poi_layout, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.poi_name);
			holder.addrView = (TextView) convertView.findViewById(R.id.poi_addr);
			holder.checked = (ImageView) convertView.findViewById(R.id.checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PoiInfo poi = items.get(position);
		holder.nameView.setText(poi.name);
		holder.addrView.setText(poi.address);
		// A parent list whose tag under key R.string.app_name is "search" never shows a mark;
		// calling equals on the literal keeps a missing tag from throwing.
		if (position == checkedPosition && !"search".equals(parent.getTag(R.string.app_name))) {
			holder.checked.setVisibility(View.VISIBLE);
		} else {
			holder.checked.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView addrView;
		ImageView checked;
	}

	public List<PoiInfo> getItems() {
		return items;
	}

	public void setItems(List<PoiInfo> items) {
		this.items = items;
	}

	public int getCheckedPosition() {
		return checkedPosition;
	}

	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}
}
