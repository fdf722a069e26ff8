/*
 * Callback pair that marks when a picker view starts and stops scrolling.
 */
package com.renrirex.ruanruo.widget.pickerview;

public interface OnWheelScrollListener {
    void onScrollingStarted(PickerView wheel);

    void onScrollingFinished(PickerView wheel);
}
