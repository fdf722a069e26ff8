/*
 * Adds to ListView a pull-down header that starts a refresh and a footer that loads the next page,
 * both reported to an IXListViewListener. onTouchEvent turns finger travel at the top into header
 * height, and on release either starts a refresh or closes the header, animated by a Scroller that
 * computeScroll applies. Loading starts when a user scroll reaches the last row or an upward pull
 * at the bottom goes far enough. A load lasts until stopLoadMore and a refresh until stopRefresh.
 * setOnScrollListener only stores the caller's listener, which the internal one calls.
 */
package com.renrirex.ruanruo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.dravivan.renrirex.R;

/**
 * ListView with pull-down-to-refresh (a header row, the list's first header) and load-more (a
 * footer row shown by setPullLoadEnable).
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Header states: NORMAL shows the arrow and the pull hint, READY a flipped arrow and the
     * release hint, REFRESHING the progress bar and the loading hint.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;
    /** Finger travel is divided by this, so the header follows the pull with resistance. */
    private static final float PULL_RESISTANCE = 1.8f;

    private IXListViewListener listener;
    private OnScrollListener userScrollListener;
    private final Scroller scroller;
    /**
     * -1 means no gesture is being tracked; otherwise this holds the finger's last raw Y.
     */
    private float lastY = -1;
    /**
     * Upward finger travel in pixels, summed while the last row is visible and checked on release
     * to start loading.
     */
    private float pullUp;
    /**
     * Lets scrolls driven by the user be told apart from scroll callbacks caused by layout.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private final FrameLayout header;
    private final View headerInner;
    private final View headerContent;
    private final ImageView headerArrow;
    private final View headerProgress;
    private final TextView headerHint;
    private final TextView headerTime;
    /**
     * Natural height of the inflated header, measured once; pulling beyond it arms a refresh.
     */
    private final int headerContentHeight;
    private boolean enablePullRefresh = true;
    /**
     * True from the start of a refresh until stopRefresh; it keeps the header open and blocks a
     * second refresh.
     */
    private boolean pullRefreshing;

    private final View footerContent;
    private final View footerProgress;
    private boolean enablePullLoad;
    /**
     * True while a page load is under way; it blocks repeated onLoadMore calls until stopLoadMore.
     */
    private boolean pullLoading;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);

        // The inflated header keeps its full height at the bottom of a holder whose height is
        // what the pull shows; the row around the holder lets a height of 0 hide it.
        headerInner = inflate(context, R.layout.xlistview_header, null);
        headerInner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Unspecified specs give the header's natural height, used both as the holder's fixed
        // child height and as the refresh threshold.
        headerContentHeight = headerInner.getMeasuredHeight();
        header = new FrameLayout(context);
        header.addView(headerInner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                headerContentHeight, Gravity.BOTTOM));
        FrameLayout headerRow = new FrameLayout(context);
        headerRow.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        headerContent = headerInner.findViewById(R.id.xlistview_header_content);
        headerArrow = (ImageView) headerInner.findViewById(R.id.xlistview_header_arrow);
        headerProgress = headerInner.findViewById(R.id.xlistview_header_progressbar);
        headerHint = (TextView) headerInner.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerInner.findViewById(R.id.xlistview_header_time);
        setState(STATE_NORMAL);
        // Added before any other header, so the pull row is list position 0, which onTouchEvent
        // relies on.
        addHeaderView(headerRow);

        View footer = inflate(context, R.layout.xlistview_footer, null);
        footerContent = footer.findViewById(R.id.xlistview_footer_content);
        footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
        // Both footer parts start hidden; load-more stays off until setPullLoadEnable(true).
        footerContent.setVisibility(View.GONE);
        footerProgress.setVisibility(View.GONE);
        addFooterView(footer);

        // The super call installs the internal listener directly, bypassing the override below,
        // which only records the caller's listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Only a scroll by the user reaches for more, not a relayout after a page arrives.
                if (scrollState != SCROLL_STATE_IDLE && first + visible >= total
                        && total > getHeaderViewsCount() + getFooterViewsCount()) {
                    // The header and footer count as rows, so an empty list with a total of 2
                    // never asks for more.
                    startLoadMore();
                }
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The caller's listener receives every callback after the internal handling has run.
        userScrollListener = l;
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // INVISIBLE hides the arrow, hint and time but keeps their layout; onTouchEvent ignores
        // pulls while this is off.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable) {
            // Turning load-more off also ends any load in progress and hides its progress bar.
            stopLoadMore();
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    public void stopRefresh() {
        // Does nothing unless a refresh is running; otherwise it resets the hint and slides the
        // header shut.
        if (pullRefreshing) {
            pullRefreshing = false;
            setState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        pullLoading = false;
        footerProgress.setVisibility(View.GONE);
    }

    /**
     * Opens the header by delta pixels. With refreshing true the header shows the refreshing
     * state and settles there until stopRefresh; the listener is not called, as the caller makes
     * the request itself.
     */
    public void updateHeaderHeight(float delta, boolean refreshing) {
        // Negative deltas shrink the header, and the height never drops below 0.
        setVisibleHeight((int) delta + header.getLayoutParams().height);
        if (refreshing) {
            pullRefreshing = true;
            setState(STATE_REFRESHING);
            // While refreshing, resetHeaderHeight only shrinks a header taller than full height,
            // so passing the content height from closed opens it fully and keeps it there, and a
            // smaller delta leaves it partly open.
            resetHeaderHeight();
        } else if (enablePullRefresh && !pullRefreshing) {
            // READY once the visible height passes the full content height: with 120 px of
            // content, 121 px arms a refresh on release.
            setState(header.getLayoutParams().height > headerContentHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at its first row, with the header in view, while the header's height
        // changes.
        setSelection(0);
    }

    private void setVisibleHeight(int height) {
        // Only the holder's height changes; the inner view keeps its full height at the bottom, so
        // a partial height shows the bottom of the header.
        header.getLayoutParams().height = Math.max(0, height);
        header.requestLayout();
    }

    private void setState(int state) {
        headerArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        headerArrow.setRotation(state == STATE_READY ? 180 : 0);
        headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_READY) {
            headerHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_REFRESHING) {
            headerHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            headerHint.setText(R.string.xlistview_header_hint_normal);
        }
    }

    /** Slides the header closed, or to its full height while refreshing. */
    private void resetHeaderHeight() {
        int height = header.getLayoutParams().height;
        // Example: a header pulled to 180 px with 120 px of content slides by -60 while
        // refreshing, or by -180 to closed otherwise, over 400 ms.
        int target = pullRefreshing ? headerContentHeight : 0;
        // A closed header needs no animation, and during a refresh a header at or under full
        // height is left where it is.
        if (height == 0 || (pullRefreshing && height <= target)) {
            return;
        }
        scroller.startScroll(0, height, 0, target - height, 400);
        invalidate();
    }

    private void startLoadMore() {
        // One load at a time, and only with load-more on and a listener set.
        if (enablePullLoad && !pullLoading && listener != null) {
            pullLoading = true;
            footerProgress.setVisibility(View.VISIBLE);
            listener.onLoadMore();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The scroller's Y is the animated header height.
            setVisibleHeight(scroller.getCurrY());
            postInvalidate();
        }
        // ListView's own scrolling still needs its computeScroll.
        super.computeScroll();
    }

    private boolean atBottom() {
        // Positions include the header and footer rows, so this holds when the footer row is the
        // last one visible.
        return getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts tracking from the first event seen, even when no down event reached this method.
        if (lastY == -1) {
            lastY = ev.getRawY();
            pullUp = 0;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Resizes the header while the pull row is at the top and either the header is
                // open or the finger moves down, so an open header also shrinks as the finger
                // moves up.
                if (enablePullRefresh && getFirstVisiblePosition() == 0
                        && (header.getLayoutParams().height > 0 || dy > 0)) {
                    updateHeaderHeight(dy / PULL_RESISTANCE, false);
                } else if (atBottom()) {
                    // dy is negative when moving up, so upward travel increases pullUp.
                    pullUp -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A release beyond full height starts the refresh and the header settles at
                    // full height; any other release at the top closes it.
                    if (enablePullRefresh && !pullRefreshing && header.getLayoutParams().height > headerContentHeight) {
                        pullRefreshing = true;
                        setState(STATE_REFRESHING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                // Example: with a 120 px header, more than 60 px of upward pull at the bottom asks
                // for more.
                if (atBottom() && pullUp > headerContentHeight / 2) {
                    startLoadMore();
                }
                break;
        }
        // Every event is passed on so the list still scrolls normally.
        return super.onTouchEvent(ev);
    }
}
