/*
 * Binds picture names to square cells of a list row's GridView. Each name is loaded as a small
 * picture from RenrirexApi.URL_PICTURE plus the name. setData swaps the list and refreshes the
 * grid. cellSize picks the cell side from setWidth, or else from the grid's width. A tap forwards
 * the row, the index and all the names to the listener.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture grid of one list row. A tap reports the row, the picture index and all picture names
 * joined by spaces, which is what ImagePreviewActivity reads as "image" and "index".
 */
public class ForImagesAdapter extends BaseAdapter {

    private Context context;
    private int rowPosition;
    /**
     * Never null, because setData replaces null with an empty list.
     */
    private List<String> data = new ArrayList<String>();
    /**
     * 0 means unset, and cellSize then derives the side from the grid.
     */
    private int width = 0;
    private HasImgItemClicListener itemClickListener;

    public ForImagesAdapter(Context context, int rowPosition) {
        this.context = context;
        this.rowPosition = rowPosition;
    }

    public void setData(List<String> data) {
        this.data = data == null ? new ArrayList<String>() : data;
        notifyDataSetChanged();
    }

    /**
     * Side of each square cell in pixels. Without it the cell takes the grid's column width.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setItemClickListener(HasImgItemClicListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_renrirex_pic_grid, parent, false);
        }
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.pic);
        // A size of 0 leaves the cell's layout params as inflated.
        int size = cellSize(parent);
        if (size > 0) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.width = size;
            lp.height = size;
            imageView.setLayoutParams(lp);
        }
        ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + data.get(position), imageView, R.drawable.pic_loading);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap does nothing.
                if (itemClickListener != null) {
                    // For example, names ["a.jpg", "b.jpg"] with the second one tapped send "a.jpg
                    // b.jpg" and index 1.
                    itemClickListener.onImgItemclick(rowPosition, R.id.content_imgs, position,
                            TextUtils.join(" ", data), imageView);
                }
            }
        });
        return convertView;
    }

    private int cellSize(ViewGroup parent) {
        if (width > 0) {
            return width;
        }
        // Callers size the grid through its layout params before it is laid out.
        if (parent instanceof GridView) {
            GridView grid = (GridView) parent;
            // At least one column is assumed, which keeps the division below from dividing by
            // zero.
            int columns = Math.max(grid.getNumColumns(), 1);
            // A fixed width in the layout params wins over the measured width, which is 0 before
            // the grid's first layout.
            int gridWidth = grid.getLayoutParams() != null && grid.getLayoutParams().width > 0
                    ? grid.getLayoutParams().width : grid.getWidth();
            if (gridWidth > 0) {
                // The gaps between columns are removed, then the rest is split evenly. For
                // example, width 300, 3 columns and spacing 6 give (300 − 12) / 3 = 96.
                return (gridWidth - (columns - 1) * grid.getHorizontalSpacing()) / columns;
            }
        }
        // 0 tells getView to keep the cell's own size.
        return 0;
    }
}
