/*
 * Lets the user pick a blood type on a screen of its own. It reads an optional old_blood extra,
 * sets a three-row wheel over five fixed choices to the matching index, and copies each wheel
 * change into a text label. Confirming returns the chosen index, not the text, as return-data with
 * RESULT_OK. Tapping the root layout finishes without calling setResult, so the caller gets
 * RESULT_CANCELED.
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

public class ChoseBloodActivity extends Activity implements View.OnClickListener {

    private RelativeLayout root;
    /**
     * The result sent back is an index into this array, with 0 meaning 无.
     */
    final String[] bloodtype = {"无", "A", "B", "AB", "O"};
    private TextView bloodtype_confirm;
    private PickerView bloodtype_wheel;
    private Intent fromIntent = null;
    private TextView show_bloodtype;
    /**
     * Starting wheel index; it stays 0 when the old_blood extra is missing.
     */
    int position = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_bloodtype);
        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);

        fromIntent = getIntent();
        // PersonInfoUtil turns the old text value into the wheel index.
        if (fromIntent.hasExtra("old_blood")) {
            position = PersonInfoUtil.getBloodtypePosition(fromIntent.getStringExtra("old_blood"));
        }
        show_bloodtype = (TextView) findViewById(R.id.show_bloodtype);
        bloodtype_confirm = (TextView) findViewById(R.id.bloodtype_confirm);
        bloodtype_confirm.setOnClickListener(this);
        bloodtype_wheel = (PickerView) findViewById(R.id.bloodtype);
        bloodtype_wheel.setVisibleItems(3);
        bloodtype_wheel.setAdapter(new ArrayWheelAdapter<String>(bloodtype));
        bloodtype_wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                show_bloodtype.setText(bloodtype_wheel.getCurrentValue(newValue));
            }
        });
        // Position 0 sets 无 directly. Other positions take their label from
        // PersonInfoUtil.getBooltype instead of this array.
        if (position != 0) {
            bloodtype_wheel.setCurrentItem(position);
            show_bloodtype.setText(PersonInfoUtil.getBooltype(position));
        } else {
            bloodtype_wheel.setCurrentItem(0);
            show_bloodtype.setText("无");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.root:
                finish();
                break;
            case R.id.bloodtype_confirm:
                Intent intent = new Intent();
                // Returns getCurrentItem(), an int index into bloodtype; for example, AB comes
                // back as 3.
                intent.putExtra("return-data", bloodtype_wheel.getCurrentItem());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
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
