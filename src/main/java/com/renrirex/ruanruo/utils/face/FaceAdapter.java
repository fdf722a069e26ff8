/*
 * Adapts a list of Emoji to grid cells. Each cell inflates item_face once and is then reused, and
 * its image shows the emoji's drawable id or nothing.
 */
package com.renrirex.ruanruo.utils.face;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravivan.renrirex.R;

import java.util.List;

/**
 * One page of the face grid. Blank padding cells have id 0 and show nothing.
 */
public class FaceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Emoji> data;

    public FaceAdapter(Context context, List<Emoji> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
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
        // The position doubles as the id, so ids follow the list order and not the faces.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_face, parent, false);
        }
        ImageView face = (ImageView) convertView.findViewById(R.id.item_iv_face);
        Emoji emoji = data.get(position);
        // A recycled cell may still show another face, so a blank cell clears its image instead of
        // leaving the old one.
        if (emoji.getId() == 0) {
            face.setImageDrawable(null);
        } else {
            face.setImageResource(emoji.getId());
        }
        return convertView;
    }
}
