/*
 * Shows an array's items on the wheel as their toString text. An index outside the array gives
 * null, and the longest text sets the maximum length, which is 0 for an empty array.
 */
package com.renrirex.ruanruo.widget.pickerview;

public class ArrayWheelAdapter<T> implements WheelAdapter {

    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= items.length) {
            return null;
        }
        return items[index].toString();
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public int getMaximumLength() {
        int max = 0;
        for (T item : items) {
            max = Math.max(max, item.toString().length());
        }
        return max;
    }
}
