/*
 * Changes the code field's text background for TV focus. The background becomes a state list that
 * draws a focus-colored stroke when the field is focused. When it is not focused, the plain
 * background is inset by half the focus border thickness. The text height grows by the full focus
 * thickness to make room for that stroke. setFocusParameters stores the color and then rebuilds
 * the background, so the new color is used.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.prinorix.utils.Utils;

public class TvCodesFieldLayout extends CodesFieldLayout {

    private int focusBorderColor = Color.WHITE;

    public TvCodesFieldLayout(Context context) {
        super(context);
    }

    public TvCodesFieldLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TvCodesFieldLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TvCodesFieldLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setTextViewHeight(int textViewHeight) {
        // Adds the focus border thickness so the focused stroke fits inside the field's height.
        super.setTextViewHeight(textViewHeight + Utils.getFocusBorderThickness());
    }

    public void setFocusParameters(int focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
        refreshTextBackground();
    }

    private Drawable makeFocusedGradientDrawable() {
        GradientDrawable drawable = createGradientDrawable(backgroundColor, cornerRadius, borderWidth, borderColor);
        // Uses half the focus thickness with integer division, so 5 gives 2; this local name hides
        // the borderWidth field read on the line above.
        int borderWidth = Utils.getFocusBorderThickness() / 2;
        drawable.setStroke(borderWidth, focusBorderColor);
        return drawable;
    }

    private Drawable makeUnfocusedGradientDrawable() {
        GradientDrawable drawable = createGradientDrawable(backgroundColor, cornerRadius, borderWidth, borderColor);
        // Insets by the same half thickness, so the unfocused shape lines up with the focused one.
        int inset = Utils.getFocusBorderThickness() / 2;
        return new InsetDrawable(drawable, inset);
    }

    @Override
    protected Drawable createTextBackgroundDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty set, which matches every state.
        drawable.addState(new int[]{ android.R.attr.state_focused },makeFocusedGradientDrawable());
        drawable.addState(new int[]{}, makeUnfocusedGradientDrawable());
        return drawable;
    }
}
