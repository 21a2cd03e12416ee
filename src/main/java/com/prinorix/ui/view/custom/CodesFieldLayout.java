/*
 * Form input built as a vertical layout with an edit text above an error label; most public
 * methods forward to one of those two children. The error label is toggled between VISIBLE and
 * INVISIBLE rather than GONE, so showing it does not shift the layout. setTextBackground stores
 * colors, a scaled corner radius and a border width, then rebuilds the edit text's background from
 * them. setMultiTextLine records whether vertical padding is needed, and onAttachedToWindow
 * reapplies it on every attach.
 */
package com.prinorix.ui.view.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.forms.RowInForm;

public class CodesFieldLayout extends LinearLayout {

    /**
     * cornerRadius is held already multiplied by the theme's corner radius ratio.
     */
    protected int borderWidth = 0, cornerRadius = 0;
    @ColorInt
    protected int borderColor = 0, backgroundColor = Color.LTGRAY;
    private AppCompatEditText editText;
    private AppCompatTextView errorView;
    /**
     * 10 dp and 5 dp converted with the system display density; at density 2.0 these are 20 px and
     * 10 px.
     */
    private int paddingStartEnd = (int) (Resources.getSystem().getDisplayMetrics().density * 10);
    private int paddingTopBottom = (int) (Resources.getSystem().getDisplayMetrics().density * 5);
    /**
     * Remembered because onAttachedToWindow resets the edit text's vertical padding from it.
     */
    private boolean multiLine = false;

    public RowInForm row;
    public Integer focusIndex;

    public CodesFieldLayout(Context context) {
        super(context);
        init();
    }

    public CodesFieldLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodesFieldLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public CodesFieldLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The edit text is added first, so the error label lies beneath it; the label is made
     * unfocusable so it does not take focus.
     */
    private void init() {
        setOrientation(VERTICAL);
        editText = new AppCompatEditText(getContext());
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setHintTextColor(0x88ffffff);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        addView(editText);

        errorView = new AppCompatTextView(getContext());
        errorView.setGravity(Gravity.END);
        errorView.setVisibility(INVISIBLE);
        errorView.setFocusable(false);
        addView(errorView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets vertical padding on every attach: 0 for a single line, or the multi-line padding
        // when setMultiTextLine asked for several lines.
        int paddingVertical = multiLine ? paddingTopBottom : 0;
        editText.setPadding(paddingStartEnd, paddingVertical, paddingStartEnd, paddingVertical);
    }

    public void addTextWatcherListener(TextWatcher textWatcher){
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        // Set on both the layout and the edit text, because key events go to whichever of them has
        // focus.
        super.setOnKeyListener(keyListener);
        editText.setOnKeyListener(keyListener);
    }

    public void setTextViewHeight(int height){
        // Changes the height inside the existing params without requesting a layout, so it shows
        // at the next layout pass; the params exist because addView gave the edit text default
        // ones.
        editText.getLayoutParams().height = height;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Making the edit text unfocusable stops taps from focusing it and opening the keyboard,
        // so it acts as a plain tap target; the layout itself gets no listener.
        editText.setFocusable(false);
        editText.setClickable(false);
        editText.setOnClickListener(l);
    }

    @Override
    public void setOnFocusChangeListener(@Nullable View.OnFocusChangeListener l) {
        // Focus changes are reported for the edit text, not for this layout.
        editText.setOnFocusChangeListener(l);
    }

    public void setMultiTextLine(int multiLineCount) {
        // A count of 0 or less means a single line; e.g. 3 sets three lines, top-start gravity and
        // vertical padding. A later call with 0 does not restore the centered gravity.
        editText.setSingleLine(multiLineCount <=  0);
        multiLine = multiLineCount > 0;

        if(multiLineCount > 0) {
            editText.setLines(multiLineCount);
            editText.setGravity(Gravity.TOP|Gravity.START);
            editText.setPadding(paddingStartEnd, paddingTopBottom, paddingStartEnd, paddingTopBottom);
        }
    }

    public void setTextColor(@ColorInt int color) {
        editText.setTextColor(color);
    }

    public void setTextSize(float size) {
        // Sizes are in dip, so unlike sp they do not follow the user's font scale.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTextTypeface(Typeface typeFace) {
        editText.setTypeface(typeFace);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
        // The password mask is applied only for the password variations recognized below.
        if (isPasswordInputType(type)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void requestEditTextFocus() {
        editText.requestFocus();
    }

    public final EditText getEditText(){
        return editText;
    }

    /**
     * @param t the input type
     * @return true if the input type is meant for passwords
     */
    private static boolean isPasswordInputType(int t) {
        // Flag bits are masked away before the comparison, e.g. a text password type with the
        // no-suggestions flag still matches.
        final int variation =
                t & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation
                == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText(){
        // Returns a String copy of the current text, so later edits do not change it.
        return editText.getText().toString();
    }

    public void setErrorColor(@ColorInt int color) {
        errorView.setTextColor(color);
    }

    public void setErrorTextSize(float textSize) {
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public void setErrorTypeFace(Typeface typeFace) {
        errorView.setTypeface(typeFace);
    }

    public void showError(boolean show){
        // INVISIBLE keeps the label's height reserved, so the edit text does not move when an
        // error appears.
        errorView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setHint(@StringRes int hintId) {
        editText.setHint(hintId);
    }

    public void setError(String error) {
        errorView.setText(error);
    }

    public void setError(@StringRes int error_id) {
        errorView.setText(error_id);
    }

    public void setTextBackground(@ColorInt int backgroundColor, @ColorInt int borderColor,
                                  int cornerRadius, int borderWidth) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        // E.g. a ratio of 0.5 and a radius of 15 give 7 after truncation; a theme must be
        // available when this runs.
        this.cornerRadius = (int) (ConfigurationManager.getTheme().getElementsCornerRadiusRatio() * cornerRadius);
        this.borderWidth = borderWidth;
        refreshTextBackground();
    }

    protected void refreshTextBackground() {
        // Only the edit text gets this background, so the error label below is drawn outside it.
        editText.setBackground(createTextBackgroundDrawable());
    }

    protected Drawable createTextBackgroundDrawable() {
        return createGradientDrawable(backgroundColor, cornerRadius, borderWidth, borderColor);
    }

    /**
     * Builds a solid rounded rectangle with a border stroke; it is static, so it uses only its
     * arguments and none of the fields.
     */
    protected static GradientDrawable createGradientDrawable(int backgroundColor, float cornerRadius,
                                                           int borderWidth, int borderColor) {
        GradientDrawable backgroundGradientDrawable = new GradientDrawable();
        backgroundGradientDrawable.setColor(backgroundColor);
        backgroundGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundGradientDrawable.setCornerRadius(cornerRadius);
        backgroundGradientDrawable.setStroke(borderWidth, borderColor);
        return backgroundGradientDrawable;
    }

    public boolean isTextEmpty() {
        // Whitespace counts as content, so a field holding only spaces is not empty.
        return editText.getText().length() <= 0;
    }
}
