package com.renrirex.ruanruo.touchimageview.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.renrirex.ruanruo.utils.ImageLoader;
import com.dravivan.renrirex.R;

/**
 * Picture loaded through ImageLoader, fitted to the view, pinch- or double-tap-zoomed up to 4x
 * and dragged while zoomed. A tap is a click.
 */
public class UrlTouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4;

    private Matrix matrix;
    /** Zoom relative to the fitted size. */
    private float zoom = 1;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public UrlTouchImageView(Context context) {
        this(context, null);
    }

    public UrlTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1) {
                    matrix.postTranslate(-dx, -dy);
                    keepInside();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1) {
                    fit();
                } else {
                    zoomBy(2, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        fit();
    }

    public void setUrl(String url) {
        ImageLoader.getInstance().loadOriginalPicture(url, this, R.drawable.loading_img, null);
    }

    /** A local file; ImageLoader reads addresses starting with "/" from the disk. */
    public void setPath(String path) {
        ImageLoader.getInstance().loadOriginalPicture(path, this, R.drawable.loading_img, null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before this class has its matrix.
        if (matrix != null) {
            fit();
        }
    }

    /** The loading placeholder comes this way. */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (matrix != null) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Shows the whole picture centred, as large as the view allows. */
    private void fit() {
        Drawable d = getDrawable();
        zoom = 1;
        matrix.reset();
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        if (getDrawable() == null) {
            return;
        }
        float target = Math.max(1, Math.min(zoom * factor, MAX_ZOOM));
        matrix.postScale(target / zoom, target / zoom, x, y);
        zoom = target;
        keepInside();
    }

    /** Centres a side smaller than the view, and keeps a larger side from leaving a gap. */
    private void keepInside() {
        RectF r = imageRect();
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /** Lets a pager leave the drag to this view while the picture can still move that way. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null || zoom <= 1) {
            return false;
        }
        RectF r = imageRect();
        return direction > 0 ? r.right > getWidth() + 1 : r.left < -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
