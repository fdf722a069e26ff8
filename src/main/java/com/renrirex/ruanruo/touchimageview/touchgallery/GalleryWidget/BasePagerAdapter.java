/*
 * Provides the paging logic shared by picture galleries. Subclasses build each page view in
 * instantiateItem, add it and return it. This class counts the pages from the list, removes page
 * views, matches views to their keys by identity, and reports each change of the page the pager
 * marks as primary.
 */
package com.renrirex.ruanruo.touchimageview.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a list of picture addresses, one view per page, telling a listener when
 * another page becomes the current one.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    protected final Context context;
    protected final List<String> resources;
    /**
     * Starts at -1, which no page has, so the first setPrimaryItem call, usually for page 0,
     * always reaches the listener.
     */
    private int currentPosition = -1;
    private OnItemChangeListener onItemChangeListener;

    public BasePagerAdapter(Context context, List<String> resources) {
        this.context = context;
        this.resources = resources;
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        onItemChangeListener = listener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls setPrimaryItem on every layout pass, not only when the page changes;
        // this check turns those repeated calls into one callback per change.
        if (position != currentPosition) {
            currentPosition = position;
            if (onItemChangeListener != null) {
                onItemChangeListener.onItemChange(position);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast works only because subclasses return the page view itself as the key from
        // instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Read live from the list; after changing the list, notifyDataSetChanged must be called,
        // as PagerAdapter requires.
        return resources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
