/*
 * Hosts one of ten screens, chosen by the int extra "id", in a single shared title bar, list and
 * frame container. draw hands those containers and the passed ActivityInfo to a helper object that
 * fills them. Helpers that implement MiddlemanInterface are kept in middleman, so onActivityResult
 * results reach them. Back either lets an AlterEventView prompt the user or finishes with an OK
 * result.
 */
package com.renrirex.ruanruo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirex.ruanruo.activity.event.AddMemberView;
import com.renrirex.ruanruo.activity.event.AllEventCommentView;
import com.renrirex.ruanruo.activity.event.AlterEventView;
import com.renrirex.ruanruo.activity.event.DeleteMemberView;
import com.renrirex.ruanruo.activity.renrirex.pics.AllEventImageView;
import com.renrirex.ruanruo.activity.user.ApproveActivity;
import com.renrirex.ruanruo.activity.user.AuthenticationView;
import com.renrirex.ruanruo.activity.user.MyAttentionActivity;
import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.widget.AddEventImgView;
import com.renrirex.ruanruo.widget.ContactsView;
import com.renrirex.ruanruo.widget.XListView;
import com.dravivan.renrirex.R;

//中间人，统一显示fragment，并接受显示的fragment的事件
public class MiddlemanActivity extends FragmentActivity implements View.OnClickListener{
    private static final String TAG = MiddlemanActivity.class.getSimpleName();
    private ImageView mBack;  //返回
    private TextView mTitle; // 标题
    private TextView mAdd_middleman; //添加
    private XListView mLv_middleman; // 用于显示通讯录和删除成员
    private FrameLayout mFragment_middleman;
    /**
     * Set only for ids 2, 3 and 7; otherwise it stays null, and onActivityResult and the back
     * check skip it.
     */
    private MiddlemanInterface middleman; //用于处理fragment返回数据的接口
    private ActivityInfo activityInfo; //传递过来的显示信息
    private TextView mTv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middleman);
        bindViews();
        Intent intent = getIntent();
        // getExtras returns null when the Intent carries no extras, so callers must put both
        // values; a missing "id" reads as 0, the contacts screen.
        Bundle bundle = intent.getExtras();
        int id = bundle.getInt("id");
        activityInfo = (ActivityInfo) bundle.getSerializable("activityInfo");
        draw(id);
    }

    private void bindViews() {
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mAdd_middleman = (TextView) findViewById(R.id.add_middleman);
        mLv_middleman = (XListView) findViewById(R.id.lv_middleman);
        //关闭头布局
        mLv_middleman.setPullRefreshEnable(false);
        mLv_middleman.setPullLoadEnable(false);

        mFragment_middleman = (FrameLayout) findViewById(R.id.fragment_middleman);
        mTv_back = (TextView) findViewById(R.id.tv_back);

        mBack.setOnClickListener(this);
        mTv_back.setOnClickListener(this);

        // Hidden by default; ids 1 and 2 show it again, and ids 1, 2 and 6 also pass it to their
        // helper.
        mAdd_middleman.setVisibility(View.GONE);
    }

    //根据id设置界面
    private void draw(int id) {
        // Helpers not stored in middleman are created without keeping a reference here. An id
        // outside 0 to 9 leaves the default title and empty containers.
        switch (id) {
            case 0:  //显示手机通讯录，选择添加好友
                mTitle.setText("通讯录好友");
                new ContactsView(this, mLv_middleman,activityInfo);
                break;
            case 1:
                mAdd_middleman.setVisibility(View.VISIBLE);
                mTitle.setText("删除成员");
                new DeleteMemberView(this, mLv_middleman,mAdd_middleman,activityInfo);
                break;
            case 2:
                mTitle.setText("定制活动");
                // Swaps the image back button for the text one; both lead to the same branch in
                // onClick.
                mBack.setVisibility(View.GONE);
                mTv_back.setVisibility(View.VISIBLE);
                // On this screen the add button is relabelled as the save button.
                mAdd_middleman.setText("保存");
                mAdd_middleman.setVisibility(View.VISIBLE);
                middleman = new AlterEventView(this, mFragment_middleman,mAdd_middleman,activityInfo);
                break;
            case 3:
                mTitle.setText("添加照片");
                middleman = new AddEventImgView(this,mFragment_middleman,activityInfo);
                break;
            case 4:
                mTitle.setText("全部评论");
                new AllEventCommentView(this,mLv_middleman,activityInfo);
                break;
            case 5:
                mTitle.setText("全部照片");
                new AllEventImageView(this,mFragment_middleman,activityInfo);
                break;
            case 6:
                mTitle.setText("邀请附近");
                new AddMemberView(this,activityInfo,mLv_middleman,mAdd_middleman);
                break;

            case 7:
                mTitle.setText("实名认证");
                middleman = new ApproveActivity(this,mFragment_middleman);
                break;
            case 8:
                mTitle.setText("认证");
                new AuthenticationView(this,mFragment_middleman);
                break;
            case 9:
                mTitle.setText("我的关注");
                new MyAttentionActivity(this,mLv_middleman);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered, so the helper must check requestCode itself.
        if (middleman != null) {
            middleman.MiddlemanOnActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mBack ||v ==mTv_back){
            //如果是定制活动，用户点击了保存，然后点击返回键的话要提示是否保存
            if(middleman!=null){
                // The cast acts as the type test. Only id 2 stores an AlterEventView, so that
                // screen shows its save prompt and the activity stays open. For ids 3 and 7 the
                // ClassCastException is swallowed and the activity finishes as normal.
                try {
                    AlterEventView alterEventView = (AlterEventView) middleman;
                    alterEventView.showHint();
                    return;
                } catch (ClassCastException e) {

                }

            }
            Intent intent = new Intent();
            // The caller receives refresh = 6 with RESULT_OK on every plain back.
            intent.putExtra("refresh",6);
            setResult(RESULT_OK,intent);
            finish();


        }
    }
    @Override
    protected void onResume() {
        super.onResume();


    }


}
