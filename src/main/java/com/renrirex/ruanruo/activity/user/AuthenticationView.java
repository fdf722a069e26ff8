/*
 * Shows an account-binding panel by inflating its layout into a given FrameLayout. The panel lists
 * the weixin, qq, phone, password, identity and event rows. Only the identity row does anything
 * beyond a toast: its status label follows RenrirexContext's person info, and tapping it opens
 * MiddlemanActivity with id 7 unless the user is already verified. Every other clickable row shows
 * a toast saying the feature is still to be developed.
 */
package com.renrirex.ruanruo.activity.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.activity.MiddlemanActivity;
import com.renrirex.ruanruo.application.RenrirexContext;
import com.dravivan.renrirex.R;

public class AuthenticationView implements View.OnClickListener {

    private Context context = null;
    private FrameLayout frameLayout;
    private RelativeLayout mRl_weixin;
    private TextView mTv_weixin;
    private RelativeLayout mRl_qq;
    private TextView mTv_qq;
    private RelativeLayout mRl_phone;
    private TextView mTv_phone;
    private RelativeLayout mRl_pass;
    private TextView mTv_pass;
    private RelativeLayout mRl_approve;
    private TextView mTv_approve;
    private RelativeLayout mRl_event_approve;
    private TextView mTv_event_approve;
    private TextView mTv_weixin_bind;
    private TextView mTv_qq_bind;
    private TextView mTv_phone_bind;
    private TextView mTv_approve_bind;
    private TextView mTv_event_approve_bind;

    public AuthenticationView(Context context, FrameLayout frameLayout) {
        this.context = context;
        this.frameLayout = frameLayout;
        init();
    }

    private void init() {
        View view = View.inflate(context, R.layout.activity_authentication, null);
        bindViews(view);
        frameLayout.addView(view);
    }

    /**
     * Each clickable row is a RelativeLayout; the TextViews are kept so their labels can be
     * changed.
     */
    private void bindViews(View view) {
        mRl_weixin = (RelativeLayout) view.findViewById(R.id.rl_weixin);
        mRl_weixin.setOnClickListener(this);
        mTv_weixin = (TextView) view.findViewById(R.id.tv_weixin);
        mTv_weixin_bind = (TextView) view.findViewById(R.id.tv_weixin_bind);
        mRl_qq = (RelativeLayout) view.findViewById(R.id.rl_qq);
        mRl_qq.setOnClickListener(this);
        mTv_qq = (TextView) view.findViewById(R.id.tv_qq);
        mTv_qq_bind = (TextView) view.findViewById(R.id.tv_qq_bind);
        mRl_phone = (RelativeLayout) view.findViewById(R.id.rl_phone);
        mRl_phone.setOnClickListener(this);
        mTv_phone = (TextView) view.findViewById(R.id.tv_phone);
        mTv_phone_bind = (TextView) view.findViewById(R.id.tv_phone_bind);
        mRl_pass = (RelativeLayout) view.findViewById(R.id.rl_pass);
        mRl_pass.setOnClickListener(this);
        mTv_pass = (TextView) view.findViewById(R.id.tv_pass);
        mRl_approve = (RelativeLayout) view.findViewById(R.id.rl_approve);
        mRl_approve.setOnClickListener(this);
        mTv_approve = (TextView) view.findViewById(R.id.tv_approve);
        mTv_approve_bind = (TextView) view.findViewById(R.id.tv_approve_bind);
        // Order matters here. A non-null real name marks a request as pending, and talentStatus 1
        // then overwrites that label, so "verified" wins when both are true. If neither holds, the
        // layout's own text stays.
        if (RenrirexContext.getPersonInfo().getRealName() != null) {
            mTv_approve_bind.setText("等待审核");
        }
        if (RenrirexContext.getPersonInfo().getTalentStatus() == 1) {
            mTv_approve_bind.setText("已验证");
        }
        mRl_event_approve = (RelativeLayout) view.findViewById(R.id.rl_event_approve);
        mRl_event_approve.setOnClickListener(this);
        mTv_event_approve = (TextView) view.findViewById(R.id.tv_event_approve);
        mTv_event_approve_bind = (TextView) view.findViewById(R.id.tv_event_approve_bind);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.rl_approve:
                // Rechecks talentStatus at tap time instead of trusting the label set in
                // bindViews.
                if (RenrirexContext.getPersonInfo().getTalentStatus() == 1) {
                    Toast.makeText(context, "已验证", Toast.LENGTH_LONG).show();
                } else {
                    // 7: identity approval page in MiddlemanActivity
                    intent.putExtra("id", 7);
                    intent.setClass(context, MiddlemanActivity.class);
                    context.startActivity(intent);
                }
                break;
            default:
                Toast.makeText(context, "功能待开发", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
