/*
 * Gathers an answer's text, pictures, link and place and posts them with
 * RenrirexApi.publishAnswer. onClick starts the picker screens under request codes.
 * onActivityResult stores what those screens return in pics, mLinkInfo and mPoiInfo. send joins
 * the picture paths and calls the API with the current location. The handler then returns the
 * stored answer to the caller. The pics list is written to the instance state, so a recreated
 * activity keeps the chosen pictures.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.LinkActivity;
import com.renrirex.ruanruo.activity.LocateActivity;
import com.renrirex.ruanruo.activity.renrirex.pics.PicsActivity;
import com.renrirex.ruanruo.adapter.PicSelectAdapter;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.info.LinkInfo;
import com.renrirex.ruanruo.info.PoiInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.renrirex.ruanruo.widget.CustomLoadingDialog;
import com.dravivan.renrirex.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Writes an answer to a question: text, up to 9 pictures, a link (LinkActivity) and a place
 * (LocateActivity), as PublishQuestionActivity does for a question.
 * In: "questionId" long, "position" int, "domainId" long (optional). Out: RESULT_OK with "answer",
 * the answer the server stored as a JSON string, and "position" as it came in.
 */
public class Answer extends Activity implements OnClickListener {

    /**
     * Sent to PicsActivity as "canCheckedCount", the most pictures it lets the user pick.
     */
    private static final int MAX_PICS = 9;
    /**
     * FORPHOTO and FORIMAGE both return a "newPics" list and are handled the same way in
     * onActivityResult.
     */
    private static final int FORPHOTO = 1;
    private static final int FORIMAGE = 2;
    /**
     * These codes differ from 1 and 2, so each result can be told apart in onActivityResult.
     */
    private static final int FORLINK = 1004;
    private static final int FORPOI = 1005;

    private EditText content;
    private GridView picsGrid;
    private PicSelectAdapter picAdapter;
    private CustomLoadingDialog loading;
    /**
     * Never reassigned: it is cleared and refilled in place, then picAdapter.notifyDataSetChanged
     * is called.
     */
    private final ArrayList<String> pics = new ArrayList<String>();
    /**
     * Null until the user picks a link; it is passed to publishAnswer as it is.
     */
    private LinkInfo mLinkInfo = null;
    /**
     * Null until the user picks a place.
     */
    private PoiInfo mPoiInfo = null;
    private TextView linkTitle;
    private TextView adressName;

    private long questionId;
    /**
     * 0 when the optional "domainId" extra is absent.
     */
    private long domainId;
    /**
     * -1 when absent. It is handed back unchanged in the result so the caller can find its list
     * row.
     */
    private int position;

