/*
 * Smooth scroller for RecyclerView that aligns the target item with the start edge on both axes
 * and scales scroll speed by screen density.
 */
package com.prinorix.ui.view.custom.tv;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.DisplayMetrics;

public class TvSmoothScroller extends LinearSmoothScroller {
    // Bigger values make scrolling slower.
    private static final float MILLISECONDS_PER_INCH = 75f;

    public TvSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Returns milliseconds per pixel; for example, at 320 dpi 75/320 ≈ 0.23, so 1000 px take
        // about 234 ms.
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
    }
}
