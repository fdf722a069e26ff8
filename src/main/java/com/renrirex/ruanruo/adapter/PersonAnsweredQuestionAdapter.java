/*
 * Binds a list of answered-question records to list rows, each showing the question (text,
 * location, pictures or link card) above the answer (avatar, name, date, text, location, pictures
 * or link, delete and agree controls). getView reuses rows through a ViewHolder kept in the view's
 * tag and rebinds the row's views from data.get(position) on each call. Every tap goes to the one
 * HasImgItemClicListener with the row position and a view id naming the control hit. The list is
 * held by reference, and the add and clear methods change it without calling notifyDataSetChanged,
 * so the caller must do that.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PersonAnsweredQuestionInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 自定义Adapter
 */
public class PersonAnsweredQuestionAdapter extends BaseAdapter{
	/**
	 * Used to inflate the row layout and the picture, grid and link sub-layouts, and passed to the
	 * face conversion utility.
	 */
	private Context context;
	/**
	 * Backing list indexed directly by position; getCount, getItem and every click handler read
	 * it, so it must not be null.
	 */
	private List<PersonAnsweredQuestionInfo> data;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by every click handler and the grid adapters with no null check, so it must be set
	 * before any row can be tapped.
	 */
	private HasImgItemClicListener itemClickListener;
	/**
	 * Overwritten by each bound question that has several pictures, so it only holds the grid
	 * adapter of the most recently bound one.
	 */
	private ForImagesAdapter mGridadapter = null;
    /**
     * Span set over the whole question text to draw it in a mid gray and drop the underline that
     * auto-linked URLs and phone numbers would otherwise get.
     */
    private CharacterStyle questionTextStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#646464"));
            tp.setUnderlineText(false);
        }
    };
    /**
     * Same role as questionTextStyle but for the answer text, with a darker gray.
     */
    private CharacterStyle answerTextStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#323232"));
            tp.setUnderlineText(false);
        }
    };

	/**
	 * The list is kept as given, not copied, so later changes to it by the caller show up in the
	 * adapter.
	 */
	public PersonAnsweredQuestionAdapter(Context context,
			List<PersonAnsweredQuestionInfo> data) {
		super();
		this.context = context;
		this.data = data;
	}

	public void setItemClickListener(HasImgItemClicListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Replaces the reference; later add and clear calls act on this new list.
	 */
	public void setListData(List<PersonAnsweredQuestionInfo> dd) {
		data = dd;
	}

	/**
	 * Empties the caller's list in place, since the same object is shared.
	 */
	public void clearListData() {
		data.clear();
	}

	public void addItemData(PersonAnsweredQuestionInfo d) {
		data.add(d);
	}

	/**
	 * Appends in the given order; a null argument throws at ds.size().
	 */
	public void addItemDatas(List<PersonAnsweredQuestionInfo> ds) {
		int size = ds.size();
		for (int i = 0; i < size; i++) {
			data.add(ds.get(i));
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<PersonAnsweredQuestionInfo> getListData() {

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

	/**
	 * The id is just the position, so it does not stay tied to an item when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds or reuses a row, then fills question and answer parts in order; each part clears its
	 * container before adding content because a recycled row still holds the previous item's
	 * views.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only a fresh row is inflated and searched; the found views are cached in the holder so
		// recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_person_answered_layout, null);
			holder.container = (LinearLayout) convertView
					.findViewById(R.id.container);
			holder.question_layout = (LinearLayout) convertView
					.findViewById(R.id.question_layout);
			holder.question_text = (TextView) convertView
					.findViewById(R.id.question_text);
			holder.question_imgs = (LinearLayout) convertView
					.findViewById(R.id.question_imgs);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.gender = (ImageView) convertView.findViewById(R.id.gender);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content_text = (TextView) convertView
					.findViewById(R.id.content_text);
			holder.content_imgs = (LinearLayout) convertView
					.findViewById(R.id.content_imgs);
			holder.delete_layout = (LinearLayout) convertView
					.findViewById(R.id.delete_layout);
			holder.delete_img = (ImageView) convertView
					.findViewById(R.id.delete_img);
			holder.agree_img = (ImageView) convertView
					.findViewById(R.id.agree_img);
			holder.agree_count = (TextView) convertView
					.findViewById(R.id.agree_count);
			holder.agree_img = (ImageView) convertView
					.findViewById(R.id.agree_img);
			holder.agree_count = (TextView) convertView
					.findViewById(R.id.agree_count);
			holder.line = convertView.findViewById(R.id.line);
			//地址
			holder.tv_questionweizhi=(TextView) convertView
					.findViewById(R.id.tv_question_weizhi);
			holder.tv_answerweizhi=(TextView) convertView
					.findViewById(R.id.tv_answer_weizhi);

			// Storing the holder in the tag is what lets the else branch recover it from a
			// recycled view.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The divider is hidden on the last row and must be shown again otherwise, because a
		// recycled row may have been the last one before.
		if(position == data.size()-1){
			holder.line.setVisibility(View.GONE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}
		// Row taps report the container id with the question id and the literal text "null" as the
		// string argument.
		holder.container.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.container, data.get(position).getQuestionId(), "null", null);
			}
			
		});
		// The mask must be set before setText, since links are found when the text is set.
		holder.question_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		holder.question_text.setText(FaceConversionUtil.getInstace()
				.getExpressionString(context, data.get(position).getQuestionInfo().getContent()));
        // The span only applies when the converted text is Spannable; SPAN_MARK_MARK over
        // 0..length covers the whole text.
        if (holder.question_text.getText() instanceof Spannable) {
            final Spannable s = (Spannable) holder.question_text.getText();
            s.setSpan(questionTextStyle, 0, s.length(), Spannable.SPAN_MARK_MARK);
        }

        // The question's location is stored as JSON; Gson returns null for a null string, which
        // leads to the hidden branch.
        PoiInfo poiInfo = RenrirexContext.gson.fromJson(data.get(position).getQuestionInfo()
                .getPoi(), PoiInfo.class);
        if (poiInfo != null
                &&poiInfo.address!=null
                && !"".equals(poiInfo.address)) {
        	holder.tv_questionweizhi.setVisibility(View.VISIBLE);
        	String adress=poiInfo.address;
        	// Addresses of up to 23 characters show whole; longer ones keep the first 20 plus
        	// "···", so a 30-character address shows 20 characters and the ellipsis, while 21 to
        	// 23 characters show unchanged.
        	if(adress.length()<=23)
        	holder.tv_questionweizhi.setText(adress);
        	else
        		holder.tv_questionweizhi.setText(adress.substring(0, 20)+"···");
        }else {
			holder.tv_questionweizhi.setVisibility(View.GONE);
		} 
        // The listener is attached even when the label is hidden; it reports R.id.tv_weizhi with
        // the raw location JSON.
        holder.tv_questionweizhi.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.tv_weizhi, data.get(position).getQuestionId(), 
						data.get(position).getQuestionInfo().getPoi(), null);
			}
        });
        
		// A single picture gets its own sized ImageView, while two or more go into a grid.
		holder.question_imgs.removeAllViews();
		if(data.get(position).getQuestionInfo().getPics()!=null&&data.get(position).getQuestionInfo().getPics().length>0){
			int count=data.get(position).getQuestionInfo().getPics().length;
			if(count == 1){
				View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
				holder.question_imgs.addView(view);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				// size[0] is treated as width and size[1] as height; if parsing gives null, the
				// freshly inflated layout size is kept. With screenWidth 1080 and size {400,300}
				// the wide branch gives width 864, height 864/400*300 = 648; {500,500} gives 756
				// by 756.
				int[] size = PicUtils.parseImageSizeFromName(data.get(position).getQuestionInfo().getPics()[0]);
				if(size != null){
					if(size[0] == size[1]){
						img.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.7);
						img.getLayoutParams().height = (int)(RenrirexContext.screenWidth*0.7/size[0]*size[1]);
					}else if(size[0] < size[1]){
						// Tall pictures are capped near 250 dp. With density 3 and screenWidth
						// 1080, maxH is 750.5; for {300,600} the 60% width gives height
						// 648/300*600 = 1296, above the cap, so height is 750 and width
						// 750.5/600*300 = 375.
						double maxH = RenrirexContext.density*250 + 0.5f;
						if(RenrirexContext.screenWidth*0.6/size[0]*size[1] > maxH){
							img.getLayoutParams().height = (int)maxH;
							img.getLayoutParams().width = (int)(maxH/size[1]*size[0]);
						}else{
							img.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.6);
							img.getLayoutParams().height = (int)(RenrirexContext.screenWidth*0.6/size[0]*size[1]);
						}
					}else{
						img.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.8);
						img.getLayoutParams().height = (int)(RenrirexContext.screenWidth*0.8/size[0]*size[1]);
					}
				}
				// The picture name is appended to the server picture base URL, with a loading
				// drawable shown until it arrives.
				imageLoader.loadMiddlePicture(RenrirexApi.URL_PICTURE + data.get(position).getQuestionInfo().getPics()[0], img, R.drawable.pic_loading);
				img.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						// Reports question_imgs with 0 as the id and the picture name as the
						// string.
						itemClickListener.onImgItemclick(position, R.id.question_imgs, 0, data.get(position).getQuestionInfo().getPics()[0], null);
					}
					
				});
			}else{
				View view = View.inflate(context, R.layout.renrirex_listview_content_img_multi, null);
				holder.question_imgs.addView(view);
				MyGridView img = (MyGridView) view.findViewById(R.id.img);
				// Two or four pictures get two columns at half the screen width, so four form a 2
				// by 2 block; any other count gets three columns at 75% width.
				if(count == 4 || count == 2){
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int) (RenrirexContext.screenWidth * 0.5);
					img.setLayoutParams(lp);

					img.setNumColumns(2);
				}else{
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int) (RenrirexContext.screenWidth * 0.75);
					img.setLayoutParams(lp);
					img.setNumColumns(3);
				}
				// A transparent selector removes the pressed highlight on grid cells.
				img.setSelector(new ColorDrawable(0));
				// The row position is passed in so taps inside the grid can report which row they
				// belong to.
				mGridadapter = new ForImagesAdapter(context,position);
				mGridadapter.setData(Arrays.asList(data.get(position).getQuestionInfo().getPics()));
				mGridadapter.setItemClickListener(itemClickListener);
				img.setAdapter(mGridadapter);
			}
		}
		// The link card is only tried when the question has no pictures; it needs link JSON that
		// parses to a non-empty url.
		if(data.get(position).getQuestionInfo().getPics()==null||data.get(position).getQuestionInfo().getPics().length<=0){
			String mMinkInfo = data.get(position).getQuestionInfo().getLink();
			if (mMinkInfo != null && !mMinkInfo.trim().equals("")) {
				final LinkInfo linkInfo = RenrirexContext.gson.fromJson(mMinkInfo,
						LinkInfo.class);
				if (linkInfo != null && linkInfo.url != null
						&& !"".equals(linkInfo.url)) {
					holder.question_imgs.removeAllViews();
					View view = View.inflate(context,R.layout.layout_link_layout, null);
					holder.question_imgs.addView(view);
					ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
					TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
					// The title is held to 60% of the screen width so the thumbnail fits beside
					// it.
					linkTitle.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.6);
					imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
									+ linkInfo.pics, linkPic,
									R.drawable.lianjie);
					linkTitle.setText(linkInfo.title);
					view.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							// Link taps report link_title with 0 as the id and the link's url.
							itemClickListener.onImgItemclick(position,R.id.link_title, 0, linkInfo.url, null);
						}
						
					});
				}
	        }
		}
		
		
		// With no portrait, a default head is chosen by gender, 2 picking the girl image and any
		// other value the boy image; with a portrait, the same default serves as placeholder while
		// it loads.
		if (data.get(position).getPortrait() == null) {
			if(data.get(position).getGender()==2){
				holder.head
				.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			}else{
				holder.head
				.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}
		} else {
			
			if(data.get(position).getGender()==2){
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPortrait(), holder.head,R.drawable.item_renrirex_item_head_default_girl);
			}else{
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPortrait(), holder.head,R.drawable.item_renrirex_item_head_default_boy);
			}
		}

		// A nickname stored as the text "null" is shown as "renrirex".
		if (data.get(position).getNickName().equals(
				"null")) {
			holder.name.setText("renrirex");
		} else {
			holder.name
					.setText(data.get(position).getNickName());
		}
		// Builds year-month-day without zero padding; MONTH counts from 0, hence the +1, so month
		// index 2 and day 5 show as "-3-5". The default time zone is used.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(data.get(position).getCreateTime());
		holder.time.setText(String.valueOf(date.get(date.YEAR)) + "-"
				+ String.valueOf(date.get(date.MONTH) + 1) + "-"
				+ String.valueOf(date.get(date.DATE)));
		date.clear();
		// The answer text is prepared the same way as the question text, with its own darker span.
		holder.content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		holder.content_text.setText(FaceConversionUtil.getInstace()
				.getExpressionString(context, data.get(position).getContent()));
        if (holder.content_text.getText() instanceof Spannable) {
            final Spannable s = (Spannable) holder.content_text.getText();
            s.setSpan(answerTextStyle, 0, s.length(), Spannable.SPAN_MARK_MARK);
        }
        // Same location handling as the question, but the answer's own poi JSON is used.
        PoiInfo poiInfoAnswer = RenrirexContext.gson.fromJson(data.get(position)
                .getPoi(), PoiInfo.class);
        if (poiInfoAnswer != null
                &&poiInfoAnswer.address!=null
                && !"".equals(poiInfoAnswer.address)) {
        	holder.tv_answerweizhi.setVisibility(View.VISIBLE);
        	String adress=poiInfoAnswer.address;
        	// Here the limit and cut point are both 17, so an 18-character address shows 17
        	// characters plus "···".
        	if(adress.length()<=17)
        	holder.tv_answerweizhi.setText(adress);
        	else
        		holder.tv_answerweizhi.setText(adress.substring(0, 17)+"···");
        }else {
			holder.tv_answerweizhi.setVisibility(View.GONE);
		} 
        // Reports the question id with the answer's location JSON, under the same tv_weizhi id as
        // the question label.
        holder.tv_answerweizhi.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.tv_weizhi, data.get(position).getQuestionId(), 
						data.get(position).getPoi(), null);
			}
        });
		// Answer pictures follow the same sizing and grid rules as question pictures, but click
		// callbacks report content_imgs.
		holder.content_imgs.removeAllViews();
		if(data.get(position).getPics()!=null&&data.get(position).getPics().length>0){
			int count=data.get(position).getPics().length;
			if(count == 1){
				View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
				holder.content_imgs.addView(view);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				int[] size = PicUtils.parseImageSizeFromName(data.get(position).getPics()[0]);
				if(size != null){
					if(size[0] == size[1]){
						img.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.7);
						img.getLayoutParams().height = (int)(RenrirexContext.screenWidth*0.7/size[0]*size[1]);
					}else if(size[0] < size[1]){
						double maxH = RenrirexContext.density*250 + 0.5f;
						if(RenrirexContext.screenWidth*0.6/size[0]*size[1] > maxH){
							img.getLayoutParams().height = (int)maxH;
							img.getLayoutParams().width = (int)(maxH/size[1]*size[0]);
						}else{
							img.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.6);
							img.getLayoutParams().height = (int)(RenrirexContext.screenWidth*0.6/size[0]*size[1]);
						}
					}else{
						img.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.8);
						img.getLayoutParams().height = (int)(RenrirexContext.screenWidth*0.8/size[0]*size[1]);
					}
				}
				imageLoader.loadMiddlePicture(RenrirexApi.URL_PICTURE + data.get(position).getPics()[0], img, R.drawable.pic_loading);
				img.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						itemClickListener.onImgItemclick(position, R.id.content_imgs, 0, data.get(position).getPics()[0], null);
					}
					
				});
			}else{
				View view = View.inflate(context, R.layout.renrirex_listview_content_img_multi, null);
				holder.content_imgs.addView(view);
				MyGridView img = (MyGridView) view.findViewById(R.id.img);
				if(count == 4 || count == 2){
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int) (RenrirexContext.screenWidth * 0.5);
					img.setLayoutParams(lp);

					img.setNumColumns(2);
				}else{
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int) (RenrirexContext.screenWidth * 0.75);
					img.setLayoutParams(lp);

					img.setNumColumns(3);
				}
				img.setSelector(new ColorDrawable(0));
				// A local grid adapter is used here, so mGridadapter keeps pointing at a question
				// grid.
				ForImagesAdapter mAnswerGridadapter = new ForImagesAdapter(context,position);
				mAnswerGridadapter.setData(Arrays.asList(data.get(position).getPics()));
				mAnswerGridadapter.setItemClickListener(itemClickListener);
				img.setAdapter(mAnswerGridadapter);
			}
		}
		// The answer link card is only tried when the answer has no pictures.
		if(data.get(position).getPics()==null||data.get(position).getPics().length<=0){
			String mMinkInfo = data.get(position).getLink();
			if (mMinkInfo != null && !mMinkInfo.trim().equals("")) {
				final LinkInfo linkInfo = RenrirexContext.gson.fromJson(mMinkInfo,
						LinkInfo.class);
				if (linkInfo != null && linkInfo.url != null
						&& !"".equals(linkInfo.url)) {
					holder.content_imgs.removeAllViews();
					View view = View.inflate(context,R.layout.layout_link_layout, null);
					holder.content_imgs.addView(view);
					ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
					TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
					linkTitle.getLayoutParams().width = (int)(RenrirexContext.screenWidth*0.6);
					imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
									+ linkInfo.pics, linkPic,
									R.drawable.lianjie);
					linkTitle.setText(linkInfo.title);
					view.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							itemClickListener.onImgItemclick(position,R.id.link_title, 0, linkInfo.url, null);
						}
						
					});
				}
	        }
		}

		// Delete controls show only when the answer's user id equals the signed-in user's; both
		// the layout and its image report delete_layout with the question id.
		if (data.get(position).getUserId() == RenrirexContext
				.getPersonInfo().getUserId()) {
			holder.delete_layout.setVisibility(View.VISIBLE);
			holder.delete_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					itemClickListener.onImgItemclick(position, R.id.delete_layout, data.get(position).getQuestionId(), "null", null);
				}
			});
			holder.delete_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					itemClickListener.onImgItemclick(position, R.id.delete_layout, data.get(position).getQuestionId(), "null", null);
				}
			});
		} else {
			// Hiding is enough for other rows; the old listeners stay attached but the view cannot
			// be tapped while gone.
			holder.delete_layout.setVisibility(View.GONE);
		}
		// The icon reflects isAgreed; the count below is shown as stored, and the click handler
		// does not change it.
		if (data.get(position).isAgreed()) {
			holder.agree_img
					.setImageResource(R.drawable.item_person_question_answered_is_agree);
		} else {
			holder.agree_img
					.setImageResource(R.drawable.item_person_question_answered_not_agree);
		}
		// Reports agree_img with the question id; any change to the agreed state or count has to
		// be made in the data and rebound by the caller.
		holder.agree_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.agree_img, data.get(position).getQuestionId(), "null", null);
			}
		});
		holder.agree_count.setText(String.valueOf(data.get(position)
				.getAgreeCount()));

		return convertView;
	}

	/**
	 * Holds the views found once per inflated row so rebinding a recycled row needs no further
	 * lookups.
	 */
	static class ViewHolder {
		LinearLayout container;
		LinearLayout question_layout;
		TextView question_text;
		LinearLayout question_imgs;
		ImageView head;
		TextView name;
		ImageView gender;
		TextView time;
		TextView content_text;
		LinearLayout content_imgs;
		LinearLayout delete_layout;
		ImageView delete_img;
		ImageView agree_img;
		TextView agree_count;
		View line;
		TextView tv_answerweizhi;
		TextView tv_questionweizhi;
	}
}
