/*
 * Builds a form for editing an existing event inside a FrameLayout, prefilled with its
 * description, its begin and end times and its place. Times are kept as epoch millis in view tags,
 * and the place as a PoiInfo parsed from the event's poi JSON. A single onClick sends taps on the
 * time fields to TimeChooseTool, the place field to LocateActivity for a result, and the save
 * control to doUpEvent. The hosting Activity must forward results to MiddlemanOnActivityResult for
 * a picked place to be applied. doUpEvent checks the description length before calling upEvent,
 * and the handler then closes the Activity. showHint offers to save or discard.
 */
package com.renrirex.ruanruo.activity.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.MiddlemanInterface;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.utils.TimeChooseTool;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;

/**
 * 修改活动页面
 */
public class AlterEventView implements View.OnClickListener, MiddlemanInterface {

    private static final String TAG = AlterEventView.class.getSimpleName();
    private TextView save;
    private Context context;
    private FrameLayout mFragment_middleman;
    /**
     * Shows the time picker, formats times and shows the toasts for this view.
     */
    public TimeChooseTool chooseTool;
    private TextView firstTimeContent;
    private TextView endTimeContent;
    private TextView eventPlaceContent;
    private EditText mIntro;
    // 选择的地点信息
    private PoiInfo mPoiInfo;
    /**
     * Shown while upEvent runs; the handler dismisses it on either result.
     */
    public Dialog dialogLoad;
    private ActivityInfo activityInfo;

    public AlterEventView(Context context, FrameLayout mFragment_middleman, TextView save,ActivityInfo activityInfo) {
        super();
        this.context = context;
        this.mFragment_middleman = mFragment_middleman;
        this.save = save;
        this.activityInfo = activityInfo;
        chooseTool = new TimeChooseTool(context);
        init();
    }

    /**
     * Views are bound before the form goes into the container; the save control belongs to the
     * caller, but its clicks come to this object's onClick.
     */
    private void init() {
        View inflate = View.inflate(context, R.layout.item_alter_event, null);
        inflate.setPadding(0, 20, 0, 0);
        save.setOnClickListener(this);
        dialogLoad = new CustomLoadingDialog(context);
        dialogLoad.setCanceledOnTouchOutside(false);
        bindViews(inflate);
        mFragment_middleman.addView(inflate);
    }


    private void bindViews(View inflate) {
        mIntro = (EditText) inflate.findViewById(R.id.intro);
        mIntro.setText(activityInfo.getDescription());
        // 开始时间
        View firstTime = inflate.findViewById(R.id.first_time);
        ((TextView) firstTime.findViewById(R.id.title)).setText("开始时间");
        firstTimeContent = (TextView) firstTime.findViewById(R.id.content);
        firstTimeContent.setOnClickListener(this);
        long beginTime = activityInfo.getBeginTime();
        // The tag keeps the raw epoch millis and doUpEvent casts it back to Long, so anything that
        // replaces a tag must store a Long.
        firstTimeContent.setTag(beginTime);
        firstTimeContent.setText(chooseTool.formatTime(beginTime));
        // 结束时间
        View endTime = inflate.findViewById(R.id.end_time);
        ((TextView) endTime.findViewById(R.id.title)).setText("结束时间");
        endTimeContent = (TextView) endTime.findViewById(R.id.content);
        endTimeContent.setOnClickListener(this);
        long endTimeMillis = activityInfo.getEndTime();
        endTimeContent.setTag(endTimeMillis);
        endTimeContent.setText(chooseTool.formatTime(endTimeMillis));

        // 地址
        View eventPlace = inflate.findViewById(R.id.event_place);
        ((TextView) eventPlace.findViewById(R.id.title)).setText("活动地址");
        eventPlaceContent = (TextView) eventPlace.findViewById(R.id.content);
        eventPlaceContent.setOnClickListener(this);
        Log.e(TAG,activityInfo.getPoi());
        Gson gson = new Gson();
        // If no new place is picked, this parsed PoiInfo is serialized back and sent as the place
        // on save.
        mPoiInfo = gson.fromJson(activityInfo.getPoi(),PoiInfo.class);
        eventPlaceContent.setText(mPoiInfo.name);
    }


