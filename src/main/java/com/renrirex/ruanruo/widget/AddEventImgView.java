/*
 * Builds an image-picking grid inside a host FrameLayout for adding up to nine pictures to an
 * existing activity record, then submits them with the record's fields. Tapping the trailing add
 * cell or a picture starts a picker or preview activity for a result. MiddlemanOnActivityResult
 * reads those results, replaces the shared mNewSelectedImages list and refreshes the grid. The
 * submit button shows a loading dialog, doSubmitImg sends the request, and the inner handler
 * closes the dialog and, on success, finishes the host. The context must be an Activity, since it
 * is cast to start activities and set results.
 */
package com.renrirex.ruanruo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.MiddlemanInterface;
import com.renrirex.ruanruo.activity.renrirex.PushQuestionImage;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.utils.DpUtil;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import java.util.ArrayList;

public class AddEventImgView implements AdapterView.OnItemClickListener, View.OnClickListener,MiddlemanInterface {

    Intent intent = null;
    private Context context;
    private Toast superToast = null;
    private GridView mEvent_pics;
    /**
     * Paths picked in this session; the adapter reads it for cell count and images, and submit
     * sends it ahead of the record's existing album.
     */
    private ArrayList<String> mNewSelectedImages = new ArrayList<String>();
    private int picWidth;
    private MyAdapter myAdapter;
    private ActivityInfo activityInfo;
    private TextView mSubmit_event;
    private CustomLoadingDialog loading;
    private FrameLayout mFragment;
    private View inflate;

    public AddEventImgView(Context context, FrameLayout mFragment_middleman,ActivityInfo activityInfo) {
        this.context = context;
        this.activityInfo = activityInfo;
        this.mFragment = mFragment_middleman;
        init();
    }

    private void init() {
        inflate = View.inflate(context, R.layout.activity_add_event_img, null);
        inflate.setPadding(0, 20, 0, 0);
        mEvent_pics = (GridView) inflate.findViewById(R.id.event_pics);
        mSubmit_event = (TextView) inflate.findViewById(R.id.submit_event);
        mSubmit_event.setOnClickListener(this);
        loading = new CustomLoadingDialog(this.context);
        loading.setCanceledOnTouchOutside(false);

        // Cell side is slightly under a third of the screen width minus 44 dp; if DpUtil gives 132
        // px for 44 dp on a 1080 px screen, (1080 - 132) / 3.1 truncates to 305.
        picWidth = (int) ((RenrirexContext.screenWidth - DpUtil.dip2px(context, 44)) / 3.1);
        myAdapter = new MyAdapter();
        mEvent_pics.setAdapter(myAdapter);

        mEvent_pics.setOnItemClickListener(this);
        mFragment.addView(inflate);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position equal to the picked count is the trailing add cell. Request code 10001
        // comes from the picker and 10003 from the preview of the tapped picture, and both results
        // are read from the "newPics" extra in MiddlemanOnActivityResult.
        if (position == mNewSelectedImages.size()) {
            if (mNewSelectedImages.size() >= 9) {
                superToast("到达上限");
            } else {
                intent = new Intent(context, PicsActivity.class);
                intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
                intent.putExtra("canCheckedCount", 9);
                ((Activity) context).startActivityForResult(intent, 10001);
            }
        } else {
            intent = new Intent(context, PushQuestionImage.class);
            intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
            intent.putExtra("position", position);
            ((Activity) context).startActivityForResult(intent, 10003);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmit_event) {
            loading.show();
            doSubmitImg();
        }
    }

    private void doSubmitImg() {
        // Joins new picks, then existing album paths, with single spaces and drops the last one,
        // e.g. ["a.jpg"] plus album ["b.jpg"] gives "a.jpg b.jpg"; with nothing at all it sends an
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (String path : mNewSelectedImages){
            Log.e("图片",path);
            sb.append(path).append(" ");
        }
        if(activityInfo.getAlbum() != null) {
            for (String path : activityInfo.getAlbum()) {
                Log.e("图片",path);
                sb.append(path).append(" ");
            }
        }
        String pics = sb.length() > 0 ? sb.substring(0,sb.length() - 1) : "";
        Log.e("图片名称",pics);
        RenrirexApi.addEventImg(activityInfo.getActivityId(),activityInfo.getBeginTime(),activityInfo.getEndTime(),activityInfo.getPoi(), activityInfo.getLng(),activityInfo.getLat(),activityInfo.getDescription(),pics,handler);
    }

    private void superToast(String content) {
        // One Toast is reused, so a new message replaces the text of one still showing instead of
        // queuing another.
        if (superToast == null) {
            superToast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        } else {
            superToast.setText(content);
        }
        superToast.setGravity(17, 0, 0);
        superToast.show();
    }

    /**
     * Only success and network error close the loading dialog here; replies carrying the 401 or
     * 403 markers go to the inherited handlers.
     */
    private HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable e) {
            if (loading.isShowing())
                loading.dismiss();
            superToast("添加失败");
        }

        @Override
        public void onSuccess(int urlOrdinal, String result) {
            superToast("添加成功");
            if (loading.isShowing())
                loading.dismiss();
            // Returns refresh = 3 to whatever started the host activity, then closes it.
            Intent intent = new Intent();
            intent.putExtra("refresh", 3);
            ((Activity)context).setResult(Activity.RESULT_OK, intent);
            ((Activity)context).finish();
        }
    };

    @Override
    public void MiddlemanOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored, whatever the request code.
        if(data!=null) {
            switch (requestCode) {
                case 10001:
                    if (data.hasExtra("newPics")) {
                        mNewSelectedImages.clear();
                        mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
                        mFragment.removeAllViews();
                        myAdapter.notifyDataSetChanged();
                        mFragment.addView(inflate);
                    }
                    break;
                case 10003:
                    if (data.hasExtra("newPics")) {
                        // The list is replaced only when the returned one lacks at least one
                        // current path, e.g. current [a, b, c] and returned [a, c]; a returned
                        // list holding every current path leaves the selection unchanged.
                        if (!data.getStringArrayListExtra("newPics").containsAll(mNewSelectedImages)) {
                            mNewSelectedImages.clear();
                            mNewSelectedImages.addAll(data.getStringArrayListExtra("newPics"));
                            mFragment.removeAllViews();
                            myAdapter.notifyDataSetChanged();
                            mFragment.addView(inflate);
                        }
                    }
                    break;
            }
        }
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Adds one add cell while fewer than nine are picked, so 3 picks show 4 cells and 9
            // picks show 9.
            return 9 > mNewSelectedImages.size() ? mNewSelectedImages.size() + 1 : mNewSelectedImages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_photo_select, null);
                holder.pic = (ImageView) convertView.findViewById(R.id.photo);
                holder.pic.getLayoutParams().width = picWidth;
                holder.pic.getLayoutParams().height = picWidth;
                holder.picParent = (FrameLayout) convertView.findViewById(R.id.pic_parent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The add cell shows the plus icon. Other cells decode their file through
            // PicUtils.decodeFile with 4 on every bind, since the holder keeps no bitmap.
            if (position == mNewSelectedImages.size()) {
                if (mNewSelectedImages.size() < 9) {
                    holder.pic.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add_pic));
                } else {
                    holder.pic.setVisibility(View.GONE);
                }
            } else {
                holder.pic.setImageBitmap(PicUtils.decodeFile(mNewSelectedImages.get(position), 4));
            }
            return convertView;
        }

        class ViewHolder {
            ImageView pic;
            FrameLayout picParent;
        }
    }
}
