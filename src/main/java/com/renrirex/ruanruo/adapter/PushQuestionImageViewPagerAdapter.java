/*
 * Shows a list of picture paths in a ViewPager, with one full-size ImageView made in
 * instantiateItem and removed in destroyItem. setData replaces the list and notifies the pager.
 * Because getItemPosition returns POSITION_NONE, every page is rebuilt after each change.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrirex.ruanruo.utils.ImageLoader;
import com.dravivan.renrirex.R;

import java.util.ArrayList;

/**
 * Pages of the pictures picked for a new post, one local file per page.
 */
public class PushQuestionImageViewPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Starts empty so getCount returns 0 before setData is called.
     */
    private ArrayList<String> data = new ArrayList<String>();

    public PushQuestionImageViewPagerAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<String> data) {
        // Null becomes a new empty list; otherwise the caller's list itself is kept, so changes
        // the caller makes to it later show up after the next notify.
        this.data = data == null ? new ArrayList<String>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Without POSITION_NONE, the pager would keep pages for removed or reordered pictures on
        // screen after notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // pic_loading is shown until the picture at that path has loaded.
        ImageLoader.getInstance().loadOriginalPicture(data.get(position), imageView, R.drawable.pic_loading, null);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the ImageView returned by instantiateItem.
        return view == object;
    }
}
