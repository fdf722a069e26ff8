/*
 * Shows a list of picture paths as album cells; the entries "", " " and "add" become an
 * add-picture cell. Paths starting with "/" load as local files at full size, and other paths load
 * from the picture server as thumbnails. The adapter holds its own copy of the strings, and
 * getView inflates a new view on every call instead of reusing convertView.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
    private List<String> imageList;

    private ImageLoader loader;
    private Context context;

    private Bitmap bitmap = null;

    /**
     * Copies the given strings, so later changes to the caller's list do not reach the adapter.
     */
    public GalleryAdapter(List<String> list, Context cx) {
        context = cx;
        loader = ImageLoader.getInstance();
        imageList = new ArrayList<String>();
        imageList.addAll(list);
    }

    /**
     * Replaces the whole list with a copy of the given one rather than appending; callers still
     * need to call notifyDataSetChanged.
     */
    public void addDatas(List<String> list) {
        imageList = new ArrayList<String>();
        imageList.addAll(list);
    }

    public void clearDatas() {
        imageList.clear();
    }

    public List<String> getList() {
        return imageList;
    }

    public int getCount() {
        return imageList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.photo_album_item, null);
        // "", " " and "add" all go to the placeholder branch; every other string is treated as a
        // picture path.
        if (!(imageList.get(position).equals("") || imageList.get(position).equals(" ")) && !"add".equals(imageList.get(position))) {
            ImageView imageView = (ImageView) view.findViewById(R.id.photo);
            // paths starting with "/" are local files, others are server picture names
            if (imageList.get(position).startsWith("/")) {
                loader.loadOriginalPicture(imageList.get(position), imageView, R.drawable.pic_loading, null);
            } else {
                loader.loadSmallPicture(RenrirexApi.URL_PICTURE + imageList.get(position), imageView, R.drawable.pic_loading);
            }
        } else {
            ImageView imageView = (ImageView) view.findViewById(R.id.photo);
            // The add-album drawable is decoded again for each placeholder cell and kept in the
            // bitmap field.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_album);
            imageView.setTag("item0_pic.jpg");
            imageView.setImageBitmap(bitmap);
        }
        return view;
    }
}
