/*
 * Lets the user pick a marriage state on a wheel and returns the picked wheel index to the caller
 * under return-data. The caller's old_code is the same kind of index: it selects the starting row
 * and, when nonzero, a label from PersonInfoUtil. Each wheel change rewrites the label from the
 * adapter's value for the new index. Confirming sets RESULT_OK, and touching the root layout just
 * closes.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.PersonInfoUtil;
import com.renrirex.ruanruo.widget.pickerview.ArrayWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 选择婚姻状况
 */
public class ChoseMarriageActivity extends Activity implements View.OnClickListener {
    private RelativeLayout root = null;
    private TextView marriage_confirm = null;
    private PickerView marriage_wheel = null;
    private TextView show_marriage;
    /**
     * There are four rows, so codes exchanged with the caller run from 0 (无) to 3 (已婚).
     */
    final String marriagetype[] = {"无", "单身", "热恋", "已婚"};
    private Intent fromIntent = null;
    /**
     * Stays at the int default 0 when the caller sends no old_code.
     */
    private int oldCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_marriage);
        fromIntent = getIntent();
        if (fromIntent.hasExtra("old_code"))
            oldCode = fromIntent.getIntExtra("old_code", 0);
        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);
        show_marriage = (TextView) findViewById(R.id.show_marriage);
        marriage_confirm = (TextView) findViewById(R.id.marriage_confirm);
        marriage_confirm.setOnClickListener(this);
        marriage_wheel = (PickerView) findViewById(R.id.marriage);
        marriage_wheel.setVisibleItems(3);
        marriage_wheel.setAdapter(new ArrayWheelAdapter<String>(marriagetype));
        marriage_wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                show_marriage.setText(marriage_wheel.getCurrentValue(newValue));
            }
        });

        // For example, old_code 1 puts the wheel on 单身 and asks PersonInfoUtil for the label,
        // while 0 shows 无 directly.
        if (oldCode != 0) {
            marriage_wheel.setCurrentItem(oldCode);
            show_marriage.setText(PersonInfoUtil.getMarriageState(oldCode));
        } else {
            marriage_wheel.setCurrentItem(0);
            show_marriage.setText("无");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                // No setResult is called before finishing, so the caller sees RESULT_CANCELED.
                finish();
                break;
            case R.id.marriage_confirm:
                Intent intent = new Intent();
                intent.putExtra("return-data", marriage_wheel.getCurrentItem());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking for analytics; it is ended again in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
