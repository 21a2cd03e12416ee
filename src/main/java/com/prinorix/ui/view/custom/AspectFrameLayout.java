/*
 * Measures itself at a width-to-height ratio and then passes exact specs to FrameLayout, so the
 * children are laid out inside the computed frame.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that keeps width / height at the aspect ratio set on it. A fixed side decides the
 * other one; when both or neither are fixed the frame fits inside the space given. A ratio of 0
 * (the default) measures as a plain FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {

    /**
     * Width divided by height; 0 or below turns the ratio off.
     */
    private double aspectRatio;

    public AspectFrameLayout(@NonNull Context context) {
        super(context);
    }

    public AspectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAspectRatio(double aspectRatio) {
        // Layout is requested only when the value really changes.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setAspectRatio(float aspectRatio) {
        setAspectRatio((double) aspectRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With both sides unspecified there is no size to derive the other side from.
        if (aspectRatio <= 0 || (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final boolean widthFixed = widthMode == MeasureSpec.EXACTLY;
        final boolean heightFixed = heightMode == MeasureSpec.EXACTLY;
        // Also taken when width is AT_MOST and height unspecified; for example a width of 1600 at
        // ratio 16/9 gives a height of 900.
        if ((widthFixed && !heightFixed) || heightMode == MeasureSpec.UNSPECIFIED) {
            height = (int) Math.round(width / aspectRatio);
        } else if ((heightFixed && !widthFixed) || widthMode == MeasureSpec.UNSPECIFIED) {
            width = (int) Math.round(height * aspectRatio);
        } else if (width > height * aspectRatio) {
            width = (int) Math.round(height * aspectRatio);
        } else {
            height = (int) Math.round(width / aspectRatio);
        }
        // Exact specs make FrameLayout take the computed size rather than measure its own.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
