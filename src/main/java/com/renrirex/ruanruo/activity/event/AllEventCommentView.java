/*
 * Shows a paged list of an event's comments in an XListView. The constructor parses a JSON comment
 * list from the hosting Activity's intent into evaluateInfos. init then binds the adapter, turns
 * on pull-to-refresh and load-more, and fetches the page after the last loaded comment. The first
 * load, refresh and load-more all go through doGetEvaluates, and the shared handler appends each
 * returned page to that same list and notifies MyAdapter. MyAdapter draws each row from
 * evaluateInfos and hides the reply and agree sections. Tapping a row opens either the user's own
 * profile editor or another user's profile.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrirex.ruanruo.activity.user.ModifyInfoActivity;
import com.renrirex.ruanruo.activity.user.PersonInfoActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.EvaluateInfo;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.renrirex.ruanruo.widget.RoundedImageView;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情评论中间层
 */
public class AllEventCommentView implements XListView.IXListViewListener {
    private static final String TAG = AllEventCommentView.class.getSimpleName();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Paints text black with no underline; getView lays it over the whole comment so autolinked
     * text looks like plain text.
     */
    private CharacterStyle textStyle = new CharacterStyle() {

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(Color.parseColor("#000000"));
            tp.setUnderlineText(false);
        }
    };
    private MyAdapter myAdapter;
    /**
     * Shared by MyAdapter and the handler: seeded from the intent, grown by every page appended in
     * onSuccess, and its last item serves as the paging cursor.
     */
    private List<EvaluateInfo> evaluateInfos;

    private Context context;
    private CustomLoadingDialog loading;
    private XListView mLv_middleman;
    private ActivityInfo activityInfo;
    /**
     * The context must be an Activity whose intent carries "EvaluateInfos" as a JSON string of an
     * EvaluateInfo list; it is parsed before init so the adapter and the first request both see
     * it.
     */
    public AllEventCommentView(Context context, XListView mLv_middleman,ActivityInfo activityInfo) {
        this.context = context;
        this.mLv_middleman = mLv_middleman;
        this.activityInfo = activityInfo;
        Intent intent = ((Activity) context).getIntent();
        String data = (String) intent.getExtras().getSerializable("EvaluateInfos");
        evaluateInfos = new Gson().fromJson(data, new TypeToken<List<EvaluateInfo>>() {
        }.getType());
        init();
    }

    /**
     * Shows the loading dialog before the first request; the handler dismisses it when that
     * request returns, on success or error.
     */
    private void init() {
        myAdapter = new MyAdapter();
        mLv_middleman.setAdapter(myAdapter);
        loading = new CustomLoadingDialog(context);
        loading.setCanceledOnTouchOutside(false);

        // 初始化XListView
        mLv_middleman.setPullRefreshEnable(true);
        mLv_middleman.setPullLoadEnable(true);
        mLv_middleman.setXListViewListener(this);
        loading.show();
        doGetEvaluates();
    }

    /**
     * Refresh does not clear the list; like load-more it asks for the page after the last loaded
     * comment and appends it.
     */
    @Override
    public void onRefresh() {
        doGetEvaluates();
    }

    @Override
    public void onLoadMore() {
        doGetEvaluates();
    }

    /**
     * Requests up to 20 comments after the last loaded evaluate id, so the list must hold at least
     * one item; if the last comment has id 57, the call passes 57 and 20.
     */
    private void doGetEvaluates() {
        RenrirexApi.getEventEvaluate(activityInfo.getActivityId(),
                evaluateInfos.get((evaluateInfos.size() - 1)).getEvaluateId(), 20, handler);
    }

    /**
     * Both paths dismiss the dialog if shown and end the load-more state; only a successful
     * getEventEvaluate response also ends the refresh state.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            if (loading.isShowing())
                loading.dismiss();
            mLv_middleman.stopLoadMore();
        }

        @Override
        public void onSuccess(int urlOrdinal, String result) {
            if (loading.isShowing())
                loading.dismiss();
            mLv_middleman.stopLoadMore();
            if (urlOrdinal == RenrirexApi.Url.getEventEvaluate.ordinal()) {
                mLv_middleman.stopRefresh();
                try {
                    JSONObject results = new JSONObject(result);
                    // The _c field is the status: 1 carries an "evaluates" array to append, 403
                    // means the session expired, and 3 means no more comments; any other code
                    // leaves the list unchanged with no message.
                    if (results.getInt("_c") == 1) {
                        List<EvaluateInfo> evaluates = RenrirexContext.gson.fromJson(results.getString("evaluates"),
                                new TypeToken<List<EvaluateInfo>>() {
                                }.getType());
                        // Gson parses a JSON null to null, so that case appends nothing.
                        if (evaluates != null) {
                            evaluateInfos.addAll(evaluates);
                            myAdapter.notifyDataSetChanged();
                        }
                    } else if (results.getInt("_c") == 403) {
                        Toast.makeText(context, "会话失效， 请重新登陆！", Toast.LENGTH_SHORT).show();
                    } else if (results.getInt("_c") == 3) {
                        Toast.makeText(context, "没有更多评论！！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged; the dialog and footer were already reset
                    // above.
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Reads rows straight from evaluateInfos, so any change to that list must be followed by
     * notifyDataSetChanged, as onSuccess does.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return evaluateInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return evaluateInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a new row and looks up its child views once; recycled rows reuse the
            // ViewHolder kept in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_event_detail_evaluate_layout, null);

                holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
                holder.head = (RoundedImageView) convertView.findViewById(R.id.head);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.gender = (ImageView) convertView.findViewById(R.id.gender);
                holder.distance = (TextView) convertView.findViewById(R.id.distance_and_time);
                holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
                holder.content_imgs = (LinearLayout) convertView.findViewById(R.id.content_imgs);
                holder.unsure = (ImageView) convertView.findViewById(R.id.unsure);
                holder.answers = (TextView) convertView.findViewById(R.id.answers);
                holder.agree_img = (ImageView) convertView.findViewById(R.id.agree_img);
                holder.agree_count = (TextView) convertView.findViewById(R.id.agree_count);
                holder.adress = (TextView) convertView.findViewById(R.id.answer_adress);
                holder.ll_agrees = (LinearLayout) convertView.findViewById(R.id.ll_agrees);
                holder.ll_answers = (LinearLayout) convertView.findViewById(R.id.ll_answers);
                holder.im_bm = (ImageView) convertView.findViewById(R.id.im_bm);
                holder.rl_bottom_reply = (LinearLayout) convertView.findViewById(R.id.rl_bottom_reply);
                holder.rl_bottom_sf = (RelativeLayout) convertView.findViewById(R.id.rl_bottom_sf);
                holder.tv_extend = (TextView) convertView.findViewById(R.id.tv_extend);
                holder.talentStatus = (ImageView) convertView.findViewById(R.id.iv_v);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 设置头像
            if (evaluateInfos.get(position).getPortrait() != null
                    && !evaluateInfos.get(position).getPortrait().equals("null")) {
                // A missing portrait or the literal text "null" means no picture; gender 2 picks
                // the girl placeholder and any other value the boy one, used both as the loading
                // fallback and as the fixed image.
                if (evaluateInfos.get(position).getGender() == 2) {
                    imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + evaluateInfos.get(position).getPortrait(),
                            holder.head, R.drawable.item_renrirex_item_head_default_girl);
                } else {
                    imageLoader.loadSmallPicture(RenrirexApi.URL_PICTURE + evaluateInfos.get(position).getPortrait(),
                            holder.head, R.drawable.item_renrirex_item_head_default_boy);
                }
            } else {
                if (evaluateInfos.get(position).getGender() == 2) {
                    holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_girl);
                } else {
                    holder.head.setImageResource(R.drawable.item_renrirex_item_head_default_boy);
                }
            }
            // talentStatus decides whether the badge is shown; see IsPlusV for the values it
            // handles.
            IsPlusV(holder,evaluateInfos.get(position).getTalentStatus());
            // 设置名字
            if (evaluateInfos.get(position).getNickName().equals("null")) {
                // A literal "null" nickname falls back to a fixed display name.
                holder.name.setText("renrirex");
            } else {
                holder.name.setText(evaluateInfos.get(position).getNickName());
            }
            // 设置距离时间
            holder.distance.setText(
                    CommonUtils.getDistance(evaluateInfos.get(position).getLng(), evaluateInfos.get(position).getLat())
                            + "|"
                            + CommonUtils.getCompareTime(System.currentTimeMillis(), evaluateInfos.get(position).getCreateTime()));
            // 设置文本内容
            if (!"null".equals(evaluateInfos.get(position).getContent())) {
                // Mask 5 is Linkify WEB_URLS (1) plus PHONE_NUMBERS (4); it is set before setText
                // because links are detected when the text is set.
                holder.content_text.setAutoLinkMask(5);
                holder.content_text
                        .setText(FaceConversionUtil.getInstace().getExpressionString(context, evaluateInfos.get(position).getContent()));
                // The span is added after setText so it lands on the Spannable actually displayed,
                // and covering 0 to length recolors links inside the content too.
                if (holder.content_text.getText() instanceof Spannable) {
                    Spannable s = (Spannable) holder.content_text.getText();
                    s.setSpan(textStyle, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } else {
                // A literal "null" content clears the text so a recycled row shows nothing left
                // over.
                holder.content_text.setText("");
            }

            // Rows here show only the author and the text, so the reply, agree, bookmark and
            // bottom sections are hidden on every bind, recycled rows included.
            holder.unsure.setVisibility(View.GONE);
            holder.answers.setVisibility(View.GONE);
            holder.agree_img.setVisibility(View.GONE);
            holder.agree_count.setVisibility(View.GONE);
            holder.im_bm.setVisibility(View.GONE);
            holder.rl_bottom_reply.setVisibility(View.GONE);
            holder.rl_bottom_sf.setVisibility(View.GONE);
            // 设置头像和名字点击事件
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    long userId = evaluateInfos.get(position).getUserId();
                    if (userId == RenrirexContext.getPersonInfo().getUserId()) {
                        intent.putExtra("userid", userId);
                        intent.setClass(context, ModifyInfoActivity.class);
                    } else {
                        intent.putExtra("userid", userId);
                        intent.setClass(context, PersonInfoActivity.class);
                    }
                    context.startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Only 0 and 1 change visibility; any other value leaves the badge as the reused row last had
     * it.
     */
    private void IsPlusV(ViewHolder holder, int i) {
        switch (i) {
            case 0:
                holder.talentStatus.setVisibility(View.GONE);
                break;
            case 1:
                holder.talentStatus.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Holds a row's child views, found once at inflation, so getView does not repeat findViewById.
     */
    static class ViewHolder {
        RelativeLayout container;
        RoundedImageView head;
        TextView name;
        ImageView gender;
        TextView distance;

        TextView content_text;
        LinearLayout content_imgs;

        LinearLayout ll_answers;
        TextView answers;

        LinearLayout ll_agrees;
        TextView agree_count;
        TextView adress;

        ImageView im_bm;
        ImageView unsure;
        ImageView agree_img;
        TextView tv_extend;

        /** 底部回复部分 */
        LinearLayout rl_bottom_reply;

        /** 底部距离时间部分 */
        RelativeLayout rl_bottom_sf;
        ImageView talentStatus;
    }
}
