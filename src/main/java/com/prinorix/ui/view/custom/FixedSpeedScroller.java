/*
 * Makes every scroll started through either startScroll overload last the stored fixedDuration,
 * ignoring any duration the caller passes.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that runs every scroll over the same duration, set with setFixedDuration.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * Milliseconds, as Scroller durations are; it stays 0 until setFixedDuration is called, and
     * that 0 is passed on as the scroll's duration.
     */
    private int fixedDuration;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setFixedDuration(int duration) {
        fixedDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }
}
