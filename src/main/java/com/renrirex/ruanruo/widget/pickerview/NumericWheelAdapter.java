/*
 * Offers each integer from min to max inclusive as an item, formatted with fmt. Index i is the
 * value min + i: with min 1, max 12 and "%02d" there are 12 items and index 0 is "01". Only the
 * two end values are formatted to find the widest item.
 */
package com.renrirex.ruanruo.widget.pickerview;

/**
 * Items min..max, each formatted with fmt (e.g. "%02d").
 */
public class NumericWheelAdapter implements WheelAdapter {

    private final int min;
    private final int max;
    private final String fmt;

    public NumericWheelAdapter(int min, int max, String fmt) {
        this.min = min;
        this.max = max;
        this.fmt = fmt;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return String.format(fmt, min + index);
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    public int getMaximumLength() {
        return Math.max(String.format(fmt, min).length(), String.format(fmt, max).length());
    }
}
