/*
 * Shows an identity-verification form inside a given FrameLayout instead of running as an activity
 * of its own. The constructor inflates the form, fills it from RenrirexContext's person info and
 * adds it to the container. Tapping the photo starts PicsActivity, and the hosting activity must
 * pass the result on through MiddlemanOnActivityResult, which stores the chosen path and sets
 * isCard. submit() checks the name, the ID number and the photo, then sends them through
 * RenrirexApi.modifyUser. The handler stores the returned user and finishes the hosting activity.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renrirex.ruanruo.activity.MiddlemanInterface;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context must be an Activity: onClick casts it to start the picker, and the success handler casts
 * it to finish.
 */
public class ApproveActivity implements View.OnClickListener, MiddlemanInterface {

    private Context context = null;
    private FrameLayout frameLayout;
    private EditText id_card;
    private EditText nameValue;
    /**
     * Paths returned by the picker, also sent back to it as oldPics; only index 0 is ever read.
     */
    private ArrayList<String> mNewSelectedImages = new ArrayList<String>();
    private CustomLoadingDialog loading;
    /**
     * Becomes true only after a picker result with a non-null newPics list; submit() refuses to
     * send until then.
     */
    private boolean isCard = false;
    private ImageView MyApprove;

    public ApproveActivity(Context context, FrameLayout frameLayout) {
        this.context = context;
        this.frameLayout = frameLayout;
        init();
    }

    private void init() {
        // loader must be set before bindViews, which uses it to load the stored ID photo.
        loader = ImageLoader.getInstance();
        View approve = View.inflate(context, R.layout.activity_approve, null);
        loading = new CustomLoadingDialog(context);
        loading.setCanceledOnTouchOutside(false);
        bindViews(approve);
        frameLayout.addView(approve);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it hidden, so the
        // result depends on whether it was showing.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Gives nameValue focus in both cases, then shows or hides the keyboard for it; bindViews
     * calls it with false.
     */
    public void hideorShowSoftInput(boolean b) {
        nameValue.setFocusable(true);
        nameValue.setFocusableInTouchMode(true);
        nameValue.requestFocus();
        InputMethodManager imm = (InputMethodManager) nameValue.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (b) {
            /*显示软键盘*/
            imm.showSoftInput(nameValue, 0);
        } else {
            /*隐藏软键盘*/
            imm.hideSoftInputFromWindow(nameValue.getWindowToken(), 0);
        }
    }

    private void bindViews(View approve) {
        // The name row and the ID row reuse one row layout, so each title and content field is
        // looked up inside its own container view.
        View name = approve.findViewById(R.id.name);
        ((TextView) name.findViewById(R.id.title)).setText("真实姓名");
        nameValue = (EditText) name.findViewById(R.id.content);
        nameValue.setHint("必填");
        View card = approve.findViewById(R.id.id_card);
        ((TextView) card.findViewById(R.id.title)).setText("证件号码");
        id_card = (EditText) card.findViewById(R.id.content);
        id_card.setHint("必填");
        hideorShowSoftInput(false);
        approve.findViewById(R.id.submit_event).setOnClickListener(this);
        MyApprove = (ImageView) approve.findViewById(R.id.iv_approve);
        // A non-null real name means a request was already sent, so the photo stays unclickable;
        // submit() shows an in-progress toast for the same case.
        if (RenrirexContext.getPersonInfo().getRealName() == null) {
            MyApprove.setOnClickListener(this);
        }
        nameValue.setText(RenrirexContext.getPersonInfo().getRealName());
        id_card.setText(RenrirexContext.getPersonInfo().getIdCard());
        // The stored photo URL is URL_PICTURE followed by getIdPhoto(), with add_approve as the
        // placeholder image.
        loader.loadSmallPicture(RenrirexApi.URL_PICTURE + RenrirexContext.getPersonInfo().getIdPhoto(),MyApprove,R.drawable.add_approve);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.submit_event:
                submit();
                break;
            case R.id.iv_approve:
                Intent intent = new Intent(context, PicsActivity.class);
                intent.putStringArrayListExtra("oldPics", mNewSelectedImages);
                intent.putExtra("canCheckedCount", 1);
                ((Activity) context).startActivityForResult(intent, 7);
                break;
        }
    }

