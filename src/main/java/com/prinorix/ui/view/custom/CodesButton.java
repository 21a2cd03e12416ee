/*
 * Text-based button whose background is a state list of two-color gradients, rebuilt from the
 * stored colors and corner radius each time a gradient, radius or shadow setter runs. Focused
 * states get a border stroke and unfocused ones are inset by the same width. Disabled or shadowed
 * buttons show their disabled colors, half alpha and a dimmed text color. Shadowing only changes
 * the look and leaves the view's enabled state alone. On attach, the height is taken from the
 * theme's form button height.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.configuration.forms.RowInForm;
import com.prinorix.utils.Utils;

public class CodesButton extends AppCompatTextView {

    public RowInForm row;

    /**
     * Held already multiplied by the theme's corner radius ratio and truncated to whole pixels.
     */
    private float cornerRadius = 0;

    /**
     * Gradient colors start at 0, which is fully transparent, until a gradient setter supplies
     * them.
     */
    @ColorInt
    private int colorEnabledUp = 0;

    @ColorInt
    private int colorEnabledDown = 0;

    @ColorInt
    private int colorDisabledUp = 0;

    @ColorInt
    private int colorDisabledDown = 0;

    /**
     * Last color given to setTextColor, kept so the enabled look can restore it after the dimmed
     * color. It starts as the text color applied from layout or theme.
     */
    @ColorInt
    private int textColor;

    private boolean shadowed = false;

    public CodesButton(Context context) {
        super(context);
        init();
    }

    public CodesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // Read after the super constructor has applied the layout and style attributes, so the
        // saved color is the styled one.
        textColor = getCurrentTextColor();
    }

    @Override
    public void setTextColor(@ColorInt int color) {
        super.setTextColor(color);
        textColor = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshEnabledState(enabled);
    }

    /**
     * Uses super.setTextColor so the dimmed color is not recorded in textColor, which lets the
     * enabled color be restored later.
     */
    private void refreshEnabledState(boolean enabled){
        setAlpha(enabled ? 1 : 0.5f);
        super.setTextColor(enabled ? textColor : 0x66ffffff);
    }

    public void setShadowed(boolean shadowed){
        this.shadowed = shadowed;
        refreshBackgroundSelector();
        // Passes !shadowed without calling super.setEnabled, so a shadowed button looks disabled
        // but still reports itself as enabled.
        refreshEnabledState(!shadowed);
    }

    public void setBackgroundGradient(@ColorInt int colorEnabledUp, @ColorInt int colorEnabledDown,
                                      @ColorInt int colorDisabledUp, @ColorInt int colorDisabledDown,
                                      float cornerRadius){
        // E.g. a ratio of 0.5 and a radius of 15 give 7 px after truncation; unlike
        // onAttachedToWindow, this needs a non-null theme.
        this.cornerRadius = (int) (ConfigurationManager.getTheme().getElementsCornerRadiusRatio() * cornerRadius);
        this.colorEnabledUp = colorEnabledUp;
        this.colorEnabledDown = colorEnabledDown;
        this.colorDisabledUp = colorDisabledUp;
        this.colorDisabledDown = colorDisabledDown;
        refreshBackgroundSelector();
    }

    /**
     * Changes only the enabled pair; the disabled pair and the radius keep their earlier values.
     */
    public void setBackgroundEnabledGradient(int enabledUp, int enabledDown){
        this.colorEnabledUp = enabledUp;
        this.colorEnabledDown = enabledDown;
        refreshBackgroundSelector();
    }

    public void setBackgroundDisabledGradient(int disabledUp, int disabledDown){
        this.colorDisabledUp = disabledUp;
        this.colorDisabledDown = disabledDown;
        refreshBackgroundSelector();
    }

    public void setCornerRadius(float cornerRadius){
        this.cornerRadius = (int) (ConfigurationManager.getTheme().getElementsCornerRadiusRatio() * cornerRadius);
        refreshBackgroundSelector();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Theme theme = ConfigurationManager.getTheme();
        if(null != theme) {
            // The focus border thickness is added on top of the themed height so the stroke has
            // room; this needs the layout params to be already set.
            getLayoutParams().height = Utils.convertDpToPixels(theme.getFormRowButtonHeight() - theme.getEdgeMargin())
                    + Utils.getFocusBorderThickness();
        }
        // A negative top padding of 5 px nudges the text upward.
        setPadding(0,-5,0,0);
    }

    /**
     * StateListDrawable uses the first entry whose states match, so order matters: focused wins
     * over enabled, and the empty set catches a disabled, unfocused button and gives it the
     * disabled colors.
     */
    private void refreshBackgroundSelector(){
        Drawable enabledUpDrawable = makeUnfocusedGradientDrawable(colorEnabledUp, colorEnabledDown);
        Drawable disabledUpDrawable = makeUnfocusedGradientDrawable(colorDisabledUp, colorDisabledDown);
        Drawable disabledDownDrawable = makeFocusedGradientDrawable(colorDisabledUp, colorDisabledDown, Color.WHITE);
        Drawable enabledDownDrawable = makeFocusedGradientDrawable(colorEnabledUp, colorEnabledDown, Utils.parseColor("#fff"));

        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_focused },!shadowed  ? enabledDownDrawable : disabledDownDrawable);
        res.addState(new int[]{android.R.attr.state_enabled }, shadowed? disabledUpDrawable: enabledUpDrawable);
        res.addState(new int[]{}, disabledUpDrawable);

        setBackground(res);
    }

    private Drawable makeFocusedGradientDrawable(int colorStart, int colorEnd, @ColorInt int borderColor) {
        GradientDrawable focusedDrawable = makeGradientDrawable(colorStart, colorEnd);
        // The stroke is half the focus border thickness, the same amount by which the unfocused
        // drawable is inset on each side.
        int borderWidth = Utils.getFocusBorderThickness() / 2;
        focusedDrawable.setStroke(borderWidth, borderColor);
        return focusedDrawable;
    }

    private Drawable makeUnfocusedGradientDrawable(int colorStart, int colorEnd) {
        GradientDrawable unfocusedDrawable = makeGradientDrawable(colorStart, colorEnd);
        return new InsetDrawable(unfocusedDrawable, Utils.getFocusBorderThickness()/2);
    }
    
    private GradientDrawable makeGradientDrawable(int colorStart, int colorEnd) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int[] colors = new int[]{colorStart, colorEnd};
        gradientDrawable.setColors(colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // The radius is read from the field at build time, which is why each radius setter
        // rebuilds the selector.
        gradientDrawable.setCornerRadius(cornerRadius);
        return gradientDrawable;
    }
}
