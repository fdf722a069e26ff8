/*
 * Callback for image-item clicks, passing resId, position, user id, name and portrait view.
 */
package com.renrirex.ruanruo.adapter;

import android.widget.ImageView;

public interface HasImgItemClicListener {
    void onImgItemclick(int resId, int position, long userId, String name, ImageView portrait);
}
