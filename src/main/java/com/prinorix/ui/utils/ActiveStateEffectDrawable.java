/*
 * Wraps one drawable in a StateListDrawable. It is drawn fully opaque while the view has the state
 * a subclass names, and at a lower alpha otherwise.
 */
package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public abstract class ActiveStateEffectDrawable extends StateListDrawable {

    private final int activeState;

    /**
     * Alpha used outside the active state; 102 of 255 is 40% opacity.
     */
    private int alpha = 102;

    public ActiveStateEffectDrawable(Drawable drawable) {
        // Called from the constructor before subclass fields are set, so implementations must
        // return a constant.
        this.activeState = getActiveStateId();
        addState(new int[]{activeState}, drawable);
        // Both entries hold the same drawable; only the alpha set in onStateChange tells the
        // states apart.
        addState(new int[]{}, drawable);
    }

    public ActiveStateEffectDrawable(Drawable drawable, int alpha) {
        this.activeState = getActiveStateId();
        addState(new int[]{activeState}, drawable);
        addState(new int[]{}, drawable);
        this.alpha = alpha;
    }

    protected abstract int getActiveStateId();

    @Override
    protected boolean onStateChange(int[] states) {
        boolean selectable = false;
        for (int state : states) {
            if (state == activeState) {
                selectable = true;
                break;
            }
        }
        // Fully opaque in the active state, reduced alpha otherwise
        super.setAlpha(selectable ? 255 : alpha);
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the view passes its state changes here even though both entries draw
        // the same drawable.
        return true;
    }
}
