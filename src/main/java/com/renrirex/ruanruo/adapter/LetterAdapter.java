/*
 * Binds a chat conversation's Letter list to list rows and drives the sending of outgoing letters.
 * getView picks one of three row layouts by direction and hides every child of the row body. It
 * then shows and fills only the child that matches the letter's category: text, picture, location,
 * link, show, template notice or time. Binding a letter with status 1 starts sendLetter, which
 * stores and broadcasts the letter, uploads any local picture first through uploadPicture, then
 * posts it and records status 0 or 3. viewMap and the status view's tag let these asynchronous
 * callbacks update the progress and retry indicators of the row that still shows that letter,
 * while onClick opens previews, maps or links and retries failed letters.
 */
package com.renrirex.ruanruo.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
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
import com.renrirex.ruanruo.activity.message.ChatActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息适配器
 */
public class LetterAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The chat screen: used to inflate rows, to start activities and as the long-click listener
     * for message bodies.
     */
    private ChatActivity context;
    /**
     * Schemes that parseUri recognises; the first entry is also the default prepended to URLs
     * without a scheme, so the order matters.
     */
    private String[] urlSchemes = {"http://", "https://", "rtsp://"};
    /**
     * Backing list, handed out directly by getItems so the caller can change it and then notify
     * the adapter.
     */
    private List<Letter> items = new ArrayList<>();
    /**
     * The conversation partner; its portrait, gender and group extra drive the rows of received
     * messages.
     */
    private Letter session = null;
    /**
     * Last row view each letter was bound to, filled on every getView and never pruned here;
     * lookups go through Letter's equals and hashCode.
     */
    private Map<Letter, View> viewMap = new ConcurrentHashMap<>();
    /**
     * This initial value is replaced in the constructor.
     */
    private int maxTextWidth = (int) (RenrirexContext.screenWidth * 0.6);
    /**
     * Spread over the whole text of own messages so that autolinked URLs and numbers draw white
     * and without underline instead of in the default link style.
     */
    private CharacterStyle whiteStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(0xffffffff);
            tp.setUnderlineText(false);
        }
    };
    /**
     * Same role for received messages, using dark grey text.
     */
    private CharacterStyle blackStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#323232"));
            tp.setUnderlineText(false);
        }
    };

    public LetterAdapter(ChatActivity context, Letter session) {
        this.context = context;
        this.session = session;
        // Example: a screen 1080 px wide at density 3 gives 1080 − (330 + 0.5) = 749.5, truncated
        // to 749 px.
        this.maxTextWidth = (int) (RenrirexContext.screenWidth - (110 * RenrirexContext.density + 0.5f));
    }

    @Override
    public int getViewTypeCount() {
        // Matches getItemViewType, which maps directions 1, 2 and 3 to types 0, 1 and 2, so a
        // recycled view comes back only to a row of the same direction type.
        return 3;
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
        // Ids are list positions, so they shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Letter letter = items.get(position);

        // direction: 1 = own message, 2 = other's message, otherwise a time row
        ViewHolder holder = null;
        // Direction 2 gets the other-side layout without a status area, direction 1 adds the
        // status frame, and every other direction gets the time layout, which holds only a body.
        if (convertView == null) {
            if (letter.getDirection() == 2) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_other, null);
                holder = new ViewHolder();
                holder.portraitView = (ImageView) convertView.findViewById(R.id.head);
                holder.body = (ViewGroup) convertView.findViewById(R.id.body);
                holder.talentStatus = (ImageView) convertView.findViewById(R.id.iv_v);
                convertView.setTag(holder);
            } else if (letter.getDirection() == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_myself, null);
                holder = new ViewHolder();
                holder.portraitView = (ImageView) convertView.findViewById(R.id.head);
                holder.body = (ViewGroup) convertView.findViewById(R.id.body);
                holder.status = (FrameLayout) convertView.findViewById(R.id.status);
                holder.talentStatus = (ImageView) convertView.findViewById(R.id.iv_v);
                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_time, null);
                holder = new ViewHolder();
                holder.body = (ViewGroup) convertView.findViewById(R.id.body);
                convertView.setTag(holder);
            }
        } else {
            // Reusing the holder works because getItemViewType returns only views inflated for the
            // same direction type.
            holder = (ViewHolder) convertView.getTag();
        }
        // One body holds a child for each content kind; hiding them all first means a recycled row
        // shows only what the category branch below makes visible again.
        for (int i = 0; i < holder.body.getChildCount(); ++i) {
            holder.body.getChildAt(i).setVisibility(View.GONE);
        }

        TextView textView = (TextView) holder.body.findViewById(R.id.text);

        // Recorded so that send and upload callbacks can later find the row showing this letter.
        viewMap.put(letter, convertView);

        if (letter.getDirection() == 1) {
            // status 1/2: sending (show progress), 3: failed (show retry)
            if (letter.getStatus() == 1 || letter.getStatus() == 2) {
                holder.status.getChildAt(0).setVisibility(View.VISIBLE);
                holder.status.getChildAt(1).setVisibility(View.GONE);
            } else if (letter.getStatus() == 3) {
                holder.status.getChildAt(1).setVisibility(View.VISIBLE);
                holder.status.getChildAt(0).setVisibility(View.GONE);
            } else {
                holder.status.getChildAt(0).setVisibility(View.GONE);
                holder.status.getChildAt(1).setVisibility(View.GONE);
            }
            IsPlusV(holder, RenrirexContext.getPersonInfo().getTalentStatus());
            // The tag binds the status view to this letter: setStatusVisibility compares it to
            // skip rows recycled for another letter, and onClick reads it to retry.
            holder.status.setTag(letter);
            final UserInfo myInfo = RenrirexContext.getPersonInfo();
            // The own avatar comes from the signed-in user's profile, with a default image chosen
            // by gender (1 gives the male image).
            ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + myInfo.getPortrait(),
                    holder.portraitView, myInfo.getGender() == 1 ? R.drawable.person_man_default_logo : R.drawable.person_woman_default_logo);
            holder.portraitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, ModifyInfoActivity.class);
                    intent.putExtra("userid", myInfo.getUserId());
                    context.startActivity(intent);
                }
            });

            holder.status.setOnClickListener(this);
            holder.body.setTag(letter);
            holder.body.setOnClickListener(this);
            // Long clicks go to the chat screen, which receives the body view carrying this letter
            // as its tag.
            holder.body.setOnLongClickListener(context);
        } else if (letter.getDirection() == 2) {
            ImageLoader.getInstance().loadSmallPicture(RenrirexApi.URL_PICTURE + session.getPortrait(), holder.portraitView,
                    session.getGender() == 1 ? R.drawable.person_man_default_logo : R.drawable.person_woman_default_logo);
            holder.portraitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, PersonInfoActivity.class);
                    intent.putExtra("userid", letter.getUid());
                    context.startActivity(intent);
                }
            });
            holder.body.setTag(letter);
            holder.body.setOnClickListener(this);
            holder.body.setOnLongClickListener(context);
            // The session's group extra is JSON; when it parses to null the badge keeps whatever
            // visibility the recycled view had.
            PushMessage.GroupExtra groupExtra = RenrirexContext.gson.fromJson(session.getGroupExtra(), PushMessage.GroupExtra.class);
            if (groupExtra != null) {
                IsPlusV(holder, groupExtra.V);
            }
        }

        // 设置消息内容
        // category: 1 text, 2 picture, 3 location, 4 link, 5 show, 10 template notice
        String content = letter.getContent();
        // Link card: child 0 of the link layout is the thumbnail and child 1 the title.
        if (letter.getCategory() == 4) {
            LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
            ViewGroup vg = (ViewGroup) holder.body.findViewById(R.id.link);
            ((TextView) vg.getChildAt(1)).setText(link.title);
            ImageView iv = (ImageView) vg.getChildAt(0);
            if (!TextUtils.isEmpty(link.pics)) {
                iv.setPadding(0, 0, 0, 0);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                String picUrl = link.pics;
                // A path starting with "/" is a local file not yet uploaded and is loaded as is;
                // any other value is a server-relative name and gets the picture base URL.
                if (!picUrl.startsWith("/")) {
                    picUrl = RenrirexApi.URL_PICTURE + picUrl;
                }
                ImageLoader.getInstance().loadOriginalPicture(picUrl, iv, R.drawable.pic_loading, null);
            } else {
                // Without a thumbnail the generic link icon is centred with 5 dp padding; the
                // thumbnail branch resets the padding to 0 because the view may have been recycled
                // from this case.
                int padding = CommonUtils.dp2pixel(5);
                iv.setPadding(padding, padding, padding, padding);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setImageResource(R.drawable.link);
            }
            vg.getLayoutParams().width = maxTextWidth;
            vg.setVisibility(View.VISIBLE);
        } else if (letter.getCategory() == 5) {
            if (letter.getGroupExtra() != null) {
                // Show message: the image path is the "p" field of the group extra and the caption
                // is the content.
                String img = getShowImg(letter.getGroupExtra());
                Log.e("小小", letter.getGroupExtra());
                ViewGroup vg = (ViewGroup) holder.body.findViewById(R.id.show_layout);
                ImageView imgView = (ImageView) vg.getChildAt(0);
                TextView text = (TextView) vg.getChildAt(1);
                Bitmap bm = null;
                // The longer side becomes half the screen width and the other side scales to keep
                // the aspect. With a screen 1080 wide, larger is 540: 300×600 gives 270×540,
                // 800×400 gives 540×270, and square or unknown sizes give 540×540.
                double larger = RenrirexContext.screenWidth * 0.5;
                int[] size;
                // A local image is decoded to measure it; otherwise PicUtils derives the size from
                // the name.
                if (img != null && img.startsWith("/")) {
                    bm = PicUtils.decodeFileToSuitableBitmap(img);
                    size = new int[]{bm.getWidth(), bm.getHeight()};
                } else {
                    size = PicUtils.parseImageSizeFromName(img);
                }
                // A null size also switches to centre crop, because the real aspect is unknown and
                // the square box would otherwise distort the image.
                if ((size == null) || (size[0] == size[1])) {
                    if (size == null) {
                        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    imgView.getLayoutParams().width = (int) (larger);
                    imgView.getLayoutParams().height = (int) (larger);
                    // The caption width follows the image width so that the text wraps under the
                    // picture.
                    text.getLayoutParams().width = (int) (larger);
                } else if (size[0] < size[1]) {
                    imgView.getLayoutParams().width = (int) (larger / size[1] * size[0]);
                    imgView.getLayoutParams().height = (int) (larger);
                    text.getLayoutParams().width = (int) (larger / size[1] * size[0]);
                } else {
                    imgView.getLayoutParams().width = (int) (larger);
                    imgView.getLayoutParams().height = (int) (larger / size[0] * size[1]);
                    text.getLayoutParams().width = (int) (larger);
                }

                // A bitmap decoded from disk is shown directly; otherwise the middle-size version
                // is loaded from the server.
                if (bm != null) {
                    imgView.setImageBitmap(bm);
                } else {
                    ImageLoader.getInstance().loadMiddlePicture(RenrirexApi.URL_PICTURE + img, imgView, R.drawable.pic_loading);
                }
                imgView.setVisibility(View.VISIBLE);

                text.setText(FaceConversionUtil.getInstace().getExpressionString(context, content));
                vg.setVisibility(View.VISIBLE);
            } else {
                // Without a group extra only the caption is shown and the image child stays
                // hidden.
                ViewGroup vg = (ViewGroup) holder.body.findViewById(R.id.show_layout);
                vg.getChildAt(0).setVisibility(View.GONE);
                TextView text = (TextView) vg.getChildAt(1);
                text.setText(FaceConversionUtil.getInstace().getExpressionString(context, content));
                vg.setVisibility(View.VISIBLE);
            }

        } else if (letter.getCategory() == 3) {
            // Location messages reuse the pic view; the content is PoiInfo JSON.
            ImageView imgView = (ImageView) holder.body.findViewById(R.id.pic);
            PoiInfo poi = RenrirexContext.gson.fromJson(content, PoiInfo.class);
            imgView.getLayoutParams().width = maxTextWidth;
            // The map is maxTextWidth wide and 60% as tall, e.g. 749 wide gives 449 tall.
            imgView.getLayoutParams().height = (int) (maxTextWidth * 0.6);
            // Static map request sized to the view, with a marker; the format slots take width,
            // height, then longitude and latitude.
            String url = "http://restapi.amap.com/v3/staticmap?size=%s*%s&markers=small,0xFF0000,A:%s,%s&key=YOUR_AMAP_KEY";
            ImageLoader.getInstance().loadOriginalPicture(
                    String.format(url, imgView.getLayoutParams().width, imgView.getLayoutParams().height, poi.lng, poi.lat),
                    imgView, R.drawable.pic_loading, null);
            TextView mapMask = (TextView) holder.body.findViewById(R.id.mapMask);
            // Name on the first line and address in small text below; a missing address becomes an
            // empty string.
            mapMask.setText(Html.fromHtml(String.format("%s<br/><small>%s</small>", poi.name, poi.address == null ? "" : poi.address)));
            imgView.setVisibility(View.VISIBLE);
            mapMask.setVisibility(View.VISIBLE);
        } else if (letter.getCategory() == 2) {
            // Pictures use the same sizing rule as show messages, but apply it through new
            // RelativeLayout parameters that replace the view's own.
            ImageView imgView = (ImageView) holder.body.findViewById(R.id.pic);
            Bitmap bm = null;
            double larger = RenrirexContext.screenWidth * 0.5;
            int[] size;
            // A local path means the picture is not yet uploaded, since uploadPicture swaps in the
            // remote name afterwards, so the bitmap is decoded from disk.
            if (content.startsWith("/")) {
                bm = PicUtils.decodeFileToSuitableBitmap(content);
                size = new int[]{bm.getWidth(), bm.getHeight()};
            } else {
                size = PicUtils.parseImageSizeFromName(content);
            }
            RelativeLayout.LayoutParams layoutParams;
            if ((size == null) || (size[0] == size[1])) {
                if (size == null) {
                    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                layoutParams = new RelativeLayout.LayoutParams(
                        (int) larger, (int) larger);
            } else if (size[0] < size[1]) {
                layoutParams = new RelativeLayout.LayoutParams(
                        (int) (larger / size[1] * size[0]), (int) larger);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(
                        (int) larger, (int) (larger / size[0] * size[1]));
            }
            imgView.setLayoutParams(layoutParams);

            if (bm != null) {
                imgView.setImageBitmap(bm);
            } else {
                ImageLoader.getInstance().loadMiddlePicture(RenrirexApi.URL_PICTURE + content, imgView, R.drawable.pic_loading);
            }
            imgView.setVisibility(View.VISIBLE);
        } else if (letter.getCategory() == 1) {
            // The mask is set before setText so that URLs and phone numbers in the converted text
            // become links.
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            textView.setText(FaceConversionUtil.getInstace().getExpressionString(context, content));
            textView.setMaxWidth(maxTextWidth);
            textView.setVisibility(View.VISIBLE);
            // The colour span covers the full length and overrides the link colour; it is applied
            // only when the stored text is spannable.
            if (textView.getText() instanceof Spannable) {
                Spannable s = (Spannable) textView.getText();
                s.setSpan(letter.getDirection() == 1 ? whiteStyle : blackStyle, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else if (letter.getCategory() == 10) {
            // Template notice: the content JSON supplies pic, text and link, and onClick opens its
            // url.
            LinearLayout container = (LinearLayout) holder.body.findViewById(R.id.template);
            container.getLayoutParams().width = maxTextWidth;
            ImageView t_pic = (ImageView) container.findViewById(R.id.t_pic);
            TextView t_text = (TextView) container.findViewById(R.id.t_text);
            TextView t_link = (TextView) container.findViewById(R.id.t_link);
            TemplateNoticeInfo template = RenrirexContext.gson.fromJson(letter.getContent(), TemplateNoticeInfo.class);
            ImageLoader.getInstance().loadOriginalPicture(RenrirexApi.URL_PICTURE + template.pic, t_pic, R.drawable.ic_logo, null);
            t_text.setText(template.text);
            t_link.setText(template.link);
            container.setVisibility(View.VISIBLE);
        } else if (letter.getDirection() == 3) {
            // Content holds a number parsed as a long; non-numeric content makes Long.valueOf
            // throw NumberFormatException.
            String time = CommonUtils.getEasyTime(Long.valueOf(content), false);
            // A distance prefix is added only when lngLat is present and uid exceeds 2e17.
            // Example: "116.4,39.9" passes longitude 116.4 and latitude 39.9 to getDistance,
            // giving "<distance> | <time>".
            if (!TextUtils.isEmpty(letter.getLngLat()) && letter.getUid() > 2e17) {
                String[] lngLat = letter.getLngLat().split(",");
                String distance = CommonUtils.getDistance(Double.valueOf(lngLat[0]), Double.valueOf(lngLat[1]));
                time = distance + " | " + time;
            }
            textView.setText(time);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setText("[未知消息类型，请升级至最新版本！]");
            textView.setVisibility(View.VISIBLE);
        }

        // Binding doubles as the send trigger: a new outgoing letter (status 1) is sent the first
        // time its row is bound, and sendLetter moves it to 2 so later bindings do not resend it.
        if (letter.getStatus() == 1) {
            sendLetter(letter);
        }

        return convertView;
    }

    /**
     * 0 hides the badge and 1 shows it; other values leave the visibility the recycled view had.
     * Called only for directions 1 and 2, whose holders have talentStatus.
     */
    private void IsPlusV(ViewHolder holder, int id) {
        switch (id) {
            case 0:
                holder.talentStatus.setVisibility(View.GONE);
                break;
            case 1:
                holder.talentStatus.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reads the "p" string from the group extra JSON; invalid JSON is logged and null is returned.
     */
    private String getShowImg(String extra) {
        String s = null;
        try {
            s = (String) new JSONObject(extra).get("p");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public int getItemViewType(int position) {
        // Direction 1→0, 2→1, 3→2, matching getViewTypeCount.
        return items.get(position).getDirection() - 1;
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
     * Uploads the local image: the content itself for pictures, or link.pics for link cards.
     */
    private void uploadPicture(final Letter letter) {
        String file = letter.getContent();
        if (letter.getCategory() == 4) {
            LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
            file = link.pics;
        }
        RenrirexApi.uploadPicture(file, new LoadingHandler() {
            @Override
            public void onLoading(int count, int current) {
            }

            @Override
            public void onComplete(Object data) {
                // The remote name replaces the local path, so re-entering sendLetter takes the
                // posting branch instead of uploading again.
                String remote = (String) data;
                if (letter.getCategory() == 2) {
                    letter.setContent(remote);
                } else if (letter.getCategory() == 4) {
                    LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
                    link.pics = remote;
                    letter.setContent(RenrirexContext.gson.toJson(link));
                }

                sendLetter(letter);
            }

            @Override
            public void onFail() {
                // A failed upload marks the letter 3, persists it and shows retry, so tapping the
                // status view calls sendLetter again.
                letter.setStatus(3);
                MessageDBHelper.getInstance().updateLetter(letter);
                setStatusVisibility(letter, View.GONE, View.VISIBLE);
            }
        });
    }

    public void sendLetter(final Letter letter) {
        // Shows progress at once; this needs the letter's row to have been bound already so that
        // viewMap has an entry.
        setStatusVisibility(letter, View.VISIBLE, View.GONE);
        PushMessage.GroupExtra groupExtra = RenrirexContext.gson.fromJson(letter.getGroupExtra(), PushMessage.GroupExtra.class);
        if (groupExtra != null) {
            // Stamps the user's current talent status into the group extra before sending, so
            // receivers get the current badge value.
            groupExtra.V = RenrirexContext.getPersonInfo().getTalentStatus();
            String s = RenrirexContext.gson.toJson(groupExtra);
            letter.setGroupExtra(s);
        }
        // Status 1 means freshly composed: the letter is stored and broadcast once with
        // "send"="true", while retries arrive with status 3 and skip this.
        if (letter.getStatus() == 1) {
            MessageDBHelper.getInstance().insertLetter(letter);
            Intent letterIntent = new Intent(RenrirexContext.appContext.getResources().getString(R.string.broadcast_letter_received));
            letterIntent.putExtra("letter", RenrirexContext.gson.toJson(letter));
            letterIntent.putExtra("send", "true");
            RenrirexContext.appContext.sendBroadcast(letterIntent);
        }

        // Set before dispatch so that a getView binding during the send does not start it again.
        letter.setStatus(2);
        // A picture with a local path is uploaded first; the upload callback calls sendLetter
        // again with the remote name.
        if (letter.getCategory() == 2 &&
                letter.getContent().startsWith("/")) {
            uploadPicture(letter);
        } else if (letter.getCategory() == 4) {
            LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
            // A link with a local thumbnail is uploaded and the method returns, since
            // uploadPicture resumes the send.
            if (!TextUtils.isEmpty(link.pics) && link.pics.startsWith("/")) {
                uploadPicture(letter);
                return;
            }
            RenrirexApi.sendLetter(letter, new HttpResponseHandler() {
                @Override
                public void onSuccess(final int urlOrdinal, String result) {
                    // On success, status 0 is persisted and both indicators are hidden.
                    letter.setStatus(0);
                    MessageDBHelper.getInstance().updateLetter(letter);
                    setStatusVisibility(letter, View.GONE, View.GONE);
                }

                @Override
                public void onError(final int urlOrdinal, Throwable exception) {
                    letter.setStatus(3);
                    MessageDBHelper.getInstance().updateLetter(letter);
                    setStatusVisibility(letter, View.GONE, View.VISIBLE);
                }
            });
        } else {
            // Every other category, including pictures already uploaded, is posted directly with
            // the same success and error handling.
            RenrirexApi.sendLetter(letter, new HttpResponseHandler() {
                @Override
                public void onSuccess(final int urlOrdinal, String result) {
                    letter.setStatus(0);
                    MessageDBHelper.getInstance().updateLetter(letter);
                    setStatusVisibility(letter, View.GONE, View.GONE);
                }

                @Override
                public void onError(final int urlOrdinal, Throwable exception) {
                    letter.setStatus(3);
                    MessageDBHelper.getInstance().updateLetter(letter);
                    setStatusVisibility(letter, View.GONE, View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sets the progress (child 0) and retry (child 1) indicators, but only while the letter's
     * row still shows that letter.
     */
    private void setStatusVisibility(Letter letter, int progress, int retry) {
        // Finds the last row bound to this letter; the tag comparison skips the update when that
        // row has since been rebound to another letter.
        ViewHolder holder = (ViewHolder) viewMap.get(letter).getTag();
        if (holder.status.getTag() == letter) {
            holder.status.getChildAt(0).setVisibility(progress);
            holder.status.getChildAt(1).setVisibility(retry);
        }
    }

    @Override
    public void onClick(View v) {
        // Body clicks are dispatched by category; text and time rows do nothing.
        if (v.getId() == R.id.body) {
            Letter letter = (Letter) v.getTag();
            if (letter.getCategory() == 2) {
                Intent intent = new Intent();
                intent.setClass(context, ImagePreviewActivity.class);
                String content = letter.getContent();
                // The content is passed as is, whether it is a local path or a remote name.
                intent.putExtra("image", content);
                context.startActivity(intent);
            } else if (letter.getCategory() == 5) {
                if (letter.getGroupExtra() != null) {
                    String content = getShowImg(letter.getGroupExtra());
                    Intent intent = new Intent();
                    intent.setClass(context, ImagePreviewActivity.class);
                    intent.putExtra("image", content);
                    context.startActivity(intent);
                }
            } else if (letter.getCategory() == 3) {
                Intent intent = new Intent();
                intent.setClass(context, LocationActivity.class);
                String content = letter.getContent();
                intent.putExtra("poi", content);
                context.startActivity(intent);
            } else if (letter.getCategory() == 10) {
                TemplateNoticeInfo template = RenrirexContext.gson.fromJson(letter.getContent(), TemplateNoticeInfo.class);
                // The template url is normalised by parseUri; when nothing can be parsed, no
                // activity is started.
                Uri uri = parseUri(template.url);
                if (uri != null) {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(it);
                }
            } else if (letter.getCategory() == 4) {
                LinkInfo link = RenrirexContext.gson.fromJson(letter.getContent(), LinkInfo.class);
                Uri uri = parseUri(link.url);
                if (uri != null) {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(it);
                }
            }
        } else if (v.getId() == R.id.status) {
            // A status tap retries only failed letters; taps while sending are ignored.
            Letter letter = (Letter) v.getTag();
            if (letter.getStatus() == 3) {
                sendLetter(letter);
            }
        }
    }

    private Uri parseUri(String url) {
        try {
            Matcher m = Patterns.WEB_URL.matcher(url);
            if (m.find()) {
                String s = m.group(0);
                int i = 0;
                boolean hasScheme = false;
                // Compares the prefix with each scheme in order, ignoring case; the first match
                // wins.
                while (i < urlSchemes.length) {
                    if (!s.regionMatches(
                            true /* ignoreCase */, 0, urlSchemes[i], 0, urlSchemes[i].length())) {
                        i++;
                        continue;
                    }
                    hasScheme = true;
                    // Normalize the scheme to the lower-case form
                    if (!s.regionMatches(
                            false/* ignoreCase */, 0, urlSchemes[i], 0, urlSchemes[i].length())) {
                        s = urlSchemes[i] + s.substring(urlSchemes[i].length());
                    }
                    break;
                }
                return Uri.parse(!hasScheme ? (urlSchemes[0] + s) : s);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Cached row views: status is null for received and time rows, and portraitView and
     * talentStatus are null for time rows.
     */
    static class ViewHolder {
        ImageView portraitView;
        ViewGroup body;
        FrameLayout status;
        ImageView talentStatus;
    }
}
