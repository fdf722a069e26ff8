/*
 * Draws a speech-bubble frame around its children. It paints an optional filled border shape with
 * a triangular tine on the left or right, then clips to a smaller bubble so children paint only
 * inside it. All geometry comes from styled attributes read once in the two-argument constructor.
 */
package com.renrirex.ruanruo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.dravivan.renrirex.R;

/**
 * 聊天框布局
 */
public class ChatBoxLayout extends RelativeLayout {
    
    private int tineSide;
    private int tineWidth;
    private int tineTop;
    private ColorStateList borderColor;
    private int borderWidth;
    private int cornerRadius;

    public ChatBoxLayout(Context context) {
        super(context);
    }

    /**
     * Indices 0-5 of the styleable fill the fields. Defaults are a 10 px corner, border -1 (so no
     * border is drawn), 30 px tine width and top, and tineSide 0 for the left. The one-argument
     * constructor leaves every field 0 or null.
     */
    public ChatBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.ChatBoxLayout);
        cornerRadius = ta.getDimensionPixelSize(0,10);
        borderWidth = ta.getDimensionPixelSize(1,-1);
        borderColor = ta.getColorStateList(2);
        tineWidth = ta.getDimensionPixelSize(4,30);
        tineTop= ta.getDimensionPixelSize(3,30);
        tineSide=ta.getInt(5,0);
        ta.recycle();
        
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Paint paint = new Paint();

        // The outer shape is a rounded rect set in by tineWidth on the tine side, with the top
        // corner next to the tine square and the others at a fixed 12 px, plus a triangle whose
        // tip touches that edge at tineTop.
        if (borderWidth > 0 && borderColor != null) {
            Path boder = new Path();
            if (tineSide == 0) {
                float[] radii = {0, 0, 12, 12, 12, 12, 12, 12};
                boder.addRoundRect(new RectF(tineWidth, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
                // With tineWidth 30, borderWidth 2 and tineTop 30, the outer triangle runs
                // (30,14), (0,30), (30,46).
                boder.moveTo(tineWidth, tineTop - (tineWidth + borderWidth) / 2);
                boder.lineTo(0, tineTop);
                boder.lineTo(tineWidth, tineTop + (tineWidth + borderWidth) / 2);
            } else {
                float[] radii = {12, 12, 0, 0, 12, 12, 12, 12};
                boder.addRoundRect(new RectF(0, 0, getWidth() - tineWidth, getHeight()), radii, Path.Direction.CW);
                boder.moveTo(getWidth() - tineWidth, tineTop - (tineWidth + borderWidth) / 2);
                boder.lineTo(getWidth(), tineTop);
                boder.lineTo(getWidth() - tineWidth, tineTop + (tineWidth + borderWidth) / 2);
            }
            boder.close();
            paint.setColor(borderColor.getDefaultColor());
            canvas.drawPath(boder, paint);
        }
        // The clip bubble is inset by borderWidth with cornerRadius corners. Its triangle is
        // tineWidth/2 tall on each side of tineTop, with the tip 2 * borderWidth from the edge,
        // giving (32,15), (4,30), (32,45) for the same values. The border fill shows in the ring
        // outside it.
        Path mask = new Path();
        if (tineSide == 0) {
            mask.addRoundRect(new RectF(borderWidth + tineWidth, borderWidth, getWidth()-borderWidth, getHeight()-borderWidth), cornerRadius, cornerRadius, Path.Direction.CW);
            mask.moveTo(tineWidth + borderWidth, tineTop - tineWidth / 2);
            mask.lineTo(borderWidth * 2, tineTop);
            mask.lineTo(tineWidth + borderWidth, tineTop + tineWidth / 2);
        } else {
            mask.addRoundRect(new RectF(borderWidth, borderWidth, getWidth() - tineWidth - borderWidth, getHeight() - borderWidth), cornerRadius, cornerRadius, Path.Direction.CW);
            mask.moveTo(getWidth() - tineWidth - borderWidth, tineTop - tineWidth / 2);
            mask.lineTo(getWidth() - borderWidth * 2, tineTop);
            mask.lineTo(getWidth() - tineWidth - borderWidth, tineTop + tineWidth / 2);
        }
        mask.close();
        try {
            // If clipping throws, it is logged and children are drawn unclipped.
            canvas.clipPath(mask);
        } catch (Exception e) {
            Log.e("renrirex-chat", "clipPath error", e);
        }

        super.dispatchDraw(canvas);
    }

}
