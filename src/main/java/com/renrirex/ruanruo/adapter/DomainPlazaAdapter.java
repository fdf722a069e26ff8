/*
 * Adapts a list of RenriRexInfo posts to ListView rows. Each row shows an avatar, name, distance
 * and elapsed time, an optional countdown, emoji-converted text, a single image, image grid or
 * link preview, a location, an expand/contract action panel and up to three top answers. Rows are
 * recycled through a ViewHolder, so getView re-binds every field on each call. Taps on all of
 * these views go to the one HasImgItemClicListener with the row position and the tapped view's id.
 * The list mutators do not refresh the view; only changeAnswerCount calls notifyDataSetChanged.
 * The isExtend flag, mHandler and the rotate and set animation fields are shared by all rows.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.RenriRexInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.TopAnswerInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;

import java.util.List;

/**
 * Binds each RenriRexInfo in data to an item_renrirex_layout row and routes every tap to
 * itemClickListener, tagged with a view id. The listener is called without a null check, so it
 * must be set before any row can be tapped.
 */
public class DomainPlazaAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	private List<RenriRexInfo> data;
	private HasImgItemClicListener itemClickListener;
	/**
	 * One flag for the whole adapter, not for each row: expand sets it true and contract sets it
	 * false. It is exposed through isExtended, and getView never reads it.
	 */
	private boolean isExtend = false;

	/**
	 * Reassigned for every multi-image row that getView binds, so it only refers to the adapter of
	 * the most recently bound grid.
	 */
	private ForImagesAdapter mGridadapter = null;
	/**
	 * Built once and reused for every row. It paints the whole post text in one colour with no
	 * underline, including the links that auto-link adds.
	 */
	private CharacterStyle textStyle;

	/**
	 * Keeps a reference to the caller's list, so the mutators below change that same list.
	 */
	public DomainPlazaAdapter(Context context, List<RenriRexInfo> data) {
		imageLoader = ImageLoader.getInstance();
		this.context = context;
		this.data = data;
		textStyle = new CharacterStyle() {
			@Override
			public void updateDrawState(TextPaint tp) {
				tp.setColor(Color.parseColor("#323232"));
				tp.setUnderlineText(false);
			}
		};
	}

	public void setItemClickListener(HasImgItemClicListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Swaps the backing list without calling notifyDataSetChanged; the caller must refresh the
	 * view.
	 */
	public void setListData(List<RenriRexInfo> dd) { this.data = dd; }
	/**
	 * Empties the shared list in place, so the caller's list is emptied too; no refresh is
	 * triggered.
	 */
	public void clearListData() { data.clear(); }
	public void addItemData(RenriRexInfo d){data.add(d);}
	/**
	 * Appends the items in their order, one by one, and does not notify the view.
	 */
	public void addItemDatas(List<RenriRexInfo> ds){
		int size = ds.size();;
		for(int i=0;i<size;i++){
			data.add(ds.get(i));
		}
	}
	
	public List<RenriRexInfo> getListData() { return data; }

	public boolean isExtended() { return isExtend; }

	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * Adds num to the stored answer count, so a negative num lowers it: count 3 and num -1 gives
	 * 2. The redraw then updates the extend icon and the "view all" row, which both depend on this
	 * count.
	 */
	public void changeAnswerCount(int position, int num) {
		data.get(position).
				setAnswerCount(data.get(position).getAnswerCount() + num);
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder h = null;

		// Inflates and looks up child views only for a new row; recycled rows reuse the cached
		// ViewHolder from the tag.
		if (convertView == null) {
			h = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_renrirex_layout, null);
			h.container = (RelativeLayout) convertView
					.findViewById(R.id.container);
			h.head = (ImageView) convertView.findViewById(R.id.head);
			h.name = (TextView) convertView.findViewById(R.id.name);
			h.genders = (ImageView) convertView.findViewById(R.id.genders);
			h.age = (TextView) convertView.findViewById(R.id.age);
			h.distance = (TextView) convertView
					.findViewById(R.id.distance_and_time);
			h.timing = (LinearLayout) convertView.findViewById(R.id.timing);
			h.time_remian = (TextView) convertView
					.findViewById(R.id.time_remain);
			h.line = convertView.findViewById(R.id.line);
			h.content_text = (TextView) convertView
					.findViewById(R.id.content_text);
			h.content_imgs = (LinearLayout) convertView
					.findViewById(R.id.content_imgs);

			h.extend = (ImageView) convertView.findViewById(R.id.extend);
			h.contract = (ImageView) convertView.findViewById(R.id.contract);
			h.interaction = (LinearLayout) convertView
					.findViewById(R.id.interaction);
			h.unsure_left_layout = (LinearLayout) convertView
					.findViewById(R.id.unsure_left_layout);
			h.unsure_left_layout_img = (ImageView) convertView
					.findViewById(R.id.unsure_left_layout_img);
			h.unsure_left_layout_tv = (TextView) convertView
					.findViewById(R.id.unsure_left_layout_tv);

			h.unsure_right_layout = (LinearLayout) convertView
					.findViewById(R.id.unsure_right_layout);
			h.unsure_right_layout_img = (ImageView) convertView
					.findViewById(R.id.unsure_right_layout_img);
			h.unsure_right_layout_tv = (TextView) convertView
					.findViewById(R.id.unsure_right_layout_tv);
			h.content_line = convertView.findViewById(R.id.content_line);
			h.tv_weizhi = (TextView) convertView.findViewById(R.id.tv_weizhi);
			h.ll_huifu_content = (LinearLayout) convertView
					.findViewById(R.id.ll_huifu_content);
			h.rl1_sw = (RelativeLayout) convertView.findViewById(R.id.rl1_sw);
			h.rl2_sw = (RelativeLayout) convertView.findViewById(R.id.rl2_sw);
			h.rl3_sw = (RelativeLayout) convertView.findViewById(R.id.rl3_sw);
			h.rl4_sw = (RelativeLayout) convertView.findViewById(R.id.rl4_sw);

			h.iv1_head = (ImageView) convertView.findViewById(R.id.iv1_head);
			h.iv2_head = (ImageView) convertView.findViewById(R.id.iv2_head);
			h.iv3_head = (ImageView) convertView.findViewById(R.id.iv3_head);
			h.tv1_anwser = (TextView) convertView.findViewById(R.id.tv1_anwser);
			h.tv2_anwser = (TextView) convertView.findViewById(R.id.tv2_anwser);
			h.tv3_anwser = (TextView) convertView.findViewById(R.id.tv3_anwser);
			h.tv4_anwser = (TextView) convertView.findViewById(R.id.tv4_anwser);
			h.tv_anwser1 = (TextView) convertView.findViewById(R.id.tv_anwser1);
			h.tv_anwser2 = (TextView) convertView.findViewById(R.id.tv_anwser2);
			h.tv_anwser3 = (TextView) convertView.findViewById(R.id.tv_anwser3);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}

		// A final copy, so the anonymous listeners below can capture the holder.
		final ViewHolder holder = h;
		// A tap on the body sends 0 and two nulls; the listener tells it apart from other taps
		// only by R.id.container.
		holder.container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.container, 0, null,null);
			}
		});

		// The bottom divider is hidden only on the last row and is restored otherwise, since the
		// view may have been the last row before.
		if (position == data.size()-1) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}

		// 头像
		if (data.get(position).getPortrait() != null
				&& !data.get(position).getPortrait().equals("null") && !data.get(position).isAnonymous()) {
			if (data.get(position).getGender() == 2) {
				imageLoader
						.loadSmallPicture(RenrirexApi.URL_PICTURE
										+ data.get(position).getPortrait(),
								holder.head,
								R.drawable.item_renrirex_item_head_default_girl);
			} else {

				imageLoader
						.loadSmallPicture(RenrirexApi.URL_PICTURE
										+ data.get(position).getPortrait(),
								holder.head,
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

		// Reports the poster's userid with R.id.head.
		holder.head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { itemClickListener.onImgItemclick(position, R.id.head, data.get(position).getUserid(), null, null); }
		});

		// name
		if (!data.get(position).getNickName().equals("null")) {
			// 神秘用户
			if(data.get(position).isAnonymous()){
				// Anonymous posts and a nickname of literal "null" both show "renrirex".
				holder.name.setText("renrirex");
			}else{
				holder.name.setText(data.get(position).getNickName());
			}

		} else
			holder.name.setText("renrirex");
		holder.name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.name, 0, null, null);
			}
		});

		// 发布时间 与 距离
		String dist = CommonUtils.getDistance(data.get(position).getLng(), data.get(position).getLat())
				+ "|"
				+ CommonUtils.getCompareTime(System.currentTimeMillis(), data.get(position).getCreateTime());
		holder.distance.setText(dist);


		// 定时问答
		if (data.get(position).getActiveSeconds() > 0) {
			holder.timing.setVisibility(View.VISIBLE);
			holder.time_remian.setText(CommonUtils.getQuestionRemainTime(data.get(position).getActiveSeconds()));

		} else {
			holder.timing.setVisibility(View.INVISIBLE);
		}

		// 内容文字
		holder.content_text.setAutoLinkMask(5);
		holder.content_text.setText(FaceConversionUtil.getInstace().
				getExpressionString(context, data.get(position).getContent()));
		// textStyle can only be attached when the text that was set is Spannable; it covers the
		// whole length.
		if (holder.content_text.getText() instanceof Spannable) {
			Spannable s = (Spannable) holder.content_text.getText();
			s.setSpan(textStyle, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// 内容图片
		holder.content_imgs.removeAllViews();
		if (data.get(position).getPics() != null
				&& data.get(position).getPics().size() > 0) {
			int count = data.get(position).getPics().size();
			if (count == 1) {
				View view = View.inflate(context,
						R.layout.renrirex_listview_content_img_one, null);
				holder.content_imgs.addView(view);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				// 解析图片名称
				int[] size = PicUtils.parseImageSizeFromName(data.get(position).getPics().get(0));
				if (size != null) {
					// The longer side is fixed to 62% of the screen width and the other side is
					// scaled to keep the aspect ratio. With screenWidth 1080, larger is 669.6; a
					// 300x600 image gets height 669 and width 669.6 / 600 * 300 = 334.8, which is
					// cast to 334.
					double larger = RenrirexContext.screenWidth * 0.62;
					// 1:1
					if (size[0] == size[1]) {
						img.getLayoutParams().width = (int) (larger);
						img.getLayoutParams().height = (int) (larger);

					} else if (size[0] < size[1]) {
						img.getLayoutParams().height = (int) (larger);
						img.getLayoutParams().width = (int) (larger / size[1] * size[0]);
					} else {
						img.getLayoutParams().width = (int) (larger);
						img.getLayoutParams().height = (int) (larger / size[0] * size[1]);
					}

				} else {
					// Without a known size the image is shown as a square at 38% of the screen
					// width and center-cropped, for example 410 px on a 1080 px screen.
					double larger = RenrirexContext.screenWidth * 0.38;
					img.getLayoutParams().width = (int) (larger);
					img.getLayoutParams().height = (int) (larger);
					img.setScaleType(ScaleType.CENTER_CROP);
				}
				imageLoader.loadMiddlePicture(
						RenrirexApi.URL_PICTURE
								+ data.get(position).getPics().get(0),
						img, R.drawable.pic_loading);
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the picture name, not the full URL.
						itemClickListener.onImgItemclick(position, R.id.content_imgs, 0, data.get(position).getPics().get(0), null);
					}
				});
			} else {
				View view = View.inflate(context,
						R.layout.renrirex_listview_content_img_multi, null);
				holder.content_imgs.addView(view);
				MyGridView img = (MyGridView) view.findViewById(R.id.img);
				// Two or four pictures make a 2-column grid at half the screen width. Any other
				// count of two or more makes a 3-column grid at 75% width.
				if ((count == 4) || (count == 2)) {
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
				// A fresh grid adapter is made for each bind, given this position and the same
				// listener, so its picture taps report this row.
				mGridadapter = new ForImagesAdapter(context, position);
				mGridadapter.setData(data.get(position).getPics());
				mGridadapter.setItemClickListener(itemClickListener);
				img.setAdapter(mGridadapter);
			}
		}

		// A link preview is shown only when the post has no pictures and the link URL is
		// non-empty.
		if(data.get(position).getPics() == null
				|| (data.get(position).getPics()).size() <= 0){
			final LinkInfo linkInfo = data.get(position).getLink();
			if(linkInfo != null && linkInfo.url != null &&! "".equals(linkInfo.url)){
				View view = View.inflate(context,R.layout.layout_link_layout, null);
				holder.content_imgs.addView(view);
				ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
				TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
				linkTitle.getLayoutParams().
						width = (int) (RenrirexContext.screenWidth * 0.64);
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE +
						linkInfo.pics, linkPic, R.drawable.lianjie);
				linkTitle.setText(linkInfo.title);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the link URL under the R.id.link_title id, even though the whole
						// preview view is clickable.
						itemClickListener.onImgItemclick(position, R.id.link_title, 0, linkInfo.url,null);
					}
				});
			}
		}
		// Every bind shows a row collapsed, whatever isExtend holds.
		holder.extend.setVisibility(View.VISIBLE);
		holder.contract.setVisibility(View.GONE);
		holder.interaction.setVisibility(View.GONE);

		// 拓展
		holder.contract.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.extend.setVisibility(View.VISIBLE);
				isExtend = false;
				holder.contract.clearAnimation();
				holder.contract.setVisibility(View.GONE);
				holder.interaction.clearAnimation();
				holder.interaction.setVisibility(View.GONE);
			}
		});

		holder.extend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// notifyDataSetChanged rebinds the visible rows, collapsing any that were open,
				// because of the reset above. The expansion of this holder is posted 100 ms later
				// so that it comes after that rebind.
				isExtend = true;
				notifyDataSetChanged();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void
					run() {
						holder.extend.setVisibility(View.GONE);
						// 拓展
						set = (AnimationSet) AnimationUtils
								.loadAnimation(context, R.anim.item_renrirex_item_extend);
						set.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// rotate is assigned just below, before either animation starts,
								// so it is set by the time this runs. Because the field is shared,
								// it cancels the most recently loaded rotation.
								rotate.cancel();
							}
						});
						rotate = (RotateAnimation) AnimationUtils
								.loadAnimation(
										context,
										R.anim.item_renrirex_item_extend_rotate);
						holder.contract.setAnimation(rotate);
						holder.contract.setVisibility(View.VISIBLE);
						holder.interaction.setAnimation(set);
						holder.interaction.setVisibility(View.VISIBLE);
					}
				}, 100);
			}
		});
		// 如果有回答，则变为热门回答
		if (data.get(position).getAnswerCount() > 0) {
			holder.unsure_left_layout_tv.setText(R.string.answer);
			holder.extend
					.setImageResource(R.drawable.item_renrirex_item_extend_hot);
		} else {
			holder.unsure_left_layout_tv.setText(R.string.answer);
			holder.extend.setImageResource(R.drawable.item_renrirex_item_extend);
		}
		// Posts by the logged-in user offer delete, and other posts offer a letter. The listener
		// gets R.id.unsure_right_layout in both cases, so it must check ownership itself.
		if (data.get(position).getUserid() == RenrirexContext.getPersonInfo().getUserId()) {
			holder.unsure_right_layout_img
					.setImageResource(R.drawable.item_renrirex_item_delete);
			holder.unsure_right_layout_tv.setText(R.string.delete);
		} else {
			holder.unsure_right_layout_img
					.setImageResource(R.drawable.item_renrirex_item_letter);
			holder.unsure_right_layout_tv.setText(R.string.letter);
		}

		// 回答和写信
		holder.unsure_left_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Answer taps send the question id.
				itemClickListener.onImgItemclick(position, R.id.unsure_left_layout,
						data.get(position).getQuestionId(), null, null);
			}
		});

		holder.unsure_right_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.unsure_right_layout,
						data.get(position).getQuestionId(), null, null);
			}
		});

		// 位置信息
		final PoiInfo poiInfo = data.get(position).getPoi();
		// Addresses longer than 20 characters are cut: a 25-character address shows its first 20
		// characters followed by "···".
		if (poiInfo != null && poiInfo.address != null && !"".equals(poiInfo.address)) {
			holder.tv_weizhi.setVisibility(View.VISIBLE);
			String adress = poiInfo.address;
			if (adress.length() <= 20) {
				holder.tv_weizhi.setText(adress);
			} else {
				holder.tv_weizhi.setText(adress.substring(0, 20) + "···");
			}
		} else {
			holder.tv_weizhi.setVisibility(View.GONE);
		}

		// The listener is attached even when the view is GONE; a gone view receives no taps.
		holder.tv_weizhi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.tv_weizhi,
						data.get(position).getQuestionId(), null, null);
			}
		});

		// 内容回复
		int TopAnswersNum = data.get(position).getTopAnswers().size();
		if (TopAnswersNum > 0) {
			holder.content_line.setVisibility(View.VISIBLE);
			holder.ll_huifu_content.setVisibility(View.VISIBLE);

			if (TopAnswersNum == 1) {
				holder.rl2_sw.setVisibility(View.GONE);
				holder.rl3_sw.setVisibility(View.GONE);
				holder.rl4_sw.setVisibility(View.GONE);
				holder.rl1_sw.setVisibility(View.VISIBLE);
				setAnswerText(holder.tv1_anwser, position, 0);
				setHead(holder.iv1_head, position, 0);
				setPointGender(holder.tv_anwser1, position, 0);

			} else if (TopAnswersNum == 2) {
				holder.rl4_sw.setVisibility(View.GONE);
				holder.rl3_sw.setVisibility(View.GONE);
				holder.rl2_sw.setVisibility(View.VISIBLE);
				holder.rl1_sw.setVisibility(View.VISIBLE);
				setAnswerText(holder.tv1_anwser, position, 0);
				setAnswerText(holder.tv2_anwser, position, 1);
				setHead(holder.iv1_head, position, 0);
				setHead(holder.iv2_head, position, 1);
				setPointGender(holder.tv_anwser1, position, 0);
				setPointGender(holder.tv_anwser2, position, 1);

			} else {
				holder.rl3_sw.setVisibility(View.VISIBLE);
				holder.rl2_sw.setVisibility(View.VISIBLE);
				holder.rl1_sw.setVisibility(View.VISIBLE);

				setHead(holder.iv1_head, position, 0);
				setHead(holder.iv2_head, position, 1);
				setHead(holder.iv3_head, position, 2);
				setPointGender(holder.tv_anwser1, position, 0);
				setPointGender(holder.tv_anwser2, position, 1);
				setPointGender(holder.tv_anwser3, position, 2);

				setAnswerText(holder.tv1_anwser, position, 0);
				setAnswerText(holder.tv2_anwser, position, 1);
				setAnswerText(holder.tv3_anwser, position, 2);
				if (data.get(position).getAnswerCount() > 3) {
					holder.rl4_sw.setVisibility(View.VISIBLE);
					holder.tv4_anwser.setText("查看全部"
							+ data.get(position).getAnswerCount() + "回答");
				} else {
					holder.rl4_sw.setVisibility(View.GONE);
				}
			}
		} else {
			holder.content_line.setVisibility(View.GONE);
			holder.ll_huifu_content.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the child view lookups of one inflated row so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RelativeLayout container;// 内容区域

		ImageView head;// 头像
		ImageView genders;// 性别
		TextView age;// 年龄
		TextView name;// 名字
		TextView distance;// 距离和时间

		LinearLayout timing;// 计时赛控件
		TextView time_remian;// 剩余时间

		View line;// 底部小分割线
		TextView content_text;// 内容
		LinearLayout content_imgs;// 内容的图片

		ImageView extend;// 展开
		ImageView contract;// 缩小
		LinearLayout interaction;// 交互控件布局
		LinearLayout unsure_left_layout;// 回答

		ImageView unsure_left_layout_img;
		TextView unsure_left_layout_tv;

		LinearLayout unsure_right_layout;// 写信/删除
		ImageView unsure_right_layout_img;
		TextView unsure_right_layout_tv;

		TextView tv_weizhi;
		View content_line;

		LinearLayout ll_huifu_content;// 内容回复
		RelativeLayout rl1_sw;
		RelativeLayout rl2_sw;
		RelativeLayout rl3_sw;
		RelativeLayout rl4_sw;

		ImageView iv1_head;
		ImageView iv2_head;
		ImageView iv3_head;

		TextView tv1_anwser;
		TextView tv2_anwser;
		TextView tv3_anwser;
		TextView tv4_anwser;
		TextView tv_anwser1;
		TextView tv_anwser2;
		TextView tv_anwser3;
	}

	/**
	 * Binds the avatar of top answer location for the post at position. Unlike the poster avatar,
	 * an empty string also counts as missing. A tap reports the answerer's userId under R.id.head,
	 * the same view id the poster avatar uses.
	 */
	public void setHead(ImageView imageView, final int position, final int location) {
		String head_url = data.get(position).getTopAnswers().get(location).getPortrait();
		if (head_url != null && !"null".equals(head_url) && !"".equals(head_url)) {
			if (data.get(position).getTopAnswers().get(location).getGender() == 2) {
				imageLoader
						.loadSmallPicture(
								RenrirexApi.URL_PICTURE
										+ head_url, imageView,
								R.drawable.item_renrirex_item_head_default_girl);
			} else {
				imageLoader
						.loadSmallPicture(
								RenrirexApi.URL_PICTURE
										+ head_url, imageView,
								R.drawable.item_renrirex_item_head_default_boy);
			}
		} else {

			if (data.get(position).getTopAnswers().get(location).getGender() == 2) {
				imageView
						.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			} else {
				imageView
						.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}
		}

		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.head,
						data.get(position).getTopAnswers().get(location).getUserId(),
						null, null);
			}
		});

	}

	/**
	 * Gender 1 gets one text colour; any other value, including unknown, gets the other.
	 */
	public void setPointGender(TextView tv, int position, int location) {
		if (data.get(position).getTopAnswers().get(location).getGender() == 1) {
			tv.setTextColor(Color.parseColor("#0091FF"));
		} else {
			tv.setTextColor(Color.parseColor("#FF6866"));
		}
	}

	/**
	 * For mime 1 or 2 the text is a label span, two spaces, then the content span; any other mime
	 * shows the content alone. Every span passes num 3, so its colour comes from mime. The label
	 * carries the answer's mime, and the content carries mime 0, which is drawn as plain text.
	 * setMovementMethod is required for the ClickableSpans to receive taps.
	 */
	public void setAnswerText(final TextView tv, final int position, final int location) {

		final TopAnswerInfo tf = data.get(position).getTopAnswers().get(location);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String mime = "";
		int tp = tf.getMime();
		if (tp == 1) {
			mime = " 图片 ";
		} else if (tp == 2) {
			mime = " 链接 ";
		} else if (tp == 3) {
			mime = "";
		}

		if (tp == 1 || tp == 2) {
			ssb.append(getClickableSpan(str2Sp(mime), 3, tf.getMime(), position,location))
					.append("  ")
					.append(getClickableSpan(str2Sp(tf.getContent()), 3, 0, position, location));
		} else {
			ssb.append(getClickableSpan(str2Sp(tf.getContent()), 3, 0, position, location));
		}

		tv.setText(ssb);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The tap always opens the post (R.id.container with 0 and nulls), whatever the span holds.
	 * Only mime 1 to 3 also get a background, so the content spans (mime 0) have none.
	 */
	private SpannableString getClickableSpan(SpannableString content, int num, int mime,final int position, final int location) {
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.container, 0, null, null);
			}
		};
		SpannableString spanableInfo = new SpannableString(content);
		int end = spanableInfo.length();
		spanableInfo.setSpan(new Clickable(l, num, mime), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (mime == 2 || mime == 1 || mime == 3) {
			spanableInfo.setSpan(new BackgroundColorSpan(Color.parseColor("#F0F0F0")), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanableInfo;
	}

	/**
	 * Runs the text through FaceConversionUtil's getExpressionString, the same conversion used for
	 * the post text.
	 */
	private SpannableString str2Sp(String str) {
		return FaceConversionUtil.getInstace().getExpressionString(context, str);
	}

	/**
	 * ClickableSpan.onClick(View) and OnClickListener.onClick(View) share one signature, so the
	 * single method below serves both. num 1 or 2 picks a fixed colour; any other num picks a
	 * colour by mime.
	 */
	class Clickable extends ClickableSpan implements OnClickListener {
		private final OnClickListener mListener;
		private int num;
		private int mime;

		public Clickable(OnClickListener l, int num, int mime) {
			mListener = l;
			this.num = num;
			this.mime = mime;
		}

		@Override
		public void onClick(View v) {
			mListener.onClick(v);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			if (num == 1) {
				ds.setColor(Color.parseColor("#0091FF"));
			} else if (num == 2) {
				ds.setColor(Color.parseColor("#FF6866"));
			} else {
				if (mime == 1 || mime == 2 || mime == 3) {
					ds.setColor(Color.parseColor("#808080"));
				} else {
					ds.setColor(Color.parseColor("#323232"));
				}
			}
			ds.setUnderlineText(false);
		}
	}

	/**
	 * A Handler created with no arguments binds to the Looper of the thread that builds the
	 * adapter; it posts the delayed row expansion.
	 */
	Handler mHandler = new Handler();
	/**
	 * Shared by all rows and replaced on every expand tap, so only the latest expansion's
	 * animations are held here.
	 */
	RotateAnimation rotate;
	AnimationSet set;
}
