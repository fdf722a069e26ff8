/*
 * Shows ActivityInfo events as item_event_list_layout rows: author avatar and name, distance and
 * age, signature, topic, time span, place, intro text, a picture grid, and join, evaluation and
 * view counts. getView stores the row's item in the activityInfo field, which IsPlusV reads, so
 * the field must be set before that call. Clicks on the container, avatar, topic, place and
 * picture grid go to one HasImgItemClicListener, and the clicked view's id tells them apart.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.MyGridView;
import com.renrirex.ruanruo.widget.RoundedImageView;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventListAdapter extends BaseAdapter {

	private static final String TAG = EventListAdapter.class.getSimpleName();
	/**
	 * Starts empty. setListData swaps in the caller's own list, so later add and clear calls
	 * change that same list.
	 */
	private List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();
	private Context context;// Activity的上下文
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private HasImgItemClicListener itemClickListener;
	/**
	 * Holds the item currently being bound; each getView call overwrites it and IsPlusV reads it.
	 */
	private ActivityInfo activityInfo;
	/**
	 * Holds the place of the row being bound, parsed again from JSON on every getView.
	 */
	private PoiInfo poi = null;
	/**
	 * Refers only to the grid adapter made for the most recent row with pictures; each such row
	 * gets its own new instance.
	 */
	private ForImagesAdapter mGridadapter = null;
	/**
	 * Spread over the whole intro text to force #333333 and remove underlines, auto-detected links
	 * included.
	 */
	private CharacterStyle textStyle = new CharacterStyle() {

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(Color.parseColor("#333333"));
			tp.setUnderlineText(false);

		}
	};

	Handler mHandler = new Handler();

	public EventListAdapter(Context context) {
		this.context = context;
	}

	public void setItemClickListener(HasImgItemClicListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setListData(List<ActivityInfo> dd) {
		this.activityInfos = dd;
	}

	public void clearListData() {
		this.activityInfos.clear();
	}

	public void addItemData(ActivityInfo d) {
		this.activityInfos.add(d);
	}

	public void addItemDatas(List<ActivityInfo> ds) {
		int size = ds.size();
		for (int i = 0; i < size; i++) {
			this.activityInfos.add(ds.get(i));
		}
	}

	public List<ActivityInfo> getListData() {
		return activityInfos;
	}

	@Override
	public int getCount() {
		return activityInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return activityInfos.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The position is returned as the id.
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run only when a new row is inflated; reused rows take the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.item_event_list_layout, null);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.container);
			holder.head = (RoundedImageView) convertView
					.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.genders = (ImageView) convertView.findViewById(R.id.genders);
			holder.distanceAndTime = (TextView) convertView
					.findViewById(R.id.distance_and_time);
			holder.signature = (TextView) convertView
					.findViewById(R.id.signature);
			holder.topic = (TextView) convertView.findViewById(R.id.topic);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.poi = (TextView) convertView.findViewById(R.id.tv_weizhi);
			holder.intro = (TextView) convertView.findViewById(R.id.intro);
			holder.eventImgs = (LinearLayout) convertView
					.findViewById(R.id.content_imgs);
			holder.joinCount = (TextView) convertView
					.findViewById(R.id.join_count);
			holder.eventEvaluteImg = (ImageView) convertView
					.findViewById(R.id.event_evalute_img);
			holder.eventEvaluteCount = (TextView) convertView
					.findViewById(R.id.event_evalute_tv);
			holder.eventViewsImg = (ImageView) convertView
					.findViewById(R.id.event_views_img);
			holder.eventViewsCount = (TextView) convertView
					.findViewById(R.id.event_views_tv);
			holder.finished = (ImageView) convertView.findViewById(R.id.event_finished);
			holder.talentStatus = (ImageView) convertView.findViewById(R.id.iv_v);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		activityInfo = activityInfos.get(position);
		// the listeners below must keep this row's item, not the last one bound
		final ActivityInfo current = activityInfo;
		// The finished marker is set in both branches, so a reused row never keeps an earlier
		// event's state.
		if (activityInfo.isFinished()) {
			holder.finished.setVisibility(View.VISIBLE);
		}else{
			holder.finished.setVisibility(View.GONE);
		}
		// Must come after the assignment above, because IsPlusV reads activityInfo and does not
		// take the item as a parameter.
		IsPlusV(holder);
		// A container click passes the activity id.
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				itemClickListener.onImgItemclick(position, R.id.container,
						current.getActivityId(), null, null);
			}
		});
		if (activityInfo.getPortrait() != null
				&& !activityInfo.getPortrait().equals("null")) {
			// Gender 2 picks the girl default drawable and any other value the boy one; that
			// drawable is the placeholder when a portrait exists and the whole image when it does
			// not.
			if (activityInfo.getGender() == 2) {
				imageLoader.loadSmallPicture(
						RenrirexApi.URL_PICTURE + activityInfo.getPortrait(),
						holder.head,
						R.drawable.item_renrirex_item_head_default_girl);
			} else {
				imageLoader.loadSmallPicture(
						RenrirexApi.URL_PICTURE + activityInfo.getPortrait(),
						holder.head,
						R.drawable.item_renrirex_item_head_default_boy);
			}
		} else {
			if (activityInfo.getGender() == 2) {
				holder.head
						.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
			} else {
				holder.head
						.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
			}
		}
		holder.head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.head,
						current.getUserId(), null, null);
			}
		});

		// 用户名
		if (activityInfo.getNickName().equals("null")) {
			// Only the literal text "null" falls back to 一起玩吧.
			holder.name.setText("一起玩吧");
		} else {
			holder.name.setText(activityInfo.getNickName());
		}
		// 距离和时间
		holder.distanceAndTime.setText(CommonUtils.getDistance(
				activityInfo.getLng(), activityInfo.getLat())
				+ "|"
				+ CommonUtils.getCompareTime(System.currentTimeMillis(),
						activityInfo.getCreateTime()));
		//签名
		if (activityInfo.getSignature()!=null) {
			// A signature over 30 characters keeps its first 30 plus "...", so a 35-character one
			// shows 30 and the dots. A null signature sets empty text, so a reused row shows
			// nothing left over.
			if (activityInfo.getSignature().length()>30) {
				holder.signature.setText(activityInfo.getSignature().substring(0,30)+"...");
			}else{
				holder.signature.setText(activityInfo.getSignature());
			}
		} else {
			holder.signature.setText("");
		}
		//主题
		holder.topic.setText(activityInfo.getTopic());
		// A topic tap passes the user id and the topic text.
		holder.topic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.topic,
						current.getUserId(), current.getTopic(), null);
			}
		});
		// Shows the start time formatted by fomatTime, then spaces, then the duration worked out
		// from the end and begin times.
		holder.duration.setText(CommonUtils.fomatTime(activityInfo
				.getBeginTime())
				+ "     "
				+ CommonUtils.getDurationTime(activityInfo.getEndTime(),
						activityInfo.getBeginTime()));
		

		
		// getPoi holds JSON that is parsed into PoiInfo on each bind. Names of up to 20 characters
		// show whole; longer ones show their first 20 plus "···", so a 25-character name shows 20
		// and the marker.
		poi = RenrirexContext.gson.fromJson(activityInfo.getPoi(), PoiInfo.class);
		if (poi.name.length() <= 20) {
			holder.poi.setText(poi.name);
		} else {
			holder.poi.setText(poi.name.substring(0, 20) + "···");
		}
		// A place tap passes the raw POI JSON string, not the parsed object.
		holder.poi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onImgItemclick(position, R.id.tv_weizhi,
						current.getUserId(), current.getPoi(), null);
			}
		});

		// The auto-link mask is set before setText because TextView applies it when text is set.
		holder.intro.setAutoLinkMask(1);
		// A description over 65 characters is cut to 65 plus "..." without trimming; shorter ones
		// are trimmed, so only they lose leading and trailing spaces.
		if (activityInfo.getDescription().length() > 65) {
			holder.intro.setText(str2Sp(activityInfo
					.getDescription().substring(0, 65)+"..."));
		} else {
			holder.intro.setText(str2Sp(activityInfo
					.getDescription().trim()));
		}

		// Styling happens only when the view holds its text as a Spannable. The span covers
		// positions 0 to the end, so links get the same colour and no underline.
		if (holder.intro.getText() instanceof Spannable) {
			Spannable s = (Spannable) holder.intro.getText();
			s.setSpan(textStyle, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		

		// Cleared on every bind, because a reused row would otherwise keep an earlier event's
		// picture grid; rows without pictures stay empty.
		holder.eventImgs.removeAllViews();
		if (activityInfo.getPics() != null
				&& activityInfo.getPics().length > 0) {
			View view = View.inflate(context,
					R.layout.renrirex_listview_content_img_multi, null);
			holder.eventImgs.addView(view);
			MyGridView img = (MyGridView) view.findViewById(R.id.img);
			// Returning false lets the grid still handle the touch; on ACTION_UP the listener also
			// receives R.id.img and id 0.
			img.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						itemClickListener.onImgItemclick(position, R.id.img,
								0, null, null);
					}
					return false;
				}
			});
			// Three columns with a transparent selector, so a pressed cell shows no highlight.
			img.setNumColumns(3);
			img.setSelector(new ColorDrawable(Color.TRANSPARENT));
			mGridadapter = new ForImagesAdapter(context, position);
			mGridadapter.setData(Arrays.asList(activityInfo.getPics()));
			// Width per cell is the screen width minus 40 density-scaled units, split three ways
			// with integer division; 1080 at density 3.0 gives (1080 - 120) / 3 = 320.
			mGridadapter
					.setWidth((int) (RenrirexContext.screenWidth - 40 * RenrirexContext.density) / 3);
			// The grid adapter, made with this row's position, sends picture taps to the same
			// listener.
			mGridadapter.setItemClickListener(itemClickListener);
			img.setAdapter(mGridadapter);
		}
		//加入人数
		holder.joinCount.setText("已加入" + activityInfo.getMemberCount() + "人");
		//评价数
		holder.eventEvaluteCount.setText("" + activityInfo.getEvaluateCount());
		//浏览量
		holder.eventViewsCount.setText("" + activityInfo.getViews());

		return convertView;
	}

	private void IsPlusV(ViewHolder holder) {
		// Status 0 hides the badge and 1 shows it; any other value leaves the visibility the
		// reused row already had.
		switch (activityInfo.getTalentStatus()) {
		case 0://不是达人
			holder.talentStatus.setVisibility(View.GONE);
			break;

		case 1://达人
			holder.talentStatus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Passes text through FaceConversionUtil.getExpressionString for the intro.
	 */
	private SpannableString str2Sp(String str) {
		SpannableString spannableString = FaceConversionUtil.getInstace()
				.getExpressionString(context, str);
		return spannableString;
	}

	static class ViewHolder {
		RelativeLayout container;
		RoundedImageView head;
		TextView name;
		ImageView genders;
		TextView distanceAndTime;
		TextView signature;
		TextView topic;
		TextView duration;
		TextView poi;
		TextView intro;
		LinearLayout eventImgs;
		TextView joinCount;
		ImageView eventEvaluteImg;
		TextView eventEvaluteCount;
		ImageView eventViewsImg;
		TextView eventViewsCount;
		ImageView finished;
		ImageView talentStatus;//达人
	}

}
