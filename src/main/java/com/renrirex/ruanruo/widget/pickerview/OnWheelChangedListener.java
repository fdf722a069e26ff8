/*
 * Callback reporting a picker view's value change from old to new.
 */
package com.renrirex.ruanruo.widget.pickerview;

public interface OnWheelChangedListener {
    void onChanged(PickerView wheel, int oldValue, int newValue);
}