    /**
     * Stores the picked place for saving and shows at most 15 characters; for example, a
     * 20-character name shows its first 15 plus "...", 18 characters in all.
     */
    private void setLocation(PoiInfo mPoiInfo) {
        this.mPoiInfo = mPoiInfo;
        if (mPoiInfo.name.length() <= 15)
            eventPlaceContent.setText(mPoiInfo.name);
        else
            eventPlaceContent.setText(mPoiInfo.name.substring(0, 15) + "...");
    }

    /**
     * "Don't save" finishes the Activity at once; "save" runs doUpEvent, which may stop at a
     * length toast and leave the page open. The custom layout is installed after show(), once the
     * dialog window exists.
     */
    public void showHint() {
        final AlertDialog dialogHint = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_shield, null);
        ((TextView) view.findViewById(R.id.dialog_message)).setText("是否保存已修改的内容？");
        TextView noSeve = (TextView) view.findViewById(R.id.shield_cancle);
        noSeve.setText("不保存");
        noSeve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHint.dismiss();
                Log.e(TAG, "不heh");
                ((Activity) context).finish();
            }
        });
        TextView seve = (TextView) view.findViewById(R.id.shield_confirm);

        seve.setText("保存");
        seve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHint.dismiss();
                doUpEvent();
                Log.e(TAG, "heh");
            }
        });
        dialogHint.show();
        Window wp = dialogHint.getWindow();
        wp.setGravity(Gravity.CENTER);
        wp.setContentView(view);
    }

    @Override
    public void onClick(View v) {
        chooseTool.show(context);
        // 开始时间
        if (v == firstTimeContent) {
            chooseTool.selectCurrentTime();
            chooseTool.setStartTime(firstTimeContent);
        }
        // 结束时间
        if (v == endTimeContent) {
            chooseTool.selectEndTime();
            chooseTool.setEndTime(endTimeContent);
        }
        // 地点
        if (v == eventPlaceContent) {
            Intent intent = new Intent(context, LocateActivity.class);
            // The result returns with request code 10002 to the Activity, which must pass it on to
            // MiddlemanOnActivityResult.
            intent.putExtra("isCreateDomain", true);
            ((Activity) context).startActivityForResult(intent, 10002);
        }
        //保存
        if (v == save) {
            doUpEvent();
        }
    }

    private void doUpEvent() {
        // Length counts chars: 19 toasts the minimum, 401 the maximum, and 20 to 400 sends the
        // update; the place's lng and lat go both inside the poi JSON and as separate arguments.
        String description = mIntro.getText().toString().toString();
        if (description.length() > 400) {
            chooseTool.superToast("描述不能大于400字");
        } else if (description.length() < 20) {
            chooseTool.superToast("描述不能小于20字");
        } else {
            dialogLoad.show();
            Log.e(TAG,"修改后的内容");
            RenrirexApi.upEvent(activityInfo.getActivityId(), (Long) firstTimeContent.getTag(), (Long) endTimeContent.getTag(), new Gson().toJson(mPoiInfo),
                    mPoiInfo.lng, mPoiInfo.lat, description, handler);
        }
    }

    /**
     * On error the toast shows and the page still closes. Success depends only on the URL and the
     * body is not read, and the caller receives RESULT_OK with refresh set to 2.
     */
    private HttpResponseHandler handler = new HttpResponseHandler() {

        @Override
        public void onError(int urlOrdinal, Throwable e) {
            chooseTool.superToast("保存失败");
            dialogLoad.dismiss();
            ((Activity) context).finish();
        }

        @Override
        public void onSuccess(int urlOrdinal, String result) {
            if (urlOrdinal == RenrirexApi.Url.upEvent.ordinal()) {
                chooseTool.superToast("修改成功");
                dialogLoad.dismiss();
                Intent intent = new Intent();
                intent.putExtra("refresh", 2);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }
        }
    };

    @Override
    public void MiddlemanOnActivityResult(int requestCode, int resultCode, Intent data) {
        // 取消选择地点时没有返回数据
        if (data == null) {
            return;
        }
        // Any non-null result is applied whatever its request or result code; the place arrives as
        // a PoiInfo JSON string under "poi".
        String poi = data.getStringExtra("poi");
        PoiInfo mPoiInfo = RenrirexContext.gson.fromJson(poi, PoiInfo.class);
        setLocation(mPoiInfo);
    }
}
