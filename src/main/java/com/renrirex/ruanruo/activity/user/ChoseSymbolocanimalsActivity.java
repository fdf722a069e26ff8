/*
 * Shows a three-row wheel of zodiac labels, starting at the code passed in as
 * "old_symbolocanimals", with a text view that follows the wheel. Confirming returns the wheel's
 * index, which is the code itself, as the int extra "return-data" with RESULT_OK. Tapping the
 * backdrop closes the screen without a result.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.PersonInfoUtil;
import com.renrirex.ruanruo.widget.pickerview.ArrayWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 选择属相
 */
public class ChoseSymbolocanimalsActivity extends Activity implements View.OnClickListener {
    private PickerView animals_wheel = null;
    private TextView show_animals;
    /**
     * The wheel index is the zodiac code: 0 is the no-value entry, 1 to 12 take their labels
     * from PersonInfoUtil.getAnimaltype.
     */
    private final String animaltype[] = new String[13];
    private int oldCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_symbolicanimals);
        animaltype[0] = "无";
        for (int i = 1; i < animaltype.length; i++) {
            animaltype[i] = PersonInfoUtil.getAnimaltype(i);
        }
        // A missing extra gives 0, the no-value entry.
        oldCode = getIntent().getIntExtra("old_symbolocanimals", 0);
        // Codes outside 0 to 12 fall back to 0. For example, -1 or 13 opens on "无".
        if (oldCode < 0 || oldCode >= animaltype.length) {
            oldCode = 0;
        }
        findViewById(R.id.root).setOnClickListener(this);
        findViewById(R.id.symbolicanimals_confirm).setOnClickListener(this);
        show_animals = (TextView) findViewById(R.id.show_symbolicanimals);
        animals_wheel = (PickerView) findViewById(R.id.symbolicanimals);
        // Three rows are visible, so the chosen entry sits between its neighbours.
        animals_wheel.setVisibleItems(3);
        animals_wheel.setAdapter(new ArrayWheelAdapter<String>(animaltype));
        animals_wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                // getCurrentValue(newValue) gives the label at the new index, which keeps the text
                // in step while scrolling.
                show_animals.setText(animals_wheel.getCurrentValue(newValue));
            }
        });
        // The label is also set directly below, so it is right whether or not setCurrentItem
        // reports a change.
        animals_wheel.setCurrentItem(oldCode);
        show_animals.setText(animaltype[oldCode]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the backdrop closes without a result, so the caller keeps its value.
            case R.id.root:
                finish();
                break;
            case R.id.symbolicanimals_confirm:
                Intent intent = new Intent();
                // Because label i sits at index i, the index is the code; 0 means none was picked.
                intent.putExtra("return-data", animals_wheel.getCurrentItem());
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
        // Page tracking uses the class name, and onPause ends it with the same name.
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
