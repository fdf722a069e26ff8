/*
 * Drives a two-level province and city picker from the tables in ZoneCode and returns the chosen
 * codes. The province wheel's change listener rebuilds the city wheel from cities[province row]
 * and resets it to row 0. The city wheel's scroll-finished listener only refreshes the label.
 * Incoming extras and outgoing results are ZoneCode codes, not rows, so ZoneCode converts them
 * both ways. Confirming plays a sound, puts the province and city codes on the launching intent
 * and returns RESULT_OK. The MediaPlayer made in onCreate is released in onDestroy.
 */
package com.renrirex.ruanruo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrirex.ruanruo.application.RenrirexContext;
import com.renrirex.ruanruo.utils.ZoneCode;
import com.renrirex.ruanruo.widget.pickerview.ArrayWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.OnWheelScrollListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 选择地域
 */
public class ChoseZoneActivity extends Activity implements View.OnClickListener {
    private PickerView province;
    private PickerView city;
    private TextView show_zone;
    private String[] provinces = null;
    /**
     * cities[i] is the city list for province row i, so both tables must match in length and
     * order.
     */
    private String[][] cities = null;
    private TextView chose_zone_confirm;
    private RelativeLayout root;
    private Intent fromIntent = null;
    private MediaPlayer mMediaPlayer;
    /**
     * oldProvince and oldCity hold codes from the caller, and are 0 when the extra is absent.
     */
    private int oldProvince;
    private int oldCity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenrirexContext.addActivity(this);
        setContentView(R.layout.activity_chose_zone);
        RenrirexContext.addActivity(this);
        fromIntent = getIntent();
        if (fromIntent.hasExtra("province")) {
            oldProvince = fromIntent.getIntExtra("province", 0);
        }
        if (fromIntent.hasExtra("city")) {
            oldCity = fromIntent.getIntExtra("city", 0);
        }
        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);
        show_zone = (TextView) findViewById(R.id.show_zone);
        chose_zone_confirm = (TextView) findViewById(R.id.zone_confirm);
        chose_zone_confirm.setOnClickListener(this);
        // Created once here and reused for every confirm tap until onDestroy releases it.
        mMediaPlayer = MediaPlayer.create(this, R.raw.gb);

        provinces = ZoneCode.getProvinceList();
        cities = ZoneCode.getCityList();
        province = (PickerView) findViewById(R.id.province);
        province.setVisibleItems(5);
        province.setAdapter(new ArrayWheelAdapter<String>(provinces));
        // Set before any listener is attached, and the city wheel below starts on the first
        // province's list to match.
        province.setCurrentItem(0);
        city = (PickerView) findViewById(R.id.city);
        city.setVisibleItems(5);
        city.setAdapter(new ArrayWheelAdapter<String>(cities[0]));
        province.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                // The adapter must be replaced before the label is built, because the label
                // indexes cities with the new province row and the city wheel's current row.
                updateCities(city, cities, newValue);
                // A province whose code is 100 is shown as 其他, with no city part.
                if (ZoneCode.getProvinceCode(province.getCurrentItem()) == 100) {
                    show_zone.setText("其他");
                } else {
                    show_zone.setText(provinces[province.getCurrentItem()] + " " + cities[province.getCurrentItem()][city.getCurrentItem()]);
                }
            }
        });
        city.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(PickerView wheel) {
            }

            @Override
            public void onScrollingFinished(PickerView wheel) {
                if (ZoneCode.getProvinceCode(province.getCurrentItem()) == 100) {
                    show_zone.setText("其他");
                } else {
                    show_zone.setText(provinces[province.getCurrentItem()] + " " + cities[province.getCurrentItem()][city.getCurrentItem()]);
                }
            }
        });
        if (oldProvince != 0) {
            // Codes from the caller are converted to wheel rows through ZoneCode; a zero oldCity
            // picks the first city.
            province.setCurrentItem(ZoneCode.getProvincePositionFromProvinceCode(oldProvince));
            if (oldCity != 0)
                city.setCurrentItem(ZoneCode.getCityPositionFromcityCode(oldProvince, oldCity));
            else
                city.setCurrentItem(0);
            if (oldProvince == 100)
                show_zone.setText("其他");
            else
                show_zone.setText(province.getCurrentValue(province.getCurrentItem()) + city.getCurrentValue(city.getCurrentItem()));
        } else {
            province.setCurrentItem(0);
            city.setCurrentItem(0);
            // With no saved province, the label shows a fixed default text rather than the name at
            // row 0.
            show_zone.setText("安徽合肥");
        }
    }

    private void updateCities(PickerView city, String[][] cities, int index) {
        city.setAdapter(new ArrayWheelAdapter<String>(cities[index]));
        city.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                finish();
                break;
            case R.id.zone_confirm:
                mMediaPlayer.start();
                // Reuses the launching intent, so the result also carries whatever extras the
                // caller sent, with province and city overwritten by the new codes.
                Intent intent = getIntent();
                Bundle bd = new Bundle();
                bd.putInt("province", ZoneCode.getProvinceCode(province.getCurrentItem()));
                // When the province code is 100, city is sent as 0 rather than looked up.
                if (ZoneCode.getProvinceCode(province.getCurrentItem()) == 100)
                    bd.putInt("city", 0);
                else
                    bd.putInt("city", ZoneCode.getCityCode(province.getCurrentItem(),
                            city.getCurrentItem()));
                intent.putExtras(bd);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player made in onCreate once the activity is gone.
        mMediaPlayer.release();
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
