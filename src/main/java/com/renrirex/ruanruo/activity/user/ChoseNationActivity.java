/*
 * Presents a wheel of 58 nationality entries, with index 0 being 无 and the last being 其他, and
 * hands back the selected index. The caller's old_nation index chooses the starting row. The label
 * above the wheel is taken straight from the array instead of from a helper. A changing listener
 * keeps that label in step with the wheel. The confirm view returns RESULT_OK with the index,
 * while the root layout finishes without a result.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.widget.pickerview.ArrayWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 选择民族
 */
public class ChoseNationActivity extends Activity implements View.OnClickListener {
    private RelativeLayout root = null;
    private TextView nation_confirm = null;
    private PickerView nation_wheel = null;
    private TextView show_nation;
    /**
     * Positions are the codes stored by the caller, so reordering or inserting entries changes
     * what every saved value means.
     */
    final String nation_type[] = {"无", "汉族", "蒙古族", "满族", "朝鲜族", "赫哲族", "达斡尔族", "鄂温克族", "鄂伦春族", "回族", "东乡族", "土族", "撒拉族", "保安族", "裕固族",
            "维吾尔族", "哈萨克族", "柯尔克孜族", "锡伯族", "塔吉克族", "乌孜别克族", "俄罗斯族", "塔塔尔族", "藏族", "门巴族", "珞巴族", "羌族", "彝族", "白族", "哈尼族", "傣族", "僳僳族", "佤族",
            "拉祜族", "纳西族", "景颇族", "布朗族", "阿昌族", "普米族", "怒族", "德昂族", "独龙族", "基诺族", "苗族", "布依族", "侗族", "水族",
            "仫佬族", "壮族", "瑶族", "仡佬族", "毛南族", "京族", "土家族", "黎族", "畲族", "高山族", "其他"};
    private Intent fromIntent = null;
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_nation);
        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);

        fromIntent = getIntent();
        if (fromIntent.hasExtra("old_nation"))
            position = fromIntent.getIntExtra("old_nation", 0);

        show_nation = (TextView) findViewById(R.id.show_nation);
        nation_confirm = (TextView) findViewById(R.id.nation_confirm);
        nation_confirm.setOnClickListener(this);
        nation_wheel = (PickerView) findViewById(R.id.nation);
        nation_wheel.setVisibleItems(3);
        nation_wheel.setAdapter(new ArrayWheelAdapter<String>(nation_type));
        nation_wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                show_nation.setText(nation_wheel.getCurrentValue(newValue));
            }
        });
        // A nonzero position produces a label from the array only when it lies in 1..57. For
        // example, 1 shows 汉族, while 60 or -1 show 无. The wheel itself is still given the raw
        // value.
        if (position != 0) {
            nation_wheel.setCurrentItem(position);
            show_nation.setText(position > 0 && position < nation_type.length ? nation_type[position] : "无");
        } else {
            nation_wheel.setCurrentItem(0);
            show_nation.setText("无");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                // Closes with no result set, so the caller gets RESULT_CANCELED.
                finish();
                break;
            case R.id.nation_confirm:
                Intent intent = new Intent();
                // The value returned is the integer row, matching what old_nation carries in.
                intent.putExtra("return-data", nation_wheel.getCurrentItem());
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
        // Page tracking for analytics, paired with the page end call in onPause.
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
