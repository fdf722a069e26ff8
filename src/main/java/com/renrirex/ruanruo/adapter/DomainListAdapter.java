/*
 * Binds a list of DomainInfo items to list rows, one item_domain_list view per item, reused
 * through a ViewHolder kept in the view's tag. Callers fill the backing list with setData, which
 * appends, and empty it with clearData. getView shows each item's portrait, name, question count
 * and distance, and sends taps to the registered HasImgItemClicListener.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;

public class DomainListAdapter extends BaseAdapter{
	
	/**
	 * The adapter owns this list; setData copies the entries in, so later changes to the caller's
	 * list do not reach the rows.
	 */
	private List<DomainInfo> data = new ArrayList<DomainInfo>();
	
	private Context mContext = null;
	
	private ImageLoader imageLoader = null;
	
	private HasImgItemClicListener itemClickListener = null;
	
	public DomainListAdapter(Context context){
		this.mContext = context;
		this.imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Appends and never replaces, so calling it twice with the same list doubles every entry; an
	 * empty list adds nothing.
	 */
	public void setData(List<DomainInfo> data){
		int  size = data.size();
		for (int i = 0; i < size; i++) {
			this.data.add(data.get(i));
			
		}
	}
	
	public void clearData(){
		this.data.clear();
		// Notifies the view so an attached list redraws with zero rows at once.
		this.notifyDataSetChanged();
	}
	
	public List<DomainInfo> getData() {
		return data;
	}
	
	public void setItemClickListener(HasImgItemClicListener itemClicListener) {
		this.itemClickListener = itemClicListener;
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
		// The position is used as the id, so ids shift when entries before it are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to reuse; otherwise the holder stored in its
		// tag saves the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_domain_list, null);
			holder.domainHead = (ImageView) convertView.findViewById(R.id.domain_head_img);
			holder.domianName = (TextView) convertView.findViewById(R.id.domain_name);
			holder.domainCount = (TextView) convertView.findViewById(R.id.domain_tv_count);
			holder.domainJuli = (TextView) convertView.findViewById(R.id.domain_juli);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DomainInfo domain = data.get(position);
		// A null or empty portrait shows loading_img directly; otherwise the image loads from
		// URL_PICTURE plus the portrait path, with loading_img as placeholder.
		if (!TextUtils.isEmpty(domain.getPortrait())) {
			imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + domain.getPortrait(),
					holder.domainHead, R.drawable.loading_img);
		} else {
			holder.domainHead.setImageResource(R.drawable.loading_img);
		}
		holder.domianName.setText(domain.getName());
		holder.domainCount.setText(""+domain.getQuestionCount()+"个问题");
		holder.domainJuli.setText(CommonUtils.getDistance(domain.getLng(), domain.getLat()));
		
		// Listeners are set again on every bind, replacing those from the row's earlier use, so a
		// reused view reports the current position and domain. A plain click passes
		// R.id.domain_juli as the action code and a long click passes R.layout.item_domain_list;
		// both also pass the domain id and name.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.domain_juli, domain.getDomainId(), domain.getName(), null);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				itemClickListener.onImgItemclick(position,R.layout.item_domain_list, domain.getDomainId(), domain.getName(), null);
				// Returning true consumes the long press, so no plain click follows it.
				return true;
			}
		});
		return convertView;
	}
	
	class ViewHolder {
		ImageView domainHead = null;
		TextView domianName = null;
		TextView domainCount = null;
		TextView domainJuli = null;
	}
}
