/*
 * Fills BasePagerAdapter's pages with zoomable picture views, choosing for each list entry whether
 * to load a file path or a URL.
 */
package com.renrirex.ruanruo.touchimageview.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.ViewGroup;

import com.renrirex.ruanruo.touchimageview.touchgallery.TouchView.UrlTouchImageView;

import java.util.List;

/**
 * Pages of zoomable pictures; entries starting with "/" are local files, the others URLs.
 */
public class UrlPagerAdapter extends BasePagerAdapter {

    public UrlPagerAdapter(Context context, List<String> resources) {
        super(context, resources);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is built for each page and none is reused; returning the view itself as the
        // key is what the identity check in isViewFromObject and the cast in destroyItem rely on.
        UrlTouchImageView view = new UrlTouchImageView(context);
        String resource = resources.get(position);
        if (resource.startsWith("/")) {
            view.setPath(resource);
        } else {
            view.setUrl(resource);
        }
        container.addView(view);
        return view;
    }
}
