/*
 * Uses one drawable for both the pressed and default states and marks the press only by changing
 * the alpha.
 */
package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shows the drawable fully opaque, and at 40% opacity while it is pressed.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {

    /**
     * 102 of 255 is 40% opacity.
     */
    private static final int PRESSED_ALPHA = 102;

    public PressedEffectStateListDrawable(Drawable drawable) {
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        // The empty state set matches any state, so it must come after the pressed entry or that
        // entry would never be chosen.
        addState(new int[]{}, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        // 255 is set again when not pressed, so releasing the press ends the dimming.
        super.setAlpha(pressed ? PRESSED_ALPHA : 255);
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
