/*
 * Shows EvaluateInfo entries as item_evaluate_layout rows, each with an avatar, nickname, distance
 * and age of the entry, converted content and an agree counter. The adapter reads the list it was
 * given by reference, so setListData, clearListData and the add methods change what getCount and
 * getView see. Each tap on a part of a row goes to one HasImgItemClicListener with the position,
 * the tapped view's id as the action code, and an id or string for that action.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.EvaluateInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.List;

public class EvaluateAdapter extends BaseAdapter {

	/**
	 * This is the same object the caller passed in or last set, so changes made here and by the
	 * caller are shared.
	 */
	private List<EvaluateInfo> data;
	private Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private HasImgItemClicListener itemClickListener = null;
	RotateAnimation rotate;
	AnimationSet set;

	public EvaluateAdapter(Context context, List<EvaluateInfo> data) {
		this.context = context;
		this.data = data;
	}

	public void setItemClickListener(HasImgItemClicListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Replaces the reference outright and leaves the earlier list untouched.
	 */
	public void setListData(List<EvaluateInfo> dd) {
		this.data = dd;
	}

	public void clearListData() {
		this.data.clear();
	}

	public void addItemData(EvaluateInfo d) {
		this.data.add(d);
	}

	/**
	 * Appends in order; an empty list adds nothing.
	 */
	public void addItemDatas(List<EvaluateInfo> ds) {
		int size = ds.size();
		for (int i = 0; i < size; i++) {
			this.data.add(ds.get(i));
		}
	}

	public List<EvaluateInfo> getListData() {
		return data;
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
		// The position is returned as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run only when a new row is inflated; reused rows take the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_evaluate_layout,
					null);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.container);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.genders = (ImageView) convertView
					.findViewById(R.id.genders);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance_and_time);
			holder.content_text = (TextView) convertView
					.findViewById(R.id.content_text);
			holder.evaluate_layout = (LinearLayout) convertView
					.findViewById(R.id.evaluate_layout);
			holder.evaluate_icon = (ImageView) convertView
					.findViewById(R.id.evaluate_icon);
			holder.evaluate_count = (TextView) convertView
					.findViewById(R.id.count);
			holder.evaluate_layout_delete = (LinearLayout) convertView
					.findViewById(R.id.evaluate_layout_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A container click carries id 0, and the receiver tells it apart by R.id.container.
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.container, 0,
						null, null);
			}
		});
		// 头像
		if (data.get(position).getPortrait() != null
				&& !data.get(position).getPortrait().equals("null")) {

			// Gender 2 picks the girl default drawable and any other value picks the boy one. A
			// portrait that is null or the text "null" shows only that drawable; otherwise the
			// drawable is the placeholder while the URL loads.
			if (data.get(position).getGender() == 2) {
				imageLoader.loadSmallPicture(
						RenrirexApi.URL_PICTURE + data.get(position).getPortrait(),
						holder.head, R.drawable.item_renrirex_item_head_default_girl);
			} else {
				imageLoader.loadSmallPicture(
						RenrirexApi.URL_PICTURE + data.get(position).getPortrait(),
						holder.head, R.drawable.item_renrirex_item_head_default_boy);
			}
		} else {
			if (data.get(position).getGender() == 2) {
				holder.head
						.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			} else {
				holder.head
						.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}

		}
		// An avatar tap passes the entry's user id.
		holder.head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.head, data
						.get(position).getUserId(), null, null);
			}
		});
		// 用户名
		if (data.get(position).getNickName().equals("null")) {
			// The nickname must not be Java null, because only the text "null" falls back to
			// "renrirex".
			holder.name.setText("renrirex");
		} else {
			holder.name.setText(data.get(position).getNickName());
		}
		
		// Joins the distance from the entry's coordinates and the time from getCreateTime up to
		// now, with "|" between them.
		holder.distance.setText(CommonUtils.getDistance(
				data.get(position).getLng(), data.get(position).getLat())
				+ "|"
				+ CommonUtils.getCompareTime(System.currentTimeMillis(),
						data.get(position).getCreateTime()));
		// The content goes through FaceConversionUtil.getExpressionString, which returns a
		// SpannableString, before it is shown.
		holder.content_text.setText(FaceConversionUtil.getInstace()
				.getExpressionString(context, data.get(position).getContent()));
		
		// The delete control is shown only when the entry's user id matches
		// RenrirexContext.getPersonInfo(). The else branch hides it again because a reused row may
		// have shown it for an earlier entry. Its click passes the evaluate id and the string
		// "null".
		if (data.get(position).getUserId() == RenrirexContext.getPersonInfo().getUserId()) {
			holder.evaluate_layout_delete.setVisibility(View.VISIBLE);
			holder.evaluate_layout_delete
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							itemClickListener.onImgItemclick(position,
									R.id.evaluate_layout_delete, data.get(
											position).getEvaluateId(), "null",
									null);
						}
					});
		} else {
			holder.evaluate_layout_delete.setVisibility(View.GONE);
		}
		// Agreed state picks the icon. The count shows the number when it is above zero and the
		// label 赞 otherwise, so 3 shows "3" and 0 shows 赞.
		if (data.get(position).isAgreed()) {
			holder.evaluate_icon
					.setImageResource(R.drawable.item_person_question_answered_is_agree);
		} else {
			holder.evaluate_icon
					.setImageResource(R.drawable.item_person_question_answered_not_agree);
		}
		if (data.get(position).getAgreeCount() > 0) {
			holder.evaluate_count.setText(String.valueOf(data.get(position)
					.getAgreeCount()));
		} else {
			holder.evaluate_count.setText("赞");
		}
		// An icon tap sends id 0 and the string "null", so only the position identifies the entry.
		holder.evaluate_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.evaluate_icon,
						0, "null", null);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout container;
		ImageView head;
		TextView name;
		ImageView genders;
		TextView age;
		TextView distance;
		TextView content_text;
		LinearLayout evaluate_layout;
		ImageView evaluate_icon;
		TextView evaluate_count;
		LinearLayout evaluate_layout_delete;
	}

}
