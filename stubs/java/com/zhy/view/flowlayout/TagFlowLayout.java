// Stand-in for the com.zhy flowlayout library (com.zhy.view.flowlayout), written for this app:
// a FlowLayout of an adapter's tags. A tap checks or unchecks the tag (when auto_select_effect,
// default true), never checking more than max_select (default -1: no limit; with 1 the new tag
// takes the place of the old), then tells the OnSelectListener and the OnTagClickListener. Each
// notifyDataChanged shows the tags again, checked as the adapter's pre-checked positions say.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dravivan.renrirex.R;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    private final boolean autoSelectEffect;
    private final int maxSelect;
    private final Set<Integer> selected = new HashSet<Integer>();
    private TagAdapter<?> adapter;
    private OnTagClickListener tagClickListener;
    private OnSelectListener selectListener;

    private final TagAdapter.OnDataChangedListener dataChanged = new TagAdapter.OnDataChangedListener() {
        @Override
        public void onChanged() {
            showTags();
        }
    };

    private final OnClickListener tagClicked = new OnClickListener() {
        @Override
        public void onClick(View tag) {
            int position = indexOfChild(tag);
            if (autoSelectEffect) toggle(position);
            if (tagClickListener != null) tagClickListener.onTagClick(tag, position, TagFlowLayout.this);
        }
    };

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout);
        autoSelectEffect = a.getBoolean(R.styleable.TagFlowLayout_auto_select_effect, true);
        maxSelect = a.getInt(R.styleable.TagFlowLayout_max_select, -1);
        gravity = a.getInt(R.styleable.TagFlowLayout_gravity, Gravity.LEFT);
        a.recycle();
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOnDataChangedListener(dataChanged);
        showTags();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    private void showTags() {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(this, i);
            // The tag takes the view's margins; the view fills the tag and shows its checked state.
            MarginLayoutParams lp = view.getLayoutParams() == null ? (MarginLayoutParams) generateDefaultLayoutParams()
                    : (MarginLayoutParams) generateLayoutParams(view.getLayoutParams());
            TagView tag = new TagView(getContext());
            view.setDuplicateParentStateEnabled(true);
            tag.addView(view, new FrameLayout.LayoutParams(lp.width, lp.height));
            tag.setOnClickListener(tagClicked);
            if (adapter.getPreCheckedList().contains(i)) {
                selected.add(i);
                tag.setChecked(true);
            }
            addView(tag, lp);
        }
    }

    private void toggle(int position) {
        TagView tag = (TagView) getChildAt(position);
        if (selected.remove(position)) {
            tag.setChecked(false);
        } else if (maxSelect == 1 && selected.size() == 1) {
            int old = selected.iterator().next();
            ((TagView) getChildAt(old)).setChecked(false);
            selected.clear();
            selected.add(position);
            tag.setChecked(true);
        } else if (maxSelect > 0 && selected.size() >= maxSelect) {
            return;
        } else {
            selected.add(position);
            tag.setChecked(true);
        }
        if (selectListener != null) selectListener.onSelected(new HashSet<Integer>(selected));
    }
}
