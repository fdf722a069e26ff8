package com.renrirex.ruanruo.touchimageview.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager for UrlPagerAdapter. A zoomed page keeps the drag for itself through
 * canScrollHorizontally, and a pinch through requestDisallowInterceptTouchEvent.
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
