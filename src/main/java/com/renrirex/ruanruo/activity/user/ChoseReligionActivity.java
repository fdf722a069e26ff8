/*
 * Picks a religion from a wheel and, unlike the sibling pickers, exchanges text rather than an
 * index: the caller sends the old name and gets the selected name back. PersonInfoUtil turns the
 * incoming string into a row of religionstype, and that row drives both the starting wheel item
 * and the label. The listener updates the label on every wheel change. Confirm returns RESULT_OK,
 * and tapping the root layout finishes without a result.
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
 * 选择宗教
 */
public class ChoseReligionActivity extends Activity implements View.OnClickListener {
    private RelativeLayout root = null;
    private TextView religion_confirm = null;
    private PickerView religion_wheel = null;
    private TextView show_religion;
    /**
     * There are seventeen entries, rows 0 to 16. The returned string is one of these, so the
     * caller must recognise the same spellings.
     */
    final String religionstype[] = {"无", "大乘佛教显宗", "大乘佛教密宗", "大乘佛教净宗", "小乘佛教", "道教", "儒教", "基督教天主教派",
            "基督教东正教派", "基督教新教派", "犹太教", "伊斯兰教什叶派", "伊斯兰教逊尼派", "印度教", "神道教", "萨满教", "其他教派"};

    private Intent fromIntent = null;
    /**
     * The Java default of 0 (无) applies when old_religion is absent.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_religion);
        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);

        fromIntent = getIntent();
        if (fromIntent.hasExtra("old_religion"))
            position = PersonInfoUtil.getPositionFromReligions(fromIntent.getStringExtra("old_religion"));

        show_religion = (TextView) findViewById(R.id.show_religion);
        religion_confirm = (TextView) findViewById(R.id.religion_confirm);
        religion_confirm.setOnClickListener(this);
        religion_wheel = (PickerView) findViewById(R.id.religion);
        religion_wheel.setVisibleItems(3);
        religion_wheel.setAdapter(new ArrayWheelAdapter<String>(religionstype));
        religion_wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                show_religion.setText(religion_wheel.getCurrentValue(newValue));
            }
        });
        religion_wheel.setCurrentItem(position);
        // The array is indexed directly, so position must lie in 0..16 for this line to run.
        show_religion.setText(religionstype[position]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                // Finishes without a result, giving the caller RESULT_CANCELED.
                finish();
                break;
            case R.id.religion_confirm:
                Intent intent = new Intent();
                // Sends the row's text, for example 道教 for row 5, not the row number.
                intent.putExtra("return-data", religion_wheel.getCurrentValue(religion_wheel.getCurrentItem()));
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
        // Page tracking for analytics, closed by the matching calls in onPause.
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
