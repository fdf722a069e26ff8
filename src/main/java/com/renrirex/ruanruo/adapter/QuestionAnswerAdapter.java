/*
 * Binds a list of question answers to recycled list rows. Each row gets an avatar, name, distance
 * and time, text with emoticons and auto-detected links, either a link card or an image block, a
 * location line, the agree state and count, a delete or reply action, and one line per comment.
 * Every tap goes to the single HasImgItemClicListener through onImgItemclick. Each call passes the
 * row position, a view id saying which element was hit, a numeric id and a string payload. The
 * constructor flag decides whether own-answer actions stay visible and whether long comment lists
 * are cut to five. setItemClickListener must be called before any row is tapped, because the
 * handlers call the listener directly.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.CommentInfo;
import com.renrirex.ruanruo.info.QuestionAnswerInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.MyGridView;
import com.dravivan.renrirex.R;

import java.util.List;

public class QuestionAnswerAdapter extends BaseAdapter{
	private Context context=null;
	/**
	 * Held by reference, so clearListData and the add methods change the caller's own list, and
	 * setListData swaps in a new one. None of these methods calls notifyDataSetChanged, so the
	 * caller must; getCount throws if the list is null.
	 */
	private List<QuestionAnswerInfo> data=null;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private HasImgItemClicListener itemClickListener=null;
	/**
	 * Only the grid adapter from the most recent multi-image bind is kept here, because each bind
	 * creates a fresh one.
	 */
	private ForImagesAdapter mGridadapter=null;
	/**
	 * With true, own answers keep the delete icon and label as they are, and rows with more than
	 * five comments show five plus the expand control. With false, the delete controls are hidden
	 * and every comment is listed.
	 */
	private boolean flag_Detailorextend;
	public void setItemClickListener(HasImgItemClicListener listener) {
		this.itemClickListener = listener;
	}

	public QuestionAnswerAdapter(Context context,
			List<QuestionAnswerInfo> data,boolean flag) {
		super();
		this.context=context;
		this.data = data;
		this.flag_Detailorextend=flag;
	}
    public void setListData(List<QuestionAnswerInfo> dd) {
    	data=dd;
    }
    public void clearListData(){
    	data.clear();
    }
    public void addItemData(QuestionAnswerInfo d){
    	data.add(d);
    }
    /**
     * Appends in the given order; an empty list adds nothing.
     */
    public void addItemDatas(List<QuestionAnswerInfo> ds){
		int size = ds.size();
		for (int i = 0; i < size; i++) {
		    data.add(ds.get(i));
		}
    }
    public List<QuestionAnswerInfo> getListData() {
    	return data;
    }
		
    /**
     * Moves the answer whose id equals aid to index 0. If none matches, the list stays as it is.
     */
    public void setTopDate(long aid){
    	QuestionAnswerInfo d=new QuestionAnswerInfo();
    	for (int i=0;i<data.size();i++) {
    		// Only the first match moves, because of the break. For example, [A, B, C] with C
    		// matching becomes [C, A, B], and a later duplicate id stays where it is.
    		if (data.get(i).getAnswerId()==aid) {
    			 d=data.get(i);
    			 data.remove(i);
    			 data.add(0, d);
    			break;
    		}	
		}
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
		// The id is just the position, so it does not follow an answer when setTopDate reorders
		// the list.
		return position;
	}
	/**
	 * This span is set across the whole content text below. It paints that text in one fixed color
	 * and turns underlining off.
	 */
	private CharacterStyle textStyle = new CharacterStyle() {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.parseColor("#323232"));
			tp.setUnderlineText(false);
		}
	};
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// The views are looked up once per inflated row and kept in the tag. Because rows are
		// recycled, each state set below must also be undone for other rows, or a previous
		// answer's state shows through.
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.item_question_detail_answer_layout, null);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			holder.head= (ImageView) convertView.findViewById(R.id.head);
			holder.name= (TextView) convertView.findViewById(R.id.name);
			holder.gender= (ImageView) convertView.findViewById(R.id.gender);
			holder.distance= (TextView) convertView.findViewById(R.id.distance_and_time);
			holder.content_text= (TextView) convertView.findViewById(R.id.content_text);
			holder.content_imgs= (LinearLayout) convertView.findViewById(R.id.content_imgs);
			holder.unsure= (ImageView) convertView.findViewById(R.id.unsure);//需要动态设置 有没有 去删除 还是 去回复
			holder.answers= (TextView) convertView.findViewById(R.id.answers);
			holder.agree_img= (ImageView) convertView.findViewById(R.id.agree_img);
			holder.agree_count= (TextView) convertView.findViewById(R.id.agree_count);//赞的总数
			holder.adress= (TextView) convertView.findViewById(R.id.answer_adress);
			holder.ll_agrees= (LinearLayout) convertView.findViewById(R.id.ll_agrees);
			holder.ll_answers= (LinearLayout) convertView.findViewById(R.id.ll_answers);
			holder.im_bm= (ImageView) convertView.findViewById(R.id.im_bm);
			holder.rl_bottom_reply= (LinearLayout) convertView.findViewById(R.id.rl_bottom_reply);
			holder.rl_bottom_sf= (RelativeLayout) convertView.findViewById(R.id.rl_bottom_sf);
			holder.tv_extend= (TextView) convertView.findViewById(R.id.tv_extend);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		
		// The literal string "null" counts as no portrait. Gender 2 picks the girl default and any
		// other value the boy default, which is also the placeholder while the
		// URL_PICTURE-prefixed image loads.
		if (data.get(position).getPortrait()==null
				||data.get(position).getPortrait().equals("null")) {
			if (data.get(position).getGender()==2) {
				holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);

			}else {
				holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);

			}
		}else {
			if (data.get(position).getGender()==2) {
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+data.get(position).getPortrait()
						,holder.head,R.drawable.item_renrirex_item_head_default_girl);
				
			}else {
				imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE
						+data.get(position).getPortrait(), holder.head,R.drawable.item_renrirex_item_head_default_boy);
				
			}
		}
		// A tap on the avatar sends R.id.head with the answer author's user id.
		holder.head.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		itemClickListener.onImgItemclick(position, R.id.head, data.get(position).getUserId(),"null",null);
			}
		});
		
		
		// The string "null" is replaced by a fixed fallback name; a real null nickname would throw
		// here.
		if (data.get(position).getNickName().equals("null")) {
			holder.name.setText("renrirex");		
		}else {
			holder.name.setText(data.get(position).getNickName());
		}
		// The distance from the answer's coordinates and the time since creation are joined with
		// "|".
		holder.distance.setText(CommonUtils.getDistance(data.get(position).getLng(),data.get(position).getLat())
				+"|"+CommonUtils.getCompareTime(System.currentTimeMillis(),data.get(position).getCreateTime()));
        if (!"null".equals(data.get(position).getContent())) {
        	
			//判断内容是否含有链接以及表情
			holder.content_text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			holder.content_text.setText(FaceConversionUtil.getInstace().getExpressionString(
					context, data.get(position).getContent()));
			// The check guards the cast; textStyle is applied only when the stored text is
			// spannable.
			if (holder.content_text .getText() instanceof Spannable) {
				Spannable s = (Spannable) holder.content_text .getText();
				s.setSpan(textStyle, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
        } 

        // Clears text that a recycled row may still hold when the content is the string "null".
        if ("null".equals(data.get(position).getContent())) {
        	holder.content_text.setText("");
        }
        //填充图片
        holder.content_imgs.removeAllViews();
        //链接
        if (data.get(position).getLinkInfo()==null
        		||data.get(position).getPics().size()>0) {
        }else {
        	// A link card is built only when link info exists and there are no pictures. Its title
        	// is 60% of the screen wide, and a tap sends R.id.link_title with the link info as
        	// JSON.
        	holder.content_imgs.removeAllViews();
            View view = View.inflate(context, R.layout.layout_link_layout, null);
            holder.content_imgs.addView(view);
            ImageView linkPic = (ImageView) view.findViewById(R.id.link_pic);
            TextView linkTitle = (TextView) view.findViewById(R.id.link_title);
            linkTitle.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.6);
            imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + data.get(position).getLinkInfo().pics,
            		linkPic, R.drawable.lianjie);
            linkTitle.setText(data.get(position).getLinkInfo().title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		itemClickListener.onImgItemclick(position, R.id.link_title,0l,
            				RenrirexContext.gson.toJson(data.get(position).getLinkInfo()),null);
                }
            });
        }
        //位置
        if (data.get(position).getPoiInfo()==null) {
			// The visibility is set both ways so a recycled row cannot keep a previous address.
			holder.adress.setVisibility(View.GONE);	
		}else {
			holder.adress.setVisibility(View.VISIBLE);
			String adress = data.get(position).getPoiInfo().name;
			// Names of up to 23 characters are shown whole. A 30-character name becomes its first
			// 20 characters plus "···".
			if (adress.length()<=23) {
				holder.adress.setText(adress);
			}else {
				holder.adress.setText(adress.substring(0, 20)+"···");
			}
			
		}
		// The listener is attached even when the address is hidden; a tap sends R.id.answer_adress
		// with the POI info as JSON.
		holder.adress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.answer_adress,0l,
						RenrirexContext.gson.toJson(data.get(position).getPoiInfo()),null);
			}
		});
		
        //图片
        if (data.get(position).getPics().size()>0
        		&&data.get(position).getLinkInfo()==null) {
        	// Images are shown only when there is no link info. If both pictures and a link exist,
        	// neither block is added.
        	final int count = data.get(position).getPics().size();
        	if (count==1) {
				final View view = View.inflate(context, R.layout.renrirex_listview_content_img_one, null);
				holder.content_imgs.addView(view);
				final ImageView img = (ImageView) view.findViewById(R.id.img);
				// The size is parsed from the picture name; if it is null, the inflated layout
				// size stays.
				int[] size = PicUtils.parseImageSizeFromName(data.get(position).getPics().get(0));
				if (size != null) {
					// Square images are 70% of the screen wide and equally tall. For example, a
					// 1080-pixel screen gives 756 by 756.
					if (size[0] == size[1]) {
						img.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.7);
						img.getLayoutParams().height = (int) (RenrirexContext.screenWidth * 0.7 / size[0] * size[1]);
					} else if (size[0] < size[1]) {
						// Tall images are 60% of the screen wide, but their height is capped at
						// 250 dp. For example, with density 3 and a 1080 screen, a 300x600 image
						// would be 1296 tall, so it becomes 750 tall and 375 wide.
						double maxH = 250 * RenrirexContext.density + 0.5f;
						if (RenrirexContext.screenWidth * 0.6 / size[0] * size[1] > maxH) {
							img.getLayoutParams().height = (int) maxH;
							img.getLayoutParams().width = (int) (maxH / size[1] * size[0]);
						} else {
							img.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.6);
							img.getLayoutParams().height = (int) (RenrirexContext.screenWidth * 0.6 / size[0] * size[1]);
						}
					} else {
						// Wide images are 80% of the screen wide with height kept in proportion.
						// For example, 800x400 on a 1080 screen gives 864 by 432.
						img.getLayoutParams().width = (int) (RenrirexContext.screenWidth * 0.8);
						img.getLayoutParams().height = (int) (RenrirexContext.screenWidth * 0.8 / size[0] * size[1]);
					}
				}
				
				imageLoader.loadMiddlePicture(RenrirexApi.URL_PICTURE
						+ data.get(position).getPics().get(0), img, R.drawable.pic_loading);
				
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tap sends R.id.content_imgs with the single picture's name as
						// payload.
						itemClickListener.onImgItemclick(position, R.id.content_imgs,0l,
								data.get(position).getPics().get(0),null);
					}
				});
				
			}else {
        		View view = View.inflate(context, R.layout.renrirex_listview_content_img_multi, null);
        		holder.content_imgs.addView(view);
        		MyGridView img = (MyGridView) view.findViewById(R.id.img);
        		// Two or four images use 2 columns at half the screen width, giving 1 or 2 rows of
        		// two. Any other count uses 3 columns at 75% of the width.
        		if(count==4||count==2){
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
        		// A transparent selector, so grid cells show no press highlight.
        		img.setSelector(new ColorDrawable(0));
        		// The grid adapter gets the row position and the same listener, so grid taps reach
        		// the same handler as the rest of the row.
        		mGridadapter = new ForImagesAdapter(context, position);
				mGridadapter.setData(data.get(position).getPics());
				mGridadapter.setItemClickListener(itemClickListener);
				img.setAdapter(mGridadapter);
			}
        
        }
        //自己的回答
        if (data.get(position).getUserId()==RenrirexContext.getPersonInfo().getUserId()) {
			if (flag_Detailorextend) {
				
			}else {
				holder.unsure.setVisibility(View.GONE);
				holder.answers.setVisibility(View.GONE);
				
			}
			holder.unsure.setImageResource(R.drawable.item_myself_question_answered_delete);
			holder.answers.setText("删除");
			holder.ll_answers.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					itemClickListener.onImgItemclick(position, R.id.ll_answers, data.get(position).getAnswerId(), "delete",null);
				}
			});
		}else {
			holder.unsure.setVisibility(View.VISIBLE);
			holder.answers.setVisibility(View.VISIBLE);
						holder.answers.setText("回复");
			holder.unsure.setImageResource(R.drawable.huifu);
			holder.ll_answers.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					itemClickListener.onImgItemclick(position, R.id.ll_answers, data.get(position).getAnswerId(), "letter",null);
				}
			});
		}

        //是不是后台返回的赞成与否
        if (data.get(position).isAgreed()) {
			holder.agree_img.setImageResource(R.drawable.item_person_question_answered_is_agree);
		}else {
			holder.agree_img.setImageResource(R.drawable.item_person_question_answered_not_agree);
		}
        holder.agree_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.agree_img, data.get(position).getAnswerId(), "null",null);
			}
		});
        
        //赞的总数
        if (data.get(position).getAgreeCount()==0) {
			holder.agree_count.setText("赞");
		}else {
			holder.agree_count.setText(String.valueOf(data.get(position).getAgreeCount()));

		}
        	    
        //留言
        if (data.get(position).getComments()!=null&&data.get(position).getComments().size()>0) {
        	holder.im_bm.setVisibility(View.VISIBLE);
        	holder.rl_bottom_reply.setVisibility(View.VISIBLE);
        	holder.rl_bottom_sf.setVisibility(View.VISIBLE);
        	
			// For example, 8 comments with the flag true give five lines plus the expand control.
			// With the flag false, all 8 lines are shown and the control is hidden.
			if (data.get(position).getComments().size()>5){ //大于5条		
				if (flag_Detailorextend) {
					holder.tv_extend.setVisibility(View.VISIBLE);
	    			setComments2Question(data.get(position).getComments(),holder.rl_bottom_reply,position,true);
				}else {
				holder.rl_bottom_sf.setVisibility(View.GONE);
				holder.tv_extend.setVisibility(View.GONE);
    			setComments2Question(data.get(position).getComments(),holder.rl_bottom_reply,position,false);
				}
				holder.tv_extend.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The expand tap sends R.id.tv_extend with the answer id.
						itemClickListener.onImgItemclick(position, R.id.tv_extend, data.get(position).getAnswerId(), "null",null);
					}
				});
			}else {
				holder.rl_bottom_sf.setVisibility(View.GONE);
				holder.tv_extend.setVisibility(View.GONE);
    			setComments2Question(data.get(position).getComments(),holder.rl_bottom_reply,position,false);
			}
		}else {
			holder.im_bm.setVisibility(View.GONE);
			holder.rl_bottom_reply.setVisibility(View.GONE);
			holder.rl_bottom_sf.setVisibility(View.GONE);
		}
		
        return convertView;
	}
	/**
	 * Rebuilds one TextView per comment. Each line has the commenter's name, an optional "对" plus
	 * the replied-to name, a colon, a space and the content. With isExtend, exactly five are read,
	 * so the list must hold at least five; getView only passes true when it has more than five. A
	 * commenter gender other than 1 or 2 gets no name prefix.
	 */
	public void setComments2Question(List<CommentInfo> commentInfos, LinearLayout rl_bottom_reply, final int position, boolean isExtend) {
		rl_bottom_reply.removeAllViews();
			if (commentInfos != null) {
				// With isExtend false, every comment is shown.
				int size = isExtend ? 5 : commentInfos.size();
				for (int i = 0; i < size; i++) {
					TextView tv = new TextView(context);
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					int gender=commentInfos.get(i).getGender();
					// The span codes set both color and tap action. Code 1 is a male commenter and
					// 2 a female commenter. Code 0 is the "对" word, 3 is the content, 5 is a
					// replied-to user of gender 2, and 4 is any other replied-to user.
					if (gender==1) {
						ssb.append(getClickableSpan(str2Sp(commentInfos.get(i).getNickName()), 1, position, i));
						//没有被回复者时直接接冒号
						if (commentInfos.get(i).getCommentedNickName()==null
								||"".equals(commentInfos.get(i).getCommentedNickName())) {
							ssb.append(getClickableSpan(str2Sp(":"), 1, position, i));
						}else{						
						ssb.append(getClickableSpan(str2Sp("对"), 0, position, i));
						if (commentInfos.get(i).getCommentedGender()==2) {
							ssb.append(getClickableSpan(str2Sp(commentInfos.get(i).getCommentedNickName()), 5, position, i));
							ssb.append(getClickableSpan(str2Sp(":"), 5, position, i));
						} else {
							ssb.append(getClickableSpan(str2Sp(commentInfos.get(i).getCommentedNickName()), 4, position, i));
							ssb.append(getClickableSpan(str2Sp(":"), 4, position, i));
						}
						}
					}else {
						if (gender==2) {
							ssb.append(getClickableSpan(str2Sp(commentInfos.get(i).getNickName()), 2, position, i));
							//没有被回复者时直接接冒号
							if (commentInfos.get(i).getCommentedNickName()==null
									||"".equals(commentInfos.get(i).getCommentedNickName())) {
								ssb.append(getClickableSpan(str2Sp(":"), 2, position, i));
							}else{						
							ssb.append(getClickableSpan(str2Sp("对"), 0, position, i));
							if (commentInfos.get(i).getCommentedGender()==2) {
								ssb.append(getClickableSpan(str2Sp(commentInfos.get(i).getCommentedNickName()), 5, position, i));
								ssb.append(getClickableSpan(str2Sp(":"), 5, position, i));
							} else {
								ssb.append(getClickableSpan(str2Sp(commentInfos.get(i).getCommentedNickName()), 4, position, i));
								ssb.append(getClickableSpan(str2Sp(":"), 4, position, i));
							}
							}
						}
					}

					// The content always gets code 3, so tapping it starts a reply to that
					// comment.
					ssb.append(" ").append(getClickableSpan(str2Sp(commentInfos.get(i).getContent()), 3, position, i));
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setText(ssb);
					// LinkMovementMethod is what passes taps on the TextView to the
					// ClickableSpans; without it the spans draw but never fire.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					rl_bottom_reply.addView(tv);
				}
			}
	}
	
	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	static  class ViewHolder
	  {  
		RelativeLayout container;
		LinearLayout content_imgs;
		LinearLayout ll_agrees;
		LinearLayout ll_answers;
		LinearLayout rl_bottom_reply;
		RelativeLayout rl_bottom_sf;
	    ImageView head;
	    ImageView gender; 
	    ImageView unsure; 
	    ImageView agree_img;
	    ImageView im_bm;
	    TextView name;//昵称
	    TextView distance ;//距离
	    TextView content_text;//手写内容
	    TextView answers ;
	    TextView agree_count;//赞的数量
	    TextView adress ;//地址
	    TextView tv_extend ;
	    
	  }
	/**
	 * Wraps the whole text in one Clickable whose code picks its color and what a tap sends. Codes
	 * 1 and 2 open the commenter and codes 4 and 5 the replied-to user, both on R.id.head; code 0
	 * does nothing.
	 */
	private SpannableString getClickableSpan(SpannableString content, final int num,
		final int position, final int i) {

		OnClickListener l = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (num==1||num==2) {//评论者
					itemClickListener.onImgItemclick(position, R.id.head,
							data.get(position).getComments().get(i).getUserId(), "null",null);
				} else if (num==4||num==5) {//被回复者
					itemClickListener.onImgItemclick(position, R.id.head,
							data.get(position).getComments().get(i).getCommentedUserId(), "null",null);
				} else if (num==3){
					// The two ids come first and the content last in the '/'-joined string, so a
					// '/' in the nickname or the content cannot shift the ids, and any '/' in the
					// content stays after the third separator.
					itemClickListener.onImgItemclick(position, 223344,
							data.get(position).getAnswerId(), 
							data.get(position).getComments().get(i).getUserId()+"/"+
							data.get(position).getComments().get(i).getCommentId()+"/"+
							data.get(position).getComments().get(i).getNickName()+"/"+
							data.get(position).getComments().get(i).getContent(),
						null);
				}
			}
		};
		// Copying the text into a new SpannableString keeps the spans already produced by the
		// emoticon conversion, and the click span is added on top.
		SpannableString spanableInfo = new SpannableString(content);
		int end = spanableInfo.length();
		spanableInfo.setSpan(new Clickable(l, num), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置处理某一段字符超链接
		return spanableInfo;
	}
	/**
	 * Uses the same getExpressionString conversion as the answer content, so names and comment
	 * text are handled alike.
	 */
	private SpannableString str2Sp(String str){
		return FaceConversionUtil.getInstace().getExpressionString(
				context, str);
	}
	/** 点击事件的类 */
	class Clickable extends ClickableSpan implements OnClickListener {
		private final View.OnClickListener mListener;
		private int num;

		public Clickable(View.OnClickListener l,int num) {
			mListener = l;
			this.num = num;
		}

		/** 重写父类点击事件 */
		@Override
		public void onClick(View v) {
			mListener.onClick(v);
		}

		/** 重写父类updateDrawState方法 我们可以给TextView设置字体颜色,背景颜色等等... */
		@Override
		public void updateDrawState(TextPaint ds) {
			// Codes 1 and 4 share one color and 2 and 5 another, so the same gender gets the same
			// color as commenter and as replied-to user. Codes 0 and 3 use the same color as
			// textStyle.
			if (num==1||num==4) {
				ds.setColor(Color.parseColor("#0091FF"));
			}else if (num==2||num==5) {
				ds.setColor(Color.parseColor("#FF6866"));
			}else {
				ds.setColor(Color.parseColor("#323232"));
			}
			ds.setUnderlineText(false);
		}
	}
}
