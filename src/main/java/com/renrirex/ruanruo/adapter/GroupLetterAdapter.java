/*
 * Renders a group chat's letters as list rows and drives sending of the user's own letters.
 * getView inflates one of three layouts by direction, then hides every body child and shows only
 * the view for the letter's category or, for non-message rows, a time or tip line. viewMap keeps
 * the last row each letter was bound to, so the asynchronous upload and send callbacks can reach
 * that row's status markers through setStatusMarker. A letter bound with status 1 is stored,
 * broadcast and posted by sendLetter, with local pictures uploaded first by uploadPicture, which
 * then calls sendLetter again. Taps on a body open a preview, a map or a browser, and taps on the
 * status area resend failed letters.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.ImagePreviewActivity;
import com.renrirex.ruanruo.activity.LocationActivity;
import com.renrirex.ruanruo.activity.message.GroupChatActivity;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.Letter;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.info.PushMessage;
import com.renrirex.ruanruo.info.TemplateNoticeInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.LoadingHandler;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

public class GroupLetterAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Order matters: parseUri prefixes the first entry to any matched URL that has none of these
     * schemes.
     */
    private String[] urlSchemes={"http://","https://","rtsp://"};
	private GroupChatActivity context;
	/**
	 * getItems returns this list itself, so whatever callers add or remove is what the adapter
	 * shows.
	 */
	private List<Letter> items=new ArrayList<Letter>();
	private Letter session=null;
	/**
	 * Written on every bind, so a letter maps to the last row it appeared in; a recycled row can
	 * be the value for several letters, which setStatusMarker guards against.
	 */
	private Map<Letter,View> viewMap=new ConcurrentHashMap<Letter, View>();
	/**
	 * Overwritten in the constructor; this 60% value is only what the field holds before that.
	 */
	private int maxTextWidth=(int)(RenrirexContext.screenWidth*0.6);

	/**
	 * Spanned over the whole text of the user's own text messages, so plain text and auto-linked
	 * URLs or numbers draw white without underline.
	 */
	private CharacterStyle whiteStyle=new CharacterStyle() {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.WHITE);
			tp.setUnderlineText(false);
		}
	};

	/**
	 * Same as whiteStyle but dark grey, used for text messages from others.
	 */
	private CharacterStyle blackStyle=new CharacterStyle() {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.parseColor("#323232"));
			tp.setUnderlineText(false);
		}
	};
	public GroupLetterAdapter(GroupChatActivity context,Letter session) {
		this.context=context;
		this.session=session;
		// Screen width less 110dp, rounded down; e.g. width 1080 at density 3 gives 1080 - 330.5 =
		// 749.5, stored as 749.
		maxTextWidth=(int)(RenrirexContext.screenWidth-(110*RenrirexContext.density+0.5f));
	}
	/**
	 * status is set only in own-message rows, and the time/tip layout sets only body, so the other
	 * fields stay null there.
	 */
	static class ViewHolder{
		ImageView portraitView;
		ImageView talentStatus;
		ViewGroup body;
		FrameLayout status;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Letter getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		final Letter letter=items.get(position);
		// The layout is picked only when inflating; a recycled convertView matches the direction
		// only because getItemViewType reports the same three groups.
		if(convertView==null){
			// direction 2: received from others, 1: sent by myself, otherwise a time/tip row
			if(letter.getDirection()==2){
				convertView=LayoutInflater.from(context).inflate(R.layout.item_chat_other, null);
				holder=new ViewHolder();
				holder.portraitView=(ImageView)convertView.findViewById(R.id.head);
				holder.body=(ViewGroup)convertView.findViewById(R.id.body);
				holder.talentStatus=(ImageView)convertView.findViewById(R.id.iv_v);
				convertView.setTag(holder);
			}else if(letter.getDirection()==1){
				convertView=LayoutInflater.from(context).inflate(R.layout.item_chat_myself, null);
				holder=new ViewHolder();
				holder.portraitView=(ImageView)convertView.findViewById(R.id.head);
				holder.body=(ViewGroup)convertView.findViewById(R.id.body);
				holder.status=(FrameLayout)convertView.findViewById(R.id.status);
				holder.talentStatus=(ImageView)convertView.findViewById(R.id.iv_v);
				convertView.setTag(holder);
			}else{
				convertView=LayoutInflater.from(context).inflate(R.layout.item_chat_time, null);
				holder=new ViewHolder();
				holder.body=(ViewGroup)convertView.findViewById(R.id.body);
				convertView.setTag(holder);
			}
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// A reused row may still show a view from a previous category, so everything is hidden
		// before the one needed is made visible.
		for(int i=0;i<holder.body.getChildCount();i++){
			holder.body.getChildAt(i).setVisibility(View.GONE);
		}
		// Looked up once because text, time and tip rows all write into this same child.
		TextView textView=(TextView)holder.body.findViewById(R.id.text);
		// Lets the send callbacks find the row later; a row that is recycled keeps its old map
		// entries.
		viewMap.put(letter, convertView);
		if(letter.getDirection()==1){
			// status 1: waiting, 2: sending, 3: failed
			if(letter.getStatus()==1||letter.getStatus()==2){
				holder.status.getChildAt(0).setVisibility(View.VISIBLE);
				holder.status.getChildAt(1).setVisibility(View.GONE);
			}else if(letter.getStatus()==3){
				holder.status.getChildAt(1).setVisibility(View.VISIBLE);
				holder.status.getChildAt(0).setVisibility(View.GONE);
			}else{
				holder.status.getChildAt(0).setVisibility(View.GONE);
				holder.status.getChildAt(1).setVisibility(View.GONE);
			}
			// The letter is stored on the status view so setStatusMarker can detect that the row
			// now belongs to another letter, and so onClick knows which letter to resend.
			holder.status.setTag(letter);
			final UserInfo myInfo=RenrirexContext.getPersonInfo();
			ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE+myInfo.getPortrait(), holder.portraitView,myInfo.getGender()==1 ? R.drawable.person_man_default_logo : R.drawable.person_woman_default_logo);
			holder.portraitView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(context, ModifyInfoActivity.class);
					intent.putExtra("userid", myInfo.getUserId());
					context.startActivity(intent);	
				}
			});
			holder.status.setOnClickListener(this);
			holder.body.setTag(letter);
			holder.body.setOnClickListener(this);
			// Long presses are handled by the activity, which receives the body view with its
			// letter tag.
			holder.body.setOnLongClickListener(context);
			//设置是否有黄V
			IsPlusV(holder, RenrirexContext.getPersonInfo().getTalentStatus());
		}else if(letter.getDirection()==2){
			// The fallback portrait follows the session's gender, not the individual sender's.
			ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE+letter.getPortrait(), holder.portraitView,session.getGender()==1 ? R.drawable.person_man_default_logo : R.drawable.person_woman_default_logo);
			holder.portraitView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(context, PersonInfoActivity.class);
					intent.putExtra("userid", letter.getUid());
					context.startActivity(intent);	
				}
			});
			holder.body.setTag(letter);
			holder.body.setOnClickListener(this);
			holder.body.setOnLongClickListener(context);

			// GroupExtra.V drives the talent badge; when the stored extra is null Gson returns
			// null and the badge is left as is.
			PushMessage.GroupExtra groupExtra= RenrirexContext.gson.fromJson(letter.getGroupExtra(), PushMessage.GroupExtra.class);
			if(groupExtra!=null)
				IsPlusV(holder,groupExtra.V);
		}
		String content=letter.getContent();
		// category 53: link, 52: location, 51: picture, 50: text, 49: template notice
		if(letter.getCategory()==53){
			LinkInfo link=RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
			// Link card: child 0 is the thumbnail, child 1 the title.
			ViewGroup vg=(ViewGroup)holder.body.findViewById(R.id.link);
			((TextView)vg.getChildAt(1)).setText(link.title);
			ImageView iv=(ImageView)vg.getChildAt(0);
			if(!TextUtils.isEmpty(link.pics)){
				iv.setPadding(0, 0, 0, 0);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				String picUrl=link.pics;
				// A leading "/" marks a local file that has not been uploaded yet; anything else
				// is a server path and gets URL_PICTURE in front.
				if(!picUrl.startsWith("/")){
					picUrl=RenrirexApi.URL_PICTURE+picUrl;
				}
				ImageLoader.getInstance().loadOriginalPicture(picUrl, iv, R.drawable.pic_loading,null);
			}else{
				// Without a picture a padded, centred link icon is shown instead.
				int padding=CommonUtils.dp2pixel(5);
				iv.setPadding(padding, padding, padding, padding);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setImageResource(R.drawable.link);
			}
			vg.getLayoutParams().width=maxTextWidth;
			vg.setVisibility(View.VISIBLE);
		}else if(letter.getCategory()==52){
			ImageView imgView=(ImageView)holder.body.findViewById(R.id.pic);
			PoiInfo poi=RenrirexContext.gson.fromJson(content, PoiInfo.class);
			imgView.getLayoutParams().width=maxTextWidth;
			// The map preview is maxTextWidth wide and 0.6 of that high, e.g. 749 by 449.
			imgView.getLayoutParams().height=(int)(maxTextWidth*0.6);
			String url="http://restapi.amap.com/v3/staticmap?size=%s*%s&markers=small,0xFF0000,A:%s,%s&key=YOUR_AMAP_KEY";
			// Fills in width*height for the image size and puts the marker at lng,lat.
			ImageLoader.getInstance().loadOriginalPicture(String.format(url, imgView.getLayoutParams().width,imgView.getLayoutParams().height,poi.lng,poi.lat), imgView, R.drawable.pic_loading, null);
			TextView mapMask=(TextView)holder.body.findViewById(R.id.mapMask);
			// Name on the first line and the address in smaller text below, empty when the address
			// is null.
			mapMask.setText(Html.fromHtml(String.format("%s<br/><small>%s</small>", poi.name,poi.address==null?"":poi.address)));
			imgView.setVisibility(View.VISIBLE);
			mapMask.setVisibility(View.VISIBLE);
		}else if(letter.getCategory()==51){
			ImageView imgView=(ImageView)holder.body.findViewById(R.id.pic);
			Bitmap bm=null;
			int[] size=null;
			// Half the screen width bounds the longer side of the picture box.
			double larger=RenrirexContext.screenWidth*0.5;
			// A local file is decoded now and measured from the bitmap; a remote name is asked for
			// its size through parseImageSizeFromName.
			if(content.startsWith("/")){
				bm=PicUtils.decodeFileToSuitableBitmap(content);
				size=new int[2];
				size[0]=bm.getWidth();
				size[1]=bm.getHeight();
			}else{
				size =PicUtils.parseImageSizeFromName(content);
			}
			RelativeLayout.LayoutParams layoutParams=null;
			// Unknown or square sizes get a square box; only an unknown size switches to
			// CENTER_CROP.
			if(size==null||size[0]==size[1]){
                if(size==null)
                	imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				layoutParams=new RelativeLayout.LayoutParams((int)larger,(int)larger);
			}else{
				// The longer side is fixed at larger and the other scaled to keep the ratio, e.g.
				// larger 540 with 300x600 gives 270x540, and 800x400 gives 540x270.
				if(size[0]<size[1])
					layoutParams=new RelativeLayout.LayoutParams((int)(larger/size[1]*size[0]),(int)larger);
				else
					layoutParams=new RelativeLayout.LayoutParams((int)larger,(int)(larger/size[0]*size[1]));
			}
			imgView.setLayoutParams(layoutParams);
			if(bm!=null)
				imgView.setImageBitmap(bm);
			else
				ImageLoader.getInstance().loadMiddlePicture(RenrirexApi.URL_PICTURE+content, imgView, R.drawable.pic_loading);
			imgView.setVisibility(View.VISIBLE);
		}else if(letter.getCategory()==50){
			// Web URLs and phone numbers in the message become tappable links, and
			// getExpressionString converts the content for display before it is set.
			textView.setAutoLinkMask(Linkify.WEB_URLS|Linkify.PHONE_NUMBERS);
			textView.setText(FaceConversionUtil.getInstace().getExpressionString(context, content));
			textView.setMaxWidth(maxTextWidth);
			textView.setVisibility(View.VISIBLE);
			// The colour span is added only when the text ended up as a Spannable, covering its
			// full length.
			if(textView.getText() instanceof Spannable){
	            Spannable s=(Spannable)textView.getText();
	            s.setSpan((letter.getDirection() == 1 ? whiteStyle : blackStyle), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}else if(letter.getCategory()==49){
			LinearLayout container=(LinearLayout)holder.body.findViewById(R.id.template);
			container.getLayoutParams().width=maxTextWidth;
			ImageView t_pic=(ImageView)container.findViewById(R.id.t_pic);
			TextView t_text=(TextView)container.findViewById(R.id.t_text);
			TextView t_link=(TextView)container.findViewById(R.id.t_link);
			// The notice content is JSON with pic, text and link; url is read separately by
			// onClick.
			TemplateNoticeInfo template=RenrirexContext.gson.fromJson(letter.getContent(), TemplateNoticeInfo.class);
			ImageLoader.getInstance().loadOriginalPicture(RenrirexApi.URL_PICTURE+template.pic, t_pic, R.drawable.ic_logo,null);
			t_text.setText(template.text);
			t_link.setText(template.link);
			container.setVisibility(View.VISIBLE);
		}else if(letter.getDirection()==3){
			// Content holds the time as a number; Long.valueOf throws NumberFormatException if it
			// is not numeric.
			String time=CommonUtils.getEasyTime(Long.valueOf(content),false);
			// A distance is put in front only when lngLat is set and uid is above this threshold;
			// lngLat is split as "lng,lat".
			if(!TextUtils.isEmpty(letter.getLngLat())&&letter.getUid()>200000000000000000L){
				String[] lngLat=letter.getLngLat().split(",");
				 String distance = CommonUtils.getDistance(Double.valueOf(lngLat[0]),Double.valueOf(lngLat[1]));
				time = distance + " | " + time;
			}
			textView.setText(time);
			textView.setVisibility(View.VISIBLE);
		}else if(letter.getDirection()==110){
			// Rewritten to 0 on the first bind, so later binds of this letter take the plain tip
			// branch below.
			letter.setDirection(0);
			textView.setText(letter.getContent());
			textView.setVisibility(View.VISIBLE);
		}else if(letter.getDirection()==0){
			textView.setText(letter.getContent());
			textView.setVisibility(View.VISIBLE);
		}else {
			// Any other direction is logged and shown as a fixed text prompt.
			Log.e("消息","类型"+letter.getDirection());
			textView.setText("[未知消息类型，请升级至最新版本！]");
			textView.setVisibility(View.VISIBLE);
		}
		// Status 1 means waiting; sendLetter sets status 2 before returning, so binding the row
		// again does not resend.
		if(letter.getStatus()==1){
			sendLetter(letter);
		}
		return convertView;
	}
	/**
	 * 0 hides the badge and 1 shows it; any other value leaves its visibility unchanged.
	 */
	private void IsPlusV(ViewHolder holder,int id){
		switch(id){
		case 0:
			holder.talentStatus.setVisibility(View.GONE);
			break;
		case 1:
			holder.talentStatus.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Directions 1 and 2 map to types 0 and 1; every other direction uses the time/tip layout, type 2.
		int direction=items.get(position).getDirection();
		return direction==1||direction==2?direction-1:2;
	}
	@Override
	public int getViewTypeCount() {
		// One type for each of the three layouts that getView inflates.
		return 3;
	}
	public List<Letter> getItems() {
		return items;
	}
	public Letter getSession() {
		return session;
	}
	public void setSession(Letter session) {
		this.session = session;
	}

	/**
	 * Sets the two status children of the row, only while that row is still bound to the letter.
	 */
	private void setStatusMarker(Letter letter,int sending,int failed){
		// The letter must have been bound by getView first, because the map lookup is dereferenced
		// without a check.
		ViewHolder holder=(ViewHolder)viewMap.get(letter).getTag();
		// Identity check: getView resets this tag on every bind, so a row now showing another
		// letter is left alone.
		if(holder.status.getTag()!=letter)
			return;
		holder.status.getChildAt(0).setVisibility(sending);
		holder.status.getChildAt(1).setVisibility(failed);
	}

	private void uploadPicture(final Letter letter){
		// For a link letter the file to upload is the card's local picture, not the content JSON.
		String file=letter.getContent();
		if(letter.getCategory()==53){
			LinkInfo link=RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
			file=link.pics;
		}
		RenrirexApi.uploadPicture(file,new LoadingHandler(){
			@Override
			public void onLoading(int progress, int total) {
			}
			@Override
			public void onComplete(Object data) {
				String remote=(String)data;
				if(letter.getCategory()==51){
					// Replacing the local path with the remote one makes the next sendLetter post
					// directly instead of uploading again.
					letter.setContent(remote);
				}else if(letter.getCategory()==53){
					LinkInfo link=RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
					link.pics=remote;
					letter.setContent(RenrirexContext.gson.toJson(link));
				}
				sendLetter(letter);
			}
			@Override
			public void onFail() {
				// Upload failure is persisted as status 3 so the status tap can retry it.
				letter.setStatus(3);
				MessageDBHelper.getInstance().updateLetter(letter);
				setStatusMarker(letter,View.GONE,View.VISIBLE);
			}
		});
	}
	public void sendLetter(final Letter letter){
		// Shows the sending indicator first, on retries as well.
		setStatusMarker(letter,View.VISIBLE,View.GONE);
		// Only a first send (status 1) stores the letter and broadcasts it with send=true; retries
		// from status 3 and re-entry from uploadPicture at status 2 skip this.
		if(letter.getStatus()==1){
			// groupExtra must be present here; its V is refreshed from the user's current talent
			// status before storing.
			PushMessage.GroupExtra groupExtra=RenrirexContext.gson.fromJson(letter.getGroupExtra(), PushMessage.GroupExtra.class);
			groupExtra.V=RenrirexContext.getPersonInfo().getTalentStatus();
			letter.setGroupExtra(RenrirexContext.gson.toJson(groupExtra));
			MessageDBHelper.getInstance().insertGroupLetter(letter,groupExtra);

			Intent letterIntent=new Intent(RenrirexContext.appContext.getResources().getString(R.string.broadcast_letter_received));
			letterIntent.putExtra("letter", RenrirexContext.gson.toJson(letter));
			letterIntent.putExtra("send", "true");
			RenrirexContext.appContext.sendBroadcast(letterIntent);
		}
		// Marked as sending before any asynchronous step, which keeps getView from starting it
		// again.
		letter.setStatus(2);
		
		// Local pictures upload first and are posted from uploadPicture's callback; remote ones
		// fall to the plain send below.
		if(letter.getCategory()==51&&letter.getContent().startsWith("/")){
			uploadPicture(letter);
		}else if(letter.getCategory()==53){
			LinkInfo link=RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
			// A link with a local thumbnail is sent only after its upload, hence the early return.
			if(!TextUtils.isEmpty(link.pics)&&link.pics.startsWith("/")){
				uploadPicture(letter);
				return;
			}
			RenrirexApi.sendGroupLetter(letter, new HttpResponseHandler(){
				@Override
				public void onSuccess(int urlOrdinal, String result) {
					// Status 0 marks the letter delivered, and both markers are hidden.
					letter.setStatus(0);
					MessageDBHelper.getInstance().updateLetter(letter);
					setStatusMarker(letter,View.GONE,View.GONE);
				}
				@Override
				public void onError(int urlOrdinal, Throwable e) {
					letter.setStatus(3);
					MessageDBHelper.getInstance().updateLetter(letter);
					setStatusMarker(letter,View.GONE,View.VISIBLE);
				}
			});
		}else{
			// Text, location, template and already-uploaded pictures are posted directly.
			RenrirexApi.sendGroupLetter(letter, new HttpResponseHandler(){
				@Override
				public void onSuccess(int urlOrdinal, String result) {
					letter.setStatus(0);
					MessageDBHelper.getInstance().updateLetter(letter);
					setStatusMarker(letter,View.GONE,View.GONE);
				}
				@Override
				public void onError(int urlOrdinal, Throwable e) {
					letter.setStatus(3);
					MessageDBHelper.getInstance().updateLetter(letter);
					setStatusMarker(letter,View.GONE,View.VISIBLE);
				}
			});
		}
	}
	@Override
	public void onClick(View v) {
		// Pictures open a preview, locations a map, and notices or links a browser; text rows do
		// nothing.
		if(v.getId()==R.id.body){
			Letter letter=(Letter)v.getTag();
			if(letter.getCategory()==51){
				Intent intent=new Intent();
				intent.setClass(context, ImagePreviewActivity.class);
				String content=letter.getContent();
				intent.putExtra("image", content);
				context.startActivity(intent);
			}else if(letter.getCategory()==52){
				Intent intent=new Intent();
				intent.setClass(context, LocationActivity.class);
				String content=letter.getContent();
				intent.putExtra("poi", content);
				context.startActivity(intent);
			}else if(letter.getCategory()==49){
				TemplateNoticeInfo template= RenrirexContext.gson.fromJson(letter.getContent(), TemplateNoticeInfo.class);
				Uri uri=parseUri(template.url);
				// An unparsable or link-free url opens nothing.
				if(uri!=null){
					Intent it=new Intent(Intent.ACTION_VIEW,uri);
					context.startActivity(it);
				}
			}else if(letter.getCategory()==53){
				LinkInfo link= RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
				Uri uri=parseUri(link.url);
				if(uri!=null){
					Intent it=new Intent(Intent.ACTION_VIEW,uri);
					context.startActivity(it);
				}
			}
		}else if(v.getId()==R.id.status){
			Letter letter=(Letter)v.getTag();
			// Only failed letters are resent; taps while waiting or sending are ignored.
			if(letter.getStatus()==3){
				sendLetter(letter);
			}
		}
	}
	/**
	 * 解析url地址
	 */
	private Uri parseUri(String url){
		try {
			Matcher m= Patterns.WEB_URL.matcher(url);
			if(m.find()){
				String s=m.group(0);
				boolean hasScheme=false;
				for(int i=0;i<urlSchemes.length;i++){
					// Case-insensitive test for the scheme; the case-sensitive test below decides
					// whether it needs rewriting.
					if(s.regionMatches(true, 0, urlSchemes[i], 0, urlSchemes[i].length())){
						hasScheme=true;
						if(!s.regionMatches(false, 0, urlSchemes[i], 0, urlSchemes[i].length())){
							s=urlSchemes[i]+s.substring(urlSchemes[i].length());
						}
						break;
					}
				}
				return Uri.parse(hasScheme?s:urlSchemes[0]+s);
			}
		}catch (Exception e){}
		return null;
	}
}
