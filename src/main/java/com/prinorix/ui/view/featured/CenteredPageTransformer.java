/*
 * Scales, fades and shifts each pager page so that pages appear centered in a parent whose width
 * is recorded by onLayoutChanged. Pages left of -1 or right of 1 are hidden with zero alpha, and
 * pages in that range are left unchanged until a nonzero width has been recorded.
 */
package com.prinorix.ui.view.featured;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Transformer that creates a centered effect for pager items.
 */
public class CenteredPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    private int mWidth;

    public void onLayoutChanged(int left, int right) {
        this.mWidth = right - left;
    }

    public void transformPage(View view, float position) {
        if (position < -1) {
            view.setAlpha(0);
        } else if (position <= 1) {
            // Returning here avoids dividing by a zero width in the steps below.
            if (this.mWidth == 0) {
                return;
            }
            int parentWidth = this.mWidth / 2;
            int childWidth = view.getWidth() / 2;
            int abs = parentWidth - childWidth;
            // For example, with width 1000 and a 600-wide page, abs is 200, position 0 becomes
            // 0.2, itemWidth is 0.3, and 0.5-0.3-0.2 is 0, so scale is 1 and alpha is 1; at the
            // 0.85 scale floor, alpha is 0.5.
            position = position + ((float) abs) / ((float) this.mWidth);
            float itemWidth = ((float) childWidth) / ((float) this.mWidth);
            float scaleFactor = Math.max(1.0f - Math.abs(0.5f - itemWidth - position), MIN_SCALE);
            float alpha = ((((scaleFactor - MIN_SCALE) / (1.0f - MIN_SCALE)) * 0.5f) + MIN_ALPHA);
            view.setAlpha(alpha);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setTranslationX(abs);
        } else {
            view.setAlpha(0);
        }
    }
}
