// Stand-in for the com.zhy flowlayout library (com.zhy.view.flowlayout), written for this app:
// the tags of a TagFlowLayout over a live list, with the positions to show checked.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;

public abstract class TagAdapter<T> {

    interface OnDataChangedListener {
        void onChanged();
    }

    private final List<T> data;
    private final HashSet<Integer> preChecked = new HashSet<Integer>();
    private OnDataChangedListener listener;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** The list itself: changes to it show after notifyDataChanged. */
    public List<T> getListData() {
        return data;
    }

    public void addData(List<T> more) {
        data.addAll(more);
    }

    public void addData(T item) {
        data.add(item);
    }

    /** The positions to check when the tags are next shown. */
    public HashSet<Integer> getPreCheckedList() {
        return preChecked;
    }

    /** Checks the tags equal to the given items, and only those, and shows the tags again. */
    public void setSelectedTList(T[] items) {
        preChecked.clear();
        for (T item : items) {
            for (int i = 0; i < data.size(); i++) {
                T t = data.get(i);
                if (t == null ? item == null : t.equals(item)) preChecked.add(i);
            }
        }
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (listener != null) listener.onChanged();
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    View getView(FlowLayout parent, int position) {
        return getView(parent, position, getItem(position));
    }
}
