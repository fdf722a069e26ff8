/*
 * Draws an ImageView's content, and optionally its background, clipped to a rounded rectangle or
 * an oval, then strokes a border along the same shape. The shape options and the border are read
 * once from XML attributes in the constructor. onSizeChanged rebuilds both paths for each new
 * size, and draw and onDraw clip to them.
 */
package com.renrirex.ruanruo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravivan.renrirex.R;

/**
 * ImageView clipped to a rounded rectangle or an oval, with an optional border. The scale type
 * attribute is read by ImageView itself.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius;
    private float borderWidth;
    /**
     * When true, the corner radius is unused and the shape is the oval inscribed in the view.
     */
    private boolean oval;
    /**
     * When true, the whole draw, background included, is clipped; otherwise only the image content
     * is.
     */
    private boolean mutateBackground;
    private final Path clipPath = new Path();
    private final Path borderPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
        borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
        // The border colour defaults to opaque black when the attribute is absent.
        borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, 0xff000000));
        mutateBackground = a.getBoolean(R.styleable.RoundedImageView_mutate_background, false);
        oval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        addShape(clipPath, new RectF(0, 0, w, h));
        // A stroke is centred on its path, so insetting by half the width keeps the whole border
        // inside the view; a width of 4 puts the path 2 px in, covering 0 to 4.
        float inset = borderWidth / 2;
        addShape(borderPath, new RectF(inset, inset, w - inset, h - inset));
    }

    private void addShape(Path path, RectF rect) {
        path.reset();
        if (oval) {
            path.addOval(rect, Path.Direction.CW);
        } else {
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mutateBackground) {
            int save = canvas.save();
            // save and restoreToCount bracket the clip so the border below is drawn unclipped.
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.draw(canvas);
        }
        // Skipped at width 0, which Paint would otherwise draw as a hairline.
        if (borderWidth > 0) {
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // Clips the image itself, so with mutateBackground false the background stays rectangular
        // while the picture is rounded.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
