/*
 * Shows picture paths as square thumbnails whose side is a quarter of the screen width less
 * marginWidth, each loaded through ImageLoaderPhoto.getInstance with Type.FIFO.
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

/**
 * Description: 评论时图片选择
 */
public class PicSelectEvaluteAdapter extends BaseAdapter {

	private Context context;
	private List<String> data;
	private int marginWidth;

	public PicSelectEvaluteAdapter(Context context, int marginWidth) {
		this.context = context;
		this.marginWidth = marginWidth;
	}

	/**
	 * Must run before the view is shown because data is null until then; the list is kept by
	 * reference, so addData grows the caller's list too, and neither method triggers a redraw.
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
			// Width and height are fixed once, at inflation; e.g. screenWidth 720 and marginWidth
			// 30 give 690 / 4 = 172 pixels after truncation.
			holder.pic.getLayoutParams().width = (RenrirexContext.screenWidth - marginWidth) / 4;
			holder.pic.getLayoutParams().height = (RenrirexContext.screenWidth - marginWidth) / 4;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set before each load so a reused cell never shows the picture it held
		// before.
		holder.pic.setImageResource(R.drawable.loading_img);
		ImageLoaderPhoto.getInstance(3, ImageLoaderPhoto.Type.FIFO).loadImage(data.get(position), holder.pic,
				false);
		return convertView;
	}

	static class ViewHolder {
		ImageView pic;
	}
}
