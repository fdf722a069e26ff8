/*
 * Adds no behaviour to LinearLayout: both constructors pass straight through, so orientation
 * (horizontal unless set) and layout come from LinearLayout and its attributes.
 */
package com.renrirex.ruanruo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal row container (the profile's album strip).
 */
public class MyHorizontalLayout extends LinearLayout {

    public MyHorizontalLayout(Context context) {
        super(context);
    }

    public MyHorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
