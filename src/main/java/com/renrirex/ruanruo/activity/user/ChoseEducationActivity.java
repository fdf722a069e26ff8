/*
 * Shows a wheel picker of education levels, starts it at the index the caller passes in, and
 * returns the chosen index as the result. The index into education_type is the value exchanged
 * both ways, so 0 means 无 and 2 means 本科. A change listener keeps the text view above the wheel in
 * step with the wheel. Tapping the confirm view returns RESULT_OK, while tapping the root layout
 * closes without a result.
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
 * 选择学历
 */
public class ChoseEducationActivity extends Activity implements View.OnClickListener {
    private RelativeLayout root = null;
    private TextView education_confirm = null;
    private PickerView education_wheel = null;
    private TextView show_education;
    /**
     * The order of this array is the contract with the caller: the position read from the intent
     * and the value returned on confirm are both indexes into these five entries, 0 to 4.
     */
    final String education_type[] = {"无", "大专", "本科", "硕士", "博士"};
    private Intent fromIntent = null;
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_education);
        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);
        show_education = (TextView) findViewById(R.id.show_education);

        fromIntent = getIntent();
        // Without the extra, position keeps 0 and the picker opens on 无.
        if (fromIntent.hasExtra("old_education"))
            position = fromIntent.getIntExtra("old_education", 0);

        education_wheel = (PickerView) findViewById(R.id.education);
        education_wheel.setVisibleItems(3);
        education_wheel.setAdapter(new ArrayWheelAdapter<String>(education_type));
        education_wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                show_education.setText(education_wheel.getCurrentValue(newValue));
            }
        });
        education_confirm = (TextView) findViewById(R.id.education_confirm);
        education_confirm.setOnClickListener(this);

        // A nonzero incoming value such as 3 moves the wheel to index 3 and takes the label from
        // PersonInfoUtil rather than from the array; 0 falls to the branch below.
        if (position != 0) {
            education_wheel.setCurrentItem(position);
            show_education.setText(PersonInfoUtil.getEducationState(position));
        } else {
            education_wheel.setCurrentItem(0);
            show_education.setText("无");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Finishing here sets no result, so the caller receives RESULT_CANCELED and no
            // return-data.
            case R.id.root:
                finish();
                break;
            case R.id.education_confirm:
                Intent intent = new Intent();
                // Returns the wheel index as an int, not the label text.
                intent.putExtra("return-data", education_wheel.getCurrentItem());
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
        // Page start here is paired with page end in onPause, so each visit is reported under the
        // class name.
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
