/*
 * getSize widens the line's font metrics so the image fits, and draw shifts the drawable so its
 * middle meets the middle of the text.
 */
package com.renrirex.ruanruo.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan centred on the text line instead of sitting on the baseline.
 */
public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        int height = d.getBounds().height();
        if (fm != null) {
            Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
            // The ascent is negative and the descent positive, so this is the text's centre
            // relative to the baseline: ascent -28 and descent 8 give -10.
            int centerY = (textFm.ascent + textFm.descent) / 2;
            // The line grows only when the image reaches past the text. A height of 48 around -10
            // gives ascent min(-28, -34) = -34 and descent max(8, 14) = 14.
            fm.ascent = Math.min(textFm.ascent, centerY - height / 2);
            fm.descent = Math.max(textFm.descent, centerY + height / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // The advance width is the right edge of the drawable's bounds.
        return d.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline. With baseline 100, centre -10 and height 48, the image top lands at
        // 66.
        int transY = y + (fm.ascent + fm.descent) / 2 - d.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
