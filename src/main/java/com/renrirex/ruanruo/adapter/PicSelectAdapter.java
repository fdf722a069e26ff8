/*
 * Shows picture paths as square thumbnails, each a quarter of the screen width less marginWidth,
 * loaded through ImageLoaderPhoto.getInstance with Type.FIFO.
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

public class PicSelectAdapter extends BaseAdapter {

	private Context context;
	private List<String> data;
	private int marginWidth;

	public PicSelectAdapter(Context context, int marginWidth) {
		this.context = context;
		this.marginWidth = marginWidth;
	}

	/**
	 * Must be called before the view is shown, since data stays null until then; the list is
	 * stored as given, so addData also appends to the caller's list, and neither call notifies
	 * observers.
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
			// Size is set only at inflation and recycled cells keep it; integer division
			// truncates, e.g. screenWidth 1080 and marginWidth 40 give 260 pixels.
			holder.pic.getLayoutParams().width = (RenrirexContext.screenWidth - marginWidth) / 4;
			holder.pic.getLayoutParams().height = (RenrirexContext.screenWidth - marginWidth) / 4;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        // Resetting to loading_img first keeps a recycled cell from showing its old picture until
        // the new load ends.
        holder.pic.setImageResource(R.drawable.loading_img);
		ImageLoaderPhoto.getInstance(3, ImageLoaderPhoto.Type.FIFO).loadImage(data.get(position), holder.pic,
				false);
		return convertView;
	}

	static class ViewHolder {
		ImageView pic;
	}
}
