/*
 * Shows picture paths as square thumbnails sized a quarter of the screen width less viewMargin,
 * loaded through ImageLoaderPhoto.getInstance with Type.LIFO, where the other picture grids shown
 * here use FIFO.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrirex.ruanruo.activity.renrirex.pics.ImageLoaderPhoto;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;

import java.util.List;

public class PicSelectpublishAdapter extends BaseAdapter {

	private Context context;
	private List<String> data;
	private int viewMargin;

	public PicSelectpublishAdapter(Context context,int viewMargin) {
		this.context = context;
		this.viewMargin = viewMargin;
	}

	/**
	 * Data starts out null, so this must come before the view is shown; the list is stored as
	 * given, and addData appends to it without notifying observers.
	 */
	public void setData(List<String> data) {
		this.data = data;
	}

	public void addData(String uri) {
		data.add(uri);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_photo_select,
					null);
			holder.pic = (ImageView) convertView.findViewById(R.id.photo);
			// Applied only when a cell is inflated; e.g. screenWidth 1080 and viewMargin 50 give
			// 1030 / 4 = 257 pixels, the remainder dropped.
			holder.pic.getLayoutParams().width = (RenrirexContext.screenWidth - viewMargin) / 4;
			holder.pic.getLayoutParams().height = (RenrirexContext.screenWidth - viewMargin) / 4;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // Clearing to loading_img before the load stops a recycled cell from briefly showing its
        // previous picture.
        holder.pic.setImageResource(R.drawable.loading_img);
        ImageLoaderPhoto.getInstance(3, ImageLoaderPhoto.Type.LIFO).loadImage(data.get(position), holder.pic,
				false);
		return convertView;
	}

	static class ViewHolder {
		ImageView pic;
	}

}
