/*
 * ActiveStateEffectDrawable keyed to the focused state: the wrapped drawable is fully opaque while
 * its view has focus and dimmed otherwise.
 */
package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;

public class FocusedEffectStateListDrawable extends ActiveStateEffectDrawable {


    public FocusedEffectStateListDrawable(Drawable drawable, int alpha) {
        super(drawable, alpha);
    }

    public FocusedEffectStateListDrawable(Drawable drawable) {
        super(drawable);
    }

    @Override
    protected int getActiveStateId() {
        return android.R.attr.state_focused;
    }
}
