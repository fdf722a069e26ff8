/*
 * Builds a three-column grid of an activity's album pictures and adds it to the given FrameLayout
 * as soon as the object is constructed. The grid adapter reports taps back to this object, which
 * opens ImagePreviewActivity with the tapped picture's url and index.
 */
package com.renrirex.ruanruo.activity.renrirex.pics;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.adapter.ForImagesAdapter;
import com.renrirex.ruanruo.adapter.HasImgItemClicListener;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;

import java.util.Arrays;

public class AllEventImageView implements HasImgItemClicListener{

	private Context context;
	private FrameLayout  mFragment_middleman;
	private ActivityInfo activityInfo;

	public AllEventImageView(Context context,FrameLayout mFragment_middleman,ActivityInfo activityInfo){
		this.context=context;
		this.mFragment_middleman = mFragment_middleman;
		this.activityInfo = activityInfo;
		init();
	}

	private void init(){
		View view = View.inflate(context, R.layout.activity_wall, null);
		MyGridView   img = (MyGridView) view.findViewById(R.id.img);
		img.setNumColumns(3);
		// A ColorDrawable of 0 is fully transparent, so tapped cells show no selector highlight.
		img.setSelector(new ColorDrawable(0));
		ForImagesAdapter mGridadapter = new ForImagesAdapter(context, -1);
		mGridadapter.setData(Arrays.asList(activityInfo.getAlbum()));
		// Cell width is the screen width minus 40 density-scaled pixels, split three ways: a 1080
		// px screen at density 3 gives (1080 - 120) / 3 = 320.
		mGridadapter.setWidth((int) (RenrirexContext.screenWidth - 40 * RenrirexContext.density) / 3);
		mGridadapter.setItemClickListener(this);
		img.setAdapter(mGridadapter);
		mFragment_middleman.addView(view);
	}

	@Override
	public void onImgItemclick(int position, int id,long index,String url,ImageView ic) {
		// position, id and the image view are not used; only url and index go to the preview
		// screen.
		Intent i = new Intent();
		i.putExtra("image", url);
		i.putExtra("index", index);
		i.setClass(context, ImagePreviewActivity.class);
		context.startActivity(i);

	}

}
