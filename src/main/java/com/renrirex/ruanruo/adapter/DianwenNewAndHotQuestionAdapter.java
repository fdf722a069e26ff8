/*
 * Binds a list of question records to the rows of a list view and recycles each row's child views
 * through a tag-held holder, so inflation and view lookups happen only for new rows. For each row,
 * getView fills in the poster's avatar, name, distance and age, a countdown, and the
 * emoji-converted text. It then adds either the pictures or a link card, followed by a location
 * label and up to three top answers built by setHead, setPointGender and setAnswerText. Every tap
 * is forwarded to the one listener from setItemClickListener with the position, a view id and an
 * id, file name or URL, so that listener must be set before rows are clicked. The add and clear
 * methods mutate the shared list without refreshing; only changeAnswerCount calls
 * notifyDataSetChanged itself.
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
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class DianwenNewAndHotQuestionAdapter extends BaseAdapter {

	/**
	 * Held by reference, so clearListData and the add methods also change the list the caller
	 * passed in.
	 */
	private List<RenriRexInfo> data;
	private Context context;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stays null until setItemClickListener is called, and every click handler below calls it
	 * without a check.
	 */
	private HasImgItemClicListener itemClickListener;
	/**
	 * Reassigned on each bind of a multi-picture row, so it only points to the grid adapter built
	 * most recently.
	 */
	private ForImagesAdapter mGridadapter = null;
	/**
	 * Forces one fixed colour and no underline on every character it covers; getView adds it after
	 * the auto-link spans, so web links in the body are drawn like plain text.
	 */
	private CharacterStyle textStyle = new CharacterStyle() {            
	    @Override
	    public void updateDrawState(TextPaint tp) {
	    	tp.setColor(Color.parseColor("#323232"));//设置文本颜色  
	        tp.setUnderlineText(false);//去掉下划线  
	    }  
	  };  
	Handler mHandler = new Handler();

	/**
	 * Keeps the given list itself rather than a copy.
	 */
	public DianwenNewAndHotQuestionAdapter(Context context,
			List<RenriRexInfo> data) {
		super();
		this.context = context;
		this.data = data;
	}

	public void setItemClickListener(HasImgItemClicListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Swaps in a new list without refreshing; the caller must call notifyDataSetChanged.
	 */
	public void setListData(List<RenriRexInfo> dd) {
		this.data = dd;
	}
	
	/**
	 * Empties the list in place; the view is not refreshed here.
	 */
	public void clearListData(){
		data.clear();
	}
	
	public void addItemData(RenriRexInfo d){
		data.add(d);
	}

	/**
	 * Appends in the given order without refreshing.
	 */
	public void addItemDatas(List<RenriRexInfo> ds) {
		int size = ds.size();
		for (int i = 0; i < size; i++) {
			data.add(ds.get(i));
		}
	}

	public List<RenriRexInfo> getListData() {
		return data;
	}

	public int getCount() {
		return data.size();
	}
	
	/**
	 * Adds num, which may be negative, and redraws at once; e.g. a question with three top answers
	 * and count 3 plus 1 becomes 4, so the "view all 4" row appears.
	 */
	public void changeAnswerCount(final int position,int num)
	{
		data.get(position).setAnswerCount(data.get(position).getAnswerCount()+num);
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The row id is simply the position.
	 */
	public long getItemId(int id) {
		return id;
	}
	/**
	 * Caches every child view found once per inflated row, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RelativeLayout container;
		ImageView head, genders;
		TextView name, distance, time_remian,age;
		LinearLayout timing;
		View line,content_line;
		TextView content_text;
		LinearLayout unsure_left_layout, unsure_right_layout;
		ImageView unsure_left_layout_img, unsure_right_layout_img;
		TextView unsure_left_layout_tv, unsure_right_layout_tv;
		LinearLayout content_imgs;
		TextView tv_weizhi;
		LinearLayout ll_huifu_content;
		
		//回复
		RelativeLayout rl1_sw,rl2_sw,rl3_sw,rl4_sw;
		ImageView iv1_head,iv2_head,iv3_head;
		TextView tv1_anwser,tv2_anwser,tv3_anwser,tv4_anwser,tv_anwser1,tv_anwser2,tv_anwser3;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and all its child views are looked up once, then stored as the
		// row's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_dianwen_newandhot_question_layout, null);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.genders = (ImageView) convertView.findViewById(R.id.genders);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.distance = (TextView) convertView.findViewById(R.id.distance_and_time);
			holder.timing = (LinearLayout) convertView.findViewById(R.id.timing);
			holder.time_remian = (TextView) convertView.findViewById(R.id.time_remain);
			holder.line = (View) convertView.findViewById(R.id.line);
			holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
			holder.content_imgs = (LinearLayout) convertView.findViewById(R.id.content_imgs);
			holder.unsure_left_layout = (LinearLayout) convertView.findViewById(R.id.unsure_left_layout);
			holder.unsure_left_layout_img = (ImageView) convertView.findViewById(R.id.unsure_left_layout_img);
			holder.unsure_left_layout_tv = (TextView) convertView.findViewById(R.id.unsure_left_layout_tv);
			holder.unsure_right_layout = (LinearLayout) convertView.findViewById(R.id.unsure_right_layout);
			holder.unsure_right_layout_img = (ImageView) convertView.findViewById(R.id.unsure_right_layout_img);
			holder.unsure_right_layout_tv = (TextView) convertView.findViewById(R.id.unsure_right_layout_tv);
			holder.content_line=(View) convertView.findViewById(R.id.content_line);
			holder.tv_weizhi=(TextView) convertView.findViewById(R.id.tv_weizhi);
			holder.ll_huifu_content=(LinearLayout) convertView.findViewById(R.id.ll_huifu_content);
			holder.rl1_sw=(RelativeLayout) convertView.findViewById(R.id.rl1_sw);
			holder.rl2_sw=(RelativeLayout) convertView.findViewById(R.id.rl2_sw);
			holder.rl3_sw=(RelativeLayout) convertView.findViewById(R.id.rl3_sw);
			holder.rl4_sw=(RelativeLayout) convertView.findViewById(R.id.rl4_sw);
			
			holder.iv1_head=(ImageView) convertView.findViewById(R.id.iv1_head);
			holder.iv2_head=(ImageView) convertView.findViewById(R.id.iv2_head);
			holder.iv3_head=(ImageView) convertView.findViewById(R.id.iv3_head);
			
			holder.tv1_anwser=(TextView) convertView.findViewById(R.id.tv1_anwser);
			holder.tv2_anwser=(TextView) convertView.findViewById(R.id.tv2_anwser);
			holder.tv3_anwser=(TextView) convertView.findViewById(R.id.tv3_anwser);
			holder.tv4_anwser=(TextView) convertView.findViewById(R.id.tv4_anwser);
			
			holder.tv_anwser1=(TextView) convertView.findViewById(R.id.tv_anwser1);
			holder.tv_anwser2=(TextView) convertView.findViewById(R.id.tv_anwser2);
			holder.tv_anwser3=(TextView) convertView.findViewById(R.id.tv_anwser3);
			convertView.setTag(holder);
		} else {
			// A recycled row still shows the previous item's state, which is why every branch
			// below sets visibility and text both ways.
			holder = (ViewHolder) convertView.getTag();
		}
		
	
		
		// Final alias so the right-button handler can pass the icon view from inside the inner
		// class.
		final ViewHolder h = holder;	
		
		// A tap on the row body reports only the position, with id 0 and no extras.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				itemClickListener
				.onImgItemclick(position, R.id.container, 0, null,null);
			}
		});
		// 最后一项不显示分隔线，其他都显示
		if (position == data.size() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		// 头像
		if (data.get(position).getPortrait() != null
				&& !data.get(position).getPortrait().equals("null")&&!data.get(position).isAnonymous()) {
			// data.get(position).getGender() == 2 为女生的头像 1为男
			if (data.get(position).getGender() == 2) {
				// A portrait equal to the text "null" counts as missing, and anonymous posts
				// always get the default image even when a portrait exists.
				imageLoader.loadSmallPicture(
						RenrirexApi.URL_PICTURE
								+ data.get(position).getPortrait(), holder.head,
						R.drawable.item_renrirex_item_head_default_girl);
			} else {
				imageLoader.loadSmallPicture(
						RenrirexApi.URL_PICTURE
								+ data.get(position).getPortrait(), holder.head,
						R.drawable.item_renrirex_item_head_default_boy);
			}
		} else {
			if (data.get(position).getGender() == 2) {
				holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			} else {
				holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}
		}
		holder.head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the poster's user id, which is sent even for anonymous posts.
				itemClickListener.onImgItemclick(position, R.id.head,
						data.get(position).getUserid(), null, null);
			}
		});
		// 名称
		if (!data.get(position).getNickName().equals("null")&&!data.get(position).isAnonymous()) {
			// Anonymous posts and nicknames equal to the text "null" show a fixed placeholder
			// name.
			holder.name.setText(data.get(position).getNickName());
		} else {
			holder.name.setText("renrirex");
		}
		holder.name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the avatar tap, this one passes 0 instead of the user id.
				itemClickListener.onImgItemclick(position, R.id.name, 0, null,
						null);
			}
		});
		// 距离和时间
		holder.distance
				.setText(CommonUtils.getDistance(data.get(position).getLng(),
						data.get(position).getLat())
						+ "|"
						+ CommonUtils.getCompareTime(System.currentTimeMillis(),
								data.get(position).getCreateTime()));
		// 倒计时
		if (data.get(position).getActiveSeconds() > 0) {
			// A positive remaining time shows the countdown; otherwise INVISIBLE hides it but
			// keeps its space in the layout.
			holder.timing.setVisibility(View.VISIBLE);
			holder.time_remian.setText(CommonUtils
					.getQuestionRemainTime(data.get(position).getActiveSeconds()));
		} else {
			holder.timing.setVisibility(View.INVISIBLE);
		}
		// 发的内容
		holder.content_text.setAutoLinkMask(Linkify.WEB_URLS);
		// The auto-link mask is set before setText so web URLs are linkified when the
		// emoji-converted text is applied.
		holder.content_text.setText(FaceConversionUtil.getInstace()
				.getExpressionString(context, data.get(position).getContent()));
		// The cast is guarded because only spannable text can take the extra span.
		if(holder.content_text.getText() instanceof Spannable){
            Spannable s = (Spannable)holder.content_text.getText();
            s.setSpan(textStyle,0,s.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
		//带图片
		holder.content_imgs.removeAllViews();
		// The container was just cleared for the recycled row; with no pictures it stays empty
		// unless the link card is added below.
		if(data.get(position).getPics() == null || data.get(position).getPics().size() <= 0){
		}
		else
		{
			int count = data.get(position).getPics().size();
			// One picture is sized from the dimensions parsed from its file name, with size[0]
			// used as width and size[1] as height.
			if(count == 1){
				View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
				holder.content_imgs.addView(view);
				ImageView img = (ImageView) view.findViewById(R.id.img);
				// 解析图片大小
				int[] size = PicUtils
						.parseImageSizeFromName(data.get(position).getPics().get(0));
				if (size != null) {
					// The longer side gets 62% of screen width and the other keeps the ratio; e.g.
					// width 1080 gives 669.6, so 300x600 becomes 334x669 and 800x400 becomes
					// 669x334.
					double larger = RenrirexContext.screenWidth * 0.62;
					if (size[0] == size[1]) {
						img.getLayoutParams().width = (int) larger;
						img.getLayoutParams().height = (int) larger;
					} else if (size[0] < size[1]) {
						img.getLayoutParams().height = (int) larger;
						img.getLayoutParams().width = (int) (larger / size[1] * size[0]);
	
					} else {
						img.getLayoutParams().width = (int) larger;
						img.getLayoutParams().height = (int) (larger / size[0] * size[1]);
						
					}
				} else {
					// Without parsable dimensions a square of 38% of screen width is used (410 px
					// at width 1080), and centre-crop fills it.
					double larger = RenrirexContext.screenWidth * 0.38;
					img.getLayoutParams().width = (int) larger;
					img.getLayoutParams().height = (int) larger;
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
	
				imageLoader.loadMiddlePicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPics().get(0), img,
						R.drawable.pic_loading);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Passes the first picture's file name so the listener knows which image
						// was tapped.
						itemClickListener.onImgItemclick(position,
								R.id.content_imgs, 0, data.get(position).getPics()
										.get(0),null);
					}
				});
			}else{
				View view = View.inflate(context, R.layout.renrirex_listview_content_img_multi, null);
				holder.content_imgs.addView(view);
				MyGridView img = (MyGridView) view.findViewById(R.id.img);
				// Two or four pictures use two columns at half the screen width, so four form a
				// 2x2 grid; any other count uses three columns at 75% width.
				if(count == 4 || count == 2){
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int)(RenrirexContext.screenWidth * 0.5);
					img.setLayoutParams(lp);

					img.setNumColumns(2);
				}else{
					ViewGroup.LayoutParams lp = img.getLayoutParams();
					lp.width = (int)(RenrirexContext.screenWidth * 0.75);
					img.setLayoutParams(lp);

					img.setNumColumns(3);
				}
				//去除点击item时的背景
				img.setSelector(new ColorDrawable(0));
				// A fresh grid adapter is built for each bind, with this row's position and the
				// same listener, so grid taps reach the same handler.
				mGridadapter = new ForImagesAdapter(context, position);
				mGridadapter.setData(data.get(position).getPics());
				mGridadapter.setItemClickListener(itemClickListener);
				img.setAdapter(mGridadapter);
			}
		}
		//链接
		LinkInfo link = data.get(position).getLink();
		// The link card appears only when the row has no pictures and the link has a non-empty
		// URL, so pictures take precedence.
		if((data.get(position).getPics() != null && data.get(position).getPics().size() >0) || link == null || link.url == null || "".equals(link.url)){

		}else {
			View view = View.inflate(context, R.layout.layout_link_layout, null);
			holder.content_imgs.addView(view);
			ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
			TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
			// The title is limited to 64% of the screen width next to the link picture.
			linkTitle.getLayoutParams().width = (int) (RenrirexContext.screenWidth*0.64);
			imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
					+link.pics, linkPic,
					R.drawable.lianjie);
			linkTitle.setText(link.title);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the link URL as the extra argument.
					itemClickListener.onImgItemclick(position,R.id.link_title,0,
					link.url,null);
				}
			});
		}
		// 左侧不确定
		 holder.unsure_left_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The left button reports the question id.
				itemClickListener.onImgItemclick(position,
						R.id.unsure_left_layout, data.get(position)
								.getQuestionId(), null,null);
			}

		});
		// 赞 或者删除
		if (data.get(position).getUserid() == RenrirexContext.getPersonInfo().getUserId()){
			// The poster's own question shows a delete action; otherwise the icon follows the
			// same-ask flag and the label shows the count, or "赞" when the count is zero or less.
			holder.unsure_right_layout_img.setImageResource(R.drawable.item_renrirex_item_delete);
			holder.unsure_right_layout_tv.setText(R.string.delete);
		}else if (data.get(position).isSameAsk()){
			holder.unsure_right_layout_img.setImageResource(R.drawable.ic_same_ask);
			if (data.get(position).getSameAskCount() > 0) {
				holder.unsure_right_layout_tv.setText(data.get(position).getSameAskCount()+"");
			} else {
				holder.unsure_right_layout_tv.setText("赞");
			}
		}else{
			holder.unsure_right_layout_img.setImageResource(R.drawable.ic_unsame_ask);
			if (data.get(position).getSameAskCount() > 0) {
				holder.unsure_right_layout_tv.setText(data.get(position).getSameAskCount()+"");
			} else {
				holder.unsure_right_layout_tv.setText("赞");
			}
		}

		holder.unsure_right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps are forwarded only while the same-ask flag is false, including on the
				// poster's own question, and the icon view is passed as the last argument.
				if(!data.get(position).isSameAsk()){
					itemClickListener.onImgItemclick(position,
							R.id.unsure_right_layout, data.get(position)
									.getQuestionId(), null,h.unsure_right_layout_img);
				}
			}
		});

		PoiInfo poiInfo = data.get(position).getPoi();
		// A missing POI or an empty address hides the label.
		if(poiInfo == null ||poiInfo.address==null||"".equals(poiInfo.address)){
			holder.tv_weizhi.setVisibility(View.GONE);
		}
		else{
			holder.tv_weizhi.setVisibility(View.VISIBLE);
			String adress = poiInfo.address;
			// Longer addresses keep the first 20 characters plus "···"; e.g. a 25-character
			// address shows 20 characters and the ellipsis.
			if(adress.length()<=20){
				holder.tv_weizhi.setText(adress);
			}else {
				holder.tv_weizhi.setText(adress.substring(0, 20)+"···");
			}
		}
		// Set even when the label is hidden; it reports the question id.
		holder.tv_weizhi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.tv_weizhi,data.get(position).getQuestionId(), null, null);
			}
		});
		//回复内容
		int TopAnswersNum = data.get(position).getTopAnswers().size();
		if(TopAnswersNum > 0)
		{
			holder.content_line.setVisibility(View.VISIBLE);
			holder.ll_huifu_content.setVisibility(View.VISIBLE);
			// Each count branch sets all four answer rows' visibility, so rows left over from a
			// recycled view cannot stay visible.
			if(TopAnswersNum==1)
			{
				holder.rl2_sw.setVisibility(View.GONE);
				holder.rl3_sw.setVisibility(View.GONE);
				holder.rl4_sw.setVisibility(View.GONE);
				holder.rl1_sw.setVisibility(View.VISIBLE);
				
				setAnswerText(holder.tv1_anwser, position, 0);
				
				setHead(holder.iv1_head, position, 0);;
				
				setPointGender(holder.tv_anwser1, position, 0);
			}else if(TopAnswersNum==2){
				holder.rl4_sw.setVisibility(View.GONE);
				holder.rl3_sw.setVisibility(View.GONE);
				holder.rl2_sw.setVisibility(View.VISIBLE);
				holder.rl1_sw.setVisibility(View.VISIBLE);
				
				setAnswerText(holder.tv1_anwser, position, 0);
				setAnswerText(holder.tv2_anwser, position, 1);
				
				setHead(holder.iv1_head, position, 0);
				setHead(holder.iv2_head, position, 1);;
				
				setPointGender(holder.tv_anwser1, position, 0);
				setPointGender(holder.tv_anwser2, position, 1);
			}else{
				// For three or more top answers only the first three are shown; a fourth row
				// appears when the total answer count exceeds 3, e.g. 7 gives "查看全部7评论".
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
				
				if(data.get(position).getAnswerCount()>3){
					holder.rl4_sw.setVisibility(View.VISIBLE);
					holder.tv4_anwser.setText("查看全部"+data.get(position).getAnswerCount()+"评论");
				}else{
					holder.rl4_sw.setVisibility(View.GONE);
				}
			}
		}else{
			holder.content_line.setVisibility(View.GONE);
			holder.ll_huifu_content.setVisibility(View.GONE);

		}	
		return convertView;
	}
	/**
	 * Shows the answerer's portrait, or the gender default when it is null, the text "null" or
	 * empty; taps reuse R.id.head with the answerer's user id, so the listener tells them apart
	 * from poster taps only by that id.
	 */
	public void setHead(ImageView imageView,final int position,final int location) {
		String head_url=data.get(position).getTopAnswers().get(location).getPortrait();
		if(head_url == null || "null".equals(head_url) || "".equals(head_url)){
			if(data.get(position).getTopAnswers().get(location).getGender() == 2){
				imageView.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			}else{
				imageView.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}
		}else {
			if(data.get(position).getTopAnswers().get(location).getGender() == 2){
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE+head_url,
						imageView, R.drawable.item_renrirex_item_head_default_girl);
			}else{
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE+head_url,
						imageView, R.drawable.item_renrirex_item_head_default_boy);
			}
		}
		  imageView.setOnClickListener(new View.OnClickListener() {		  
			  @Override 
			  public void onClick(View v) {
				  itemClickListener.onImgItemclick(position,R.id.head,  
						  data.get(position).getTopAnswers().get(location).getUserId(),null, null);
				  } });
		
	}

	/**
	 * Gender 1 gets one colour, and every other value, including 0, gets the second.
	 */
	public void setPointGender(TextView tv,final int position,final int location) {
		if(data.get(position).getTopAnswers().get(location).getGender() == 1){
			tv.setTextColor(Color.parseColor("#0091FF"));
		}else{
			tv.setTextColor(Color.parseColor("#FF6866"));
		}
	}
	/**
	 * Picture (1) and link (2) answers start with a label span with a shaded background, then two
	 * spaces and the content; any other type shows only the content. E.g. type 2 with content "hi"
	 * gives " 链接 " (shaded, grey) + "  " + "hi" (body colour).
	 */
	public void setAnswerText(TextView tv,final int position,final int location) {
		TopAnswerInfo tf=data.get(position).getTopAnswers().get(location);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int tp = tf.getMime();
		String mime = "";
		if(tp == 1) {
			mime = " 图片 ";
		}else if (tp == 2) {
			mime = " 链接 ";
		}else if(tp == 3){
			mime = "";
		}
		//拼字符串
		if(tp == 1 || tp == 2){
			ssb.append(getClickableSpan(str2Sp(mime), 3,tf.getMime(),position,location)).append("  ")
			.append(getClickableSpan(str2Sp(tf.getContent()), 3,0,position,location));
		}else{
			ssb.append(getClickableSpan(str2Sp(tf.getContent()), 3,0,position,location));
		}
		
		tv.setText(ssb);
		
		//设置字符串中的链接地址，点击监听
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 字符串中 特定字符点击部分
	 * @param content
	 * @param num
	 * @return
	 */
	private SpannableString getClickableSpan(final SpannableString content,final int num, final int mime, final int position,final int location){
		// Wraps a copy of the text in one Clickable over its full length; tapping it reports a
		// row-body tap with R.id.container, like tapping the row.
		View.OnClickListener l = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				itemClickListener.onImgItemclick(position,R.id.container, 0, null,
						null);
		    }
		};
	    // The copy keeps the emoji image spans of the converted text.
	    SpannableString spanableInfo = new SpannableString(content);
	    int end = spanableInfo.length();
	    spanableInfo.setSpan(new Clickable(l,num,mime), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    //修改字符串样式
	    if(mime == 2 || mime ==1 || mime == 3){
	    	spanableInfo.setSpan(new BackgroundColorSpan(Color.parseColor("#F0F0F0")),0,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }

	    return spanableInfo;
	}
	/**
	 * Turns emoji codes in the text into image spans.
	 */
	private SpannableString str2Sp(String str){
		return FaceConversionUtil.getInstace().getExpressionString(context, str);
	}
	//可点击的文本
	 class Clickable extends ClickableSpan implements View.OnClickListener {     
        private final View.OnClickListener mListener;
        private int num;
        private int mime;
        
        public Clickable(View.OnClickListener l,int num,int mime) {    
            mListener = l;
            this.num = num;
            this.mime = mime;
        }
        @Override    
        public void onClick(View v) {
        		// Delegates so the span and a plain click share the same handler.
        		mListener.onClick(v);
        }
        @Override     
        public void updateDrawState(TextPaint ds) {    
        	// The colour is chosen by num first, then by type; getClickableSpan always passes num
        	// 3, so only the type branches are reached from this class: types 1 to 3 draw grey and
        	// anything else draws the body colour.
        	if(num == 1){
        		ds.setColor(Color.parseColor("#0091FF"));//设置文本颜色   
        	}else if (num == 2) {
        		ds.setColor(Color.parseColor("#FF6866"));
			}else if(mime ==1 || mime == 2 || mime == 3){
				ds.setColor(Color.parseColor("#808080"));
			}else{
				ds.setColor(Color.parseColor("#323232"));
			}
            // 去除链接的下划线  
            ds.setUnderlineText(false);    
      }  
   }

	
}
