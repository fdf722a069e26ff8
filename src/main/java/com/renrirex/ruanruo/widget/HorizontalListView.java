/*
 * Shows one child view per adapter item in a single horizontally scrolling row. Setting the
 * adapter, or a data-set change, marks the data dirty and requests layout. onMeasure then rebuilds
 * all children, and onLayout places them side by side and records the total content width. The
 * scroll position is kept within 0..contentWidth - width. Drags call scrollTo directly, flings run
 * a Scroller that computeScroll follows frame by frame, and a confirmed tap is mapped to the child
 * under it and reported through performItemClick.
 */
package com.renrirex.ruanruo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A row of all the adapter's views, laid out left to right and scrolled by drag or fling. The
 * lists it shows are short (an album, a few portraits), so every item keeps its own view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Set by setAdapter and the observer; fillChildren clears it once the children are rebuilt.
     */
    private boolean dataChanged;
    /**
     * Index returned by getSelectedView, set by setSelection.
     */
    private int selection = -1;
    /**
     * Item to scroll to on the next layout; onLayout consumes it and resets it to -1.
     */
    private int pendingSelection = -1;
    /**
     * Left padding plus all child widths plus right padding, set in onLayout and used for the
     * scroll limit.
     */
    private int contentWidth;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so the finger takes over; returning true lets the detector
                // go on to report scrolls, flings and taps.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Keeps a vertical scroll parent from taking over a sideways drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // dx is how far the finger moved left since the last event, so moving left
                // advances the scroll position.
                scrollTo(clamp(getScrollX() + (int) dx), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The velocity is negated because a leftward fling (negative vx) must increase the
                // scroll position; the Scroller keeps the result between 0 and maxScroll().
                scroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                // Hit rects are in content coordinates, so the tap is shifted by the scroll
                // offset. Example: a tap at x 50 with scroll 300 hits the child laid out across
                // 350.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        // Child index i is the adapter position, since fillChildren adds exactly
                        // one child per item, in order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old observer keeps the previous adapter's changes from triggering
        // rebuilds.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Returns to the start, since the new content may be narrower.
        scrollTo(0, 0);
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Null when no selection was set or the index is beyond the current children.
        return selection >= 0 && selection < getChildCount() ? getChildAt(selection) : null;
    }

    /** Scrolls so that the item at position is the first one in view. */
    @Override
    public void setSelection(int position) {
        selection = position;
        pendingSelection = position;
        requestLayout();
    }

    /** Makes one view per item; view types are not used as nothing is recycled. */
    private void fillChildren() {
        // Every child is discarded and created again with no convertView, so views built by the
        // adapter are not reused.
        removeAllViewsInLayout();
        // A null adapter leaves the row empty.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, lp, true);
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            fillChildren();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Fixed widths are honoured; wrap_content and match_parent both let the child take its
            // natural width, since the row sets no width limit.
            int childWidth = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeight;
            // A fixed height is exact, match_parent fills the offered height and wrap_content may
            // use up to it; under an unspecified parent every non-fixed child measures freely.
            if (lp.height > 0) {
                childHeight = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                childHeight = MeasureSpec.makeMeasureSpec(heightSize, lp.height == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            child.measure(childWidth, childHeight);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Without an exact height, the row is as tall as its tallest child plus vertical padding,
        // within what the spec allows.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        // The width is whatever the parent offers; wider content is reached by scrolling.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        // A pending selection scrolls its item's left edge to the left padding. Example: children
        // 100 px wide with 10 px padding put item 3 at left 310, so the scroll is 300 before
        // clamping.
        if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
            scrollTo(clamp(getChildAt(pendingSelection).getLeft() - getPaddingLeft()), 0);
            pendingSelection = -1;
        } else {
            // Otherwise the current scroll is re-clamped, since the content width or the view
            // width may have shrunk.
            scrollTo(clamp(getScrollX()), 0);
        }
    }

    private int maxScroll() {
        // Example: content 900 px wide in a 400 px view gives 500; content narrower than the view
        // gives 0.
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    @Override
    public void computeScroll() {
        // Runs while a fling is active; invalidate asks for another frame so the next position
        // gets applied.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, so taps on clickable item views still count as item clicks.
        boolean handled = super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev) || handled;
    }
}
