/*
 * Shows a bitmap through a Matrix that touches change, with a dimmed mask around a crop frame
 * centred in the view. setCropedBitmap and onSizeChanged call fit, which makes the picture cover
 * the frame. Each touch goes to the scale detector, pans by the moving centre of the pointers, and
 * then keepFrameCovered pulls the picture back over the frame. onDraw and clip draw through the
 * same matrix, so the output matches the screen. Drawing and fitting take the frame shape from
 * GeneralPortraitActivity.flag_index, but clip takes its own flag.
 */
package com.renrirex.ruanruo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.renrirex.ruanruo.activity.user.GeneralPortraitActivity;

/**
 * Crop view: the picture is panned and pinch-zoomed under a fixed frame, a square for a portrait
 * or a 2:1 band for a profile surface, and clip() returns what the frame holds.
 */
public class ClipImageLayout extends View {

    private Bitmap bitmap;
    /**
     * Maps bitmap pixels to view coordinates, and is shared by gestures, drawing and clipping.
     */
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private final int margin;
    private float lastX;
    private float lastY;
    /**
     * 0 means no gesture is under way, so the next event sets a fresh drag anchor.
     */
    private int lastPointerCount;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap on each side of the frame: 20 dp, for example 40 px at density 2.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        // Alpha 0xaa is about two-thirds opaque black.
        maskPaint.setColor(0xaa000000);
        framePaint.setColor(0xffffffff);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                // Scales about the fingers' focus so the point under them stays put.
                // keepFrameCovered may then undo a zoom-out that is too far.
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setCropedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fit();
        invalidate();
    }

    /** flag 1: square portrait frame; 2: wide surface frame. */
    public Bitmap clip(int flag) {
        RectF frame = frame(flag == 1);
        // Sized in view pixels and truncated to int. A view 1080 wide with a 40 px margin gives
        // 1000x1000 for the square or 1000x500 for the band.
        Bitmap out = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Moves the frame's top-left corner to the bitmap's origin.
        canvas.translate(-frame.left, -frame.top);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        return out;
    }

    /** The crop screen sets GeneralPortraitActivity.flag_index to the shape it asks for. */
    private RectF frame(boolean square) {
        // For example, a view of 1080x1920 with a 40 px margin gives width 1000, a square height
        // of 1000 and top (1920 - 1000) / 2 = 460.
        float width = getWidth() - 2 * margin;
        float height = square ? width : width / 2;
        float top = (getHeight() - height) / 2;
        return new RectF(margin, top, margin + width, top + height);
    }

    /** Scales the picture to cover the frame and centres it there. */
    private void fit() {
        // Before layout the frame would come from a zero size, so fitting waits until
        // onSizeChanged calls this again.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        RectF frame = frame(GeneralPortraitActivity.flag_index);
        // The larger ratio makes both sides cover the frame. A 2000x1000 bitmap in a 1000x1000
        // frame gets max(0.5, 1) = 1, and its width overflows.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centres the scaled picture on the frame's centre.
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2,
                frame.centerY() - bitmap.getHeight() * scale / 2);
    }

    /** Undoes any zoom or pan that would leave part of the frame empty. */
    private void keepFrameCovered() {
        RectF frame = frame(GeneralPortraitActivity.flag_index);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Gives the picture's current rectangle on screen.
        matrix.mapRect(image);
        if (image.width() < frame.width() || image.height() < frame.height()) {
            float s = Math.max(frame.width() / image.width(), frame.height() / image.height());
            // Scales up about the frame centre by the factor that fits the short side, then maps
            // again because the scale moved every edge.
            matrix.postScale(s, s, frame.centerX(), frame.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        // Once the picture is at least as wide as the frame, at most one side can lie inside it.
        // For example, left 50 against a frame left of 40 gives dx -10.
        float dx = image.left > frame.left ? frame.left - image.left
                : image.right < frame.right ? frame.right - image.right : 0;
        float dy = image.top > frame.top ? frame.top - image.top
                : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
        matrix.postTranslate(dx, dy);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // keepFrameCovered reads the bitmap's size, so without a bitmap touches are consumed and
        // nothing moves.
        if (bitmap == null) {
            return true;
        }
        // The detector sees every event first, so a pinch scales before the pan below is applied.
        scaleDetector.onTouchEvent(event);
        float x = 0;
        float y = 0;
        // Averages the pointers, so a two-finger drag pans by their midpoint.
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        // A finger added or lifted moves the centre point, so it starts a new drag from there.
        if (count != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = count;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count makes the first event of the next touch set a new anchor.
                lastPointerCount = 0;
                break;
        }
        // Runs after every event, scale included, so the frame is never left partly empty.
        keepFrameCovered();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        RectF frame = frame(GeneralPortraitActivity.flag_index);
        // Four rectangles surround the frame, so only the area outside it is dimmed.
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }
}
