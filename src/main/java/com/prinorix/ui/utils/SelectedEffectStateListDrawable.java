/*
 * ActiveStateEffectDrawable keyed to the selected state; TVMainMenuAdapter uses it so only the
 * selected row's icon is drawn fully opaque.
 */
package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;

public class SelectedEffectStateListDrawable extends ActiveStateEffectDrawable {

    public SelectedEffectStateListDrawable(Drawable drawable, int alpha) {
        super(drawable, alpha);
    }

    public SelectedEffectStateListDrawable(Drawable drawable) {
        super(drawable);
    }

    @Override
    protected int getActiveStateId() {
        return android.R.attr.state_selected;
    }
}
