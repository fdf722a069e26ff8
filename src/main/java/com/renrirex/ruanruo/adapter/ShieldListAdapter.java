/*
 * Shows a list of users with a portrait, a nickname, a region and a label that switches between
 * removing from and adding to the blacklist, depending on each entry's state. Entries live in a
 * list owned by the adapter: setDatas and addItemInfo append to it and removeItem shrinks it.
 * getView reads the entries by position and recycles rows through ViewHolder tags. Taps on the
 * portrait or the state label go to ShieldListAdapterClickListener with the row position and the
 * tapped view id, and the blacklist change itself is left to that listener.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.info.ShieldInfo;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.ZoneCode;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;

public class ShieldListAdapter extends BaseAdapter {
    private Context mcontext;
    private ArrayList<ShieldInfo> datas;
    private ImageLoader loader;

    public ShieldListAdapter(Context mcontext) {
        this.mcontext = mcontext;
        loader = ImageLoader.getInstance();
        datas = new ArrayList<ShieldInfo>();
    }

    private ShieldListAdapterClickListener itemClickListener;

    public void setItemClickListener(ShieldListAdapterClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Receives the row position and either R.id.portrait or R.id.state, so one callback serves
     * both tap targets.
     */
    public interface ShieldListAdapterClickListener {
        public void ShieldListAdapterItemclick(int position, int view_id);
    }

    public ArrayList<ShieldInfo> getDatas() {
        return datas;
    }

    /**
     * Appends each element to the existing list rather than replacing it, so calling it twice with
     * the same input duplicates every entry.
     */
    public void setDatas(ArrayList<ShieldInfo> shieledDatas) {
        for (int i = 0; i < shieledDatas.size(); i++) {
            datas.add(shieledDatas.get(i));
        }
    }

    public void addItemInfo(ShieldInfo info) {
        datas.add(info);
    }

    /**
     * Removes by index, so every later entry shifts down one place, and click listeners bound
     * earlier point at the new occupants until the rows are bound again.
     */
    public void removeItem(int position) {
        datas.remove(position);
    }

    public int getCount() {
        return datas.size();
    }

    public Object getItem(int i) {
        return datas.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mcontext, R.layout.item_sheild_layout, null);
            holder.head = (ImageView) view.findViewById(R.id.portrait);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.gender = (ImageView) view.findViewById(R.id.gender);
            holder.zone = (TextView) view.findViewById(R.id.zone);
            holder.state = (TextView) view.findViewById(R.id.state);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        loader.loadMiddlePicture(RenrirexApi.URL_PICTURE +
                        datas.get(position).getPortrait(), holder.head,
                R.drawable.ic_logo);
        holder.head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                itemClickListener.ShieldListAdapterItemclick(position, R.id.portrait);
            }
        });
        holder.name.setText(datas.get(position).getNickName());
        int province_code = datas.get(position).getProvince();
        int city_code = datas.get(position).getCity();
        // Both codes zero means no region is set, and the field is cleared so a recycled row does
        // not keep the previous user's region.
        if (province_code == 0 && city_code == 0) {
            holder.zone.setText("");
        } else {
            // Cleared first so that if the province code resolves to nothing, the city is appended
            // to an empty field instead of to old text. For example, a province name P and a city
            // name C give "P  C", while only C gives "  C".
            holder.zone.setText("");
            if (ZoneCode.getProvincefromcode(province_code) != null) {
                holder.zone.setText(ZoneCode.getProvincefromcode(province_code));
            }
            if (ZoneCode.getCityFromCode(province_code, city_code) != null) {
                holder.zone.append("  " + ZoneCode.getCityFromCode(province_code, city_code));
            }
        }

        // True shows the label for removing from the blacklist, false the label for adding to it.
        if (datas.get(position).isState()) {
            holder.state.setText("移出黑名单");
        } else {
            holder.state.setText("加入黑名单");
        }

        holder.state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.ShieldListAdapterItemclick(position, R.id.state);
            }
        });

        return view;
    }

    class ViewHolder {
        ImageView head;
        @SuppressWarnings("unused")
        ImageView gender;
        TextView name, zone, state;
    }
}
