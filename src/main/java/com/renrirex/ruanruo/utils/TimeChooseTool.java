/*
 * Shows a dialog of five wheels (year, month, day, hour, minute) for picking a start time and then
 * an end time, and writes each confirmed choice into a caller-supplied TextView as text, with its
 * epoch milliseconds as the tag. selectCurrentTime or selectEndTime records which of the two is
 * being chosen, builds the dialog on first use and calls initTimeView to seed the wheels. Wheel
 * listeners keep the n_* fields and the preview text in step. On confirm, onClick parses the
 * preview back to milliseconds and checks it against the current time or against the stored start.
 * The target TextView must be set with setStartTime or setEndTime before confirming, since onClick
 * writes to it.
 */
package com.renrirex.ruanruo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.widget.pickerview.NumericWheelAdapter;
import com.renrirex.ruanruo.widget.pickerview.OnWheelChangedListener;
import com.renrirex.ruanruo.widget.pickerview.PickerView;
import com.dravivan.renrirex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeChooseTool implements View.OnClickListener {

    private static final String TAG = TimeChooseTool.class.getSimpleName();
    private Context context;

    /**
     * Reference instant for checking a start time; refreshed by show and selectCurrentTime, and
     * filled in by onClick if it is still zero.
     */
    private long currentTime;

    private AlertDialog choseDialog;
    /**
     * Window of the dialog, fetched once and reused on later openings.
     */
    private Window wpp = null;

    private PickerView yearPicker;
    private PickerView mouth_picker;
    private PickerView day_picker;
    private PickerView hour_picker;
    private PickerView min_picker;
    private View choseTimeView;

    private TextView choseTimeConfirm;

    private TextView showDate;
    /**
     * Working date parts, set from the seed time in initTimeView and then updated by the wheel
     * listeners; n_mouth is 1-based, unlike Calendar.MONTH.
     */
    private int n_year;
    private int n_mouth;
    private int n_day;
    private int n_hour;
    private int n_min;
    /**
     * First year on the year wheel; zero until the first initTimeView, which builds the year wheel
     * only then, so the wheel keeps that year and the next for the life of this object.
     */
    private int c_year;

    private Toast superToast = null;
    /**
     * True while the start time is being chosen and false for the end time; onClick reads it to
     * decide which check and which fields to use.
     */
    private boolean isChoseFirstTime;
    /**
     * Confirmed start and end in epoch milliseconds; zero means not chosen yet, and the seeding in
     * initTimeView depends on that.
     */
    private long firstTimeConfirm;
    private long endTimeConFirm;
    private String firstTimeContent;
    private String endTimeContent;

    /**
     * Target for the next confirmed value; whichever of setStartTime or setEndTime ran last
     * decides it.
     */
    private TextView timecontext;

    public TimeChooseTool(Context mcontext) {
        this.context = mcontext;
    }

    public void show(Context context) {
        this.context = context;
        currentTime = System.currentTimeMillis();
    }

    /**
     * Opens the dialog for the start time. The picker view is set as the window content after
     * show(), so it replaces the dialog's default content.
     */
    public void selectCurrentTime() {
        currentTime = System.currentTimeMillis();
        isChoseFirstTime = true;

        if (choseDialog == null) {
            initChoseDialog();
        }
        //初始化
        initTimeView(isChoseFirstTime);
        choseDialog.show();

        if (wpp == null) {
            wpp = choseDialog.getWindow();
        }
        wpp.setGravity(Gravity.CENTER);
        wpp.setContentView(choseTimeView);
    }

    public void setStartTime(TextView tv) {
        this.timecontext = tv;
    }

    public void setEndTime(TextView tv) {
        this.timecontext = tv;
    }

    /**
     * Works like selectCurrentTime but for the end time; currentTime is not refreshed here,
     * because the end is checked against the start instead.
     */
    public void selectEndTime() {
        isChoseFirstTime = false;

        if (choseDialog == null) {
            initChoseDialog();
        }
        initTimeView(isChoseFirstTime);
        choseDialog.show();

        if (wpp == null) {
            wpp = choseDialog.getWindow();
        }
        wpp.setGravity(Gravity.CENTER);
        wpp.setContentView(choseTimeView);
    }

    /**
     * Inflates the picker view on the first call only, then seeds every wheel from a time chosen
     * by the rules below and fills the preview text.
     */
    public void initTimeView(boolean isFirstTime) {
        boolean firstBuild = choseTimeView == null;
        if (choseTimeView == null) {
            choseTimeView = View.inflate(this.context, R.layout.dialog_chose_event_firsttime_and_endtime, null);
            showDate = (TextView) choseTimeView.findViewById(R.id.show_chosed_date);
        }
        // Seed order: the confirmed value of the side being edited, else a default derived from
        // the other side or from now.
        long initTime = 0;
        if (isFirstTime) {
            if (firstTimeConfirm > 0) {
                initTime = firstTimeConfirm;
            } else {
                // The default start is half an hour from now.
                initTime = (System.currentTimeMillis() + 30 * 60 * 1000);
            }
        } else {
            if (endTimeConFirm > 0) {
                initTime = endTimeConFirm;
            } else {
                if (endTimeConFirm <= 0 && firstTimeConfirm > 0) {
                    // With a start but no end, the end defaults to 30 minutes after the start; for
                    // example, a start of 10:00 seeds 10:30.
                    initTime = firstTimeConfirm + (30 * 60 * 1000);
                } else if (endTimeConFirm <= 0 && firstTimeConfirm <= 0) {
                    initTime += (System.currentTimeMillis() + 30 * 60 * 1000);
                }
            }

        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(initTime);
        n_year = calendar.get(Calendar.YEAR);
        n_mouth = calendar.get(Calendar.MONTH) + 1;   // 0-11月   0,：1月
        n_day = calendar.get(Calendar.DAY_OF_MONTH);
        n_hour = calendar.get(Calendar.HOUR_OF_DAY);
        n_min = calendar.get(Calendar.MINUTE);
        // Uses the same pattern that formatTime parses, so the preview text can be read back on
        // confirm.
        String dateS = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
        calendar.clear();
        if (c_year <= 0) {
            Calendar cCalendar = Calendar.getInstance();
            cCalendar.setTimeInMillis(System.currentTimeMillis());
            c_year = cCalendar.get(Calendar.YEAR);
            // 年
            yearPicker = (PickerView) choseTimeView.findViewById(R.id.year);
            // Only two years are offered, c_year and c_year + 1; the wheel item is the year minus
            // c_year.
            NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(c_year, c_year + 1, "%02d");
            yearPicker.setAdapter(numericWheelAdapter1);
            yearPicker.setLabel("年");
            cCalendar.clear();
        }

        // 月
        mouth_picker = (PickerView) choseTimeView.findViewById(R.id.mouth);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12, "%02d");
        mouth_picker.setAdapter(numericWheelAdapter2);
        mouth_picker.setLabel("月");


        // 日
        day_picker = (PickerView) choseTimeView.findViewById(R.id.day);
        // The number of days depends on both year and month, so the day wheel is built from the
        // seed values.
        day_picker2show(n_year, n_mouth, n_day, day_picker);
        day_picker.setLabel("日");


        // 点
        hour_picker = (PickerView) choseTimeView.findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter4 = new NumericWheelAdapter(0, 23, "%02d");
        hour_picker.setAdapter(numericWheelAdapter4);
        hour_picker.setLabel("点");


        // 分
        min_picker = (PickerView) choseTimeView.findViewById(R.id.min);
        NumericWheelAdapter numericWheelAdapter5 = new NumericWheelAdapter(0, 59, "%02d");
        min_picker.setAdapter(numericWheelAdapter5);
        min_picker.setLabel("分");


        choseTimeConfirm = (TextView) choseTimeView.findViewById(R.id.birthday_confirm);
        choseTimeConfirm.setOnClickListener(this);

        // Items are zero-based offsets: the year minus c_year, the month and day minus one, and
        // the hour and minute as they are.
        yearPicker.setCurrentItem(n_year - c_year);
        mouth_picker.setCurrentItem(n_mouth - 1);
        day_picker.setCurrentItem(n_day - 1);
        hour_picker.setCurrentItem(n_hour);
        min_picker.setCurrentItem(n_min);
        showDate.setText(dateS);
        // The wheels are reused, so their listeners are registered on the first build only.
        if (!firstBuild) {
            return;
        }

        // Year and month changes rebuild the day wheel because the number of days depends on both.
        // Each listener rebuilds the preview from the current labels of all five wheels rather
        // than from the n_* fields.
        yearPicker.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                // Converts the wheel label back to an int to track the chosen year.
                n_year = fomat(yearPicker.getCurrentValue(yearPicker.getCurrentItem()));
                day_picker2show(n_year, n_mouth, n_day, day_picker);
                showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem()) + "-" + mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()) + "-" + day_picker.getCurrentValue(day_picker.getCurrentItem()) + "" + " " + hour_picker.getCurrentValue(hour_picker.getCurrentItem()) + ":" + min_picker.getCurrentValue(min_picker.getCurrentItem()));
            }
        });

        mouth_picker.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                n_mouth = fomat(mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()));
                day_picker2show(n_year, n_mouth, n_day, day_picker);
                showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem()) + "-" + mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()) + "-" + day_picker.getCurrentValue(day_picker.getCurrentItem()) + "" + " " + hour_picker.getCurrentValue(hour_picker.getCurrentItem()) + ":" + min_picker.getCurrentValue(min_picker.getCurrentItem()));
            }
        });

        day_picker.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                n_day = fomat(day_picker.getCurrentValue(day_picker.getCurrentItem()));
                showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem()) + "-" + mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()) + "-" + day_picker.getCurrentValue(day_picker.getCurrentItem()) + "" + " " + hour_picker.getCurrentValue(hour_picker.getCurrentItem()) + ":" + min_picker.getCurrentValue(min_picker.getCurrentItem()));
            }
        });

        hour_picker.addChangingListener(new OnWheelChangedListener() {

            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                n_hour = fomat(hour_picker.getCurrentValue(hour_picker.getCurrentItem()));
                showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem()) + "-" + mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()) + "-" + day_picker.getCurrentValue(day_picker.getCurrentItem()) + "" + " " + hour_picker.getCurrentValue(hour_picker.getCurrentItem()) + ":" + min_picker.getCurrentValue(min_picker.getCurrentItem()));
            }
        });

        min_picker.addChangingListener(new OnWheelChangedListener() {

            public void onChanged(PickerView wheel, int oldValue, int newValue) {
                n_min = fomat(min_picker.getCurrentValue(min_picker.getCurrentItem()));
                showDate.setText(yearPicker.getCurrentValue(yearPicker.getCurrentItem()) + "-" + mouth_picker.getCurrentValue(mouth_picker.getCurrentItem()) + "-" + day_picker.getCurrentValue(day_picker.getCurrentItem()) + "" + " " + hour_picker.getCurrentValue(hour_picker.getCurrentItem()) + ":" + min_picker.getCurrentValue(min_picker.getCurrentItem()));
            }
        });


    }

    /**
     * Gives the day wheel 28, 29, 30 or 31 days for the month and, when shortening February or a
     * 30-day month, pulls a selected day past the new end back to the last day. For example, day
     * 31 (item 30) moved to February of a non-leap year gets 1..28, and item 30 > 27 becomes item
     * 27, which is day 28.
     */
    private void day_picker2show(int n_year, int n_mouth, int n_day, PickerView day_picker) {
        if (!CommonUtils.isLeapYear(n_year)) {
            if (n_mouth == 1 || n_mouth == 3 || n_mouth == 5 || n_mouth == 7 || n_mouth == 8 || n_mouth == 10 || n_mouth == 12) {
                day_picker.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
            } else if (n_mouth == 2) {
                day_picker.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));
                if (day_picker.getCurrentItem() > 27) {
                    day_picker.setCurrentItem(27);
                }
            } else {
                day_picker.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
                if (day_picker.getCurrentItem() > 29) {
                    day_picker.setCurrentItem(29);
                }
            }
        } else {
            if (n_mouth == 1 || n_mouth == 3 || n_mouth == 5 || n_mouth == 7 || n_mouth == 8 || n_mouth == 10 || n_mouth == 12) {
                day_picker.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
            } else if (n_mouth == 2) {
                day_picker.setAdapter(new NumericWheelAdapter(1, 29, "%02d"));
                if (day_picker.getCurrentItem() > 28) {
                    day_picker.setCurrentItem(28);
                }
            } else {
                day_picker.setAdapter(new NumericWheelAdapter(1, 30, "%02d"));
                if (day_picker.getCurrentItem() > 29) {
                    day_picker.setCurrentItem(29);
                }
            }
        }
    }


    /**
     * Parses a wheel label to an int after dropping one leading zero, so "07" gives 7 and "00"
     * gives 0.
     */
    private int fomat(String key) {
        if (key.substring(0, 1).equals("0")) {
            return Integer.parseInt(key.substring(1, key.length()));
        } else {
            return Integer.parseInt(key);
        }
    }

    private void initChoseDialog() {
        choseDialog = new AlertDialog.Builder(this.context).create();
        // Tapping outside closes the dialog without saving any choice.
        choseDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.birthday_confirm) {
            Log.e(TAG, "确定选择时间");

            if (isChoseFirstTime) {
                // Read back from the preview text, so the stored value equals what is shown;
                // formatTime returns 0 on a parse failure, and the check below rejects that.
                long pickedFirst = formatTime(showDate.getText().toString().trim());
                //开始时间须晚于当前时间
                if (currentTime <= 0) {
                    currentTime = System.currentTimeMillis();
                }
                // The start must fall strictly after currentTime; on failure the messages are
                // shown and the dialog stays open for another try.
                if (pickedFirst <= 0 || pickedFirst - currentTime <= 0) {
                    Toast.makeText(this.context, "时间选择错误", Toast.LENGTH_SHORT).show();
                    superToast("开始时间不能早于当前时间");
                    return;
                } else {
                    choseDialog.dismiss();
                }

                firstTimeConfirm = pickedFirst;
                firstTimeContent = showDate.getText().toString().trim();
                timecontext.setText(firstTimeContent);
                // The tag holds the same value as firstTimeConfirm, parsed again from the text.
                timecontext.setTag(formatTime(firstTimeContent));
                Log.e(TAG, firstTimeContent + "开始时间");

                //如果 有结束时间 并且 结束时间小于 开始时间 重置结束时间
                if (endTimeConFirm > 0 && endTimeConFirm < firstTimeConfirm) {
                    endTimeConFirm = 0;
                    endTimeContent = "";
                }
            } else {
                long pickedEnd = formatTime(showDate.getText().toString().trim());
                // With no start chosen yet, now is taken as the start and stored in
                // firstTimeConfirm, so later checks and seeds use it.
                if (firstTimeConfirm <= 0) {
                    firstTimeConfirm = System.currentTimeMillis();
                }
                // The end must fall strictly after the start; on failure the dialog stays open.
                if (pickedEnd <= 0 || pickedEnd - firstTimeConfirm <= 0) {
                    superToast("结束时间不能早于开始时间");
                    return;
                } else {
                    choseDialog.dismiss();

                }
                endTimeConFirm = pickedEnd;
                endTimeContent = showDate.getText().toString().trim();
                timecontext.setText(endTimeContent);
                timecontext.setTag(formatTime(endTimeContent));
                Log.e(TAG, endTimeContent + "最后结果");
            }
        }
    }

    /**
     * 日期--->long
     *
     * @param date_s 日期 yyyy-MM-dd HH:mm
     * @return long 毫秒数
     */
    public long formatTime(String date_s) {
        Date d;
        // Stays 0 when parsing fails; parsing uses the device's default time zone.
        long timestamp = 0;
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            d = dt.parse(date_s);
            timestamp = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timestamp;

    }

    public void superToast(String messages) {
        // A single Toast is created and then reused, so a new message replaces the text of the
        // shown one instead of queuing another.
        if (superToast == null)
            superToast = Toast.makeText(context, messages, Toast.LENGTH_SHORT);
        else
            superToast.setText(messages);

        superToast.setGravity(Gravity.CENTER, 0, 0);
        superToast.show();
    }

    /**
     * 时间戳--->日期
     *
     * @param date_s 时间戳 long 毫秒数
     * @return String yyyy-MM-dd HH:mm
     */

    public String formatTime(long date_s) {
        // Keeps minute precision only, so formatting and then parsing back drops any seconds and
        // milliseconds.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date d = new Date(date_s);
        return dt.format(d);

    }

}