    private void submit() {
        if (RenrirexContext.getPersonInfo().getRealName() != null) {
            Toast.makeText(context, "正在认证中", Toast.LENGTH_SHORT).show();
        } else {
            String mName = nameValue.getText().toString();
            Pattern pName = Pattern.compile("[\\u4e00-\\u9fa5]+", Pattern.CASE_INSENSITIVE);
            Matcher mName_Match = pName.matcher(mName);
            JSONObject object = null;
            if (!mName_Match.matches()) {
                Toast.makeText(context, "请输入正确的姓名", Toast.LENGTH_SHORT).show();
            } else {
                String card = id_card.getText().toString();
                // The ID must be exactly 18 characters: 17 digits grouped 6+4+2+2+3, then a digit
                // or X. CASE_INSENSITIVE also lets a lowercase x pass. For example, 17 digits plus
                // x passes, while a 15-digit number fails.
                Pattern pCard = Pattern.compile("^(\\d{6})(\\d{4})(\\d{2})(\\d{2})(\\d{3})([0-9]|X)$", Pattern.CASE_INSENSITIVE);
                Matcher mCard_Match = pCard.matcher(card);
                if (!mCard_Match.matches()) {
                    Toast.makeText(context, "请输入正确的证件号码", Toast.LENGTH_SHORT).show();
                } else {
                    if (!isCard) {
                        Toast.makeText(context, "请选择证件照片", Toast.LENGTH_SHORT).show();
                    } else {
                        object = new JSONObject();
                        try {
                            object.put("realName", mName);
                            object.put("idCard", card);
                            // Sends the local file path of the first picked image as idPhoto.
                            object.put("idPhoto", mNewSelectedImages.get(0));
                            doModifyInfo(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }

    }

    private void doModifyInfo(JSONObject object) {
        loading.show();
        RenrirexApi.modifyUser(object, handler);
    }

    /**
     * Both callbacks close the loading dialog. onSuccess acts only on the modifyUserInfo reply. If
     * _c is 1, Gson parses the user object into RenrirexContext and the host activity finishes;
     * any other code shows a failure toast. Malformed JSON is only logged, and the form stays
     * open.
     */
    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void onError(int urlOrdinal, Throwable e) {
            super.onError(urlOrdinal, e);
            if (loading.isShowing())
                loading.dismiss();
        }

        @Override
        public void onSuccess(int urlOrdinal, String ret) {
            if (loading.isShowing())
                loading.dismiss();
            if (urlOrdinal == RenrirexApi.Url.modifyUserInfo.ordinal()) {
                try {
                    JSONObject object = new JSONObject(ret);
                    if (object.getInt("_c") == 1) {
                        Gson gson = new Gson();
                        UserInfo info = gson.fromJson(object.getJSONObject("user").toString(), UserInfo.class);
                        RenrirexContext.setPersonInfo(info);
                        ((Activity) context).finish();
                    } else {
                        Toast.makeText(context, "提交失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private ImageLoader loader;

    @Override
    public void MiddlemanOnActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 7:
                if (data != null) {
                    if (data.hasExtra("newPics")) {
                        mNewSelectedImages.clear();
                        ArrayList<String> newPics = data.getStringArrayListExtra("newPics");
                        if (newPics != null) {
                            mNewSelectedImages.addAll(newPics);
                            MyApprove.setImageBitmap(PicUtils.decodeFile(mNewSelectedImages.get(0), 4));
                            isCard = true;
                        }
                    }
                }
                break;
        }
    }


}
