/*
 * Draws a wheel of adapter items around a scroll position pos, and the item nearest the centre is
 * the current one. A drag feeds doScroll directly. A fling or a snap runs the Scroller, and
 * computeScroll feeds only the change since the last frame into doScroll. When movement stops,
 * justify animates the remaining offset until the current item is exactly centred, then reports
 * the end of scrolling. Changing listeners hear each change of current item; scrolling listeners
 * hear when a scroll starts and ends.
 */
package com.renrirex.ruanruo.widget.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: the current item sits in the middle row, a drag or fling scrolls the items and
 * the wheel snaps to the nearest one.
 */
public class PickerView extends View {

    private WheelAdapter adapter;
    private String label;
    /**
     * Rows the view is sized to show; onMeasure multiplies it by itemHeight.
     */
    private int visibleItems = 5;
    private int currentItem;
    /** Scroll position in pixels: item i is centred when pos == i * itemHeight. */
    private float pos;
    /**
     * Pairs the started and finished reports: set on the first touch, cleared only once justify
     * has nothing left to snap.
     */
    private boolean scrolling;
    /**
     * Scroller Y at the previous frame, reset to 0 whenever a fling or a snap starts from 0.
     */
    private int lastScrollY;

    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xffcccccc);
        linePaint.setStrokeWidth(Math.max(1, textSize / 18));
        // Example: 18 sp at density 3 is 54 px of text, giving 3 px divider lines and rows of 118
        // px.
        itemHeight = (int) (textSize * 2.2f);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any fling or snap so the finger takes over, and keeps parents from
                // intercepting the drag.
                scroller.forceFinished(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                startScrolling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dy is the upward finger travel since the last event, so a downward drag gives a
                // positive delta and moves toward the first item.
                doScroll(-dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                lastScrollY = 0;
                // The wide bounds leave the fling free, and doScroll does the clamping. A downward
                // fling raises Y, which computeScroll turns into positive deltas, just like a
                // downward drag.
                scroller.fling(0, 0, 0, (int) vy, 0, 0, -0x7fffff, 0x7fffff);
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        // The current item is kept: callers clamp it themselves after swapping adapters.
        this.adapter = adapter;
        scroller.forceFinished(true);
        pos = currentItem * itemHeight;
        requestLayout();
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Reads the text at any index, not only the current one; ArrayWheelAdapter and
     * NumericWheelAdapter return null out of range.
     */
    public String getCurrentValue(int index) {
        return adapter.getItem(index);
    }

    public void setCurrentItem(int index) {
        // Calls with no adapter or an out-of-range index are ignored.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        scroller.forceFinished(true);
        // Jumps straight there without animation; listeners hear of it only if the item actually
        // changes.
        pos = index * itemHeight;
        changeItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void changeItem(int index) {
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        // Iterates over a copy so a listener may add listeners during the callback.
        for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            l.onChanged(this, old, index);
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingStarted(this);
            }
        }
    }

    /** delta > 0 moves the items down, towards the first one. */
    private void doScroll(float delta) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // Example: with itemHeight 100 and 10 items, pos stays within 0 to 900.
        pos = Math.max(0, Math.min(pos - delta, (count - 1) * itemHeight));
        // Rounds to the nearest row: pos 240 gives item 2 and 250 gives 3, since Math.round rounds
        // halves up.
        changeItem(Math.round(pos / itemHeight));
        invalidate();
    }

    /** Snaps onto the current item, then reports the end of scrolling. */
    private void justify() {
        // Example: with itemHeight 100, current item 2 and pos 230, delta is 30; the Scroller runs
        // from 0 to 30, doScroll lowers pos to 200, and justify runs again when the snap finishes.
        int delta = Math.round(pos - currentItem * itemHeight);
        if (delta != 0) {
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, delta, 200);
            invalidate();
            return;
        }
        // The exact assignment removes the fraction that rounding the delta leaves behind.
        pos = currentItem * itemHeight;
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingFinished(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        // Only the change since the last frame moves pos, so each run must start with lastScrollY
        // at 0.
        doScroll(y - lastScrollY);
        lastScrollY = y;
        // When a fling ends, justify starts a snap; when the snap ends, justify finds delta 0 and
        // reports the end.
        if (scroller.isFinished()) {
            justify();
        } else {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            // Touches are consumed but ignored until an adapter is set.
            return true;
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // If this release started a fling, the Scroller is busy and justify runs from
        // computeScroll once the fling stops.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    private float labelWidth() {
        // Scaled by 0.8 to match the smaller text size used to draw the label.
        return label == null ? 0 : textPaint.measureText(label) * 0.8f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chars = adapter == null ? 0 : adapter.getMaximumLength();
        // Leaves room for the widest item in digit widths plus two, and for the label's width on
        // each side of the centred text. Example: two-character items with 30 px digits give 120
        // px before the label and padding.
        int width = (int) (textPaint.measureText("0") * (chars + 2) + 2 * labelWidth())
                + getPaddingLeft() + getPaddingRight();
        // Example: 5 rows of 118 px make 590 px plus padding.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float half = itemHeight / 2f;
        // The two lines bound the middle row, where the current item is centred.
        canvas.drawLine(0, cy - half, getWidth(), cy - half, linePaint);
        canvas.drawLine(0, cy + half, getWidth(), cy + half, linePaint);
        if (adapter == null) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Offset from a row's centre to the baseline that centres the glyphs vertically.
        float baseline = -(fm.ascent + fm.descent) / 2;
        // Only items whose centres lie within half the view height of pos are drawn. Example: cy
        // 295, pos 250 and itemHeight 100 give first -1, clamped to 0, and last 6.
        int first = (int) Math.floor((pos - cy) / itemHeight);
        int last = (int) Math.ceil((pos + cy) / itemHeight);
        for (int i = Math.max(0, first); i <= last && i < adapter.getItemsCount(); i++) {
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            // Item i is centred exactly when pos equals i * itemHeight.
            float y = cy + i * itemHeight - pos;
            float dist = Math.min(1, Math.abs(y - cy) / cy);
            textPaint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
            // setColor resets alpha, so alpha is set afterwards; opacity falls from 255 at the
            // centre to 76 at or beyond the edges.
            textPaint.setAlpha((int) (255 * (1 - 0.7f * dist)));
            canvas.drawText(text, cx, y + baseline, textPaint);
        }
        if (label != null) {
            String value = adapter.getItem(currentItem);
            // The label starts just right of the current value's text, after a gap of a fifth of
            // the label width.
            float x = cx + (value == null ? 0 : textPaint.measureText(value) / 2) + labelWidth() * 0.2f;
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.LEFT);
            float size = textPaint.getTextSize();
            textPaint.setTextSize(size * 0.8f);
            canvas.drawText(label, x, cy + baseline, textPaint);
            // The paint is shared with the item text, so size and alignment are put back for the
            // next frame.
            textPaint.setTextSize(size);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