    HttpResponseHandler handler = new HttpResponseHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            super.handleMessage(msg);
        }

        @Override
        public void onSuccess(int flag, String result) {
            // Only the publishAnswer reply is handled.
            if (flag != RenrirexApi.Url.publishAnswer.ordinal()) {
                return;
            }
            try {
                JSONObject object = new JSONObject(result);
                // A missing "_c" or "answer" throws JSONException, which leads to the failure
                // toast. A missing "answer" does so after the success toast has already shown.
                if (object.getInt("_c") == 1) {
                    Toast.makeText(Answer.this, "回答成功", Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra("answer", object.getJSONObject("answer").toString());
                    data.putExtra("position", position);
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(Answer.this, "回答失败", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        RenrirexContext.addActivity(this);

        Intent intent = getIntent();
        questionId = intent.getLongExtra("questionId", 0);
        domainId = intent.getLongExtra("domainId", 0);
        position = intent.getIntExtra("position", -1);
        if (savedInstanceState != null) {
            // onSaveInstanceState always stores "pics", so a restored bundle carries the list.
            pics.addAll(savedInstanceState.getStringArrayList("pics"));
        }

        content = (EditText) findViewById(R.id.yy);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.pics).setOnClickListener(this);
        findViewById(R.id.layout_link).setOnClickListener(this);
        findViewById(R.id.checked_adress_layout).setOnClickListener(this);
        linkTitle = (TextView) findViewById(R.id.link_title);
        adressName = (TextView) findViewById(R.id.adress);

        picsGrid = (GridView) findViewById(R.id.pics_container);
        int margin = 0;
        // Twice the left margin goes to the adapter, e.g. a left margin of 12 gives 24. It is 0
        // when the layout params have no margins.
        if (picsGrid.getLayoutParams() instanceof MarginLayoutParams) {
            margin = ((MarginLayoutParams) picsGrid.getLayoutParams()).leftMargin * 2;
        }
        picAdapter = new PicSelectAdapter(this, margin);
        picAdapter.setData(pics);
        picsGrid.setAdapter(picAdapter);
        picsGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Tapping a cell opens PushQuestionImage with the whole list and the tapped index.
                // Its edited list comes back under FORIMAGE.
                Intent i = new Intent(Answer.this, PushQuestionImage.class);
                i.putStringArrayListExtra("oldPics", pics);
                i.putExtra("position", index);
                startActivityForResult(i, FORIMAGE);
            }
        });

        loading = new CustomLoadingDialog(this);
        loading.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("pics", pics);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // The keyboard is hidden before finish so it does not stay up over the previous
                // screen.
                hideInput();
                finish();
                break;
            case R.id.pics:
                Intent intent = new Intent(this, PicsActivity.class);
                intent.putStringArrayListExtra("oldPics", pics);
                intent.putExtra("canCheckedCount", MAX_PICS);
                startActivityForResult(intent, FORPHOTO);
                break;
            case R.id.layout_link:
                startActivityForResult(new Intent(this, LinkActivity.class), FORLINK);
                break;
            case R.id.checked_adress_layout:
                startActivityForResult(new Intent(this, LocateActivity.class), FORPOI);
                break;
            case R.id.btn_send:
                hideInput();
                send();
                break;
            default:
                break;
        }
    }

    private void send() {
        String text = content.getText().toString().trim();
        // An answer needs text or at least one picture. Either one alone is enough.
        if (text.length() == 0 && pics.isEmpty()) {
            Toast.makeText(this, "请输入回答内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // publishAnswer sends each path as a picture part; it takes them space-separated.
        String picPaths = null;
        if (!pics.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String path : pics) {
                sb.append(path).append(" ");
            }
            // The trailing space is dropped, e.g. ["a.jpg", "b.jpg"] builds "a.jpg b.jpg " and
            // becomes "a.jpg b.jpg". picPaths stays null when no picture is chosen.
            picPaths = sb.substring(0, sb.length() - 1);
        }
        loading.show();
        // The location is read when the user sends, not when the screen opened.
        RenrirexApi.publishAnswer(domainId, RenrirexContext.getLocation().lng,
                RenrirexContext.getLocation().lat, questionId, text, picPaths, null, handler,
                mPoiInfo, mLinkInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result replaces the whole picture list rather than adding to it. A cancelled picker or
        // one without "newPics" leaves it unchanged.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("newPics")
                && (requestCode == FORPHOTO || requestCode == FORIMAGE)) {
            pics.clear();
            pics.addAll(data.getStringArrayListExtra("newPics"));
            picAdapter.notifyDataSetChanged();
        }
        if (resultCode == RESULT_OK && data != null && requestCode == FORLINK && data.hasExtra("link")) {
            // The link comes back as a JSON string and is parsed with the shared Gson.
            mLinkInfo = RenrirexContext.gson.fromJson(data.getStringExtra("link"), LinkInfo.class);
            linkTitle.setText(mLinkInfo.title);
        }
        if (resultCode == RESULT_OK && data != null && requestCode == FORPOI && data.hasExtra("poi")) {
            mPoiInfo = RenrirexContext.gson.fromJson(data.getStringExtra("poi"), PoiInfo.class);
            adressName.setText(mPoiInfo.address);
        }
    }

    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the text field's window token, so the field must already be attached.
        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes, so it does not outlive the window.
        if (loading.isShowing()) {
            loading.dismiss();
        }
        // This undoes the addActivity made in onCreate.
        RenrirexContext.removeActivity(this);
        super.onDestroy();
    }
}
