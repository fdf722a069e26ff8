/*
 * Builds a dialog in the CustomDialog style from loading_dialog_layout and spins the layout's
 * first ImageView while it shows. onStart starts an endless rotation and onStop clears it, so each
 * show begins a fresh spin.
 */
package com.renrirex.ruanruo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dravivan.renrirex.R;

/**
 * Loading dialog: loading_dialog_layout whose image spins while the dialog shows.
 */
public class CustomLoadingDialog extends Dialog {

    private final ImageView image;

    public CustomLoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        View content = View.inflate(context, R.layout.loading_dialog_layout, null);
        setContentView(content);
        // R has no id for the image, so the layout's first ImageView is the one that spins.
        image = findImage(content);
    }

    /**
     * Searches depth-first, children in order, and returns the view itself if it is an ImageView.
     * It returns null when the layout has none, and then onStart and onStop skip the animation.
     */
    private static ImageView findImage(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (image != null) {
            // Pivots at half the image's own width and height, so it turns about its centre.
            RotateAnimation spin = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // One full turn per second. The linear interpolator keeps the speed even, with no
            // slowdown at each repeat.
            spin.setDuration(1000);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            image.startAnimation(spin);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (image != null) {
            image.clearAnimation();
        }
    }
}
