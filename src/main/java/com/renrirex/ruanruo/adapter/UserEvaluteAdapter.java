/*
 * Renders evaluation replies as rows. Each row shows the author's avatar and name, the distance
 * and age of the post, the text with expressions converted, any attached pictures, an agree button
 * with its count, and an action icon. The list comes from the constructor or setListData and is
 * kept by reference; setTopDate moves one entry to the front. Every tappable part reports to one
 * shared HasImgItemClicListener with the row position, the view id, an id and a tag string, and
 * multi-picture rows hand that listener to a ForImagesAdapter for their grid. Each bind sets every
 * view's image, visibility and listener, so recycled rows carry nothing over.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.EvaluateInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;

import java.util.Arrays;
import java.util.List;

public class UserEvaluteAdapter extends BaseAdapter {

	private Context context = null;

	private List<EvaluateInfo> data = null;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private HasImgItemClicListener itemClickListener = null;

	/**
	 * Holds only the grid adapter created for the most recently bound multi-picture row; each grid
	 * keeps its own instance through setAdapter.
	 */
	private ForImagesAdapter mGridadapter = null;

	/**
	 * The given list is used directly, so adds, clears and reordering here change the caller's
	 * list.
	 */
	public UserEvaluteAdapter(Context context, List<EvaluateInfo> data) {
		this.context = context;
		this.data = data;
	}

	public void setItemClickListener(HasImgItemClicListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setListData(List<EvaluateInfo> data) {
		this.data = data;
	}

	public void clearListData() {
		this.data.clear();
	}

	public void addItemData(EvaluateInfo item) {
		this.data.add(item);
	}

	public void addItemDatas(List<EvaluateInfo> items) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			data.add(items.get(i));
		}
	}

	public List<EvaluateInfo> getListData() {
		return this.data;
	}

	/**
	 * Scans for the entry whose evaluate id equals answerId, removes it and reinserts it at index
	 * 0; for ids [5, 8, 9] and answerId 9, the order becomes [9, 5, 8]. If nothing matches, a new
	 * EvaluateInfo from the no-argument constructor goes to the front instead, and the list grows
	 * by one.
	 */
	public void setTopDate(long answerId) {
		EvaluateInfo mEvaluateInfo = new EvaluateInfo();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getEvaluateId() == answerId) {
				mEvaluateInfo = data.get(i);
				data.remove(i);
				break;
			}
		}
		data.add(0, mEvaluateInfo);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int i) {
		return data.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(context,
					R.layout.item_question_detail_answer_layout, null);
			holder.container = (RelativeLayout) view
					.findViewById(R.id.container);
			holder.head = (ImageView) view.findViewById(R.id.head);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.gender = (ImageView) view.findViewById(R.id.gender);
			holder.distance = (TextView) view
					.findViewById(R.id.distance_and_time);
			holder.content_text = (TextView) view
					.findViewById(R.id.content_text);
			holder.content_imgs = (LinearLayout) view
					.findViewById(R.id.content_imgs);
			holder.unsure = (ImageView) view.findViewById(R.id.unsure);
			holder.agree_img = (ImageView) view.findViewById(R.id.agree_img);
			holder.agree_count = (TextView) view
					.findViewById(R.id.agree_count);

			holder.im_bm = (ImageView) view.findViewById(R.id.im_bm);
			holder.rl_bottom_reply = (LinearLayout) view
					.findViewById(R.id.rl_bottom_reply);
			holder.rl_bottom_sf = (RelativeLayout) view
					.findViewById(R.id.rl_bottom_sf);
			holder.tv_extend = (TextView) view.findViewById(R.id.tv_extend);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// load head image
		if (data.get(position).getPortrait() != null
				&& !data.get(position).getPortrait().equals("null")) {
			// Gender 2 selects the girl default as the loading placeholder and any other value the
			// boy default. The same rule picks the fixed image below when the portrait is null or
			// the literal text "null".
			if (data.get(position).getGender() == 2) {
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPortrait(), holder.head,
						R.drawable.item_renrirex_item_head_default_girl);
			} else {
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPortrait(), holder.head,
						R.drawable.item_renrirex_item_head_default_boy);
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
		holder.head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.head,
						data.get(position).getUserId(), "null", null);
			}
		});

		// A nickname given as the literal text "null" is shown as "renrirex".
		if (data.get(position).getNickName().equals("null")) {
			holder.name.setText("renrirex");
		} else {
			holder.name.setText(data.get(position).getNickName());
		}

		// Shows the distance worked out from the post's coordinates and the time elapsed since its
		// creation, joined by "|".
		holder.distance.setText(CommonUtils.getDistance(
				data.get(position).getLng(), data.get(position).getLat())
				+ "|"
				+ CommonUtils.getCompareTime(System.currentTimeMillis(), data
						.get(position).getCreateTime()));

		// 设置内容
		holder.content_text.setText(FaceConversionUtil.getInstace()
				.getExpressionString(context,
						data.get(position).getContent()));

		// 设置图片
		holder.content_imgs.removeAllViews();
		// The container was emptied just above because each bind inflates a new picture layout
		// into it. Zero pictures leave it empty, one picture uses a single sized image, and two or
		// more use a grid.
		if (data.get(position).getPics().length > 0) {
			int count = data.get(position).getPics().length;
			if (count == 1) {
				View v = View.inflate(context,
						R.layout.renrirex_listview_content_img_one, null);
				holder.content_imgs.addView(v);
				ImageView img = (ImageView) v.findViewById(R.id.img);

				// Width and height are parsed from the picture's file name; when that yields null,
				// the inflated layout keeps its own size.
				int size[] = PicUtils.parseImageSizeFromName(data.get(position)
						.getPics()[0]);
				if (size != null) {
					// Square pictures take 70% of the screen width on both sides.
					if (size[0] == size[1]) { // w=h
						img.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.7);
						img.getLayoutParams().height = (int) (RenrirexContext.screenWidth * 0.7
								/ size[0] * size[1]);
					} else if (size[0] < size[1]) { // h>w
						// Tall pictures are scaled to 60% of the width but capped at 250 dp high.
						// With screenWidth 1080, density 3 and a 300x600 picture, realHeight is
						// 1080 * 0.6 / 300 * 600 = 1296, which is above maxHeight 750.5. So the
						// height becomes 750 and the width 750.5 / 600 * 300, truncated to 375.
						double maxHeight = 250 * RenrirexContext.density + 0.5f;
						double realHeight = RenrirexContext.screenWidth * 0.6
								/ size[0] * size[1];
						if (realHeight > maxHeight) {
							img.getLayoutParams().height = (int) maxHeight;
							img.getLayoutParams().width = (int) (maxHeight
									/ size[1] * size[0]);
						} else {
							img.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.6);
							img.getLayoutParams().height = (int) (RenrirexContext.screenWidth * 0.6
									/ size[0] * size[1]);
						}
					} else { // w>h
						// Wide pictures fill 80% of the width; an 800x400 picture on a 1080 px
						// screen becomes 864 x 432.
						img.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.8);
						img.getLayoutParams().height = (int) (RenrirexContext.screenWidth * 0.8
								/ size[0] * size[1]);
					}
				}

				imageLoader.loadMiddlePicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPics()[0], img,
						R.drawable.pic_loading);
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// A single picture reports id 0 and the picture name as the tag string.
						itemClickListener.onImgItemclick(position,
								R.id.content_imgs, 0, data.get(position)
										.getPics()[0], null);
					}
				});
			} else {
				View v = View.inflate(context,
						R.layout.renrirex_listview_content_img_multi, null);
				holder.content_imgs.addView(v);
				MyGridView img = (MyGridView) v.findViewById(R.id.img);
				// Two or four pictures form a two-column grid half the screen wide, giving 2x1 or
				// 2x2. Any other count above one, such as 3, 5 or 6, uses three columns at 75% of
				// the width.
				if (count == 4 || count == 2) {
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int) (RenrirexContext.screenWidth * 0.5);
					img.setLayoutParams(lp);
					img.setNumColumns(2);
				} else {
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int) (RenrirexContext.screenWidth * 0.75);
					img.setLayoutParams(lp);
					img.setNumColumns(3);
				}

				img.setSelector(new ColorDrawable(Color.TRANSPARENT));
				// A fresh adapter is built on every bind and given this row's position, its
				// picture list and the shared listener.
				mGridadapter = new ForImagesAdapter(context, position);
				mGridadapter.setData(Arrays.asList(data.get(position).getPics()));
				mGridadapter.setItemClickListener(itemClickListener);
				img.setAdapter(mGridadapter);
			}
		}

		// For the signed-in user's own reply, the icon is a visible delete button that reports the
		// evaluate id with the tag "delete". For others it is a letter icon that would report the
		// author's user id with the tag "letter". That icon is set INVISIBLE, though, so it keeps
		// its space but receives no taps.
		if (data.get(position).getUserId() == RenrirexContext.getPersonInfo()
				.getUserId()) {
			holder.unsure
					.setImageResource(R.drawable.item_myself_question_answered_delete);
			holder.unsure.setVisibility(View.VISIBLE);
			holder.unsure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					itemClickListener
							.onImgItemclick(position, R.id.unsure, data.get(
									position).getEvaluateId(), "delete", null);
				}
			});
		} else {
			holder.unsure
					.setImageResource(R.drawable.item_person_question_answered_letter);
			holder.unsure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					itemClickListener.onImgItemclick(position, R.id.unsure,
							data.get(position).getUserId(), "letter", null);
				}
			});
			holder.unsure.setVisibility(View.INVISIBLE);
		}

		if (data.get(position).isAgreed()) {
			holder.agree_img
					.setImageResource(R.drawable.item_person_question_answered_is_agree);
		} else {
			holder.agree_img
					.setImageResource(R.drawable.item_person_question_answered_not_agree);
		}
		holder.agree_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.agree_img,
						data.get(position).getEvaluateId(), "null", null);
			}
		});
		// A zero count shows the label 赞 instead of the digit 0.
		if (data.get(position).getAgreeCount() == 0) {
			holder.agree_count.setText("赞");
		} else {
			holder.agree_count
					.setText(String.valueOf(data.get(position).getAgreeCount()));
		}

		// These bottom parts of the row layout are always hidden in this list.
		holder.im_bm.setVisibility(View.GONE);
		holder.rl_bottom_reply.setVisibility(View.GONE);
		holder.rl_bottom_sf.setVisibility(View.GONE);

		return view;
	}

	static class ViewHolder {
		RelativeLayout container, rl_bottom_sf;
		LinearLayout rl_bottom_reply, content_imgs;
		ImageView head, gender, unsure, agree_img, im_bm;
		TextView name, distance, content_text, agree_count, tv_extend;
	}
}
