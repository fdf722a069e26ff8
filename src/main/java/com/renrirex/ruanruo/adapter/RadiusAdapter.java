/*
 * Shows each string of an array as a tappable label in a cell one third of the screen wide.
 * getView inflates a cell and caches its views in a ViewHolder, and recycled cells reuse that
 * holder. Each label gets a Click that passes the label and its position to the listener given to
 * setOnChangeListener, so the listener must be set before any label is tapped.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;

public class RadiusAdapter extends BaseAdapter {


    private Context mContext = null;
    private String[] radius = null;
    private OnChangeRadiusListener changeListener = null;

    public RadiusAdapter(Context mContext, String[] radius) {
        this.mContext = mContext;
        this.radius = radius;
    }

    public void setOnChangeListener(OnChangeRadiusListener changeListener) {
        this.changeListener = changeListener;
    }


    @Override
    public int getCount() {
        return radius.length;
    }

    @Override
    public Object getItem(int i) {
        return radius[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if(null == contentView) {
            holder = new ViewHolder();
            // The cell is a third of the screen width and the label is 80% of that; for a
            // 1080-pixel-wide screen that is 360 and 288.
            int childWidth = RenrirexContext.screenWidth / 3;
            contentView = LayoutInflater.from(mContext).inflate(R.layout.item_pop_radius, null);
            holder.radius = (TextView) contentView.findViewById(R.id.radius);
            holder.radius.getLayoutParams().width = (int)(childWidth * 0.8);
            holder.parent = (RelativeLayout) contentView.findViewById(R.id.parent);
            holder.parent.getLayoutParams().width = RenrirexContext.screenWidth / 3;
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        // Positions 0 to 2 are centred, and later ones sit at the top, centred horizontally;
        // gravity is set on every bind because a recycled cell keeps its old setting.
        if(position > 2) {
            holder.parent.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        } else {
            holder.parent.setGravity(Gravity.CENTER);
        }
        holder.radius.setText(radius[position]);
        // A fresh Click on each bind makes a recycled label report its current position, not the
        // one it was built for.
        holder.radius.setOnClickListener(new Click(holder.radius, position));
        return contentView;
    }

    class Click implements View.OnClickListener{

        private TextView t = null;
        private int position;

        public Click(TextView t,int position) {
            this.t = t;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            changeListener.onChange(t, position);
        }
    }
    class ViewHolder {
        private TextView radius = null;
        private RelativeLayout parent = null;
    }

    public interface OnChangeRadiusListener {
        public void onChange(TextView t,int position);
    }
}
