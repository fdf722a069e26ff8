/*
 * Shows one portrait per item in an AdapterView, backed by a list of picture paths. getView
 * inflates item_head_album_item only when no row is given to reuse. An empty or null path shows
 * the default boy head directly. Any other path is loaded through ImageLoader under
 * RenrirexApi.URL_PICTURE, with the same default drawable handed to the loader.
 */
package com.renrirex.ruanruo.activity.event;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;

/**
 * Portraits of an event's members in the detail screen's horizontal strip. Item i is member i of
 * the event, so the screen's item clicks map straight to its member list.
 */
public class EventjoinHeadAdapter extends BaseAdapter {

    /**
     * The caller's list is stored as given; once it changes, notifyDataSetChanged is needed before
     * the view shows the change.
     */
    private ArrayList<String> portraits;
    private Context context;

    public EventjoinHeadAdapter(ArrayList<String> portraits, Context context) {
        this.portraits = portraits;
        this.context = context;
    }

    @Override
    public int getCount() {
        return portraits.size();
    }

    @Override
    public String getItem(int position) {
        return portraits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are only stable while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_head_album_item, parent, false);
        }
        ImageView head = (ImageView) convertView.findViewById(R.id.head);
        String portrait = portraits.get(position);
        // TextUtils.isEmpty covers both null and "".
        if (TextUtils.isEmpty(portrait)) {
            head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
        } else {
            // The stored path is relative: it is appended to RenrirexApi.URL_PICTURE, e.g. "a.jpg"
            // becomes URL_PICTURE + "a.jpg".
            ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + portrait, head,
                    R.drawable.item_renrirex_item_head_default_boy);
        }
        return convertView;
    }
}
