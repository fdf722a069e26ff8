/*
 * Supplies a picker wheel's item strings, their count and maximum length.
 */
package com.renrirex.ruanruo.widget.pickerview;

public interface WheelAdapter {
    String getItem(int index);
    int getItemsCount();
    int getMaximumLength();
}
